/*
 * Checks ElevationOverlayProvider against Material's own provider under a theme with elevation
 * overlays. At elevation 8 the surface colour gets the same overlay plus an accent composited at
 * alpha 5. At elevation 0, or for a colour other than the surface, the colour is returned
 * unchanged.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

import androidx.core.graphics.ColorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rc4812.android.classicmasterthinker.R;

@RunWith(RobolectricTestRunner.class)
public class ElevationOverlayProviderTest {
    @Test
    public void surfaceColorIsOverlaidForElevation() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Library_ElevationOverlay);
        ElevationOverlayProvider provider = new ElevationOverlayProvider(context);
        int surface = provider.surfaceColor;
        // Material 1.2.1's own provider has the same overlay but no accent step (accent at alpha 5).
        int overlaid = new com.google.android.material.elevation.ElevationOverlayProvider(context).compositeOverlayIfNeeded(surface, 8f);
        // The theme must actually produce an overlay, or the comparison below would prove nothing.
        assertNotEquals(surface, overlaid);
        // The expected colour composites the accent over the colour that is already overlaid.
        int accented = ColorUtils.compositeColors(ColorUtils.setAlphaComponent(0xFFBB86FC, 5), overlaid);
        assertEquals(accented, provider.applyElevationOverlay(surface, 8f));
        assertEquals(surface, provider.applyElevationOverlay(surface, 0f));
        assertEquals(Color.RED, provider.applyElevationOverlay(Color.RED, 8f));
    }
}
