package game;

/**
 * Settings snapshot: the values MastermindGame loads from "settingsMaster", and the pending menu
 * choices held in GameController.pendingSettings until they are applied.
 */
public final class GameState {
    // Set by any option press; an invalid snapshot is passed back without rebuilding anything.
    public boolean valid;
    public int codeLength;
    public boolean allowRepeats;
    public boolean hasExtraColor;
    public boolean allowBlankColor;
    public boolean soundEnabled;
    public boolean flashEnabled;
    // Symbol set: 0 colours, 1 numbers, 2 letters, 3 shapes.
    public int symbolSet;
    public int playerMode;
    // Colour theme 0..4.
    public int colorGroup;
    public int sessionCount;
    public boolean starsEnabled;
}
