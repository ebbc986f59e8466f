/*
 * Bridges the support library's font callback to Material's. When a font load ends, it writes the
 * styled typeface into the shared TextAppearance, marks the font resolved and passes the outcome
 * to the wrapped callback.
 */
package ui.text;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.resources.TextAppearanceFontCallback;

/** Settles a TextAppearance's font when an asynchronous font load ends, then reports it. */
final class FontFetchCallback extends ResourcesCompat.FontCallback {
    private final TextAppearance appearance;
    private final TextAppearanceFontCallback callback;

    FontFetchCallback(TextAppearance appearance, TextAppearanceFontCallback callback) {
        this.appearance = appearance;
        this.callback = callback;
    }

    @Override
    public void onFontRetrieved(Typeface typeface) {
        // The fetched typeface is restyled with the appearance's textStyle before it is stored and
        // reported.
        appearance.typeface = Typeface.create(typeface, appearance.textStyle);
        appearance.fontResolved = true;
        // false tells the receiver that the font arrived asynchronously.
        callback.onFontRetrieved(appearance.typeface, false);
    }

    @Override
    public void onFontRetrievalFailed(int reason) {
        // The font is marked resolved on failure too, so the appearance counts as settled either
        // way.
        appearance.fontResolved = true;
        callback.onFontRetrievalFailed(reason);
    }
}
