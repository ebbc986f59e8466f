package app.game;

/**
 * Holds the single {@link TouchHandler}.
 */
public abstract class TouchHandlerHolder {
    public static volatile TouchHandler instance;
}
