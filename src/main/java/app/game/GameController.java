/*
 * Runs a code-breaking board game on Android. It holds the game model, the board views, sounds,
 * the ad controller and the layout containers as shared public fields. Touches on pieces become
 * writes to the game's secret, guesses and feedback arrays, and the panels are then resynced from
 * those arrays. Each move is accepted or refused by checks on the game mode and on empty slots,
 * and sound 6 or 8 reports which it was. advance scores a filled row and unlocks the next one, or
 * reveals the code when play ends. pause and resume bracket the activity lifecycle, and the one
 * instance is reached through getInstance.
 */
package app.game;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import mastermind.board.BoardView;
import board.BoardViewState;
import board.Cell;
import game.screen.CodigoPanel;
import game.GameState;
import grid.TableroPanel;
import pegrows.PegRowSprite;
import hints.PistasPanel;
import app.input.AppExitHandler;
import app.input.GameStateUpdater;
import widget.LabelFormatter;
import app.mastermind.MastermindGame;
import digits.NumerosPanel;
import sprites.Sprite;
import app.pegs.BitmapHelper;
import app.pegs.PegBitmaps;
import app.pegs.PegColorIds;
import sound.SoundEntry;
import sound.SoundPlayer;
import scores.RecordsPanel;
import ui.menu.SettingsPanel;
import session.SessionFlags;
import pieces.Piece;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import rc4812.android.classicmasterthinker.MainActivity;
import rc4812.android.classicmasterthinker.R;
import rc4812.android.classicmasterthinker.admobAdsLib.InterstitialController;
import rc4812.android.classicmasterthinker.admobAdsLib.AdUnit;

/**
 * Fields are public so other classes can read and write them directly. The instance lives in
 * GameControllerHolder; getInstance creates it lazily and clearInstance drops it.
 */
public final class GameController {
    
    public static final boolean DEBUG_ENABLED = true;
    /**
     * Font applied to snackbar text, and the fallback returned by loadTypeface whenever a font
     * cannot be loaded.
     */
    public static final Typeface sansTypeface = Typeface.SANS_SERIF;

    /**
     * Created lazily on the main looper by playSound to post vibration tasks; pause removes
     * everything queued on it.
     */
    public Handler delayHandler;
    /**
     * Bitmap source for getTileBitmap; pause releases its bitmaps.
     */
    public PegBitmaps pegBitmaps = null;
    /**
     * Colour and background lookups for the theme; ensureLoader creates it on demand and setTheme
     * reloads it.
     */
    public PegColorIds loader = null;
    public BitmapHelper bitmapHelper;
    /**
     * Set to null by releaseSounds, after which playSound, stopSound and pauseMusic do nothing.
     */
    public SoundPlayer soundPlayer;

    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Guards addLayout and removeLayout, so views enter or leave container one at a time.
     */
    public final Object lock = new Object();

    /**
     * Receives the theme background colour in setTheme.
     */
    public ConstraintLayout rootLayout;
    /**
     * Parent for the views passed to addLayout; it takes the theme colour once the board has
     * loaded, or black while it loads with no logo view.
     */
    public ConstraintLayout container;
    /**
     * Shown while the board loads; updateBackground gives it the theme background resource and
     * pause clears it.
     */
    public AppCompatImageView logoView;

    /**
     * Null when no ad is held; dismissAd destroys it and sets it back to null.
     */
    public InterstitialController interstitial = null;

    /**
     * Settings waiting to be applied; handleBack hands them to GameStateUpdater when it closes the
     * settings panel.
     */
    public AtomicReference<GameState> pendingSettings;
    public MainActivity activity;

    /**
     * Holds secret, guesses, feedback, currentRow and the mode flags; most methods dereference it
     * without a null check, so it must be set first.
     */
    public MastermindGame game = null;
    /**
     * Board views; revealCode and refreshPanels also use this object as a lock.
     */
    public BoardView panels;
    /**
     * Read by updateBackground for its load state and by getMinDimension for its size.
     */
    public BoardViewState viewState;
    public Snackbar snackbar;
    /**
     * Holds the highlighted Piece or null; clearSelection unhighlights the piece and empties the
     * reference.
     */
    public final AtomicReference selectedTile;

    public volatile int pendingState;
    public volatile int pendingCode;
    /**
     * resume acts only while active is true and resumed is false, so repeated calls do nothing
     * until pause clears both flags.
     */
    public volatile boolean active;
    public volatile boolean resumed;
    /**
     * Reset to false by dismissAd once the interstitial is gone.
     */
    public boolean finishing;
    /**
     * Main-looper handler whose pending posts pause removes.
     */
    public final Handler mainHandler;


    /**
     * Starts with no activity, game, bitmaps or views; nearly every other method dereferences game
     * and panels, so those must be assigned before use.
     */
    public GameController() {
        activity = null;
        active = false;
        resumed = false;
        pegBitmaps = null;
        loader = null;
        bitmapHelper = null;
        pendingSettings = new AtomicReference<>(null);
        game = null;
        selectedTile = new AtomicReference<>(null);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns false only when the default locale has a non-empty language code that is missing
     * from the set; an empty code or an exception counts as supported. For example, a locale with
     * language ru gives true and one with fr gives false. loadTypeface keeps the system sans font
     * only when this is true.
     */
    public static boolean isSupportedLanguage() {
        Set<String> languages = new HashSet<>(Arrays.asList(new String[] {"ar", "be", "bg", "cs", "el", "fa", "he", "iw", "hi",
                "hu", "ja", "kk", "ko", "lv", "pl", "ro", "ru", "sk", "sl", "sr", "sv", "th", "tr", "uk", "vi", "zh"}));
        try {
            String lang = Locale.getDefault().getLanguage();
            if (lang != null && !lang.isEmpty() && !languages.contains(lang)) {
                return false;
            }
        } catch (Exception ignored) {}
        return true;
    }
    
    /**
     * Builds a snackbar on the activity's content view: as wide as the board template, centred,
     * fading, with white text on dark grey in sans type. Any exception is swallowed before show()
     * is reached, so nothing is displayed and controller.snackbar holds null or the half-built
     * snackbar.
     */
    public static void showSnackbar(GameController controller, CharSequence message, int length) {
        // Cleared first, so that if make fails no earlier snackbar stays referenced.
        controller.snackbar = null;
        try {
           // Template width in pixels. It sets the snackbar width, the maximum text width, the
           // inline action width and the font size.
           int width = (int) controller.panels.getPlantilla().getWidth();

            SnackbarContentLayout content;
            TextView textView;

            controller.snackbar = Snackbar.make(controller.activity.findViewById(android.R.id.content), "" + message, length);
            
            // The snackbar view's first child is cast to SnackbarContentLayout to reach its
            // message TextView.
            content = (SnackbarContentLayout) ((ViewGroup) controller.snackbar.getView()).getChildAt(0);
            textView = content.getMessageView();
            textView.setTextColor(-1);
            controller.snackbar.getView().setBackgroundTintList(ColorStateList.valueOf(-12303292)); // Color.DKGRAY
            
            content = (SnackbarContentLayout) ((ViewGroup) controller.snackbar.getView()).getChildAt(0);
            textView = content.getMessageView();
            textView.setMaxLines(10);

            content = (SnackbarContentLayout) ((ViewGroup) controller.snackbar.getView()).getChildAt(0);
            content.setMaxInlineActionWidth(width);
            
            controller.snackbar.setAnimationMode(1); // fade
            
            View view = controller.snackbar.getView();
            {                
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // CoordinatorLayout params are handled first; params of any other type are treated
                // as FrameLayout params. The gravity and width change only when the view already
                // has params.
                if (params != null) {
                    if (params instanceof CoordinatorLayout.LayoutParams) {
                        ((CoordinatorLayout.LayoutParams) params).gravity = Gravity.CENTER;
                    } else {
                        ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
                    }
                    params.width = width;
                    view.setLayoutParams(params);
                }
                textView = (AppCompatTextView) view.findViewById(R.id.snackbar_text);
                if (textView != null) {
                    textView.setTypeface(sansTypeface);
                    // Text size in pixels is 3% of the width; for example, a 900 px template gives
                    // 27 px text.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.03f * width);
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    textView.setGravity(Gravity.CENTER);
                    textView.setMaxWidth(width);
                }
            }

            controller.snackbar.show();
        } catch (Exception ignore) {}
    }

    /**
     * Elimina la instancia actual del singleton.
     */
    public static void clearInstance() {
        synchronized (GameControllerHolder.class) {
            GameControllerHolder.instance = null;
        }
        // The game model's singleton is cleared too, outside the lock.
        MastermindGame.clearInstance();
    }
    
    /**
     * Obtiene la instancia única del GameController (Singleton).
     *
     * @return instancia única del controlador
     */
    public static GameController getInstance() {
        // Double-checked creation: the outer check skips locking once an instance exists, and the
        // inner check stops two threads that both saw null from each creating one.
        if (GameControllerHolder.instance == null) {
            synchronized (GameController.class) {
                if (GameControllerHolder.instance == null) {
                    GameControllerHolder.instance = new GameController();
                }
            }
        }
        return GameControllerHolder.instance;
    }
    
    /**
     * Maps 1 to 15 to their decimal text; any other value, including 0 and negatives, gives an
     * empty string.
     */
    public static String numberToText(int i) {
        switch (i) {
            case 1:
                return "1";
            case 2:
                return "2";
            case 3:
                return "3";
            case 4:
                return "4";
            case 5:
                return "5";
            case 6:
                return "6";
            case 7:
                return "7";
            case 8:
                return "8";
            case 9:
                return "9";
            case 10:
                return "10";
            case 11:
                return "11";
            case 12:
                return "12";
            case 13:
                return "13";
            case 14:
                return "14";
            case 15:
                return "15";
            default:
                return "";
        }
    }
    
    /**
     * Only the record at bestRow is active, and only while the game is still on row 0.
     */
    public void syncRecords() {
        int index = 0;
        RecordsPanel records = panels.getPanelRecords();

        // One record sprite per board row, indices 0 to getMaxRows() - 1; records.rows must have
        // at least that many entries.
        while (index < game.getMaxRows()) {
            Sprite record = records.rows[index];

            // Example: with bestRow 3 and currentRow 0 only record 3 is active; once currentRow is
            // past 0, every record is inactive.
            record.active = index == game.bestRow && game.currentRow == 0;
            index++;
        }
        records.active = true;
    }
    
    /**
     * Activates every row up to and including the current row and deactivates the rows after it;
     * for example, with currentRow 2, rows 0 to 2 are active. The flag does not depend on the
     * column index, so each row ends with one value.
     */
    public void syncBoard() {
        int indexRow = 0;

        TableroPanel panel01 = panels.getPanelTablero();

        int currentRow = game.currentRow;
        while (indexRow < game.getMaxRows()) {
            int indexColumn = 0;

            while (indexColumn < game.codeLength) {
                panel01.rows[indexRow].active = !(indexRow > currentRow);
                indexColumn++;
            }
            indexRow++;
        }
        panel01.active = true;
    }
    
    /**
     * Decides by tag whether a slot can receive a piece. Tag 22 needs an empty guess slot, 107 an
     * empty feedback slot, and 41 an empty secret slot while the code is being set. Any other tag,
     * or 41 outside code setting, is allowed.
     */
    public boolean isAllowed(int row, int column, int tag) {
        if (tag == 22) {
            return game.isGuessEmpty(row, column);
        }
        if (tag == 107) {
            return game.isFeedbackEmpty(row, column);
        }
        if (tag == 41 && game.isSettingCode()) {
            MastermindGame in = this.game;
            try {
                // A column outside secret throws here; the exception is caught and the move is
                // refused.
                if (in.secret[column] == 0) {
                    return true;
                }
            } catch (Exception ignore) {}
            return false;
        }
        return true;
    }

    /**
     * Colour groups 0 to 4 are the ones setTheme accepts; the game keeps no unlock data, so all
     * of them are available.
     */
    public boolean isLevelAvailable(int level) {
        return level >= 0 && level <= 4;
    }
    
    /**
     * True only when the active network reports both internet access and validation. A missing
     * manager, network or capabilities, or any exception such as one from a null activity, gives
     * false.
     */
    public boolean isOnline() {
        try {
            Context context = activity.getApplicationContext();

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                Network network = connectivityManager.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                    if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignore) {}

        return false;
    }
    
    /**
     * True only in two-player mode while pistasOK exists and is not hidden; trySwapCandidates
     * requires this.
     */
    public boolean isReady() {
        if (game.isTwoPlayer()) {
            BoardView view = panels;
            if (view.pistasOK != null && !view.pistasOK.hidden) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns null when the resource cannot be read. The lookup holds the LabelFormatter class
     * lock.
     */
    public String[] loadStringArray(int resId) {
        Context context = activity;

        String[] strings = null;
        synchronized (LabelFormatter.class) {
            try {
                strings = context.getResources().getStringArray(resId);
            } catch (Exception ignore) {}
        }
        return strings;
    }
    
    /**
     * While the code is being set and the code panel is ready, moves a colour within the secret
     * from tile01's column to tile02's. The move needs distinct in-range columns, a non-zero
     * colour at the source and an empty (0) target; then sound 6 plays, otherwise 8. Example:
     * secret {3,0,5,0} with a move from column 0 to 1 becomes {0,3,5,0}, while a move from 0 to 2
     * is refused because column 2 holds 5. Outside code setting nothing changes and no sound
     * plays.
     */
    public void trySwapCells(Piece tile01, Piece tile02) {
        if (game.isSettingCode() && panels.getPanelCodigo().state.ready) {
            int soundEvent;
            int column01;
            int column02;

            if (tile02 != null) {
                if (!tile01.equals(tile02)) {
                    MastermindGame in = this.game;
                    column01 = tile01.index;
                    column02 = tile02.index;

                    if (in.isSettingCode() && column01 != column02 && column01 >= 0) {
                        int[] secret = in.secret;
                        if (column01 < secret.length && column02 >= 0 && column02 < secret.length) {
                            int color = secret[column01];

                            if (color != 0 && secret[column02] == 0) {
                                secret[column01] = 0;
                                secret[column02] = color;
                                soundEvent = 6;
                            } else {
                                soundEvent = 8;
                            }
                        } else {
                            soundEvent = 8;
                        }
                    } else {
                        soundEvent = 8;
                    }
                } else {
                    soundEvent = 8;
                }
            } else {
                soundEvent = 8;
            }

            playSound(soundEvent);
        }
    }
    
    /**
     * Moves a peg within the current guess row, only when the code is not being set. Both tiles
     * must sit in the current row by their cell index, the source slot must be filled and the
     * target empty. Once those checks pass, sound 6 plays and the colour moves; a failed check
     * plays 8.
     */
    public void trySwapAnswers(Piece tile01, Piece tile02) {
        int row;
        int soundEvent;
        int column01;
        int column02;

        row = game.currentRow;
        
        if (!game.isSettingCode()) {
            if (tile02 != null) {
                if (!tile01.equals(tile02)) {
                    if (tile01.cell.index == row && tile02.cell.index == row) {
                        if (!game.isGuessEmpty(tile01.cell.index, tile01.index) && game.isGuessEmpty(tile02.cell.index, tile02.index)) {
                            MastermindGame  in = this.game;
                            column01 = tile01.index;
                            column02 = tile02.index;

                            int[] array = in.guesses[in.currentRow];
                            if (column01 != column02 && column01 >= 0 && column01 < array.length && column02 >= 0 && column02 < array.length) {
                                if (array[column01] != 0 && array[column02] == 0) {
                                    // The clear and the set happen while holding the guesses lock,
                                    // so other code that locks guesses sees both or neither.
                                    synchronized (in.guesses) {
                                       int color = array[column01];
                                       array[column01] = 0;
                                       array[column02] = color;
                                    }
                                }
                            }
                            soundEvent = 6;
                        } else {
                            soundEvent = 8;
                        }
                    } else {
                        soundEvent = 8;
                    }
                } else {
                    soundEvent = 8;
                }
            } else {
                soundEvent = 8;
            }
        } else {
            soundEvent = 8;
        }

        playSound(soundEvent);
    }
    
    /**
     * The same move as trySwapAnswers, applied to the feedback marks of the current row, and only
     * while isReady holds and the game is scoring. Outside that state nothing changes and no sound
     * plays.
     */
    public void trySwapCandidates(Piece tile01, Piece tile02) {
        if (isReady() && game.isScoring()) {
            int row;
            int soundEvent;
            int column01;
            int column02;

            row = game.currentRow;

            if (tile02 != null) {
                if (!tile01.equals(tile02)) {
                    if (tile01.cell.index == row && tile02.cell.index == row) {
                        if (!game.isFeedbackEmpty(tile01.cell.index, tile01.index) && game.isFeedbackEmpty(tile02.cell.index, tile02.index)) {
                            MastermindGame in = this.game;
                            column01 = tile01.index;
                            column02 = tile02.index;

                            int[] array = in.feedback[in.currentRow];
                            if (column01 != column02 && column01 >= 0 && column01 < array.length && column02 >= 0 && column02 < array.length) {
                                int mark = array[column01];
                                if (mark != 0 && array[column02] == 0) {
                                    array[column01] = 0;
                                    array[column02] = mark;
                                }
                            }
                            soundEvent = 6;
                        } else {
                            soundEvent = 8;
                        }
                    } else {
                        soundEvent = 8;
                    }
                } else {
                    soundEvent = 8;
                }
            } else {
                soundEvent = 8;
            }

            playSound(soundEvent);
        }
    }
    
    /**
     * Setting busy makes getTileBitmap stop masking tag 40 slots with codeImage. The cover is
     * revealed only if it exists, under the panels lock.
     */
    public void revealCode() {
        game.busy = true;
        synchronized (panels) {
            if (panels.codeCover != null) {
                panels.codeCover.reveal();
            }
        }
    }
    
    /**
     * Does nothing when sound is disabled. Otherwise it pauses every stream in the sound pool,
     * then stops and releases each media player and empties the list, so the released players are
     * not used again.
     */
    public void pauseMusic() {
        if (game.soundEnabled && soundPlayer != null) {
            synchronized (this.soundPlayer) {
                try {
                    if (soundPlayer.soundPool != null) {
                        soundPlayer.soundPool.autoPause();
                    }
                } catch (Exception ignore) {}
                if (soundPlayer.mediaPlayers != null && !soundPlayer.mediaPlayers.isEmpty()) {
                    try {
                        MediaPlayer mediaP;
                        for (MediaPlayer mediaPlayer : (CopyOnWriteArrayList<MediaPlayer>) soundPlayer.mediaPlayers) {
                            mediaP = mediaPlayer;
                            if (mediaPlayer != null) {
                                mediaP.stop();
                                mediaP.release();
                            }
                        }
                        soundPlayer.mediaPlayers.clear();
                    } catch (Exception ignore) {
                    }
                }
            }
        }
    }
    
    /**
     * Looks up the SoundEntry for the effect id and plays it. It returns the stream id from
     * SoundPlayer.play, or 0 when sound is off or no player or sound map exists; that id can be
     * passed to stopSound.
     */
    public int playSound(int effect) {
        SoundEntry soundEntry;
        int soundId = 0;

        if (game.soundEnabled && soundPlayer != null) {
            synchronized (soundPlayer) {
                ConcurrentHashMap soundMap = soundPlayer.sounds;
                if (soundMap != null) {
                    soundEntry = (SoundEntry) soundMap.get(effect);
                    soundId = soundPlayer.play(soundEntry);
                }
            }
        }
        // Vibration depends only on flashEnabled, not on soundEnabled. It happens only for
        // effect 3 while the game is running. It is posted to the main looper, and pause() removes
        // any pending post.
        if (game.flashEnabled && effect == 3 && !game.isRowEvaluated() && game.flashEnabled) {
            try {
                if (delayHandler == null) {
                    delayHandler = new Handler(Looper.getMainLooper());
                }
                delayHandler.post(new VibrationTask(this));
            } catch (Exception ignore) {}
        }
        return soundId;
    }
    
    /**
     * Removes a view from container under lock; a null container or view is ignored and any
     * exception is swallowed.
     */
    public void removeLayout(ConstraintLayout remove) {
        synchronized (lock) {
            try {
                ViewGroup layout = container;
                if (layout != null) {
                    if (remove != null) {
                        layout.removeView(remove);
                    }
                }
            } catch (Exception ignore) {}
        }
    }
    
    /**
     * Unhighlights the selected piece before clearing the reference; with nothing selected it does
     * nothing.
     */
    public void clearSelection() {
        Piece tile;

        AtomicReference selected = selectedTile;
        if (selected.get() != null) {
            tile = (Piece) selected.get();
            tile.setHighlighted(false);
            selected.set(null);
        }
    }

    /**
     * Copies a candidate colour into an empty secret slot during code setting. The value comes
     * from the source tile's cell index, index and parentId through getCellValue, and it must be
     * in candidatePool. Example: value 4 dropped on column 2 while secret[2] is 0 stores 4 and
     * plays 6; a filled column plays 8.
     */
    public void placeValue(Piece tileSource, Piece tileEnd) {
        int column;
        int row;
        int value;

        if (game.isSettingCode() && panels.getPanelCodigo().state.ready) {
            if (tileEnd != null) {
                column = tileEnd.index;
                row = tileSource.cell.index;
                value = getCellValue(row, tileSource.index, tileSource.parentId);

                MastermindGame ig = this.game;

                if (ig.isSettingCode()) {
                    if (ig.secret[column] == 0 && ig.candidatePool.contains(value)) {
                        ig.secret[column] = value;
                        playSound(6);
                        return;
                    }
                }
                playSound(8);
            } else {
                playSound(8);
            }
        }
    }

    /**
     * Drops the source tile's colour into an empty guess slot when the code is not being set. A
     * null target, an occupied slot or code setting plays sound 8. The method is synchronized on
     * the controller, as are resume, pause and getTileBitmap.
     */
    public synchronized void placeSelected(Piece tile01, Piece tile02) {
        int fila;
        int columna;
        int color;

        if (tile02 != null && game.isSettingCode() == false) {
            fila = tile02.cell.index;
            columna = tile02.index;
            if (game.isGuessEmpty(fila, columna)) {
                color = getCellValue(tile01.cell.index, tile01.index, tile01.parentId);
                playSound(6);

                // The check control is shown here only when placePeg succeeds and allowBlankColor
                // is off. The acceptance sound has already played, whatever placePeg returns.
                if (!game.placePeg(fila, columna, color) || game.allowBlankColor) {
                    return;
                }
                panels.showOK(game.currentRow);
                return;
            }
            playSound(8);
        } else {
            playSound(8);
        }
    }
    
    /**
     * Id 0 is what playSound returns when nothing played, so it is skipped.
     */
    public void stopSound(int id) {
        if (soundPlayer != null) {
            if (id != 0) {
                soundPlayer.soundPool.stop(id);
            }
        }
    }

    /**
     * Resumes the paused sound-pool streams (only with sound on), then the board panels and the
     * interstitial if one exists.
     */
    public synchronized void resume() {
        if (active && !resumed) {
            resumed = true;
            if (game.soundEnabled) {
                if (soundPlayer != null) {
                    if (soundPlayer.soundPool != null) {
                        soundPlayer.soundPool.autoResume();
                    }
                }
            }
            panels.resume();
            if (interstitial != null) {
                InterstitialController ad = interstitial;
                ad.resume();
            }
        }
    }
    
    public void handleBack() {
        // ActivityTracker is touched before anything is closed.
        ActivityTracker.getInstance().touch();
        boolean closed = panels.closeAyuda();

        if (!closed) {
            closed = panels.closeStars();

            if (!closed) {
                closed = panels.closeGames();

                // Help, stars and games are closed in that order, and the first one that closes
                // ends the chain. If none closes and there is no settings panel, the app exits.
                if (!closed) {
                    // Works through the singleton rather than this, so it acts on the current
                    // instance.
                    GameController inst = GameController.getInstance();
                    SettingsPanel psPanel = inst.panels.getPanelSettings();
                    if (psPanel != null) {
                        closed = true;
                    } else {
                        closed = false;
                    }
                    if (closed) {
                        // Before the settings panel closes, the ad unit is paused and any pending
                        // settings are applied through GameStateUpdater.
                        inst.notifyAd();
                        GameState state = inst.pendingSettings.get();
                        if (state != null) {
                            new GameStateUpdater().syncState(state, null);
                        }
                        synchronized (psPanel) {
                            // Closes the settings panel unless it is flagged both open and closing.
                            if (!psPanel.closing.get() || !psPanel.open.get()) {
                                psPanel.closing.set(false);
                                psPanel.open.set(true);
                                psPanel.show(false);
                            }
                        }
                    }
                }
            }
        }

        if (!closed) {
            new AppExitHandler().requestExit();
        }
    }
    
    /**
     * Adds a view to container under lock unless the activity is finishing; a null container or
     * view, or any exception, leaves the layout unchanged.
     */
    public void addLayout(View source) {
        synchronized (lock) {
            try {
                if (container != null) {
                    if (source != null) {
                        if (!activity.isFinishing()) {
                            container.addView(source);
                        }
                    }
                }
            } catch (Exception ignore) {}
        }
    }
    
    /**
     * Once viewState has finished loading and is ready, container takes the theme background
     * colour. Before that, logoView gets the theme background resource, or container is painted
     * black when there is no logo view.
     */
    public void updateBackground() {
        View layout;
        int color;

        if (viewState.loading == false && viewState.ready) {
            layout = container;

            if (layout != null) {
                ensureLoader();

                color = loader.getBackgroundColor();

                layout.setBackgroundColor(color);
            }
        } else {
            View window = this.logoView;
            if (window != null) {
                ensureLoader();
                int background = loader.getBackgroundResource();
                window.setBackgroundResource(background);
            } else {
                layout = container;
                if (layout != null) {
                    layout.setBackgroundColor(-16777216);  // Color.BLACK
                }
            }
        }
    }
    
    /**
     * Accepts only a different colour group from 0 to 4; for example, switching from 2 to 2 or to
     * 5 returns false and changes nothing. Otherwise the group is stored, the colours are reloaded
     * and the panels are refreshed between beginUpdate and endUpdate; the finally block makes
     * endUpdate run even if a step throws.
     */
    public boolean setTheme(int nextMode) {
        boolean success;
        int currentMode = game.colorGroup;

        if (nextMode == currentMode || !(nextMode == 0 || nextMode == 1 || nextMode == 2 || nextMode == 3 || nextMode == 4)) {
            success = false;

        } else {
            MastermindGame in = this.game;
            in.colorGroup = nextMode;

            panels.beginUpdate();

            try {
                loader.reload();

                updateBackground();

                if (rootLayout != null) {
                    rootLayout.setBackgroundColor(loader.getBackgroundColor());
                }
                panels.refreshColors();

                // Sound is turned off during refreshPanels and the saved setting put back
                // afterwards, so any playSound reached during the refresh is silent.
                boolean soundOn = this.game.soundEnabled;

                MastermindGame ig = this.game;
                if (ig.soundEnabled) {
                    ig.soundEnabled = false;
                }
                refreshPanels();

                MastermindGame ig2 = this.game;
                if (ig2.soundEnabled != soundOn) {
                    ig2.soundEnabled = soundOn;
                }
            } finally {
                panels.endUpdate();
            }
            success = true;
        }
        return success;
    }
    
    /**
     * In two-player mode, deactivates the code pegs, hides the code, then selects and activates
     * the current board row; other modes are untouched.
     */
    public void updateHints() {
        CodigoPanel panel01;
        PegRowSprite codePegs;
        if (game.isTwoPlayer()) {
            panel01 = panels.getPanelCodigo();
            codePegs = panel01.pieces;
            if (codePegs != null) {
                synchronized (codePegs) {
                    panel01.pieces.active = false;
                }
            }
            panel01.hideCode();

            int row = game.currentRow;
            panels.getPanelTablero().selectRow(row);
            panels.getPanelTablero().active = true;
        }
    }

    /**
     * Under the game lock, a filled row is scored by computeFeedback unless two-player feedback is
     * already present for it. Then evaluateRow runs and the row index moves on. The increment is
     * undone when it would pass the last row or when isRowEvaluated reports true afterwards, so
     * currentRow stays a valid index. Example: with maxRows 10, currentRow 9 becomes 10 and falls
     * back to 9.
     */
    public void advance() {
        boolean advance;
        MastermindGame ig = game;

        synchronized (ig) {
            check: {
                if (ig.isTwoPlayer()) {
                    int column = 0;
                    while (column < ig.codeLength) {
                        if (ig.feedback[ig.currentRow][column] != 0) {
                            // scores already entered for this row: it is not evaluated again
                            advance = ig.isRowFilled();
                            break check;
                        }
                        column++;
                    }
                }
                advance = ig.isRowFilled();
                if (advance) {
                    ig.computeFeedback(ig.currentRow);
                }
            }
            if (advance) {
                ig.evaluateRow();
                ig.currentRow++;

                if (ig.currentRow >= ig.getMaxRows() || ig.isRowEvaluated()) {
                    ig.currentRow--;
                }
            }
        }
        // Outside the lock, the pieces of the new row on the board and on the hints are unlocked,
        // its number is highlighted and the previous one cleared, then sound 10 plays.
        if (advance) {
            int row = game.currentRow;

            TableroPanel panel01 = panels.getPanelTablero();
            Piece[] tiles = panel01.rows[row].pieces.tiles;

            for (Piece tile : tiles) {
                tile.setLocked(false);
            }

            Cell hintRow = panels.getPanelPistas().rows[row];

            tiles = ((PegRowSprite) hintRow.pieces).tiles;
            for (Piece tile : tiles) {
                tile.setLocked(false);
            }
            if ((row - 1) >= 0) {
                panels.getPanelNumeros().setHighlighted(row - 1, false);
            }

            panels.getPanelNumeros().setHighlighted(row, true);
            playSound(10);

            if (!game.isTwoPlayer()) {
                panels.clearOK();
            }
            // While play goes on, the row is selected and the check control is shown if blanks are
            // allowed or the row is already full. Once the row is evaluated, the peg and board
            // panels are disabled, the code is revealed, and rowResult picks the sound: 1 plays
            // sound 1, anything else plays sound 2.
            if (!game.isRowEvaluated()) {
                panel01.selectRow(row);

                if (game.allowBlankColor || game.isRowFilled()) {
                    panels.showOK(row);
                    return;
                }
            } else {
                panels.getPanelPegs().active = false;
                panel01.active = false;
                revealCode();
                clearSelection();

                int reason = game.rowResult;
                if (reason != 1) {
                    playSound(2);
                } else {
                    playSound(1);
                }
            }
        }
    }
    
    /**
     * Stops all sounds, shuts the sound executor down after waiting up to 800 ms before forcing
     * it, unloads every loaded sample, clears the map and releases the pool. soundPlayer ends as
     * null even when it was already null.
     */
    public void releaseSounds() {
        if (soundPlayer != null) {
            synchronized (soundPlayer) {
                SoundEntry soundEntry;

                soundPlayer.stopAll();

                if (soundPlayer.executor != null && !soundPlayer.executor.isShutdown()) {
                    soundPlayer.executor.shutdown();
                    try {
                        if (!soundPlayer.executor.awaitTermination(800, TimeUnit.MILLISECONDS)) {
                            soundPlayer.executor.shutdownNow();
                        }
                    } catch (InterruptedException ignored) {
                        // An interrupt during the wait also forces shutdown.
                        soundPlayer.executor.shutdownNow();
                    }
                }
                try {
                    if (soundPlayer.sounds != null) {
                        for (Map.Entry entry : (Set<Map.Entry>) soundPlayer.sounds.entrySet()) {
                            soundEntry = (SoundEntry) entry.getValue();
                            if (soundPlayer.soundPool != null && soundEntry.soundId != 0) {
                                soundPlayer.soundPool.unload(soundEntry.soundId);
                            }
                        }
                    }
                } catch (Exception ignore) {
                } finally {
                    // The map is cleared even if an unload throws.
                    if (soundPlayer.sounds != null) {
                        soundPlayer.sounds.clear();
                    }
                }
                try {
                    if (soundPlayer.soundPool != null) {
                        soundPlayer.soundPool.release();
                    }
                }
                catch (Exception ignore) {}
            }
        }
        soundPlayer = null;
    }
    
    /**
     * Destroys the interstitial and drops it, resetting finishing even if destroy throws; with no
     * interstitial nothing changes.
     */
    public void dismissAd() {
        if (interstitial != null) {
            try {
                InterstitialController ad = interstitial;
                ad.destroy();
            } catch (Exception ignore) {} finally {
                interstitial = null;
                finishing = false;
            }
        }
    }

    /**
     * Marks the controller inactive so a later resume runs again, and removes every pending post
     * from both handlers, including queued vibration tasks.
     */
    public synchronized void pause(boolean exiting) {
        active = false;
        resumed = false;

        Handler handler = this.delayHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        Handler uiHandler = this.mainHandler;
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }

        AppCompatImageView logoView = this.logoView;
        if (logoView != null) {
            logoView.setBackgroundResource(0);
        }

        // Errors while stopping sounds, panels or bitmaps are swallowed. The finally block still
        // stops ActivityTracker, dismisses the ad and, when the activity is finishing, drops the
        // singletons.
        try {
            if (game.soundEnabled && soundPlayer != null) {
                soundPlayer.stopAll();
            }

            if (panels != null) {
                // Exiting releases the panels; otherwise they are only stopped so they can be
                // resumed.
                if (exiting) {
                    panels.destroy();
                } else {
                    panels.pause();
                }
            }
            if (pegBitmaps != null) {
                pegBitmaps.releaseAll();
            }
        } catch (Exception ignore) {
        } finally {
            ActivityTracker.stop();
            dismissAd();

            if (activity != null && activity.isFinishing()) {
                clearInstance();
            }
        }
    }

    /**
     * Chooses a slot's bitmap by tag. Tag 57 gives thirdSlot only on bestRow and null elsewhere;
     * 106 gives codeImage while the code is not shown; 40 gives codeImage until the game is busy
     * or the code is being set. All other cases draw from the slot's value via getCellValue: for
     * tag 50 the flag picks the main or secondary peg bitmap, and tags 107 to 109 use slot
     * bitmaps.
     */
    public synchronized Bitmap getTileBitmap(int row, int column, int tag, boolean flag) {
        Bitmap bmp = null;

        if (tag == 57) {
            if (row == game.bestRow) {
                bmp = pegBitmaps.thirdSlot;
            }
        } else if (tag == 106 && !game.isCodeShown()) {
            bmp = pegBitmaps.codeImage;
        } else if (tag == 40 && !game.busy && !game.isSettingCode()) {
            bmp = pegBitmaps.codeImage;
        } else {
            int value = getCellValue(row, column, tag);
            if (tag == 50) {
                if (flag) {
                    bmp = pegBitmaps.getPegBitmap(value);
                } else {
                    bmp = pegBitmaps.getSecondaryBitmap(value);
                }
            } else if (tag == 109 || tag == 108 || tag == 107) {
                bmp = pegBitmaps.getSlotBitmap(value);
            } else {
                bmp = pegBitmaps.getCachedBitmap(value);
            }
        }
        return bmp;
    }
    
    /**
     * Returns sans when defaultTypeface is set and the locale passes isSupportedLanguage.
     * Otherwise it loads fontName from the assets and falls back to sans on an exception or a null
     * result.
     */
    public Typeface loadTypeface(String fontName, boolean defaultTypeface) {
        Typeface typeface = sansTypeface;
        try {
            if (defaultTypeface && isSupportedLanguage()) {
                typeface = sansTypeface;
            } else {
                typeface = Typeface.createFromAsset(activity.getAssets(), fontName);
            }
        } catch (Exception ignore) {}
        return typeface != null ? typeface : sansTypeface;
    }
    
    /**
     * Shorter side of the view state; for example, 1080 by 1920 gives 1080.
     */
    public float getMinDimension() {
        BoardViewState state = this.viewState;
        return Math.min(state.width, state.height);
    }

    /**
     * Full-size view (-1 is MATCH_PARENT), pinned to all four parent edges, with the launcher icon
     * centred and unscaled.
     */
    public AppCompatImageView createLogoView() {
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(-1, -1);

        params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;

        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

        AppCompatImageView logo = new AppCompatImageView(activity);
        logo.setLayoutParams(params);

        logo.setImageResource(R.drawable.ic_launcher);
        logo.setScaleType(ImageView.ScaleType.CENTER);
        return logo;
    }

    /**
     * Reads a slot's value by tag. Tag 22 reads guesses, 30 and 107 read feedback, and 40 and 106
     * read secret, each giving 0 when out of range. For tag 50, row is the index into
     * candidatePool and column is ignored. Tags 108 and 109 always return 12 and 13, and every
     * other tag gives 0.
     */
    public int getCellValue(int row, int column, int tag) {
        if (tag == 22) {
            MastermindGame ig = this.game;
            if (ig.isValidPosition(row, column)) {
                return ig.guesses[row][column];
            }
            return 0;
        }
        if (tag == 30 || tag == 107) {
            MastermindGame ig = this.game;
            if (ig.isValidPosition(row, column)) {
                return ig.feedback[row][column];
            }
            return 0;
        }
        if (tag == 40 || tag == 106) {
            int value = 0;
            MastermindGame ig = this.game;
            if (column >= 0 && column < ig.codeLength) {
                try {
                    value = ig.secret[column];
                } catch (Exception ignore) {}
            }
            return value;
        }
        if (tag == 50) {
            return (Integer) game.candidatePool.get(row);
        }
        if (tag == 108) {
            return 12;
        }
        if (tag == 109) {
            return 13;
        }
        return 0;
    }
    
    /**
     * Marks the interstitial's ad unit as paused, only when both exist.
     */
    public void notifyAd() {
        if (interstitial != null && interstitial.adUnit != null) {
            interstitial.adUnit.setPaused(true);
        }
    }
    
    /**
     * Creates the PegColorIds once; later calls keep the existing one.
     */
    public void ensureLoader() {
        PegColorIds loader = this.loader;
        if (loader == null) {
            this.loader = new PegColorIds(this);
        }
    }
    
    /**
     * Only acts in evaluator mode. Code entry starts again and any scoring is cancelled before the
     * arrays are zeroed under the game lock. The result goes back to -1 with row 0 current.
     */
    public void resetBoard() {
        int column;

        if (game.isTwoPlayer()) {
            SessionFlags flags = game.sessionFlags;
            if (flags != null) {
                if (flags.settingCode != null) {
                    flags.settingCode.set(true);
                }
            }

            if (game.isScoring()) {
                flags = game.sessionFlags;
                if (flags != null) {
                    flags.scoring.set(false);
                    game.busy = false;
                }
                flags = game.sessionFlags;
                if (flags != null) {
                    flags.codeShown.set(false);
                }
                panels.hidePistasOK();
            }
            // The check control is cleared and the code panel emptied before the arrays are
            // zeroed.
            panels.clearOK();

            CodigoPanel panel01 = panels.getPanelCodigo();
            panel01.clear();

            MastermindGame ig = game;

            synchronized (ig) {
                column = 0;
                while (column < ig.getMaxRows()) {
                    Arrays.fill(ig.guesses[column], 0);
                    column++;
                }
                for (column = 0; column < ig.getMaxRows(); column++) {
                    Arrays.fill(ig.feedback[column], 0);
                }
                Arrays.fill(ig.secret, 0);
                ig.currentRow = 0;
                ig.rowResult = -1;
                ig.codePeeked = false;
            }
            // After the reset, the board and hints are resynced to row 0: only row 0 stays active
            // and unlocked, and every later hint row is locked.
            syncBoard();
            updateHintsAll();
            updateNumbers();

            Sprite pegsPanel = panels.getPanelPegs();

            clearSelection();
            pegsPanel.active = true;
            panel01.refresh();
        }
    }
    
    /**
     * Code length 3 to 6 picks a named title string; any other length keeps the app name. In
     * two-player mode the code panel gets an OK button once; otherwise the button is removed and
     * the code hidden. The code cover is revealed while the code is being set or after evaluation,
     * and concealed otherwise.
     */
    public void updateTitle() {
        CodigoPanel panel01 = panels.getPanelCodigo();
        int length = game.codeLength;
        int strRes = R.string.app_name;

        if (length == 3) {
            strRes = R.string.game_nano;
        } else if (length == 4) {
            strRes = R.string.game_mini;
        } else if (length == 5) {
            strRes = R.string.game_super;
        } else if (length == 6) {
            strRes = R.string.game_mega;
        }

        String title = LabelFormatter.getString(strRes, activity);
        panel01.setLabel(title);

        if (game.isTwoPlayer()) {
            if (panel01.okButton == null) {
                panel01.okButton = panel01.createButton(R.drawable.image_ok_on, R.drawable.image_ok_push);
            }
        } else {
            panel01.hideCode();
            CodigoPanel.removeButton(panel01.okButton);
            panel01.okButton = null;
        }
        if (game.isSettingCode()) {
            panels.clearOK();

            panel01.clear();
            panel01.refresh();
        }
        if (game.isSettingCode() || game.isRowEvaluated()) {
            revealCode();
        } else {
            if (panels.codeCover != null) {
                panels.codeCover.conceal();
            }
        }
    }
    
    /**
     * Dismisses pistasOK if present and updates the current row under the panels lock. It then
     * shows the check control only during normal guessing, when blanks are allowed or the row is
     * full.
     */
    public void refreshPanels() {
        int row = game.currentRow;

        BoardView pManager = panels;
        synchronized (pManager) {
            if (pManager.pistasOK != null) {
                pManager.dismissPistasOK();
            }
            pManager.updateRow(row);
        }
        if (game.isRowEvaluated() || game.isSettingCode() || game.isScoring()) {
            return;
        }

        if (game.allowBlankColor || game.isRowFilled()) {
            row = game.currentRow;
            panels.showOK(row);
        }
    }
    
    /**
     * Highlights only the label of the current row. During code setting, that row is also
     * unhighlighted through the panel.
     */
    public void updateNumbers() {
        NumerosPanel numeros = panels.getPanelNumeros();
        int row = game.currentRow;
        LabelFormatter[] labels = numeros.labels;

        if (labels != null) {
            synchronized (labels) {
                for (int i = 0; i < numeros.labels.length; i++) {
                    LabelFormatter label = numeros.labels[i];
                    if (label != null) {
                        label.setHighlighted(i == row);
                    }
                }
            }
        }

        if (game.isSettingCode()) {
            numeros.setHighlighted(game.currentRow, false);
        }
    }
    
    /**
     * Locks the hint pieces of rows after the current one and unlocks the rest, then deactivates
     * the hint panel. For example, currentRow 0 leaves row 0 unlocked and rows 1 onward locked.
     */
    public void updateHintsAll() {
        int row = game.currentRow;
        PistasPanel hint = panels.getPanelPistas();
        Piece[] tiles;

        for (int i = 0; i < game.getMaxRows(); i++) {
            for (int j = 0; j < game.codeLength; j++) {
                Cell hintRow = hint.rows[i];
                boolean locked = i > row;
                tiles = ((PegRowSprite) hintRow.pieces).tiles;

                for (Piece tile : tiles) {
                    tile.setLocked(locked);
                }
            }
        }
        hint.active = false;
    }
    
    /**
     * In evaluator mode the scores of the current row are checked. In manual scoring the row is
     * then locked and handed to the flags. Otherwise the guess is submitted.
     */
    public void onCompleted() {
        int row;

        if (game.isTwoPlayer()) {
            row = game.currentRow;
            // pistasOK is placed at the current row, and placed again after that board row is
            // deactivated in scoring mode.
            panels.positionPistasOK(row);

            if (game.isScoring()) {
                panels.clearOK();

                panels.getPanelTablero().rows[game.currentRow].active = false;
                panels.positionPistasOK(game.currentRow);
            }

            if (game.isCodeShown()) {
                revealCode();
            }
        } else {
            panels.submitGuess();
        }
    }
}
