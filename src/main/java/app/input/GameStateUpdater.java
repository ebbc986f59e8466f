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
        applyMove(null, sp);
    }

    /**
     * g may be null or invalid. In that case the board is still refreshed but no panel rebuild or
     * ad reload happens. beginUpdate is always paired with endUpdate in the finally block.
     */
    public final void applyMove(GameState g, Sprite sp) {
        synchronized (this) {
            boardView.beginUpdate();

            boolean rebuildPanels = false;
            boolean reloadAd = false;
            try {
                if (g != null && g.valid) {
                    rebuildPanels = g.codeLength != gameState.codeLength;
                    // Compares only membership in scores 0 to 3. For example, 1 against 2 sets
                    // reloadAd, while 5 against 7 does not.
                    boolean sameDefault = (g.score == 0) == (gameState.score == 0),
                            sameLetters = (g.score == 3) == (gameState.score == 3),
                            sameNums = (g.score == 1) == (gameState.score == 1),
                            sameShapes = (g.score == 2) == (gameState.score == 2);
                    reloadAd = !sameDefault || !sameLetters || !sameNums || !sameShapes;
                    if (gameState.isTwoPlayer() && g.playerMode == 1) {
                        controller.updateHints();
                    }
                }

                boardView.hideOK();
                boardView.hidePistasOK();
                // Called even when g is null or invalid.
                gameState.applySettings(g);
                // The colour group is the one setting applySettings leaves to the theme.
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
                    // A mode change asks for an ad refresh only when the panels were not rebuilt.
                    if (!rebuildPanels && reloadAd) {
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
     * Like applyMove, but small changes are copied field by field instead of rebuilding the board.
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
            // applyMove.
            boolean rebuildPanels = g.codeLength != gameState.codeLength ||
                    g.hasExtraColor != gameState.hasExtraColor ||
                    g.playerMode != gameState.playerMode;

            // Blank and repeat changes force a rebuild only while the game is unfinished. A
            // finished game takes them in place below.
            if (!rebuildPanels && !gameState.isSettingCode()) {
                rebuildPanels = g.allowBlankColor != gameState.allowBlankColor ||
                        g.allowRepeats != gameState.allowRepeats;
            }

            if (rebuildPanels) {
                applyMove(g, sp);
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

                // Because of line 478, this can only be true when the game is finished.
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
                updateBoardMode(g);
            }
        }
    }

    /**
     * Copies a score of 0 to 3 into the game and asks for one ad refresh when it changed. Other
     * values leave the score alone and refresh nothing.
     */
    public final void updateBoardMode(GameState g) {
        boolean reloadAd = false;
        if (g.score == 0 && gameState.score != 0) {
            if (gameState.score != 0) {
                gameState.score = 0;
            }
            reloadAd = true;
        }

        if (g.score == 3 && gameState.score != 3) {
            if (gameState.score != 3) {
                gameState.score = 3;
            }
        } else if (g.score == 1 && gameState.score != 1) {
            if (gameState.score != 1) {
                gameState.score = 1;
            }
        } else if (g.score == 2 && gameState.score != 2) {
            if (gameState.score != 2) {
                gameState.score = 2;
            }
        } else {
            if (!reloadAd)
                return;
        }

        controller.pegBitmaps.rebuildCaches();
    }
}
