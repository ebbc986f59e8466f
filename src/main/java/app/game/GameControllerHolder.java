package app.game;

/**
 * Holds the single GameController. Unlike GameHolder it builds nothing when loaded:
 * GameController.getInstance creates the instance on first use.
 */
public abstract class GameControllerHolder {
    public static volatile GameController instance;
}
