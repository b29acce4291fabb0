/*
 * Runs a sliding puzzle on a grid whose rows and columns wrap: the player lifts a piece, slides it
 * sideways, pieces fall one cell per round (from the bottom row back to the top), and touching
 * wires of one type vanish, until no wire types 1–4 remain. All board facts live in tileGrid, one
 * int per cell packing wall bits, tile type and two flags; every painter draws into one shared
 * offscreen image that boardSprite shows, while moving pieces and the cursor are separate sprites
 * in boardGroup. The int field state drives everything: handleKey, update and the sprite callbacks
 * onSpriteMessage, onSpriteRemoved and onSpriteTick each switch on it. A slide ending calls
 * startVanishing, then startFalling, and each landing round calls them again until the board
 * settles. A level select screen with a zooming preview, solved bits in a record store, a 20-step
 * undo stack and a chain of timed message steps complete the flow.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements GameListener so sprite events come back here; a sprite opts in by setting listener to
 * this, and several steps set listener to null so that sprite stops driving the game.
 */
public final class AddledGame extends GameCanvas implements GameListener {
    // Image sheet loaded from addled.png
    private static Image addledSheet;

    // true for the full version, false for the basic version
    private static boolean fullVersion = true;

    // Music ids looked up in loadMusic
    private static int gameMusic;
    private static int levelScreenMusic;
    private static int levelClearMusic;
    private static int fanfareMusic;

    // Colours used by the Graphics-drawn walls and panels
    private static int[] borderColor;
    private static int[] highlightColor;
    private static int[] railFillColor;
    private static int[] railLineColor;
    private static int[] emptyTileColor;
    private static int[] wallColor;
    private static int[] wallFillColor;
    private static int[] wallAltColor;
    private static int[] wallLineColor;

    // RGB fill and shadow colours for each of the six tile types (index 1-6)
    private static int[][] tileFillColors = {
        { 158, 244, 104 },
        { 222, 235, 129 },
        { 254, 190, 190 },
        { 255, 165, 53 },
        { 2, 165, 247 },
        { 227, 214, 63 }
    };
    /**
     * paintPreview fills the whole preview cell with this colour and insets the fill colour on top
     * of it, so it shows as a border; at full preview size it is also darkened twice for the bevel
     * lines.
     */
    private static int[][] tileShadowColors = {
        { 84, 178, 43 },
        { 227, 218, 51 },
        { 238, 121, 121 },
        { 255, 112, 0 },
        { 2, 119, 247 },
        { 232, 44, 30 }
    };

    // Pixel size of a single tile
    public static final int tileWidth;
    /**
     * Equal to tileWidth; several painters and tileToScreen step rows by tileWidth, which gives
     * the right result only while both stay 38.
     */
    public static final int tileHeight;

    // Source positions in addled.png
    private static int selectorCursorX;
    private static int selectorCursorY;
    private static int pieceCursorX;
    private static int pieceCursorY;
    private static int carryCursorX;
    private static int carryCursorY;
    private static int wallEdgeX;
    private static int wallEdgeY;
    private static int stateIconRectX;
    private static int stateIconRectY;
    private static int stateIconRectW;
    private static int stateIconRectH;
    private static int panelRectX;
    private static int panelRectY;
    private static int panelRectW;
    private static int panelRectH;
    private static int boardEdgeRectX;
    private static int boardEdgeRectY;
    private static int boardEdgeRectW;
    private static int boardEdgeRectH;

    // Width of a status panel in the bottom corners
    private static int leftPanelW;

    // Height of the bottom status bar
    private static int statusBarH;

    // Source position and size of the level select arrows in addled.png
    public static final int arrowSheetX;
    public static final int arrowSheetY;
    public static final int arrowW;
    public static final int arrowH;

    // Source rectangle of the small tile glyphs in addled.png
    private static int glyphRectX;
    private static int glyphRectY;
    private static int glyphRectW;
    private static int glyphRectH;

    // Board margin and wall thickness
    private static int margin;
    private static int marginDouble;
    private static int marginShadow;

    // Motion parameters for the cursor slide and for falling pieces
    private static int slideAcceleration;
    private static int slideSpeedLimit;
    private static int fallAcceleration;
    private static int fallSpeedLimit;

    // Level select panel layout
    private static int formPanelW;
    private static int formCellSize;
    private static int formPanelTopY;
    private static int formTitleY;
    private static int formSubtitleY;
    private static int formCountY;
    private static int countTileSpacing;
    private static int countTextOffsetX;
    private static int countOffsetY;

    private static Random random;

    /**
     * Indexed by tile type minus one. Every sprite of one type shares that type's SpriteFrames, so
     * setFrame, startAnimation or stopAnimation on it affects all of them at once.
     */
    private SpriteFrames[] tileSprites;
    private SpriteFrames[] tileGlyphSprites;

    // Tiles of the status and message panels
    private SpriteFrames panelSprite;

    // Frames showing the offscreen board image
    private SpriteFrames offscreenSprite;

    // Backdrop tiles from backgrounds.png and extras.png
    private static SpriteFrames backgroundSprites;
    private static SpriteFrames sideSprites;
    private static SpriteFrames linkSprites;

    private SpriteFrames tileBackdropSprite;

    // 30-frame wall edge and corner sheet (shadow frames start at 15)
    private SpriteFrames edgeSprites;

    private SpriteFrames selectorCursorSprite;
    private SpriteFrames pieceCursorSprite;
    private SpriteFrames carryCursorSprite;
    private SpriteFrames stateIconSprite;
    private SpriteFrames boardEdgeSprite;

    private static Image tileSheet;

    // Icons shown rising from a vanished wire piece
    private static SpriteFrames[] iconSprites;

    // Effect shown where a piece vanished
    private static SpriteFrames trackSprite;

    private Sprite boardSprite;
    private Sprite cursorSprite;

    // Piece being carried by the player
    private Sprite dragSprite;

    // Arrows around the level preview
    private Sprite upArrow;
    private Sprite downArrow;
    private Sprite leftArrow;
    private Sprite rightArrow;

    private Sprite dialogSprite;
    private SpriteGroup leftStatusGroup;
    private SpriteGroup rightStatusGroup;

    // Sprites of pieces that are falling
    private Vector placedSprites;
    private SpriteGroup boardGroup;
    private SpriteGroup arrowGroup;
    private SpriteGroup nextLevelGroup;
    private TextSprite leftStatusLabel;
    private TextSprite rightStatusLabel;

    private static Image offscreenImage;
    private static Graphics offscreenGraphics;

    private Font titleFont = GameCanvas.defaultFont;
    private TextStyle titleStyle = new TextStyle(-1, 3, 2, Platform.width);
    private Font bodyFont = GameCanvas.defaultFont;
    private TextStyle bodyStyle = new TextStyle(-1, 3, 2, Platform.width);
    private Font labelFont = GameCanvas.defaultFont;
    private TextStyle labelStyle = new TextStyle(-1, 3, 34, 128);

    // Board snapshots for undo, newest at index 19
    private int[][][] undoStack;

    // Play field grids, all indexed [col][row]
    // tileGrid: wall bits 0-3, tile type in bits 4-7, 0x100 = drawn as sprite, 0x200 = held in place
    private int[][] tileGrid;
    /**
     * Sized like tileGrid by parseLevel; startFalling copies tileGrid into it before each round.
     */
    private int[][] workGrid;

    // Backdrop decoration chosen for each cell
    private int[][] levelTypes;

    // Wall corner pieces, indexed [col][row] over the grid points
    private int[][] wallGrid;

    // Board pixel origin
    private int cellOffsetX;
    private int cellOffsetY;

    // Board size in cells
    private int columns;
    private int rows;

    // Board size in pixels
    private int boardPxW;
    private int boardPxH;

    // Cursor grid column and row
    private int cursorCol;
    private int cursorRow;

    // Range of the cursor slide before it wraps
    private int boardScreenLeft;
    private int boardScreenRight;
    private int boardScreenTop;
    private int boardScreenBottom;

    // One bit per solved level, highest bit of byte 0 is level 0
    private byte[] progressBits = new byte[33];

    // Result of the match check: 7 = keep, 0 = vanish, 8/9 = vanish leaving that type
    private int[][] linkStatus;

    // Pick the piece up again once the board settles
    private boolean pendingWireMove;

    private int fallingPieceCount;
    private int vanishingPieceCount;

    private int currentLevel;
    private int targetLevel;
    private int solvedCount;
    private int lastUnlockedLevel;
    private int levelOnes;
    private int levelTens;
    private boolean levelRaised;
    private boolean finalLevelRaised;

    // Area to repaint after pieces start falling
    private int[] clipRect = new int[4];

    // Level preview layout
    private int previewCellW;
    private int previewCellH;
    private int previewWallSize;
    private int previewInset;
    private int previewX;
    private int previewY;
    private int previewSize;

    // 0 choosing a cell, 1 holding a piece, 3 pieces falling, 4 cursor sliding,
    // 5 pieces vanishing, 6 level select, 7/8 preview zooming in/out, 9 level starting,
    // 10 message shown, 11 reset prompt, 12 quit prompt
    private int state;
    private int prevState;
    private int loadedLevel;
    private long lastKeyTime;

    // Key sequence that unlocks all levels
    private String password = "*7899533#";
    private String typedCode = "";

    private static final int[] scratchCoords;

    // Fixed-point zoom factors of the level preview
    private static final int zoomOutStep;
    private static final int zoomInStep;

    // Set when a piece was picked up by touch
    private boolean selectionActive = false;

    static {
        // Two colour sets, chosen once at class load by fullVersion; the full set also leaves
        // walls to sprites, so only the preview and panels use most of these there.
        if (fullVersion) {
            borderColor = new int[] { 59, 6, 5 };
            highlightColor = new int[] { 238, 167, 33 };
            railFillColor = new int[] { 226, 138, 151 };
            railLineColor = new int[] { 58, 5, 4 };
            emptyTileColor = new int[] { 205, 120, 79 };
            wallColor = new int[] { 58, 5, 5 };
            wallFillColor = new int[] { 107, 45, 45 };
            wallAltColor = new int[] { 107, 45, 45 };
            wallLineColor = new int[] { 35, 9, 2 };
        } else {
            borderColor = new int[] { 22, 80, 0 };
            highlightColor = new int[] { 255, 208, 37 };
            railFillColor = new int[] { 51, 129, 0 };
            railLineColor = new int[] { 22, 80, 0 };
            emptyTileColor = new int[] { 104, 255, 178 };
            wallColor = new int[] { 37, 93, 0 };
            wallFillColor = new int[] { 37, 93, 0 };
            wallAltColor = new int[] { 37, 93, 0 };
            wallLineColor = new int[] { 8, 40, 0 };
        }
        // All sheet positions below are derived from the 38-pixel tile, so changing the tile size
        // moves every source rectangle in addled.png.
        tileWidth = 38;
        tileHeight = 38;
        selectorCursorX = tileWidth << 2;
        selectorCursorY = tileWidth << 1;
        pieceCursorX = 0;
        pieceCursorY = tileWidth << 1;
        carryCursorX = 0;
        carryCursorY = tileWidth * 3;
        wallEdgeX = 0;
        wallEdgeY = tileHeight << 2;
        // Worked positions with 38-pixel tiles: state icons at (152, 114), board edge marks at 152
        // + 36 = 188, panel tiles at 188 + 9 = 197, and tile glyphs at (152, 114 + 3 * 8 = 138).
        stateIconRectX = tileHeight << 2;
        stateIconRectY = tileHeight * 3;
        stateIconRectW = 18;
        stateIconRectH = 18;
        boardEdgeRectX = stateIconRectX + (stateIconRectW << 1);
        boardEdgeRectY = stateIconRectY;
        boardEdgeRectW = 9;
        boardEdgeRectH = 9;
        panelRectX = boardEdgeRectX + boardEdgeRectW;
        panelRectY = boardEdgeRectY;
        panelRectW = 9;
        panelRectH = 8;
        leftPanelW = 96;
        statusBarH = 21;
        arrowSheetX = tileWidth * 5;
        arrowSheetY = tileHeight << 1;
        arrowW = 12;
        arrowH = 12;
        glyphRectX = tileWidth << 2;
        glyphRectY = panelRectY + panelRectH * 3;
        glyphRectW = 12;
        glyphRectH = 12;
        margin = 3;
        // Walls are 6 pixels thick and centred on the grid line, so 3 pixels fall on each side;
        // wall strips are 38 - 6 = 32 pixels long and the 6-pixel joints fill the gaps between
        // them.
        marginDouble = margin << 1;
        marginShadow = margin;
        slideAcceleration = Platform.defaultSpeed;
        slideSpeedLimit = Platform.toFixed(8);
        fallAcceleration = Platform.fixedOne;
        fallSpeedLimit = Platform.toFixed(10);
        formPanelW = 160;
        // Integer division: 160 / 6 = 26, then 26 / 5 = 5 pixels.
        formCellSize = formPanelW / 6 / 5;
        formPanelTopY = 67;
        formTitleY = 24;
        formSubtitleY = 48;
        formCountY = 240;
        countTileSpacing = 12;
        countTextOffsetX = 36;
        countOffsetY = 3;
        // Fixed-point multipliers for update: zooming out keeps three quarters of the size per
        // frame, zooming in multiplies (size + 1) by five quarters, so even a tiny preview grows,
        // e.g. 3 becomes 4 * 1.25 = 5.
        zoomOutStep = Platform.parseFixed("0.75");
        zoomInStep = Platform.parseFixed("1.25");
        // Both sheets are loaded here at class load; the loaders cache them, so the later call in
        // init returns the same Image.
        loadTileSheet();
        loadAddledSheet();
        random = new Random();
        // The full version builds every backdrop sheet; the other branch needs only
        // backgroundSprites, stopped on frame 0. A failed load is printed and leaves those sheets
        // null.
        if (fullVersion) {
            loadAssets();
        } else {
            try {
                backgroundSprites = new SpriteFrames(Platform.createImage("backgrounds.png"), 0, 0,
                        tileWidth, tileHeight, 9, 15, 3);
                backgroundSprites.setFrame(0);
                backgroundSprites.stopAnimation();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        scratchCoords = new int[2];
    }

    public static Image getOffscreenImage() {
        // Created once at screen size and shared by every instance; painting anywhere in this
        // class goes into this image, so a repaint only needs to touch the changed region.
        if (offscreenImage == null) {
            offscreenImage = Platform.createImage(Platform.width, Platform.height, 0);
        }
        return offscreenImage;
    }

    public static Graphics getOffscreenGraphics() {
        if (offscreenGraphics == null) {
            offscreenGraphics = getOffscreenImage().getGraphics();
        }
        return offscreenGraphics;
    }

    /**
     * Returns the cached sheet or loads it; when loading throws, the field stays null and the next
     * call tries again.
     */
    public static Image loadTileSheet() {
        if (tileSheet == null) {
            try {
                tileSheet = Platform.createImage("tile.png");
            } catch (Exception ex) {
                // Image loading failed; callers get null
            }
        }
        return tileSheet;
    }

    /**
     * Same caching rule as loadTileSheet: one load, null on failure, retried on the next call.
     */
    public static Image loadAddledSheet() {
        if (addledSheet == null) {
            try {
                addledSheet = Platform.createImage("addled.png");
            } catch (Exception ex) {
                // Image loading failed; callers get null
            }
        }
        return addledSheet;
    }

    public AddledGame(ResourceLoader resLoader) {
        super(resLoader);
    }

    public final int getKind() {
        return 0;
    }

    // isLevelSolved -- tests the level's bit in progressBits
    private boolean isLevelSolved(int level) {
        // Eight levels per byte, most significant bit first. Minus binds tighter than >>, so the
        // mask is 128 >> (level - 8 * byteIndex); level 13 gives byte 1, shift 5, mask 4.
        int byteIndex = level / 8;
        if ((progressBits[byteIndex] & 128 >> level - (byteIndex << 3)) > 0) {
            return true;
        }
        return false;
    }

    // saveProgress -- writes solved bits and level counters to the record store
    private final void saveProgress() throws IOException {
        // Record layout is the 33 progress bytes followed by three ints, 45 bytes in all; init
        // reads them back in exactly this order, so both must change together.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        out.write(progressBits, 0, progressBits.length);
        out.writeInt(solvedCount);
        out.writeInt(lastUnlockedLevel);
        out.writeInt(currentLevel);
        out.close();
        GameCanvas.saveRecord("addled_data", stream.toByteArray());
    }

    // moveDragLeft -- moves the carried piece one cell left if the way is open
    private final void moveDragLeft() {
        // The cell needs an open left side and the target must be empty; from column 0 the target
        // is the last column, so pieces wrap. At column 0 getOpenSides checks only the cell's own
        // wall bits. The snapshot is pushed before the move so undo returns to this spot.
        if ((getOpenSides(cursorCol, cursorRow) & 4) > 0) {
            if (getTileType(cursorCol > 0 ? cursorCol - 1 : columns - 1, cursorRow) == 0) {
                pushUndo();
                moveCursor(2);
            }
        }
    }

    // moveDragRight -- moves the carried piece one cell right if the way is open
    private final void moveDragRight() {
        // Mirror of moveDragLeft: the last column wraps to column 0, and direction 5 is the
        // rightward step moveCursor expects.
        if ((getOpenSides(cursorCol, cursorRow) & 8) > 0) {
            if (getTileType(cursorCol < columns - 1 ? cursorCol + 1 : 0, cursorRow) == 0) {
                pushUndo();
                moveCursor(5);
            }
        }
    }

    // showDialog -- starts a timed message step identified by id
    private final void showDialog(int lifetime, short id) {
        // The dialog sprite draws nothing; it is only a timer whose id sits in params[2]. When its
        // lifetime ends, or a key in state 10 kills it, onSpriteRemoved receives it and runs the
        // step for that id, so ids 514–517 chain messages. A lifetime of 0 or less leaves it alive
        // until killed.
        this.dialogSprite = new Sprite();
        this.dialogSprite.params[2] = id;
        this.dialogSprite.listener = this;
        state = 10;
        if (lifetime > 0) {
            this.dialogSprite.setLifetime(lifetime);
        }
        add(this.dialogSprite);
    }

    public final void handleKey(int keyCode) {
        // Stamped on every press so pollHeldKeys waits 750 ms before auto-repeat starts.
        int gameAction = app.getGameAction(keyCode);
        lastKeyTime = System.currentTimeMillis();
        // Key codes 35, 42 and 51–57 are the characters '#', '*' and digits; only characters that
        // can occur in the sequence are collected, and any other key empties it.
        switch (keyCode) {
            case 35:
                typedCode = typedCode + "#";
                break;
            case 42:
                typedCode = typedCode + "*";
                break;
            case 51:
                typedCode = typedCode + "3";
                break;
            case 53:
                typedCode = typedCode + "5";
                break;
            case 55:
                typedCode = typedCode + "7";
                break;
            case 56:
                typedCode = typedCode + "8";
                break;
            case 57:
                typedCode = typedCode + "9";
                break;
            default:
                typedCode = "";
                break;
        }
        // typedCode must stay a prefix of password; a wrong key empties it and is not kept as the
        // start of a new try. A full match sets lastUnlockedLevel to 259, unlocking levels 0–259,
        // shows a message for 48 frames and saves; a failed save is ignored.
        if (typedCode.length() > 0 && !typedCode.equals(password.substring(0, typedCode.length()))) {
            typedCode = "";
        } else if (typedCode.length() == password.length()) {
            TextSprite unlockText = new TextSprite(titleFont, titleStyle, "All Levels Unlocked!", null);
            Sprite unlockSprite = new Sprite(Platform.width / 2, Platform.height / 2, new SpriteFrames(unlockText));
            add(unlockSprite);
            unlockSprite.setLifetime(48);
            lastUnlockedLevel = 259;
            try {
                saveProgress();
            } catch (Exception ex) {
            }
            typedCode = "";
        }
        // Values 1, 6, 2 and 5 are up, down, left and right as moveCursor reads them, and 8
        // selects; 15 or 42 answers the left status label and 17 or 35 the right one, which
        // onPointerEvent also sends for taps on those panels.
        handling: switch (state) {
            case 0:
                switch (gameAction) {
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                        moveCursor(gameAction);
                        break;
                    // Undo restores the newest snapshot, in which pushUndo put the carried piece
                    // back in the cursor cell, then falls into the select case so that piece is
                    // lifted again; the pick-up runs whether or not a snapshot existed.
                    case 17:
                    case 35:
                        undo();
                        // falls through
                    case 8: {
                        int tileType = getTileType(cursorCol, cursorRow);
                        // Only pieces can be lifted; empty cells (0) and solid cells (7) leave the
                        // state unchanged.
                        if (tileType != 0 && tileType != 7) {
                            pickUpPiece();
                            break handling;
                        }
                        break;
                    }
                    case 15:
                    case 42:
                        showResetConfirm();
                        break handling;
                    default:
                        break;
                }
                return;
            case 1:
                switch (gameAction) {
                    // While carrying, a single up or down press is ignored; pollHeldKeys moves the
                    // piece vertically only while the key is held.
                    case 1:
                    case 6:
                        break handling;
                    case 2:
                        moveDragLeft();
                        break handling;
                    case 5:
                        moveDragRight();
                        break;
                    // setTileType writes the carried type into the cursor cell (after a move it is
                    // already there, flagged 0x100) and clears its hold flag; releaseCell then
                    // hands painting back to the board.
                    case 8: {
                        this.dragSprite.kill();
                        setTileType(cursorCol, cursorRow, this.dragSprite.params[2]);
                        this.dragSprite = null;
                        releaseCell(cursorCol, cursorRow);
                        // A type 5 or 9 dropped under a piece with an open top is flagged held, so
                        // startVanishing ignores the weight already on it; it reacts only after
                        // that weight leaves and a piece lands again.
                        if ((getTileType(cursorCol, cursorRow) == 5 || getTileType(cursorCol, cursorRow) == 9)
                                && cursorRow > 0 && getTileType(cursorCol, cursorRow - 1) != 0
                                && getTileType(cursorCol, cursorRow - 1) != 7
                                && (getOpenSides(cursorCol, cursorRow) & 1) > 0) {
                            tileGrid[cursorCol][cursorRow] |= 0x200;
                        }
                        redrawBoard();
                        returnToPlaying();
                        break handling;
                    }
                    case 15:
                    case 42:
                        showResetConfirm();
                        break handling;
                    case 17:
                    case 35:
                        undo();
                        break handling;
                    default:
                        break;
                }
                return;
            // Level select: levelTens and levelOnes form the shown level, tens wrapping inside
            // 0..lastUnlockedLevel / 10. With lastUnlockedLevel 29, left from level 0 gives ones 9
            // and tens 2, level 29. Each change starts the zoom-out, and update loads targetLevel
            // once the preview has shrunk.
            case 6:
                switch (gameAction) {
                    case 1:
                        // Up and down change the tens digit only when at least two groups of ten
                        // are unlocked; otherwise the key does nothing.
                        if (lastUnlockedLevel >= 10) {
                            levelTens--;
                            if (levelTens < 0) {
                                levelTens = lastUnlockedLevel / 10;
                            }
                            targetLevel = getSelectedLevel();
                            startTransition();
                            break handling;
                        }
                        break;
                    case 2:
                        levelOnes--;
                        if (levelOnes < 0) {
                            levelOnes = 9;
                            levelTens--;
                            if (levelTens < 0) {
                                levelTens = lastUnlockedLevel / 10;
                            }
                        }
                        targetLevel = getSelectedLevel();
                        startTransition();
                        break handling;
                    case 5:
                        levelOnes++;
                        if (levelOnes == 10) {
                            levelOnes = 0;
                            levelTens++;
                            if (levelTens > lastUnlockedLevel / 10) {
                                levelTens = 0;
                            }
                        }
                        targetLevel = getSelectedLevel();
                        startTransition();
                        break;
                    case 6:
                        if (lastUnlockedLevel >= 10) {
                            levelTens++;
                            if (levelTens > lastUnlockedLevel / 10) {
                                levelTens = 0;
                            }
                            targetLevel = getSelectedLevel();
                            startTransition();
                            break handling;
                        }
                        break;
                    // Saves progress, removes the next-level label, clears the screen and enters
                    // state 9, where update zooms the preview to board size and starts play.
                    case 8: {
                        try {
                            saveProgress();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (nextLevelGroup != null) {
                            nextLevelGroup.kill();
                        }
                        paintBackground(0, 0, Platform.width, Platform.height - statusBarH);
                        state = 9;
                        break handling;
                    }
                    // Jumps to the next unsolved level at once, without the zoom, then reloads and
                    // repaints it at full preview size.
                    case 17:
                        selectNextUnsolved();
                        currentLevel = getSelectedLevel();
                        try {
                            loadLevel(currentLevel);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        showLevelInfo();
                        layoutBoard(formPanelW);
                        positionButtons();
                        break handling;
                    default:
                        break;
                }
                return;
            // Any key during a message kills the dialog timer early, which advances the message
            // chain through onSpriteRemoved.
            case 10:
                dialogSprite.kill();
                return;
            // Reset question: the left answer restores the cursor, carried piece and board and
            // returns to prevState; the right answer discards the carried piece and reopens the
            // level screen, which reloads the level from its file.
            case 11:
                switch (gameAction) {
                    case 15:
                    case 42:
                        cursorSprite.show();
                        if (this.dragSprite != null) {
                            this.dragSprite.show();
                        }
                        paintBackground(0, 0, Platform.width, Platform.height);
                        redrawBoard();
                        showResetMenu();
                        state = prevState;
                        break handling;
                    case 17:
                    case 35:
                        if (this.dragSprite != null) {
                            this.dragSprite.show();
                            this.dragSprite.kill();
                            this.dragSprite = null;
                        }
                        openLevelScreen();
                        break;
                    default:
                        break;
                }
                return;
            // Quit question: the right answer quits; the left one returns to the state requestQuit
            // saved and repaints what that state shows, since showMessage painted over the
            // offscreen image.
            case 12:
                switch (gameAction) {
                    case 15:
                    case 42:
                        state = prevState;
                        // Restores flag 1024 on the canvas and on boardGroup, which requestQuit
                        // cleared, and shows the board sprites again.
                        setFlag(1024, true);
                        boardGroup.setFlag(1024, true);
                        boardGroup.show();
                        switch (state) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                paintBackground(0, 0, Platform.width, Platform.height);
                                redrawBoard();
                                showResetMenu();
                                break;
                            case 6:
                                arrowGroup.setEffect(ResourceLoader.defaultEffect);
                                showLevelInfo();
                                layoutBoard(formPanelW);
                                break handling;
                            case 7:
                            case 8:
                            case 9:
                                showLevelInfo();
                                break handling;
                            case 10:
                                // the message paused by the question goes on to its next step
                                paintBackground(0, 0, Platform.width, Platform.height);
                                redrawBoard();
                                dialogSprite.listener = this;
                                dialogSprite.kill();
                                break handling;
                            default:
                                break;
                        }
                        return;
                    case 17:
                    case 35:
                        app.quit();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Levels are zero based: tens 2 and ones 7 give level 27, shown to the player as LEVEL 28.
     */
    private final int getSelectedLevel() {
        return levelTens * 10 + levelOnes;
    }

    // pollHeldKeys -- repeats cursor moves while a direction key is held
    private final void pollHeldKeys() {
        // Auto-repeat begins only when 750 ms have passed since the last key press; then it moves
        // at most one cell per call, from update and again when each slide ends. A slide sets
        // state 4, so repeated moves never start while one is running.
        if (System.currentTimeMillis() - lastKeyTime < 750L) {
            return;
        }
        switch (state) {
            case 0:
                if (app.isKeyHeld(1)) {
                    moveCursor(1);
                    return;
                }
                if (app.isKeyHeld(6)) {
                    moveCursor(6);
                    return;
                }
                if (app.isKeyHeld(2)) {
                    moveCursor(2);
                    return;
                }
                if (app.isKeyHeld(5)) {
                    moveCursor(5);
                }
                break;
            case 1:
                // Held up lifts the carried piece only through an open top into an empty cell,
                // wrapping from row 0, and pushes no undo snapshot; held down pushes one first.
                if (app.isKeyHeld(1)) {
                    if ((getOpenSides(cursorCol, cursorRow) & 1) > 0 && getTileAbove(cursorCol, cursorRow) == 0) {
                        moveCursor(1);
                    }
                    return;
                }
                if (app.isKeyHeld(6)) {
                    if ((getOpenSides(cursorCol, cursorRow) & 2) > 0 && getTileBelow(cursorCol, cursorRow) == 0) {
                        pushUndo();
                        moveCursor(6);
                    }
                    return;
                }
                if (app.isKeyHeld(2)) {
                    moveDragLeft();
                    return;
                }
                if (app.isKeyHeld(5)) {
                    moveDragRight();
                    return;
                }
                break;
            default:
                break;
        }
    }

    // moveCursor -- steps the cursor one cell (wrapping) and starts its slide animation
    private final void moveCursor(int direction) {
        // While carrying, the piece's type is moved in tileGrid from the old cell to the new one
        // around the step, and pendingWireMove asks for it to be lifted again once any vanishing
        // or falling the move starts has finished.
        if (state == 1) {
            pendingWireMove = true;
            setTileType(cursorCol, cursorRow, 0);
        }
        if (direction != 2 && direction != 5) {
            // Rows wrap: up from row 0 lands on rows - 1, down from the last row lands on row 0.
            int step = direction == 1 ? -1 : 1;
            cursorRow += step;
            if (cursorRow < 0) {
                cursorRow = rows - 1;
            } else if (cursorRow == rows) {
                cursorRow = 0;
            }
            // A Tween made with 16 slides vertically, one made with 15 horizontally;
            // onSpriteMessage tells them apart by that number. Property 3 holds the step sign, the
            // acceleration and speed limit come from slideAcceleration and slideSpeedLimit, and
            // properties 0 and 1 start at the half-tile limits outside the board, with the side in
            // the step's direction narrowed to one tile from the current position.
            SpriteAttributes slide = new Tween(cursorSprite, 16);
            slide.setProperty(3, step);
            slide.setProperty(905071, slideAcceleration);
            slide.setProperty(905072, slideSpeedLimit);
            slide.setProperty(10220222, 0);
            slide.setProperty(0, boardScreenBottom);
            slide.setProperty(1, boardScreenTop);
            // Property 4 gets 7 when the step wraps and 9 otherwise; onSpriteMessage answers event
            // 7 by setting new bounds near the opposite edge and event 9 by ending the move.
            // Example: with 6 rows, down from row 5 sets cursorRow 0, so 7 is used.
            if (step > 0) {
                slide.setProperty(0, cursorSprite.pos[1] + tileHeight);
                if (cursorRow == 0) {
                    slide.setProperty(4, 7);
                } else {
                    slide.setProperty(4, 9);
                }
            } else {
                slide.setProperty(1, cursorSprite.pos[1] - tileHeight);
                if (cursorRow == rows - 1) {
                    slide.setProperty(4, 7);
                } else {
                    slide.setProperty(4, 9);
                }
            }
            cursorSprite.setMotion(slide);
        } else {
            int step = direction == 2 ? -1 : 1;
            cursorCol += step;
            if (cursorCol < 0) {
                cursorCol = columns - 1;
            } else if (cursorCol == columns) {
                cursorCol = 0;
            }
            SpriteAttributes slide = new Tween(cursorSprite, 15);
            slide.setProperty(3, step);
            slide.setProperty(905071, slideAcceleration);
            slide.setProperty(905072, slideSpeedLimit);
            slide.setProperty(10220222, 0);
            slide.setProperty(0, boardScreenRight);
            slide.setProperty(1, boardScreenLeft);
            if (step > 0) {
                slide.setProperty(0, cursorSprite.pos[0] + tileWidth);
                if (cursorCol == 0) {
                    slide.setProperty(4, 7);
                } else {
                    slide.setProperty(4, 9);
                }
            } else {
                slide.setProperty(1, cursorSprite.pos[0] - tileWidth);
                if (cursorCol == columns - 1) {
                    slide.setProperty(4, 7);
                } else {
                    slide.setProperty(4, 9);
                }
            }
            cursorSprite.setMotion(slide);
        }
        // Writing the carried type at the new cell also sets 0x100, so the board keeps leaving
        // that cell to dragSprite.
        if (state == 1) {
            setTileType(cursorCol, cursorRow, this.dragSprite.params[2]);
        }
        // State 4 blocks key moves until onSpriteMessage ends the slide; the listener routes the
        // slide's events here and is cleared when the slide finishes.
        state = 4;
        cursorSprite.listener = this;
    }

    // pickUpPiece -- lifts the piece under the cursor into dragSprite
    private final void pickUpPiece() {
        // The hold flag is copied onto dragSprite as flag 512 before setTileType(…, 0) wipes it,
        // so pushUndo can write it back into a snapshot. The cell is then emptied and the board
        // repainted without it, leaving dragSprite to draw the piece.
        updateCursor();
        cursorSprite.show();
        cursorSprite.setFrames(carryCursorSprite);
        boolean held = (tileGrid[cursorCol][cursorRow] & 0x200) > 0;
        dragSprite = createPieceSprite(cursorCol, cursorRow);
        dragSprite.setFlag(512, held);
        setTileType(cursorCol, cursorRow, 0);
        redrawBoard();
        state = 1;
    }

    // startVanishing -- finds touching wires of one colour and other vanishing pieces,
    // starts their vanish animation and returns true if any were found
    private final boolean startVanishing() {
        // First pass resets linkStatus to 7 (keep) and marks each wire standing directly on a type
        // 6 cell with 8: it vanishes and leaves a type 8 tile. The bottom row is never checked
        // against row 0 here.
        boolean found = false;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int tileType = getTileType(col, row);
                linkStatus[col][row] = 7;
                if (isWireType(tileType) && row < rows - 1 && getTileType(col, row + 1) == 6) {
                    linkStatus[col][row] = 8;
                    found = true;
                }
            }
        }
        // Second pass: a wire vanishes (0) when an orthogonal neighbour has the same type and is
        // not marked 8; e.g. type 3 wires at (1, 2) and (2, 2) both get 0, while a type 3 wire
        // marked 8 neither vanishes with nor links its neighbours. Neighbours are not wrapped
        // across board edges.
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int tileType = getTileType(col, row);
                if (linkStatus[col][row] != 8 && isWireType(tileType)
                        && (col > 0 && linkStatus[col - 1][row] != 8 && getTileType(col - 1, row) == tileType
                        || col < columns - 1 && linkStatus[col + 1][row] != 8 && getTileType(col + 1, row) == tileType
                        || row > 0 && linkStatus[col][row - 1] != 8 && getTileType(col, row - 1) == tileType
                        || row < rows - 1 && linkStatus[col][row + 1] != 8 && getTileType(col, row + 1) == tileType)) {
                    linkStatus[col][row] = 0;
                    found = true;
                    // If the piece waiting to be lifted again vanishes, the pending pick-up is
                    // cancelled.
                    if (cursorCol == col && cursorRow == row) {
                        pendingWireMove = false;
                    }
                } else if (tileType != 5 && tileType != 9 || row >= rows - 1 || getTileType(col, row + 1) != 6) {
                    if (tileType == 5 && row > 0 && (tileGrid[col][row] & 0x200) == 0 && getTileType(col, row - 1) != 0
                            && getTileType(col, row - 1) != 7 && (getOpenSides(col, row) & 1) > 0) {
                        linkStatus[col][row] = 9;
                        found = true;
                    } else if (tileType != 5 && tileType != 9
                            || row != 0 && getTileType(col, row - 1) != 0 && getTileType(col, row - 1) != 7
                                    && (getOpenSides(col, row) & 1) != 0) {
                        if (tileType == 9 && row > 0 && (tileGrid[col][row] & 0x200) == 0
                                && getTileType(col, row - 1) != 0 && getTileType(col, row - 1) != 7
                                && (getOpenSides(col, row) & 1) > 0) {
                            linkStatus[col][row] = 0;
                            found = true;
                            if (cursorCol == col && cursorRow == row) {
                                pendingWireMove = false;
                            }
                        }
                    } else {
                        tileGrid[col][row] &= ~0x200;
                        linkStatus[col][row] = 7;
                    }
                } else {
                    linkStatus[col][row] = 0;
                    found = true;
                    if (cursorCol == col && cursorRow == row) {
                        pendingWireMove = false;
                    }
                }
            }
        }
        // Anything found stops play: the cursor hides, a carried piece is dropped into its cell,
        // which the move already wrote into tileGrid, falling sprites are cleared, and state 5
        // waits for the vanish animations.
        if (found) {
            cursorSprite.hide();
            if (dragSprite != null) {
                dragSprite.kill();
                dragSprite = null;
                releaseCell(cursorCol, cursorRow);
            }
            vanishingPieceCount = 0;
            clearPieces();
            state = 5;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns; col++) {
                    int tileType = getTileType(col, row);
                    // Each changed cell gets a sprite showing its old type before the grid takes
                    // the new value (0, 8 or 9); clearing 0x100 lets the board paint the result
                    // under it. The sprites share their type's frames, so startAnimation animates
                    // all of that type. Each lives 24 frames, and its removal counts
                    // vanishingPieceCount down in onSpriteRemoved.
                    if (linkStatus[col][row] != 7) {
                        Sprite piece = createPieceSprite(col, row);
                        setTileType(col, row, linkStatus[col][row]);
                        tileGrid[col][row] &= ~0x100;
                        if (linkStatus[col][row] == 9) {
                            tileGrid[col][row] |= 0x200;
                        }
                        piece.frames.startAnimation();
                        piece.setLifetime(24);
                        piece.listener = this;
                        vanishingPieceCount++;
                    } else if ((tileType == 5 || tileType == 9)
                            && (row == 0 || getTileType(col, row - 1) == 0 || getTileType(col, row - 1) == 7
                                    || (getOpenSides(col, row) & 1) == 0)) {
                        // A kept 5 or 9 with nothing resting on it, or at row 0, or with a closed
                        // top, loses its hold flag, matching the rule of the second pass.
                        tileGrid[col][row] &= ~0x200;
                    }
                }
            }
            redrawBoard();
            return true;
        }
        return false;
    }

    // selectNextUnsolved -- moves the level selection to the next unsolved unlocked level
    private final void selectNextUnsolved() {
        // Counts solved levels among the unlocked ones; only if one is unsolved does currentLevel
        // step forward, wrapping to 0 after lastUnlockedLevel, until it hits an unsolved level.
        // With 0–19 unlocked and current 19 the search starts at 0. When all are solved the
        // selection stays, which also keeps the loop from running forever.
        solvedCount = 0;
        for (int i = 0; i <= lastUnlockedLevel; i++) {
            if (isLevelSolved(i)) {
                solvedCount++;
            }
        }
        if (solvedCount < lastUnlockedLevel + 1) {
            do {
                currentLevel = (currentLevel + 1) % (lastUnlockedLevel + 1);
            } while (isLevelSolved(currentLevel));
            levelTens = currentLevel / 10;
            levelOnes = currentLevel - levelTens * 10;
        }
    }

    // onLevelComplete -- marks the level solved, unlocks the next ten when all are solved and shows the result
    private void onLevelComplete() {
        // Sets the level's bit, recounts, and unlocks the next ten when every unlocked level is
        // solved: solving the last of 0–9 raises lastUnlockedLevel from 9 to 19. At the cap of 259
        // a count of 260 instead flags the final fanfare.
        levelRaised = false;
        finalLevelRaised = false;
        int byteIndex = currentLevel / 8;
        progressBits[byteIndex] |= 128 >> currentLevel - (byteIndex << 3);
        solvedCount = 0;
        for (int i = 0; i <= lastUnlockedLevel; i++) {
            if (isLevelSolved(i)) {
                solvedCount++;
            }
        }
        if (solvedCount == lastUnlockedLevel + 1 && lastUnlockedLevel < 259) {
            lastUnlockedLevel += 10;
            levelRaised = true;
        } else if (solvedCount == 260) {
            finalLevelRaised = true;
        }
        try {
            saveProgress();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The selection moves to the next level when it is unlocked, otherwise to the next
        // unsolved one; level 259 keeps its selection.
        if (currentLevel < 259) {
            if (currentLevel < lastUnlockedLevel) {
                currentLevel++;
                levelTens = currentLevel / 10;
                levelOnes = currentLevel - levelTens * 10;
            } else {
                selectNextUnsolved();
            }
        }
        if (!levelRaised && !finalLevelRaised) {
            switchMusic(levelClearMusic, 1);
        } else {
            switchMusic(fanfareMusic, 1);
        }
        cursorSprite.hide();
        setStatusText(2, "");
        setStatusText(5, "");
        // Starts the message chain: dialog 514 fires after 48 frames and onSpriteRemoved shows
        // Level Clear, then the unlock or completion text, then returns to the level screen.
        showDialog(48, (short) 514);
    }

    // isBoardEmpty -- true when no wire pieces are left
    private final boolean isBoardEmpty() {
        // Only wire types 1–4 count; pieces of other types may remain on a solved board.
        boolean empty = true;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                if (isWireType(getTileType(col, row))) {
                    empty = false;
                }
            }
        }
        return empty;
    }

    // addDirtyRect -- grows clipRect to cover the given rectangle
    private final void addDirtyRect(int[] rect) {
        // A width of -1 marks clipRect as empty, as startFalling sets it, so the first rectangle
        // is copied and later ones are merged with Platform.union.
        if (clipRect[2] == -1) {
            System.arraycopy(rect, 0, clipRect, 0, 4);
            return;
        }
        clipRect = Platform.union(rect, clipRect);
    }

    // startFalling -- lets pieces above open cells fall one cell (wrapping) and returns true if any moved
    private final boolean startFalling() {
        // Each call moves every loose piece at most one cell; the landing of the round's last
        // falling sprite calls it again, so stacks drop one row per round until nothing moves.
        clipRect[0] = -1;
        clipRect[1] = -1;
        clipRect[2] = -1;
        clipRect[3] = -1;
        boolean moved = false;
        fallingPieceCount = 0;
        for (int i = 0; i < tileGrid.length; i++) {
            System.arraycopy(tileGrid[i], 0, workGrid[i], 0, tileGrid[i].length);
        }
        // Columns are handled one at a time. Scanning up from the bottom finds the lowest empty
        // cell with an open top whose upper neighbour (row 0 wraps to the last row) holds a piece;
        // a column without such a gap is left alone.
        for (int col = columns - 1; col >= 0; col--) {
            boolean hasGap = false;
            int gapRow;
            for (gapRow = rows - 1; gapRow >= 0; gapRow--) {
                if (isPieceType(getTileAbove(col, gapRow)) && getTileType(col, gapRow) == 0
                        && (getOpenSides(col, gapRow) & 1) > 0) {
                    hasGap = true;
                    break;
                }
            }
            if (hasGap) {
                int row = gapRow;
                // From the gap the walk goes upward, wrapping once around the column back to
                // gapRow. Moving a piece empties its cell, so the piece above now sees an empty
                // cell below and moves too: pieces in rows 1–3 above a gap at row 4 all drop one
                // row in this pass.
                do {
                    int tileType = getTileType(col, row);
                    if (isPieceType(tileType) && getTileBelow(col, row) == 0 && (getOpenSides(col, row) & 2) > 0) {
                        moved = true;
                        fallingPieceCount++;
                        // A carried piece cannot hang while pieces fall: dragSprite is dropped
                        // into its cell and pendingWireMove asks to lift it again once the board
                        // settles.
                        if (dragSprite != null) {
                            pendingWireMove = true;
                            dragSprite.kill();
                            dragSprite = null;
                            releaseCell(cursorCol, cursorRow);
                        }
                        // When the falling piece is the one under the cursor, the cursor moves
                        // down (wrapping) to the first cell whose lower neighbour is filled or
                        // whose bottom is closed, the cell that piece rests on if nothing else
                        // moves.
                        if (col == cursorCol && row == cursorRow) {
                            do {
                                cursorRow = cursorRow < rows - 1 ? cursorRow + 1 : 0;
                            } while (getTileBelow(cursorCol, cursorRow) == 0 && (getOpenSides(cursorCol, cursorRow) & 2) > 0);
                        }
                        // A sprite already falling from the previous round is found by its cell in
                        // placedSprites and gets one more tile of travel by raising property
                        // 21100213 by tileHeight in fixed point. Otherwise a new sprite gets a
                        // SpeedController whose 21100213 starts at its top plus one tile, with
                        // fallAcceleration and fallSpeedLimit, and whose property 4 is 10, the
                        // event onSpriteMessage counts as a landing.
                        Sprite fallingSprite = null;
                        Enumeration sprites = placedSprites.elements();
                        while (sprites.hasMoreElements()) {
                            Sprite candidate = (Sprite) sprites.nextElement();
                            int[] cell = getSpriteTile(candidate);
                            if (cell[0] == col && cell[1] == row) {
                                fallingSprite = candidate;
                                break;
                            }
                        }
                        if (fallingSprite != null) {
                            SpriteAttributes fall = fallingSprite.secondaryMotion;
                            fall.setProperty(21100213, fall.getProperty(21100213) + Platform.toFixed(tileHeight));
                            fallingSprite.listener = this;
                            fallingSprite.show();
                        } else {
                            fallingSprite = createPieceSprite(col, row);
                            placedSprites.addElement(fallingSprite);
                            SpriteAttributes fall = new SpeedController(fallingSprite);
                            fall.setProperty(21100213, Platform.toFixed(fallingSprite.pos[1] + tileHeight));
                            fall.setProperty(21100214, 0);
                            fall.setProperty(4, 10);
                            fall.setProperty(3, 0);
                            fall.setProperty(21100210, fallAcceleration);
                            fall.setProperty(21100212, fallSpeedLimit);
                            fallingSprite.setSecondaryMotion(fall);
                            fallingSprite.listener = this;
                        }
                        // The piece moves down in tileGrid at once, wrapping from the last row to
                        // row 0; its new cell is flagged 0x100 so the board leaves it to the
                        // sprite, and userData follows the piece so the next round finds the
                        // sprite again.
                        int nextRow = row < rows - 1 ? row + 1 : 0;
                        setTileType(col, row, 0);
                        setTileType(col, nextRow, tileType);
                        tileGrid[col][nextRow] |= 0x100;
                        fallingSprite.userData = new int[] { col, nextRow };
                    }
                } while ((row = row > 0 ? row - 1 : rows - 1) != gapRow);
            }
        }
        // Sprites whose listener is null landed in an earlier round and did not move again now, so
        // they are removed and their cells go back to the board painter.
        Enumeration sprites = placedSprites.elements();
        while (sprites.hasMoreElements()) {
            Sprite sprite = (Sprite) sprites.nextElement();
            if (sprite.listener == null) {
                removePieceSprite(sprite);
            }
        }
        // Only the dirty rectangle gathered by createPieceSprite and removePieceSprite is
        // repainted; state 3 then waits for landing events, and touch dragging ends.
        if (moved) {
            cursorSprite.hide();
            if (clipRect[2] != -1) {
                redrawRegion(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            }
            state = 3;
            selectionActive = false;
            return true;
        }
        return false;
    }

    // clearPieces -- removes all falling piece sprites
    private final void clearPieces() {
        // Drops every falling sprite at once and returns each cell to the board painter; listeners
        // are cleared first and the count reset, so no landing is still awaited.
        Enumeration sprites = placedSprites.elements();
        while (sprites.hasMoreElements()) {
            Sprite sprite = (Sprite) sprites.nextElement();
            sprite.listener = null;
            removePieceSprite(sprite);
        }
        placedSprites.removeAllElements();
        fallingPieceCount = 0;
    }

    // createPieceSprite -- creates a sprite for the piece in a cell and marks the cell as sprite-drawn
    private final Sprite createPieceSprite(int col, int row) {
        // The cell must hold a type from 1 to 9, since the type indexes tileSprites at type - 1;
        // type 0 would index -1 and throw. The sprite shares its type's frames, reset to frame 0,
        // sits at depth 50 in boardGroup, and keeps its cell in userData and its type in params[2]
        // for onSpriteRemoved.
        int tileType = getTileType(col, row);
        tileGrid[col][row] |= 0x100;
        SpriteFrames frames = tileSprites[tileType - 1];
        frames.setFrame(0);
        frames.stopAnimation();
        Sprite piece = new Sprite(frames);
        int[] screenPos = tileToScreen(col, row);
        piece.setLeft(screenPos[0]);
        piece.setTop(screenPos[1]);
        piece.depth = 50;
        piece.userData = new int[] { col, row };
        piece.params[2] = (short) tileType;
        // Its bounds join the dirty rectangle so startFalling can repaint just this area.
        addDirtyRect(piece.getBounds());
        boardGroup.add(piece);
        return piece;
    }

    // releaseCell -- lets the board paint the cell's piece again
    private final void releaseCell(int col, int row) {
        tileGrid[col][row] &= ~0x100;
    }

    /**
     * Marks the sprite's area for repainting and hands its last cell back to the board before
     * killing it.
     */
    private final void removePieceSprite(Sprite piece) {
        addDirtyRect(piece.getBounds());
        int[] cell = getSpriteTile(piece);
        releaseCell(cell[0], cell[1]);
        piece.kill();
    }

    // loadLevel -- reads a level from the packed level files
    private void loadLevel(int level) throws IOException {
        // loadedLevel keeps the full index before it is reduced to a position in its file, because
        // parseLevel adds the wrapped edge walls only for levels 200 and up. Example: level 205 in
        // the full version reads entry 5 of 201_260.dat.
        this.loadedLevel = level;
        InputStream resourceAsStream;
        if (!fullVersion) {
            if (level >= 150) {
                resourceAsStream = getClass().getResourceAsStream("/151_200.dat");
                level -= 150;
            } else if (level >= 100) {
                resourceAsStream = getClass().getResourceAsStream("/101_150.dat");
                level -= 100;
            } else if (level >= 50) {
                resourceAsStream = getClass().getResourceAsStream("/51_100.dat");
                level -= 50;
            } else {
                resourceAsStream = getClass().getResourceAsStream("/1_50.dat");
            }
        } else if (level >= 200) {
            resourceAsStream = getClass().getResourceAsStream("/201_260.dat");
            level -= 200;
        } else if (level >= 150) {
            resourceAsStream = getClass().getResourceAsStream("/151_200.dat");
            level -= 150;
        } else if (level >= 100) {
            resourceAsStream = getClass().getResourceAsStream("/101_150.dat");
            level -= 100;
        } else if (level >= 50) {
            resourceAsStream = getClass().getResourceAsStream("/51_100.dat");
            level -= 50;
        } else {
            resourceAsStream = getClass().getResourceAsStream("/1_50.dat");
        }
        DataInputStream stream = new DataInputStream(resourceAsStream);
        // Entries carry no index, so the loop reads each header and skips its cells until the
        // wanted one; a header 0x57 means 5 columns and 7 rows, followed by 35 cell bytes. It
        // stops holding the wanted entry's header and size.
        int index = 0;
        byte header = 0;
        int levelCols = 0;
        int levelRows = 0;
        // each entry is a size byte (columns << 4 | rows) followed by one byte per cell
        while (index <= level) {
            header = stream.readByte();
            levelCols = header >> 4;
            levelRows = header & 0xf;
            if (++index <= level) {
                stream.skip(levelCols * levelRows);
            }
        }
        // data keeps the header at index 0 and the cells row by row after it, the layout
        // parseLevel expects.
        byte[] data = new byte[levelCols * levelRows + 1];
        data[0] = header;
        for (int i = 1; i <= levelCols * levelRows; i++) {
            data[i] = stream.readByte();
        }
        stream.close();
        parseLevel(data);
    }

    private static final int randomInt(int bound) {
        // The remainder of a random int has magnitude below bound, so Math.abs gives 0..bound-1.
        // It draws from the shared Random, whose seed parseLevel and paintMenuBackground reset for
        // repeatable patterns.
        return Math.abs(random.nextInt() % bound);
    }

    // parseLevel -- builds the grids and layout for a loaded level
    private void parseLevel(byte[] data) {
        // Each cell byte goes straight into tileGrid: wall bits in the low nibble, type in the
        // next. A type 5 cell that starts under a piece with an open top is flagged held so the
        // weight already there at load does not count.
        byte header = data[0];
        columns = header >> 4;
        rows = header & 0xf;
        levelTypes = new int[columns][rows];
        tileGrid = new int[columns][rows];
        workGrid = new int[columns][rows];
        int index = 1;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                tileGrid[col][row] = data[index];
                if (getTileType(col, row) == 5 && row > 0 && getTileType(col, row - 1) != 0
                        && getTileType(col, row - 1) != 7 && (getOpenSides(col, row) & 1) > 0) {
                    tileGrid[col][row] |= 0x200;
                }
                index++;
            }
        }
        // Levels 200 and up: a cell value of exactly 112 is solid type 7 with no walls. The first
        // four loops add walls across the wrapped edges, top row against bottom row and left
        // column against right, so pieces cannot wrap into or out of solid cells; the last loop
        // walls each solid cell on every side facing a non-solid neighbour.
        if (loadedLevel >= 200) {
            // close the edges between solid cells and open cells, also across the wrapped board edges
            for (int col = 0; col < columns; col++) {
                if (tileGrid[col][0] != 112 && tileGrid[col][rows - 1] == 112) {
                    tileGrid[col][0] |= 1;
                }
            }
            for (int row = 0; row < rows; row++) {
                if (tileGrid[0][row] != 112 && tileGrid[columns - 1][row] == 112) {
                    tileGrid[0][row] |= 4;
                }
            }
            for (int row = 0; row < rows; row++) {
                if (((tileGrid[0][row] & 4) > 0 || (tileGrid[0][row] & 0x70) == 112)
                        && (tileGrid[columns - 1][row] & 0x70) != 112) {
                    tileGrid[columns - 1][row] |= 8;
                }
            }
            for (int col = 0; col < columns; col++) {
                if (((tileGrid[col][0] & 1) > 0 || (tileGrid[col][0] & 0x70) == 112)
                        && (tileGrid[col][rows - 1] & 0x70) != 112) {
                    tileGrid[col][rows - 1] |= 2;
                }
            }
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns; col++) {
                    if ((tileGrid[col][row] & 0x70) == 112) {
                        if (row > 0 && (tileGrid[col][row - 1] & 0x70) != 112) {
                            tileGrid[col][row] |= 1;
                        }
                        if (row < rows - 1 && (tileGrid[col][row + 1] & 0x70) != 112) {
                            tileGrid[col][row] |= 2;
                        }
                        if (col > 0 && (tileGrid[col - 1][row] & 0x70) != 112) {
                            tileGrid[col][row] |= 4;
                        }
                        if (col < columns - 1 && (tileGrid[col + 1][row] & 0x70) != 112) {
                            tileGrid[col][row] |= 8;
                        }
                    }
                }
            }
        }
        // wallGrid has one entry per grid point, (columns + 1) by (rows + 1). Each wall sets on
        // its two end points the directions it leaves them in: a left wall of cell (c, r) gives
        // point (c, r) bit 2 (down) and (c, r + 1) bit 1 (up); a top wall gives (c, r) bit 8
        // (right) and (c + 1, r) bit 4 (left).
        wallGrid = new int[columns + 1][rows + 1];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int walls = tileGrid[col][row] & 0xf;
                if ((walls & 4) > 0) {
                    wallGrid[col][row] |= 2;
                    wallGrid[col][row + 1] |= 1;
                }
                if ((walls & 8) > 0) {
                    wallGrid[col + 1][row] |= 2;
                    wallGrid[col + 1][row + 1] |= 1;
                }
                if ((walls & 1) > 0) {
                    wallGrid[col][row] |= 8;
                    wallGrid[col + 1][row] |= 4;
                }
                if ((walls & 2) > 0) {
                    wallGrid[col][row + 1] |= 8;
                    wallGrid[col + 1][row + 1] |= 4;
                }
            }
        }
        // The board is centred horizontally and placed a third of the way down; the extra pixels
        // cover the two wall halves and the shadow. Example: 6 columns on a 240 wide screen take 6
        // * 38 + 6 + 3 = 237 pixels, so cellOffsetX is 1.
        cellOffsetX = (Platform.width - (columns * tileWidth + marginDouble + marginShadow)) / 2;
        cellOffsetY = (Platform.height - (rows * tileHeight + marginDouble + marginShadow)) / 3;
        boardPxW = columns * tileWidth;
        boardPxH = rows * tileHeight;
        // Slide limits lie half a tile outside the first and last cells; a cursor slide that
        // passes them wraps to the other side.
        boardScreenLeft = tileToScreen(0, 0)[0] - tileWidth / 2;
        boardScreenRight = tileToScreen(columns, 0)[0] + tileWidth / 2;
        boardScreenTop = tileToScreen(0, 0)[1] - tileHeight / 2;
        boardScreenBottom = tileToScreen(0, rows)[1] + tileHeight / 2;
        // Play starts on the middle cell, e.g. column 3, row 2 on a 7 by 5 board.
        cursorCol = columns / 2;
        cursorRow = rows / 2;
        updateCursor();
        // Piece sprites and the cursor are clipped to the board so sprites crossing a wrapped edge
        // do not show outside it.
        boardGroup.setClip(cellOffsetX, cellOffsetY, boardPxW + marginDouble, boardPxH + marginDouble);
        // A fresh linkStatus and empty 20-entry undo stack come with each level, so snapshots of
        // another board size never reach undo.
        linkStatus = new int[columns][rows];
        undoStack = new int[20][][];
        // With the seed reset to 0 a level always gets the same backdrop. About one cell in four
        // gets a decoration: a 2x2 link piece (13 or 14) when it and its right, lower and diagonal
        // neighbours are inside the board and not solid, with 15 on the three covered cells,
        // otherwise a single decoration 4..12; other cells get floor frames 1..3. Cells already
        // set are kept.
        if (fullVersion) {
            // fixed seed so a level always gets the same backdrop
            random.setSeed(0L);
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns; col++) {
                    if (levelTypes[col][row] == 0) {
                        if (randomInt(4) == 0) {
                            if (col < columns - 1 && row < rows - 1 && getTileType(col, row) != 7
                                    && getTileType(col + 1, row) != 7 && getTileType(col, row + 1) != 7
                                    && getTileType(col + 1, row + 1) != 7) {
                                if (randomInt(1) == 0) {
                                    levelTypes[col][row] = 13 + randomInt(2);
                                    levelTypes[col + 1][row] = 15;
                                    levelTypes[col][row + 1] = 15;
                                    levelTypes[col + 1][row + 1] = 15;
                                } else {
                                    levelTypes[col][row] = 4 + randomInt(9);
                                }
                            } else {
                                levelTypes[col][row] = 4 + randomInt(9);
                            }
                        } else {
                            levelTypes[col][row] = 1 + randomInt(3);
                        }
                    }
                }
            }
        }
    }

    // updateCursor -- syncs cursorSprite position and frames to the cursor cell
    private void updateCursor() {
        // Moves cursorSprite onto the cursor cell and shows the animated piece cursor over a
        // piece, the plain selector over an empty or solid cell.
        int[] screenPos = tileToScreen(cursorCol, cursorRow);
        cursorSprite.setLeft(screenPos[0]);
        cursorSprite.setTop(screenPos[1]);
        int tileType = getTileType(cursorCol, cursorRow);
        if (tileType != 7 && tileType != 0) {
            cursorSprite.setFrames(pieceCursorSprite);
            return;
        }
        cursorSprite.setFrames(selectorCursorSprite);
    }

    // tileToScreen -- converts a cell to screen pixels, returns {x, y}
    private int[] tileToScreen(int col, int row) {
        // Returns the shared scratchCoords array, so a caller must read or copy both values before
        // the next tileToScreen or screenToTile call. Example: with cellOffsetX 1 and boardSprite
        // at x 0, column 2 starts at 1 + 76 + 3 = 80.
        scratchCoords[0] = cellOffsetX + (col * tileWidth + margin + boardSprite.getBounds()[0]);
        scratchCoords[1] = cellOffsetY + (row * tileWidth + margin + boardSprite.getBounds()[1]);
        return scratchCoords;
    }

    // screenToTile -- the cell under a screen point, {col, row}; negative left of or above the cells
    private int[] screenToTile(int x, int y) {
        // Adding one tile before dividing and subtracting one after keeps points just left of or
        // above the cells negative: integer division rounds toward zero, so an offset of -10 gives
        // (-10 + 38) / 38 - 1 = -1, where -10 / 38 alone would give column 0.
        scratchCoords[0] = (x - boardSprite.getBounds()[0] - cellOffsetX - margin + tileWidth) / tileWidth - 1;
        scratchCoords[1] = (y - boardSprite.getBounds()[1] - cellOffsetY - margin + tileHeight) / tileHeight - 1;
        return scratchCoords;
    }

    // isPieceType -- true for any tile that is neither empty nor wall
    private static boolean isPieceType(int tileType) {
        // Types 5, 6, 8 and 9 count as pieces along with the wires; they fall and can be lifted,
        // but isBoardEmpty ignores them.
        if (tileType != 0 && tileType != 7) {
            return true;
        }
        return false;
    }

    // isWireType -- true for the four coloured wire types
    private static boolean isWireType(int tileType) {
        if (tileType > 0 && tileType <= 4) {
            return true;
        }
        return false;
    }

    // getSpriteTile -- the grid {col, row} stored in a sprite
    private static int[] getSpriteTile(Sprite sprite) {
        return (int[]) sprite.userData;
    }

    private final int getTileType(int col, int row) {
        // Bits 4–7 hold the type: 0x75 gives type 7 with wall bits 5, up and left.
        return (tileGrid[col][row] & 0xf0) >> 4;
    }

    // getTileAbove -- tile type of the cell above, wrapping from the top row to the bottom
    private final int getTileAbove(int col, int row) {
        return getTileType(col, row > 0 ? row - 1 : rows - 1);
    }

    // getTileBelow -- tile type of the cell below, wrapping from the bottom row to the top
    private final int getTileBelow(int col, int row) {
        return getTileType(col, row < rows - 1 ? row + 1 : 0);
    }

    // getOpenSides -- bits (1 up, 2 down, 4 left, 8 right) of the sides without a wall
    // on this cell or on the neighbour
    private final int getOpenSides(int col, int row) {
        // Starts from the sides this cell has no wall on, then closes each side whose neighbour
        // has the facing wall; across a wrapped board edge only the cell's own bits count.
        // Example: own bit 1 gives 14, and a left neighbour with bit 8 removes 4, leaving 10: down
        // and right.
        int openDirs = ~getWallBits(col, row) & 0xf;
        if (col >= 1 && (getWallBits(col - 1, row) & 8) > 0) {
            openDirs &= ~4;
        }
        if (col < columns - 1 && (getWallBits(col + 1, row) & 4) > 0) {
            openDirs &= ~8;
        }
        if (row >= 1 && (getWallBits(col, row - 1) & 2) > 0) {
            openDirs &= ~1;
        }
        if (row < rows - 1 && (getWallBits(col, row + 1) & 1) > 0) {
            openDirs &= ~2;
        }
        return openDirs;
    }

    private final int getWallBits(int col, int row) {
        return tileGrid[col][row] & 0xf;
    }

    // setTileType -- writes a tile type and clears the held flag
    private void setTileType(int col, int row, int tileType) {
        // A nonzero type also sets 0x100, marking the cell as drawn by a sprite; a caller that
        // wants the board to paint it must call releaseCell afterwards, as the drop in handleKey
        // does. The hold flag is always cleared, so callers that need it set it again afterwards.
        tileGrid[col][row] &= ~0xf0;
        tileGrid[col][row] |= tileType << 4;
        if (tileType != 0 && tileType != 112) {
            tileGrid[col][row] |= 0x100;
        } else {
            tileGrid[col][row] &= ~0x100;
        }
        tileGrid[col][row] &= ~0x200;
    }

    // loadAssets -- loads and splits the backdrop sheets
    private static final void loadAssets() {
        // Builds the full version's backdrop sheets: floor tiles, side decorations with three
        // frames from extras.png appended, link pieces one and a half tiles wide and two tall,
        // four rising icons and the track effect with three frames appended. A failure is printed
        // and leaves the later fields null.
        try {
            Image backgrounds = Platform.createImage("backgrounds.png");
            backgroundSprites = new SpriteFrames(backgrounds, 0, 0, tileWidth, tileHeight, 3);
            sideSprites = new SpriteFrames(backgrounds, 0, tileHeight, tileWidth, tileHeight, 6, 15, 3);
            Image extras = Platform.createImage("extras.png");
            SpriteFrames extraTiles = new SpriteFrames(extras, 0, 0, tileWidth, tileHeight, 3);
            for (int i = 0; i < 3; i++) {
                sideSprites.addFrame(extraTiles.getFrame(i));
            }
            linkSprites = new SpriteFrames(extras, 0, tileHeight, tileWidth + tileWidth / 2, tileHeight << 1, 2);
            iconSprites = new SpriteFrames[4];
            iconSprites[0] = new SpriteFrames(extras, 0, tileHeight * 3, tileWidth, tileHeight, 1);
            iconSprites[1] = new SpriteFrames(extras, tileWidth, tileHeight * 3, tileWidth, tileHeight, 1);
            iconSprites[2] = new SpriteFrames(extras, tileWidth << 1, tileHeight * 3, tileWidth, tileHeight, 1);
            iconSprites[3] = new SpriteFrames(extras, 0, tileHeight << 2, tileWidth, tileHeight, 1);
            trackSprite = new SpriteFrames(extras, tileWidth, tileHeight << 2, tileWidth, tileHeight, 2);
            SpriteFrames trackFrames = new SpriteFrames(extras, 0, tileHeight * 5, tileWidth, tileHeight, 3);
            for (int i = 0; i < 3; i++) {
                trackSprite.addFrame(trackFrames.getFrame(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // redrawBoard -- repaints everything above the status bar
    private final void redrawBoard() {
        // The bottom statusBarH rows are left alone so the status labels survive a board repaint.
        redrawRegion(0, 0, Platform.width, Platform.height - statusBarH);
    }

    // redrawRegion -- repaints background, walls and pieces, then the openings on the board edge
    private final void redrawRegion(int x, int y, int w, int h) {
        // Paint order matters: backdrop, then wall and joint shadows on screens taller than 128
        // pixels, then walls, board-drawn pieces, and joints last so they cover the ends of the
        // wall strips. Cells flagged 0x100 get only their backdrop here.
        paintBackground(x, y, w, h);
        paintPieces(true);
        if (Platform.height > 128) {
            paintWalls(true);
            paintWallCorners(true);
        }
        paintWalls(false);
        paintPieces(false);
        paintWallCorners(false);
        // Marks openings in the board border where pieces wrap: frame 1 for a column open at the
        // top, with the bottom mark drawn only when that column is open at both ends, and frame 0
        // for rows open at the left, likewise for the right. Each mark is painted twice, one tile
        // apart.
        Sprite edgePainter = new Sprite(boardEdgeSprite);
        boardEdgeSprite.setFrame(1);
        for (int col = 0; col < columns; col++) {
            if ((getOpenSides(col, 0) & 1) > 0 && getTileType(col, 0) != 7) {
                edgePainter.setTop(cellOffsetY);
                edgePainter.setLeft(cellOffsetX + col * tileWidth);
                edgePainter.paint(0, 0, offscreenGraphics);
                edgePainter.paint(tileWidth, 0, offscreenGraphics);
                if ((getOpenSides(col, rows - 1) & 2) > 0 && getTileType(col, rows - 1) != 7) {
                    edgePainter.setTop(cellOffsetY + boardPxH);
                    edgePainter.setLeft(cellOffsetX + col * tileWidth);
                    edgePainter.paint(0, 0, offscreenGraphics);
                    edgePainter.paint(tileWidth, 0, offscreenGraphics);
                }
            }
        }
        boardEdgeSprite.setFrame(0);
        for (int row = 0; row < rows; row++) {
            if ((getOpenSides(0, row) & 4) > 0 && getTileType(0, row) != 7) {
                edgePainter.setTop(cellOffsetY + row * tileHeight);
                edgePainter.setLeft(cellOffsetX);
                edgePainter.paint(0, 0, offscreenGraphics);
                edgePainter.paint(0, tileHeight, offscreenGraphics);
                if ((getOpenSides(columns - 1, row) & 8) > 0 && getTileType(columns - 1, row) != 7) {
                    edgePainter.setTop(cellOffsetY + row * tileHeight);
                    edgePainter.setLeft(cellOffsetX + boardPxW);
                    edgePainter.paint(0, 0, offscreenGraphics);
                    edgePainter.paint(0, tileHeight, offscreenGraphics);
                }
            }
        }
    }

    // layoutBoard -- sizes and paints the level preview on the level select screen
    private final void layoutBoard(int size) {
        // Cell size comes from the larger board side: size 160 on a 6 by 8 board gives 20-pixel
        // cells and 4-pixel walls. The preview is centred horizontally in size and vertically in
        // the full 160-pixel panel. Painting runs empty cells, then walls, then pieces, so pieces
        // cover the wall overlap.
        this.previewSize = size;
        previewCellW = size / Math.max(columns, rows);
        previewCellH = size / Math.max(columns, rows);
        previewWallSize = previewCellW / 5;
        previewInset = previewWallSize;
        this.previewX = (Platform.width - size) / 2;
        this.previewX += (size - (columns * previewCellW + previewInset)) / 2;
        this.previewY = formPanelTopY;
        this.previewY += (formPanelW - (rows * previewCellH + previewInset)) / 2;
        // Clears the panel plus a formCellSize border and 2 extra pixels on each side: 160 + 10 +
        // 4 = 174 pixels square.
        paintBackground((Platform.width - formPanelW - (formCellSize << 1)) / 2 - 2, formPanelTopY - formCellSize - 2,
                formPanelW + (formCellSize << 1) + 4, formPanelW + (formCellSize << 1) + 4);
        offscreenGraphics.setClip(0, 0, Platform.width, Platform.height);
        paintPreview(true);
        int cellY = this.previewY;
        int cellX = this.previewX;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                paintCellWalls(cellX, cellY, tileGrid[col][row] & 0xf, false, true);
                cellX += previewCellW;
            }
            cellY += previewCellH;
            cellX = this.previewX;
        }
        paintPreview(false);
    }

    // getPercentSolved -- percentage of solved levels
    private final int getPercentSolved() {
        // Counts bits for levels 0–260 and divides by 260 in fixed point; 130 solved gives 50.
        // openLevelScreen and playStateMusic compare it to 100 to pick the music.
        int total = Platform.toFixed(260);
        solvedCount = 0;
        for (int i = 0; i <= 260; i++) {
            if (isLevelSolved(i)) {
                solvedCount++;
            }
        }
        return Platform.fromFixed(Platform.fixedMul(Platform.fixedDiv(Platform.toFixed(solvedCount), total), Platform.fixedOne * 100));
    }

    // countSolved -- number of solved levels
    private final int countSolved() {
        // Counts bits for levels 0–260, stores the total in solvedCount and returns it;
        // showLevelInfo prints it over 260.
        solvedCount = 0;
        for (int i = 0; i <= 260; i++) {
            if (isLevelSolved(i)) {
                solvedCount++;
            }
        }
        return solvedCount;
    }

    // showLevelInfo -- paints the level title, progress, solved mark, level group name and wire counts
    private final void showLevelInfo() {
        // Repaints the whole level screen into the offscreen image: title with the one-based level
        // number, progress at the left, solved mark at the right, group name, and a row of wire
        // counts. It reads tileGrid, so the level must be loaded first.
        paintBackground(0, 0, Platform.width, Platform.height);
        TextSprite levelString = new TextSprite(titleFont, titleStyle,
                app.getString("M_LEVEL", "LEVEL") + " " + (currentLevel + 1), null);
        levelString.paint(offscreenGraphics, width / 2, formTitleY);
        if (fullVersion) {
            levelString.setText(countSolved() + "/" + 260);
        } else {
            levelString.setText(getPercentSolved() + "%");
        }
        levelString.paint(offscreenGraphics, countTextOffsetX, formTitleY);
        Sprite tickSprite = new Sprite(stateIconSprite);
        // Frame 0 of the state icon marks a solved level, frame 1 an unsolved one.
        if (isLevelSolved(currentLevel)) {
            stateIconSprite.setFrame(0);
        } else {
            stateIconSprite.setFrame(1);
        }
        tickSprite.setBottom(formTitleY + 1);
        tickSprite.pos[0] = Platform.width - countTextOffsetX;
        tickSprite.paint(0, 0, offscreenGraphics);
        String levelTypeString = "";
        // Group names follow fixed ranges of zero-based level numbers; level 35, shown as 36,
        // falls in 30–49.
        if (!fullVersion) {
            if (currentLevel < 10) {
                levelTypeString = app.getString("M_BASIC_TUTORIAL", "basic tutorial");
            }
            if (currentLevel > 9 && currentLevel < 20) {
                levelTypeString = app.getString("M_TELEPORTS", "teleports");
            }
            if (currentLevel > 19 && currentLevel < 30) {
                levelTypeString = app.getString("M_THIN_WALLS", "thin walls");
            }
            if (currentLevel > 29 && currentLevel < 50) {
                levelTypeString = app.getString("M_ICE_LEVELS", "ice levels");
            }
            if (currentLevel > 49 && currentLevel < 70) {
                levelTypeString = app.getString("M_FIRE_LEVELS", "fire levels");
            }
            if (currentLevel > 69 && currentLevel < 90) {
                levelTypeString = app.getString("M_FIRE_AND_ICE", "fire and ice");
            }
            if (currentLevel > 89 && currentLevel < 120) {
                levelTypeString = app.getString("M_MIX_AND_MATCH", "mix and match");
            }
            if (currentLevel > 119 && currentLevel < 146) {
                levelTypeString = app.getString("M_ALPHABET_ZONE", "alphabet zone");
            }
            if (currentLevel > 145 && currentLevel < 170) {
                levelTypeString = app.getString("M_PRETTY_TRICKY", "pretty tricky");
            }
            if (currentLevel > 169 && currentLevel < 189) {
                levelTypeString = app.getString("M_VERY_TOUGH", "very tough");
            }
            if (currentLevel > 188) {
                levelTypeString = app.getString("M_COUNTDOWN", "countdown");
            }
        } else {
            if (currentLevel < 10) {
                levelTypeString = app.getString("M_BASIC_TUTORIAL", "basic tutorial");
            }
            if (currentLevel > 9 && currentLevel < 20) {
                levelTypeString = app.getString("M_TELEPORTS", "teleports");
            }
            if (currentLevel > 19 && currentLevel < 30) {
                levelTypeString = app.getString("M_THIN_WALLS", "thin walls");
            }
            if (currentLevel > 29 && currentLevel < 50) {
                levelTypeString = app.getString("M_ICE_LEVELS", "ice levels");
            }
            if (currentLevel > 49 && currentLevel < 70) {
                levelTypeString = app.getString("M_FIRE_LEVELS", "fire levels");
            }
            if (currentLevel > 69 && currentLevel < 90) {
                levelTypeString = app.getString("M_FIRE_AND_ICE", "fire and ice");
            }
            if (currentLevel > 89 && currentLevel < 120) {
                levelTypeString = app.getString("M_MIX_AND_MATCH", "mix and match");
            }
            if (currentLevel > 119 && currentLevel < 146) {
                levelTypeString = app.getString("M_ALPHABET_ZONE", "alphabet zone");
            }
            if (currentLevel > 145 && currentLevel < 170) {
                levelTypeString = app.getString("M_PRETTY_TRICKY", "pretty tricky");
            }
            if (currentLevel > 169 && currentLevel < 189) {
                levelTypeString = app.getString("M_VERY_TOUGH", "very tough");
            }
            if (currentLevel >= 189 && currentLevel < 200) {
                levelTypeString = app.getString("M_COUNTDOWN", "countdown");
            }
            if (currentLevel > 199 && currentLevel < 300) {
                levelTypeString = app.getString("M_SNEAKIES", "sneakies");
            }
        }
        TextSprite typeString = new TextSprite(bodyFont, bodyStyle, levelTypeString, null);
        typeString.paint(offscreenGraphics, width / 2, formSubtitleY);
        // One icon per wire type present, carrying its count in params[2]; types with no pieces
        // are left out.
        Vector tileList = new Vector();
        for (int type = 1; type < 5; type++) {
            short count = 0;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns; col++) {
                    if (getTileType(col, row) == type) {
                        count++;
                    }
                }
            }
            if (count > 0) {
                Sprite countLabel = new Sprite(tileSprites[type - 1]);
                countLabel.params[2] = count;
                tileList.addElement(countLabel);
            }
        }
        // The icon row is centred: three types take 3 * 38 + 2 * 12 = 138 pixels, starting at x 51
        // on a 240 wide screen.
        int tileTotalW = tileList.size() * tileWidth + (tileList.size() - 1) * countTileSpacing;
        int countX = (Platform.width - tileTotalW) / 2;
        Enumeration e = tileList.elements();
        while (e.hasMoreElements()) {
            Sprite tileIcon = (Sprite) e.nextElement();
            tileIcon.setLeft(countX);
            tileIcon.setTop(formCountY);
            tileIcon.paint(0, 0, offscreenGraphics);
            typeString.setText("x" + tileIcon.params[2]);
            Sprite countTextSprite = new Sprite(new SpriteFrames(typeString));
            countTextSprite.pos[0] = tileIcon.pos[0];
            // Counts sit 9 pixels below the icon on a 240 wide screen shorter than 300 pixels, 18
            // pixels elsewhere.
            countTextSprite.pos[1] = tileIcon.getBottom() + (Platform.width == 240 && Platform.height < 300 ? 9 : 18);
            countTextSprite.paint(0, 0, offscreenGraphics);
            countX += tileWidth + countTileSpacing;
        }
    }

    // paintBackground -- menu backdrop on the level screens of the full version, tiled backdrop elsewhere
    private final void paintBackground(int x, int y, int w, int h) {
        // The full version uses the menu backdrop on the level screens (states 6–9) and the
        // board-aligned tiles elsewhere.
        if (fullVersion) {
            if (state != 7 && state != 8 && state != 6 && state != 9) {
                paintTiledBackground(x, y, w, h);
                return;
            }
            paintMenuBackground(x, y, w, h);
            return;
        }
        paintTiledBackground(x, y, w, h);
    }

    // paintMenuBackground -- seeded random backdrop of floor tiles and decorations
    public static final void paintMenuBackground(int x, int y, int w, int h) {
        // Reseeding makes the pattern depend only on tile position, so repainting part of the
        // screen matches a full paint. The first two layers draw their random numbers for every
        // tile whether or not it meets the clip, keeping the sequence in step; only tiles
        // intersecting bounds are painted.
        offscreenGraphics.setClip(x, y, w, h);
        random.setSeed(0L);
        int[] bounds = { x, y, w, h };
        Sprite bgPaint = new Sprite(backgroundSprites);
        bgPaint.setLeft(0);
        bgPaint.setTop(0);
        while (bgPaint.getBounds()[1] < Platform.height) {
            while (bgPaint.getBounds()[0] < Platform.width) {
                backgroundSprites.setFrame(randomInt(3));
                if (Platform.intersects(bgPaint.getBounds(), bounds)) {
                    bgPaint.paint(0, 0, offscreenGraphics);
                }
                bgPaint.pos[0] += tileWidth;
            }
            bgPaint.setLeft(0);
            bgPaint.pos[1] += tileHeight;
        }
        // Second layer: about one tile in four gets a side decoration drawn over the floor.
        random.setSeed(5L);
        int u = 0;
        int v = 0;
        bgPaint.setLeft(0);
        bgPaint.setTop(0);
        for (; v < Platform.height; v += tileHeight) {
            while (u < Platform.width) {
                if (randomInt(4) == 0) {
                    sideSprites.setFrame(randomInt(9));
                    bgPaint.setFrames(sideSprites);
                    bgPaint.setLeft(u);
                    bgPaint.setTop(v);
                    if (Platform.intersects(bgPaint.getBounds(), bounds)) {
                        bgPaint.paint(0, 0, offscreenGraphics);
                    }
                    u += tileWidth;
                    continue;
                }
                u += tileWidth;
            }
            u = 0;
        }
        // Third layer: about one two-tile step in eight gets a 2x2 floor block with a link piece
        // on top.
        Sprite tutPaint = new Sprite(backgroundSprites);
        bgPaint.setLeft(0);
        bgPaint.setTop(0);
        int linkX = 0;
        for (int linkY = 0; linkY < Platform.height; linkY += tileHeight << 1) {
            while (linkX < Platform.width) {
                if (randomInt(8) == 0) {
                    bgPaint.setLeft(linkX);
                    bgPaint.setTop(linkY);
                    if (Platform.intersects(bgPaint.getBounds(), bounds)) {
                        backgroundSprites.setFrame(randomInt(3));
                        tutPaint.setLeft(linkX);
                        tutPaint.setTop(linkY);
                        tutPaint.paint(0, 0, offscreenGraphics);
                        tutPaint.paint(tileWidth, 0, offscreenGraphics);
                        tutPaint.paint(0, tileHeight, offscreenGraphics);
                        tutPaint.paint(tileWidth, tileHeight, offscreenGraphics);
                        linkSprites.setFrame(randomInt(2));
                        bgPaint.setFrames(linkSprites);
                        bgPaint.paint(0, 0, offscreenGraphics);
                    }
                    linkX += tileWidth << 1;
                    linkY += tileHeight << 1;
                    continue;
                }
                linkX += tileWidth;
            }
            linkX = 0;
        }
        offscreenGraphics.setClip(0, 0, Platform.width, Platform.height);
    }

    // paintTiledBackground -- fills the area with tile.png aligned to the board
    private final void paintTiledBackground(int x, int y, int w, int h) {
        // The two empty loops step the start back by whole tiles until it is at or before the
        // screen edge, so backdrop tiles line up with the board cells: an origin of 50 becomes 12,
        // then -26.
        offscreenGraphics.setClip(x, y, w, h);
        Sprite stripPaint = new Sprite(tileBackdropSprite);
        int[] sz = tileBackdropSprite.getFrameBounds();
        int[] bounds = { x, y, w, h };
        int tileW = sz[2];
        int tileH = sz[3];
        int startY = cellOffsetY + margin;
        int startX = cellOffsetX + margin;
        for (; startY > 0; startY -= tileHeight) {
        }
        for (; startX > 0; startX -= tileWidth) {
        }
        for (int cellY = startY; cellY < Platform.height; cellY += tileH) {
            for (int cellX = startX; cellX < Platform.width; cellX += tileW) {
                stripPaint.setLeft(cellX);
                stripPaint.setTop(cellY);
                if (Platform.intersects(stripPaint.getBounds(), bounds)) {
                    stripPaint.paint(0, 0, offscreenGraphics);
                }
            }
        }
        offscreenGraphics.setClip(0, 0, Platform.width, Platform.height);
    }

    // paintPreview -- paints the preview cells; empty cells when emptyCells is set, pieces otherwise
    private final void paintPreview(boolean emptyCells) {
        // Called twice by layoutBoard, first for empty cells, then for pieces. A piece of type 1–6
        // is a shadow-coloured square with the fill inset by previewInset; at the full 160 size it
        // also gets bevel lines darkened with Platform.darken and its glyph centred. Types 7, 8
        // and 9 are never filled.
        int startCellX = this.previewX;
        int startCellY = this.previewY;
        int[] shadowColor = { 20, 20, 20 };
        Sprite paintSprite = new Sprite();
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int tileType = getTileType(col, row);
                if (tileType > 0 && tileType < 7 && !emptyCells) {
                    offscreenGraphics.setColor(tileShadowColors[tileType - 1][0], tileShadowColors[tileType - 1][1],
                            tileShadowColors[tileType - 1][2]);
                    offscreenGraphics.fillRect(startCellX, startCellY, previewCellW, previewCellH);
                    offscreenGraphics.setColor(tileFillColors[tileType - 1][0], tileFillColors[tileType - 1][1],
                            tileFillColors[tileType - 1][2]);
                    offscreenGraphics.fillRect(startCellX + previewInset, startCellY + previewInset,
                            previewCellW - (previewInset << 1), previewCellH - (previewInset << 1));
                    if (previewSize == formPanelW) {
                        offscreenGraphics.drawLine(startCellX + 1, startCellY, startCellX + previewCellW - 2, startCellY);
                        offscreenGraphics.drawLine(startCellX, startCellY + 1, startCellX, startCellY + previewCellW - 2);
                        int[] lineColor2 = Platform.darken(tileShadowColors[tileType - 1], shadowColor);
                        offscreenGraphics.setColor(lineColor2[0], lineColor2[1], lineColor2[2]);
                        offscreenGraphics.drawLine(startCellX + previewInset, startCellY + previewInset,
                                startCellX + previewCellW - previewInset - 2, startCellY + previewInset);
                        offscreenGraphics.drawLine(startCellX + previewInset, startCellY + previewInset,
                                startCellX + previewInset, startCellY + previewCellH - previewInset - 2);
                        int[] lineColor1 = Platform.darken(lineColor2, shadowColor);
                        offscreenGraphics.setColor(lineColor1[0], lineColor1[1], lineColor1[2]);
                        offscreenGraphics.drawLine(startCellX + previewCellW - 1, startCellY + 1,
                                startCellX + previewCellW - 1, startCellY + previewCellW - 2);
                        offscreenGraphics.drawLine(startCellX + 1, startCellY + previewCellW - 1,
                                startCellX + previewCellW - 2, startCellY + previewCellW - 1);
                        paintSprite.setFrames(tileGlyphSprites[tileType - 1]);
                        paintSprite.pos[0] = startCellX + previewCellW / 2;
                        paintSprite.pos[1] = startCellY + previewCellH / 2;
                        paintSprite.paint(0, 0, offscreenGraphics);
                    }
                } else if (tileType == 0 && emptyCells) {
                    offscreenGraphics.setColor(emptyTileColor[0], emptyTileColor[1], emptyTileColor[2]);
                    offscreenGraphics.fillRect(startCellX, startCellY, previewCellW, previewCellH);
                    if (previewSize == formPanelW) {
                        int[] lineColor = Platform.darken(emptyTileColor, shadowColor);
                        offscreenGraphics.setColor(lineColor[0], lineColor[1], lineColor[2]);
                        // Empty cells get two-line stripes that darken with screen height: for a
                        // line at y 100 the first is 50 darker per channel and the second 25
                        // darker, clamped at 0.
                        for (int j = 0; j < previewCellH - 1; j += 2) {
                            int lineY = startCellY + j;
                            int v1 = lineY / 2;
                            int v2 = lineY / 4;
                            offscreenGraphics.setColor(
                                    emptyTileColor[0] - v2 < 0 ? 0 : emptyTileColor[0] - v2,
                                    emptyTileColor[1] - v2 < 0 ? 0 : emptyTileColor[1] - v2,
                                    emptyTileColor[2] - v2 < 0 ? 0 : emptyTileColor[2] - v2);
                            offscreenGraphics.drawLine(startCellX, lineY + 1, startCellX + previewCellW, lineY + 1);
                            offscreenGraphics.setColor(
                                    emptyTileColor[0] - v1 < 0 ? 0 : emptyTileColor[0] - v1,
                                    emptyTileColor[1] - v1 < 0 ? 0 : emptyTileColor[1] - v1,
                                    emptyTileColor[2] - v1 < 0 ? 0 : emptyTileColor[2] - v1);
                            offscreenGraphics.drawLine(startCellX, lineY, startCellX + previewCellW, lineY);
                        }
                    }
                }
                startCellX += previewCellW;
            }
            startCellY += previewCellH;
            startCellX = this.previewX;
        }
    }

    // paintPieces -- paints the cell backdrops (backdrop pass) or the pieces not drawn as sprites
    private final void paintPieces(boolean backdrop) {
        // Walks cells row by row. In the backdrop pass each non-solid cell gets its backdrop, as
        // does any cell flagged 0x100; in the piece pass only cells without 0x100 are painted,
        // since a sprite draws the others.
        Sprite paintSprite = new Sprite();
        int cellX = cellOffsetX + margin;
        int cellY = cellOffsetY + margin;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int tileType = getTileType(col, row);
                if ((tileGrid[col][row] & 0x100) == 0) {
                    if (tileType > 0 && tileType != 7 && !backdrop) {
                        paintSprite.setFrames(tileSprites[tileType - 1]);
                        paintSprite.setLeft(cellX);
                        paintSprite.setTop(cellY);
                        paintSprite.paint(0, 0, offscreenGraphics);
                    } else if (tileType != 7 && backdrop) {
                        if (!fullVersion) {
                            paintPlainBackdrop(paintSprite, cellX, cellY);
                        } else {
                            paintBackdrop(paintSprite, cellX, cellY, col, row);
                        }
                    } else if (tileType == 8 && !backdrop) {
                        paintSprite.setFrames(null);
                        paintSprite.setLeft(cellX);
                        paintSprite.setTop(cellY);
                        paintSprite.paint(0, 0, offscreenGraphics);
                    } else if (tileType == 9 && !backdrop) {
                        paintSprite.setFrames(null);
                        paintSprite.setLeft(cellX);
                        paintSprite.setTop(cellY);
                        paintSprite.paint(0, 0, offscreenGraphics);
                    }
                } else if (backdrop) {
                    if (!fullVersion) {
                        paintPlainBackdrop(paintSprite, cellX, cellY);
                    } else {
                        paintBackdrop(paintSprite, cellX, cellY, col, row);
                    }
                }
                cellX += tileWidth;
            }
            cellY += tileWidth;
            cellX = cellOffsetX + margin;
        }
    }

    // paintPlainBackdrop -- one backdrop tile whose frame depends on the level group
    private final void paintPlainBackdrop(Sprite bgSprite, int x, int y) {
        // All cells share one frame chosen by level group; with three frames, level 25 gives 25 /
        // 10 % 3 = 2.
        bgSprite.setFrames(backgroundSprites);
        backgroundSprites.setFrame(currentLevel / 10 % backgroundSprites.getFrames().length);
        bgSprite.setLeft(x);
        bgSprite.setTop(y);
        bgSprite.paint(0, 0, offscreenGraphics);
    }

    // paintBackdrop -- floor tile plus the decoration chosen for the cell in levelTypes
    private final void paintBackdrop(Sprite bgSprite, int x, int y, int col, int row) {
        // Reads the decoration parseLevel stored: 1–3 are plain floor frames; 4–12 draw a floor
        // frame chosen by column, then side decoration frame 0–8; 13–14 cover the 2x2 block with
        // floor and draw a link piece shifted a quarter tile right.
        SpriteFrames currentSprites = backgroundSprites;
        bgSprite.setFrames(currentSprites);
        bgSprite.setLeft(x);
        bgSprite.setTop(y);
        switch (levelTypes[col][row]) {
            case 1:
            case 2:
            case 3:
                currentSprites.setFrame(levelTypes[col][row] - 1);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                backgroundSprites.setFrame(col % 3);
                bgSprite.setFrames(backgroundSprites);
                bgSprite.paint(0, 0, offscreenGraphics);
                currentSprites = sideSprites;
                currentSprites.setFrame(levelTypes[col][row] - 4);
                break;
            case 13:
            case 14:
                backgroundSprites.setFrame(col % 3);
                bgSprite.setFrames(backgroundSprites);
                bgSprite.paint(0, 0, offscreenGraphics);
                bgSprite.paint(tileWidth, 0, offscreenGraphics);
                bgSprite.paint(0, tileHeight, offscreenGraphics);
                bgSprite.paint(tileWidth, tileHeight, offscreenGraphics);
                x += tileWidth / 4;
                currentSprites = linkSprites;
                currentSprites.setFrame(levelTypes[col][row] - 13);
                break;
            case 15:
                // covered by the 2x2 decoration of a neighbouring cell
                return;
            default:
                break;
        }
        bgSprite.setFrames(currentSprites);
        bgSprite.setLeft(x);
        bgSprite.setTop(y);
        bgSprite.paint(0, 0, offscreenGraphics);
    }

    // paintWalls -- paints the walls of every cell, as shadows when shadow is set
    private final void paintWalls(boolean shadow) {
        // Each call paints either every shadow or every wall, so redrawRegion can put all shadows
        // under all walls; rows step by tileWidth, equal to tileHeight.
        int startCellY = cellOffsetY + margin;
        int startCellX = cellOffsetX + margin;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int wallBits = tileGrid[col][row] & 0xf;
                paintCellWalls(startCellX, startCellY, wallBits, shadow, false);
                startCellX += tileWidth;
            }
            startCellY += tileWidth;
            startCellX = cellOffsetX + margin;
        }
    }

    // paintCellWalls -- paints a cell's walls on the board or, with preview set, on the level preview
    private final void paintCellWalls(int x, int y, int walls, boolean shadow, boolean preview) {
        // Board walls are 6 pixels thick and centred on the cell edge: a left wall starts margin
        // pixels left of the cell and margin pixels down, leaving the joints at grid points to
        // paintWallCorners. Preview walls are previewWallSize thick, centred on the edge and one
        // wall thickness longer than a cell.
        if ((walls & 4) > 0) {
            if (preview) {
                paintPreviewVerticalWall(x - previewWallSize / 2, y - previewWallSize / 2);
            } else if (shadow) {
                paintVerticalWallShadow(x - margin, y + margin);
            } else {
                paintVerticalWall(x - margin, y + margin);
            }
        }
        if ((walls & 8) > 0) {
            if (preview) {
                paintPreviewVerticalWall(x + previewCellW - previewWallSize / 2, y - previewWallSize / 2);
            } else if (shadow) {
                paintVerticalWallShadow(x - margin + tileWidth, y + margin);
            } else {
                paintVerticalWall(x - margin + tileWidth, y + margin);
            }
        }
        if ((walls & 1) > 0) {
            if (preview) {
                paintPreviewHorizontalWall(x - previewWallSize / 2, y - previewWallSize / 2);
            } else if (shadow) {
                paintHorizontalWallShadow(x + margin, y - margin);
            } else {
                paintHorizontalWall(x + margin, y - margin);
            }
        }
        if ((walls & 2) > 0) {
            if (preview) {
                paintPreviewHorizontalWall(x - previewWallSize / 2, y + previewCellW - previewWallSize / 2);
            } else if (shadow) {
                paintHorizontalWallShadow(x + margin, y - margin + tileHeight);
            } else {
                paintHorizontalWall(x + margin, y - margin + tileHeight);
            }
        }
    }

    // paintHorizontalWall -- a wall along the top of a cell
    private final void paintHorizontalWall(int x, int y) {
        // The full version repeats edge frame 11, a 6 by 6 tile, every 6 pixels along the 32-pixel
        // strip, so six tiles reach 36 pixels; the joint painted later covers the overrun. The
        // other version draws a filled bar with a dark line on each long side.
        if (fullVersion) {
            Sprite redWallSprite = new Sprite(edgeSprites);
            edgeSprites.setFrame(11);
            int endX = x + (tileWidth - marginDouble);
            redWallSprite.setTop(y);
            for (; x < endX; x += marginDouble) {
                redWallSprite.setLeft(x);
                redWallSprite.paint(0, 0, offscreenGraphics);
            }
        } else {
            offscreenGraphics.setColor(railFillColor[0], railFillColor[1], railFillColor[2]);
            offscreenGraphics.fillRect(x, y, tileWidth - marginDouble, marginDouble);
            offscreenGraphics.setColor(railLineColor[0], railLineColor[1], railLineColor[2]);
            offscreenGraphics.drawLine(x, y, x + tileWidth - marginDouble, y);
            offscreenGraphics.drawLine(x, y + marginDouble - 1, x + tileWidth - marginDouble, y + marginDouble - 1);
        }
    }

    // paintVerticalWall -- a wall along the left of a cell
    private final void paintVerticalWall(int x, int y) {
        if (fullVersion) {
            Sprite redWallSprite = new Sprite(edgeSprites);
            edgeSprites.setFrame(2);
            int endY = y + (tileHeight - marginDouble);
            redWallSprite.setLeft(x);
            for (; y < endY; y += marginDouble) {
                redWallSprite.setTop(y);
                redWallSprite.paint(0, 0, offscreenGraphics);
            }
        } else {
            offscreenGraphics.setColor(railFillColor[0], railFillColor[1], railFillColor[2]);
            offscreenGraphics.fillRect(x, y, marginDouble, tileWidth - marginDouble);
            offscreenGraphics.setColor(railLineColor[0], railLineColor[1], railLineColor[2]);
            offscreenGraphics.drawLine(x, y, x, y + tileWidth - marginDouble);
            offscreenGraphics.drawLine(x + marginDouble - 1, y, x + marginDouble - 1, y + tileWidth - marginDouble);
        }
    }

    // paintPreviewHorizontalWall -- a horizontal wall bar on the level preview
    private final void paintPreviewHorizontalWall(int x, int y) {
        offscreenGraphics.setColor(wallColor[0], wallColor[1], wallColor[2]);
        offscreenGraphics.fillRect(x, y, previewCellW + previewWallSize, previewWallSize);
    }

    // paintPreviewVerticalWall -- a vertical wall bar on the level preview
    private final void paintPreviewVerticalWall(int x, int y) {
        offscreenGraphics.setColor(wallColor[0], wallColor[1], wallColor[2]);
        offscreenGraphics.fillRect(x, y, previewWallSize, previewCellW + previewWallSize);
    }

    // paintWallCorners -- paints the wall joints on the grid points; shadow frames start at 15
    private final void paintWallCorners(boolean shadowFrame) {
        // Joint frames are the point's direction bits minus one, 1..15 to frames 0..14, and shadow
        // frames add 14, giving 15..29. Example: walls leaving up and right give bits 9, frame 8,
        // shadow frame 23. Shadows are offset marginShadow right and down.
        int cornerY = shadowFrame ? cellOffsetY + marginShadow : cellOffsetY;
        int cornerX = shadowFrame ? cellOffsetX + marginShadow : cellOffsetX;
        Sprite nodeSprite = new Sprite(edgeSprites);
        for (int row = 0; row < rows + 1; row++) {
            for (int col = 0; col < columns + 1; col++) {
                if (wallGrid[col][row] > 0) {
                    if (shadowFrame) {
                        edgeSprites.setFrame(wallGrid[col][row] + 14);
                    } else {
                        edgeSprites.setFrame(wallGrid[col][row] - 1);
                    }
                    nodeSprite.setLeft(cornerX);
                    nodeSprite.setTop(cornerY);
                    nodeSprite.paint(0, 0, offscreenGraphics);
                }
                cornerX += tileWidth;
            }
            cornerX = shadowFrame ? cellOffsetX + marginShadow : cellOffsetX;
            cornerY += tileHeight;
        }
    }

    // paintHorizontalWallShadow -- shadow of a horizontal wall, offset by marginShadow
    private final void paintHorizontalWallShadow(int x, int y) {
        // Same strip as the wall, shifted by marginShadow in both directions and drawn with shadow
        // frame 26 or the darker colours.
        int shadowX = x + marginShadow;
        int shadowY = y + marginShadow;
        if (fullVersion) {
            Sprite redWallSprite = new Sprite(edgeSprites);
            edgeSprites.setFrame(26);
            int endX = shadowX + (tileWidth - marginDouble);
            redWallSprite.setTop(shadowY);
            for (; shadowX < endX; shadowX += marginDouble) {
                redWallSprite.setLeft(shadowX);
                redWallSprite.paint(0, 0, offscreenGraphics);
            }
        } else {
            offscreenGraphics.setColor(wallFillColor[0], wallFillColor[1], wallFillColor[2]);
            offscreenGraphics.fillRect(shadowX, shadowY, tileWidth - marginDouble, marginDouble);
            offscreenGraphics.setColor(wallLineColor[0], wallLineColor[1], wallLineColor[2]);
            offscreenGraphics.drawLine(shadowX, shadowY, shadowX + tileWidth - marginDouble, shadowY);
            offscreenGraphics.drawLine(shadowX, shadowY + marginDouble - 1, shadowX + tileWidth - marginDouble,
                    shadowY + marginDouble - 1);
        }
    }

    // paintVerticalWallShadow -- shadow of a vertical wall, offset by marginShadow
    private final void paintVerticalWallShadow(int x, int y) {
        int shadowX = x + marginShadow;
        int shadowY = y + marginShadow;
        if (fullVersion) {
            Sprite redWallSprite = new Sprite(edgeSprites);
            edgeSprites.setFrame(17);
            int endY = shadowY + (tileHeight - marginDouble);
            redWallSprite.setLeft(shadowX);
            for (; shadowY < endY; shadowY += marginDouble) {
                redWallSprite.setTop(shadowY);
                redWallSprite.paint(0, 0, offscreenGraphics);
            }
        } else {
            offscreenGraphics.setColor(wallAltColor[0], wallAltColor[1], wallAltColor[2]);
            offscreenGraphics.fillRect(shadowX, shadowY, marginDouble, tileWidth - marginDouble);
            offscreenGraphics.setColor(wallLineColor[0], wallLineColor[1], wallLineColor[2]);
            offscreenGraphics.drawLine(shadowX, shadowY, shadowX, shadowY + tileWidth - marginDouble);
            offscreenGraphics.drawLine(shadowX + marginDouble - 1, shadowY, shadowX + marginDouble - 1,
                    shadowY + tileWidth - marginDouble);
        }
    }

    // init -- builds the sprites, reads the saved progress and opens the level screen
    public final void init() {
        // Order matters: the offscreen image and sheets come first, then frames, sprites, status
        // labels, saved progress, and last openLevelScreen, which loads and paints the level.
        loadAddledSheet();
        offscreenImage = getOffscreenImage();
        offscreenGraphics = getOffscreenGraphics();
        offscreenSprite = new SpriteFrames(offscreenImage);
        // Indexed by tile type minus one: six animated piece sheets for types 1–6, an empty frame
        // set for solid type 7, and single frames for types 8 and 9, the last with an extra
        // Rectangle frame.
        tileSprites = new SpriteFrames[9];
        for (int i = 0; i < 6; i++) {
            tileSprites[i] = new SpriteFrames(addledSheet, tileWidth * i, 0, tileWidth, tileHeight, 2, 16, 127);
        }
        tileGlyphSprites = new SpriteFrames[9];
        for (int i = 0; i < 6; i++) {
            tileGlyphSprites[i] = new SpriteFrames(addledSheet, glyphRectX + glyphRectW * i, glyphRectY, glyphRectW, glyphRectH, 1);
        }
        tileSprites[6] = new SpriteFrames();
        tileSprites[7] = new SpriteFrames(addledSheet, tileWidth * 5, tileHeight, tileWidth, tileHeight, 1);
        tileSprites[8] = new SpriteFrames(addledSheet, tileWidth << 2, tileHeight, tileWidth, tileHeight, 1);
        tileSprites[8].addFrame(new Rectangle());
        // Wall pieces are marginDouble (6) pixels square; the strips use frames 2 and 11 and their
        // shadows 17 and 26.
        edgeSprites = new SpriteFrames(addledSheet, 0, wallEdgeY, marginDouble, marginDouble, 30);
        selectorCursorSprite = new SpriteFrames(addledSheet, selectorCursorX, selectorCursorY, tileWidth, tileWidth, 1);
        pieceCursorSprite = new SpriteFrames(addledSheet, 0, pieceCursorY, tileWidth, tileWidth, 4);
        carryCursorSprite = new SpriteFrames(addledSheet, 0, carryCursorY, tileWidth, tileWidth, 4);
        pieceCursorSprite.setFrameDelay(2);
        pieceCursorSprite.setMode(1);
        carryCursorSprite.setFrameDelay(2);
        carryCursorSprite.setMode(1);
        stateIconSprite = new SpriteFrames(addledSheet, stateIconRectX, stateIconRectY, stateIconRectW, stateIconRectH, 2);
        panelSprite = new SpriteFrames(addledSheet, panelRectX, panelRectY, panelRectW, panelRectH, 3, 16, 127);
        boardEdgeSprite = new SpriteFrames(addledSheet, boardEdgeRectX, boardEdgeRectY, boardEdgeRectW, boardEdgeRectH, 2, 16, 127);
        tileBackdropSprite = new SpriteFrames(loadTileSheet());
        // boardSprite shows the offscreen image at depth 10, below the pieces and cursor in
        // boardGroup, so everything painted offscreen sits under the moving sprites.
        boardSprite = new Sprite(offscreenSprite);
        boardSprite.pos[0] = offsetX;
        boardSprite.setTop(0);
        boardSprite.depth = 10;
        add(boardSprite);
        boardGroup = new SpriteGroup();
        add(boardGroup);
        cursorSprite = new Sprite(selectorCursorSprite);
        cursorSprite.depth = 100;
        // params[2] 512 lets onSpriteTick recognise the cursor while it slides.
        cursorSprite.params[2] = 512;
        boardGroup.add(cursorSprite);
        placedSprites = new Vector();
        leftStatusLabel = new TextSprite(labelFont, labelStyle, "", null);
        leftStatusGroup = new SpriteGroup();
        Sprite leftLabelSprite = new Sprite(new SpriteFrames(leftStatusLabel));
        leftLabelSprite.pos[0] = leftPanelW / 2;
        leftLabelSprite.setBottom(height - 4);
        leftStatusGroup.add(leftLabelSprite);
        rightStatusLabel = new TextSprite(labelFont, labelStyle, "", null);
        rightStatusGroup = new SpriteGroup();
        Sprite rightLabelSprite = new Sprite(new SpriteFrames(rightStatusLabel));
        rightLabelSprite.pos[0] = width - leftPanelW / 2;
        rightLabelSprite.setBottom(height - 4);
        rightStatusGroup.add(rightLabelSprite);
        try {
            // Reads the record saveProgress writes. lastUnlockedLevel is rounded up to the end of
            // its group of ten, so 23 becomes 29. Without a record, or on any read error, play
            // starts at level 0 with levels 0–9 unlocked.
            DataInputStream dis = GameCanvas.openRecord("addled_data");
            dis.read(progressBits, 0, progressBits.length);
            solvedCount = dis.readInt();
            lastUnlockedLevel = dis.readInt();
            currentLevel = dis.readInt();
            levelTens = currentLevel / 10;
            levelOnes = currentLevel - levelTens * 10;
            lastUnlockedLevel = lastUnlockedLevel / 10 * 10 + 9;
            dis.close();
        } catch (Exception ex) {
            lastUnlockedLevel = 9;
            solvedCount = 0;
            levelOnes = 0;
            levelTens = 0;
            currentLevel = 0;
        }
        openLevelScreen();
    }

    // showResetMenu -- shows the reset and undo labels in the status bar
    private final void showResetMenu() {
        // The left panel shows reset; the right panel shows undo only while a snapshot exists.
        updateUndoLabel();
        setStatusText(2, app.getString("M_RESET", "reset"));
    }

    // pushUndo -- saves the board, with the carried piece in the cursor cell, onto the undo stack
    private final void pushUndo() {
        // Shifts the 20 snapshots down one, dropping the oldest at index 0, and stores the new one
        // at 19. Only valid while carrying: it reads dragSprite and writes the carried type and
        // hold flag into the cursor cell with 0x100 cleared, so the restored board paints the
        // piece and undo can lift it again.
        for (int i = 0; i <= 18; i++) {
            undoStack[i] = undoStack[i + 1];
        }
        int[][] stateStack = new int[columns][rows];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                stateStack[col][row] = tileGrid[col][row];
            }
        }
        stateStack[cursorCol][cursorRow] &= ~0xf0;
        stateStack[cursorCol][cursorRow] |= this.dragSprite.params[2] << 4;
        stateStack[cursorCol][cursorRow] &= ~0x100;
        if (this.dragSprite.hasFlag(512)) {
            stateStack[cursorCol][cursorRow] |= 0x200;
        } else {
            stateStack[cursorCol][cursorRow] &= ~0x200;
        }
        undoStack[19] = stateStack;
        updateUndoLabel();
    }

    // undo -- restores the newest undo snapshot
    private final boolean undo() {
        // Copies the newest snapshot back into tileGrid and shifts the rest up, leaving index 0
        // empty, so up to twenty moves can be undone. Sizes match because parseLevel replaces the
        // stack with each level.
        if (undoStack[19] == null) {
            return false;
        }
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                tileGrid[col][row] = undoStack[19][col][row];
            }
        }
        for (int i = 19; i > 0; i--) {
            undoStack[i] = undoStack[i - 1];
        }
        undoStack[0] = null;
        redrawBoard();
        updateUndoLabel();
        if (dragSprite != null) {
            dragSprite.kill();
            dragSprite = null;
        }
        returnToPlaying();
        return true;
    }

    private final void updateUndoLabel() {
        if (undoStack[19] == null) {
            setStatusText(5, "");
            return;
        }
        setStatusText(5, app.getString("M_UNDO", "undo"));
    }

    // returnToPlaying -- shows the cursor and waits for a cell choice
    private final void returnToPlaying() {
        // Shows the cursor with the frames for the cell under it and returns to state 0, where
        // keys choose a cell.
        cursorSprite.show();
        updateCursor();
        state = 0;
    }

    // startTransition -- hides the arrows and starts shrinking the preview
    private final void startTransition() {
        // Key repeat is switched off and the arrows hidden during the zoom; update restores both
        // when the new preview reaches full size.
        app.setKeyDelay(0);
        arrowGroup.hide();
        state = 8;
    }

    // showResetConfirm -- asks whether to reset the level
    private final void showResetConfirm() {
        // Hides the cursor and carried piece, paints the question, relabels the panels no and yes,
        // and remembers the state to return to.
        cursorSprite.hide();
        if (dragSprite != null) {
            dragSprite.hide();
        }
        showMessage(app.getString("M_RESET_DIALOG", "Are you sure you want to reset this level?"));
        setStatusText(2, app.getString("M_NO", "no"));
        setStatusText(5, app.getString("M_YES", "yes"));
        prevState = state;
        state = 11;
    }

    // openLevelScreen -- loads the current level and shows the level select screen
    private final void openLevelScreen() {
        // Reloads currentLevel from its file, which discards any play on the board, then builds
        // the arrows and the next-level label; each arrow gets a 72-pixel square hit area centred
        // on it.
        state = 6;
        if (getPercentSolved() < 100) {
            switchMusic(levelScreenMusic, -1);
        } else {
            switchMusic(fanfareMusic, -1);
        }
        cursorSprite.hide();
        try {
            loadLevel(currentLevel);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int[] hitArea = { -36, -36, 72, 72 };
        app.arrowFrames[0].setHitArea(hitArea);
        app.arrowFrames[2].setHitArea(hitArea);
        app.arrowFrames[1].setHitArea(hitArea);
        app.arrowFrames[3].setHitArea(hitArea);
        arrowGroup = new SpriteGroup();
        upArrow = new Sprite(app.arrowFrames[0]);
        upArrow.pos[0] = Platform.width / 2;
        upArrow.params[2] = 520;
        upArrow.listener = this;
        arrowGroup.add(upArrow);
        downArrow = new Sprite(app.arrowFrames[2]);
        downArrow.pos[0] = Platform.width / 2;
        arrowGroup.add(downArrow);
        downArrow.params[2] = 521;
        downArrow.listener = this;
        leftArrow = new Sprite(app.arrowFrames[1]);
        leftArrow.pos[1] = formPanelTopY + formPanelW / 2;
        arrowGroup.add(leftArrow);
        leftArrow.params[2] = 518;
        leftArrow.listener = this;
        rightArrow = new Sprite(app.arrowFrames[3]);
        rightArrow.pos[1] = formPanelTopY + formPanelW / 2;
        arrowGroup.add(rightArrow);
        rightArrow.params[2] = 519;
        rightArrow.listener = this;
        add(arrowGroup);
        arrowGroup.setEffect(ResourceLoader.defaultEffect);
        // With only levels 0–9 unlocked the tens digit cannot change, so up and down are hidden.
        if (lastUnlockedLevel < 10) {
            upArrow.hide();
            downArrow.hide();
        }
        showLevelInfo();
        layoutBoard(formPanelW);
        positionButtons();
        TextStyle textStyle = new TextStyle(-1, 3, 2, Platform.width);
        nextLevelGroup = new SpriteGroup();
        TextSprite nextLevelString = new TextSprite(labelFont, textStyle,
                app.getProperty("M_NEXT_UNCOMPLETED_LEVEL"), new int[] { 8, 2, 8, 2 });
        nextLevelString.setColor(highlightColor);
        Sprite nextLevelStringSprite = new Sprite(new SpriteFrames(nextLevelString));
        nextLevelGroup.add(nextLevelStringSprite, 3);
        int[] textBounds = nextLevelStringSprite.getBounds();
        Rectangle nextLevelRect = new Rectangle(textBounds[0] - 1, textBounds[1] - 1, textBounds[2] + 1, textBounds[3] + 1);
        nextLevelRect.filled = false;
        nextLevelRect.setColor(borderColor);
        Sprite nextLevelRectSprite = new Sprite(new SpriteFrames(nextLevelRect));
        nextLevelGroup.add(nextLevelRectSprite, 2);
        // params[2] values 518–521 and 523 identify the arrows and this label for onSpriteAction.
        nextLevelGroup.params[2] = 523;
        nextLevelGroup.listener = this;
        nextLevelGroup.setBottom(Platform.height);
        nextLevelGroup.pos[0] = Platform.width / 2;
        add(nextLevelGroup);
    }

    // positionButtons -- places the four arrows around the preview
    private final void positionButtons() {
        // Places each arrow 4 pixels outside the preview, measured from the panel centre; with
        // 20-pixel cells on an 8-row board the up arrow's bottom sits 8 * 20 / 2 + 4 = 84 pixels
        // above the centre.
        upArrow.setBottom(leftArrow.pos[1] - rows * previewCellW / 2 - 4);
        downArrow.setTop(leftArrow.pos[1] + rows * previewCellW / 2 + 4);
        leftArrow.setRight(upArrow.pos[0] - columns * previewCellW / 2 - 4);
        rightArrow.setLeft(upArrow.pos[0] + columns * previewCellW / 2 + 4);
    }

    // update -- per-frame work: held keys while playing, preview zoom on the level screens
    public final boolean update() {
        // Runs each frame. States 0 and 1 only repeat held keys; states 7, 8 and 9 change
        // previewSize and repaint the preview.
        switch (state) {
            case 0:
            case 1:
                pollHeldKeys();
                break;
            case 7: {
                // Zoom in: size becomes (size + 1) * 1.25 each frame until it reaches the
                // 160-pixel panel, then arrows and key repeat return and the screen waits in state
                // 6.
                previewSize = Platform.fromFixed(Platform.fixedMul(Platform.toFixed(previewSize + 1), zoomInStep));
                if (previewSize >= formPanelW) {
                    previewSize = formPanelW;
                    arrowGroup.setEffect(ResourceLoader.defaultEffect);
                    layoutBoard(formPanelW);
                    app.setKeyDelay(24);
                    state = 6;
                    positionButtons();
                    break;
                }
                layoutBoard(previewSize);
                break;
            }
            case 8: {
                // Zoom out: about three quarters per frame, 160, 120, 90, 67 and so on; at 8 or
                // less the target level is loaded and zooming turns to state 7.
                previewSize = Platform.fromFixed(Platform.fixedMul(Platform.toFixed(previewSize), zoomOutStep));
                layoutBoard(previewSize);
                if (previewSize <= 8) {
                    currentLevel = targetLevel;
                    try {
                        loadLevel(currentLevel);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    showLevelInfo();
                    layoutBoard(previewSize);
                    state = 7;
                }
                break;
            }
            case 9: {
                // Game start: the preview grows until it reaches six tiles, 228 pixels; then the
                // game music starts, the arrows go, and the loaded board is settled by
                // startVanishing or startFalling before play begins.
                previewSize = Platform.fromFixed(Platform.fixedMul(Platform.toFixed(previewSize + 1), zoomInStep));
                if (previewSize >= tileWidth * 6) {
                    switchMusic(gameMusic, -1);
                    arrowGroup.kill();
                    previewSize = formPanelW;
                    arrowGroup.setEffect(ResourceLoader.defaultEffect);
                    app.setKeyDelay(24);
                    if (!startVanishing() && !startFalling()) {
                        returnToPlaying();
                    }
                    paintBackground(0, 0, Platform.width, Platform.height);
                    redrawBoard();
                    showResetMenu();
                    break;
                }
                layoutBoard(previewSize);
                break;
            }
            default:
                break;
        }
        return true;
    }

    // onSpriteRemoved -- counts down vanishing pieces and steps through the level clear messages
    public final void onSpriteRemoved(Sprite sprite) {
        // Called when a sprite with this listener dies: in state 5 a vanishing piece, in state 10
        // the dialog timer.
        handling: switch (state) {
            case 5:
                vanishingPieceCount--;
                effects: {
                    // In the full version a vanished wire leaves an icon of its type rising from
                    // its place and a one-shot track animation; a type 9 piece leaves only the
                    // track.
                    if (fullVersion) {
                        if (sprite.params[2] <= 4) {
                            Sprite icon = new Sprite(sprite.pos[0], sprite.pos[1], iconSprites[sprite.params[2] - 1]);
                            add(icon);
                            Tween rise = new Tween(icon, 16);
                            rise.setProperty(3, -9);
                            icon.setSecondaryMotion(rise);
                            if (icon.bounds == null) {
                                icon.bounds = new int[4];
                            }
                            icon.bounds[0] = 0;
                            icon.bounds[1] = -tileHeight;
                            icon.bounds[2] = Integer.MAX_VALUE;
                            icon.bounds[3] = Integer.MAX_VALUE;
                            icon.edgeActions[1] = 19;
                        }
                        if (sprite.params[2] > 4 && sprite.params[2] != 9) {
                            break effects;
                        }
                        SpriteFrames track = trackSprite.copy();
                        track.setLoops(1);
                        track.setFrameDelay(3);
                        add(new Sprite(sprite.pos[0], sprite.pos[1], track));
                    }
                }
                // After the last vanish the shared piece frames are reset, then gravity runs; if
                // nothing falls the level is solved when no wires remain, otherwise the piece
                // under the cursor is lifted again if a move was pending, or play resumes.
                if (vanishingPieceCount == 0) {
                    for (int i = 0; i < tileSprites.length; i++) {
                        tileSprites[i].setFrame(0);
                        tileSprites[i].stopAnimation();
                    }
                    if (!startFalling()) {
                        if (isBoardEmpty()) {
                            onLevelComplete();
                            return;
                        }
                        if (pendingWireMove && isPieceType(getTileType(cursorCol, cursorRow))) {
                            pickUpPiece();
                            return;
                        }
                        returnToPlaying();
                        redrawBoard();
                    }
                }
                break;
            case 10: {
                dialogSprite = null;
                // Dialog ids: 514 shows Level Clear and queues 517, 515 or 516 by what
                // onLevelComplete unlocked; 515 names the unlocked group, lastUnlockedLevel 19
                // giving Levels 11-20; 517 shows the completion text; 516 ends the chain on the
                // level screen.
                switch (sprite.params[2]) {
                    case 514:
                        showMessage(app.getString("M_LEVEL_CLEAR", "Level Clear!"));
                        if (finalLevelRaised) {
                            showDialog(152, (short) 517);
                            break handling;
                        }
                        if (levelRaised) {
                            showDialog(152, (short) 515);
                            break handling;
                        }
                        showDialog(152, (short) 516);
                        break handling;
                    case 515:
                        showMessage(app.getString("M_LEVELS", "Levels") + " " + (lastUnlockedLevel - 8) + "-"
                                + (lastUnlockedLevel + 1) + " " + app.getString("M_UNLOCKED", "Unlocked!"));
                        showDialog(96, (short) 516);
                        break handling;
                    case 516:
                        redrawBoard();
                        openLevelScreen();
                        break;
                    case 517:
                        showMessage(app.getString("M_ALL_LEVELS_COMPLETE", "All Levels Complete!"));
                        showDialog(96, (short) 516);
                        break handling;
                    default:
                        break;
                }
                return;
            }
            default:
                break;
        }
    }

    // setStatusText -- sets the left (2) or right status label, painting or erasing its panel
    private void setStatusText(int which, String s) {
        // which 2 is the left panel, any other value the right one. Nonempty text paints the
        // panel, label and border; empty text paints backdrop over the panel. Screens 116 pixels
        // tall or less have no status bar.
        if (Platform.height <= 116) {
            return;
        }
        if (which == 2) {
            leftStatusLabel.setText(s);
            if (s.length() > 0) {
                paintPanelBackground(offscreenGraphics, new int[] { 0, Platform.height - statusBarH, leftPanelW, statusBarH });
                leftStatusGroup.paint(0, countOffsetY, offscreenGraphics);
                offscreenGraphics.setColor(borderColor[0], borderColor[1], borderColor[2]);
                offscreenGraphics.drawRect(0, Platform.height - statusBarH, leftPanelW, statusBarH - 1);
                return;
            }
            paintBackground(0, Platform.height - statusBarH, leftPanelW + 1, statusBarH);
            return;
        }
        rightStatusLabel.setText(s);
        if (s.length() > 0) {
            paintPanelBackground(offscreenGraphics,
                    new int[] { Platform.width - leftPanelW, Platform.height - statusBarH, leftPanelW, statusBarH });
            rightStatusGroup.paint(0, countOffsetY, offscreenGraphics);
            offscreenGraphics.setColor(borderColor[0], borderColor[1], borderColor[2]);
            offscreenGraphics.drawRect(Platform.width - leftPanelW - 1, Platform.height - statusBarH, leftPanelW,
                    statusBarH - 1);
            return;
        }
        paintBackground(Platform.width - leftPanelW - 1, Platform.height - statusBarH, leftPanelW + 1, statusBarH);
    }

    // showMessage -- paints a framed message box in the upper third of the screen
    private void showMessage(String s) {
        // The message is painted once into the offscreen image, centred at a third of the screen
        // height, and stays until something repaints that area.
        Rectangle dialogBackground = new TextSprite(GameCanvas.boldFont, labelStyle, s,
                new int[] { 18, 18, 18, 18 });
        dialogBackground.filled = false;
        dialogBackground.setColor(borderColor);
        Sprite messageSprite = new Sprite(new SpriteFrames(dialogBackground));
        messageSprite.pos[0] = Platform.width / 2;
        messageSprite.pos[1] = Platform.height / 3;
        paintPanelBackground(offscreenGraphics, messageSprite.getBounds());
        messageSprite.paint(0, 0, offscreenGraphics);
    }

    // paintPanelBackground -- fills a rectangle with the panel tiles, then the top and bottom rows
    private void paintPanelBackground(Graphics g, int[] rect) {
        // Saves and restores the caller's clip, since all painting here clips to rect. Frame 1
        // tiles the area, then frame 0 runs along the top and frame 2 along the last full row,
        // which the empty loop finds.
        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipW = g.getClipWidth();
        int prevClipH = g.getClipHeight();
        int halfW = panelSprite.getFrameBounds()[2] / 2;
        g.setClip(rect[0], rect[1], rect[2], rect[3]);
        int currX = rect[0];
        int currY = rect[1];
        int endX = rect[0] + rect[2];
        int endY = rect[1] + rect[3];
        panelSprite.setFrame(1);
        while (currY - halfW < endY) {
            for (; currX - halfW < endX; currX += panelSprite.getFrameBounds()[2]) {
                panelSprite.paint(g, currX, currY);
            }
            currY += panelSprite.getFrameBounds()[3];
            currX = halfW;
        }
        int topX = rect[0];
        int topY = rect[1] + halfW;
        panelSprite.setFrame(0);
        for (; topX - halfW < endX; topX += panelSprite.getFrameBounds()[2]) {
            panelSprite.paint(g, topX, topY);
        }
        int bottomX = halfW;
        int bottomY;
        for (bottomY = rect[1] + halfW; bottomY + halfW < endY - 1; bottomY += panelSprite.getFrameBounds()[3]) {
        }
        panelSprite.setFrame(2);
        for (; bottomX - halfW < endX; bottomX += panelSprite.getFrameBounds()[2]) {
            panelSprite.paint(g, bottomX, bottomY);
        }
        g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
    }

    // requestQuit -- asks whether to quit and pauses the board
    public final boolean requestQuit() {
        // A running message step is paused: its listener is cleared and its lifetime set very
        // long, so it cannot advance; answering no in state 12 restores the listener and kills it
        // to move on. Returns false, and canExit refuses while either question is shown.
        if (dialogSprite != null) {
            dialogSprite.listener = null;
            dialogSprite.setLifetime(32767);
        }
        if (arrowGroup != null) {
            arrowGroup.hide();
        }
        showMessage(app.getString("M_QUIT", "Are you sure you want to quit?"));
        prevState = state;
        state = 12;
        setStatusText(5, app.getString("M_YES", "yes"));
        setStatusText(2, app.getString("M_NO", "no"));
        setFlag(1024, false);
        boardGroup.setFlag(1024, false);
        boardGroup.hide();
        return false;
    }

    public final boolean canExit() {
        if (state == 11 || state == 12) {
            return false;
        }
        return true;
    }

    // playStateMusic -- starts the music that fits the current state
    public final void playStateMusic() {
        // Game music for play, messages and questions; on the level screens, the level screen
        // music or the fanfare, by whether every level is solved.
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 10:
            case 11:
            case 12:
                switchMusic(gameMusic, -1);
                return;
            case 6:
            case 7:
            case 8:
            case 9:
                if (getPercentSolved() < 100) {
                    switchMusic(levelScreenMusic, -1);
                    return;
                }
                switchMusic(fanfareMusic, -1);
                break;
            default:
                break;
        }
    }

    // switchMusic -- stops the current sound and plays the given music
    private final void switchMusic(int musicId, int loops) {
        // Stops all sound first so only the new track plays; callers pass -1 for screen music and
        // 1 for the level clear tune.
        Platform.soundPlayer.stopAll();
        ResourceLoader.playSound(musicId, loops);
    }

    // onSpriteTick -- wraps falling pieces back to the top and keeps the carried piece on the cursor
    public final boolean onSpriteTick(Sprite sprite) {
        // In state 3 a falling sprite below the board's bottom edge moves up by the board height,
        // and its property 21100213 drops by the same amount, so it keeps falling from the top;
        // with 5 rows that is 190 pixels.
        switch (state) {
            case 3: {
                SpriteAttributes fall = sprite.secondaryMotion;
                if (fall instanceof SpeedController && sprite.pos[1] > cellOffsetY + boardPxH) {
                    sprite.pos[1] -= boardPxH;
                    fall.setProperty(21100213, fall.getProperty(21100213) - Platform.toFixed(boardPxH));
                }
                break;
            }
            case 4: {
                switch (sprite.params[2]) {
                    case 512:
                        if (dragSprite != null) {
                            // The carried piece follows the cursor sprite during the slide.
                            dragSprite.pos[0] = cursorSprite.pos[0];
                            dragSprite.pos[1] = cursorSprite.pos[1];
                        }
                        return true;
                    default:
                        return true;
                }
            }
            default:
                break;
        }
        return true;
    }

    // onSpriteMessage -- handles a piece landing and the cursor slide wrapping or ending
    public final boolean onSpriteMessage(Sprite sprite, int motionType, int event) {
        // State 3 handles the landing events (10) of falling pieces; state 4 handles the cursor
        // slide's wrap (7) and end (9) events.
        switch (state) {
            case 3:
                switch (event) {
                    case 10: {
                        // When the round's last sprite lands the board is checked in order:
                        // vanishing first, then another fall, and only when both find nothing does
                        // play resume or the level end. A sprite keeps its listener only if
                        // startFalling gave it a new fall, which decides the return value.
                        fallingPieceCount--;
                        sprite.listener = null;
                        if (fallingPieceCount == 0) {
                            if (startVanishing()) {
                                return false;
                            }
                            if (!startFalling()) {
                                clearPieces();
                                if (isBoardEmpty()) {
                                    onLevelComplete();
                                    return false;
                                }
                                int cursorType = getTileType(cursorCol, cursorRow);
                                if (pendingWireMove && isPieceType(cursorType)) {
                                    pickUpPiece();
                                } else {
                                    returnToPlaying();
                                    redrawBoard();
                                }
                                return false;
                            }
                        }
                        if (sprite.listener != null) {
                            return true;
                        }
                        return false;
                    }
                    default:
                        return true;
                }
            case 4:
                switch (event) {
                    case 7: {
                        // the slide left the board: continue it from the opposite edge
                        SpriteAttributes slide = sprite.motion;
                        // Property 4 becomes 9, so reaching the new limit ends the move rather
                        // than wrapping again.
                        if (motionType == 15) {
                            if (slide.getProperty(3) > 0) {
                                slide.setProperty(0, boardScreenLeft + tileWidth);
                            } else {
                                slide.setProperty(1, boardScreenRight - tileWidth);
                            }
                        } else if (slide.getProperty(3) > 0) {
                            slide.setProperty(0, boardScreenTop + tileHeight);
                        } else {
                            slide.setProperty(1, boardScreenBottom - tileHeight);
                        }
                        slide.setProperty(4, 9);
                        return true;
                    }
                    // Without a carried piece play resumes; with one, the piece is placed on the
                    // cursor and the board is checked, since the move may make a match or leave a
                    // piece unsupported. If nothing happens state returns to 1 and held keys may
                    // continue the move.
                    case 9: {
                        ((Tween) sprite.motion).complete();
                        cursorSprite.listener = null;
                        if (dragSprite == null) {
                            returnToPlaying();
                            pollHeldKeys();
                            return false;
                        }
                        dragSprite.pos[0] = cursorSprite.pos[0];
                        dragSprite.pos[1] = cursorSprite.pos[1];
                        if (!startVanishing() && !startFalling()) {
                            state = 1;
                            pollHeldKeys();
                            return false;
                        }
                        return true;
                    }
                    default:
                        return true;
                }
            default:
                break;
        }
        return true;
    }

    public final void onSpriteAnimEnd(Sprite sprite, int actionID) {
    }

    // onSpriteAction -- turns taps on the level select arrows and label into key presses
    public final boolean onSpriteAction(Sprite sprite, int action) {
        // Taps on the level screen become key presses: 518 left, 519 right, 520 up, 521 down, and
        // the next-level label 523 sends 17.
        if (action == 408033) {
            switch (sprite.params[2]) {
                case 518:
                    handleKey(2);
                    break;
                case 519:
                    handleKey(5);
                    break;
                case 520:
                    handleKey(1);
                    break;
                case 521:
                    handleKey(6);
                    break;
                case 523:
                    handleKey(17);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    // onVisibilityChanged -- stops the sound when hidden, restarts the music when shown
    public final void onVisibilityChanged(boolean hidden) {
        // When hidden the sound stops and the arrows hide; when shown again the level screen's
        // arrows get their effect back and the music for the state restarts.
        if (hidden) {
            Platform.soundPlayer.stopAll();
            if (arrowGroup != null) {
                arrowGroup.hide();
                return;
            }
        } else {
            if (state == 6) {
                arrowGroup.setEffect(ResourceLoader.defaultEffect);
            }
            playStateMusic();
        }
    }

    // loadMusic -- looks up the music ids for this version
    public final void loadMusic() {
        // Looks up four ids by name; the full version uses one track for both the level clear tune
        // and the fanfare.
        if (!fullVersion) {
            gameMusic = app.getSoundId("gym");
            levelScreenMusic = app.getSoundId("spf");
            levelClearMusic = app.getSoundId("smsg");
            fanfareMusic = app.getSoundId("otj");
            return;
        }
        gameMusic = app.getSoundId("meteorz");
        levelScreenMusic = app.getSoundId("hoodies");
        levelClearMusic = app.getSoundId("battle");
        fanfareMusic = app.getSoundId("battle");
    }

    // onPointerEvent -- maps taps and drags to soft keys, cell choices and piece moves
    public final boolean onPointerEvent(int action, int px, int py) {
        // Handles only events the base class did not consume. Taps on the bottom corners act as
        // the left and right status labels; elsewhere a tap's effect depends on state.
        if (!super.onPointerEvent(action, px, py)) {
            switch (action) {
                case 408032:
                    // While a piece picked by touch is held, moving the pointer to another column
                    // sends one left or right step per event.
                    if (state == 1 && selectionActive) {
                        int[] cellResult = screenToTile(px, py);
                        if (cellResult[0] < cursorCol) {
                            handleKey(2);
                            break;
                        }
                        if (cellResult[0] > cursorCol) {
                            handleKey(5);
                        }
                    }
                    break;
                case 408033: {
                    if (py >= Platform.height - statusBarH && px < leftPanelW) {
                        handleKey(42);
                        return true;
                    }
                    if (py >= Platform.height - statusBarH && px > Platform.width - leftPanelW) {
                        handleKey(35);
                        return true;
                    }
                    // A tap on a cell moves the cursor there and selects it; selectionActive turns
                    // on the drag handling above until startFalling clears it.
                    if (state == 0) {
                        int[] cellResult = screenToTile(px, py);
                        if (cellResult[0] >= 0 && cellResult[1] >= 0 && cellResult[0] < columns && cellResult[1] < rows) {
                            cursorCol = cellResult[0];
                            cursorRow = cellResult[1];
                            updateCursor();
                            handleKey(8);
                            selectionActive = true;
                        }
                        break;
                    }
                    // Tapping while holding drops the piece, then handles the same tap again in
                    // state 0, so the tapped cell is selected.
                    if (state == 1) {
                        handleKey(8);
                        onPointerEvent(action, px, py);
                        break;
                    }
                    // On the level screen a tap inside the box framed by the arrows starts the
                    // chosen level.
                    if (state == 6 && px > leftArrow.getRight() && px < rightArrow.getBounds()[0]
                            && py > upArrow.getBottom() && py < downArrow.getBottom()) {
                        handleKey(8);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return false;
    }
}
