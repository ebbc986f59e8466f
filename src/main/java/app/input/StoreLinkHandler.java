/*
 * Handles touches on a games panel that lists other apps. A press highlights the back button or
 * the menu item under the finger. On release, id 96 closes the panel and any other item opens its
 * store listing. A leftward swipe longer than 20 times the controller's minimum dimension drops
 * the highlight and closes the panel on lift. openStoreListing maps item ids to package names,
 * shows a no-internet message when offline, and tries a web store link before the store app's
 * market link.
 */
package app.input;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;

import app.game.SnackbarTask;
import mastermind.board.BoardView;
import savedgames.GamesPanel;
import com.google.android.material.snackbar.Snackbar;
import rc4812.android.classicmasterthinker.MainActivity;
import rc4812.android.classicmasterthinker.R;
import sprites.Sprite;
import widget.LabelFormatter;
import ui.menu.MenuItem;

public final class StoreLinkHandler extends GestureHandler {

    public final MainActivity activity;
    public final BoardView boardView;
    public Sprite pressedButton;
    public float downX;
    public boolean swipeStarted;
    public boolean swipeDetected;

    public StoreLinkHandler() {
        super(1);
        this.activity = controller.activity;
        this.boardView = controller.panels;
    }

    @Override
    public final void onTouch(Sprite sp, MotionEvent ev) {
        GamesPanel menu = (GamesPanel) sp;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A button still held from an earlier press is kept; otherwise the hit is looked
                // up in panel-local coordinates.
                if (pressedButton == null) {
                    float x, y, localX, localY;
                    x = ev.getX();
                    y = ev.getY();
                    localX = x - menu.getOffsetX();
                    localY = y - menu.getOffsetY();
                    Sprite pressed = null;
                    if (localX >= 0 && localY >= 0) {
                        if (menu.backButton.contains(localX, localY)) {
                            pressed = menu.backButton;
                        } else {
                            // The back button wins over an item at the same point, and the first
                            // matching item is taken.
                            for (MenuItem item : menu.menuItems) {
                                if (item.contains(localX, localY)) {
                                    pressed = item;
                                    break;
                                }
                            }
                        }
                    }
                    pressedButton = pressed;
                }
                if (pressedButton != null) {
                    pressedButton.onPress();
                    // Every press here plays sound 4, unlike the help panel where only id 96 does.
                    controller.playSound(4);
                    menu.refreshScroll();
                }
                // The next move records where a possible swipe starts.
                swipeStarted = false;
                break;

            case MotionEvent.ACTION_MOVE:
                float x2 = ev.getX();
                if (!swipeStarted) {
                    downX = x2;
                    swipeStarted = true;
                    break;
                }
                // Swipe distance is measured leftward from the first move's x. Example: with
                // getMinDimension 10, moving from x 500 to x 290 gives 210 > 200 and counts as a
                // swipe, while moving right never does.
                swipeDetected = (downX - x2) > 20f * controller.getMinDimension();
                // Releasing the highlight during the swipe keeps the lift from also opening the
                // item.
                if (swipeDetected && pressedButton != null) {
                    pressedButton.onRelease();
                    menu.refreshScroll();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                // A detected swipe closes the panel on any lift, cancel or outside event, ignoring
                // the pressed item.
                if (swipeDetected) {
                    boardView.closeGames();
                    break;
                }
                if (pressedButton != null) {
                    pressedButton.onRelease();
                    menu.refreshScroll();
                    // A cancelled gesture only lifts the entry; a real lift acts on it.
                    if (ev.getAction() != MotionEvent.ACTION_UP) break;

                    // Ids other than 96 go to openStoreListing, which returns false for ids it has
                    // no package for.
                    int code = pressedButton.id;
                    if (code == 96) {
                        boardView.closeGames();
                    } else {
                        openStoreListing(code);
                    }
                }
                break;
        }
    }

    public final boolean openStoreListing(int code) {

        // Unmapped ids leave no package name, so the method returns false at the end with no
        // message.
        String packageName = "";

        if (code == 121)
            packageName = "com.example.androidsudoku";
        else if (code == 122)
            packageName = "com.example.android.bubbleLines";
        else if (code == 123)
            packageName = "com.example.android.rubik2d";
        else if (code == 124)
            packageName = "com.example.android.solitario";
        else if (code == 125)
            packageName = "com.example.android.minesweeper";
        else if (code == 126)
            packageName = "com.example.android.classicSudoku";
        else if (code == 127)
            packageName = "com.example.android.senku";
        else if (code == 130)
            packageName = "com.example.android.classicmasterthinker&gl=us";
        else if (code == 128)
            packageName = "com.example.android.logicthinkercode&gl=us";

        if (!packageName.isEmpty()) {
            // When offline, any shown snackbar is dismissed and a no-internet message is posted
            // 100 ms later, and nothing is opened.
            if (!controller.isOnline()) {
                String errorMessage = LabelFormatter.getString(R.string.noInternet, "Could not connect to Google Play.", controller.activity);

                Snackbar snackbar = controller.snackbar;
                if (snackbar != null)
                    snackbar.dismiss();
                controller.mainHandler.postDelayed(new SnackbarTask(controller, errorMessage, -1, 3), 100);

                return false;
            }

            boolean opened = false;

            // Both links use the same package name, and the web link is tried first.
            String webUrl = "https://play.google.com/store/apps/details?id=" + packageName;
            String appUrl = "market://details?id=" + packageName;
            Context context = activity;

            try {
                Intent intent;

                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(webUrl));
                // resolveActivity returns null when no app handles the intent, which skips
                // startActivity instead of letting it throw.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                    opened = true;
                }
            } catch (Exception ex) {
                opened = false;
            }

            if (!opened) {
                try {
                    Intent intent;
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(appUrl));
                    // The fallback is limited to the store app's package, so other handlers of
                    // market links are not chosen.
                    intent.setPackage("com.android.vending");
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                        opened = true;
                    }
                } catch (Exception ex) {
                    // The store app is not available either.
                }
            }

            // True only if one of the two intents was started.
            return opened;
        }

        return false;
    }
}
