package app.overlay;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

import rc4812.android.classicmasterthinker.R;

public class ElevationOverlayProvider {

    /**
     * round(255 * 0.02) = round(5.1) = 5, the alpha given to the accent color.
     */
    public static final int ELEVATION_SCALE = (int) Math.round(255 * 0.02D);

    public final boolean overlayEnabled;
    public final int overlayColor;
    public final int accentColor;
    public final int surfaceColor;
    public final float density;

    public ElevationOverlayProvider(@NonNull Context context) {
        this.overlayEnabled = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        this.overlayColor = MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
        this.accentColor = MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, 0);
        this.surfaceColor = MaterialColors.getColor(context, R.attr.colorSurface, 0);
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public final int applyElevationOverlay(int color, float elevationDips) {
        // Only colors equal to surfaceColor once made opaque get an overlay. Any other
        // color, or any color when the theme disables overlays, comes back unchanged.
        if (!overlayEnabled || ColorUtils.setAlphaComponent(color, 255) != surfaceColor) {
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

        // Kept so the caller's alpha can be restored at the end.
        int originalAlpha = Color.alpha(color);
        color = MaterialColors.layer(ColorUtils.setAlphaComponent(color, 255), overlayColor, overlayAlphaPercent);

        // The accent layer is skipped at zero elevation and when the accent attribute resolved to
        // 0.
        if (overlayAlphaPercent > 0.0F && accentColor != Color.TRANSPARENT) {
            color = ColorUtils.compositeColors(ColorUtils.setAlphaComponent(accentColor, ELEVATION_SCALE), color);
        }
        color = ColorUtils.setAlphaComponent(color, originalAlpha);
        return color;
    }
}
