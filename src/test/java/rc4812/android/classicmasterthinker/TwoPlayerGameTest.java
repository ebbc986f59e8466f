package rc4812.android.classicmasterthinker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.board.sprite.PanelSprite;
import app.mastermind.MastermindGame;
import mastermind.board.BoardView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import pieces.Piece;

/** Two players from MainActivity: the code maker sets the code, the guesser plays, the maker scores. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TwoPlayerGameTest {
    private Player p;

    @After
    public void tearDown() {
        if (p != null) p.controller.pause().stop().destroy();
    }

    private BoardView b() {
        return p.board();
    }

    private MastermindGame g() {
        return p.game().game;
    }

    /** Settings (button 90), option 79 and the given ones, New game: the code panel opens. */
    private void startTwoPlayers(int... options) {
        p = Player.start();
        p.tap(b().codigo.buttons[0]);
        p.frames(600);
        p.tap(b().settings.menu.findItem(79));
        for (int option : options) p.tap(b().settings.menu.findItem(option));
        p.tap(b().settings.menu.newButton);
        p.frames(600);
    }

    /** The candidate with this colour value. */
    private Piece candidate(int value) {
        return b().pegs.rows[g().candidatePool.indexOf(value)].pieces.tiles[0];
    }

    private Piece slot(int i) {
        return b().codigo.pieces.tiles[i];
    }

    private void dragOff(Piece piece) {
        p.drag(piece, 10, b().getHeight() - 10);
    }

    private void setCode(int... code) {
        for (int i = 0; i < code.length; i++) p.drag(candidate(code[i]), slot(i));
        p.tap(b().codigo.okButton);
        p.frames(300);
    }

    /** The guesser fills the current row and presses OK: the hint popup opens. */
    private PanelSprite guess(int... colours) {
        Piece[] row = b().tablero.rows[g().currentRow].pieces.tiles;
        for (int i = 0; i < colours.length; i++) p.drag(candidate(colours[i]), row[i]);
        p.frames(300);
        p.tap(b().okPanel.iconSprite);
        return b().pistasOK;
    }

    /** The code maker drags black then white pegs into the popup's holes and confirms with 110. */
    private void score(int blacks, int whites) {
        PanelSprite ps = b().pistasOK;
        for (int i = 0; i < blacks + whites; i++) {
            p.drag((i < blacks ? ps.blackPegSprite : ps.whitePegSprite).tiles[0], ps.labelSprite.tiles[i]);
        }
        p.tap(ps.buttonSprite);
    }

    /** The bitmap the piece draws. */
    private Bitmap bitmapOf(Piece piece) {
        return p.game().getTileBitmap(piece.cell.index, piece.index, piece.parentId, false);
    }

    private String snackbarText() {
        p.idle();
        StringBuilder text = new StringBuilder();
        collect(p.controller.get().findViewById(android.R.id.content), text);
        return text.toString();
    }

    private static void collect(View v, StringBuilder text) {
        if (v instanceof TextView) text.append(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text);
        }
    }

    @Test
    public void codeMakerEntersTheCodeAndCheckButtonValidatesIt() {
        startTwoPlayers();
        MastermindGame g = g();
        assertTrue(g.isTwoPlayer() && g.isSettingCode() && b().codigo.state.ready);
        assertArrayEquals(new int[4], g.secret);
        // 99 was made while the menu had slid the board aside: it still sits right of the code
        assertTrue(b().codigo.okButton.getX() > slot(3).getX());

        // tap a candidate then a slot; drag one in; move it to another slot; drag one off
        p.tap(candidate(1));
        p.tap(slot(0));
        p.drag(candidate(3), slot(1));
        assertArrayEquals(new int[] {1, 3, 0, 0}, g.secret);
        p.drag(slot(1), slot(2));
        assertArrayEquals(new int[] {1, 0, 3, 0}, g.secret);
        dragOff(slot(0));
        assertArrayEquals(new int[] {0, 0, 3, 0}, g.secret);

        // refused: one empty hole, then repeated pegs (settings allow neither)
        String[] lines = p.controller.get().getResources().getStringArray(R.array.mensaje_codigo_incorrecto);
        String hole = p.controller.get().getString(R.string.hueco_vacio);
        p.drag(candidate(1), slot(0));
        p.drag(candidate(2), slot(1));
        p.tap(b().codigo.okButton);
        p.frames(300);
        assertEquals(lines[0] + "\n" + lines[1] + "\n" + hole + "\n" + lines[3], snackbarText());
        p.drag(candidate(1), slot(3));
        p.tap(b().codigo.okButton);
        p.frames(300);
        assertEquals(lines[0] + "\n" + lines[1] + "\n" + lines[2] + "\n" + lines[3], snackbarText());
        assertTrue(g.isSettingCode() && b().codigo.state.ready);

        // valid: the code hides and the guessing starts
        dragOff(slot(3));
        p.drag(candidate(4), slot(3));
        p.tap(b().codigo.okButton);
        p.frames(300);
        g = g();
        assertArrayEquals(new int[] {1, 2, 3, 4}, g.secret);
        assertFalse(g.isSettingCode() || g.isScoring() || b().codigo.state.ready);
        assertNotNull(p.game().pegBitmaps.codeImage);
        assertSame(p.game().pegBitmaps.codeImage, bitmapOf(slot(0)));
        assertTrue(b().tablero.active && b().tablero.rows[0].active);
    }

    @Test
    public void settingsThatAllowRepeatsAndBlanksAcceptSuchACode() {
        startTwoPlayers(70, 72);
        p.drag(candidate(1), slot(0));
        p.drag(candidate(1), slot(1));
        p.drag(candidate(2), slot(3));
        p.tap(b().codigo.okButton);
        p.frames(300);
        assertArrayEquals(new int[] {1, 1, 0, 2}, g().secret);
        assertFalse(g().isSettingCode());
    }

    @Test
    public void guessIsScoredByHandInTheHintPopup() {
        startTwoPlayers();
        setCode(1, 2, 3, 4);
        MastermindGame g = g();
        PanelSprite ps = guess(1, 3, 5, 6);
        assertTrue(ps != null && !ps.hidden && g.isScoring());
        assertFalse(b().tablero.rows[0].active);

        // black and white pegs go into the holes; one dragged off is removed
        p.drag(ps.blackPegSprite.tiles[0], ps.labelSprite.tiles[0]);
        p.drag(ps.whitePegSprite.tiles[0], ps.labelSprite.tiles[1]);
        p.drag(ps.whitePegSprite.tiles[0], ps.labelSprite.tiles[2]);
        p.drag(ps.whitePegSprite.tiles[0], ps.labelSprite.tiles[0]); // filled hole: refused
        assertArrayEquals(new int[] {13, 12, 12, 0}, g.feedback[0]);
        dragOff(ps.labelSprite.tiles[2]);
        assertArrayEquals(new int[] {13, 12, 0, 0}, g.feedback[0]);

        // button 111 shows the code, pressed again hides it
        float cx = Player.centerX(ps.codeSprite), cy = Player.centerY(ps.codeSprite);
        p.touch(MotionEvent.ACTION_DOWN, cx, cy);
        p.touch(MotionEvent.ACTION_UP, cx, cy);
        p.frames(600);
        assertTrue(g.isCodeShown());
        assertNotNull(p.game().pegBitmaps.getCachedBitmap(1));
        assertSame(p.game().pegBitmaps.getCachedBitmap(1), bitmapOf(ps.titleSprite.tiles[0]));
        assertFalse(b().codigo.coverShown);
        p.tap(ps.codeSprite);
        p.frames(600);
        assertFalse(g.isCodeShown());
        assertTrue(b().codigo.coverShown);

        // 110: the hints show in the hint panel, the next row opens
        p.tap(ps.buttonSprite);
        assertTrue(ps.hidden);
        assertFalse(g.isScoring() || g.isRowEvaluated());
        assertEquals(1, g.currentRow);
        assertArrayEquals(new int[] {13, 12, 0, 0}, g.feedback[0]);
        Piece[] hints = b().pistas.rows[0].pieces.tiles;
        assertNotNull(bitmapOf(hints[0]));
        assertSame(p.game().pegBitmaps.getCachedBitmap(13), bitmapOf(hints[0]));
        assertSame(p.game().pegBitmaps.getCachedBitmap(12), bitmapOf(hints[1]));
        assertTrue(b().tablero.rows[1].active);

        // once the code is accepted, 99 is gone: tapping its place changes nothing
        assertTrue(b().codigo.okButton.hidden);
        p.tap(b().codigo.okButton);
        p.frames(300);
        assertArrayEquals(new int[] {1, 2, 3, 4}, g().secret);
        assertEquals(1, g().currentRow);

        // New game mid-round: the shield lifts off the slots for the new code
        p.tap(b().codigo.buttons[1]);
        p.frames(600);
        assertTrue(g().isSettingCode() && !b().codigo.coverShown && b().codeCover.finished);
    }

    @Test
    public void roundEndsOnAllBlackOnTheCodeAndOnTheLastRowAndNewGameRestarts() {
        startTwoPlayers();
        setCode(1, 2, 3, 4);
        guess(1, 2, 3, 5);
        score(4, 0);
        assertTrue(g().isRowEvaluated());
        assertEquals(0, g().rowResult);
        assertEquals(0, g().currentRow);

        // New game: board cleared, the code panel open again
        p.tap(b().codigo.buttons[1]);
        MastermindGame g = g();
        assertTrue(g.isSettingCode() && b().codigo.state.ready);
        assertArrayEquals(new int[4], g.secret);
        assertArrayEquals(new int[4], g.guesses[0]);
        assertArrayEquals(new int[4], g.feedback[0]);
        assertEquals(-1, g.rowResult);

        setCode(4, 3, 2, 1);
        guess(4, 3, 2, 1);
        score(0, 1);
        assertEquals(1, g().rowResult);

        p.tap(b().codigo.buttons[1]);
        setCode(1, 2, 3, 4);
        int rows = g().getMaxRows();
        for (int r = 0; r < rows; r++) {
            assertFalse(g().isRowEvaluated());
            guess(5, 6, 1, 2);
            score(0, 2);
        }
        assertTrue(g().isRowEvaluated());
        assertEquals(0, g().rowResult);
        assertEquals(rows - 1, g().currentRow);
    }
}
