package app.pegs;

import java.util.concurrent.atomic.AtomicReference;

import app.game.GameController;
import rc4812.android.classicmasterthinker.R;

/** Peg body colours and the colour themes 0 to 4; theme holds the game's current one. */
public final class PegColorIds {

    public static final int red = 0xffe53935;
    public static final int green = 0xff43a047;
    public static final int orange = 0xfffb8c00;
    public static final int blue = 0xff1e63e9;
    public static final int yellow = 0xfffdd835;
    public static final int pink = 0xfff06ab4;
    public static final int celeste = 0xff4fc3f7;
    public static final int purple = 0xff8e24aa;
    public static final int extra = 0xff9e9e9e;

    /** Row-panel fill when no panel bitmap can be made. */
    public static final int fallbackColor = 0xff4e3b2a;

    private final GameController host;
    /** Theme 0 is untinted; 1 is the highlight, 2 primary, 3 secondary and 4 alt theme. */
    private final ThemeColors[] themes;
    public final ThemeColors highlightTheme;
    public final ThemeColors primaryTheme;
    public final ThemeColors secondaryTheme;
    public final ThemeColors altTheme;
    public final AtomicReference<ThemeColors> theme = new AtomicReference<>();

    public PegColorIds(GameController host) {
        this.host = host;
        themes = new ThemeColors[]{
                new ThemeColors(0, 0xff9a6a20, 0xfffff3d6, 0xfff3e6cc, 0xff8a7a66, 0xff2b1d12, R.color.fondo_tema_0),
                new ThemeColors(0xff9cc4ff, 0xff2f5fa8, 0xffe3efff, 0xffdde8f7, 0xff6f7f99, 0xff13203a, R.color.fondo_tema_1),
                new ThemeColors(0xffa5e0a0, 0xff2f7a3a, 0xffe6f7e3, 0xffdff0dc, 0xff6f8f74, 0xff132b1a, R.color.fondo_tema_2),
                new ThemeColors(0xffffb0b8, 0xffa83a52, 0xffffe8eb, 0xfff7dde1, 0xff9a6f78, 0xff3a1420, R.color.fondo_tema_3),
                new ThemeColors(0xffc0c0c0, 0xff606060, 0xfff2f2f2, 0xffe6e6e6, 0xff808080, 0xff1e1e1e, R.color.fondo_tema_4),
        };
        highlightTheme = themes[1];
        primaryTheme = themes[2];
        secondaryTheme = themes[3];
        altTheme = themes[4];
        reload();
    }

    /** Points theme at the game's colour theme; an unknown number falls back to theme 0. */
    public void reload() {
        int index = host.game.colorGroup;
        theme.set(themes[index >= 0 && index < themes.length ? index : 0]);
    }

    public int getBackgroundColor() {
        return theme.get().background;
    }

    /** The theme's background drawable for the logo view. */
    public int getBackgroundResource() {
        return theme.get().backgroundRes;
    }
}
