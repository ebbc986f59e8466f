package app.input;

import android.view.MotionEvent;

import mastermind.board.BoardView;
import game.GameState;
import app.mastermind.MastermindGame;
import sprites.Sprite;

/**
 * Applies a settings snapshot (GameState) to the shared MastermindGame and redraws the board.
 */
public final class GameStateUpdater extends GestureHandler {

    public final MastermindGame gameState;
    public final BoardView boardView;

    public GameStateUpdater() {
        super(1);
        this.gameState = MastermindGame.getInstance();
        this.boardView = controller.panels;
    }

    @Override
    public final void onTouch(Sprite sp, MotionEvent ev) {
        applySettings(null, sp);
    }

    /**
     * g may be null or invalid. In that case the board is still refreshed but no panel rebuild or
     * image rebuild happens. beginUpdate is always paired with endUpdate in the finally block.
     */
    public final void applySettings(GameState g, Sprite sp) {
        synchronized (this) {
            boardView.beginUpdate();

            boolean rebuildPanels = false;
            boolean rebuildImages = false;
            try {
                if (g != null && g.valid) {
                    rebuildPanels = g.codeLength != gameState.codeLength;
                    // Compares only membership in symbol sets 0 to 3. For example, 1 against 2
                    // sets rebuildImages, while 5 against 7 does not.
                    boolean sameDefault = (g.symbolSet == 0) == (gameState.symbolSet == 0),
                            sameShapes = (g.symbolSet == 3) == (gameState.symbolSet == 3),
                            sameNums = (g.symbolSet == 1) == (gameState.symbolSet == 1),
                            sameLetters = (g.symbolSet == 2) == (gameState.symbolSet == 2);
                    rebuildImages = !sameDefault || !sameLetters || !sameNums || !sameShapes;
                    if (gameState.isTwoPlayer() && g.playerMode == 1) {
                        controller.updateHints();
                    }
                }

                boardView.hideOK();
                boardView.hidePistasOK();
                // Called even when g is null or invalid.
                gameState.applySettings(g);
                // The colour group is the one setting MastermindGame.applySettings leaves to the
                // theme.
                if (g != null && g.valid) controller.setTheme(g.colorGroup);

                if (g != null && g.valid)
                    boardView.rebuildPanels(rebuildPanels);

                controller.updateTitle();

                controller.syncBoard();

                controller.updateHintsAll();

                // Fetched before clearSelection and then marked dirty so the pegs panel redraws.
                Sprite panel = controller.panels.getPanelPegs();
                controller.clearSelection();
                panel.dirty = true;

                controller.updateNumbers();
                controller.syncRecords();

                if (g != null && g.valid) {
                    rc4812.android.classicmasterthinker.admobAdsLib.InterstitialController interstitial =
                            controller.interstitial;
                    if (interstitial != null)
                        interstitial.load();
                    // A symbol change rebuilds the images only when the panels were not rebuilt.
                    if (!rebuildPanels && rebuildImages) {
                        controller.pegBitmaps.rebuildCaches();
                    }
                }

                controller.refreshPanels();
                controller.onCompleted();
            } finally {
                boardView.endUpdate();
                // In two-player mode the preload only happens for a sprite of kind 40 whose code
                // is not 90. It runs even if a step above threw.
                boolean show = !(gameState.isTwoPlayer() && (sp == null || sp.parentId != 40 || sp.id == 90));
                if (show) {
                    if (controller.interstitial != null)
                        controller.interstitial.preload();
                }
            }
        }
    }

    /**
     * Like applySettings, but small changes are copied field by field instead of rebuilding the
     * board.
     */
    public final void syncState(GameState g, Sprite sp) {
        synchronized (this) {
            if (g == null || !g.valid) {
                if (gameState.isSettingCode() || gameState.isRowEvaluated()) {
                    controller.revealCode();
                }
                return;
            }

            // Changes to code length, extra color or player mode always go through a full
            // applySettings.
            boolean rebuildPanels = g.codeLength != gameState.codeLength ||
                    g.hasExtraColor != gameState.hasExtraColor ||
                    g.playerMode != gameState.playerMode;

            // Blank and repeat changes force a rebuild only while no code is being set. While it
            // is, they are taken in place below.
            if (!rebuildPanels && !gameState.isSettingCode()) {
                rebuildPanels = g.allowBlankColor != gameState.allowBlankColor ||
                        g.allowRepeats != gameState.allowRepeats;
            }

            if (rebuildPanels) {
                applySettings(g, sp);
            } else {
                boolean flag = g.soundEnabled;
                if (gameState.soundEnabled != flag) {
                    gameState.soundEnabled = flag;
                }

                flag = g.flashEnabled;
                if (gameState.flashEnabled != flag) {
                    gameState.flashEnabled = flag;
                }

                rc4812.android.classicmasterthinker.admobAdsLib.InterstitialController interstitial =
                        controller.interstitial;
                if (interstitial != null)
                    interstitial.load();

                // Because of the rebuild check above, this can only be true while the code is
                // being set.
                boolean colorChanged = g.allowBlankColor != gameState.allowBlankColor ||
                        g.allowRepeats != gameState.allowRepeats;

                if (colorChanged) {
                    boardView.getPanelCodigo().pieces.reset();
                }

                if (gameState.isSettingCode()) {
                    flag = g.allowRepeats;
                    if (gameState.allowRepeats != flag) {
                        gameState.allowRepeats = flag;
                    }

                    gameState.setBlankColor(g.allowBlankColor);
                    controller.revealCode();
                    if (colorChanged) {
                        gameState.loadBestRow();
                        controller.syncRecords();
                    }
                } else if (gameState.isRowEvaluated()) {
                    controller.revealCode();
                }

                // Runs on every non-rebuild path, so a mode change is still applied.
                updateSymbolSet(g);
            }
        }
    }

    /**
     * Copies a symbol set of 0 to 3 into the game and rebuilds the images once when it changed.
     * Other values leave the symbol set alone and rebuild nothing.
     */
    public final void updateSymbolSet(GameState g) {
        boolean rebuildImages = false;
        if (g.symbolSet == 0 && gameState.symbolSet != 0) {
            if (gameState.symbolSet != 0) {
                gameState.symbolSet = 0;
            }
            rebuildImages = true;
        }

        if (g.symbolSet == 3 && gameState.symbolSet != 3) {
            if (gameState.symbolSet != 3) {
                gameState.symbolSet = 3;
            }
        } else if (g.symbolSet == 1 && gameState.symbolSet != 1) {
            if (gameState.symbolSet != 1) {
                gameState.symbolSet = 1;
            }
        } else if (g.symbolSet == 2 && gameState.symbolSet != 2) {
            if (gameState.symbolSet != 2) {
                gameState.symbolSet = 2;
            }
        } else {
            if (!rebuildImages)
                return;
        }

        controller.pegBitmaps.rebuildCaches();
    }
}
