package androidx.activity;

import app.game.GameController;

/**
 * A message posted for the UI thread; which 3 shows it in the snackbar for length.
 */
public final class g_2 implements Runnable {
    public final GameController controller;
    public final CharSequence message;
    public final int length;
    public final int which;

    public g_2(GameController controller, CharSequence message, int length, int which) {
        this.controller = controller;
        this.message = message;
        this.length = length;
        this.which = which;
    }

    @Override
    public final void run() {
        if (which == 3) {
            GameController.showSnackbar(controller, message, length);
        }
    }
}
