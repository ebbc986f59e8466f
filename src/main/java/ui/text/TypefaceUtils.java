package ui.text;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;

import androidx.core.math.MathUtils;

/** Material 1.9's TypefaceUtils weight step, which Material 1.2.1 lacks. */
final class TypefaceUtils {
    private TypefaceUtils() {}

    /** Returns the typeface with the user's font weight adjustment (API 31+) added, or null if none applies. */
    static Typeface maybeCopyWithFontWeightAdjustment(Configuration configuration, Typeface typeface) {
        if (Build.VERSION.SDK_INT >= 31 && typeface != null && configuration.fontWeightAdjustment != 0
                && configuration.fontWeightAdjustment != Configuration.FONT_WEIGHT_ADJUSTMENT_UNDEFINED) {
            int weight = MathUtils.clamp(typeface.getWeight() + configuration.fontWeightAdjustment, 1, 1000);
            return Typeface.create(typeface, weight, typeface.isItalic());
        }
        return null;
    }
}
