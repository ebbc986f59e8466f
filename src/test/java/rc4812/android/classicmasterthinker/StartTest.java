/*
 * Launches MainActivity under Robolectric with native graphics, draws the board held by the
 * GameController singleton into a bitmap, and writes it to target/board.png. It then checks that
 * the image is not a single colour and that the separator under the title is centred. reset()
 * first clears the GameController and TouchHandler singletons, so no instance left by another test
 * is read.
 */
package rc4812.android.classicmasterthinker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import app.game.GameController;
import app.game.TouchHandler;
import java.io.File;
import java.io.FileOutputStream;
import mastermind.board.BoardView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start command: launches MainActivity, then draws the board's frame to target/board.png. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Before
    public void reset() {
        GameController.clearInstance();
        TouchHandler.clearInstance();
    }

    @Test
    public void startsAndDrawsTheBoard() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        BoardView board = GameController.getInstance().panels;
        // If the view has not been laid out, a 720 by 1280 frame is used, which is 360 by 640 dp
        // at the 2x xhdpi density.
        int w = board.getWidth() > 0 ? board.getWidth() : 720;
        int h = board.getHeight() > 0 ? board.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        board.drawFrame(new Canvas(bitmap));

        // Resolved against the working directory, with the parent folder created if it is missing.
        File out = new File("target/board.png").getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Board written to " + out);

        boolean varied = false;
        int first = bitmap.getPixel(0, 0);
        // Samples every fourth pixel in each direction against the top-left pixel; a single
        // different sample is enough and stops both loops.
        for (int y = 0; y < h && !varied; y += 4) {
            for (int x = 0; x < w && !varied; x += 4) {
                varied = bitmap.getPixel(x, y) != first;
            }
        }
        assertTrue("the board image is all one colour", varied);
        // the separator under the title is centred on the board
        assertEquals(board.plantilla.getWidth(),
                2 * board.plantilla.bitmapOffset[0] + board.plantilla.separatorBitmap.getWidth(), 1);
    }
}
