package app.pegs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import app.game.GameController;
import app.mastermind.MastermindGame;
import widget.LabelFormatter;
import rc4812.android.classicmasterthinker.R;

/**
 * Peg/sprite bitmap builder and cache manager.  Builds the peg images,
 * board-spec frames, escudo artwork, and the peg caches consumed by the
 * renderers.
 */
public final class PegBitmaps {

    public final GameController host;
    public final BitmapHelper bitmapHelper;

    // ============================================================
    // SPEC TEMPLATE CONSTANTS
    // ============================================================

    // --- Pegs ---

    // Spec for 1-peg layout
    public final PegLayout h1Layout;

    // Spec for 3-peg layout
    public final PegLayout h3Layout;

    // Spec for the hint pegs of the 3-peg layout
    public final PegLayout h3TracksLayout;

    // Spec for 4-peg layout
    public final PegLayout h4Layout;

    // Spec for the hint pegs of the 4-peg layout
    public final PegLayout h4TracksLayout;

    // Spec for 5-peg layout
    public final PegLayout h5Layout;

    // Spec for 6-peg layout
    public final PegLayout h6Layout;

    // Spec for the hint pegs of the 6-peg layout
    public final PegLayout h6TracksLayout;

    // Spec for escudo (shield icon)
    public final FrameSpec escudoSpec;

    // Spec for Google Play badge
    public final FrameSpec playBadgeSpec;

    // ============================================================
    // RUNTIME STATE
    // ============================================================

    public volatile PegSpec tempSpec;

    /** First slot peg image. */
    public volatile Bitmap firstSlot;

    /** Second slot peg image. */
    public volatile Bitmap secondSlot;

    // --- Peg images and spec ---

    public volatile PegSpec previousSpec;

    /**
     * Its pegSize sizes primaryCache and secondaryCache in rebuildCaches.
     */
    public volatile PegSpec lastSpec;

    /** Third slot peg image. */
    public volatile Bitmap thirdSlot;

    /** First plain slot. */
    public volatile Bitmap firstPlainSlot;

    /** Second plain slot. */
    public volatile Bitmap secondPlainSlot;

    /** Cached image of the secret-code button. */
    public volatile Bitmap codeImage;

    /** Cached frame. */
    public volatile Frame cachedFrame;

    // --- Peg name/color pairs ---

    public final ArrayList pegList;

    /** Extra peg, added to every cache that lacks it. */
    public final PegDef extraPeg;

    // --- Peg maps (lazy-initialized) ---

    public volatile ConcurrentHashMap pegCache = null;
    /**
     * Built at lastSpec's peg size, with secondaryCache at 84% of it. Both stay null until the
     * first rebuild.
     */
    public volatile ConcurrentHashMap primaryCache = null;
    public volatile ConcurrentHashMap secondaryCache = null;

    public volatile PegSpec pendingSpec;

    /**
     * Its pegSize sizes pegCache and codeImage.
     */
    public volatile PegSpec currentSpec;

    public PegBitmaps(GameController host) {
        this.host = host;
        this.bitmapHelper = host.bitmapHelper;

        // --- Pegs ---

        h1Layout = new PegLayout();
        // buildSpec reads the artwork width at reference height 189, the hole size in the same
        // units, and the peg centres (x, y) in those units. A width of 189 here makes a 1-peg spec
        // square.
        h1Layout.drawable = R.drawable.h1;
        h1Layout.width = 189;
        h1Layout.holeSize = 98;
        h1Layout.pegCount = 1;
        h1Layout.holes = new PointF[]{
                new PointF(98, 92),
        };

        h3Layout = new PegLayout();
        h3Layout.drawable = R.drawable.h3;
        h3Layout.width = 486;
        h3Layout.holeSize = 98;
        h3Layout.pegCount = 3;
        h3Layout.holes = new PointF[]{
                new PointF(97, 92),
                new PointF(242, 92),
                new PointF(388, 92),
        };

        h3TracksLayout = new PegLayout();
        h3TracksLayout.drawable = R.drawable.h3_pistas;
        h3TracksLayout.width = 204;
        h3TracksLayout.holeSize = 50;
        h3TracksLayout.pegCount = 3;
        h3TracksLayout.holes = new PointF[]{
                new PointF(104, 54),
                new PointF(59, 134),
                new PointF(149, 134),
        };

        h4Layout = new PegLayout();
        h4Layout.drawable = R.drawable.h4;
        h4Layout.width = 633;
        h4Layout.holeSize = 98;
        h4Layout.pegCount = 4;
        h4Layout.holes = new PointF[]{
                new PointF(97, 92),
                new PointF(243, 92),
                new PointF(390, 92),
                new PointF(536, 92),
        };

        // Hint pegs in a 2 x 2 grid.
        h4TracksLayout = new PegLayout();
        h4TracksLayout.drawable = R.drawable.h4_pistas;
        h4TracksLayout.width = 189;
        h4TracksLayout.holeSize = 50;
        h4TracksLayout.pegCount = 4;
        h4TracksLayout.holes = new PointF[]{
                new PointF(58, 53),
                new PointF(136, 53),
                new PointF(58, 129),
                new PointF(136, 129),
        };

        h5Layout = new PegLayout();
        h5Layout.drawable = R.drawable.h5;
        h5Layout.width = 769;
        h5Layout.holeSize = 98;
        h5Layout.pegCount = 5;
        h5Layout.holes = new PointF[]{
                new PointF(97, 92),
                new PointF(242, 92),
                new PointF(387, 92),
                new PointF(532, 92),
                new PointF(676, 92),
        };

        h6Layout = new PegLayout();
        h6Layout.drawable = R.drawable.h6;
        h6Layout.width = 921;
        h6Layout.holeSize = 98;
        h6Layout.pegCount = 6;
        h6Layout.holes = new PointF[]{
                new PointF(99, 91),
                new PointF(245, 91),
                new PointF(391, 91),
                new PointF(536, 91),
                new PointF(682, 91),
                new PointF(827, 91),
        };

        // Hint pegs in a zigzag of two rows.
        h6TracksLayout = new PegLayout();
        h6TracksLayout.drawable = R.drawable.h6_pistas;
        h6TracksLayout.width = 486;
        h6TracksLayout.holeSize = 50;
        h6TracksLayout.pegCount = 6;
        h6TracksLayout.holes = new PointF[]{
                new PointF(89, 119),
                new PointF(153, 66),
                new PointF(213, 119),
                new PointF(277, 66),
                new PointF(338, 119),
                new PointF(400, 66),
        };

        // --- Escudo ---

        escudoSpec = new FrameSpec();
        escudoSpec.drawableId = R.drawable.escudo;
        escudoSpec.width = 764;
        escudoSpec.height = 189;
        escudoSpec.bounds = new float[]{73, 8, 690, 132};

        // --- Google Play badge ---

        playBadgeSpec = new FrameSpec();
        playBadgeSpec.drawableId = R.drawable.google_play_badge;
        playBadgeSpec.width = 646;
        playBadgeSpec.height = 250;
        playBadgeSpec.bounds = new float[]{0, 0, 646, 250};

        // ============================================================
        // RUNTIME STATE INIT
        // ============================================================
        pendingSpec = null;
        lastSpec = null;
        previousSpec = null;
        currentSpec = null;

        cachedFrame = null;
        pegList = new ArrayList();

        // colorId 11 lies above the ten colour pegs' ids 1 to 10. The slot indices 12 and 13 in
        // getCachedBitmap lie above it, so those lookups never collide with a peg.
        extraPeg = new PegDef();
        extraPeg.colorId = 11;
        extraPeg.colors = new int[]{
                PegColorIds.extra, // Main peg color
                0xffffffff, // Ring color
                0xff000000 // Center dot color
        };
        extraPeg.letter = "w";
        extraPeg.number = "0";
        extraPeg.numberLabelId = R.string.numero_adicional;
        extraPeg.letterLabelId = R.string.letra_adicional;
        extraPeg.drawableId = R.drawable.peg_gris_extra;
        extraPeg.shapeDrawableId = R.drawable.peg_gris_extra_shape;
        // extraPeg is first in pegList, but every lookup matches colorId, not list position. The
        // ids do not follow list order: green 3 comes before orange 2.
        pegList.add(extraPeg);

        PegDef peg0 = new PegDef();
        peg0.colorId = 1;
        peg0.colors = new int[]{
                PegColorIds.red, // Main peg color
                0xffffffff, // Ring color
                0xff000000 // Center dot color
        };
        peg0.letter = "a";
        peg0.number = "1";
        peg0.numberLabelId = R.string.numero_1;
        peg0.letterLabelId = R.string.letra_A;
        peg0.drawableId = R.drawable.peg_rojo;
        peg0.shapeDrawableId = R.drawable.peg_rojo_shape;
        pegList.add(peg0);

        PegDef peg1 = new PegDef();
        peg1.colorId = 3;
        peg1.colors = new int[]{
                PegColorIds.green,
                0xffffffff, 0xff000000
        };
        peg1.letter = "b";
        peg1.number = "2";
        peg1.numberLabelId = R.string.numero_2;
        peg1.letterLabelId = R.string.letra_B;
        peg1.drawableId = R.drawable.peg_verde;
        peg1.shapeDrawableId = R.drawable.peg_verde_shape;
        pegList.add(peg1);

        PegDef peg2 = new PegDef();
        peg2.colorId = 2;
        peg2.colors = new int[]{
                PegColorIds.orange,
                0xffffffff, 0xff000000
        };
        peg2.letter = "c";
        peg2.number = "3";
        peg2.numberLabelId = R.string.numero_3;
        peg2.letterLabelId = R.string.letra_C;
        peg2.drawableId = R.drawable.peg_naranja;
        peg2.shapeDrawableId = R.drawable.peg_naranja_shape;
        pegList.add(peg2);

        PegDef peg3 = new PegDef();
        peg3.colorId = 4;
        peg3.colors = new int[]{
                PegColorIds.blue,
                0xffffffff, 0xff000000
        };
        peg3.letter = "d";
        peg3.number = "4";
        peg3.numberLabelId = R.string.numero_4;
        peg3.letterLabelId = R.string.letra_D;
        peg3.drawableId = R.drawable.peg_azul;
        peg3.shapeDrawableId = R.drawable.peg_azul_shape;
        pegList.add(peg3);

        PegDef peg4 = new PegDef();
        peg4.colorId = 5;
        peg4.colors = new int[]{
                PegColorIds.yellow,
                0xffffffff, 0xff000000
        };
        peg4.letter = "e";
        peg4.number = "5";
        peg4.numberLabelId = R.string.numero_5;
        peg4.letterLabelId = R.string.letra_E;
        peg4.drawableId = R.drawable.peg_amarillo;
        peg4.shapeDrawableId = R.drawable.peg_amarillo_shape;
        pegList.add(peg4);

        PegDef peg5 = new PegDef();
        peg5.colorId = 6;
        peg5.colors = new int[]{
                PegColorIds.pink,
                0xffffffff, 0xff000000
        };
        peg5.letter = "f";
        peg5.number = "6";
        peg5.numberLabelId = R.string.numero_6;
        peg5.letterLabelId = R.string.letra_F;
        peg5.drawableId = R.drawable.peg_rosa;
        peg5.shapeDrawableId = R.drawable.peg_rosa_shape;
        pegList.add(peg5);

        // Body and ring are both white, so createPegBitmap skips the ring and draws a white disc
        // with a black dot.
        PegDef peg6 = new PegDef();
        peg6.colorId = 9;
        peg6.colors = new int[]{
                0xffffffff, 0xffffffff, 0xff000000
        };
        peg6.letter = "g";
        peg6.number = "7";
        peg6.numberLabelId = R.string.numero_7;
        peg6.letterLabelId = R.string.letra_G;
        peg6.drawableId = R.drawable.peg_blanco;
        peg6.shapeDrawableId = R.drawable.peg_blanco_shape;
        pegList.add(peg6);

        // A black body with a white dot; the white ring is skipped, as it is for every peg here.
        PegDef peg7 = new PegDef();
        peg7.colorId = 10;
        peg7.colors = new int[]{
                0xff000000, 0xffffffff, 0xffffffff
        };
        peg7.letter = "h";
        peg7.number = "8";
        peg7.numberLabelId = R.string.numero_8;
        peg7.letterLabelId = R.string.letra_H;
        peg7.drawableId = R.drawable.peg_negro;
        peg7.shapeDrawableId = R.drawable.peg_negro_shape;
        pegList.add(peg7);

        PegDef peg8 = new PegDef();
        peg8.colorId = 8;
        peg8.colors = new int[]{
                PegColorIds.celeste,
                0xffffffff, 0xff000000
        };
        peg8.letter = "i";
        peg8.number = "9";
        peg8.numberLabelId = R.string.numero_9;
        peg8.letterLabelId = R.string.letra_I;
        peg8.drawableId = R.drawable.peg_celeste;
        peg8.shapeDrawableId = R.drawable.peg_celeste_shape;
        pegList.add(peg8);

        PegDef peg9 = new PegDef();
        peg9.colorId = 7;
        peg9.colors = new int[]{
                PegColorIds.purple,
                0xffffffff, 0xff000000
        };
        peg9.letter = "j";
        peg9.number = "10";
        peg9.numberLabelId = R.string.numero_10;
        peg9.letterLabelId = R.string.letra_J;
        peg9.drawableId = R.drawable.peg_morado;
        peg9.shapeDrawableId = R.drawable.peg_morado_shape;
        pegList.add(peg9);
    }

    // ============================================================
    // Cache lifecycle
    // ============================================================

    /** Safely recycles a Bitmap, guarding against null and already-recycled targets. */
    public final synchronized void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        synchronized (bitmap) {
            if (bitmap.isRecycled()) return;
            try {
                bitmap.recycle();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** Safely recycles a spec's Bitmap and nulls the reference. */
    public final synchronized void recycleSpec(PegSpec spec) {
        if (spec == null) return;
        Bitmap b = spec.bitmap;
        if (b != null) {
            recycleBitmap(b);
            // Nulling the field makes a second call on the same spec do nothing.
            spec.bitmap = null;
        }
    }

    /** Recycles every Bitmap in a cache map and clears it. */
    public final synchronized void recycleCache(ConcurrentHashMap map) {
        if (map == null) return;
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            Bitmap bmp = (Bitmap) entry.getValue();
            if (bmp != null) {
                recycleBitmap(bmp);
            }
        }
        // Values are recycled before the clear, so a bitmap fetched from this cache earlier is
        // recycled too.
        map.clear();
    }

    /** Rebuilds the peg caches for the current and the last spec. */
    public final void rebuildCaches() {
        synchronized (this) {
            // pegCache follows currentSpec's peg size; the primary and secondary caches follow
            // lastSpec's. Existing maps are emptied and refilled, so the same map objects stay in
            // the fields.
            if (currentSpec != null) {
                float pegSize = currentSpec.pegSize;
                if (pegCache != null) {
                    recycleCache(pegCache);
                } else {
                    pegCache = new ConcurrentHashMap<>();
                }
                fillPegCache(pegCache, pegSize);
            }
            if (lastSpec != null) {
                rebuildScaledCaches(lastSpec.pegSize);
            }
        }
    }

    /** Scales a length by 256/438. */
    public final synchronized float toSpriteScale(float x) {
        // Example: 438 maps to 256, and 100 to about 58.45.
        return 256f * x / 438f;
    }

    /** Scales a Float by a ratio. */
    public final synchronized float scaleProportion(float x, float from, float to) {
        // This is float division, so from = 0 gives infinity or NaN instead of throwing.
        return x * to / from;
    }

    /** Draws a bitmap through the current theme's tint paint, if there is one. */
    public final Bitmap tintBitmap(Bitmap src) {
        host.ensureLoader();
        Paint tint = host.loader.theme.get().tint;
        // Without a tint the same bitmap comes back. With a tint, copyWithPaint may recycle src,
        // so callers must replace their reference with the result.
        if (tint == null) return src;
        return copyWithPaint(src, tint);
    }

    /**
     * Builds a bordered-rectangle frame in an offscreen bitmap, using the
     * current theme's colours.  The frame's bitmap is null if drawing failed.
     */
    public final Frame buildFrame(float bitmapWidth, float bitmapHeight, float borderSize) {
        host.ensureLoader();
        PegColorIds colors = host.loader;

        Bitmap bmp;
        float[] frameRect;
        float[] contentBounds;

        // The stroke is 28% of the border and centred on its path. Insetting the rectangle by half
        // the stroke puts the stroke's outer edge at borderSize. Example: border 10 gives a stroke
        // of 2.8 and rectangle edges 11.4 in, so the stroke covers 10 to 12.8.
        float strokeW = borderSize * 0.28f;
        float borderOverlap = strokeW / 2.0f;

        float outerLeft = borderSize + borderOverlap;
        float outerTop = borderSize + borderOverlap;
        float outerRight = bitmapWidth - borderSize - borderOverlap;
        float outerBottom = bitmapHeight - borderSize - borderOverlap;
        frameRect = new float[]{outerLeft, outerTop, outerRight, outerBottom};

        float innerLeft = borderSize;
        float innerTop = borderSize;
        float innerRight = bitmapWidth - borderSize;
        float innerBottom = bitmapHeight - borderSize;
        float[] topEdge = new float[]{innerRight, innerTop, innerLeft, innerTop};

        float[] rightEdge = new float[]{innerRight, innerTop, innerRight, innerBottom};

        // The game-view bounds start where the stroke ends, borderSize + strokeW in from each
        // edge: 12.8 for border 10.
        contentBounds = new float[]{
                borderSize * 1 + strokeW,
                borderSize * 1 + strokeW,
                bitmapWidth - borderSize * 1 - strokeW,
                bitmapHeight - borderSize * 1 - strokeW
        };

        try {
            Paint fx = new Paint(Paint.ANTI_ALIAS_FLAG);
            fx.setStyle(Paint.Style.STROKE);
            fx.setDither(true);
            fx.setStrokeWidth(strokeW);
            fx.setColor(colors.theme.get().stroke);

            Paint fillFinal = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillFinal.setStyle(Paint.Style.FILL);
            fillFinal.setDither(true);
            fillFinal.setStrokeWidth(strokeW);
            fillFinal.setColor(colors.theme.get().fill);

            bmp = bitmapHelper.createBitmap((int) bitmapWidth, (int) bitmapHeight);
            Canvas canvas = new Canvas(bmp);

            canvas.drawColor(colors.theme.get().background);

            canvas.drawRect(frameRect[0], frameRect[1], frameRect[2], frameRect[3], fx);
            // The lengths passed are the inner width and height, bitmapWidth - 2 * borderSize and
            // bitmapHeight - 2 * borderSize.
            bitmapHelper.drawEdgeDots(topEdge[0], topEdge[1], topEdge[0] - topEdge[2], fillFinal, canvas, 0, 4);
            bitmapHelper.drawEdgeDots(rightEdge[0], rightEdge[1], rightEdge[3] - rightEdge[1], fillFinal, canvas, 1, 7);
        } catch (Exception e) {
            // Bounds are still filled in below, so layout can use the frame even without its
            // image.
            bmp = null;
        }

        Frame frame = new Frame();
        frame.height = bitmapHeight;
        frame.width = bitmapWidth;
        frame.bitmap = bmp;
        frame.bounds = new float[]{
                contentBounds[0],
                contentBounds[1],
                contentBounds[2],
                contentBounds[3]
        };
        return frame;
    }

    /**
     * Copies {@code src} into a new Bitmap with {@code paint} applied.
     * {@code src} is recycled once a copy has been allocated.
     */
    public final Bitmap copyWithPaint(Bitmap src, Paint paint) {
        // src comes back untouched when there is no paint, no usable source, or no destination
        // could be allocated. Once dst exists, the finally block recycles src even if drawing
        // failed, and dst is returned in that case too. Callers must keep only the returned
        // bitmap.
        if (paint == null || src == null || src.isRecycled()) return src;
        Bitmap dst = null;
        try {
            dst = bitmapHelper.createBitmap(src.getWidth(), src.getHeight());
            if (dst == null) return src;
            Canvas canvas = new Canvas(dst);
            canvas.drawBitmap(src, 0, 0, paint);
        } catch (Exception e) {
            if (dst != null) {
                return dst;
            }
            return src;
        } finally {
            if (dst != null) recycleBitmap(src);
        }
        return dst != null ? dst : src;
    }

    /** Releases all bitmap references held by this cluster. */
    public final void releaseAll() {
        synchronized (this) {
            recycleSpec(currentSpec);
            recycleSpec(previousSpec);
            recycleSpec(lastSpec);
            recycleSpec(pendingSpec);

            // These fields keep their references afterwards, now to recycled bitmaps. Only spec
            // bitmaps are nulled and the caches cleared.
            recycleBitmap(codeImage);
            recycleCache(pegCache);
            recycleCache(secondaryCache);
            recycleCache(primaryCache);
            recycleBitmap(firstSlot);
            recycleBitmap(secondSlot);
            recycleBitmap(thirdSlot);
            recycleBitmap(firstPlainSlot);
            recycleBitmap(secondPlainSlot);
            if (cachedFrame != null) {
                recycleBitmap(cachedFrame.bitmap);
            }
        }

    }

    // ============================================================
    // Peg-image builders
    // ============================================================

    /** Draws a plain peg from three colours: 0=body, 1=ring, 2=centre dot. */
    public final Bitmap createPegBitmap(int[] pegIds, float size) {
        Bitmap result;
        Canvas canvas;
        float innerR, strokeR, r;
        Paint fx, fillFinal, fillInit;

        // The size truncates to whole pixels: 62.7 gives a 62 x 62 bitmap, and the radii follow
        // that width.
        result = bitmapHelper.createBitmap((int) size, (int) size);
        canvas = new Canvas(result);

        float w = canvas.getWidth();
        // Radii are fractions of the canvas width: size 60 gives a body of 30, a ring of 21.6 and
        // a dot of 13.2. Every PegDef in the constructor has a white ring entry, so their drawn
        // images show only body and dot.
        r = w * 0.5f;
        strokeR = w * 0.36f;
        innerR = w * 0.22f;

        fillFinal = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillFinal.setColor(pegIds[0]);
        fillFinal.setStyle(Paint.Style.FILL);
        fillFinal.setDither(true);

        // A white ring colour means no ring is drawn.
        if (pegIds[1] != 0xffffffff) {
            fillInit = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillInit.setColor(pegIds[1]);
            fillInit.setStyle(Paint.Style.FILL);
            fillInit.setDither(true);
        } else fillInit = null;

        fx = new Paint(Paint.ANTI_ALIAS_FLAG);
        fx.setColor(pegIds[2]);
        fx.setStyle(Paint.Style.FILL);
        // Alpha 200 of 255 lets the body colour show faintly through the dot.
        fx.setAlpha(200);
        fx.setDither(true);

        float cx = w / 2.0f;
        float cy = w / 2.0f;
        canvas.drawCircle(cx, cy, r, fillFinal);
        if (fillInit != null) canvas.drawCircle(cx, cy, strokeR, fillInit);
        canvas.drawCircle(cx, cy, innerR, fx);

        return result;
    }

    /**
     * Builds the image of a peg in the given mode: 0 = drawable, 1 = number,
     * 2 = letter, 3 = shape.  Falls back to a plain drawn peg.
     */
    public final synchronized Bitmap createPegImage(PegDef peg, float size, int mode) {
        // Modes outside 0 to 3, and any mode whose image comes back null, use the drawn peg from
        // the peg's three colours. Letter mode draws on the white peg, number mode on the black
        // one.
        Bitmap bitmap = null;
        if (peg == null) {
            return null;
        }
        if (mode == 0) {
            bitmap = decodeScaled(size, size, peg.drawableId);
        } else if (mode == 3) {
            bitmap = decodeScaled(size, size, peg.shapeDrawableId);
        } else if (mode == 2) {
            bitmap = createLabelPeg(LabelFormatter.getString(peg.letterLabelId, peg.letter, host.activity), 2, size);
        } else if (mode == 1) {
            bitmap = createLabelPeg(LabelFormatter.getString(peg.numberLabelId, peg.number, host.activity), 1, size);
        }
        if (bitmap == null) {
            try {
                bitmap = createPegBitmap(peg.colors, size);
            } catch (Exception ignored) {
            }
        }
        return bitmap;
    }

    /**
     * Draws a label centred on a peg: style 1 is white text on the black peg,
     * any other style black text on the white peg.
     */
    public final Bitmap createLabelPeg(String label, int style, float size) {
        int textColor = 0xffffffff;
        int circleColor = 0xff000000;
        int background;
        if (style == 1) {
            background = R.drawable.peg_negro;
        } else {
            background = R.drawable.peg_blanco;
            circleColor = 0xffffffff;
            textColor = 0xff000000;
        }
        Bitmap bitmap = decodeScaled(size, size, background);
        boolean decoded = bitmap != null;
        if (!decoded) {
            int pixels = (int) size;
            bitmap = bitmapHelper.createBitmap(pixels, pixels);
        }
        Canvas canvas = new Canvas(bitmap);
        int width = canvas.getWidth();
        // On a decoded peg the circle covers the middle half of the width. On the blank fallback
        // bitmap it fills the whole width in place of the peg.
        float circleSize = decoded ? width * 0.5F : width;
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTypeface(Typeface.create(GameController.sansTypeface, Typeface.BOLD));
        float widthF = width;
        // The text must fit a square of 0.65 * width; width 60 gives 39. The loop lowers the size
        // by 1 from there, one measurement per step.
        float maxTextSize = 0.65F * widthF;
        textPaint.setTextSize(maxTextSize);
        Rect rect = new Rect();
        float textSize = maxTextSize;
        try {
            // Shrink the text until it fits the peg.
            boolean fits;
            do {
                textPaint.getTextBounds(label, 0, label.length(), rect);
                fits = rect.width() <= maxTextSize && rect.height() <= maxTextSize;
                if (!fits) {
                    textSize -= 1.0F;
                    textPaint.setTextSize(textSize);
                }
            } while (!fits);
        } catch (Exception ignored) {
        }
        int textWidth = (int) textPaint.measureText(label);
        // This centres the glyph bounds vertically. Width 60 with bounds 28 high and bottom 0
        // gives baseline 44, so the glyph spans 16 to 44. rect holds the bounds measured at the
        // final text size.
        float baseline = (rect.height() + width) * 0.5F - rect.bottom;
        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(circleColor);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setDither(true);
        float center = widthF * 0.5F;
        canvas.drawCircle(center, center, circleSize * 0.5F, circlePaint);
        canvas.drawText(label, (width - textWidth) * 0.5F, baseline, textPaint);
        return bitmap;
    }

    /** Decodes a drawable and scales it to the target width/height. */
    public final synchronized Bitmap decodeScaled(float reqW, float reqH, int resource) {
        // Requested sizes truncate to whole pixels before scaling. A failed decode, including
        // OutOfMemoryError, leaves null, which is handed to bitmapHelper.scaleBitmap as is.
        float width = (int) reqW;
        float height = (int) reqH;

        Bitmap decoded = null;
        try {
            decoded = BitmapFactory.decodeResource(bitmapHelper.context.getResources(), resource);
        } catch (Exception | OutOfMemoryError ignored) {
        }
        return bitmapHelper.scaleBitmap(decoded, width, height);
    }

    /** Builds the two states of a button from the tinted button background. */
    public final Bitmap[] createButtonStates(int firstIcon, float size, int secondIcon) {
        return composeButtonStates(firstIcon, secondIcon, size, tintBitmap(decodeScaled(size, size, R.drawable.h1_boton)));
    }

    /** Draws each icon over the button background; all source bitmaps are recycled. */
    public final synchronized Bitmap[] composeButtonStates(int firstIcon, int secondIcon, float size, Bitmap button) {
        Bitmap firstIconBitmap = decodeScaled(size, size, firstIcon);
        Bitmap secondIconBitmap = decodeScaled(size, size, secondIcon);
        int pixels = (int) size;
        Bitmap firstState = bitmapHelper.createBitmap(pixels, pixels);
        Bitmap secondState = bitmapHelper.createBitmap(pixels, pixels);
        if (firstState != null) {
            Canvas canvas = new Canvas(firstState);
            canvas.drawBitmap(button, 0.0F, 0.0F, null);
            canvas.drawBitmap(firstIconBitmap, 0.0F, 0.0F, null);
        }
        if (secondState != null) {
            Canvas canvas = new Canvas(secondState);
            canvas.drawBitmap(button, 0.0F, 0.0F, null);
            canvas.drawBitmap(secondIconBitmap, 0.0F, 0.0F, null);
        }
        // All three inputs are recycled once drawn, so the caller's button bitmap is unusable
        // after this call.
        recycleBitmap(button);
        recycleBitmap(firstIconBitmap);
        recycleBitmap(secondIconBitmap);
        // The third element is null, the same array shape createBoard returns.
        return new Bitmap[]{firstState, secondState, null};
    }

    /**
     * Builds two columns of three slots each, one with black pegs and one
     * with white pegs.
     */
    public final synchronized Bitmap[] createBoard(float columnHeight) {
        // Each column is columnHeight high and a third of it wide, holding three square slots.
        // Example: 300 gives 100 x 300 bitmaps with 100 x 100 slots.
        float slot = columnHeight / 3.0F;
        int slotHeight = (int) columnHeight;
        int slotWidth = (int) slot;
        Bitmap topSlot = bitmapHelper.createBitmap(slotWidth, slotHeight);
        Bitmap bottomSlot = bitmapHelper.createBitmap(slotWidth, slotHeight);
        PegSpec innerSlotSpec = obtainSpec(slot, slot, h1Layout);
        // tintBitmap may recycle the spec's bitmap, hence the reassignment.
        innerSlotSpec.bitmap = tintBitmap(innerSlotSpec.bitmap);
        // Center each peg within its slot.
        float slotMargin2 = (slot - innerSlotSpec.width) / 2.0F;
        float slotMargin = (slot - innerSlotSpec.height) / 2.0F;
        // The peg's top-left is the hole centre of position 0, moved by the margin and back by
        // half the peg size, so the peg sits centred on the hole.
        float contentX = innerSlotSpec.position(0)[0] + slotMargin2 - innerSlotSpec.pegSize / 2.0F;
        float contentY = innerSlotSpec.position(0)[1] + slotMargin - innerSlotSpec.pegSize / 2.0F;
        Canvas canvas = new Canvas();
        Bitmap pegBitmap = null;
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                if (innerSlotSpec.bitmap != null) {
                    canvas.setBitmap(topSlot);
                }
                float pegSize = innerSlotSpec.pegSize;
                pegBitmap = decodeScaled(pegSize, pegSize, R.drawable.peg_negro);
            } else {
                if (innerSlotSpec.bitmap != null) {
                    canvas.setBitmap(bottomSlot);
                }
                // The black peg is recycled before the white one replaces it; the last one is
                // recycled after the loop.
                recycleBitmap(pegBitmap);
                float pegSize = innerSlotSpec.pegSize;
                pegBitmap = decodeScaled(pegSize, pegSize, R.drawable.peg_blanco);
            }
            float ySecond = contentY;
            float yFirst = slotMargin;
            for (int i2 = 0; i2 < 3; i2++) {
                try {
                    // Each row draws the hole artwork, then the peg, and then steps down one slot
                    // height.
                    canvas.drawBitmap(innerSlotSpec.bitmap, slotMargin2, yFirst, null);
                    canvas.drawBitmap(pegBitmap, contentX, ySecond, null);
                } catch (Exception ignored) {
                }
                ySecond += slot;
                yFirst += slot;
            }
        }
        Bitmap[] slots = {topSlot, bottomSlot, null};
        recycleSpec(innerSlotSpec);
        recycleBitmap(pegBitmap);
        return slots;
    }

    /** Returns a slot image (12, 13) or a cached peg bitmap. */
    public final synchronized Bitmap getCachedBitmap(int index) {
        // 12 and 13 lie above every peg colorId (1 to 11), so they address the slot images; 0
        // matches no peg. Before pegCache exists, the caught NullPointerException yields null.
        if (index == 12) {
            return firstSlot;
        } else if (index == 13) {
            return secondSlot;
        } else if (index != 0) {
            try {
                return (Bitmap) pegCache.get(index);
            } catch (NullPointerException ignored) {
            }
        }
        return null;
    }

    /** Return the secondary cached bitmap. */
    public final synchronized Bitmap getSecondaryBitmap(int index) {
        // Before secondaryCache exists, the lookup throws and null is returned.
        if (index != 0) {
            try {
                return (Bitmap) secondaryCache.get(index);
            } catch (NullPointerException ignored) {
            }
        }
        return null;
    }

    /** Return a cached peg bitmap, from the primary cache or else the peg cache. */
    public final synchronized Bitmap getPegBitmap(int index) {
        Bitmap bitmap = null;
        if (index != 0) {
            try {
                // When both caches hold the id, primaryCache wins over pegCache.
                Bitmap bitmapFromList = (Bitmap) primaryCache.get(index);
                bitmap = bitmapFromList == null ? (Bitmap) pegCache.get(index) : bitmapFromList;
            } catch (NullPointerException ignored) {
            }
        }
        return bitmap;
    }

    /** Return a cached plain slot bitmap. */
    public final synchronized Bitmap getSlotBitmap(int slotType) {
        if (slotType == 12) {
            return firstPlainSlot;
        } else if (slotType == 13) {
            return secondPlainSlot;
        } else {
            return null;
        }
    }

    /** Builds the base peg tinted with the primary theme. */
    public final synchronized Object[] createPrimaryPeg(float size) {
        Object[] assets = createBasePeg(size);
        PegSpec pegSpec = (PegSpec) assets[0];
        Bitmap pegBitmap = pegSpec.bitmap;
        host.ensureLoader();
        // copyWithPaint recycles the untinted bitmap when it makes a copy, so the spec must take
        // the returned one.
        pegSpec.bitmap = copyWithPaint(pegBitmap, host.loader.primaryTheme.tint);
        return assets;
    }

    /** Builds the base peg tinted with the secondary theme. */
    public final synchronized Object[] createSecondaryPeg(float size) {
        Object[] assets = createBasePeg(size);
        PegSpec pegSpec = (PegSpec) assets[0];
        Bitmap pegBitmap = pegSpec.bitmap;
        host.ensureLoader();
        // As in createPrimaryPeg, the spec must take the returned bitmap.
        pegSpec.bitmap = copyWithPaint(pegBitmap, host.loader.secondaryTheme.tint);
        return assets;
    }

    /**
     * Shared core for the tinted pegs: builds the untinted 1-peg spec and
     * returns it together with a black peg bitmap of the spec's peg size.
     */
    public final synchronized Object[] createBasePeg(float size) {
        // The spec is built untinted because each caller applies its own theme's tint.
        PegSpec pegSpec = buildSpec(size, size, h1Layout, false);
        float pegSize = pegSpec.pegSize;
        Bitmap pegBitmap = decodeScaled(pegSize, pegSize, R.drawable.peg_negro);
        return new Object[]{pegSpec, pegBitmap};
    }

    /** Builds the base peg tinted with the alternate theme. */
    public final synchronized Object[] createAltPeg(float size) {
        Object[] assets = createBasePeg(size);
        PegSpec pegSpec = (PegSpec) assets[0];
        Bitmap pegBitmap = pegSpec.bitmap;
        host.ensureLoader();
        // As in createPrimaryPeg, the spec must take the returned bitmap.
        pegSpec.bitmap = copyWithPaint(pegBitmap, host.loader.altTheme.tint);
        return assets;
    }

    /** Fills a peg cache with the images of the game's candidate colours, keyed by colour id. */
    public final void fillPegCache(ConcurrentHashMap cache, float size) {
        synchronized (this) {
            // Without a candidate pool, the first ten entries of paletteSize6 are used, so that
            // array needs at least ten.
            ArrayList<Integer> pool = host.game.candidatePool;
            if (pool == null) {
                pool = new ArrayList<>();
                int[] palette = MastermindGame.paletteSize6;
                for (int index = 0; index < 10; index++) {
                    pool.add(palette[index]);
                }
            }
            // symbolSet is passed on as the image mode of createPegImage.
            int symbolSet = host.game.symbolSet;
            for (Integer row : pool) {
                // Only pegs whose colorId appears in the pool get an image. Pool ids with no
                // matching PegDef are skipped.
                for (Object element : this.pegList) {
                    PegDef item = (PegDef) element;
                    if (item.colorId == row.intValue()) {
                        Integer value = item.colorId;
                        try {
                            if (cache != null) {
                                // ConcurrentHashMap rejects null values with a
                                // NullPointerException. A peg whose image could not be built is
                                // therefore left out of the cache.
                                cache.put(value, createPegImage(item, size, symbolSet));
                            }
                        } catch (UnsupportedOperationException | ClassCastException |
                                 NullPointerException | IllegalArgumentException ignored) {
                        }
                    }
                }
            }
            // The extra peg is added unless the pool already produced it.
            if (this.extraPeg != null && !cache.containsKey(this.extraPeg.colorId)) {
                Integer value = this.extraPeg.colorId;
                try {
                    cache.put(value, createPegImage(this.extraPeg, size, symbolSet));
                } catch (UnsupportedOperationException | ClassCastException |
                         NullPointerException | IllegalArgumentException ignored) {
                }
            }
        }
    }

    /** Loads the layout's drawable into the spec, optionally tinted. */
    public final void applyBitmapSpec(PegSpec spec, boolean tint) {
        if (spec != null) {
            synchronized (spec) {
                int imageSource = spec.layout.drawable;
                spec.setBitmap(decodeScaled(spec.width, spec.height, imageSource));
                // tintBitmap may recycle the decoded bitmap, so the spec takes the result. The
                // lock on spec covers decode and tint together.
                if (tint) spec.bitmap = tintBitmap(spec.bitmap);
            }
        }

    }

    /** Builds a Frame from a FrameSpec, scaling its bounds to the target size. */
    public final Frame buildFrameFromSpec(FrameSpec frameSpec, float targetWidth, float targetHeight) {
        Frame frame;
        frame = new Frame();
        frame.height = targetHeight;
        frame.width = targetWidth;
        frame.bitmap = decodeScaled(targetWidth, targetHeight, frameSpec.drawableId);
        frame.bounds = new float[frameSpec.bounds.length];
        // bounds are (x, y) pairs: even entries scale by width, odd entries by height. Escudo's
        // 764 x 189 drawn at 382 x 94.5 gives {36.5, 4, 345, 66}. An odd-length array leaves its
        // last entry 0.
        for (int i = 0; i < frame.bounds.length - 1; ) {
            frame.bounds[i] = frame.width * frameSpec.bounds[i] / frameSpec.width;
            i++;
            frame.bounds[i] = frame.height * frameSpec.bounds[i] / frameSpec.height;
        }

        return frame;
    }

    // ============================================================
    // Peg-image rebuild path
    // ============================================================

    /** Rebuilds the code button image at the current spec's peg size. */
    public final void rebuildCodeImage() {
        // A null currentSpec throws inside the try, which leaves codeImage null.
        Bitmap replace = codeImage;
        Paint fx = null;
        Paint fillFinal = null;
        Canvas canvas;

        try {
            float size;
            size = currentSpec.pegSize;
            Bitmap button = decodeScaled(size, size, R.drawable.h1_boton);
            button = tintBitmap(button);
            Bitmap icon = decodeScaled(size, size, R.drawable.image_codigo_off);

            codeImage = bitmapHelper.createBitmap((int) size, (int) size);
            canvas = new Canvas(codeImage);

            if (button != null) canvas.drawBitmap(button, 0, 0, fillFinal);
            if (icon != null) canvas.drawBitmap(icon, 0, 0, fx);

        } catch (Exception e) {
            codeImage = null;
        }
        // The old image is recycled on failure as well, so after this call codeImage never points
        // at it.
        recycleBitmap(replace);
    }

    /** Rebuilds the primary cache at the given size and the secondary one at 84% of it. */
    public final void rebuildScaledCaches(float scaleFactor) {
        if (primaryCache != null) {
            recycleCache(primaryCache);
        } else {
            primaryCache = new ConcurrentHashMap<>();
        }
        fillPegCache(primaryCache, scaleFactor);

        // Example: a peg size of 60 gives a secondary size of 50.4.
        float secondaryScale = scaleFactor * 0.84f;
        if (secondaryCache != null) {
            recycleCache(secondaryCache);
        } else {
            secondaryCache = new ConcurrentHashMap<>();
        }
        fillPegCache(secondaryCache, secondaryScale);
    }

    // ============================================================
    // Spec builders
    // ============================================================

    /** Builds a tinted spec. */
    public final synchronized PegSpec obtainSpec(float width, float height, PegLayout layout) {
        return buildSpec(width, height, layout, true);
    }

    /** Builds a fresh PegSpec that fits the layout into the given size. */
    public final synchronized PegSpec buildSpec(float maxWidth, float height, PegLayout layout, boolean tint) {
        PegSpec spec;
        spec = new PegSpec();
        spec.layout = layout;
        spec.requestedSize = height;
        // holes must hold at least pegCount positions, or the position loop below indexes past
        // its end.
        spec.pegCount = layout.pegCount;

        // Template artwork is 189 high, so a height maps to a width of layout.width * height /
        // 189. The loop steps the height down by 1 from the given height until that width fits
        // maxWidth.
        // Example: h4Layout (width 633) in 300 x 100 tries heights 100 (width 334.9), 99 and so
        // on, and stops at 89 (width 298.1), because 90 still gives 301.4. A fractional start
        // keeps its fraction: 100.5 tries 100.5, 99.5 and so on.
        float tryHeight = height, width;

        // Shrink the height until the scaled width fits.
        do {
            spec.height = tryHeight;

            width = scaleProportion(layout.width, 189, spec.height);
            tryHeight--;
            spec.width = width;

        } while (width > maxWidth || spec.height > height);

        // The hole scales with the spec width. h1Layout at 100 x 100 (width 189, so width equals
        // height) gets a hole of 98 * 100 / 189 = 51.85 and a pegSize of 62.2.
        spec.holeSize = layout.holeSize * spec.width / layout.width;

        // Scale the peg positions.
        spec.positions = new PointF[spec.pegCount];

        for (int j = 0; j < spec.pegCount; j++) {
            width = layout.width;
            float specWidth = spec.width;
            PointF position = layout.holes[j];
            float layoutX = position.x;

            // x scales by spec width / layout width and y by height / 189. The loop above makes both ratios equal,
            // so positions keep the template's proportions.
            float x = scaleProportion(specWidth, width, layoutX);
            float y = (spec.height * position.y / 189f);

            spec.positions[j] = new PointF(x, y);
        }

        // Finally, figure out the peg size and spacing.
        PointF[] layoutPositions = layout.holes;
        if (spec.pegCount == 1) {
            spec.pegSize = spec.holeSize * 1.2f;
            // With one peg there is no gap to measure, so spacing takes the whole width limit.
            spec.spacing = maxWidth;
        } else if (layoutPositions[0].y != layoutPositions[1].y) { // Multiple rows
            spec.pegSize = spec.holeSize * 1.2f;
            spec.spacing = spec.pegSize;
        } else {
            // The hole size cancels out, so spacing is the gap between the first two centres, and
            // the peg takes 82% of it. Example: h4Layout at height 98 has width 328.2; its x
            // centres 50.3 and 126.0 give spacing 75.7 and pegSize 62.1.
            float horizontalDistance = spec.positions[1].x - spec.positions[0].x;
            float elementSize = spec.holeSize;

            spec.spacing = horizontalDistance - elementSize + elementSize;
            spec.pegSize = spec.spacing * .82f;
        }

        // tint only chooses whether the loaded drawable is tinted; the geometry above
        // is set either way.
        applyBitmapSpec(spec, tint);

        return spec;
    }

}
