package app.game;

/**
 * A message posted for the UI thread, shown in the snackbar for length.
 */
public final class SnackbarTask implements Runnable {
    public final GameController controller;
    public final CharSequence message;
    public final int length;

    /**
     * which (3) only names this task.
     */
    public SnackbarTask(GameController controller, CharSequence message, int length, int which) {
        this.controller = controller;
        this.message = message;
        this.length = length;
    }

    @Override
    public final void run() {
        GameController.showSnackbar(controller, message, length);
    }
}
