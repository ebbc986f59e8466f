package records;

import app.mastermind.GameRecord;

/**
 * Key of a record in "recordsMastermind": one per player mode, code length and colour options.
 */
public final class RecordKeys {
    private RecordKeys() {
    }

    // currentRow is the stored value, not part of the key.
    public static String buildKey(GameRecord record) {
        return "REC" + record.playerMode + "_" + record.codeLength
                + (record.allowRepeats ? "R" : "r")
                + (record.hasExtraColor ? "X" : "x")
                + (record.allowBlankColor ? "B" : "b");
    }
}
