/*
 * Handles touches on a scrollable help panel. A press on one of its two buttons highlights it and
 * a release acts on it, while a drag that starts off the buttons scrolls the content. Scrolling is
 * clamped between the top and the bottom of the content. A scroll sound starts only once the
 * panel's lastTick reaches 340 and stops when the drag pauses or ends. The board view is read from
 * controller at construction, so it must already be set there.
 */
package app.input;

import android.view.MotionEvent;

import mastermind.board.BoardView;
import help.AyudaPanel;
import sprites.Sprite;
import widget.IconSprite;

public final class BoardTouchHandler extends GestureHandler {

    public float touchX, touchY;
    public final BoardView panels;

    public IconSprite selectedButton = null;
    public float dragStartY;
    public boolean dragging;

    public BoardTouchHandler() {
        super(1);
        this.panels = controller.panels;
    }

    @Override
    public final void onTouch(Sprite sp, MotionEvent ev) {
        AyudaPanel grid = (AyudaPanel) sp;
        touchX = ev.getX();
        touchY = ev.getY();
        float localX, localY;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (selectedButton == null) {
                    // Event coordinates are converted to panel-local ones; negative values lie
                    // above or to the left of the panel and select nothing.
                    localX = touchX - grid.getOffsetX();
                    localY = touchY - grid.getOffsetY();
                    if (localX >= 0 && localY >= 0) {
                        if (grid.primaryButton.contains(localX, localY))
                            selectedButton = grid.primaryButton;
                        else if (grid.secondaryButton.contains(localX, localY))
                            selectedButton = grid.secondaryButton;
                        else
                            selectedButton = null;
                    }
                }
                if (selectedButton != null) {
                    selectedButton.onPress();
                    // Only the button with id 96 plays sound 4 when pressed.
                    if (selectedButton.id == 96)
                        controller.playSound(4);
                    grid.refreshScroll();
                }
                // Each new touch restarts the drag, so the first move only records where it
                // starts.
                dragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // A drag that began on a button never scrolls.
                if (selectedButton != null)
                    break;

                if (!dragging) {
                    dragging = true;
                    dragStartY = touchY;
                    break;
                }

                // dragStartY is moved to the current y after every move, so each delta is the step
                // since the previous move event.
                float delta = touchY - dragStartY;

                synchronized (grid) {
                    if (delta == 0) {
                        grid.game.stopSound(grid.soundId);
                        // A zero step stops the sound and sets lastTick to 340, so the next real
                        // move restarts it at once.
                        grid.lastTick = 340L;
                    } else {
                        // Clamped at both ends. Example: with contentHeight 1000 and viewHeight
                        // 400, offsets stay within -600..0, so an offset of -580 with delta -50
                        // gives 370 <= 400 and clamps to -600.
                        if (grid.scrollOffset + delta >= 0) {
                            grid.scrollOffset = 0;
                        } else if (grid.scrollOffset + delta + grid.content.contentHeight <= grid.viewHeight()) {
                            grid.scrollOffset = grid.viewHeight() - grid.content.contentHeight;
                        } else {
                            // The sound restarts only when lastTick has reached 340, and lastTick
                            // is reset to 0 here.
                            if (grid.lastTick >= 340L) {
                                grid.lastTick = 0;
                                grid.soundId = grid.game.playSound(9);
                            }
                            grid.scrollOffset += delta;
                        }

                        grid.refreshScroll();
                    }
                }

                dragStartY = touchY;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                // Lifting after a drag only stops the scroll sound.
                if (selectedButton == null) {
                    grid.game.stopSound(grid.soundId);
                    return;
                }

                selectedButton.onRelease();
                grid.refreshScroll();

                // Releasing the id 96 button closes the help panel.
                if (selectedButton.id == 96) {
                    panels.closeAyuda();
                }
                break;
        }
    }
}
