package androidx.activity;

import mastermind.board.BoardView;

/**
 * Posted once the settings panel is gone: puts the board panels back home.
 */
public final class i_2 implements Runnable {
    public final BoardView board;

    /**
     * which (17) only names this task.
     */
    public i_2(int which, BoardView board) {
        this.board = board;
    }

    @Override
    public final void run() {
        board.relayoutPanels();
    }
}
