package mastermind.board;

/**
 * Posted once the settings panel is gone: puts the board panels back home.
 */
public final class RelayoutTask implements Runnable {
    public final BoardView board;

    /**
     * which (17) only names this task.
     */
    public RelayoutTask(int which, BoardView board) {
        this.board = board;
    }

    @Override
    public final void run() {
        board.relayoutPanels();
    }
}
