package rc4812.android.classicmasterthinker;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.game.GameController;
import app.mastermind.MastermindGame;
import app.pegs.BitmapHelper;
import app.pegs.PegBitmaps;
import board.BoardViewState;
import mastermind.board.BoardView;
import sound.SoundPlayer;

import rc4812.android.classicmasterthinker.admobAdsLib.InterstitialController;

/**
 * The launcher. Builds GameController's parts in the order their constructors need and passes the
 * lifecycle on to it.
 */
public final class MainActivity extends AppCompatActivity {

    // Kept here because pause(true) may clear the singleton while this activity still runs.
    private final GameController controller = GameController.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before anything loads MastermindGame, whose constructor reads the activity.
        controller.activity = this;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        controller.viewState = new BoardViewState(metrics);

        controller.rootLayout = new ConstraintLayout(this);
        controller.container = new ConstraintLayout(this);
        controller.container.setLayoutParams(fillParent());
        controller.rootLayout.addView(controller.container);
        setContentView(controller.rootLayout);
        controller.logoView = controller.createLogoView();
        controller.addLayout(controller.logoView);

        // playSound reads game without a null check, so it is set before any panel exists.
        controller.game = MastermindGame.getInstance();
        controller.updateBackground();

        // PegBitmaps copies bitmapHelper in its constructor, and the panels read pegBitmaps in theirs.
        controller.bitmapHelper = new BitmapHelper(this);
        controller.pegBitmaps = new PegBitmaps(controller);
        controller.soundPlayer = new SoundPlayer(this);

        // The surface takes the display size in pixels, so it is drawn unscaled when the board fills it.
        controller.panels = new BoardView(controller, new int[] {metrics.widthPixels, metrics.heightPixels});
        controller.panels.buildPanels();
        controller.updateTitle();
        controller.syncBoard();
        controller.updateHintsAll();
        controller.updateNumbers();
        controller.syncRecords();
        controller.refreshPanels();
        controller.interstitial = new InterstitialController();

        controller.panels.setLayoutParams(fillParent());
        controller.addLayout(controller.panels);

        controller.viewState.loading = false;
        controller.viewState.ready = true;
        controller.updateBackground();
        controller.rootLayout.setBackgroundColor(controller.loader.getBackgroundColor());

        // handleBack closes the open help, stars, games or settings panel, or else exits.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                GameController.getInstance().handleBack();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.active = true;
        // pause() destroys the ad, so a resume after it makes a new one.
        if (controller.interstitial == null) controller.interstitial = new InterstitialController();
        controller.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The system may end the app after Home, so the game is saved as on Exit.
        controller.game.saveState();
        controller.pauseMusic();
        controller.pause(false);
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            controller.releaseSounds();
        }
        controller.pause(true);
        super.onDestroy();
    }

    private static ConstraintLayout.LayoutParams fillParent() {
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        return params;
    }
}
