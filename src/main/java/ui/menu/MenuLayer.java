/*
 * Builds and draws the main menu panel. The constructor lays out a left column of image buttons
 * (new, games, help, an optional stars button, exit) and a right column of MenuItem rows. It
 * derives every position from the panel size and border width and adds each child as soon as it
 * exists. draw paints only the separators, one rotated vertical bar and up to six horizontal bars,
 * at offsets stored in fields. reload rebuilds the separator bitmaps, the shared marker spec and
 * the button images, and release recycles them. The use*Labels methods change the text of the
 * repeated and extra rows to match the chosen symbol kind.
 */
package ui.menu;

import util.Geometry;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import app.game.GameController;

import app.pegs.BitmapHelper;
import app.pegs.PegSpec;
import app.pegs.PegBitmaps;

import app.mastermind.MastermindGame;

import rc4812.android.classicmasterthinker.R;

import sprites.Sprite;
import widget.IconSprite;
import widget.LabelFormatter;

/**
 * Main menu panel: a column of image buttons on the left, a vertical separator,
 * and rows of peg style, player, game size and option items on the right.
 */
public final class MenuLayer extends Sprite {

    /**
     * Written by loadVerticalSeparator and read once into a local by draw. Being volatile, a
     * reference replaced by reload or cleared by release is visible to the thread that draws.
     */
    public volatile Bitmap rotatedSeparator;
    /**
     * One bitmap that draw places at every rowNOrigin, so the six horizontal separators share it.
     */
    public volatile Bitmap separator;
    public final GameController controller;
    public final PegBitmaps pegBitmaps;
    /**
     * Twice the border width, used both as separator thickness and as the gap between groups of
     * rows.
     */
    public final float margin;
    /**
     * Running top of the current slot during layout, in offsets from getY(). The exit button
     * position is read from it.
     */
    public float cursorY;
    public final float buttonSize;
    /**
     * Button state array from createButtonStates. reloadNewButton locks on the current array
     * before replacing it.
     */
    public Bitmap[] newImages;
    public final IconSprite newButton;
    public Bitmap[] gamesImages;
    public final IconSprite gamesButton;
    public Bitmap[] helpImages;
    public final IconSprite helpButton;
    public Bitmap[] starsImages;
    public final IconSprite starsButton;
    public Bitmap[] exitImages;
    public final IconSprite exitButton;
    public final float horizontalSeparatorLength;
    public final MenuItem colorSlot1;
    public final MenuItem colorSlot2;
    public final MenuItem colorSlot3;
    public final MenuItem colorSlot4;
    public final MenuItem colorSlot5;
    /**
     * Offset pair {x, y} from getX()/getY() where draw places a horizontal separator. This one
     * sits under the peg row, and each later rowNOrigin sits under a later group of rows.
     */
    public final float[] row1Origin;
    /**
     * Two-element array handed to every option MenuItem: index 0 is the PegSpec marker and index 1
     * the black peg bitmap. reloadPegImages replaces index 0 inside this same array instead of
     * creating a new array.
     */
    public Object[] pegImages;
    public final Bitmap onePlayerIcon;
    public final Bitmap twoPlayersIcon;
    public final float[] row2Origin;
    public final float[] row3Origin;
    public final float[] row4Origin;
    public final MenuItem repeatedButton;
    public final float[] row5Origin;
    public final MenuItem extraButton;
    public final float[] row6Origin;
    /**
     * 90% of the panel height; loadVerticalSeparator reads it, so it must be set before that call.
     */
    public final float verticalSeparatorLength;
    /**
     * Offset pair from getX()/getY() for the rotated separator, between the button column and the
     * option column.
     */
    public final float[] verticalSeparatorPosition;

    /**
     * Builds the whole layout once. All positions are offsets from getX()/getY(), and each
     * child is added as it is created, so nothing moves later except button images and labels.
     */
    public MenuLayer(float origX, float origY, float width, float height, float borderWidth) {
        super(origX, origY, width, height);
        // This layer takes id 61 under parent 60. The buttons below take this layer's parentId,
        // 60, rather than its id as their parent.
        id = 61;
        parentId = 60;
        controller = GameController.getInstance();
        pegBitmaps = controller.pegBitmaps;
        margin = borderWidth * 2.0f;
        // Height left after the margin; it is split into button slots here and into cells and gaps
        // further down.
        float separatorLength = height - margin;
        // Content width is width minus six borders: four borders plus the margin of two. For
        // example, width 300 and border 5 give contentWidth 270 and buttonWidth 40.5.
        float contentWidth = width - borderWidth * 4 - margin;
        float buttonWidth = contentWidth * 0.15f;
        cursorY = borderWidth;
        MastermindGame mastermindGame = controller.game;
        int sessionCount = mastermindGame.sessionCount;
        int withStars;
        // The stars button is shown only after more than two sessions, stars enabled, and a session
        // count divisible by three. So 3 and 6 qualify, while 4 and 5 do not.
        if (sessionCount > 2 && mastermindGame.starsEnabled && sessionCount % 3 == 0) {
            withStars = 1;
        } else {
            withStars = 0;
        }
        // Left column is split into 4 slots, or 5 when the stars button is shown
        float rowSpace = separatorLength / (withStars != 0 ? 5.0f : 4.0f);
        // A button is never taller than its slot nor than 15% of the content width. buttonOffset
        // centres it vertically in the slot. For example, height 400 and border 5 give
        // separatorLength 390 and rowSpace 78 (or 97.5 without stars). With buttonWidth 40.5,
        // buttonSize is 40.5 and the offset is 18.75.
        buttonSize = Math.min(rowSpace, buttonWidth);
        float buttonOffset = (rowSpace - buttonSize) / 2.0f;
        // Each button gets the images for its normal and pushed states at buttonSize. The same
        // drawable pair is requested again by the matching reload method.
        newImages = pegBitmaps.createButtonStates(R.drawable.image_new_on, buttonSize, R.drawable.image_new_push);
        newButton = new IconSprite(getX() + borderWidth, getY() + borderWidth + buttonOffset, buttonWidth, buttonSize, newImages);
        newButton.id = 91;
        newButton.parentId = parentId;
        addChild(newButton);
        // gamesY is one rowSpace below the first slot's top. cursorY is updated along with it so
        // the exit button can be placed after whichever button came last.
        float gamesY = cursorY = borderWidth + rowSpace;
        gamesImages = pegBitmaps.createButtonStates(R.drawable.image_games_on, buttonSize, R.drawable.image_games_push);
        gamesButton = new IconSprite(getX() + borderWidth, getY() + gamesY + buttonOffset, buttonWidth, buttonSize, gamesImages);
        gamesButton.id = 94;
        gamesButton.parentId = parentId;
        addChild(gamesButton);
        float helpY = cursorY = gamesY + rowSpace;
        helpImages = pegBitmaps.createButtonStates(R.drawable.image_help_on, buttonSize, R.drawable.image_help_push);
        helpButton = new IconSprite(getX() + borderWidth, getY() + helpY + buttonOffset, buttonWidth, buttonSize, helpImages);
        helpButton.id = 93;
        helpButton.parentId = parentId;
        addChild(helpButton);
        // starsButton is final, so both branches assign it. Without stars it stays null, and
        // reloadStarsButton and release check for that.
        if (withStars != 0) {
            float starsY = cursorY = helpY + rowSpace;
            starsImages = pegBitmaps.createButtonStates(R.drawable.image_stars_on, buttonSize, R.drawable.image_stars_push);
            IconSprite stars = new IconSprite(getX() + borderWidth, getY() + starsY + buttonOffset, buttonWidth, buttonSize, starsImages);
            starsButton = stars;
            stars.id = 95;
            stars.parentId = parentId;
            addChild(stars);
        } else {
            starsButton = null;
        }
        // Exit goes one slot below cursorY, which is helpY without stars and starsY with stars.
        // With height 400 and border 5: without stars rowSpace is 97.5, helpY is 200 and exitY is
        // 297.5; with stars rowSpace is 78, starsY is 239 and exitY is 317.
        float exitY = cursorY += rowSpace;
        exitImages = pegBitmaps.createButtonStates(R.drawable.image_exit_on, buttonSize, R.drawable.image_exit_push);
        exitButton = new IconSprite(getX() + borderWidth, getY() + exitY + buttonOffset, buttonWidth, buttonSize, exitImages);
        exitButton.id = 92;
        exitButton.parentId = parentId;
        addChild(exitButton);
        // The right-hand column takes what the button column leaves, 85% of contentWidth. Its
        // separators span 90% of that.
        float columnWidth = contentWidth - buttonWidth;
        horizontalSeparatorLength = columnWidth * 0.9f;
        // loadSeparator reads horizontalSeparatorLength and margin, so it has to run after both
        // are assigned.
        loadSeparator();
        // The right column holds ten cell-high rows and six margin gaps, which together fill
        // separatorLength exactly. The rows are pegs, players, two size rows, two kind rows,
        // repeated, extra, empty and sound/flash. With height 400 and border 5: (390 - 60) / 10
        // gives 33.
        float cellSize = (separatorLength - 6 * margin) / 10;
        // The column starts after three borders, the button width and one margin. With border 5
        // and buttonWidth 40.5 that is 15 + 40.5 + 10 = 65.5.
        float columnX = borderWidth * 3.0f + buttonWidth + margin;
        cursorY = borderWidth;
        // Every rowNOrigin uses this x. It is computed by Geometry.center from the column width,
        // separator length, 2 and columnX.
        float separatorX = Geometry.center(columnWidth, horizontalSeparatorLength, 2.0f, columnX);
        // Pegs take 90% of a cell. The five colour slots are squares of cellSize placed side by
        // side at x offsets 0 to 4 cells along the top row.
        float pegSize = cellSize * 0.9f;
        Object[] pegs = pegBitmaps.createBasePeg(pegSize);
        colorSlot1 = new MenuItem(getX() + columnX, getY() + borderWidth, cellSize, cellSize, pegs, null, null, null, 75);
        addChild(colorSlot1);
        Object[] tintedPegs;
        // Under the pegBitmaps lock, the second slot's base peg bitmap is swapped for a copy
        // painted with the highlight theme's tint. ensureLoader runs before game.loader is read.
        synchronized (pegBitmaps) {
            tintedPegs = pegBitmaps.createBasePeg(pegSize);
            PegSpec spec = (PegSpec) tintedPegs[0];
            Bitmap bitmap = spec.bitmap;
            GameController game = pegBitmaps.host;
            game.ensureLoader();
            spec.bitmap = pegBitmaps.copyWithPaint(bitmap, game.loader.highlightTheme.tint);
        }
        colorSlot2 = new MenuItem(getX() + columnX + cellSize, getY() + borderWidth, cellSize, cellSize, tintedPegs, null, null, null, 76);
        addChild(colorSlot2);
        Object[] holePegs = pegBitmaps.createPrimaryPeg(pegSize);
        colorSlot3 = new MenuItem(cellSize * 2.0f + (getX() + columnX), getY() + borderWidth, cellSize, cellSize, holePegs, null, null, null, 77);
        addChild(colorSlot3);
        Object[] markerPegs = pegBitmaps.createSecondaryPeg(pegSize);
        colorSlot4 = new MenuItem(3.0f * cellSize + (getX() + columnX), getY() + borderWidth, cellSize, cellSize, markerPegs, null, null, null, 81);
        addChild(colorSlot4);
        Object[] blankPegs = pegBitmaps.createAltPeg(pegSize);
        colorSlot5 = new MenuItem(cellSize * 4.0f + (getX() + columnX), getY() + borderWidth, cellSize, cellSize, blankPegs, null, null, null, 82);
        addChild(colorSlot5);
        // Bottom of the peg row; the first separator is placed here, and the player row starts one
        // margin lower.
        float pegRowBottom = borderWidth + cellSize;
        cursorY = pegRowBottom;
        row1Origin = new float[]{separatorX, pegRowBottom};
        // The marker is 80% of a cell. The black peg is decoded at the spec's pegSize, not at
        // markerSize, so both images match whatever size obtainSpec settled on.
        float markerSize = cellSize * 0.8f;
        PegSpec marker = pegBitmaps.obtainSpec(markerSize, markerSize, pegBitmaps.h1Layout);
        float markerBitmapSize = marker.pegSize;
        pegImages = new Object[]{marker, pegBitmaps.decodeScaled(markerBitmapSize, markerBitmapSize, R.drawable.peg_negro)};
        // Flag 1 is Paint.ANTI_ALIAS_FLAG and -16777216 is opaque black. Alpha 200 of 255 then
        // makes the label text slightly transparent.
        Paint paint = new Paint(1);
        paint.setColor(-16777216);
        // Text height is 80% of the marker bitmap height, so labels scale with the marker and not
        // directly with the cell.
        paint.setTextSize(((PegSpec) pegImages[0]).bitmap.getHeight() * 0.8f);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(200);
        Typeface typeface = controller.loadTypeface("shadow.otf", true);
        Typeface defaultTypeface = GameController.sansTypeface;
        // Fall back to an italic default face when the custom font is not available
        if (typeface.equals(defaultTypeface)) {
            paint.setTypeface(Typeface.create(defaultTypeface, 2));
        } else {
            paint.setTypeface(typeface);
        }
        float leftX = getX() + columnX;
        // rightWidth is columnWidth minus halfWidth, so the two half items together cover the
        // column exactly, even when it has an odd width.
        float halfWidth = columnWidth / 2.0f;
        float y = pegRowBottom + margin;
        cursorY = y;
        onePlayerIcon = pegBitmaps.decodeScaled(cellSize, cellSize, R.drawable.icon_1player);
        addChild(new MenuItem(leftX, getY() + y, halfWidth, cellSize, pegImages, onePlayerIcon, "1 Player", paint, 78));
        twoPlayersIcon = pegBitmaps.decodeScaled(cellSize, cellSize, R.drawable.icon_2players);
        float rightWidth = columnWidth - halfWidth;
        float rightX = leftX + halfWidth;
        addChild(new MenuItem(rightX, getY() + y, rightWidth, cellSize, pegImages, twoPlayersIcon, "2 Players", paint, 79));
        y += cellSize;
        row2Origin = new float[]{separatorX, y};
        y += margin;
        cursorY = y;
        // Each size label gets a digit appended: left column 3 then 4, right column 5 then 6, in
        // reading order down each side.
        String nano = LabelFormatter.getString(R.string.game_nano, "Nano", controller.activity).concat("3");
        addChild(new MenuItem(leftX, getY() + y, halfWidth, cellSize, pegImages, null, nano, paint, 62));
        String superGame = LabelFormatter.getString(R.string.game_super, "Super", controller.activity).concat("5");
        addChild(new MenuItem(rightX, getY() + y, rightWidth, cellSize, pegImages, null, superGame, paint, 64));
        y += cellSize;
        cursorY = y;
        String mini = LabelFormatter.getString(R.string.game_mini, "Mini", controller.activity).concat("4");
        addChild(new MenuItem(leftX, getY() + y, halfWidth, cellSize, pegImages, null, mini, paint, 63));
        String mega = LabelFormatter.getString(R.string.game_mega, "Mega", controller.activity).concat("6");
        addChild(new MenuItem(rightX, getY() + y, rightWidth, cellSize, pegImages, null, mega, paint, 65));
        y += cellSize;
        row3Origin = new float[]{separatorX, y};
        y += margin;
        cursorY = y;
        String colors = LabelFormatter.getString(R.string.colores, "Colors", controller.activity);
        // Each of the four kind items gets its own copy of paint. Every other labelled item in the
        // column shares the single paint instance.
        addChild(new MenuItem(leftX, getY() + y, halfWidth, cellSize, pegImages, null, colors, new Paint(paint), 66));
        String shapes = LabelFormatter.getString(R.string.figuras, "Shapes", controller.activity);
        addChild(new MenuItem(rightX, getY() + y, rightWidth, cellSize, pegImages, null, shapes, new Paint(paint), 69));
        y += cellSize;
        cursorY = y;
        String numbers = LabelFormatter.getString(R.string.numeros, "Numbers", controller.activity);
        addChild(new MenuItem(leftX, getY() + y, halfWidth, cellSize, pegImages, null, numbers, new Paint(paint), 67));
        String letters = LabelFormatter.getString(R.string.letras, "Letters", controller.activity);
        addChild(new MenuItem(rightX, getY() + y, rightWidth, cellSize, pegImages, null, letters, new Paint(paint), 68));
        y += cellSize;
        row4Origin = new float[]{separatorX, y};
        y += margin;
        cursorY = y;
        String repeated = LabelFormatter.getString(R.string.colores_repetidos, "Repeated colors", controller.activity);
        // Kept in fields so the use*Labels methods can change the text later. Like extraButton and
        // the empty item, it spans the full column width.
        repeatedButton = new MenuItem(leftX, getY() + y, columnWidth, cellSize, pegImages, null, repeated, paint, 70);
        addChild(repeatedButton);
        y += cellSize;
        row5Origin = new float[]{separatorX, y};
        y += margin;
        cursorY = y;
        String extra = LabelFormatter.getString(R.string.color_extra, "Extra color", controller.activity);
        extraButton = new MenuItem(leftX, getY() + y, columnWidth, cellSize, pegImages, null, extra, paint, 71);
        addChild(extraButton);
        y += cellSize;
        cursorY = y;
        String empty = LabelFormatter.getString(R.string.hueco_vacio, "Empty space", controller.activity);
        addChild(new MenuItem(leftX, getY() + y, columnWidth, cellSize, pegImages, null, empty, paint, 72));
        y += cellSize;
        row6Origin = new float[]{separatorX, y};
        y += margin;
        cursorY = y;
        String sound = LabelFormatter.getString(R.string.sonido, "Sound", controller.activity);
        addChild(new MenuItem(leftX, getY() + y, halfWidth, cellSize, pegImages, null, sound, paint, 73));
        String flash = LabelFormatter.getString(R.string.flash, "Flash", controller.activity);
        addChild(new MenuItem(rightX, getY() + y, rightWidth, cellSize, pegImages, null, flash, paint, 74));
        // The vertical bar is centred in the panel height. With height 400 the length is 360 and
        // the y offset (400 - 360) / 2 is 20. Its x is margin plus buttonWidth.
        verticalSeparatorLength = height * 0.9f;
        loadVerticalSeparator();
        verticalSeparatorPosition = new float[]{margin + buttonWidth, (height - verticalSeparatorLength) / 2.0f};
    }

    /**
     * Does nothing unless both the image array and the button exist. It locks on the old array,
     * stores the newly created one in the field and hands it to the button.
     */
    public final void reloadGamesButton() {
        Bitmap[] images = this.gamesImages;
        if (images != null && gamesButton != null) {
            synchronized (images) {
                Bitmap[] bitmaps = this.gamesImages = pegBitmaps.createButtonStates(R.drawable.image_games_on, buttonSize,
                        R.drawable.image_games_push);
                gamesButton.setImages(bitmaps);
            }
        }
    }

    public final void reloadHelpButton() {
        Bitmap[] images = this.helpImages;
        if (images != null && helpButton != null) {
            synchronized (images) {
                Bitmap[] bitmaps = this.helpImages = pegBitmaps.createButtonStates(R.drawable.image_help_on, buttonSize,
                        R.drawable.image_help_push);
                helpButton.setImages(bitmaps);
            }
        }
    }

    public final void reloadNewButton() {
        Bitmap[] images = this.newImages;
        if (images != null && newButton != null) {
            synchronized (images) {
                Bitmap[] bitmaps = this.newImages = pegBitmaps.createButtonStates(R.drawable.image_new_on, buttonSize,
                        R.drawable.image_new_push);
                newButton.setImages(bitmaps);
            }
        }
    }

    public final void reloadStarsButton() {
        Bitmap[] images = starsImages;
        if (images != null && starsButton != null) {
            synchronized (images) {
                Bitmap[] bitmaps = starsImages = pegBitmaps.createButtonStates(R.drawable.image_stars_on, buttonSize,
                        R.drawable.image_stars_push);
                starsButton.setImages(bitmaps);
            }
        }
    }

    /**
     * Locks on the current marker spec and keeps its requestedSize. It stores a new spec at index
     * 0 and recycles only the old spec's bitmap. The black peg at index 1 is not rebuilt.
     */
    public final void reloadPegImages() {
        PegBitmaps bitmaps = pegBitmaps;
        Object[] images = pegImages;
        if (images != null) {
            Object marker = images[0];
            if (marker != null) {
                synchronized (marker) {
                    PegSpec spec = (PegSpec) images[0];
                    Bitmap oldBitmap = spec.bitmap;
                    float size = spec.requestedSize;
                    images[0] = bitmaps.obtainSpec(size, size, bitmaps.h1Layout);
                    bitmaps.recycleBitmap(oldBitmap);
                }
            }
        }
    }

    /**
     * The option item with the given code, or null.
     */
    public final MenuItem findItem(int code) {
        // Linear scan of the children; returns the first MenuItem whose id matches. Buttons are
        // IconSprites, so they are never returned even when their id matches.
        for (Sprite child : children) {
            if (child instanceof MenuItem && child.id == code) {
                return (MenuItem) child;
            }
        }
        return null;
    }

    /**
     * Holds the lock on this, the same lock reload and release take, so a label change does not
     * interleave with them.
     */
    public final void useColorLabels() {
        synchronized (this) {
            MenuItem repeated = repeatedButton;
            if (repeated != null) {
                repeated.setText(LabelFormatter.getString(R.string.colores_repetidos, "Repeated colors", controller.activity));
            }
            MenuItem extra = extraButton;
            if (extra != null) {
                extra.setText(LabelFormatter.getString(R.string.color_extra, "Extra color", controller.activity));
            }
        }
    }

    /**
     * Same pattern as useColorLabels, with the letter strings.
     */
    public final void useLetterLabels() {
        synchronized (this) {
            MenuItem repeated = repeatedButton;
            if (repeated != null) {
                repeated.setText(LabelFormatter.getString(R.string.letras_repetidas, "Repeated letters", controller.activity));
            }
            MenuItem extra = extraButton;
            if (extra != null) {
                extra.setText(LabelFormatter.getString(R.string.letra_extra, "Extra letter", controller.activity));
            }
        }
    }

    /**
     * Same pattern as useColorLabels, with the number strings.
     */
    public final void useNumberLabels() {
        synchronized (this) {
            MenuItem repeated = repeatedButton;
            if (repeated != null) {
                repeated.setText(LabelFormatter.getString(R.string.numeros_repetidos, "Repeated numbers", controller.activity));
            }
            MenuItem extra = extraButton;
            if (extra != null) {
                extra.setText(LabelFormatter.getString(R.string.numero_extra, "Extra number", controller.activity));
            }
        }
    }

    /**
     * Same pattern as useColorLabels, with the shape strings.
     */
    public final void useShapeLabels() {
        synchronized (this) {
            MenuItem repeated = repeatedButton;
            if (repeated != null) {
                repeated.setText(LabelFormatter.getString(R.string.figuras_repetidas, "Repeated shapes", controller.activity));
            }
            MenuItem extra = extraButton;
            if (extra != null) {
                extra.setText(LabelFormatter.getString(R.string.figura_extra, "Extra shape", controller.activity));
            }
        }
    }

    @Override
    public final void release() {
        synchronized (this) {
            // Runs under the lock on this, which reload also takes. super.release runs first, and
            // the bitmaps and children owned here are released after it.
            super.release();
            // rotatedSeparator is set to null after it is recycled. Its null check in draw then
            // skips the vertical bar.
            if (rotatedSeparator != null) {
                pegBitmaps.recycleBitmap(rotatedSeparator);
                rotatedSeparator = null;
            }
            if (separator != null) {
                pegBitmaps.recycleBitmap(separator);
            }
            Object[] images = pegImages;
            if (images != null) {
                // Locks the shared marker array. The spec goes through recycleSpec and the black
                // peg through recycleBitmap; then the field is set to null, so reloadPegImages has
                // nothing left to rebuild.
                synchronized (images) {
                    Object marker = pegImages[0];
                    if (marker != null) {
                        pegBitmaps.recycleSpec((PegSpec) marker);
                    }
                    Object markerBitmap = pegImages[1];
                    if (markerBitmap != null) {
                        pegBitmaps.recycleBitmap((Bitmap) markerBitmap);
                    }
                }
                pegImages = null;
            }
            Bitmap onePlayer = this.onePlayerIcon;
            if (onePlayer != null) {
                // Each player icon is recycled while holding a lock on that bitmap.
                synchronized (onePlayer) {
                    pegBitmaps.recycleBitmap(this.onePlayerIcon);
                }
            }
            Bitmap twoPlayers = this.twoPlayersIcon;
            if (twoPlayers != null) {
                synchronized (twoPlayers) {
                    pegBitmaps.recycleBitmap(this.twoPlayersIcon);
                }
            }
            // The buttons and colour slots are released one by one, each after a null check.
            // starsButton can be null when the stars condition failed in the constructor.
            IconSprite newSprite = newButton;
            if (newSprite != null) {
                newSprite.release();
            }
            IconSprite games = gamesButton;
            if (games != null) {
                games.release();
            }
            IconSprite help = helpButton;
            if (help != null) {
                help.release();
            }
            IconSprite exit = exitButton;
            if (exit != null) {
                exit.release();
            }
            IconSprite stars = starsButton;
            if (stars != null) {
                stars.release();
            }
            MenuItem slot2 = colorSlot2;
            if (slot2 != null) {
                slot2.release();
            }
            MenuItem slot1 = colorSlot1;
            if (slot1 != null) {
                slot1.release();
            }
            MenuItem slot3 = colorSlot3;
            if (slot3 != null) {
                slot3.release();
            }
            MenuItem slot4 = colorSlot4;
            if (slot4 != null) {
                slot4.release();
            }
            MenuItem slot5 = colorSlot5;
            if (slot5 != null) {
                slot5.release();
            }
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        if (canvas != null) {
            // Each bitmap is read once and checked for recycling under its lock, the one
            // recycleBitmap takes, so draw skips anything release has recycled. Each row separator
            // is drawn only if its origin exists.
            Bitmap vertical = this.rotatedSeparator;
            // The vertical bar is drawn first and on its own, so a recycled horizontal separator
            // never stops it.
            if (vertical != null && verticalSeparatorPosition != null) {
                synchronized (vertical) {
                    if (!vertical.isRecycled()) canvas.drawBitmap(vertical, getX() + verticalSeparatorPosition[0],
                            getY() + verticalSeparatorPosition[1], null);
                }
            }
            Bitmap separator = this.separator;
            if (separator != null) {
                synchronized (separator) {
                    // If the shared separator is recycled, the method returns and none of the six
                    // row bars are drawn.
                    if (separator.isRecycled()) return;
                    if (row1Origin != null) {
                        canvas.drawBitmap(separator, getX() + row1Origin[0], getY() + row1Origin[1], null);
                    }
                    if (row2Origin != null) {
                        canvas.drawBitmap(separator, getX() + row2Origin[0], getY() + row2Origin[1], null);
                    }
                    if (row3Origin != null) {
                        canvas.drawBitmap(separator, getX() + row3Origin[0], getY() + row3Origin[1], null);
                    }
                    if (row4Origin != null) {
                        canvas.drawBitmap(separator, getX() + row4Origin[0], getY() + row4Origin[1], null);
                    }
                    if (row5Origin != null) {
                        canvas.drawBitmap(separator, getX() + row5Origin[0], getY() + row5Origin[1], null);
                    }
                    if (row6Origin != null) {
                        canvas.drawBitmap(separator, getX() + row6Origin[0], getY() + row6Origin[1], null);
                    }
                }
            }
        }
    }

    /**
     * Holds the lock on this for the whole rebuild. The separators come first, then the marker
     * spec, then each button's images; stars is skipped inside its method when absent.
     */
    public final void reload() {
        synchronized (this) {
            loadSeparator();
            loadVerticalSeparator();
            reloadPegImages();
            reloadNewButton();
            reloadExitButton();
            reloadGamesButton();
            reloadHelpButton();
            reloadStarsButton();
        }
    }

    /**
     * Decodes the separator drawable at horizontalSeparatorLength by margin. Each reload replaces
     * the field with a new tinted bitmap.
     */
    public final void loadSeparator() {
        PegBitmaps bitmaps = pegBitmaps;
        float length = horizontalSeparatorLength;
        float thickness = margin;
        Bitmap bitmap = bitmaps.decodeScaled(length, thickness, R.drawable.separador);
        if (bitmap == null) {
            // Resource could not be loaded; use a blank bitmap of the same size
            BitmapHelper factory = bitmaps.bitmapHelper;
            synchronized (factory) {
                // The (int) casts drop fractions, so a length of 206.55 gives a blank bitmap 206
                // pixels wide. The blank bitmap is created while holding the helper's lock.
                bitmap = factory.createBitmap((int) length, (int) thickness);
            }
        }
        // The field ends up null only if both decoding and the blank fallback returned null. draw
        // then skips all the row separators.
        separator = bitmap == null ? null : bitmaps.tintBitmap(bitmap);
    }

    /**
     * The bitmap and a 90 degree angle are passed to BitmapHelper.rotateBitmap. Its result is what
     * draw places at verticalSeparatorPosition. If every step returns null, rotatedSeparator is
     * null and draw leaves it out.
     */
    public final void loadVerticalSeparator() {
        PegBitmaps bitmaps = pegBitmaps;
        float thickness = margin;
        float length = verticalSeparatorLength;
        BitmapHelper factory = bitmaps.bitmapHelper;
        // The drawable is decoded at length by thickness, the horizontal shape, and only turned
        // upright by the rotation below.
        Bitmap bitmap = bitmaps.decodeScaled(length, thickness, R.drawable.separador);
        if (bitmap == null) {
            synchronized (factory) {
                bitmap = factory.createBitmap((int) length, (int) thickness);
            }
        }
        Bitmap rotated;
        if (bitmap != null) {
            rotated = BitmapHelper.rotateBitmap(bitmap, 90.0f);
        } else {
            rotated = null;
        }
        // Tinted after rotation, so the vertical bar is tinted the same way as the horizontal one.
        rotatedSeparator = rotated != null ? bitmaps.tintBitmap(rotated) : null;
    }

    /**
     * Same pattern as the other reload*Button methods, using the exit drawables and exitImages.
     */
    public final void reloadExitButton() {
        Bitmap[] images = this.exitImages;
        if (images != null && exitButton != null) {
            synchronized (images) {
                Bitmap[] bitmaps = this.exitImages = pegBitmaps.createButtonStates(R.drawable.image_exit_on, buttonSize,
                        R.drawable.image_exit_push);
                exitButton.setImages(bitmaps);
            }
        }
    }
}
