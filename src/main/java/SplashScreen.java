/*
 * A singleton splash sequence driven by repeated paint and handleInput calls, with its timing
 * counted in paint calls. State 0 shows the logo for 20 paints. State 1 adds two buttons and a
 * prompt, and waits until handleInput picks a sound setting. State 2 plays frameTable row by row
 * over a centred background. After the last row it drops its images, clears the singleton, sets
 * GameCanvas.gameState to 3 and raises finished, after which paint draws nothing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {
    /**
     * Small system font used for the button labels and prompt in state 1.
     */
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * x positions of the three animation slots, relative to the left edge of bgImage.
     */
    private static final int[] xOffsets = new int[]{35, 88, 140};
    /**
     * Vertical offsets that frameTable pairs with ordinary sprites; drawScene adds them to 100
     * below the top of bgImage.
     */
    private static final int[] ySteps = new int[]{16, 14, 5, 1, -3, -2, 2};
    /**
     * 0 is the logo, 1 the sound prompt, 2 the animation. It is assigned only through setState,
     * which also clears frameTimer.
     */
    private byte state;
    /**
     * Counts paint calls within the current state or frameTable row.
     */
    private int frameTimer;
    public boolean finished;
    private boolean loaded = false;
    private byte loadPercent = 0;
    /**
     * Loaded along with the other images but not among those released when the animation ends.
     */
    public static Image lastImage;
    private Image logoImage;
    private Image[] starImages;
    private Image bgImage;
    private Image[] logoImages;
    /**
     * Current frameTable row. It starts at 0 and is clamped to the last row at the end.
     */
    private byte frameIndex;
    /**
     * These codes stand in place of a y offset when a slot's sprite is 5. Index 0 selects
     * logoImages[6], 1 selects logoImages[5] and 2 selects logoImages[7]. Index 3 matches none of
     * the checks, so the slot is blank for that row.
     */
    private static final int[] spriteCodes = new int[]{18, 15, -2, 0};
    // Each row holds three (sprite, y offset) pairs followed by the frame's delay in ticks
    private static final int[][] frameTable;
    private static SplashScreen instance;

    /**
     * Creates the instance lazily. It is cleared after the animation ends, so the next call builds
     * a fresh one and loads every image again.
     */
    public static SplashScreen getInstance() {
        if (instance == null) {
            instance = new SplashScreen();
        }

        return instance;
    }

    public SplashScreen() {
        // Images are loaded before the state is set, so the first paint can draw the logo.
        this.loadImages();
        this.setState(0);
    }

    private boolean loadImages() {
        // Guarded by loaded, so a repeated call returns at once instead of reloading.
        if (this.loaded) {
            return this.loaded;
        } else {
            this.logoImage = GameCanvas.loadImage("/sp/gameLogo.png");
            lastImage = GameCanvas.loadImage("/sp/last.png");
            this.starImages = new Image[2];

            int i;
            for(i = 0; i < this.starImages.length; ++i) {
                this.starImages[i] = GameCanvas.loadImage("/sp/star" + (i + 1) + ".png");
            }

            this.bgImage = GameCanvas.loadImage("/sp/logoBg.png");
            this.logoImages = new Image[8];

            for(i = 0; i < this.logoImages.length; ++i) {
                this.logoImages[i] = GameCanvas.loadImage("/sp/logo" + i + ".png");
            }

            this.loaded = true;
            return this.loaded;
        }
    }

    public final void paint(Graphics graphics) {
        SplashScreen screen = this;
        // This first switch only advances timers. State 1 has no case here because it waits on
        // handleInput.
        switch(this.state) {
            case 0:
                ++screen.frameTimer;
                if (screen.frameTimer >= 20) {
                    screen.setState(1);
                }
                break;
            case 2:
                // A row stays while frameTimer climbs to the row's delay; the paint that finds the
                // delay reached moves on and resets the timer. Example: a row with delay 1 lasts
                // two paints, one resetting the timer to 0 and one raising it to 1. Row 0 lasts
                // exactly its delay of 12 paints because state 2 begins with the timer at 0.
                if (screen.frameTimer >= frameTable[screen.frameIndex][6]) {
                    ++screen.frameIndex;
                    screen.frameTimer = 0;
                } else {
                    ++screen.frameTimer;
                }

                if (screen.frameIndex >= frameTable.length) {
                    // Clamping keeps frameTable[frameIndex] within bounds. The images are then
                    // nulled, the singleton dropped and System.gc requested before control passes
                    // to game state 3.
                    screen.frameIndex = (byte)(frameTable.length - 1);
                    SplashScreen target = screen;
                    target.logoImage = null;

                    int i;
                    for(i = 0; i < target.starImages.length; ++i) {
                        target.starImages[i] = null;
                    }

                    target.starImages = null;
                    target.bgImage = null;

                    for(i = 0; i < target.logoImages.length; ++i) {
                        target.logoImages[i] = null;
                    }

                    target.logoImages = null;
                    instance = null;
                    System.gc();
                    GameCanvas.gameState = 3;
                    screen.finished = true;
                }
        }

        // Skipped on the paint that finishes, so nothing is drawn with the released images.
        if (!this.finished) {
            switch(this.state) {
                case 0:
                    this.drawLogo(graphics);
                    break;
                case 1:
                    Graphics g = graphics;
                    screen.drawLogo(graphics);
                    g.setFont(font);
                    // Both buttons share one size: the width of one label glyph plus 8 by the font
                    // height plus 2. They sit 4 pixels in from the bottom corners.
                    int buttonWidth = font.stringWidth("\u5426") + 8;
                    int buttonHeight = font.getHeight() + 2;
                    int rightX = 240 - buttonWidth - 4;
                    int buttonY = 320 - buttonHeight - 4;
                    g.setColor(1192779);
                    g.fillRoundRect(4, buttonY, buttonWidth, buttonHeight, 4, 4);
                    g.fillRoundRect(rightX, buttonY, buttonWidth, buttonHeight, 4, 4);
                    g.setColor(942992);
                    g.drawRoundRect(4, buttonY, buttonWidth, buttonHeight, 4, 4);
                    g.drawRoundRect(rightX, buttonY, buttonWidth, buttonHeight, 4, 4);
                    g.setColor(16777215);
                    // loadPercent is set to 100 here, so the bar below spans the whole 240-pixel
                    // width.
                    screen.loadPercent = 100;
                    if (screen.loaded) {
                        g.drawString("\u662f", 8, buttonY + 1, 20);
                        g.drawString("\u5426", rightX + 4, buttonY + 1, 20);
                        // Shift binds looser than minus, so this is (240 - textWidth) >> 1, which
                        // centres the text. A text 96 wide starts at 72.
                        g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u6548", 240 - font.stringWidth("\u662f\u5426\u5f00\u542f\u97f3\u6548") >> 1, buttonY - 20 - font.getHeight(), 20);
                    } else {
                        g.drawString("\u52a0\u8f7d\u8d44\u6e90\u4e2d...", 240 - font.stringWidth("\u52a0\u8f7d\u8d44\u6e90\u4e2d...") >> 1, buttonY - 20 - font.getHeight(), 20);
                        // Clamped to 100 and drawn centred on x 120 with anchor TOP|HCENTER (17).
                        g.drawString((screen.loadPercent > 100 ? 100 : (int) screen.loadPercent) + "%", 120, buttonY + 1, 17);
                    }

                    int[] barColors = new int[]{922123, 729651, 1130591, 362688, 12176844};

                    // Five one-pixel lines in different colours stack upward from 3 pixels above
                    // the buttons. Each line is 240 * loadPercent / 100 long.
                    for(int i = 0; i < barColors.length; ++i) {
                        g.setColor(barColors[i]);
                        g.drawLine(0, buttonY - 3 - i, 240 * screen.loadPercent / 100, buttonY - 3 - i);
                    }
                    break;
                case 2:
                    this.drawScene(graphics);
            }

        }
    }

    private void setState(int newState) {
        this.state = (byte)newState;
        this.frameTimer = 0;
    }

    public final void handleInput() {
        SplashScreen screen = this;
        switch(this.state) {
            case 0:
            default:
                break;
            case 1:
                // The left check runs first and returns, so when both inputs are set in one call,
                // sound is turned on. The pointer boxes are the 60x40 areas at the bottom-left and
                // bottom-right corners of the screen.
                if (GameCanvas.keyStates[6] == 1 || GameCanvas.isPointerInside(0, 280, 60, 40)) {
                    screen.setSoundOption(true);
                    screen.setState(2);
                    return;
                }

                if (GameCanvas.keyStates[5] == 1 || GameCanvas.isPointerInside(180, 280, 60, 40)) {
                    screen.setSoundOption(false);
                    screen.setState(2);
                }
        }

    }

    private void setSoundOption(boolean enabled) {
        // Volume is set to 10 only when enabling. Turning sound off leaves the volume as it was.
        GameCanvas.soundEnabled = enabled;
        if (enabled) {
            GameCanvas.volume = 10;
        }

        this.setState(2);
    }

    private void drawLogo(Graphics graphics) {
        clearScreen(graphics, 0);
        int starSpacing = 4 + this.starImages[0].getWidth();
        // logoImage is centred on x 120 at y 40 with anchor TOP|HCENTER (17). logoImages[2] is
        // centred below it, 10 pixels under its bottom edge.
        graphics.drawImage(this.logoImage, 120, 40, 17);
        int logoX = 240 - (starSpacing * 0 + this.logoImages[2].getWidth()) >> 1;
        int logoY = this.logoImage.getHeight() + 10 + 40;
        graphics.drawImage(this.logoImages[2], logoX, logoY, 20);
        this.logoImages[2].getWidth();
        this.logoImages[2].getHeight();
        this.starImages[0].getHeight();
    }

    private void drawScene(Graphics graphics) {
        // The background is centred, and every slot position below is relative to its top-left
        // corner.
        int originX = 240 - this.bgImage.getWidth() >> 1;
        int originY = 320 - this.bgImage.getHeight() >> 1;
        clearScreen(graphics, 0);
        graphics.drawImage(this.bgImage, originX, originY, 20);

        // Slots are drawn from 2 down to 0, so slot 0 is painted last and ends up on top. A sprite
        // of -1 leaves the slot empty.
        for(int slot = 2; slot >= 0; --slot) {
            if (frameTable[this.frameIndex][slot << 1] != -1) {
                int x = xOffsets[slot];
                // Sprites 3 and 4 take the x of slot 0 and slot 2 respectively, whatever slot
                // holds them.
                switch(frameTable[this.frameIndex][slot << 1]) {
                    case 3:
                        x = xOffsets[0];
                        break;
                    case 4:
                        x = xOffsets[2];
                }

                if (frameTable[this.frameIndex][slot << 1] == 5) {
                    // For sprite 5, the second entry is a spriteCodes value rather than an offset.
                    // Images 6 and 7 are anchored TOP|HCENTER at fixed heights and shifted 1 pixel
                    // left in slots 1 and 2.
                    int[] nudge = new int[]{0, -1, -1};
                    if (frameTable[this.frameIndex][(slot << 1) + 1] == spriteCodes[0]) {
                        graphics.drawImage(this.logoImages[6], originX + x + nudge[slot], originY + 73, 17);
                    } else if (frameTable[this.frameIndex][(slot << 1) + 1] == spriteCodes[1]) {
                        graphics.drawImage(this.logoImages[frameTable[this.frameIndex][slot << 1]], originX + x, originY + 100, 3);
                    } else if (frameTable[this.frameIndex][(slot << 1) + 1] == spriteCodes[2]) {
                        graphics.drawImage(this.logoImages[7], originX + x + nudge[slot], originY + 72, 17);
                    }
                } else {
                    // Other sprites are centred (anchor 3, HCENTER|VCENTER) at 100 plus the row's
                    // offset below the background's top. Example: row 0, slot 0 draws
                    // logoImages[2] centred at (originX + 35, originY + 102).
                    graphics.drawImage(this.logoImages[frameTable[this.frameIndex][slot << 1]], originX + x, originY + frameTable[this.frameIndex][(slot << 1) + 1] + 100, 3);
                }
            }
        }

    }

    private static void clearScreen(Graphics graphics, int color) {
        // Paints the full 240x320 screen black before each frame.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }

    static {
        // Rows 0 to 3 show sprites 2, 0 and 1 at offsets 2, 5, 14 and 16, and row 4 leaves every
        // slot empty. The middle rows cycle sprite 5 through the codes. The last row shows sprites
        // 4, 2 and 3 at offset 2 for a delay of 25.
        frameTable = new int[][]{{2, ySteps[6], 0, ySteps[6], 1, ySteps[6], 12}, {2, ySteps[2], 0, ySteps[2], 1, ySteps[2], 1}, {2, ySteps[1], 0, ySteps[1], 1, ySteps[1], 1}, {2, ySteps[0], 0, ySteps[0], 1, ySteps[0], 1}, {-1, spriteCodes[0], -1, spriteCodes[0], -1, spriteCodes[0], 1}, {-1, spriteCodes[0], 5, spriteCodes[0], -1, spriteCodes[0], 1}, {-1, spriteCodes[0], 5, spriteCodes[1], -1, spriteCodes[0], 1}, {-1, spriteCodes[0], 5, spriteCodes[2], -1, spriteCodes[0], 1}, {-1, spriteCodes[0], 5, spriteCodes[3], -1, spriteCodes[0], 1}, {-1, spriteCodes[0], 5, spriteCodes[0], -1, spriteCodes[0], 1}, {-1, spriteCodes[0], 5, spriteCodes[1], 5, spriteCodes[0], 1}, {-1, spriteCodes[0], 5, spriteCodes[2], 5, spriteCodes[1], 1}, {5, spriteCodes[0], 5, spriteCodes[3], 5, spriteCodes[2], 1}, {5, spriteCodes[1], 5, spriteCodes[0], 5, spriteCodes[3], 1}, {5, spriteCodes[2], 5, spriteCodes[1], 5, spriteCodes[0], 1}, {5, spriteCodes[3], 5, spriteCodes[2], 5, spriteCodes[1], 1}, {5, spriteCodes[0], 5, spriteCodes[3], 5, spriteCodes[2], 1}, {5, spriteCodes[1], 5, spriteCodes[0], 5, spriteCodes[3], 1}, {5, spriteCodes[2], 2, ySteps[0], 5, spriteCodes[0], 1}, {5, spriteCodes[3], 2, ySteps[1], 5, spriteCodes[1], 1}, {5, spriteCodes[0], 2, ySteps[2], 5, spriteCodes[2], 1}, {5, spriteCodes[1], 2, ySteps[3], 5, spriteCodes[3], 1}, {5, spriteCodes[2], 2, ySteps[4], 5, spriteCodes[0], 1}, {5, spriteCodes[3], 2, ySteps[5], 5, spriteCodes[1], 1}, {3, ySteps[0], 2, ySteps[6], 5, spriteCodes[2], 1}, {3, ySteps[1], 2, ySteps[6], 5, spriteCodes[3], 1}, {3, ySteps[2], 2, ySteps[6], 5, spriteCodes[0], 1}, {3, ySteps[3], 2, ySteps[6], 5, spriteCodes[1], 1}, {3, ySteps[4], 2, ySteps[6], 5, spriteCodes[2], 1}, {3, ySteps[5], 2, ySteps[6], 5, spriteCodes[3], 1}, {4, ySteps[0], 2, ySteps[6], 3, ySteps[6], 1}, {4, ySteps[1], 2, ySteps[6], 3, ySteps[6], 1}, {4, ySteps[2], 2, ySteps[6], 3, ySteps[6], 1}, {4, ySteps[6], 2, ySteps[6], 3, ySteps[6], 25}};
        instance = null;
    }
}
