/*
 * Maps Android state sets to CornerSize values, kept in insertion order in two parallel arrays,
 * plus a default. inflate reads the item elements of an XML selector, each holding a corner size
 * and state attributes, and adds them. createWithDefault makes a one-entry map that matches any
 * state. valueFor picks the value for a given state set, and ShapeSelector reads defaultValue and
 * size from these maps.
 */
package app.drawable.state;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;

import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.RelativeCornerSize;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import rc4812.android.classicmasterthinker.R;

public final class StateMap {
    public CornerSize defaultValue;
    /**
     * Number of used slots in both arrays; the slots from size onward are unused.
     */
    public int size;
    /**
     * stateSets[i] and values[i] form one entry; both arrays start with room for 10.
     */
    public int[][] stateSets = new int[10][];
    public CornerSize[] values = new CornerSize[10];

    public static StateMap createWithDefault(CornerSize defaultValue) {
        StateMap map = new StateMap();
        // The wildcard set is empty, so this entry also becomes defaultValue.
        map.add(StateSet.WILD_CARD, defaultValue);
        return map;
    }

    public final void add(int[] stateSet, CornerSize value) {
        // The first entry added, and any entry with an empty state set, sets defaultValue, so a
        // later empty set replaces an earlier default.
        if (this.size == 0 || stateSet.length == 0) {
            this.defaultValue = value;
        }
        int count = this.size;
        // Both arrays grow together by 10 slots when full: adding an 11th entry to 10 makes the
        // capacity 20.
        if (count >= this.stateSets.length) {
            int capacity = count + 10;
            int[][] newStateSets = new int[capacity][];
            System.arraycopy(this.stateSets, 0, newStateSets, 0, count);
            this.stateSets = newStateSets;
            CornerSize[] newValues = new CornerSize[capacity];
            System.arraycopy(this.values, 0, newValues, 0, count);
            this.values = newValues;
        }
        int[][] sets = this.stateSets;
        int index = this.size;
        sets[index] = stateSet;
        this.values[index] = value;
        this.size = index + 1;
    }

    public final CornerSize valueFor(int[] stateSet) {
        int index = -1;
        if (this.size > 0) {
            int match = 0;
            // Takes the first entry, in insertion order, that StateSet.stateSetMatches accepts for
            // the given states, so earlier entries win over later ones.
            while (true) {
                if (match >= this.size) {
                    match = -1;
                    break;
                } else if (StateSet.stateSetMatches(this.stateSets[match], stateSet)) {
                    break;
                } else {
                    match++;
                }
            }
            // With no match, the first entry matching the wildcard set is used; if there is none,
            // defaultValue is returned, which is null for an empty map.
            if (match < 0) {
                int[] wildCard = StateSet.WILD_CARD;
                int candidate = 0;
                while (true) {
                    if (candidate >= this.size) {
                        break;
                    } else if (StateSet.stateSetMatches(this.stateSets[candidate], wildCard)) {
                        match = candidate;
                        break;
                    } else candidate++;
                }
            }
            index = match;
        }
        if (index < 0) {
            return this.defaultValue;
        }
        return this.values[index];
    }

    public final void inflate(Context context, XmlResourceParser xmlResourceParser, AttributeSet attributeSet, Resources.Theme theme) throws IOException, XmlPullParserException {
        // Same item walk as ShapeSelector.parseItems: it stops at the document end or at the
        // parent's closing tag, and takes only direct child items.
        int depth = xmlResourceParser.getDepth() + 1;
        while (true) {
            int next = xmlResourceParser.next();
            if (next != 1) {
                int depth2 = xmlResourceParser.getDepth();
                if (depth2 < depth && next == 3) {
                    return;
                }
                if (next == 2 && depth2 <= depth && xmlResourceParser.getName().equals("item")) {
                    Resources resources = context.getResources();
                    int[] attrs = R.styleable.ShapeAppearance;
                    TypedArray obtainAttributes = theme == null ? resources.obtainAttributes(attributeSet, attrs) : theme.obtainStyledAttributes(attributeSet, attrs, 0, 0);
                    // Index 5 of ShapeAppearance is read as the corner size; a missing value, or
                    // one that is neither a dimension nor a fraction, falls back to an absolute
                    // size of 0.
                    CornerSize cornerSize = getCornerSize(obtainAttributes, 5, new AbsoluteCornerSize(0.0f));
                    obtainAttributes.recycle();
                    int attributeCount = attributeSet.getAttributeCount();
                    int[] itemStates = new int[attributeCount];
                    int count = 0;
                    for (int index = 0; index < attributeCount; index++) {
                        int attributeNameResource = attributeSet.getAttributeNameResource(index);
                        // Every attribute except cornerSize becomes a state, positive when true
                        // and negated when false.
                        if (attributeNameResource != R.attr.cornerSize) {
                            int nextCount = count + 1;
                            if (!attributeSet.getAttributeBooleanValue(index, false)) {
                                attributeNameResource = -attributeNameResource;
                            }
                            itemStates[count] = attributeNameResource;
                            count = nextCount;
                        }
                    }
                    add(StateSet.trimStateSet(itemStates, count), cornerSize);
                }
            } else {
                return;
            }
        }
    }

    // ShapeAppearanceModel has this reading, but private: a dimension is absolute, a fraction relative.
    private static CornerSize getCornerSize(TypedArray array, int index, CornerSize defaultValue) {
        TypedValue value = array.peekValue(index);
        if (value == null) {
            return defaultValue;
        }
        // For example, 12dp becomes its whole-pixel size at the display density as an absolute
        // size, and a fraction of 50% becomes a relative size of 0.5.
        if (value.type == TypedValue.TYPE_DIMENSION) {
            return new AbsoluteCornerSize(TypedValue.complexToDimensionPixelSize(value.data, array.getResources().getDisplayMetrics()));
        }
        if (value.type == TypedValue.TYPE_FRACTION) {
            return new RelativeCornerSize(value.getFraction(1.0f, 1.0f));
        }
        return defaultValue;
    }
}
