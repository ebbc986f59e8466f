/*
 * Loads a selector XML resource whose item elements each give a state set and a
 * ShapeAppearanceModel, and holds the result as a state-driven shape. fromAttributes reads the
 * resource id from a TypedArray and finds the root start tag. When that tag is a selector, it
 * passes the parser to parseItems, which feeds each item into a ShapeSelectorBuilder; the
 * constructor then takes the builder's fields. resolve returns the default shape with any
 * per-corner StateMap defaults applied, and isStateful reports whether anything varies by state.
 */
package app.drawable.state;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import com.google.android.material.shape.ShapeAppearanceModel;

import java.util.Objects;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import rc4812.android.classicmasterthinker.R;

public final class ShapeSelector {
    public final ShapeAppearanceModel defaultShape;
    public final int[][] stateSets;
    public final int stateCount;
    public final ShapeAppearanceModel[] shapes;
    public final StateMap topLeft;
    public final StateMap topRight;
    public final StateMap bottomLeft;
    public final StateMap bottomRight;

    /**
     * Keeps the builder's arrays and corner maps themselves rather than copies.
     */
    public ShapeSelector(ShapeSelectorBuilder builder) {
        this.stateCount = builder.count;
        this.defaultShape = builder.defaultShape;
        this.stateSets = builder.stateSets;
        this.shapes = builder.shapes;
        this.topLeft = builder.topLeft;
        this.topRight = builder.topRight;
        this.bottomLeft = builder.bottomLeft;
        this.bottomRight = builder.bottomRight;
    }

    public static void parseItems(ShapeSelectorBuilder builder, Context context, XmlResourceParser parser, AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {
        // Only items one level below the selector element are taken; deeper elements are skipped.
        int depth = parser.getDepth() + 1;
        while (true) {
            int next = parser.next();
            // The event codes are XmlPullParser constants: 1 is END_DOCUMENT, 2 START_TAG and 3
            // END_TAG. Parsing stops at the document end or at the end tag that closes the
            // selector.
            if (next == 1) {
                return;
            }
            int depth2 = parser.getDepth();
            if (depth2 < depth && next == 3) {
                return;
            }
            if (next == 2 && depth2 <= depth && parser.getName().equals("item")) {
                Resources resources = context.getResources();
                // With a theme, attributes resolve through it, so theme references work; without
                // one, they are read as plain resource values.
                TypedArray obtainAttributes = theme == null ? resources.obtainAttributes(attrs, R.styleable.MaterialShape) : theme.obtainStyledAttributes(attrs, R.styleable.MaterialShape, 0, 0);
                // The first two MaterialShape attributes are read as resource ids, 0 when absent,
                // and passed to the Material builder as shape appearance and overlay.
                ShapeAppearanceModel build = ShapeAppearanceModel.builder(context, obtainAttributes.getResourceId(0, 0), obtainAttributes.getResourceId(1, 0)).build();
                obtainAttributes.recycle();
                int attributeCount = attrs.getAttributeCount();
                int[] itemStates = new int[attributeCount];
                int count = 0;
                for (int index = 0; index < attributeCount; index++) {
                    int attributeNameResource = attrs.getAttributeNameResource(index);
                    // Every other attribute becomes a state: its attribute id when the value is
                    // true, the negated id when false, so state_pressed="true" with
                    // state_enabled="false" gives pressed and minus enabled.
                    if (!(attributeNameResource == R.attr.shapeAppearance || attributeNameResource == R.attr.shapeAppearanceOverlay)) {
                        int nextCount = count + 1;
                        if (!attrs.getAttributeBooleanValue(index, false)) {
                            attributeNameResource = -attributeNameResource;
                        }
                        itemStates[count] = attributeNameResource;
                        count = nextCount;
                    }
                }
                // trimStateSet cuts the array down to the states actually written, since the
                // skipped shape attributes leave unused slots.
                builder.add(StateSet.trimStateSet(itemStates, count), build);
            }
        }
    }

    /**
     * Returns null when the attribute is unset, when it names a resource whose type is not xml, or
     * when builder.count is still 0 after parsing.
     */
    public static ShapeSelector fromAttributes(Context context, TypedArray attributes, int index) {
        int resourceId = attributes.getResourceId(index, 0);
        if (resourceId == 0 || !Objects.equals(context.getResources().getResourceTypeName(resourceId), "xml")) {
            return null;
        }
        ShapeSelectorBuilder builder = new ShapeSelectorBuilder();
        builder.reset();
        try {
            XmlResourceParser xml = context.getResources().getXml(resourceId);
            try {
                AttributeSet asAttributeSet = Xml.asAttributeSet(xml);
                while (true) {
                    int next = xml.next();
                    // Skips events until the first start tag; reaching the document end first is
                    // thrown as a parse error, which the outer catch turns into a null result.
                    if (next == 2 || next == 1) {
                        if (next != 2) {
                            throw new XmlPullParserException("No start tag found");
                        } else if (xml.getName().equals("selector")) {
                            parseItems(builder, context, xml, asAttributeSet, context.getTheme());
                        }
                        break;
                    }
                }
            } catch (Throwable error) {
                // On any failure the parser is closed before rethrowing, with a close failure
                // attached as suppressed, so the first error is the one that propagates.
                if (xml != null) {
                    try {
                        xml.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                }
                throw error;
            }
            xml.close();
        } catch (XmlPullParserException | IOException | Resources.NotFoundException e) {
            // Parse, IO and missing-resource failures reset the builder instead of propagating.
            builder.reset();
        }
        if (builder.count != 0) {
            return new ShapeSelector(builder);
        }
        return null;
    }

    public final ShapeAppearanceModel resolve() {
        ShapeAppearanceModel shape = this.defaultShape;
        StateMap bottomRight = this.bottomRight;
        StateMap bottomLeft = this.bottomLeft;
        StateMap topRight = this.topRight;
        StateMap topLeft = this.topLeft;
        // With no corner maps the default shape is returned as is; otherwise a copy is built with
        // each present corner's default size.
        if (topLeft == null && topRight == null && bottomLeft == null && bottomRight == null) {
            return shape;
        }
        ShapeAppearanceModel.Builder toBuilder = shape.toBuilder();
        if (topLeft != null) {
            toBuilder.setTopLeftCornerSize(topLeft.defaultValue);
        }
        if (topRight != null) {
            toBuilder.setTopRightCornerSize(topRight.defaultValue);
        }
        if (bottomLeft != null) {
            toBuilder.setBottomLeftCornerSize(bottomLeft.defaultValue);
        }
        if (bottomRight != null) {
            toBuilder.setBottomRightCornerSize(bottomRight.defaultValue);
        }
        return toBuilder.build();
    }

    public final boolean isStateful() {
        // The shape is stateful when there is more than one shape state or any corner map holds
        // more than one entry; a single entry is treated as constant.
        if (this.stateCount <= 1) {
            StateMap topLeft = this.topLeft;
            if (topLeft == null || topLeft.size <= 1) {
                StateMap topRight = this.topRight;
                if (topRight == null || topRight.size <= 1) {
                    StateMap bottomLeft = this.bottomLeft;
                    if (bottomLeft == null || bottomLeft.size <= 1) {
                        StateMap bottomRight = this.bottomRight;
                        if (bottomRight == null || bottomRight.size <= 1) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
