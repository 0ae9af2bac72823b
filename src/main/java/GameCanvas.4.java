/*
 * Draws the menu screens onto the shared static Graphics g and turns key and pointer input into
 * cursor moves and gameState changes. drawMainMenu tiles a background, draws a four-tab strip,
 * hands the tab body to drawWeaponPanel or drawButtonMenu (or draws it inline), and paints the
 * message box last so it lies on top. The list screens share one windowing scheme: difficulty is
 * the first visible row, scrollOffset or cursorIndex marks the highlighted entry, and each draw
 * recomputes visibleLines from the font height. Images are loaded lazily on the first draw and
 * kept in fields. handleMenuInput uses the same button geometry that drawButtonMenu draws.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This file is one of ten parts of the GameCanvas class. It holds the drawing and input code for the
// menu screens: the main menu tabs, the weapon panel, the button menu, the item list, the volume
// settings and the text panel, plus the message overlay.
// Used here, declared in other parts:
//   public static Image loadImage(String fileName)
//   public static void resetClip()
//   private static String[] wrapText(String text, int width)
//   private void drawMenuBackground()
//   private void clearPointer()
//   public static boolean isPointerInside(int x, int y, int width, int height)
//   private static void drawStatBar(int x, int y, int w, int h, int a, int b, int c)
//   drawFrame(Graphics, int, int, int, int)
//   drawSoftkeys(Graphics, boolean, boolean)
//   drawScrollingText(Graphics, String, int, int, int, int, int)
//   drawNumber(Graphics, Image, int, int, int, int)
final class GameCanvas extends Canvas implements Runnable {
    static boolean paused = false;
    public static RecordStoreManager assetLoader;
    public static boolean soundOn;
    private static int lastKey2 = -1;
    private static boolean keyHeld = false;
    private static long startTime = 0L;
    /**
     * Per-key press states read by the input code; a value of 1 at index 0 moves up, at 1 moves
     * down, and at 4 or 6 confirms.
     */
    public static byte[] keyStates = new byte[14];
    private static boolean dirty = false;
    private int timer;
    public static int gameState;
    private int cachedTimer;
    public static int stage;
    private static int animTick2 = 0;
    private Image[] images;
    private int frame;
    private boolean openedInGame;
    private int tabIndex;
    /**
     * Highlighted entry in the main-menu lists and the button menu; it also indexes
     * itemDescriptions and itemNames for the footer text.
     */
    private int scrollOffset;
    private static Image frameImage;
    private static Image selectedFrameImage;
    private AnimationPlayer dialog;
    private Image[] imgs;
    private Image coinIcon;
    private Image unicoinImg;
    private Image keyImg;
    private static int textColor = 16777215;
    public static Graphics g;
    public static final Font font = Font.getFont(0, 0, 8);
    private static int lineHeight = font.getHeight();
    private String[] activeMenu;
    /**
     * Used here as the index of the first visible list row, not as a game setting; every list
     * clamps it into range before drawing.
     */
    private static byte difficulty;
    /**
     * Rewritten by every list draw from the current font height, so it always reflects the screen
     * drawn last.
     */
    private byte visibleLines;
    private String helpText;
    private String[] labelsA;
    private int cursorIndex;
    private String[] itemNames;
    private String[] itemDescriptions;
    private String[] itemActions;
    private Font menuFont;
    /**
     * The volume screen reads this as the marker's slot, from 0 to 9 across the ten-slot bar.
     */
    public static byte lives = 0;
    public static Hero player;
    private int elapsed;
    private Image armsImg;
    private boolean messageVisible;
    private String[] messageLines;
    /**
     * Marquee offset for the stats-tab hint; it only ever decreases until it is reset to the right
     * edge of the hint box.
     */
    private int marqueeX;

private void drawMainMenu() {
        resetClip();
        
        if (Hero.Himg == null) {
            Hero.Himg = DrawUtil.createMaskedImage("trans.png", "transt.png");
        }
        
        if (keyImg == null) {
            keyImg = loadImage("gamemenutab.png");
        }
        
        if (frameImage == null) {
            frameImage = loadImage("frame.png");
        }
        
        if (selectedFrameImage == null) {
            selectedFrameImage = loadImage("frame1.png");
        }
        
        // keyImg is cut into a 4 by 2 grid: the column is the tab and the row is the state, with
        // row 0 for the selected tab and row 1 for the others.
        int iw = keyImg.getWidth() >> 2;
        int ih = keyImg.getHeight() >> 1;
        int spriteW = Hero.Himg.getWidth();
        int spriteH = Hero.Himg.getHeight();
        
        // Tiles Hero.Himg in a 4 by 4 grid from the top-left corner as the backdrop.
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                g.drawImage(Hero.Himg, col * spriteW, row * spriteH, 20);
            }
        }
        
        drawFrame(g, 10, 0, 220, 300);
        
        // Tabs are 70 px wide but only 43 px apart, so they overlap and the last one drawn covers
        // its neighbours. For tabs 0 and 1 the strip is drawn right to left, for tabs 2 and 3 left
        // to right. The selected tab's frame and icon are painted over the strip afterwards either
        // way.
        if (tabIndex == 0 || tabIndex == 1) {
            for (int i = 3; i >= 0; i--) {
                drawFrame(g, 20 + i * 43, 10, 70, 28);
                DrawUtil.drawAligned(g, keyImg, i * iw, ih, iw, ih, 0, 20 + i * 43 + (70 - iw) / 2, 10 + (28 - ih) / 2, 20);
            }
        } else if (tabIndex == 2 || tabIndex == 3) {
            for (int i = 0; i < 4; i++) {
                drawFrame(g, 20 + i * 43, 10, 70, 28);
                DrawUtil.drawAligned(g, keyImg, i * iw, ih, iw, ih, 0, 20 + i * 43 + (70 - iw) / 2, 10 + (28 - ih) / 2, 20);
            }
        }
        
        // Anchor 20 is TOP|LEFT in MIDP Graphics, 17 is TOP|HCENTER and 24 is TOP|RIGHT.
        g.drawImage(selectedFrameImage, 20 + 43 * tabIndex, 10, 20);
        
        DrawUtil.drawAligned(g, keyImg, tabIndex * iw, 0, iw, ih, 0, 20 + 43 * tabIndex + (70 - iw) / 2, 10 + (28 - ih) / 2, 20);
        
        drawSoftkeys(g, true, true);
        
        switch (tabIndex) {
            case 0: {
                int fontH = lineHeight;
                // With a line height of, say, 16: 245 - 16 - 10 = 219, and 219 / 16 - 1 = 12. The
                // loop uses <=, so up to 13 rows are drawn.
                int listHeight = 245 - g.getFont().getHeight() - 10;
                
                visibleLines = (byte)(listHeight / fontH - 1);
                
                // The window starts at difficulty but is pulled back so it never runs past the
                // end. For example, 20 entries with 12 visible and difficulty 15 gives start 8. A
                // list shorter than the window makes start negative, so it is floored at 0.
                int start = difficulty;
                if (start + visibleLines > activeMenu.length) {
                    start = activeMenu.length - visibleLines;
                }
                
                if (start < 0) {
                    start = 0;
                }
                
                for (int i = 0; i <= visibleLines && start + i < activeMenu.length; i++) {
                    // The highlighted row is found relative to difficulty, and drawScrollingText
                    // scrolls only that row's label within 180 px.
                    if (scrollOffset - difficulty == i) {
                        g.setColor(11316396);
                    } else {
                        g.setColor(16777215);
                    }
                    
                    g.setClip(20, 40, 200, 260);
                    
                    if (scrollOffset - difficulty == i) {
                        drawScrollingText(g, activeMenu[start + i], 20, 55 + i * fontH, 180, g.getColor(), 1);
                    } else {
                        g.drawString(activeMenu[start + i], 20, 55 + i * fontH, 20);
                    }
                    
                    resetClip();
                }
                
                if (activeMenu.length > visibleLines) {
                    // The bar gets the rows above the window, the rows below it (length - start -
                    // visibleLines) and the window size.
                    drawStatBar(215, 55, 5, listHeight, start, activeMenu.length - start - visibleLines, visibleLines);
                }
                
                g.setColor(0);
                g.drawLine(15, 300 - g.getFont().getHeight() - 6, 224, 300 - g.getFont().getHeight() - 6);
                // The footer under the divider scrolls the description of the highlighted entry,
                // so itemDescriptions must have an entry at every index of activeMenu.
                drawScrollingText(g, itemDescriptions[scrollOffset], 20, 300 - g.getFont().getHeight() - 5, 200, 0, 0);
                
                g.drawImage(coinIcon, 210, 40, 24);
                // The coin count is drawn right-aligned just left of the coin icon, which is
                // itself right-anchored at x 210.
                drawNumber(g, unicoinImg, player.coins, 210 - coinIcon.getWidth(), 40, 1);
                break;
            }
            
            case 1: {
                drawFrame(g, 55, 40, 130, 100);
                
                // Only forms 0 and 1 have a preview sprite; any other form leaves the preview
                // frame empty.
                if (Hero.form == 0) {
                    player.idleAnim.drawAnimated(g, 120, 115, false, 0, player.idleImage);
                } else if (Hero.form == 1) {
                    player.moveAnim.drawAnimated(g, 120, 115, false, 0, player.moveImage);
                }
                
                String[] labels = {"体力", "狮魂", "攻击力"};
                // Attack is the stage's base value plus 100 per weapon level. For example, a base
                // of 50 at level 3 shows 350.
                int[] values = {player.hp, player.soul, Hero.stageStats[player.stage][2] + Hero.itemCounts[0] * 100};
                int[] maxValues = {player.maxHp, ((Hero)player).maxSoul};
                
                int statY = 135;
                
                g.setColor(textColor);
                
                for (int i = 0; i < labels.length; i++) {
                    drawFrame(g, 20, statY + i * 42, 200, 38);
                    // Each label is vertically centred in its 38 px frame, and frames are stacked
                    // 42 px apart.
                    g.drawString(labels[i], 30, statY + (38 - lineHeight) / 2 + i * 42, 20);
                    g.drawString(values[i] + "", 30 + menuFont.stringWidth(labels[i]) + 30, statY + (38 - lineHeight) / 2 + i * 42, 20);
                }
                
                // maxValues has only two entries, so only the first two rows get the " / max"
                // suffix and attack shows a bare value.
                for (int i = 0; i < maxValues.length; i++) {
                    g.drawString(" / " + maxValues[i], 30 + menuFont.stringWidth(labels[i]) + 30 + 30, statY + (38 - lineHeight) / 2 + i * 42, 20);
                }
                
                g.setColor(0);
                g.drawLine(15, 300 - g.getFont().getHeight() - 6, 224, 300 - g.getFont().getHeight() - 6);
                
                // Hint line: centred when it fits, otherwise scrolled to the left and wrapped around
                String hint = "体力和攻击力可以通过商店中的道具进行强化";
                int hintX = 20;
                int hintY = 300 - g.getFont().getHeight() - 5;
                int hintWidth = 200;
                g.setColor(0);
                g.setClip(hintX, hintY, hintWidth, lineHeight);
                // A hint narrower than the box is drawn centred. Otherwise it moves left one pixel
                // per frame, and once it has fully left the box it restarts at the right edge.
                if (g.getFont().stringWidth(hint) < hintWidth) {
                    g.drawString(hint, hintX + (hintWidth >> 1), hintY, 17);
                } else {
                    g.drawString(hint, hintX + --marqueeX, hintY, 20);
                }
                if (hintX + marqueeX < -g.getFont().stringWidth(hint)) {
                    marqueeX = hintX + hintWidth;
                }
                resetClip();
                break;
            }
            
            case 2:
                drawWeaponPanel(g, 10, 40, 220, 260);
                break;
            
            case 3:
                drawButtonMenu();
                break;
            
            default:
                break;
        }
        
        drawMessage();
    }

private void drawWeaponPanel(Graphics graphics, int x, int y, int width, int height) {
        if (armsImg == null) {
            armsImg = loadImage("/arms.png");
        }
        
        int fontH = lineHeight;
        
        graphics.setColor(16777215);
        
        String weaponInfo = "屠龙刀        " + Hero.itemCounts[0] + "级";
        graphics.drawString(weaponInfo, 20, 40, 20);
        
        graphics.drawString("攻击加强      " + Hero.itemCounts[0] * 100, 20, 40 + fontH, 20);
        
        // The weapon art goes below the two text lines, horizontally centred on the 240 px wide
        // screen.
        int weaponY = 10 + (fontH << 1);
        graphics.drawImage(armsImg, (240 - armsImg.getWidth()) / 2, weaponY + 40, 20);
        
        int listY = weaponY + 40 + armsImg.getHeight() + 10;
        // The list fills the space from below the art down to two font heights above the bottom
        // edge.
        int listHeight = 300 - (graphics.getFont().getHeight() << 1) - listY;
        
        // Unlike the other lists there is no -1 here, and the loop below uses <, so exactly
        // visibleLines rows are drawn.
        visibleLines = (byte)(listHeight / fontH);
        
        int start = difficulty;
        if (start + visibleLines > activeMenu.length) {
            start = activeMenu.length - visibleLines;
        }
        
        if (start < 0) {
            start = 0;
        }
        
        for (int i = 0; i < visibleLines && start + i < activeMenu.length; i++) {
            if (scrollOffset - difficulty == i) {
                graphics.setColor(11316396);
            } else {
                graphics.setColor(16777215);
            }
            
            graphics.setClip(20, 40, 180, 260);
            
            if (scrollOffset - difficulty == i) {
                drawScrollingText(graphics, activeMenu[start + i], 20, listY + i * fontH, 180, graphics.getColor(), 1);
            } else {
                graphics.drawString(activeMenu[start + i], 20, listY + i * fontH, 20);
            }
            
            resetClip();
        }
        
        if (activeMenu.length > visibleLines) {
            drawStatBar(215, listY, 5, listHeight, start, activeMenu.length - start - visibleLines, visibleLines);
        }
        
        graphics.setColor(0);
        graphics.drawLine(15, 300 - graphics.getFont().getHeight() - 6, 224, 300 - graphics.getFont().getHeight() - 6);
        // Here the footer shows itemNames at scrollOffset rather than a description.
        drawScrollingText(g, itemNames[scrollOffset], 20, 300 - graphics.getFont().getHeight() - 5, 200, 0, 0);
        
        g.drawImage(coinIcon, 210, 40, 24);
        drawNumber(g, unicoinImg, player.coins, 210 - coinIcon.getWidth(), 40, 1);
    }

private void drawButtonMenu() {
        // Each button row takes lineHeight + 1 px, plus 10 px of padding in total.
        int buttonHeight = (lineHeight + 1) * labelsA.length + 10;
        int maxWidth = 0;
        
        // A label replaces the stored width only if its own width exceeds the stored value, and
        // the stored value already includes the 50 px margin. For example, labels 60 and 80 px
        // wide give 110, because 80 < 110.
        for (int i = 0; i < labelsA.length; i++) {
            if (g.getFont().stringWidth(labelsA[i]) > maxWidth) {
                maxWidth = g.getFont().stringWidth(labelsA[i]) + 50;
            }
        }
        
        // Subtraction binds tighter than >>, so this is (240 - maxWidth) / 2. It centres the box
        // on a 240 by 320 screen.
        int buttonX = 240 - maxWidth >> 1;
        int buttonY = 320 - buttonHeight >> 1;
        
        drawFrame(g, buttonX, buttonY, maxWidth, buttonHeight);
        
        for (int i = 0; i < labelsA.length; i++) {
            if (scrollOffset == i) {
                g.setColor(11316396);
            } else {
                g.setColor(16777215);
            }
            
            g.drawString(labelsA[i], 120, buttonY + 5 + (lineHeight + 1) * i, 17);
        }
    }

private void showMessage(String text) {
        messageVisible = true;
        // The text is wrapped to 100 px so it fits inside the 120 px message box with margins.
        messageLines = wrapText(text, 100);
    }
    
    private void drawMessage() {
        if (messageVisible) {
            drawFrame(g, 60, 120, 120, 80);
            
            g.setColor(textColor);
            
            // The block of lines is centred vertically in the 80 px box. Each line is centred
            // horizontally using the static font's width.
            int startY = 120 + (80 - messageLines.length * lineHeight) / 2;
            
            for (int i = 0; i < messageLines.length; i++) {
                g.drawString(messageLines[i], 60 + (120 - font.stringWidth(messageLines[i])) / 2, startY + i * lineHeight, 20);
            }
        }
    }

private void handleMenuInput() {
        int maxWidth = 0;
        
        for (int i = 0; i < labelsA.length; i++) {
            if (g.getFont().stringWidth(labelsA[i]) > maxWidth) {
                maxWidth = g.getFont().stringWidth(labelsA[i]) + 50;
            }
        }
        
        // The hit-test geometry is computed separately from drawButtonMenu. Each row below is a
        // strip lineHeight + 1 px tall, starting 5 px below buttonY.
        int buttonHeight = (lineHeight + 3) * labelsA.length;
        int buttonX = 240 - maxWidth >> 1;
        int buttonY = 320 - buttonHeight >> 1;
        int itemHeight = lineHeight + 1;
        
        // A tap on a row acts at once, without moving scrollOffset and without calling
        // clearPointer. The key checks below still run in the same call.
        if (isPointerInside(buttonX, buttonY + 5 + 0, maxWidth, lineHeight + 1)) {
            openedInGame = false;
            gameState = 6;
        } else if (isPointerInside(buttonX, buttonY + 5 + (lineHeight + 1), maxWidth, lineHeight + 1)) {
            // The help entry wraps helpText to 180 px into activeMenu. It sets openedInGame so
            // that drawTextPanel skips the menu background.
            openedInGame = true;
            gameState = 28;
            activeMenu = wrapText(helpText, 180);
        } else if (isPointerInside(buttonX, buttonY + 5 + (lineHeight + 1 << 1), maxWidth, lineHeight + 1)) {
            gameState = 27;
        } else if (isPointerInside(buttonX, buttonY + 5 + (lineHeight + 1) * 3, maxWidth, lineHeight + 1)) {
            gameState = 17;
        }
        
        // Up and down wrap around. For example, pressing up at entry 0 goes to labelsA.length - 1,
        // and pressing down on the last entry goes back to 0.
        if (keyStates[0] == 1) {
            if (scrollOffset > 0) {
                scrollOffset--;
            } else {
                scrollOffset = labelsA.length - 1;
            }
        } else if (keyStates[1] == 1) {
            if (scrollOffset < labelsA.length - 1) {
                scrollOffset++;
            } else {
                scrollOffset = 0;
            }
        }
        
        // Confirm keys, or a tap in the 40 by 40 box at the bottom-left corner, run the
        // highlighted entry with the same outcomes as tapping its row. clearPointer runs only on
        // this path.
        if (keyStates[4] == 1 || keyStates[6] == 1 || isPointerInside(0, 280, 40, 40)) {
            switch (scrollOffset) {
                case 0:
                    openedInGame = false;
                    gameState = 6;
                    break;
                
                case 1:
                    openedInGame = true;
                    gameState = 28;
                    activeMenu = wrapText(helpText, 180);
                    break;
                
                case 2:
                    gameState = 27;
                    break;
                
                case 3:
                    gameState = 17;
                    break;
                
                default:
                    break;
            }
            
            clearPointer();
        }
    }

private void drawItemList(Graphics graphics, int x, int y, int width, int height) {
        int fontH = lineHeight;
        int listY = y + 10;
        // The window is the panel height less 25 px for the footer and the margin. The x and width
        // arguments are not used; the positions are fixed.
        int listHeight = height - 15 - 10;
        
        visibleLines = (byte)(listHeight / fontH - 1);
        
        int start = difficulty;
        if (start + visibleLines > activeMenu.length) {
            start = activeMenu.length - visibleLines;
        }
        
        if (start < 0) {
            start = 0;
        }
        
        for (int i = 0; i <= visibleLines && start + i < activeMenu.length; i++) {
            // This list is driven by cursorIndex, not scrollOffset, and the footer shows the
            // action text at that index.
            if (cursorIndex - difficulty == i) {
                graphics.setColor(11316396);
            } else {
                graphics.setColor(textColor);
            }
            
            graphics.drawString(activeMenu[start + i], 40, y + 5 + i * fontH, 20);
        }
        
        if (activeMenu.length > visibleLines) {
            drawStatBar(195, listY, 5, listHeight, start, activeMenu.length - start - visibleLines, visibleLines);
        }
        
        graphics.setColor(0);
        graphics.drawLine(35, y + height - 6, 204, y + height - 6);
        drawScrollingText(g, itemActions[cursorIndex], 40, y + height - 5, 160, 0, 0);
    }

private void drawVolumeSettings() {
        // Every null slot in imgs is filled from set<index>.png. The code below reads slots 0 and
        // 1, so imgs needs at least two entries.
        for (int j = 0; j < imgs.length; j++) {
            if (imgs[j] == null) {
                imgs[j] = loadImage("set" + j + ".png");
            }
        }
        
        // The menu background is drawn only when this screen was not opened in game and the state
        // is 5. Otherwise the volume box draws over whatever is already on screen.
        if (!openedInGame && gameState == 5) {
            drawMenuBackground();
        }
        
        drawFrame(g, 30, 54, 180, 212);
        
        g.setColor(0);
        g.drawLine(35, 54 + g.getFont().getHeight() + 5, 204, 54 + g.getFont().getHeight() + 5);
        g.setColor(textColor);
        g.drawString("音量设置", 120, 59, 17);
        
        for (int i = 0; i < 10; i++) {
            // Ten copies of slot image 0 form the bar, starting at x 70 and vertically centred on
            // the 320 px height.
            g.drawImage(imgs[0], 70 + i * imgs[0].getWidth(), 320 - imgs[0].getHeight() >> 1, 20);
        }
        
        g.drawString("小", 70, (320 - imgs[0].getHeight() >> 1) + 5, 20);
        g.drawString("大", 170, (320 - imgs[0].getHeight() >> 1) + 5, 24);
        // The marker is placed at slot lives. For example, lives 3 with 10 px slot images puts it
        // at x 100.
        g.drawImage(imgs[1], 70 + lives * imgs[0].getWidth(), 320 - imgs[1].getHeight() >> 1, 20);
        
        drawSoftkeys(g, false, true);
    }

private void drawTextPanel() {
        if (!openedInGame) {
            drawMenuBackground();
        }
        
        drawFrame(g, 15, 40, 210, 240);
        
        int fontHeightTotal = lineHeight + 4;
        // Rows are lineHeight + 4 apart. With a 16 px line that is 220 / 20 - 1 = 10, and the <=
        // loop draws up to 11 rows.
        visibleLines = (byte)(220 / fontHeightTotal - 1);
        
        int start = difficulty;
        if (start + visibleLines > activeMenu.length) {
            start = activeMenu.length - visibleLines;
        }
        
        if (start < 0) {
            start = 0;
        }
        
        for (int i = 0; i <= visibleLines && start + i < activeMenu.length; i++) {
            DrawUtil.drawShadowText(g, activeMenu[start + i], 25, 50 + i * fontHeightTotal);
        }
        
        if (activeMenu.length > visibleLines) {
            // The scroll bar spans the same 220 px height used to size the window.
            drawStatBar(210, 50, 5, 220, start, activeMenu.length - start - visibleLines, visibleLines);
        }
        
        g.setColor(11842740);
        drawSoftkeys(g, false, true);
    }
}
