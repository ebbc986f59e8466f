package rc4812.android.classicmasterthinker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import app.mastermind.MastermindGame;
import java.time.Duration;
import java.util.Arrays;
import mastermind.board.BoardView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import pieces.Piece;
import sprites.Sprite;

/** One player breaks the code on MainActivity's board: taps and drags, OK, records, New game, restart. */
@RunWith(RobolectricTestRunner.class)
public class OnePlayerGameTest {

    private Player p;

    @After
    public void finish() {
        if (p != null) p.controller.pause().stop().destroy();
    }

    private MastermindGame g() {
        return p.game().game;
    }

    private BoardView b() {
        return p.board();
    }

    private Piece hole(int row, int col) {
        return b().tablero.rows[row].pieces.tiles[col];
    }

    private Piece candidate(int color) {
        return b().pegs.rows[g().candidatePool.indexOf(color)].pieces.tiles[0];
    }

    private Sprite button(int id) {
        for (Sprite s : b().codigo.buttons) if (s.id == id) return s;
        throw new AssertionError("no button " + id);
    }

    // Fills the current row by tapping each candidate, then the hole.
    private void play(int... colors) {
        int row = g().currentRow;
        for (int c = 0; c < colors.length; c++) {
            p.tap(candidate(colors[c]));
            p.tap(hole(row, c));
        }
    }

    private void pressOk() {
        p.frames(600);
        p.tap(b().okPanel.iconSprite);
    }

    // The move changes nothing on the board and plays effect 8 (res/raw/refuse).
    private void refused(Runnable move) throws Exception {
        p.game().soundPlayer.executor.submit(() -> { }).get();
        ShadowSoundPool pool = shadowOf(p.game().soundPlayer.soundPool);
        int[] before = g().guesses[g().currentRow].clone();
        pool.clearPlayed();
        move.run();
        assertTrue(pool.wasResourcePlayed(R.raw.refuse));
        assertArrayEquals(before, g().guesses[g().currentRow]);
    }

    // The bitmap the piece draws (Piece.draw), unselected.
    private Object shown(Piece t) {
        return p.game().getTileBitmap(t.cell.index, t.index, t.parentId, false);
    }

    private SharedPreferences prefs(String name) {
        return p.controller.get().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void newGameDrawsTheSecretFromThePalette() {
        p = Player.start();
        for (int round = 0; round < 20; round++) {
            assertEquals(4, g().secret.length);
            assertEquals(4, Arrays.stream(g().secret).distinct().count());
            for (int peg : g().secret) assertTrue(peg != 0 && peg != 11 && g().candidatePool.contains(peg));
            play((Integer) g().candidatePool.get(0));
            p.tap(button(91));
            assertEquals(0, g().currentRow);
            assertArrayEquals(new int[4], g().guesses[0]);
        }

        // Settings as a previous run left them: length 5, repeats, extra colour and empty hole.
        p.controller.pause().stop().destroy();
        prefs("settingsMaster").edit().putInt("SZC", 5).putBoolean("CLR", true)
                .putBoolean("CEX", true).putBoolean("ESPVC", true).commit();
        p = Player.start();
        assertTrue(g().candidatePool.contains(11) && g().candidatePool.contains(0));
        boolean repeat = false, extra = false, empty = false;
        for (int round = 0; round < 40; round++) {
            assertEquals(5, g().secret.length);
            for (int peg : g().secret) assertTrue(g().candidatePool.contains(peg));
            repeat |= Arrays.stream(g().secret).distinct().count() < 5;
            extra |= Arrays.stream(g().secret).anyMatch(v -> v == 11);
            empty |= Arrays.stream(g().secret).anyMatch(v -> v == 0);
            p.tap(button(91));
        }
        assertTrue(repeat && extra && empty);
        // With the empty hole allowed, OK is offered at once, and an empty row is scored.
        assertFalse(b().okPanel.hidden);
        pressOk();
        assertEquals(1, g().currentRow);
        assertFalse(b().okPanel.hidden);
    }

    @Test
    public void pegsArePlacedMovedClearedAndScored() throws Exception {
        p = Player.start();
        g().secret = new int[] {1, 3, 2, 4};
        int[] row0 = g().guesses[0];

        // Tap a candidate twice: selected, then unselected; a tap on a hole then places nothing.
        p.tap(candidate(5));
        assertSame(candidate(5), p.game().selectedTile.get());
        p.tap(candidate(5));
        assertNull(p.game().selectedTile.get());
        p.tap(hole(0, 0));
        assertArrayEquals(new int[4], row0);
        // Select and tap an empty hole; drag a candidate onto a hole.
        p.tap(candidate(5));
        p.tap(hole(0, 0));
        p.drag(candidate(6), hole(0, 2));
        assertArrayEquals(new int[] {5, 0, 6, 0}, row0);
        // Drag a placed peg to another hole, then off the row.
        p.drag(hole(0, 2), hole(0, 3));
        assertArrayEquals(new int[] {5, 0, 0, 6}, row0);
        p.drag(hole(0, 0), Player.centerX(hole(0, 0)), Player.centerY(hole(4, 0)));
        assertArrayEquals(new int[] {0, 0, 0, 6}, row0);

        // Refused: a candidate or a peg onto a filled hole, pegs dropped off every row.
        refused(() -> p.drag(candidate(1), hole(0, 3)));
        refused(() -> p.drag(candidate(1), 5, 5));
        play(5, 6, 5);
        refused(() -> p.drag(hole(0, 0), hole(0, 1)));
        assertArrayEquals(new int[] {5, 6, 5, 6}, row0);

        // The full row brings OK in from the row's slot; OK scores it and opens row 1.
        float restX = b().tablero.rows[0].okSlot.getX();
        assertFalse(b().okPanel.hidden);
        p.frames(600);
        assertEquals(restX - b().okPanel.offsetX, b().okPanel.getX(), 0.5f);
        // Slid aside with the board and laid out at home again, OK is back in its place.
        b().scaleBy(40);
        b().relayoutPanels();
        assertEquals(restX - b().okPanel.offsetX, b().okPanel.getX(), 0.5f);
        p.tap(b().okPanel.iconSprite);
        assertArrayEquals(new int[4], g().feedback[0]);
        assertEquals(1, g().currentRow);
        assertTrue(b().tablero.rows[1].active);

        // A past row's peg dragged off the rows, then onto the current row; 1 black and 2 whites.
        refused(() -> p.drag(hole(0, 0), 5, 5));
        p.drag(hole(0, 0), hole(1, 0));
        assertEquals(5, g().guesses[1][0]);
        for (int c = 1; c < 4; c++) p.drag(candidate(new int[] {0, 3, 4, 2}[c]), hole(1, c));
        pressOk();
        int[] hints = new int[4];
        for (Piece t : b().pistas.rows[1].pieces.tiles) {
            hints[t.index] = p.game().getCellValue(1, t.index, 30);
            // Black hints draw peg_negro, white ones peg_blanco, empty ones nothing.
            Object[] drawn = {null, p.game().pegBitmaps.firstSlot, p.game().pegBitmaps.secondSlot};
            assertSame(drawn[Math.max(0, hints[t.index] - 11)], shown(t));
        }
        assertArrayEquals(g().feedback[1], hints);
        Arrays.sort(hints);
        assertArrayEquals(new int[] {0, 12, 12, 13}, hints);
        assertEquals(2, g().currentRow);
    }

    // Plays rows until the secret is guessed at row `at` (or never, for at = -1); a miss has one black.
    private void playTo(int at) {
        int[] secret = g().secret;
        int miss = (Integer) g().candidatePool.stream().filter(c -> Arrays.stream(secret).noneMatch(v -> v == (Integer) c)).findFirst().get();
        for (int row = 0; row < 10 && g().rowResult == -1; row++) {
            if (row == at) play(secret);
            else play(secret[0], miss, miss, miss);
            pressOk();
        }
    }

    @Test
    public void solvingRevealsTheCodeAndKeepsTheBestRecord() {
        p = Player.start();
        assertSame(p.game().pegBitmaps.codeImage, shown(b().codigo.pieces.tiles[0]));
        playTo(2);
        assertEquals(1, g().rowResult);
        assertTrue(g().busy);
        p.frames(1500);
        assertTrue(b().codeCover.finished);
        for (Piece t : b().codigo.pieces.tiles) {
            assertNotNull(shown(t));
            assertSame(p.game().pegBitmaps.getCachedBitmap(g().secret[t.index]), shown(t));
        }
        assertEquals(2, g().bestRow);
        assertTrue(prefs("recordsMastermind").getAll().containsValue(2));

        // A worse solve keeps the record; New game shows it in the records panel.
        p.tap(button(91));
        p.frames(1500);
        assertFalse(b().codeCover.finished);
        assertEquals(0, b().codeCover.offsetY, 0f);
        playTo(3);
        assertEquals(2, g().bestRow);
        p.tap(button(91));
        for (int r = 0; r < 10; r++) assertEquals(r == 2, b().records.rows[r].active);
        Piece marker = b().records.rows[2].pieces.tiles[0];
        assertSame(p.game().pegBitmaps.thirdSlot, shown(marker));

        // Dragging the marker off its row deletes the record.
        p.drag(marker, Player.centerX(marker), Player.centerY(b().records.rows[6]));
        assertEquals(-1, g().bestRow);
        assertTrue(prefs("recordsMastermind").getAll().isEmpty());
        assertFalse(b().records.rows[2].active);

        // Missing the last row reveals the code too, and stores nothing.
        playTo(-1);
        assertEquals(0, g().rowResult);
        assertTrue(Arrays.stream(g().feedback).allMatch(r -> Arrays.stream(r).sum() == 13));
        assertTrue("hints not shuffled", Arrays.stream(g().feedback).anyMatch(r -> r[0] != 13));
        p.frames(1500);
        assertTrue(b().codeCover.finished);
        assertEquals(-1, g().bestRow);
    }

    @Test
    public void leavingAndStartingAgainRestoresTheGameAndSettings() {
        p = Player.start();
        // Settings: length 5 and the extra colour, through the menu (90), which starts a new game.
        p.tap(button(90));
        p.frames(1500);
        p.tap(b().settings.menu.findItem(64));
        p.tap(b().settings.menu.findItem(71));
        p.tap(button(90));
        p.frames(1500);
        assertEquals(5, g().codeLength);
        assertTrue(g().hasExtraColor);
        play(11, 11, 11, 11, 11);
        pressOk();
        play(11, 11);
        int[] secret = g().secret.clone();
        int[][] guesses = Arrays.stream(g().guesses).map(int[]::clone).toArray(int[][]::new);
        int[] hints = g().feedback[0].clone();

        // Leave with Back (the logo shows, then the activity closes), then start again.
        p.controller.get().getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(p.controller.get().isFinishing());
        p.controller.pause().stop().destroy();
        p = Player.start();
        assertEquals(5, g().codeLength);
        assertTrue(g().hasExtraColor);
        assertArrayEquals(secret, g().secret);
        assertArrayEquals(guesses, g().guesses);
        assertEquals(1, g().currentRow);
        int[] restored = g().feedback[0].clone();
        Arrays.sort(hints);
        Arrays.sort(restored);
        assertArrayEquals(hints, restored);
        assertTrue(b().tablero.rows[1].active);
    }
}
