/*
 * Draws and manages the game screen: shared image helpers draw tiled bars, nine-slice frames,
 * digit strips and scrolling text onto the current Graphics, and fixed pools of effects and bombs
 * are refilled slot by slot. Stage progress lives in the shared LevelData and LevelRects tables,
 * which reset, restore and per-row helpers rewrite. New-game and saved-game setup both end in
 * gameState 18 with a random wrapped help line. Touch input is reduced to the last press point,
 * kept in lastSoundId and lastMusicId, which isPointerInside tests against rectangles until a
 * release clears it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {

    static TutorialScreen audioPlayer;
    static boolean paused = false;
    public static RecordStoreManager assetLoader;
    public static RecordStoreManager backupData;
    private static long startTime = 0L;
    /**
     * One byte per input slot, 14 in all, shared by every screen through this static array.
     */
    public static byte[] keyStates = new byte[14];
    private static boolean dirty = false;
    public static int gameState;
    private int frameCounter;
    public static int stage;
    public static int selectedIndex = -1;
    private static int animTick2 = 0;
    private Image[] cachedImages;
    private int lives2;
    private int scrollOffset;
    private static Image frameImage;
    /**
     * Cut lazily from frame.png on the first drawFrame call; indexed [column][row] of the 16x16
     * source grid.
     */
    private static Image[][] frameTiles = new Image[3][3];
    private Image backImage2;
    private Image buttonImage;
    private String[] levelNames;
    private String[] helpLines;
    public static Graphics screenGraphics;
    private static int fontHeight = (font = Font.getFont(0, 0, 8)).getHeight();
    private String[] activeMenu;
    private static byte difficulty;
    private String[] itemNames;
    private String[] defaultTexts;
    private boolean creditsMode;
    private boolean beatDone;
    private static int enemyCount;
    private static int limitE;
    private int cameraY;
    /**
     * Sized from limitE at class initialization; isNearEnemy walks this list of indices into
     * enemies.
     */
    private static int[] activeSlotIndices = new int[limitE];
    public static Hero player;
    public static Enemy[] enemies;
    private int bossTimer;
    private static int animTick;
    private int elapsed;
    private static int bonusTimer;
    private int colCount;
    /**
     * Fixed pool of ten effect slots; when every slot is busy, a new effect is dropped.
     */
    private static Projectile[] effectSlots = new Projectile[10];
    private static Bomb[] enemySlots = new Bomb[10];
    public int[] stageScores;
    /**
     * Holds the x of the last pointer press, or -1 when no press is held.
     */
    private static int lastSoundId = -1;
    /**
     * Holds the y of the last pointer press, or -1 when no press is held.
     */
    private static int lastMusicId = -1;

    /**
     * Draws a bar whose bottom edge is at y: left cap, repeated middle pieces and right cap,
     * scaled to barWidth. Example with caps 8 wide and middle 10 wide, barWidth 50: 34 leftover
     * pixels give midCount 4, the loop draws three middles at x+8, x+18 and x+28, one more middle
     * is right-anchored at x+42 to cover the uneven rest, and the right cap ends at x+50.
     */
    private static void drawTiledBar(Graphics g, Image leftImage, Image midImage, Image rightImage, int barWidth, int x, int y, int reserved) {
        if (barWidth <= 0) {
            return;
        }
        int leftWidth = leftImage.getWidth();
        int midWidth = midImage.getWidth();
        int rightWidth = rightImage.getWidth();
        int midCount;
        if ((barWidth - leftWidth - rightWidth) % midWidth == 0) {
            midCount = (barWidth - leftWidth - rightWidth) / midWidth;
        } else {
            midCount = (barWidth - leftWidth - rightWidth) / midWidth + 1;
        }

        g.drawImage(leftImage, x, y, 36);

        // Narrow bars, too short for a full middle piece, are clipped so the middle does not spill
        // past barWidth.
        if (barWidth > leftWidth && barWidth < leftWidth + rightWidth + midWidth) {
            g.setClip(x + leftWidth, y, barWidth, midImage.getHeight());
        }

        // This right-anchored middle fills whatever gap the whole middles leave before the right
        // cap, overlapping them instead of overrunning the end.
        if (barWidth > leftWidth + rightWidth) {
            g.drawImage(midImage, x + barWidth - rightWidth, y, 40);
        }

        for (int i = 0; i < midCount - 1; i++) {
            g.drawImage(midImage, x + leftWidth + i * midWidth, y, 36);
        }

        if (barWidth > leftWidth + rightWidth) {
            g.drawImage(rightImage, x + barWidth, y, 40);
        } else {
            g.setClip(x, y, barWidth, midImage.getHeight());
            g.drawImage(rightImage, x + leftWidth, y, 36);
        }
        resetClip();
    }

    public static final void drawImageClipped(Image image, int x, int y, int anchor) {
        // 检查是否超出屏幕下边界
        if (y > 320) {
            return; // 完全在屏幕下方，不绘制
        }

        // 检查是否超出屏幕右边界
        if (x > 240) {
            return; // 完全在屏幕右侧，不绘制
        }

        // Any drawing exception is swallowed so a bad image or position skips one draw instead of
        // stopping the frame.
        try {
            screenGraphics.drawImage(image, x, y, anchor);
        } catch (Exception e) {

        }

    }

    /**
     * Marquee text: text that fits is drawn centred (align 0) or left-aligned (align 1), otherwise
     * it is drawn at x plus colCount, which drops by one per call. colCount is a single field
     * shared by every caller, so two scrolling strings on one screen move together.
     */
    private void drawScrollingText(Graphics g, String text, int x, int y, int width, int color, int align) {
        g.setColor(color);
        g.setClip(x, y, width, fontHeight);
        switch (align) {
            case 0:
                if (g.getFont().stringWidth(text) < width) {
                    g.drawString(text, x + (width >> 1), y, 17);
                } else {
                    g.drawString(text, x + colCount--, y, 20);
                }
                break;
            case 1:
                if (g.getFont().stringWidth(text) < width) {
                    g.drawString(text, x, y, 20);
                } else {
                    g.drawString(text, x + colCount--, y, 20);
                }
            default:
                break;
        }

        // Once the text has moved fully out to the left, colCount is set back so the text starts
        // again at the right edge of the box.
        if (x + colCount < -g.getFont().stringWidth(text)) {
            colCount = x + width;
        }
        resetClip();
    }

    /**
     * Width and height are rounded up to whole 16-pixel tiles. Example: width 40 gives 3 columns,
     * with the last column right-anchored at x+width so the right border lands exactly on the
     * requested edge whatever the remainder.
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height) {
        if (frameImage == null) {
            frameImage = loadImage("/frame.png");
        }
        // The tiles are cut once; they assume frame.png holds a 48x48 grid of 16-pixel pieces.
        if (frameTiles[0][0] == null) {
            Image source = frameImage;
            Image[][] cut = new Image[3][3];

            for (int col = 0; col < 3; col++) {
                for (int row = 0; row < 3; row++) {
                    cut[col][row] = Image.createImage(source, col << 4, row << 4, 16, 16, 0);
                }
            }

            frameTiles = cut;
        }

        // Nine-slice frame built from 16x16 tiles: corners, edges and fill
        Image[][] tiles = frameTiles;
        int cols = width % 16 == 0 ? width / 16 : width / 16 + 1;
        int rows = height % 16 == 0 ? height / 16 : height / 16 + 1;
        int tileWidth = tiles[0][0].getWidth();
        int tileHeight = tiles[0][0].getHeight();
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                if (col == 0) {
                    if (row == 0) {
                        g.drawImage(tiles[0][0], x + col * tileWidth, y + row * tileHeight, 20);
                    } else if (row == rows - 1) {
                        g.drawImage(tiles[0][2], x + col * tileWidth, y + height, 36);
                    } else {
                        // Inner edge and fill tiles are drawn twice, once on the grid and once
                        // anchored above the bottom edge, so a height that is not a multiple of 16
                        // still leaves no gap.
                        g.drawImage(tiles[0][1], x, y + height - tileHeight, 36);
                        g.drawImage(tiles[0][1], x + col * tileWidth, y + row * tileHeight, 20);
                    }
                } else if (col == cols - 1) {
                    if (row == 0) {
                        g.drawImage(tiles[2][0], x + width, y + row * tileHeight, 24);
                        g.drawImage(tiles[1][0], x + width - tileWidth, y + row * tileHeight, 24);
                    } else if (row == rows - 1) {
                        g.drawImage(tiles[2][2], x + width, y + height, 40);
                        g.drawImage(tiles[1][2], x + width - tileWidth, y + height, 40);
                    } else {
                        g.drawImage(tiles[2][1], x + width, y + row * tileHeight, 24);
                        g.drawImage(tiles[2][1], x + width, y + height - tileHeight, 40);
                        g.drawImage(tiles[1][1], x + width - tileWidth, y + row * tileHeight, 24);
                        g.drawImage(tiles[1][1], x + width - tileWidth, y + height - tileHeight, 40);
                    }
                } else if (row == 0) {
                    g.drawImage(tiles[1][0], x + col * tileWidth, y + row * tileHeight, 20);
                } else if (row == rows - 1) {
                    g.drawImage(tiles[1][2], x + col * tileWidth, y + height, 36);
                } else {
                    g.drawImage(tiles[1][1], x + col * tileWidth, y + height - tileHeight, 36);
                    g.drawImage(tiles[1][1], x + col * tileWidth, y + row * tileHeight, 20);
                }
            }
        }
    }

    /**
     * Draws the number right-aligned so its last digit ends at x, from a strip of ten equal frames
     * 0 to 9. Example: 305 draws 5 at x minus one digit width, 0 at two widths and 3 at three
     * widths. The sign is dropped through Math.abs.
     */
    private static void drawNumber(Graphics g, Image digits, int value, int x, int y, int reserved) {
        if (digits == null) {
            return;
        }

        value = Math.abs(value);
        String text = value + "";
        int digitWidth = digits.getWidth() / 10;

        for (int i = text.length() - 1; i >= 0; i--) {
            DrawUtil.drawFrame(g, digits, Integer.parseInt(text.charAt(i) + ""), 10, 0, x - digitWidth * (text.length() - i), y, 20);
        }
    }

    /**
     * Draws the number left-aligned from x, with the strip split into eleven frames; only frames 0
     * to 9 are chosen, one per decimal digit.
     */
    public static final void drawDigits(Graphics g, Image digits, int reserved, int value, int x, int y, int reserved2) {
        if (digits == null) {
            return;
        }

        value = Math.abs(value);
        String text = value + "";
        int digitWidth = digits.getWidth() / 11;

        for (int i = 0; i < text.length(); i++) {
            DrawUtil.drawFrame(g, digits, Integer.parseInt(text.charAt(i) + ""), 11, 0, x + digitWidth * i, y, 20);
        }
    }

    /**
     * True when an enemy listed in activeSlotIndices, with an index below enemyCount and type 11
     * to 14, is within 100 pixels across and 50 pixels up or down of the player. A match also sets
     * beatDone, so callers change state just by asking.
     */
    private boolean isNearEnemy() {
        for (int slot = 0; slot < activeSlotIndices.length; slot++) {
            if (activeSlotIndices[slot] < enemyCount && enemies[activeSlotIndices[slot]] != null && Math.abs(player.worldX - enemies[activeSlotIndices[slot]].worldX) < 100 && Math.abs(player.worldY - enemies[activeSlotIndices[slot]].worldY) < 50 && enemies[activeSlotIndices[slot]].type >= 11 && enemies[activeSlotIndices[slot]].type <= 14) {
                beatDone = true;
                return true;
            }
        }
        return false;
    }

    public static Image loadResourceImage(String path) {
        Image image = null;
        // Image.createImage expects a path from the resource root, so a missing leading slash is
        // added; a load failure returns null.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        try {
            image = Image.createImage(path);
        } catch (Exception e) {}

        return image;
    }

    /**
     * Inactive effects are cleared first so their slots can be reused, then the first empty slot
     * gets a new Projectile with a fixed value of 12 in its sixth argument.
     */
    public static void spawnEffect(int x, int y, int directionX, int directionY, int type, int lifetime, int owner) {
        for (int i = 0; i < effectSlots.length; i++) {
            if (effectSlots[i] != null && !effectSlots[i].active) {
                effectSlots[i] = null;
            }
        }

        for (int i = 0; i < effectSlots.length; i++) {
            if (effectSlots[i] == null) {
                effectSlots[i] = new Projectile(x, y, directionX, directionY, type, 12, owner);
                return;
            }
        }
    }

    /**
     * Exploded bombs are cleared first, then the first empty slot gets a new Bomb with a fixed
     * timer of 15; if all ten are live, nothing spawns.
     */
    public static void spawnSprite(int x, int y, boolean flipped, int timer) {
        for (int i = 0; i < enemySlots.length; i++) {
            if (enemySlots[i] != null && enemySlots[i].exploded) {
                enemySlots[i] = null;
            }
        }

        for (int i = 0; i < enemySlots.length; i++) {
            if (enemySlots[i] == null) {
                enemySlots[i] = new Bomb(x, y, flipped, 15);
                return;
            }
        }
    }

    /**
     * Zeroes entries 10 and 11 of every tile record in every stage.
     */
    private static void clearTileFlags() {
        for (int row = 0; row < LevelData.TILE_FLAG_TABLE.length; row++) {
            for (int col = 0; col < LevelData.TILE_FLAG_TABLE[row].length; col++) {
                LevelData.TILE_FLAG_TABLE[row][col][10] = 0;
                LevelData.TILE_FLAG_TABLE[row][col][11] = 0;
            }
        }
    }

    /**
     * Groups map to stage ranges 0-3, 4-8, 9-14 and 15-19; any other group value checks stage 0
     * only.
     */
    public final void unlockStageGroup(int group) {
        int first = 0;
        int last = 0;
        if (group == 0) {
            first = 0;
            last = 3;
        } else if (group == 1) {
            first = 4;
            last = 8;
        } else if (group == 2) {
            first = 9;
            last = 14;
        } else if (group == 3) {
            first = 15;
            last = 19;
        }

        for (int stageIndex = first; stageIndex <= last; stageIndex++) {
            boolean complete = true;

            for (int tile = 0; tile < LevelData.TILE_FLAG_TABLE[stageIndex].length; tile++) {
                // A stage counts as complete only when every one of its records has a nonzero
                // entry 15.
                if (LevelData.TILE_FLAG_TABLE[stageIndex][tile][15] == 0) {
                    complete = false;
                    break;
                }
            }

            if (complete) {
                // Stage scores are only ever set to 1 here, never cleared, so calling this again
                // is harmless.
                this.stageScores[stageIndex] = 1;
            }
        }
    }

    /**
     * Rows outside 0 to 19 are ignored. For a valid row, each record's entry 11 takes the flag,
     * entry 10 is cleared and rect entry 2 is restored from entry 3.
     */
    public static void setRowFlags(int row, boolean flag) {
        if (row >= 0 && row <= 19) {
            for (int col = 0; col < LevelData.TILE_FLAG_TABLE[row].length; col++) {
                LevelData.TILE_FLAG_TABLE[row][col][11] = (byte) (flag ? 1 : 0);
                LevelData.TILE_FLAG_TABLE[row][col][10] = 0;
                LevelRects.globalRectTable[row][col][2] = LevelRects.globalRectTable[row][col][3];
            }

            return;
        }
    }

    /**
     * Starts a new game: every stage's rects and flags are restored, the player gets 9 lives,
     * skill level 10, no coins and no items, and the tutorial is switched on from step zero.
     */
    private void resetGame() {
        frameCounter = 0;
        creditsMode = true;
        for (int row = 0; row < LevelData.TILE_FLAG_TABLE.length; row++) {
            for (int col = 0; col < LevelData.TILE_FLAG_TABLE[row].length; col++) {
                LevelRects.globalRectTable[row][col][2] = LevelRects.globalRectTable[row][col][3];
                LevelData.TILE_FLAG_TABLE[row][col][10] = 0;
                LevelData.TILE_FLAG_TABLE[row][col][11] = 0;
            }
        }

        gameState = 18;
        // Picks a random entry of levelNames and wraps it at 200 pixels for the state 18 screen.
        helpLines = wrapText(levelNames[DrawUtil.randomInt(0, levelNames.length - 1)], 200);
        releaseImages();
        stage = 0;
        selectedIndex = -1;
        animTick2 = 0;
        resetPlayerPosition();
        updatePlayerFacing();
        player.initRole();
        player.restart();
        player.coins = 0;
        player.stage = 0;
        player.lives = 9;
        player.skillLevel = 10;
        for (int item = 0; item < Hero.itemCounts.length; item++) {
            Hero.itemCounts[item] = 0;
        }

        player.autoAttack = false;
        TutorialScreen.stepsDone = 0;
        // The tutorial object is created only once and kept across new games.
        if (audioPlayer == null) {
            audioPlayer = new TutorialScreen();
        }

        TutorialScreen.enabled = true;
    }

    private void restoreSavedGame() {
        // loadAttributes is both the test for a save and the first load; after items load,
        // attributes are read again and lives are forced to 9.
        if (player != null && player.loadAttributes(backupData)) {
            if (player != null) {
                System.out.println("有记录");
                player.loadItems(assetLoader);
                player.loadAttributes(backupData);
                player.lives = 9;
                player.initRole();
                this.frameCounter = 0;
                gameState = 18;
                helpLines = wrapText(levelNames[DrawUtil.randomInt(0, levelNames.length - 1)], 200);
                // A save with autoAttack set skips the tutorial and resets stage progress
                // counters.
                if (player.autoAttack) {
                    TutorialScreen.enabled = false;
                    TutorialScreen.allowInput = false;
                    paused = false;
                    player.restart();
                    stage = 0;
                    animTick2 = 0;
                }
            }
        } else {
            System.out.println("无记录");
            resetGame();
        }

        // Runs on both paths, so a fresh game repositions the player and releases images a second
        // time.
        resetPlayerPosition();
        updatePlayerFacing();
        releaseImages();
    }

    private void clearPointer() {
        lastSoundId = -1;
        lastMusicId = -1;
    }

    public final void pointerPressed(int x, int y) {
        lastSoundId = x;
        lastMusicId = y;
    }

    public final void pointerReleased(int x, int y) {
        lastSoundId = -1;
        lastSoundId = -1;
        resetKeys();
    }

    public final void pointerDragged(int x, int y) {}

    /**
     * Edges are excluded: with a box at x 10 and width 30, a press at x 10 or 40 misses and x 11
     * to 39 hits.
     */
    public static boolean isPointerInside(int x, int y, int width, int height) {
        if (lastSoundId > x && lastSoundId < x + width && lastMusicId > y && lastMusicId < y + height) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * lives2 chooses the menu: 0 shows defaultTexts and 2 shows itemNames, both from the top at
     * difficulty 0; 3 only rewinds the scroll, and other values change nothing.
     */
    private void updateMenuList() {
        if (lives2 == 0) {
            difficulty = 0;
            scrollOffset = 0;
            activeMenu = defaultTexts;
        } else if (lives2 == 2) {
            difficulty = 0;
            scrollOffset = 0;
            activeMenu = itemNames;
        } else if (lives2 == 3) {
            scrollOffset = 0;
        }
    }

}
