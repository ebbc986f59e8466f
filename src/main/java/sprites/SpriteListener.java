package sprites;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.game.TouchHandler;

/**
 * The view holding the sprites in layers. While its surface exists a thread updates them and draws
 * one frame bottom to top; touches go to TouchHandler with the sprite under the finger.
 */
public abstract class SpriteListener extends SurfaceView implements SurfaceHolder.Callback {
    private static final int LAYERS = 10;
    private static final long FRAME_MS = 16;
    // How long a stop waits for the frame in progress.
    private static final long JOIN_MS = 500;

    public final SurfaceHolder holder;
    public volatile boolean inputBlocked;
    public volatile boolean exiting;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Layer 0 is drawn first; a list per layer, drawn in insertion order.
    private final List<List<Sprite>> layers = new CopyOnWriteArrayList<>();
    private volatile Sprite dragged;
    private final AtomicInteger updating = new AtomicInteger();
    private final Object loopLock = new Object();
    private volatile Thread loop;
    private volatile boolean surfaceReady, paused, destroyed;

    public SpriteListener(Context context) {
        super(context);
        for (int i = 0; i < LAYERS; i++) layers.add(new CopyOnWriteArrayList<>());
        holder = getHolder();
        holder.addCallback(this);
    }

    /**
     * Appends the sprite to the layer, taking it out of any other layer first.
     */
    public void addSprite(int layer, Sprite s) {
        synchronized (layers) {
            for (List<Sprite> list : layers) list.remove(s);
            layers.get(layer).add(s);
        }
        s.setOwner(this);
    }

    /**
     * Does nothing for a sprite that is not held.
     */
    public void removeSprite(Sprite s) {
        synchronized (layers) {
            for (List<Sprite> list : layers) list.remove(s);
        }
        if (dragged == s) dragged = null;
    }

    /**
     * The dragged sprite is drawn on top of every layer; null clears it.
     */
    public void setDragged(Sprite s) {
        dragged = s;
    }

    public void postTask(long delayMs, Runnable task) {
        mainHandler.postDelayed(task, delayMs);
    }

    public void cancelTask(Runnable task) {
        mainHandler.removeCallbacks(task);
    }

    /**
     * Suspends updating and drawing until the matching endUpdate.
     */
    public void beginUpdate() {
        updating.incrementAndGet();
    }

    public void endUpdate() {
        updating.updateAndGet(n -> n > 0 ? n - 1 : 0);
    }

    /**
     * Advances every held sprite by ms milliseconds.
     */
    public void update(long ms) {
        for (List<Sprite> list : layers) {
            for (Sprite s : list) {
                try {
                    s.update(ms);
                } catch (RuntimeException ignored) {
                    // A sprite released meanwhile must not stop the others.
                }
            }
        }
    }

    /**
     * Draws one frame: every layer bottom to top, then the dragged sprite.
     */
    public void drawFrame(Canvas canvas) {
        if (canvas == null) return;
        canvas.drawColor(Color.BLACK);
        for (List<Sprite> list : layers) {
            for (Sprite s : list) paint(s, canvas);
        }
        Sprite top = dragged;
        if (top != null) paint(top, canvas);
    }

    private static void paint(Sprite s, Canvas canvas) {
        try {
            s.render(canvas);
        } catch (RuntimeException ignored) {
            // A bitmap recycled between its check and its drawing loses only this sprite.
        }
    }

    /**
     * The topmost visible, touchable sprite at the point, or the deepest child of it there.
     */
    private Sprite findTarget(float x, float y) {
        for (int l = layers.size() - 1; l >= 0; l--) {
            Sprite[] list = layers.get(l).toArray(new Sprite[0]);
            for (int i = list.length - 1; i >= 0; i--) {
                Sprite hit = list[i].findTarget(x, y);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (inputBlocked || exiting) return true;
        // Events with no sprite under the finger still go on, so the owner of the sequence sees
        // its move and up.
        TouchHandler.getInstance().dispatchTouch(findTarget(event.getX(), event.getY()), event);
        return true;
    }

    public void pause() {
        paused = true;
        stopLoop();
    }

    public void resume() {
        paused = false;
        startLoop();
    }

    /**
     * Stops the loop for good and drops pending tasks.
     */
    public void destroy() {
        destroyed = true;
        stopLoop();
        mainHandler.removeCallbacksAndMessages(null);
        holder.removeCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        surfaceReady = true;
        startLoop();
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
        startLoop();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        surfaceReady = false;
        stopLoop();
    }

    private void startLoop() {
        synchronized (loopLock) {
            if (!surfaceReady || paused || destroyed || loop != null) return;
            loop = new Thread(this::runLoop, "sprites");
            loop.start();
        }
    }

    private void stopLoop() {
        Thread t;
        synchronized (loopLock) {
            t = loop;
            loop = null;
        }
        if (t == null || t == Thread.currentThread()) return;
        t.interrupt();
        try {
            // Bounded, so a frame waiting on a lock the caller holds cannot hang it.
            t.join(JOIN_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void runLoop() {
        long last = SystemClock.uptimeMillis();
        while (loop == Thread.currentThread()) {
            long now = SystemClock.uptimeMillis();
            long delta = now - last;
            last = now;
            if (updating.get() == 0 && !exiting) {
                update(delta);
                synchronized (holder) {
                    Canvas canvas = null;
                    try {
                        // Null when the surface is gone or not real (Robolectric); nothing is drawn.
                        canvas = holder.lockCanvas();
                        drawFrame(canvas);
                    } catch (RuntimeException ignored) {
                    } finally {
                        if (canvas != null) {
                            try {
                                holder.unlockCanvasAndPost(canvas);
                            } catch (RuntimeException ignored) {
                            }
                        }
                    }
                }
            }
            long wait = FRAME_MS - (SystemClock.uptimeMillis() - now);
            try {
                Thread.sleep(Math.max(1L, wait));
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
