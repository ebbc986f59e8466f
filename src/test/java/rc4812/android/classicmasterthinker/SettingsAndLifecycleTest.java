/*
 * Drives MainActivity through a Player helper under Robolectric with native graphics, checking the
 * settings menu and its help, games and stars panels, exit, and the pause and resume lifecycle.
 * Each test makes a fresh Player in p, and end() tears its activity down unless the test has
 * already destroyed it. Helpers find menu items by id on the board's panels and compare pixel
 * snapshots, which are made by drawing the whole board frame and cropping it to one sprite.
 * Persistence is tested by destroying the activity and calling Player.start() again, so settings
 * and the game have to come back from saved state. The Pool shadow stands in for SoundPool so that
 * calls to autoPause and autoResume can be counted.
 */
package rc4812.android.classicmasterthinker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import com.google.android.material.snackbar.Snackbar;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;
import sprites.Sprite;
import ui.menu.SettingsPanel;

/** The settings menu, its panels, exit and the activity's lifecycle, played through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = SettingsAndLifecycleTest.Pool.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsAndLifecycleTest {

    /** Counts the pool's pauses and resumes. */
    @Implements(SoundPool.class)
    public static class Pool extends ShadowSoundPool {
        /**
         * Static, so one pair of counters covers every pool the app creates; the pause test reads
         * them before and after and checks for a rise of one, not for an absolute count.
         */
        static int paused, resumed;

        /**
         * Robolectric sends SoundPool.autoPause here instead of to the framework method.
         */
        @Implementation
        protected void autoPause() {
            paused++;
        }

        @Implementation
        protected void autoResume() {
            resumed++;
        }
    }

    private Player p;

    @After
    public void end() {
        // Some tests destroy the activity themselves before making a new Player, so the activity
        // is only torn down if it is still alive.
        if (!p.controller.get().isDestroyed()) p.controller.pause().stop().destroy();
    }

    private Sprite button(int id) {
        // A linear search over the code panel's buttons by sprite id; it returns null when no
        // button has that id.
        for (Sprite s : p.board().getPanelCodigo().buttons) if (s.id == id) return s;
        return null;
    }

    private SettingsPanel menu() {
        // Null while the settings panel is closed, which the tests assert after each close.
        return p.board().getPanelSettings();
    }

    private SettingsPanel openMenu() {
        // The tests use button 90 on the code panel to open settings; p.frames(600) runs before
        // the panel is read back.
        p.tap(button(90));
        p.frames(600);
        return menu();
    }

    private void tapItem(int id) {
        // Looks the item up on the current menu panel on every call instead of caching it.
        p.tap(menu().menu.findItem(id));
    }

    /** Opens the menu, taps the items, then New game. */
    private void newGame(int... items) {
        openMenu();
        for (int id : items) tapItem(id);
        // New game applies the items tapped above, and the tests then expect the menu to be
        // closed.
        p.tap(menu().menu.newButton);
        p.frames(600);
    }

    /** The sprite's area of the board's frame. */
    private Bitmap shot(Sprite s) {
        // Draws the whole board into an ARGB_8888 bitmap of the board's size and crops it to the
        // sprite's rectangle; the coordinates are truncated to ints, and Bitmap.createBitmap
        // throws if that rectangle reaches outside the frame.
        Bitmap frame = Bitmap.createBitmap(p.board().getWidth(), p.board().getHeight(), Bitmap.Config.ARGB_8888);
        p.board().drawFrame(new Canvas(frame));
        return Bitmap.createBitmap(frame, (int) s.getX(), (int) s.getY(), (int) s.getWidth(), (int) s.getHeight());
    }

    private Sprite hole(int col) {
        // The holes of the first row on the main board; column 0 is where placePeg drops its peg.
        return p.board().tablero.rows[0].pieces.tiles[col];
    }

    private void placePeg() {
        // Drags the first tile of pegs row 1 onto hole 0 of row 0; tests then read cell (0, 0, 22)
        // to see that the peg landed.
        p.drag(p.board().pegs.rows[1].pieces.tiles[0], hole(0));
    }

    /** Exit's end: the logo shows, then the activity finishes. */
    private void logoThenFinish() {
        p.frames(600);
        assertTrue(p.game().logoView.isShown());
        // Finishing is only checked after the main looper has been idled for 600 ms of clock time
        // past the point where the logo shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(p.controller.get().isFinishing());
    }

    /** The back key with nothing open exits; the program is started again. */
    private void exitAndRestart() {
        // Sent through the dispatcher as a system back press would be; with no panel open, it
        // takes the exit path.
        p.controller.get().getOnBackPressedDispatcher().onBackPressed();
        logoThenFinish();
        // Runs the rest of the lifecycle, so the new Player reads whatever state the exit saved.
        p.controller.pause().stop().destroy();
        p = Player.start();
    }

    @Test
    public void menuOpensBySwipeOrButtonAndClosesBySwipeOrBackKey() {
        p = Player.start();
        Sprite records = p.board().getPanelRecords();
        // A 300-pixel swipe to the right that starts on the records panel opens the menu, and the
        // board template then sits shifted right by the menu's width, within one pixel.
        p.drag(records, Player.centerX(records) + 300, Player.centerY(records));
        p.frames(600);
        assertEquals(menu().getWidth(), p.board().plantilla.getX(), 1);
        assertNull("no stars in the first session", menu().menu.starsButton);
        // Back with the menu open closes only the menu and slides the board back to x 0.
        p.controller.get().getOnBackPressedDispatcher().onBackPressed();
        p.frames(600);
        assertNull(menu());
        assertEquals(0, p.board().plantilla.getX(), 0);

        assertNotNull(openMenu());
        // A 300-pixel swipe to the left from the settings button closes the menu the same way.
        p.drag(button(90), Player.centerX(button(90)) - 300, Player.centerY(button(90)));
        p.frames(600);
        assertNull(menu());
        assertEquals(0, p.board().plantilla.getX(), 0);
    }

    @Test
    public void codeLengthRebuildsTheBoard() {
        p = Player.start();
        // Rows expected for each code length: lengths 3 to 6 map to indexes 0 to 3, so length 5
        // expects rows[2] = 12.
        int[] rows = {8, 10, 12, 15};
        for (int len = 3; len <= 6; len++) {
            // Items 62 to 65 pick lengths 3 to 6, hence 59 + len; for example, len 4 taps item 63.
            newGame(59 + len);
            assertNull(menu());
            assertEquals(len, p.game().game.codeLength);
            assertEquals(rows[len - 3], p.board().tablero.rows.length);
        }
    }

    @Test
    public void optionItemsShowTheirChoiceNewGameAppliesThemAndTheySurviveARestart() {
        p = Player.start();
        // A snapshot of the code cover taken before any option changes, used later to check that
        // New game redraws it.
        Bitmap shield = shot(p.board().codeCover);
        openMenu();
        // Each item's look changes when tapped: 62-65 length, 66-69 symbols, 75-82 colour group,
        // 78/79 players (the radio groups end on their defaults), then the switches 70-74.
        for (int id : new int[] {62, 64, 65, 63, 67, 68, 69, 66, 76, 77, 81, 82, 75, 79, 78, 70, 71, 72, 73, 74}) {
            // Each item must look different right after its own tap, so any item whose drawing
            // ignores its state fails here.
            Bitmap before = shot(menu().menu.findItem(id));
            tapItem(id);
            assertFalse("item " + id, before.sameAs(shot(menu().menu.findItem(id))));
        }
        p.tap(menu().menu.newButton);
        p.frames(600);
        app.mastermind.MastermindGame g = p.game().game;
        // The switches 70 to 74 were each tapped once, leaving these four flags on and sound off.
        assertTrue(g.allowRepeats && g.hasExtraColor && g.allowBlankColor && g.flashEnabled);
        assertFalse(g.soundEnabled);
        assertFalse(shield.sameAs(shot(p.board().codeCover)));

        Bitmap pegs = shot(p.board().pegs);
        // Item 69, the last symbol choice, yields symbol set 3 and a different drawing of the
        // pegs.
        newGame(69);
        assertEquals(3, g.symbolSet);
        assertFalse(pegs.sameAs(shot(p.board().pegs)));

        int background = p.game().loader.getBackgroundColor();
        // 65 sets length 6, 82 sets colour group 4 and 79 sets two players; all three are checked
        // again after the restart.
        newGame(65, 82, 79);
        assertEquals(4, g.colorGroup);
        assertNotEquals(background, p.game().loader.getBackgroundColor());
        assertTrue(g.isTwoPlayer());

        // Back-key exit, then a new Player: every option, and the 15-row board that goes with
        // length 6, must come back from the saved settings.
        exitAndRestart();
        g = p.game().game;
        assertEquals(6, g.codeLength);
        assertEquals(15, p.board().tablero.rows.length);
        assertEquals(3, g.symbolSet);
        assertEquals(4, g.colorGroup);
        assertTrue(g.allowRepeats && g.hasExtraColor && g.allowBlankColor && g.flashEnabled && g.isTwoPlayer());
        assertFalse(g.soundEnabled);
    }

    @Test
    public void flashVibratesOnPickUpAndSoundSwitchSilencesTheGame() throws Exception {
        p = Player.start();
        // Robolectric's shadow of the system vibrator records whether it is vibrating and the
        // length of the last vibration.
        ShadowVibrator vibrator = shadowOf((android.os.Vibrator)
                RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
        placePeg();
        assertFalse(vibrator.isVibrating());
        openMenu();
        // Item 74 turns flash on; tapping button 90 again closes the menu before the peg is
        // placed.
        tapItem(74);
        p.tap(button(90));
        p.frames(600);
        placePeg();
        // With flash on, the peg move vibrates for 30 ms.
        assertEquals(30, vibrator.getMilliseconds());

        // Polls every 20 ms, at most 100 times (about two seconds), until the sound player holds
        // ten sounds, so the taps below have loaded sounds to play.
        for (int i = 0; i < 100 && p.game().soundPlayer.sounds.size() < 10; i++) Thread.sleep(20);
        // The pool's shadow is the Pool class set in @Config, and through ShadowSoundPool it also
        // records which resources were played.
        Pool pool = (Pool) org.robolectric.shadow.api.Shadow.extract(p.game().soundPlayer.soundPool);
        openMenu();
        pool.clearPlayed();
        // With sound on, toggling item 70 plays the option sound.
        tapItem(70);
        assertTrue(pool.wasResourcePlayed(R.raw.option));
        // Item 73 turns sound off, after which the same tap on 70 plays nothing.
        tapItem(73);
        pool.clearPlayed();
        tapItem(70);
        assertFalse(pool.wasResourcePlayed(R.raw.option));
    }

    private help.AyudaPanel openHelp() {
        openMenu();
        // Help opens over the menu, and the menu is expected to remain once help closes.
        p.tap(menu().menu.helpButton);
        p.frames(600);
        return p.board().getPanelAyuda();
    }

    @Test
    public void helpShowsTheTextThatFitsWithoutScrollAndClosesWithItsBackButton() {
        p = Player.start();
        help.AyudaPanel help = openHelp();
        assertTrue(help.shown);
        Bitmap text = shot(help);
        // A 400-pixel upward drag on text that already fits must not scroll: the offset stays 0
        // and the pixels stay the same.
        p.drag(help, Player.centerX(help), Player.centerY(help) - 400);
        assertEquals(0, help.scrollOffset, 0);
        assertTrue(text.sameAs(shot(help)));
        p.tap(help.primaryButton);
        p.frames(600);
        assertNull(p.board().getPanelAyuda());
        assertNotNull(menu());
    }

    /**
     * Landscape, 640 by 360 dp, makes the help text taller than its view so that it can scroll.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-xhdpi")
    public void helpTallerThanItsViewScrollsToItsLastLineAndNoFurther() {
        p = Player.start();
        help.AyudaPanel help = openHelp();
        Bitmap text = shot(help);
        // A 900-pixel drag is more than the text can scroll, so the offset has to stop at the end.
        p.drag(help, Player.centerX(help), Player.centerY(help) - 900);
        assertFalse(text.sameAs(shot(help)));
        Bitmap b = help.content.bitmap;
        int[] row = new int[b.getWidth()];
        // Walks up from the bottom row of the content bitmap until a row has a pixel that is not
        // fully transparent zero, which gives the last drawn row of text.
        int last = b.getHeight();
        do b.getPixels(row, 0, row.length, 0, --last, row.length, 1);
        while (java.util.Arrays.stream(row).allMatch(c -> c == 0));
        // the text's last line ends within two text sizes of the view's bottom
        float end = last + help.scrollOffset;
        // The lower bound is 8% of the panel's width above viewHeight, so a 700-pixel-wide panel
        // lets the last row end anywhere in the 56 px above the view's bottom.
        assertTrue(end < help.viewHeight() && end > help.viewHeight() - help.getWidth() * 0.08f);
    }

    @Test
    public void gamesOpenTheStoreOnlineOrSayOfflineAndCloseByBackOrSwipe() {
        p = Player.start();
        openMenu();
        p.tap(menu().menu.gamesButton);
        p.frames(600);
        savedgames.GamesPanel games = p.board().getPanelGames();
        assertEquals(9, games.menuItems.size());

        // With no validated internet, the first entry shows the noInternet snackbar and starts no
        // activity.
        p.tap(games.menuItems.get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Snackbar bar = p.game().snackbar;
        assertTrue(bar.isShownOrQueued());
        assertEquals(p.controller.get().getString(R.string.noInternet), ((android.widget.TextView)
                bar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        assertNull(shadowOf(p.controller.get()).getNextStartedActivity());

        ConnectivityManager cm = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives the active network the INTERNET and VALIDATED capabilities so the panel sees the
        // device as online.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        Intent view = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.example.androidsudoku"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.android.vending";
        info.activityInfo.name = "Store";
        // Registers a resolver for the store link so that the view intent has an activity to go
        // to.
        shadowOf(p.controller.get().getPackageManager()).addResolveInfoForIntent(view, info);
        p.tap(games.menuItems.get(0));
        Intent started = shadowOf(p.controller.get()).getNextStartedActivity();
        // Only the started intent's link is compared; its component is not checked.
        assertEquals(view.getData(), started.getData());

        // The games panel closes three ways, by its back button, the back key and a left swipe,
        // and each way leaves the menu open.
        p.tap(games.backButton);
        p.frames(600);
        assertNull(p.board().getPanelGames());
        p.tap(menu().menu.gamesButton);
        p.frames(600);
        p.controller.get().getOnBackPressedDispatcher().onBackPressed();
        p.frames(600);
        assertNull(p.board().getPanelGames());
        assertNotNull(menu());
        p.tap(menu().menu.gamesButton);
        p.frames(600);
        games = p.board().getPanelGames();
        p.drag(games, Player.centerX(games) - 300, Player.centerY(games));
        p.frames(600);
        assertNull(p.board().getPanelGames());
        assertNotNull(menu());
    }

    @Test
    public void starsOpenAndCloseOnTheThirdSession() {
        // Sets the stored session count NMP to 3 before start, since the first session shows no
        // stars button; commit() writes synchronously, so the activity reads the value when it
        // starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("settingsMaster", 0).edit()
                .putInt("NMP", 3).commit();
        p = Player.start();
        openMenu();
        p.tap(menu().menu.starsButton);
        p.frames(600);
        rating.StarsPanel stars = p.board().getPanelStars();
        assertTrue(stars.shown);
        p.tap(stars);
        p.frames(600);
        assertNull(p.board().getPanelStars());
        assertNotNull(menu());
    }

    @Test
    public void exitShowsTheLogoSavesTheGameAndFinishes() {
        p = Player.start();
        placePeg();
        // The peg value in cell (0, 0, 22) must survive exit and restart.
        int peg = p.game().getCellValue(0, 0, 22);
        assertNotEquals(0, peg);
        openMenu();
        p.tap(menu().menu.exitButton);
        logoThenFinish();
        // Exit has already finished the activity, and this runs the rest of its lifecycle before
        // the new start.
        p.controller.pause().stop().destroy();
        p = Player.start();
        assertEquals(peg, p.game().getCellValue(0, 0, 22));
    }

    @Test
    public void aGameLeftWithHomeIsKeptWhenTheSystemEndsTheApp() {
        p = Player.start();
        // Item 65 sets length 6; the app then ends by pause, stop and destroy with no exit, and
        // the next start must restore that game.
        newGame(65);
        placePeg();
        // Cloned, so the check after restart compares against a copy of the old secret.
        int[] secret = p.game().game.secret.clone();
        p.controller.pause().stop().destroy();
        p = Player.start();
        assertEquals(6, p.game().game.codeLength);
        assertArrayEquals(secret, p.game().game.secret);
        assertNotEquals(0, p.game().getCellValue(0, 0, 22));
    }

    @Test
    public void pauseStopsSoundsAndBoardAndResumeBringsThemBack() {
        p = Player.start();
        placePeg();
        Bitmap board = shot(p.board().plantilla);
        // The counters are static and shared, so their values are captured here and a rise of one
        // is checked.
        int paused = Pool.paused, resumed = Pool.resumed;
        p.controller.pause();
        assertEquals(paused + 1, Pool.paused);
        assertTrue(p.board().released);
        p.controller.resume();
        p.idle();
        assertEquals(resumed + 1, Pool.resumed);
        assertFalse(p.board().released);
        // After resume and idle, the board must draw exactly as it did before the pause, and the
        // peg must still be there.
        assertTrue(board.sameAs(shot(p.board().plantilla)));
        assertNotEquals(0, p.game().getCellValue(0, 0, 22));
        assertNotNull("the ad is made again", p.game().interstitial);
    }
}
