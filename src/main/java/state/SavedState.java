package state;

/**
 * A game read back from "partidaMaster": the secret, the guess rows and the row in play.
 */
public final class SavedState {
    public int currentRow;
    public boolean codePeeked;
    public int[] code;
    public int[][] rows;
}
