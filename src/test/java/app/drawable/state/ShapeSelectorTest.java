/*
 * Checks a shape selector built from a theme array entry: it has two states, reports itself
 * stateful and resolves to its stateless item. It also checks that a corner-size StateMap inflated
 * from an XML resource answers per state. It runs under Robolectric, so real resources and display
 * metrics are used.
 */
package app.drawable.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.RelativeCornerSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import rc4812.android.classicmasterthinker.R;

@RunWith(RobolectricTestRunner.class)
public class ShapeSelectorTest {
    @Test
    public void selectorXmlIsParsedResolvedAndQueriedByState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Expected absolute sizes are in pixels, so 8dp is scaled by the density; at density 1.0
        // this is 8f, at 2.0 it is 16f.
        float eightDp = 8 * context.getResources().getDisplayMetrics().density;
        TypedArray holder = context.getResources().obtainTypedArray(R.array.library_shape_selectors);
        ShapeSelector selector = ShapeSelector.fromAttributes(context, holder, 0);
        // The typed array is recycled straight after fromAttributes, so the assertions below need
        // the selector to hold nothing still read from it.
        holder.recycle();
        assertEquals(2, selector.stateCount);
        assertTrue(selector.isStateful());
        assertEquals(new RelativeCornerSize(0.5f), selector.shapes[0].getTopLeftCornerSize());
        // The item without states is the default; with no corner tables resolve() gives it as is.
        assertSame(selector.shapes[1], selector.resolve());
        assertEquals(new AbsoluteCornerSize(eightDp), selector.resolve().getBottomRightCornerSize());

        StateMap corners = new StateMap();
        XmlResourceParser parser = context.getResources().getXml(R.xml.library_corner_selector);
        // Skips the document start so the parser sits on the root element before inflate is
        // called.
        while (parser.next() != XmlPullParser.START_TAG) {}
        corners.inflate(context, parser, Xml.asAttributeSet(parser), context.getTheme());
        // A pressed state picks the relative 50% corner; an enabled-only state gets the 8dp entry.
        assertEquals(new RelativeCornerSize(0.5f), corners.valueFor(new int[] {android.R.attr.state_pressed}));
        assertEquals(new AbsoluteCornerSize(eightDp), corners.valueFor(new int[] {android.R.attr.state_enabled}));
    }
}
