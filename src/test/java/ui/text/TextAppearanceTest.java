/*
 * Builds a TextAppearance from the app's label style and checks that updateDrawState fills a
 * TextPaint with its typeface, bold style, 18 sp size, colour and letter spacing. The font
 * callback must report success synchronously and hand over the same typeface the appearance holds,
 * and a failure callback fails the test.
 */
package ui.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;

import com.google.android.material.resources.TextAppearanceFontCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rc4812.android.classicmasterthinker.R;

@RunWith(RobolectricTestRunner.class)
public class TextAppearanceTest {
    @Test
    public void styleIsAppliedToPaintWithFallbackFont() {
        Context context = RuntimeEnvironment.getApplication();
        TextAppearance appearance = new TextAppearance(context, R.style.TextAppearance_Library_Label);
        TextPaint paint = new TextPaint();
        // A one-element array, so the anonymous callback can store the typeface it receives.
        Typeface[] retrieved = new Typeface[1];
        appearance.updateDrawState(context, paint, new TextAppearanceFontCallback() {
            @Override
            public void onFontRetrieved(Typeface typeface, boolean synchronous) {
                assertTrue(synchronous);
                retrieved[0] = typeface;
            }

            @Override
            public void onFontRetrievalFailed(int reason) {
                fail("reason " + reason);
            }
        });
        // No font resource: the family name gives the fallback typeface, settled at once, in bold.
        assertSame(appearance.typeface, retrieved[0]);
        assertSame(retrieved[0], paint.getTypeface());
        assertEquals(Typeface.BOLD, paint.getTypeface().getStyle());
        // 18 sp is converted with the context's display metrics, so the expected size follows the
        // density and font scale of the test run.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, context.getResources().getDisplayMetrics());
        assertEquals(size, paint.getTextSize(), 0.01f);
        assertEquals(0xFF336699, paint.getColor());
        // Letter spacing is read in ems, as TextPaint stores it.
        assertEquals(0.05f, paint.getLetterSpacing(), 1e-6f);
    }
}
