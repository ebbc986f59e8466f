package androidx.activity;

import mastermind.board.BoardView;

/**
 * Posted once the settings panel is gone: which 17 puts the board panels back home.
 */
public final class i_2 implements Runnable {
    public final int which;
    public final BoardView board;

    public i_2(int which, BoardView board) {
        this.which = which;
        this.board = board;
    }

    @Override
    public final void run() {
        if (which == 17) {
            board.relayoutPanels();
        }
    }
}
