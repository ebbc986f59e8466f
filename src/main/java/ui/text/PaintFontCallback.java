/*
 * Wraps a Material font callback for one TextPaint. A retrieved typeface is first applied to that
 * paint through the TextAppearance, using the given context, and then passed to the wrapped
 * callback with its synchronous flag unchanged. A failure leaves the paint untouched and is
 * forwarded as is.
 */
package ui.text;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearanceFontCallback;

/** Applies a retrieved font to the paint it was fetched for, then passes the result on. */
final class PaintFontCallback extends TextAppearanceFontCallback {
    private final TextAppearance appearance;
    private final Context context;
    private final TextPaint paint;
    private final TextAppearanceFontCallback callback;

    PaintFontCallback(TextAppearance appearance, Context context, TextPaint paint, TextAppearanceFontCallback callback) {
        this.appearance = appearance;
        this.context = context;
        this.paint = paint;
        this.callback = callback;
    }

    @Override
    public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
        // The paint is updated first, so it already carries the typeface when the wrapped callback
        // runs.
        appearance.applyToPaint(context, paint, typeface);
        callback.onFontRetrieved(typeface, fontResolvedSynchronously);
    }

    @Override
    public void onFontRetrievalFailed(int reason) {
        callback.onFontRetrievalFailed(reason);
    }
}
