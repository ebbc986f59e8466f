/*
 * Dispatches touches on menu sprites to settings actions by id, treating any sprite whose parent
 * id is 57 as id 57. When no settings panel exists yet, ids 55, 57 and 90 snapshot the current
 * game settings into controller.pendingSettings. They then dismiss open messages, set the menu
 * labels to match the symbol set and show an interstitial. When the panel already exists, the same
 * ids sync the pending settings into the game. With the panel present, 91 applies the settings
 * fully, 92 closes the panel with its exit flag set, and 93 to 95 open the help, games and stars
 * panels, showing an interstitial only when the open call returns true.
 */
package app.input;

import android.view.MotionEvent;

import java.util.concurrent.atomic.AtomicReference;

import mastermind.board.BoardView;
import game.GameState;
import app.mastermind.MastermindGame;
import ui.menu.MenuLayer;
import ui.menu.SettingsPanel;
import com.google.android.material.snackbar.Snackbar;
import rc4812.android.classicmasterthinker.R;
import rc4812.android.classicmasterthinker.admobAdsLib.InterstitialController;
import sprites.Sprite;
import widget.LabelFormatter;

public final class MenuTouchHandler extends GestureHandler {

    public final BoardView boardView;

    public MenuTouchHandler() {
        super(1);
        this.boardView = controller.panels;
    }

    @Override
    public final void onTouch(Sprite sp, MotionEvent ev) {
        // Null until the settings panel has been created; every case other than the opening one
        // does nothing without it.
        SettingsPanel menu = boardView.getPanelSettings();

        // Every child of sprite 57 goes to the same case as 57 itself.
        int code = (sp.parentId == 57 ? 57 : sp.id);

        switch (code) {
            case 55:
            case 57:
            case 90:
                if (menu != null) {
                    controller.notifyAd();
                    // pendingSettings still holds the snapshot from the first open, so here it is
                    // synced back into the game through a new GameStateUpdater.
                    new GameStateUpdater().syncState(controller.pendingSettings.get(), sp);
                    menu.setActive(true);
                    return;
                }

                // No settings panel yet: snapshot the current settings before opening it.
                // Created lazily; later cases read it without a null check.
                if (controller.pendingSettings == null) {
                    controller.pendingSettings = new AtomicReference<>(null);
                }
                // Each first open replaces any earlier snapshot with a fresh GameState.
                controller.pendingSettings.set(new GameState());
                MastermindGame current = controller.game;
                GameState snapshot = controller.pendingSettings.get();
                if (snapshot != null) {
                    snapshot.codeLength = current.codeLength;
                    snapshot.allowRepeats = current.allowRepeats;
                    snapshot.hasExtraColor = current.hasExtraColor;
                    snapshot.soundEnabled = current.soundEnabled;
                    snapshot.flashEnabled = current.flashEnabled;
                    // Marked invalid, so GameStateUpdater rebuilds nothing from this snapshot
                    // unless valid is set later.
                    snapshot.valid = false;
                    snapshot.symbolSet = current.symbolSet;
                    snapshot.colorGroup = current.colorGroup;
                    snapshot.allowBlankColor = current.allowBlankColor;
                    snapshot.playerMode = current.playerMode;
                }
                GameState saved = controller.pendingSettings.get();
                controller.game.initialized = false;
                BoardView panels = controller.panels;
                if (panels.pistasOK != null) {
                    panels.dismissPistasOK();
                }
                Snackbar snackbar = controller.snackbar;
                if (snackbar != null)
                    snackbar.dismiss();
                // ensureSettings creates the panel if needed, and its label mode follows the
                // snapshot's symbol set.
                MenuLayer selector = boardView.ensureSettings().menu;
                if (selector != null) {
                    // Score 1 selects numbers, 2 letters, 3 shapes, and anything else colors.
                    int mode = saved.symbolSet;
                    if (mode == 1) {
                        selector.useNumberLabels();
                    } else if (mode == 2) {
                        selector.useLetterLabels();
                    } else if (mode == 3) {
                        selector.useShapeLabels();
                    } else {
                        selector.useColorLabels();
                    }
                }
                InterstitialController interstitial = controller.interstitial;
                if (interstitial != null)
                    interstitial.show();
                return;

            case 91:
                if (menu != null) {
                    controller.notifyAd();
                    // Unlike the sync done on reopening, this goes through the full applySettings,
                    // which can rebuild panels and images.
                    new GameStateUpdater().applySettings(controller.pendingSettings.get(), sp);
                    menu.setActive(false);
                }
                return;

            case 92:
                if (menu != null) {
                    controller.notifyAd();
                    // Sets the panel's exit flag before deactivating it, instead of applying the
                    // settings as case 91 does.
                    menu.exitRequested = true;
                    menu.setActive(false);
                }
                return;

            case 93:
                if (menu != null) {
                    // The help text comes from the ayuda string resource, with an empty fallback.
                    String s = LabelFormatter.getString(R.string.ayuda, "", controller.activity);
                    if (boardView.showAyuda(s)) {
                        if (controller.interstitial != null)
                            controller.interstitial.show();
                    }
                }
                return;

            case 94:
                if (menu != null) {
                    if (boardView.showGames()) {
                        if (controller.interstitial != null)
                            controller.interstitial.show();
                    }
                }
                return;

            case 95:
                if (menu != null) {
                    // Only one stars panel at a time; the interstitial only if it opened.
                    if (boardView.showStars()) {
                        if (controller.interstitial != null)
                            controller.interstitial.show();
                    }
                }
                return;

            default:
                // Unknown ids are ignored.
                return;
        }
    }
}
