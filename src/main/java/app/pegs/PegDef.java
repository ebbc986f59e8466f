package app.pegs;

/** One peg of the palette: its colour id, drawn colours, labels and drawables. */
public final class PegDef {

    public int colorId;
    /** Body, ring and centre-dot colours; a white ring is not drawn. */
    public int[] colors;
    /** Fallback labels for the letter and number modes. */
    public String letter;
    public String number;
    public int numberLabelId;
    public int letterLabelId;
    public int drawableId;
    public int shapeDrawableId;
}
