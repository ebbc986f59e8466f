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
    private final GameController c = GameController.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before anything loads MastermindGame, whose constructor reads the activity.
        c.activity = this;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        c.viewState = new BoardViewState(metrics);

        c.rootLayout = new ConstraintLayout(this);
        c.container = new ConstraintLayout(this);
        c.container.setLayoutParams(fillParent());
        c.rootLayout.addView(c.container);
        setContentView(c.rootLayout);
        c.logoView = c.createLogoView();
        c.addLayout(c.logoView);

        // playSound reads game without a null check, so it is set before any panel exists.
        c.game = MastermindGame.getInstance();
        c.updateBackground();

        // PegBitmaps copies bitmapHelper in its constructor, and the panels read pegBitmaps in theirs.
        c.bitmapHelper = new BitmapHelper(this);
        c.pegBitmaps = new PegBitmaps(c);
        c.soundPlayer = new SoundPlayer(this);

        // The surface takes the display size in pixels, so it is drawn unscaled when the board fills it.
        c.panels = new BoardView(c, new int[] {metrics.widthPixels, metrics.heightPixels});
        c.panels.buildPanels();
        c.updateTitle();
        c.syncBoard();
        c.updateHintsAll();
        c.updateNumbers();
        c.syncRecords();
        c.refreshPanels();
        c.interstitial = new InterstitialController();

        c.panels.setLayoutParams(fillParent());
        c.addLayout(c.panels);

        c.viewState.loading = false;
        c.viewState.ready = true;
        c.updateBackground();
        c.rootLayout.setBackgroundColor(c.loader.getBackgroundColor());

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
        c.active = true;
        // pause() destroys the ad, so a resume after it makes a new one.
        if (c.interstitial == null) c.interstitial = new InterstitialController();
        c.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The system may end the app after Home, so the game is saved as on Exit.
        c.game.saveState();
        c.pauseMusic();
        c.pause(false);
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            c.releaseSounds();
        }
        c.pause(true);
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
