/*
 * Unit tests of MastermindGame's rules without the board: drawing the secret for each code length,
 * black and white feedback, saving and restoring through SharedPreferences, best records per
 * option set, and wiping a corrupt save. Each test gives a fresh GameController an activity,
 * through which the game reads and writes preferences. A MastermindGame constructed later in a
 * test therefore loads what an earlier one saved.
 */
package app.mastermind;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.game.GameController;
import game.GameState;
import rc4812.android.classicmasterthinker.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MastermindGameTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        // Clearing first keeps a previous test's controller and activity from leaking into this
        // one.
        GameController.clearInstance();
        // An attached activity is enough: MastermindGame only reads its SharedPreferences.
        activity = Robolectric.buildActivity(MainActivity.class).get();
        GameController.getInstance().activity = activity;
    }

    /**
     * Builds a GameState marked valid with the given length, repeat rule and player mode, and with
     * sound on.
     */
    private static GameState settings(int length, boolean repeats, int players) {
        GameState s = new GameState();
        s.valid = true;
        s.codeLength = length;
        s.allowRepeats = repeats;
        s.playerMode = players;
        s.soundEnabled = true;
        return s;
    }

    // Fills the current row with the given colours through placePeg.
    private static boolean play(MastermindGame g, int... colors) {
        boolean full = false;
        for (int c = 0; c < colors.length; c++) {
            // placePeg returns whether the row is full afterwards, so the helper reports the state
            // after the last peg.
            full = g.placePeg(g.currentRow, c, colors[c]);
        }
        return full;
    }

    @Test
    public void secretIsDrawnFromThePoolForEachCodeLength() {
        MastermindGame g = new MastermindGame();
        int[] poolSizes = {5, 6, 8, 10};
        for (int length = 3; length <= 6; length++) {
            g.applySettings(settings(length, false, 1));
            // The expected pool size is read from poolSizes[length - 3]: length 3 expects 5
            // candidates and length 6 expects 10.
            assertEquals(poolSizes[length - 3], g.candidatePool.size());
            for (int round = 0; round < 20; round++) {
                // Passing null restarts with the settings already applied and draws a new secret
                // each round.
                g.applySettings(null);
                assertEquals(length, g.secret.length);
                for (int peg : g.secret) {
                    assertTrue(g.candidatePool.contains(peg));
                }
                assertEquals(length, Arrays.stream(g.secret).distinct().count());
            }
        }
    }

    @Test
    public void guessGetsBlackAndWhiteFeedback() {
        MastermindGame g = new MastermindGame();
        g.applySettings(settings(4, false, 1));
        g.secret = new int[] {1, 2, 3, 4};
        // One peg of four leaves the row incomplete, so placePeg returns false.
        assertFalse(g.placePeg(0, 0, 1));
        assertTrue(play(g, 1, 1, 2, 5));
        g.computeFeedback(0);
        int[] marks = g.feedback[0].clone();
        Arrays.sort(marks);
        // One black (13) for the 1 in place, one white (12) for the 2; the second 1 scores nothing.
        assertArrayEquals(new int[] {0, 0, 12, 13}, marks);
        g.evaluateRow();
        // -1 means the row did not solve the code and play goes on.
        assertEquals(-1, g.rowResult);

        // The test moves to the next row itself before filling it.
        g.currentRow = 1;
        play(g, 1, 2, 3, 4);
        g.computeFeedback(1);
        g.evaluateRow();
        assertEquals(1, g.rowResult);
        assertArrayEquals(new int[] {13, 13, 13, 13}, g.feedback[1]);
    }

    @Test
    public void savedGameAndSettingsAreRestoredByANewInstance() {
        MastermindGame g = new MastermindGame();
        GameState s = settings(5, true, 1);
        s.symbolSet = 2;
        s.soundEnabled = false;
        g.applySettings(s);
        int[] secret = g.secret.clone();
        // Swaps the first two secret pegs and makes the last one differ from secret[4]. The row
        // therefore cannot be all black, and the game stays open.
        int[] guess = {secret[1], secret[0], 3, 3, secret[4] == 9 ? 10 : 9};
        play(g, guess);
        g.computeFeedback(0);
        g.evaluateRow();
        g.currentRow++;
        g.placePeg(1, 2, 6);
        // Saving mid-row checks that the partly filled row 1 survives along with the scored row 0.
        g.saveState();

        MastermindGame restored = new MastermindGame();
        assertEquals(5, restored.codeLength);
        assertTrue(restored.allowRepeats);
        assertFalse(restored.soundEnabled);
        assertEquals(2, restored.symbolSet);
        assertEquals(1, restored.currentRow);
        assertArrayEquals(secret, restored.secret);
        assertArrayEquals(guess, restored.guesses[0]);
        assertEquals(6, restored.guesses[1][2]);
        int[] before = g.feedback[0].clone();
        int[] after = restored.feedback[0].clone();
        Arrays.sort(before);
        Arrays.sort(after);
        // Marks are compared after sorting, so only the count of each mark has to survive the
        // round trip.
        assertArrayEquals(before, after);
    }

    @Test
    public void recordIsKeptPerModeAndOptionSet() {
        MastermindGame g = new MastermindGame();
        g.applySettings(settings(4, false, 1));
        // Solving on row 2 stores 2 as the best row for this option set.
        g.currentRow = 2;
        play(g, g.secret.clone());
        g.evaluateRow();
        assertEquals(1, g.rowResult);
        assertEquals(2, g.bestRow);

        // Solving later does not beat the stored record.
        g.applySettings(null);
        g.currentRow = 3;
        play(g, g.secret.clone());
        g.evaluateRow();
        assertEquals(2, g.bestRow);

        // Turning repeats on, or switching to two players, selects a different record slot, which
        // starts empty (-1). Going back to the first option set finds 2 again, and so does a fresh
        // instance reading preferences.
        g.applySettings(settings(4, true, 1));
        assertEquals(-1, g.bestRow);
        g.applySettings(settings(4, false, 2));
        assertEquals(-1, g.bestRow);
        g.applySettings(settings(4, false, 1));
        assertEquals(2, g.bestRow);
        assertEquals(2, new MastermindGame().bestRow);
    }

    @Test
    public void corruptSaveIsWiped() {
        SharedPreferences prefs = activity.getSharedPreferences("partidaMaster", Context.MODE_PRIVATE);
        // A save with this malformed code string and ten row entries.
        SharedPreferences.Editor e = prefs.edit().putInt("SZC", 4).putInt("FIL", 10).putInt("FJG", 0)
                .putBoolean("ESCOPN", false).putString("COD", "01x2zz03");
        for (int r = 0; r < 10; r++) {
            e.putString("FILTAB" + r, "00000000");
        }
        e.commit();

        MastermindGame g = new MastermindGame();
        // Loading it empties the whole preferences file and starts a fresh game on row 0 with a
        // 4-peg secret.
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(0, g.currentRow);
        assertEquals(4, g.secret.length);
        assertNotEquals(0, g.secret[0]);
    }
}
