/*
 * Drives an intro sequence and turns raw key codes into per-tick key states. Each drawScreen call
 * paints one frame: it fades the 240x320 screen in and then out as animStep rises, scrolls the
 * text in lines up a band, reveals wanImage stroke by stroke while animStep2 counts frames, and
 * finally switches gameState to 5. keyPressed and keyReleased map device key codes to fourteen
 * slots of keyStates. Each advanceKeys call ages those states, so a press reads as 1 for exactly
 * one call before it becomes 2 or -1, and resetKeys clears everything.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {
    public static RecordStoreManager assetLoader;
    public static boolean soundOn;
    /**
     * Set to 0 on every new press and incremented by each advanceKeys call, so it counts ticks
     * since the last accepted press.
     */
    private static int counter;
    /**
     * Slot of the most recent accepted press, or -1 after resetKeys.
     */
    private static int lastKey2 = -1;
    // Per-slot key state: 0 idle, 1 just pressed, 2 held, 3 repeated press, -1 released
    public static byte[] keyStates = new byte[14];
    // State to apply on the next tick (for keys released in the same tick they were pressed)
    private static byte[] pendingKeyStates = new byte[14];
    private static boolean running = true;
    public static int gameState;
    public static int animStep;
    private int animFrame2;
    private int lives2;
    public static Graphics screenGraphics;
    /**
     * Face 0, style 0 and size 8 are the MIDP system face, plain style and small size; fontHeight
     * caches its height for the row and clip arithmetic below.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    private static int fontHeight = font.getHeight();
    /**
     * Text rows for the scroll phase; row i is drawn at scrollOffset2 + i * (fontHeight + 5).
     */
    private String[] lines;
    private int scrollOffset2;
    /**
     * While true, frames scroll the text; once the last row leaves the band it turns false and the
     * stroke reveal starts with animStep2 at 0.
     */
    private boolean scrolling;
    private Image wanImage;
    private Image gameOverImage;
    /**
     * Frame counter for the reveal: steps 0 to 24 add strokes, and at 29 or above the sequence
     * ends.
     */
    private int animStep2;

    /**
     * The phase is chosen only from animStep, scrolling and animStep2, and each call paints one
     * full frame. Calling it advances scrollOffset2 or animStep2, so the call count sets the
     * animation speed.
     */
    private void drawScreen() {
        resetClip();
        if (animStep < 50) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            // Covers animStep 0 to 49. Every phase first fills the screen black, so no earlier
            // frame shows through.
            DrawUtil.fadeIn(screenGraphics, 3000, 0, 0, 240, 320, 20);
            return;
        }
        if (animStep < 100) {
            // Leaves fadeInAlpha at 0 for any later fade-in, just as fadeOutAlpha is set to 255
            // once the fade-out phase is over.
            DrawUtil.fadeInAlpha = 0;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            DrawUtil.fadeOut(screenGraphics, 3000, 0, 0, 240, 320, 20);
            return;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        DrawUtil.fadeOutAlpha = 255;
        // Text is confined to the band y 40 to 280, so rows outside it are cut off.
        screenGraphics.setClip(0, 40, 240, 240);
        screenGraphics.setFont(font);
        int rowHeight = fontHeight + 5;
        if (scrolling) {
            // Rows move up 2 pixels per frame.
            scrollOffset2 -= 2;
            for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                int lineY;
                // A row that lies wholly inside the band gets the first color, and one that is
                // partly clipped at an edge gets the dimmer second color.
                if ((lineY = scrollOffset2 + rowHeight * lineIndex) <= 280 - fontHeight && lineY >= 40) {
                    screenGraphics.setColor(16777176);
                } else {
                    screenGraphics.setColor(6315616);
                }
                // Anchor 20 is TOP|LEFT, so lineY is the top edge of the row; the image draws
                // below use the same anchor.
                screenGraphics.drawString(lines[lineIndex], 20, lineY, 20);
            }
            // Ends the scroll once the last row's top is more than fontHeight above the band. With
            // fontHeight 16 and 10 rows, rowHeight is 21, so this needs scrollOffset2 + 189 < 24,
            // that is scrollOffset2 < -165.
            if (scrollOffset2 + rowHeight * (lines.length - 1) < 40 - fontHeight) {
                scrolling = false;
                animStep2 = 0;
            }
        } else {
            resetClip();
            // When running is false, nothing is drawn, but animStep2 still counts up to the exit
            // below.
            if (running) {
                if (wanImage == null) {
                    // Loaded lazily on the first reveal frame and dropped to null at the end of
                    // the sequence.
                    wanImage = loadImage("/wan");
                }
                // Reveal the image stroke by stroke through successive clip regions
                if (animStep2 < 2) {
                    // Each branch redraws the finished strokes through their own clips, then sets
                    // a growing clip for the current stroke. That clip is used by the single
                    // drawImage at the end. Here, step 0 shows 8 rows of the first stroke and step
                    // 1 shows 16.
                    screenGraphics.setClip(101, 103, 15, 8 + 8 * animStep2);
                } else if (animStep2 < 4) {
                    screenGraphics.setClip(101, 103, 15, 16);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    // Height 13 * (animStep2 - 1) gives 13 at step 2 and 26 at step 3, the same 26
                    // that later branches use as the finished size of this stroke.
                    screenGraphics.setClip(64, 124, 15, 13 * (animStep2 - 1));
                } else if (animStep2 < 6) {
                    screenGraphics.setClip(101, 103, 15, 16);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    screenGraphics.setClip(64, 124, 15, 26);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    screenGraphics.setClip(79, 119, 18 * (animStep2 - 3), 14);
                } else if (animStep2 < 8) {
                    screenGraphics.setClip(101, 103, 15, 16);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    screenGraphics.setClip(64, 124, 15, 26);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    screenGraphics.setClip(79, 119, 36, 14);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    screenGraphics.setClip(115, 117, 19 * (animStep2 - 5), 8);
                } else if (animStep2 < 10) {
                    screenGraphics.setClip(79, 103, 53, 30);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    screenGraphics.setClip(64, 124, 15, 26);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    screenGraphics.setClip(132, 116, 25, 10 * (animStep2 - 7));
                } else if (animStep2 < 12) {
                    screenGraphics.setClip(79, 103, 53, 30);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    screenGraphics.setClip(64, 124, 15, 26);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    screenGraphics.setClip(132, 116, 25, 20);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    screenGraphics.setClip(87, 133, 22 * (animStep2 - 9), 15);
                } else if (animStep2 == 12) {
                    screenGraphics.setClip(53, 103, 104, 43);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    screenGraphics.setClip(63, 146, 51, 9);
                } else if (animStep2 == 13) {
                    screenGraphics.setClip(53, 103, 104, 43);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    screenGraphics.setClip(63, 146, 51, 9);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    screenGraphics.setClip(71, 155, 23, 19);
                } else if (animStep2 == 14) {
                    screenGraphics.setClip(53, 103, 104, 43);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    screenGraphics.setClip(63, 146, 51, 9);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    screenGraphics.setClip(71, 155, 23, 19);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    screenGraphics.setClip(94, 155, 16, 14);
                } else if (animStep2 == 15) {
                    screenGraphics.setClip(53, 103, 104, 43);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    screenGraphics.setClip(53, 146, 78, 19);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    screenGraphics.setClip(53, 165, 57, 4);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    screenGraphics.setClip(71, 169, 23, 5);
                } else if (animStep2 < 19) {
                    screenGraphics.setClip(53, 103, 104, 62);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    screenGraphics.setClip(53, 165, 39, 9);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    // Grows leftward while the right edge stays at 104. At step 16 the clip starts
                    // at x = 87 with width 17, and at step 18 it starts at 53 with width 51.
                    screenGraphics.setClip(53 + 17 * (18 - animStep2), 169, 17 * (animStep2 - 15), 42);
                } else if (animStep2 < 21) {
                    screenGraphics.setClip(53, 103, 104, 62);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    screenGraphics.setClip(53, 165, 57, 46);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    screenGraphics.setClip(110, 165, 15, 22 * (animStep2 - 18));
                } else if (animStep2 < 23) {
                    screenGraphics.setClip(53, 103, 104, 69);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    screenGraphics.setClip(53, 172, 72, 39);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    screenGraphics.setClip(125, 198, 18 * (animStep2 - 20), 14);
                } else if (animStep2 < 25) {
                    screenGraphics.setClip(53, 103, 104, 69);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    screenGraphics.setClip(53, 172, 99, 40);
                    screenGraphics.drawImage(wanImage, 53, 103, 20);
                    // Grows upward from y 214. At step 23 the clip is y = 193 with height 21, and
                    // at step 24 it is y = 172 with height 42.
                    screenGraphics.setClip(152, 172 + 21 * (24 - animStep2), 22, 21 * (animStep2 - 22));
                }
                // For steps 25 to 28 no branch sets a clip, so the image is drawn under the clip
                // that resetClip left.
                screenGraphics.drawImage(wanImage, 53, 103, 20);
            }
            animStep2++;
        }
        // Checked on every call after the reveal. It clears the screen, loads the menu images,
        // switches gameState to 5, drops both intro images and draws the prompt string centred
        // just above the bottom edge.
        if (animStep2 >= 29) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            screenGraphics.setColor(16777215);
            screenGraphics.setFont(font);
            // The clip leaves the bottom 3 * fontHeight + 8 pixels out of the region open for
            // drawing.
            screenGraphics.setClip(0, 0, 240, 320 - 3 * fontHeight - 8);
            loadMenuImages();
            gameState = 5;
            wanImage = null;
            gameOverImage = null;
            releaseImages2();
            int stringWidth = font.stringWidth("\u6309OK\u952e\u8fd4\u56de\u4e3b\u83dc\u5355");
            screenGraphics.drawString("\u6309OK\u952e\u8fd4\u56de\u4e3b\u83dc\u5355", (240 - stringWidth) / 2, 320 - 3 * fontHeight, 20);
        }
    }

    /**
     * Presses are ignored entirely while soundOn is set. Unmapped codes leave slot at -1 and
     * change nothing.
     */
    public final void keyPressed(int keyCode) {
        if (soundOn) {
            return;
        }
        int slot = -1;
        switch (keyCode) {
            case -7:
                slot = 5;
                break;
            case -6:
                slot = 6;
                break;
            case -5:
            case 53:
            case 141:
                slot = 4;
                break;
            case -4:
            case 54:
            case 142:
                slot = 3;
                break;
            case -3:
            case 52:
            case 140:
                slot = 2;
                break;
            case -2:
            case 56:
            case 144:
                slot = 1;
                break;
            case -1:
            case 50:
            case 138:
                slot = 0;
                break;
            case 35:
            case 127:
                slot = 13;
                break;
            case 42:
            case 133:
                slot = 12;
                break;
            case 48:
            case 146:
                slot = 7;
                break;
            case 49:
            case 137:
                slot = 8;
                break;
            case 51:
            case 139:
                slot = 9;
                break;
            case 55:
            case 143:
                slot = 10;
                break;
            case 57:
            case 145:
                slot = 11;
                break;
            default:
                break;
        }
        // State 3 is written only when the same slot is pressed again while counter is negative.
        // Otherwise a press always starts a fresh state 1.
        if (slot >= 0 && lastKey2 == slot && counter < 0) {
            keyStates[slot] = 3;
            return;
        }
        if (slot >= 0) {
            counter = 0;
            lastKey2 = slot;
            keyStates[slot] = 1;
            // Clears any pending release left from an earlier quick tap, so the new press is not
            // cut short on the next tick.
            pendingKeyStates[slot] = 0;
            // Opposite directions cancel each other; fire cancels all directions
            if (slot == 0) {
                keyStates[1] = 0;
            } else if (slot == 1) {
                keyStates[0] = 0;
            }
            if (slot == 2) {
                keyStates[3] = 0;
            } else if (slot == 3) {
                keyStates[2] = 0;
            }
            if (slot == 4) {
                keyStates[0] = 0;
                keyStates[1] = 0;
                keyStates[2] = 0;
                keyStates[3] = 0;
            }
        }
    }

    /**
     * The mapping mirrors keyPressed for most codes. A release that arrives while the slot still
     * reads 1 is deferred, so the press is seen for one tick before the release.
     */
    public final void keyReleased(int keyCode) {
        int slot = -1;
        switch (keyCode) {
            case -7:
                slot = 5;
                break;
            case -6:
                slot = 6;
                break;
            case -5:
            case 53:
            case 141:
                slot = 4;
                break;
            case -4:
            case 54:
            case 142:
                slot = 3;
                break;
            case -3:
            case 52:
            case 140:
                slot = 2;
                break;
            case -2:
            case 56:
            case 144:
                slot = 1;
                break;
            case -1:
            case 50:
            case 138:
                slot = 0;
                break;
            case 35:
                slot = 13;
                break;
            case 42:
                slot = 12;
                break;
            case 48:
                slot = 7;
                break;
            case 49:
            case 137:
                slot = 8;
                break;
            case 51:
            case 139:
                slot = 9;
                break;
            case 55:
            case 143:
                slot = 10;
                break;
            case 57:
            case 145:
                slot = 11;
                break;
            default:
                break;
        }
        if (slot >= 0) {
            // Example: fire is pressed and released between two ticks. The slot reads 1 for one
            // tick, advanceKeys then copies the pending -1, and the next call turns it into 0.
            if (keyStates[slot] == 1) {
                pendingKeyStates[slot] = -1;
                return;
            }
            keyStates[slot] = -1;
            pendingKeyStates[slot] = 0;
        }
    }

    /**
     * Slots 0 to 4 track held keys. Pending values win, and otherwise 1 becomes 2 and -1 becomes
     * 0.
     */
    private static void advanceKeys() {
        counter++;
        for (int slot = 0; slot <= 4; slot++) {
            if (pendingKeyStates[slot] == 0) {
                if (keyStates[slot] == 1) {
                    keyStates[slot] = 2;
                } else if (keyStates[slot] == -1) {
                    keyStates[slot] = 0;
                }
            } else {
                keyStates[slot] = pendingKeyStates[slot];
                pendingKeyStates[slot] = 0;
            }
        }
        // Slots 5 to 13 keep no held state; a press on them is visible only until the next call.
        for (int slot = 5; slot <= 13; slot++) {
            keyStates[slot] = 0;
        }
    }

    /**
     * Also forgets lastKey2, so the next press always starts at state 1.
     */
    private static void resetKeys() {
        counter = 0;
        lastKey2 = -1;
        for (int index = 0; index < keyStates.length; index++) {
            keyStates[index] = 0;
            pendingKeyStates[index] = 0;
        }
    }
}
