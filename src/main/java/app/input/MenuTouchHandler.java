package app.input;

import android.view.MotionEvent;

import androidx.core.app.o_2;

import java.util.concurrent.atomic.AtomicReference;

import mastermind.board.BoardView;
import app.game.GameController;
import game.GameState;
import app.mastermind.MastermindGame;
import menu.ModeSelector;
import menu.SettingsPanel;
import messages.MessageBar;
import rc4812.android.classicmasterthinker.R;
import rc4812.android.classicmasterthinker.admobAdsLib.InterstitialController;
import sprites.Sprite;
import stars.StarsPanel;
import widgets.LabelFormatter;

/**
 * Dispatches taps in the settings menu by sprite code.
 */
public final class MenuTouchHandler extends o_2 {

    public final BoardView boardView;

    public MenuTouchHandler() {
        super(1);
        this.boardView = ((GameController) a).panels;
    }

    @Override
    public final void d(Sprite sp, MotionEvent ev) {
        SettingsPanel menu = boardView.getPanelSettings();

        // Any kind-57 sprite is handled as code 57, whatever its own code.
        int code = (sp.kind == 57 ? 57 : sp.code);

        switch (code) {
            case 55:
            case 57:
            case 90:
                // With a settings panel open, the stored snapshot is synced into the game and the
                // panel is activated.
                if (menu != null) {
                    ((GameController) a).notifyAd();
                    new GameStateUpdater().syncState((GameState) ((GameController) a).activityRef.get(), sp);
                    menu.setActive(true);
                    return;
                }

                // No settings panel yet: snapshot the current settings before opening it.
                GameController controller = (GameController) a;
                // Created lazily; later cases read it without a null check.
                if (controller.activityRef == null) {
                    controller.activityRef = new AtomicReference<>(null);
                }
                // Always replaced, so the snapshot reflects the game at the moment the menu opens.
                controller.activityRef.set(new GameState());
                MastermindGame current = controller.game;
                GameState snapshot = (GameState) controller.activityRef.get();
                if (snapshot != null) {
                    snapshot.codeLength = current.codeLength;
                    snapshot.allowRepeats = current.allowRepeats;
                    snapshot.hasExtraColor = current.hasExtraColor;
                    snapshot.soundEnabled = current.soundEnabled;
                    snapshot.flashEnabled = current.flashEnabled;
                    // Marked invalid, so passing the snapshot back unchanged never rebuilds panels
                    // or reloads ads.
                    snapshot.valid = false;
                    snapshot.score = current.score;
                    snapshot.maxRows = current.maxRows;
                    snapshot.allowBlankColor = current.allowBlankColor;
                    snapshot.playerMode = current.playerMode;
                }
                GameState saved = (GameState) controller.activityRef.get();
                ((GameController) a).game.inProgress = false;
                BoardView panels = ((GameController) a).panels;
                if (panels.activePopup != null) {
                    panels.activePopup.hide();
                }
                MessageBar snackbar = ((GameController) a).snackbar;
                if (snackbar != null)
                    snackbar.dismiss(3);
                ModeSelector selector = boardView.getMenuLayer().modeSelector;
                if (selector != null) {
                    // Score 1 selects numbers, 2 shapes, 3 letters, and anything else colors.
                    int mode = saved.score;
                    if (mode == 1) {
                        selector.selectNumbers();
                    } else if (mode == 2) {
                        selector.selectShapes();
                    } else if (mode == 3) {
                        selector.selectLetters();
                    } else {
                        selector.selectColors();
                    }
                }
                InterstitialController interstitial = ((GameController) a).interstitial;
                if (interstitial != null)
                    interstitial.show();
                return;

            case 91:
                if (menu != null) {
                    ((GameController) a).notifyAd();
                    // Applies the stored snapshot, then closes the panel.
                    new GameStateUpdater().applyMove((GameState) ((GameController) a).activityRef.get(), sp);
                    menu.setActive(false);
                }
                return;

            case 92:
                if (menu != null) {
                    ((GameController) a).notifyAd();
                    menu.reopenRequested = true;
                    menu.setActive(false);
                }
                return;

            case 93:
                if (menu != null) {
                    String s = LabelFormatter.format(R.string.ayuda, "", ((GameController) a).activity);
                    // The interstitial is shown only if the help was actually displayed.
                    if (boardView.showAyuda(s)) {
                        if (((GameController) a).interstitial != null)
                            ((GameController) a).interstitial.show();
                    }
                }
                return;

            case 94:
                if (menu != null) {
                    if (boardView.isPistasVisible()) {
                        if (((GameController) a).interstitial != null)
                            ((GameController) a).interstitial.show();
                    }
                }
                return;

            case 95:
                if (menu != null) {
                    BoardView board = boardView;
                    synchronized (board) {
                        // Only one stars panel at a time, and only when stats exist. The return
                        // inside the lock also skips the interstitial below.
                        if (board.starsPanel != null || board.statsPanel == null)
                            return;
                        // Inserted at index 0.
                        board.starsPanel = new StarsPanel(board.statsPanel.getStats(), board);
                        board.addPanel(0, board.starsPanel);
                        if (board.statsPanel != null)
                            board.statsPanel.enabled = false;
                        board.soundPlayer.playSound(9);
                        board.starsPanel.open();
                    }
                    if (((GameController) a).interstitial != null)
                        ((GameController) a).interstitial.show();
                }
                return;

            default:
                return;
        }
    }
}
