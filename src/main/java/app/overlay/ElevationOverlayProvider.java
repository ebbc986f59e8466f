package app.overlay;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.core.graphics.a_2;

import rc4812.android.classicmasterthinker.R;
import theme.ThemeAttributes;

public class ElevationOverlayProvider {

    /**
     * round(255 * 0.02) = round(5.1) = 5, passed to a_2.d with the accent color at line 48.
     */
    public static final int ELEVATION_SCALE = (int) Math.round(255 * 0.02D);

    public final boolean overlayEnabled;
    public final int overlayColor;
    public final int accentColor;
    public final int surfaceColor;
    public final float density;

    public ElevationOverlayProvider(@NonNull Context context) {
        this.overlayEnabled = ThemeAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        this.overlayColor = android.support.v4.media.session.a_2.s(context, R.attr.elevationOverlayColor, 0);
        this.accentColor = android.support.v4.media.session.a_2.s(context, R.attr.elevationOverlayAccentColor, 0);
        this.surfaceColor = android.support.v4.media.session.a_2.s(context, R.attr.colorSurface, 0);
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public final int applyElevationOverlay(int color, float elevationDips) {
        // Only colors equal to surfaceColor after a_2.d(color, 255) get an overlay. Any other
        // color, or any color when the theme disables overlays, comes back unchanged.
        if (!overlayEnabled || a_2.d(color, 255) != surfaceColor) {
            return color;
        }

        float overlayAlphaPercent;
        // A non-positive density would divide by zero or flip the sign, so both guards give a zero
        // overlay.
        if (this.density <= 0 || elevationDips <= 0F) {
            overlayAlphaPercent = 0F;
        } else {
            // Overlay alpha grows with the logarithm of the elevation in dp, capped at fully opaque.
            overlayAlphaPercent = Math.min(((float) Math.log1p(elevationDips / density) * 4.5F + 2.0F) / 100.0F, 1.0F);
        }

        // Kept so the caller's alpha can be passed back through a_2.d at the end.
        int originalAlpha = Color.alpha(color);
        color = android.support.v4.media.session.a_2.M(a_2.d(color, 255), overlayAlphaPercent, overlayColor);

        // The accent layer is skipped at zero elevation and when the accent attribute resolved to
        // 0.
        if (overlayAlphaPercent > 0.0F && accentColor != Color.TRANSPARENT) {
            color = a_2.b(a_2.d(accentColor, ELEVATION_SCALE), color);
        }
        color = a_2.d(color, originalAlpha);
        return color;
    }
}
