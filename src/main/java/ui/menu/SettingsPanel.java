package ui.menu;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.concurrent.atomic.AtomicBoolean;

import app.game.GameController;
import app.input.AppExitHandler;
import app.pegs.PegColorIds;

import game.GameState;

import mastermind.board.BoardView;

import sprites.Sprite;

/**
 * The settings menu under the board: opening slides the board right to uncover it, closing slides
 * the board back and hands the panel back to BoardView. The MenuLayer is its child.
 */
public final class SettingsPanel extends Sprite {

    public final GameController game;
    public final BoardView board;
    public final MenuLayer menu;
    public final Paint backgroundPaint;
    public final Paint unusedPaint;
    public final Paint borderPaint;
    public final Paint unusedTextPaint;
    public final Paint borderTextPaint;
    // open is set while the board slides aside, closing while it slides back.
    public final AtomicBoolean open = new AtomicBoolean(false);
    public final AtomicBoolean closing = new AtomicBoolean(false);
    // Set by the exit button: once the board is back, the app exits.
    public volatile boolean exitRequested;
    // The symbol items 66 to 69, whose labels have their own paints.
    public final MenuItem[] symbolItems;
    public volatile int chosenSymbol;
    // Board speed in pixels per millisecond, signed; 0 when no slide runs.
    public volatile float velocity;

    /**
     * bounds is the template's {left, top, right, bottom}. The panel is as wide as the board slides,
     * 85% of the template, and the menu is centred in it, no taller than 1.6 times its width.
     */
    public SettingsPanel(float[] bounds, BoardView board) {
        super(bounds[0], bounds[1], (bounds[2] - bounds[0]) * 0.85f, bounds[3] - bounds[1]);
        id = 60;
        parentId = 60;
        this.board = board;
        game = GameController.getInstance();
        float border = board.plantilla.margin;
        float menuHeight = Math.min(getHeight(), getWidth() * 1.6f);
        menu = new MenuLayer(getX(), getY() + (getHeight() - menuHeight) / 2f, getWidth(), menuHeight, border);
        addChild(menu);
        symbolItems = new MenuItem[]{menu.findItem(66), menu.findItem(67), menu.findItem(68), menu.findItem(69)};
        game.ensureLoader();
        PegColorIds ids = game.loader;
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(ids.getBackgroundColor());
        unusedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unusedPaint.setStyle(Paint.Style.STROKE);
        unusedPaint.setStrokeWidth(border / 2f);
        unusedPaint.setColor(ids.theme.get().unusedColor);
        borderPaint = new Paint(unusedPaint);
        borderPaint.setStrokeWidth(border);
        borderPaint.setColor(ids.theme.get().borderColor);
        unusedTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unusedTextPaint.setColor(ids.theme.get().unusedColor);
        borderTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderTextPaint.setColor(ids.theme.get().borderColor);
        GameState pending = game.pendingSettings != null ? game.pendingSettings.get() : null;
        selectSymbol(pending != null ? pending.symbolSet : game.game.symbolSet);
    }

    /**
     * Starts the opening slide.
     */
    public final void open() {
        show(true);
    }

    /**
     * Slides the board aside (true) or back (false). Touches are blocked while the board moves.
     */
    public final void show(boolean opening) {
        synchronized (this) {
            open.set(opening);
            closing.set(!opening);
            menu.touchable = opening;
            board.inputBlocked = true;
            velocity = (opening ? getWidth() : -getWidth()) / 300f;
        }
    }

    /**
     * Leaves the menu. active is true when the game goes on with the synced settings (a swipe or
     * button 90), which plays the slide sound; New game and Exit have already played theirs.
     */
    public final void setActive(boolean active) {
        if (closing.get()) return;
        if (active) game.playSound(9);
        show(false);
    }

    /**
     * Marks the symbol item of mode (0 colours, 1 numbers, 2 letters, 3 shapes) as the chosen one.
     */
    public final void selectSymbol(int mode) {
        synchronized (this) {
            chosenSymbol = mode;
            for (int i = 0; i < symbolItems.length; i++) {
                MenuItem item = symbolItems[i];
                int alpha = item.paint.getAlpha();
                item.paint.setColor((i == mode ? borderTextPaint : unusedTextPaint).getColor());
                item.paint.setAlpha(alpha);
            }
        }
    }

    /**
     * Moves the board by the slide. When it has opened, touches come back; when it is back at 0,
     * BoardView removes this panel, and an exit request is carried out.
     */
    @Override
    public final void update(long ms) {
        super.update(ms);
        float v = velocity;
        if (v == 0) return;
        float target = v > 0 ? getWidth() : 0;
        float x = board.plantilla.getX();
        float step = v * ms;
        if (v > 0 ? x + step < target : x + step > target) {
            board.scaleBy(step);
            return;
        }
        board.scaleBy(target - x);
        velocity = 0;
        open.set(false);
        closing.set(false);
        if (v > 0) {
            board.inputBlocked = false;
            return;
        }
        board.resetSettings();
        if (exitRequested) {
            board.postTask(0, new AppExitHandler()::requestExit);
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        if (canvas == null) return;
        float x = getX(), y = getY();
        synchronized (this) {
            canvas.drawRect(x, y, x + getWidth(), y + getHeight(), backgroundPaint);
            float inset = borderPaint.getStrokeWidth() / 2f;
            canvas.drawRect(x + inset, y + inset, x + getWidth() - inset, y + getHeight() - inset, borderPaint);
            // The chosen symbol item is framed in the border colour, the others in the unused one.
            for (int i = 0; i < symbolItems.length; i++) {
                MenuItem item = symbolItems[i];
                Paint frame = i == chosenSymbol ? borderPaint : unusedPaint;
                canvas.drawRect(item.getX(), item.getY(), item.getX() + item.getWidth(), item.getY() + item.getHeight(), frame);
            }
        }
    }

    @Override
    public final void release() {
        synchronized (this) {
            super.release();
            menu.release();
        }
    }
}
