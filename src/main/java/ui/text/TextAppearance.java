/*
 * Reads a text appearance style into fields for size, colors, font, shadow, letter spacing and
 * font variation settings, then applies them to a TextPaint. The typeface is found in stages.
 * loadFontSync tries the font cache and then the system family named in the font XML.
 * resolveTypeface falls back to a named or generic family. fetchFontAsync asks ResourcesCompat to
 * load the font resource and reports through a callback. fontResolved and xmlChecked keep the XML
 * lookup to one run and stop a fetch that threw from being retried. updateMeasureState and
 * updateDrawState are the entry points that tie these to applyToPaint.
 */
package ui.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.Log;
import android.util.Xml;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.content.res.ResourcesCompat.FontCallback;
import androidx.core.graphics.TypefaceCompat;

import com.google.android.material.resources.MaterialResources;
import com.google.android.material.resources.TextAppearanceFontCallback;

import rc4812.android.classicmasterthinker.R;

public final class TextAppearance {
    public final float shadowDx;
    public final float shadowDy;
    public final float shadowRadius;
    public final int textStyle;
    public final String fontFamilyName;
    /**
     * Read with a default of 1; resolveTypeface maps 1, 2 and 3 to sans serif, serif and
     * monospace, and any other value to the default typeface.
     */
    public final int typefaceFamily;
    /**
     * 0 means no font resource, and both loading paths then have nothing to load.
     */
    public final int fontResourceId;
    public final ColorStateList textColor;
    public final ColorStateList shadowColor;
    public final boolean hasLetterSpacing;
    public final float letterSpacing;
    public float textSize;
    public Typeface typeface;
    /**
     * Once set, loadFontSync returns true at once and fetchFontAsync hands the current typeface to
     * its callback straight away.
     */
    public boolean fontResolved;
    /**
     * Makes the font XML scan in loadFontSync run at most once per instance.
     */
    public boolean xmlChecked;
    public String fontVariationSettings;

    public TextAppearance(Context context, int styleResId) {
        TypedArray array = context.obtainStyledAttributes(styleResId, R.styleable.TextAppearance);
        textSize = array.getDimension(0, 0.0f);
        textColor = MaterialResources.getColorStateList(context, array, 3);
        MaterialResources.getColorStateList(context, array, 4);
        MaterialResources.getColorStateList(context, array, 5);
        textStyle = array.getInt(2, 0);
        typefaceFamily = array.getInt(1, 1);
        // Index 12 wins over 10 when present, and the same index supplies both the resource id and
        // the family name.
        int fontNameId = array.hasValue(12) ? 12 : 10;
        fontResourceId = array.getResourceId(fontNameId, 0);
        fontFamilyName = array.getString(fontNameId);
        array.getBoolean(14, false);
        shadowColor = MaterialResources.getColorStateList(context, array, 6);
        shadowDx = array.getFloat(7, 0.0f);
        shadowDy = array.getFloat(8, 0.0f);
        shadowRadius = array.getFloat(9, 0.0f);
        array.recycle();

        TypedArray spacingArray = context.obtainStyledAttributes(styleResId, R.styleable.TextAppearanceExtras);
        hasLetterSpacing = spacingArray.hasValue(0);
        letterSpacing = spacingArray.getFloat(0, 0.0f);
        if (Build.VERSION.SDK_INT >= 26) {
            // Read only on API 26 or later, which is also the only case where applyToPaint sets
            // it; otherwise it stays null.
            fontVariationSettings = spacingArray.getString(spacingArray.hasValue(3) ? 3 : 1);
        }
        spacingArray.recycle();
    }

    /**
     * Fills typeface only while it is null: first from the family name, then from the generic
     * family, each time with textStyle. A typeface already loaded is kept.
     */
    public final void resolveTypeface() {
        if (typeface == null) {
            String familyName = fontFamilyName;
            if (familyName != null) {
                typeface = Typeface.create(familyName, textStyle);
            }
        }
        if (typeface == null) {
            switch (typefaceFamily) {
                case 1:
                    typeface = Typeface.SANS_SERIF;
                    break;
                case 2:
                    typeface = Typeface.SERIF;
                    break;
                case 3:
                    typeface = Typeface.MONOSPACE;
                    break;
                default:
                    typeface = Typeface.DEFAULT;
                    break;
            }
            typeface = Typeface.create(typeface, textStyle);
        }
    }

    public final void fetchFontAsync(Context context, TextAppearanceFontCallback callback) {
        // A fallback typeface is in place before any callback. With no font resource, or once
        // resolved, the callback gets it at once. A restricted context fails through the font
        // callback with -4, and exceptions end the attempt with 1 or -3.
        if (!loadFontSync(context)) resolveTypeface();

        int fontResId = fontResourceId;
        if (fontResId == 0) {
            fontResolved = true;
        }

        if (fontResolved) {
            callback.onFontRetrieved(typeface, true);
            return;
        }

        try {
            FontCallback fontCallback = new FontFetchCallback(this, callback);
            if (context.isRestricted()) {
                fontCallback.callbackFailAsync(-4, null);
                return;
            }
            ResourcesCompat.getFont(
                    context,
                    fontResId,
                    fontCallback,
                    null);
        } catch (Resources.NotFoundException unused) {
            fontResolved = true;
            callback.onFontRetrievalFailed(1);
        } catch (Exception e) {
            Log.d("TextAppearance", "Error loading font " + fontFamilyName, e);
            fontResolved = true;
            callback.onFontRetrievalFailed(-3);
        }
    }

    /**
     * Returns true once typeface holds the resource's font. It checks, in order, whether the font
     * is already resolved, whether there is no resource (then false), the TypefaceCompat cache,
     * and the system family named in the font XML. A restricted context skips the cache.
     */
    public final boolean loadFontSync(Context context) {
        if (fontResolved) {
            return true;
        }

        int fontResId = fontResourceId;
        if (fontResId == 0) {
            return false;
        }

        Typeface loadedTypeface = context.isRestricted()
                ? null
                : TypefaceCompat.findFromCache(context.getResources(), fontResId, 0);
        if (loadedTypeface != null) {
            typeface = loadedTypeface;
            fontResolved = true;
            return true;
        }

        if (!xmlChecked) {
            xmlChecked = true;
            // Falls back to the family name declared in the font resource's XML.
            Resources resources = context.getResources();
            String familyName = null;
            if (fontResId != 0 && resources.getResourceTypeName(fontResId).equals("font")) {
                try (XmlResourceParser xml = resources.getXml(fontResId)) {
                    while (true) {
                        // In XmlPullParser, 1 is END_DOCUMENT and 2 is START_TAG, so the scan
                        // stops at the end of the file or at the first font-family tag.
                        if (xml.getEventType() == 1) {
                            break;
                        }
                        if (xml.getEventType() == 2) {
                            if ("font-family".equals(xml.getName())) {
                                TypedArray attributes = resources.obtainAttributes(Xml.asAttributeSet(xml), R.styleable.FontFamilyExtras);
                                familyName = attributes.getString(R.styleable.FontFamilyExtras_fontProviderSystemFontFamily);
                                attributes.recycle();
                                break;
                            }
                        }
                        xml.next();
                    }
                } catch (Throwable ignored) {}
            }
            if (familyName != null) {
                Typeface familyTypeface = Typeface.create(familyName, 0);
                // A name that only yields Typeface.DEFAULT counts as not found, so the result
                // stays false and a later fetch can still run.
                loadedTypeface = familyTypeface != Typeface.DEFAULT
                        ? Typeface.create(familyTypeface, textStyle)
                        : null;
            } else {
                loadedTypeface = null;
            }
        } else {
            loadedTypeface = null;
        }

        if (loadedTypeface != null) {
            typeface = loadedTypeface;
            fontResolved = true;
            return true;
        }
        return false;
    }

    public final void updateDrawState(Context context, TextPaint textPaint, TextAppearanceFontCallback callback) {
        // Colors are then taken for the paint's current drawableState: opaque black when there is
        // no text color, and 0 (fully transparent) when there is no shadow color.
        updateMeasureState(context, textPaint, callback);

        ColorStateList colorStateList = textColor;
        int textColor = colorStateList != null
                ? colorStateList.getColorForState(textPaint.drawableState, colorStateList.getDefaultColor())
                : -16777216;
        textPaint.setColor(textColor);

        ColorStateList colorStateList2 = shadowColor;
        textPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy,
                colorStateList2 != null
                        ? colorStateList2.getColorForState(textPaint.drawableState, colorStateList2.getDefaultColor())
                        : 0);
    }

    public final void updateMeasureState(Context context, TextPaint textPaint, TextAppearanceFontCallback callback) {
        // Until the font is loaded, the paint gets the fallback typeface now, and a
        // PaintFontCallback lets the fetch update it later.
        if (!loadFontSync(context) || !fontResolved || typeface == null) {
            resolveTypeface();
            applyToPaint(context, textPaint, typeface);
            fetchFontAsync(context, new PaintFontCallback(this, context, textPaint, callback));
        } else {
            applyToPaint(context, textPaint, typeface);
        }
    }

    public final void applyToPaint(Context context, TextPaint textPaint, Typeface typeface) {
        // The weight adjustment depends on the resource configuration; a null result keeps the
        // typeface as given.
        Typeface adjusted = TypefaceUtils.maybeCopyWithFontWeightAdjustment(context.getResources().getConfiguration(), typeface);
        if (adjusted != null) {
            typeface = adjusted;
        }
        textPaint.setTypeface(typeface);

        // Simulates the requested style bits the typeface itself lacks.
        int style = textStyle & ~typeface.getStyle();
        // For example, textStyle 3 on a plain typeface gives fake bold and a skew of -0.25, while
        // on a bold typeface only the skew is applied.
        boolean bold = (style & 1) != 0;
        boolean skew = (style & 2) != 0;
        textPaint.setFakeBoldText(bold);
        textPaint.setTextSkewX(skew ? -0.25f : 0.0f);

        textPaint.setTextSize(textSize);
        if (Build.VERSION.SDK_INT >= 26) {
            textPaint.setFontVariationSettings(fontVariationSettings);
        }

        // Spacing is set only when the style gave one, so otherwise the paint keeps its earlier
        // spacing.
        if (hasLetterSpacing) {
            textPaint.setLetterSpacing(letterSpacing);
        }
    }
}
