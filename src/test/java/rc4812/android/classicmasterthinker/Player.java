/*
 * Drives MainActivity through Robolectric as a finger would. start builds the activity after
 * clearing the static singletons. tap and drag turn board coordinates into MotionEvents sent to
 * the BoardView. frames advances the board's update loop together with the main looper's clock.
 * Every touch idles the main looper afterwards, so tests can assert straight after a gesture.
 */
package rc4812.android.classicmasterthinker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import app.game.GameController;
import app.game.TouchHandler;
import java.time.Duration;
import mastermind.board.BoardView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import sprites.Sprite;

/** Test helper: plays the game through MainActivity's board as a finger would. */
public final class Player {

    public final ActivityController<MainActivity> controller;

    private Player(ActivityController<MainActivity> controller) {
        this.controller = controller;
    }

    /** Starts the program afresh (static singletons cleared), through the real lifecycle. */
    public static Player start() {
        GameController.clearInstance();
        TouchHandler.clearInstance();
        // setup runs the lifecycle through resume, and idle then runs the work posted during it.
        Player p = new Player(Robolectric.buildActivity(MainActivity.class).setup());
        p.idle();
        return p;
    }

    public GameController game() {
        return GameController.getInstance();
    }

    public BoardView board() {
        return game().panels;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass: the board's update loop steps (Robolectric never creates the surface). */
    public void frames(long ms) {
        // Time passes in 16 ms steps, rounded up: frames(600) runs 38 updates, 608 ms in all.
        for (long t = 0; t < ms; t += 16) {
            board().update(16);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    public void tap(Sprite s) {
        tap(centerX(s), centerY(s));
    }

    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Presses on a sprite, moves in steps to (x, y) and lifts there. */
    public void drag(Sprite from, float x, float y) {
        float x0 = centerX(from), y0 = centerY(from);
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // Eight evenly spaced moves, so a drag from x 0 to 80 passes 10, 20 and so on up to 80
        // before lifting.
        for (int i = 1; i <= 8; i++) {
            touch(MotionEvent.ACTION_MOVE, x0 + (x - x0) * i / 8, y0 + (y - y0) * i / 8);
        }
        touch(MotionEvent.ACTION_UP, x, y);
    }

    public void drag(Sprite from, Sprite to) {
        drag(from, centerX(to), centerY(to));
    }

    public void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        board().dispatchTouchEvent(e);
        // The event is recycled right after dispatch, so the board must not keep a reference to
        // it.
        e.recycle();
        idle();
    }

    public static float centerX(Sprite s) {
        return s.getX() + s.getWidth() / 2;
    }

    public static float centerY(Sprite s) {
        return s.getY() + s.getHeight() / 2;
    }
}
