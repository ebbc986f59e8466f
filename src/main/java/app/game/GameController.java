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

import androidx.appcompat.app.n_2;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.j0_2;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.webkit.internal.h_2;

import com.google.android.gms.internal.ads.hq;
import com.google.android.material.snackbar.SnackbarContentLayout;

import mastermind.board.BoardView;
import board.BoardViewState;
import clues.ClueRow;
import code.CodePanel;
import grid.GridPanel;
import grid.TileGroup;
import hints.HintsPanel;
import app.input.AppExitHandler;
import app.input.GameStateUpdater;
import label.LabelFormatter;
import app.mastermind.MastermindGame;
import numbers.NumbersPanel;
import panels.Panel;
import app.pegs.PegBitmaps;
import app.pegs.PegColorIds;
import pegs.SoundEntry;
import pegs.SoundPlayer;
import records.RecordsPanel;
import settings.SettingsPanel;
import solver.SolverState;
import tiles.Tile;

import j$.util.concurrent.ConcurrentHashMap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import q4.j;

import rc4812.android.classicmasterthinker.MainActivity;
import rc4812.android.classicmasterthinker.R;
import rc4812.android.classicmasterthinker.admobAdsLib.AdsManager;
import rc4812.android.classicmasterthinker.admobAdsLib.AdUnit;

/**
 * Coordinates the game model with the board panels, sounds, theme and ads. One instance is shared
 * through getInstance.
 */
public final class GameController {
    
    public static final boolean DEBUG_ENABLED = true;
    public static final Typeface sansTypeface = Typeface.SANS_SERIF;

    public Handler delayHandler;
    public PegBitmaps adManager = null;
    public PegColorIds loader = null;
    public h_2 webHelper;
    public SoundPlayer soundPlayer;

    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final AtomicBoolean busy = new AtomicBoolean(false);
    public final Object lock = new Object();

    public ConstraintLayout rootLayout;
    public ConstraintLayout container;
    public j0_2 logoView;
    public n_2 dialogHost;

    public AdsManager interstitial = null;

    public AtomicReference activityRef;
    public MainActivity activity;

    public MastermindGame game = null;
    public BoardView panels;
    public BoardViewState viewState;
    public j snackbar;
    public final AtomicReference selectedTile;

    public volatile int pendingState;
    public volatile int pendingCode;
    public volatile boolean active;
    public volatile boolean resumed;
    public boolean finishing;
    public final Handler mainHandler;


    public GameController() {
        activity = null;
        active = false;
        resumed = false;
        adManager = null;
        loader = null;
        webHelper = null;
        activityRef = new AtomicReference<>(null);
        game = null;
        selectedTile = new AtomicReference<>(null);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns false only for a known, non-empty language that is not in the list. A lookup failure
     * counts as supported.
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
    
    public static void showSnackbar(GameController controller, CharSequence message, int length) {
        controller.snackbar = null;
        try {
           // Everything is scaled from the template width. For example, a width of 1080 px gives
           // text of 0.03 × 1080 = 32.4 px, and the bar and text are capped at 1080 px.
           int width = (int) controller.panels.getPlantilla().getWidth();

            SnackbarContentLayout content;
            TextView textView;

            controller.snackbar = j.g(controller.activity.findViewById(android.R.id.content), "" + message, length);
            
            content = (SnackbarContentLayout) controller.snackbar.i.getChildAt(0);
            textView = content.getMessageView();
            // -1 is opaque white as an ARGB int.
            textView.setTextColor(-1);
            controller.snackbar.i.setBackgroundTintList(ColorStateList.valueOf(-12303292)); // Color.DKGRAY
            
            content = (SnackbarContentLayout) controller.snackbar.i.getChildAt(0);
            textView = content.getMessageView();
            textView.setMaxLines(10);

            content = (SnackbarContentLayout) controller.snackbar.i.getChildAt(0);
            content.setMaxInlineActionWidth(width);
            
            controller.snackbar.i.setAnimationMode(1); // fade
            
            q4.g_2 view = controller.snackbar.i;
            {                
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params != null) {
                    if (params instanceof b0.c_2) {
                        ((b0.c_2) params).c = Gravity.CENTER;
                    } else {
                        ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
                    }
                    params.width = width;
                    view.setLayoutParams(params);
                }
                textView = (AppCompatTextView) view.findViewById(R.id.snackbar_text);
                if (textView != null) {
                    textView.setTypeface(sansTypeface);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.03f * width);
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    textView.setGravity(Gravity.CENTER);
                    textView.setMaxWidth(width);
                }
            }

            controller.snackbar.h();
        } catch (Exception ignore) {}
    }

    /**
     * Elimina la instancia actual del singleton.
     */
    public static void clearInstance() {
        synchronized (GameControllerHolder.class) {
            GameControllerHolder.instance = null;
        }
        MastermindGame.clearInstance();
    }
    
    /**
     * Obtiene la instancia única del GameController (Singleton).
     *
     * @return instancia única del controlador
     */
    public static GameController getInstance() {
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
     * Any value outside 1 to 15, including 0 and negatives, gives an empty string.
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
     * Only the record at selectedIndex is active, and only while the game is still on row 0.
     */
    public void syncRecords() {
        int index = 0;
        RecordsPanel records = panels.getPanelRecords();

        while (index < game.getRowCount()) {
            Panel record = records.rows[index];

            record.active = index == game.selectedIndex && game.currentRow == 0;
            index++;
        }
        records.active = true;
    }
    
    /**
     * Rows up to and including the current row are active, and later rows are inactive.
     */
    public void syncBoard() {
        int indexRow = 0;

        GridPanel panel01 = panels.getPanelTablero();

        int indexSelect = game.currentRow;
        while (indexRow < game.getRowCount()) {
            int indexColumn = 0;

            while (indexColumn < game.codeLength) {
                panel01.rows[indexRow].active = !(indexRow > indexSelect);
                indexColumn++;
            }
            indexRow++;
        }
        panel01.active = true;
    }
    
    /**
     * Tag 41 during code setting is allowed only on an empty secret slot, and an out-of-range
     * column counts as not allowed. Tags not listed are always allowed.
     */
    public boolean isAllowed(int rol, int column, int tag) {
        if (tag == 22) {
            return game.isGuessCellFree(rol, column);
        }
        if (tag == 107) {
            return game.isScoreCellFree(rol, column);
        }
        if (tag == 41 && game.isSettingCode()) {
            MastermindGame in = this.game;
            try {
                if (in.secretCode[column] == 0) {
                    return true;
                }
            } catch (Exception ignore) {}
            return false;
        }
        return true;
    }
    
    /**
     * Needs both internet and validated capabilities on the active network. Any exception counts
     * as offline.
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
     * True only in evaluator mode with a visible score panel, which is also the precondition for
     * swapping candidates.
     */
    public boolean isReady() {
        if (game.isEvaluatorMode()) {
            BoardView view = panels;
            if (view.scorePanel != null && view.scorePanel.visible) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns null if the resource cannot be read. The class lock serializes access with other
     * code that locks LabelFormatter.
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
     * A color moves only from a filled slot to an empty one. Sound 6 plays on a move and 8 on any
     * refusal. Nothing plays when not setting the code or when the editor is off.
     */
    public void trySwapCells(Tile tile01, Tile tile02) {
        if (game.isSettingCode() && panels.getPanelCodigo().editor.enabled) {
            int soundEvent;
            int column01;
            int column02;

            if (tile02 != null) {
                if (!tile01.equals(tile02)) {
                    MastermindGame in = this.game;
                    column01 = tile01.column;
                    column02 = tile02.column;

                    if (in.isSettingCode() && column01 != column02 && column01 >= 0) {
                        int[] select = in.secretCode;
                        if (column01 < select.length && column02 >= 0 && column02 < select.length) {
                            int color = select[column01];

                            if (color != 0 && select[column02] == 0) {
                                select[column01] = 0;
                                select[column02] = color;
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
     * Only moves within the current row, from a filled cell to a free one, and never while the
     * secret code is being set.
     */
    public void trySwapAnswers(Tile tile01, Tile tile02) {
        int rol;
        int soundEvent;
        int column01;
        int column02;

        rol = game.currentRow;
        
        if (!game.isSettingCode()) {
            if (tile02 != null) {
                if (!tile01.equals(tile02)) {
                    if (tile01.row.index == rol && tile02.row.index == rol) {
                        if (!game.isGuessCellFree(tile01.row.index, tile01.column) && game.isGuessCellFree(tile02.row.index, tile02.column)) {
                            MastermindGame  in = this.game;
                            column01 = tile01.column;
                            column02 = tile02.column;

                            int[] array = in.guesses[in.currentRow];
                            if (column01 != column02 && column01 >= 0 && column01 < array.length && column02 >= 0 && column02 < array.length) {
                                if (array[column01] != 0 && array[column02] == 0) {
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
     * Applies only in manual scoring once the score panel is visible. Score values move under the
     * same filled-to-free rule as guesses.
     */
    public void trySwapCandidates(Tile tile01, Tile tile02) {
        if (isReady() && game.isManualScoring()) {
            int rol;
            int soundEvent;
            int column01;
            int column02;

            rol = game.currentRow;

            if (tile02 != null) {
                if (!tile01.equals(tile02)) {
                    if (tile01.row.index == rol && tile02.row.index == rol) {
                        if (!game.isScoreCellFree(tile01.row.index, tile01.column) && game.isScoreCellFree(tile02.row.index, tile02.column)) {
                            MastermindGame in = this.game;
                            column01 = tile01.column;
                            column02 = tile02.column;

                            int[] array = in.scores[in.currentRow];
                            if (column01 != column02 && column01 >= 0 && column01 < array.length && column02 >= 0 && column02 < array.length) {
                                int numberS = array[column01];
                                if (numberS != 0 && array[column02] == 0) {
                                    array[column01] = 0;
                                    array[column02] = numberS;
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
     * Marks the code as revealed before uncovering it, so bitmaps drawn afterwards show the code.
     */
    public void flagRefresh() {
        game.codeRevealed = true;
        synchronized (panels) {
            if (panels.codeCover != null) {
                panels.codeCover.reveal();
            }
        }
    }
    
    public void pauseMusic() {
        if (game.soundEnabled && soundPlayer != null) {
            synchronized (this.soundPlayer) {
                try {
                    if (soundPlayer.soundPool != null) {
                        soundPlayer.soundPool.autoPause();
                    }
                } catch (Exception ignore) {}
                // Media players cannot be auto-resumed like the sound pool. They are stopped,
                // released and dropped, so resume() only brings back pool sounds. The
                // copy-on-write list lets the loop run over a snapshot while the list is cleared
                // afterwards.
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
     * Returns 0 when no sound is played, which stopSound treats as nothing to stop.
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
        // Vibration depends only on vibrationEnabled, not on soundEnabled. It happens only for
        // effect 3 while the game is running. It is posted to the main looper, and pause() removes
        // any pending post.
        if (game.vibrationEnabled && effect == 3 && !game.isGameOver() && game.vibrationEnabled) {
            try {
                if (delayHandler == null) {
                    delayHandler = new Handler(Looper.getMainLooper());
                }
                Runnable vibr = new hq(this);
                delayHandler.post(vibr);
            } catch (Exception ignore) {}
        }
        return soundId;
    }
    
    /**
     * Shares the lock with addLayout, so adding and removing views on the container never overlap.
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
     * Deselects the tile before dropping the reference, so no tile is left drawn as selected.
     */
    public void clearSelection() {
        Tile tile;

        AtomicReference alfa = selectedTile;
        if (alfa.get() != null) {
            tile = (Tile) alfa.get();
            tile.setSelected(false);
            alfa.set(null);
        }
    }

    /**
     * The value comes from the source tile. It is stored only if the target slot is empty and the
     * value is in the palette.
     */
    public void placeValue(Tile tileSource, Tile tileEnd) {
        int column;
        int rol;
        int value;

        if (game.isSettingCode() && panels.getPanelCodigo().editor.enabled) {
            if (tileEnd != null) {
                column = tileEnd.column;
                rol = tileSource.row.index;
                value = getCellValue(rol, tileSource.column, tileSource.tag);

                MastermindGame ig = this.game;

                if (ig.isSettingCode()) {
                    if (ig.secretCode[column] == 0 && ig.palette.contains(value)) {
                        ig.secretCode[column] = value;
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

    public synchronized void placeSelected(Tile tile01, Tile tile02) {
        int fila;
        int columna;
        int color;

        if (tile02 != null && game.isSettingCode() == false) {
            fila = tile02.row.index;
            columna = tile02.column;
            if (game.isGuessCellFree(fila, columna)) {
                color = getCellValue(tile01.row.index, tile01.column, tile01.tag);
                playSound(6);

                // The check control is shown here only when placeGuess succeeds and alwaysCheck is
                // off. The acceptance sound has already played, whatever placeGuess returns.
                if (!game.placeGuess(fila, columna, color) || game.alwaysCheck) {
                    return;
                }
                panels.showCheck(game.currentRow);
                return;
            }
            playSound(8);
        } else {
            playSound(8);
        }
    }
    
    public void stopSound(int id) {
        if (soundPlayer != null) {
            if (id != 0) {
                soundPlayer.soundPool.stop(id);
            }
        }
    }

    public synchronized void resume() {
        // The active and not-yet-resumed guard makes repeated calls do nothing until pause()
        // clears both flags again.
        if (active && !resumed) {
            resumed = true;
            game.paused = false;
            if (game.soundEnabled) {
                if (soundPlayer != null) {
                    if (soundPlayer.soundPool != null) {
                        soundPlayer.soundPool.autoResume();
                    }
                }
            }
            panels.resume();
            if (interstitial != null) {
                AdsManager ad = interstitial;
                ad.resume();
            }
        }
    }
    
    public void startGame() {
        ActivityTracker.getInstance().touch();
        boolean isFinished = panels.closeHelp();

        if (!isFinished) {
            isFinished = panels.closeRecords();

            if (!isFinished) {
                isFinished = panels.closeDialog();

                // Help, records and dialog are closed in that order, and the first one that closes
                // ends the chain. If none closes and there is no settings panel, the app exits.
                if (!isFinished) {
                    GameController inst = GameController.getInstance();
                    SettingsPanel psPanel = inst.panels.getPanelSettings();
                    if (psPanel != null) {
                        isFinished = true;
                    } else {
                        isFinished = false;
                    }
                    if (isFinished) {
                        inst.notifyAd();
                        PendingState state = (PendingState) inst.activityRef.get();
                        if (state != null) {
                            new GameStateUpdater().syncState(state, null);
                        }
                        synchronized (psPanel) {
                            // Opens the settings panel unless it is already open and not closing.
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

        if (!isFinished) {
            new AppExitHandler().requestExit();
        }
    }
    
    /**
     * Skipped while the activity is finishing. Exceptions, such as adding a view that already has
     * a parent, are swallowed.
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
     * Before the view state is ready, the logo view gets the theme resource. Without a logo view,
     * the container is painted black.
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
    
    public boolean setTheme(int nextMode) {
        boolean success;
        int currentMode = game.theme;

        // Only themes 0 to 4 are accepted, and only when they differ from the current one. Any
        // other value returns false and changes nothing.
        if (nextMode == currentMode || !(nextMode == 0 || nextMode == 1 || nextMode == 2 || nextMode == 3 || nextMode == 4)) {
            success = false;

        } else {
            MastermindGame in = this.game;
            in.theme = nextMode;

            // beginUpdate is paired with endUpdate in the finally block, so the panels leave
            // update mode even if reloading the theme throws.
            panels.beginUpdate();

            try {
                loader.reload();

                updateBackground();

                if (rootLayout != null) {
                    rootLayout.setBackgroundColor(loader.getBackgroundColor());
                }
                panels.applyTheme();

                // Sound is switched off around refreshPanels, so nothing it triggers through
                // playSound is heard during the redraw. The earlier value is then put back.
                boolean active1 = this.game.soundEnabled;

                MastermindGame ig = this.game;
                if (ig.soundEnabled) {
                    ig.soundEnabled = false;
                }
                refreshPanels();

                MastermindGame ig2 = this.game;
                if (ig2.soundEnabled != active1) {
                    ig2.soundEnabled = active1;
                }
            } finally {
                panels.endUpdate();
            }
            success = true;
        }
        return success;
    }
    
    public void updateHints() {
        CodePanel panel01;
        TileGroup panelHard;
        if (game.isEvaluatorMode()) {
            panel01 = panels.getPanelCodigo();
            panelHard = panel01.codeTiles;
            if (panelHard != null) {
                synchronized (panelHard) {
                    panel01.codeTiles.active = false;
                }
            }
            panel01.hideCode();

            int rol = game.currentRow;
            panels.getPanelTablero().selectRow(rol);
            panels.getPanelTablero().active = true;
        }
    }

    public void advance() {
        boolean advance;
        MastermindGame ig = game;

        synchronized (ig) {
            // In evaluator mode, a row that already holds any non-zero score is not evaluated
            // again. Completeness is still checked, so the row can still be committed.
            check: {
                if (ig.isEvaluatorMode()) {
                    int column = 0;
                    while (column < ig.codeLength) {
                        if (ig.scores[ig.currentRow][column] != 0) {
                            // scores already entered for this row: it is not evaluated again
                            advance = ig.isRowComplete();
                            break check;
                        }
                        column++;
                    }
                }
                advance = ig.isRowComplete();
                if (advance) {
                    ig.evaluateRow(ig.currentRow);
                }
            }
            if (advance) {
                ig.commitRow();
                ig.currentRow++;

                // Both limits pull the index back one step. The result is that currentRow always
                // remains a valid row, and after the game ends it points at the last row played
                // instead of one past it.
                if (ig.currentRow >= ig.getRowCount() || ig.isGameOver()) {
                    ig.currentRow--;
                }
            }
        }
        if (advance) {
            int rol = game.currentRow;

            GridPanel panel01 = panels.getPanelTablero();
            Tile[] arrow = panel01.rows[rol].group.tiles;

            for (Tile tile : arrow) {
                tile.setLocked(false);
            }

            ClueRow output = panels.getPanelPistas().rows[rol];

            arrow = ((TileGroup) output.pegs).tiles;
            for (Tile tile : arrow) {
                tile.setLocked(false);
            }
            if ((rol - 1) >= 0) {
                panels.getPanelNumeros().setHighlighted(rol - 1, false);
            }

            panels.getPanelNumeros().setHighlighted(rol, true);
            playSound(10);

            if (!game.isEvaluatorMode()) {
                panels.resetSelection();
            }
            if (!game.isGameOver()) {
                panel01.selectRow(rol);

                if (game.alwaysCheck || game.isRowComplete()) {
                    panels.showCheck(rol);
                    return;
                }
            } else {
                panels.getPanelPegs().active = false;
                panel01.active = false;
                flagRefresh();
                clearSelection();

                int reason = game.result;
                if (reason != 1) {
                    playSound(2);
                } else {
                    playSound(1);
                }
            }
        }
    }
    
    public void releaseLoader() {
        if (soundPlayer != null) {
            synchronized (soundPlayer) {
                SoundEntry soundEntry;

                soundPlayer.stopAll();

                // Waits up to 800 ms for queued sound work to end, then forces shutdown. An
                // interrupt also forces it.
                if (soundPlayer.executor != null && !soundPlayer.executor.isShutdown()) {
                    soundPlayer.executor.shutdown();
                    try {
                        if (!soundPlayer.executor.awaitTermination(800, TimeUnit.MILLISECONDS)) {
                            soundPlayer.executor.shutdownNow();
                        }
                    } catch (InterruptedException ignored) {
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
        // The reference is always dropped, so every later sound call sees null and does nothing.
        soundPlayer = null;
    }
    
    public void dismissAd() {
        if (interstitial != null) {
            try {
                AdsManager ad = interstitial;
                ad.destroy();
            } catch (Exception ignore) {} finally {
                interstitial = null;
                finishing = false;
            }
        }
    }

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

        j0_2 logoView = this.logoView;
        if (logoView != null) {
            logoView.setBackgroundResource(0);
        }

        try {
            if (game.soundEnabled && soundPlayer != null) {
                soundPlayer.stopAll();
            }

            if (panels != null) {
                // DEBUG_ENABLED is the constant true. So exiting == true releases the panels, and
                // false only stops them so they can be resumed.
                if (exiting == DEBUG_ENABLED) {
                    panels.release();
                } else {
                    panels.stop();
                }
            }
            if (adManager != null) {
                adManager.recycle();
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
     * Can return null. Tag 57 has a bitmap only on the selected row. Tag 106 stays empty until
     * solved, and tag 40 stays empty unless the code is revealed or being set.
     */
    public synchronized Bitmap getTileBitmap(int row, int column, int tag, boolean flag) {
        Bitmap bmp = null;

        if (tag == 57) {
            if (row == game.selectedIndex) {
                bmp = adManager.selectedBitmap;
            }
        } else if (tag == 106 && !game.isSolved()) {
            bmp = adManager.emptyBitmap;
        } else if (tag == 40 && !game.codeRevealed && !game.isSettingCode()) {
            bmp = adManager.emptyBitmap;
        } else {
            int value = getCellValue(row, column, tag);
            if (tag == 50) {
                if (flag) {
                    bmp = adManager.getActiveNumberBitmap(value);
                } else {
                    bmp = adManager.getNumberBitmap(value);
                }
            } else if (tag == 109 || tag == 108 || tag == 107) {
                bmp = adManager.getArrowBitmap(value);
            } else {
                bmp = adManager.getPegBitmap(value);
            }
        }
        return bmp;
    }
    
    /**
     * Never returns null. Sans serif is used when the default is requested for a listed language,
     * or when the asset cannot be loaded.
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
    
    public float getMinDimension() {
        BoardViewState tPlantilla = this.viewState;
        return Math.min(tPlantilla.width, tPlantilla.height);
    }

    /**
     * -1 is MATCH_PARENT, so the logo fills its parent and the icon is centered without scaling.
     */
    public j0_2 createLogoView() {
        z.e_2 logoLayoutManager = new z.e_2(-1, -1);

        logoLayoutManager.s = 0;
        logoLayoutManager.u = 0;

        logoLayoutManager.h = 0;
        logoLayoutManager.k = 0;

        j0_2 logoViewWindow = new j0_2(activity);
        logoViewWindow.setLayoutParams(logoLayoutManager);

        logoViewWindow.setImageResource(R.drawable.ic_launcher);
        logoViewWindow.setScaleType(ImageView.ScaleType.CENTER);
        return logoViewWindow;
    }

    /**
     * Invalid cells and unknown tags read as 0. Tag 22 reads guesses, tags 30 and 107 read scores,
     * and tags 40 and 106 read the secret code. Tag 50 uses row as a palette index.
     */
    public int getCellValue(int row, int column, int tag) {
        if (tag == 22) {
            MastermindGame ig = this.game;
            if (ig.isValidCell(row, column)) {
                return ig.guesses[row][column];
            }
            return 0;
        }
        if (tag == 30 || tag == 107) {
            MastermindGame ig = this.game;
            if (ig.isValidCell(row, column)) {
                return ig.scores[row][column];
            }
            return 0;
        }
        if (tag == 40 || tag == 106) {
            int value = 0;
            MastermindGame ig = this.game;
            if (column >= 0 && column < ig.codeLength) {
                try {
                    value = ig.secretCode[column];
                } catch (Exception ignore) {}
            }
            return value;
        }
        if (tag == 50) {
            return (Integer) game.palette.get(row);
        }
        // Tags 108 and 109 have fixed values that select their arrow bitmaps.
        if (tag == 108) {
            return 12;
        }
        if (tag == 109) {
            return 13;
        }
        return 0;
    }
    
    public void notifyAd() {
        if (interstitial != null && interstitial.adUnit != null) {
            interstitial.adUnit.setPaused(true);
        }
    }
    
    /**
     * Created lazily. Callers such as updateBackground need it before reading colors.
     */
    public void ensureLoader() {
        PegColorIds loader = this.loader;
        if (loader == null) {
            this.loader = new PegColorIds(this);
        }
    }
    
    /**
     * Only acts in evaluator mode. Any solver is cancelled before the arrays are zeroed under the
     * game lock. The result goes back to -1 with row 0 current.
     */
    public void resetBoard() {
        int column;

        if (game.isEvaluatorMode()) {
            SolverState solver = game.solverState;
            if (solver != null) {
                if (solver.cancelled != null) {
                    ((AtomicBoolean) solver.cancelled).set(true);
                }
            }

            if (game.isManualScoring()) {
                solver = game.solverState;
                if (solver != null) {
                    ((AtomicBoolean) solver.running).set(false);
                    game.codeRevealed = false;
                }
                solver = game.solverState;
                if (solver != null) {
                    ((AtomicBoolean) solver.finished).set(false);
                }
                panels.stopSolver();
            }
            panels.resetSelection();

            CodePanel panel01 = panels.getPanelCodigo();
            panel01.clear();

            MastermindGame ig = game;

            synchronized (ig) {
                column = 0;
                while (column < ig.getRowCount()) {
                    Arrays.fill(ig.guesses[column], 0);
                    column++;
                }
                for (column = 0; column < ig.getRowCount(); column++) {
                    Arrays.fill(ig.scores[column], 0);
                }
                Arrays.fill(ig.secretCode, 0);
                ig.currentRow = 0;
                ig.result = -1;
                ig.evaluated = false;
            }
            syncBoard();
            updateHintsAll();
            updateNumbers();

            Panel pegPannel = panels.getPanelPegs();

            clearSelection();
            pegPannel.active = true;
            panel01.refresh();
        }
    }
    
    /**
     * Code lengths 3 to 6 choose a title, and any other length keeps the app name. The OK button
     * exists only in evaluator mode.
     */
    public void updateTitle() {
        CodePanel panel01 = panels.getPanelCodigo();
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
        panel01.setTitle(title);

        if (game.isEvaluatorMode()) {
            if (panel01.okButton == null) {
                panel01.okButton = panel01.buttonFactory.create(R.drawable.image_ok_on, panel01.okListener, R.drawable.image_ok_push);
            }
        } else {
            panel01.hideCode();
            CodePanel.removeButton(panel01.okButton);
            panel01.okButton = null;
        }
        if (game.isSettingCode()) {
            panels.resetSelection();

            panel01.clear();
            panel01.refresh();
        }
        // The code cover is revealed while setting the code or after the game ends, and concealed
        // otherwise.
        if (game.isSettingCode() || game.isGameOver()) {
            flagRefresh();
        } else {
            if (panels.codeCover != null) {
                panels.codeCover.conceal();
            }
        }
    }
    
    /**
     * Any popup is dismissed before the row is redrawn. No check is offered after game end, while
     * setting the code, or in manual scoring.
     */
    public void refreshPanels() {
        int rol = game.currentRow;

        BoardView pManager = panels;
        synchronized (pManager) {
            if (pManager.popup != null) {
                pManager.dismissPopup();
            }
            pManager.updateRow(rol);
        }
        if (game.isGameOver() || game.isSettingCode() || game.isManualScoring()) {
            return;
        }

        if (game.alwaysCheck || game.isRowComplete()) {
            rol = game.currentRow;
            panels.showCheck(rol);
        }
    }
    
    /**
     * Only the label for the current row is selected. While the code is being set, that row's
     * highlight is turned off.
     */
    public void updateNumbers() {
        NumbersPanel digitRules = panels.getPanelNumeros();
        int rol = game.currentRow;
        LabelFormatter[] soluc = digitRules.labels;

        if (soluc != null) {
            synchronized (soluc) {
                for (int i = 0; i < digitRules.labels.length; i++) {
                    LabelFormatter solution = digitRules.labels[i];
                    if (solution != null) {
                        solution.setSelected(i == rol);
                    }
                }
            }
        }

        if (game.isSettingCode()) {
            digitRules.setHighlighted(game.currentRow, false);
        }
    }
    
    /**
     * Clue rows after the current row are locked, and that row and earlier ones are unlocked.
     */
    public void updateHintsAll() {
        int rol = game.currentRow;
        HintsPanel hint = panels.getPanelPistas();
        Tile[] arrow;

        for (int i = 0; i < game.getRowCount(); i++) {
            for (int j = 0; j < game.codeLength; j++) {
                ClueRow output = hint.rows[i];
                boolean isEditable = i > rol;
                arrow = ((TileGroup) output.pegs).tiles;

                for (Tile tile : arrow) {
                    tile.setLocked(isEditable);
                }
            }
        }
        hint.active = false;
    }
    
    /**
     * In evaluator mode the scores of the current row are checked. In manual scoring the row is
     * then locked and handed to the solver. Otherwise the guess is submitted.
     */
    public void onCompleted() {
        int rol;

        if (game.isEvaluatorMode()) {
            rol = game.currentRow;
            panels.checkScores(rol);

            if (game.isManualScoring()) {
                panels.resetSelection();

                panels.getPanelTablero().rows[game.currentRow].active = false;
                panels.solveRow(game.currentRow);
            }

            if (game.isSolved()) {
                flagRefresh();
            }
        } else {
            panels.submitGuess();
        }
    }
}
