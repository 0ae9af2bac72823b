/*
 * Renders one frame of the game onto the shared screenGraphics. In credits mode (level 0) it draws
 * a scrolling text page; otherwise it draws the map and stage decorations, depth-sorts enemies,
 * bombs and the player by y, then draws shots, effects, the foreground overlay, the sliding HUD
 * bar, the targeted enemy's health bar and the dialogue or cutscene boxes. Many animation counters
 * (shake, candle flames, lamp bob, fire, HUD slide, flash timers) advance inside this method, so
 * it must run exactly once per frame or animations change speed. State is shared through static
 * fields read by and written from Hero, Enemy, TileMap and other classes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas
        extends Canvas
        implements Runnable {
    static GameMidlet midlet;
    static boolean started = false;
    public static AudioPlayer audioPlayer;
    public static boolean soundOn;
    private static int pressedKey;
    private static int lastKey2 = -1;
    private static boolean keyHeld = false;
    private static long lastTime = 0L;
    public static byte[] saveData = new byte[14];
    private int menuOffset;
    public static int gameState;
    public static int stage;
    private static int level = 0;
    public static int animStep;
    private int[] counters;
    private int selection;
    private boolean menuOpen;
    private int menuIndex;
    private static Image titleImage;
    private static Image logoImage;
    private Image bottomInputBar;
    private Image bottomRightLayer;
    private Image bottomLeftCircle;
    private Image topLeftPortrait;
    private AnimatedSprite portraitLayer;
    private Image[] enemyHpFrames;
    private Image enemyHPBar;
    private Image[] menuImages;
    private Image[] sideImages;
    private Image[] skillIcons;
    private Image skillCursor;
    private Image[] mpIcons;
    /**
     * Top-left offsets of the four skill slots, measured from the top of the bottom bar (the y is
     * added to loadingStep when drawn); slots are 22 px apart.
     */
    static int[][] buttonPositions = {{78, 21}, {100, 21}, {122, 21}, {144, 21}};
    private int[][] hitBoxes;
    private static Image[] cardImages = new Image[3];
    private Image wanImage;
    private Image gameOverImage;
    private Image pauseImage;
    private Image winImage;
    private int[] itemCounts;
    /**
     * Target of every draw call in renderFrame; clip and translate changes made here persist until
     * resetClip or a later translate.
     */
    public static Graphics screenGraphics;
    public static final Font font;
    /**
     * Font.getFont(FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL); font is assigned as a side effect of
     * computing fontHeight, which sets the credits line spacing (fontHeight + 5).
     */
    private static int fontHeight = (font = Font.getFont(0, 0, 8)).getHeight();
    private byte visibleLines;
    private String[] menuTexts;
    private String[] helpTexts;
    private String[] aboutTexts;
    private String[] lines;
    private int scrollOffset2;
    private boolean creditsMode;
    private boolean scrolling;
    private int cursorX;
    /**
     * Current top y of the bottom HUD bar; 320 places it just off screen, and renderFrame slides
     * it up 10 px per frame to 320 minus the bar height.
     */
    static int loadingStep;
    private Image cloudImage;
    private Image bannerImage;
    private Image borderImage;
    private Image[] bannerCache;
    /**
     * cameraX and cameraY2 are subtracted from world coordinates to get screen coordinates for
     * every decoration and pass point.
     */
    public static int cameraX;
    public static int cameraY2;
    private static int enemyCount;
    private static int enemyEnd;
    // draw-order slots: enemies, then bombs, then the player
    private static int[] layerData2 = new int[GameCanvas.layer2Bound = (GameCanvas.enemyEnd = (GameCanvas.enemyCount = (GameCanvas.effectSlotEnd = (GameCanvas.baseSlots = 3
            + 1) + 10) + 40) + 10) + 1];
    /**
     * The chained assignment in the declaration above gives baseSlots 4, effectSlotEnd 14,
     * enemyCount 54, enemyEnd 64 and layer2Bound 65, so these arrays have 65 slots: 0 to 53 for
     * enemies, 54 to 63 for the ten bombs, and 64 for the player. layerData2 holds each slot's
     * sort key (y), and index holds the slot order after sorting.
     */
    private static int[] layerData1 = new int[GameCanvas.layer2Bound];
    private int swapTemp;
    private static int[] index = new int[GameCanvas.layer2Bound];
    public static Hero player;
    private short candleX;
    private short itemCooldown;
    private byte countLeft;
    private short lampX;
    private short endX;
    private short[] boatX;
    public static Shot[] actorPool;
    public static Enemy[] enemies;
    public static Boss[] effects2;
    private boolean paintOk;
    public static boolean shaking;
    /**
     * Alternating shake offsets; since Graphics.translate adds to the current origin, applying
     * (-2,-2) then (2,2) moves the picture back and forth and returns it to its starting origin
     * after each pair.
     */
    private static byte[][] keyForward = {{-2, -2}, {2, 2}};
    private static int animTick;
    public static boolean cameraLocked;
    private int animTick2;
    private int hurt;
    private boolean bobDown;
    private int bobTick;
    private int bobOffset;
    private int fireTick;
    private int fireOffset;
    /**
     * attackDigitFrame picks which cardImages entry draws the attack counter, attackFlashTimer
     * counts frames since the counter last changed (capped at 100), and lastAttackCount detects
     * that change.
     */
    private static int attackDigitFrame = 0;
    private static int attackFlashTimer = 0;
    private static int lastAttackCount = 0;
    private int gemCount;
    private int dialogStep;
    private boolean actionRunning;
    private boolean actionPending;
    private boolean dialogOpen;
    private boolean cutsceneActive;
    private boolean eventActive;
    private int dialogueX;
    private int dialogueY;
    private boolean drawBackground;
    private boolean drawForeground;
    private boolean drawMenu;
    private boolean firstRun;
    private int comboCount;
    private int comboLimit;
    /**
     * Kept across frames: the health bar keeps showing the last enemy chosen until another enemy
     * qualifies or its hp reaches 0.
     */
    private Enemy targetEnemy;
    /**
     * Both pools hold 10 entries; objects must match the 10 sort slots between enemyCount and
     * enemyEnd, because the sort indexes it as slot minus enemyCount.
     */
    private static Projectile[] effects = new Projectile[10];
    private static Bomb[] objects = new Bomb[10];

    /**
     * Call once per frame after game logic; the frame counters that drive shake, flames, lamps,
     * fire and the HUD slide all advance here.
     */
    private void renderFrame() {
        // screen shake
        if (shaking) {
            // Ticks 0 to 3 translate alternately by (-2,-2) and (2,2), giving origins (-2,-2),
            // (0,0), (-2,-2), (0,0); tick 4 adds nothing, and on the next frame the tick resets
            // and shaking stops.
            if (animTick > 4) {
                animTick = 0;
                shaking = false;
            } else {
                if (animTick < 4) {
                    screenGraphics.translate(keyForward[animTick % 2][0], keyForward[animTick % 2][1]);
                } else {
                    screenGraphics.translate(0, 0);
                }
                animTick++;
            }
        }
        // The credits page only runs on level 0; once it finishes it sets actionRunning and clears
        // creditsMode, which hands control to the dialogue logic further down.
        if (creditsMode && level == 0) {
            drawMenu = true;
            drawBackground = true;
            drawForeground = true;
            if (borderImage == null) {
                borderImage = loadImage("/world.png");
            }
            String[] lines = this.lines;
            // The text window starts 20 px below the bottom of the border image (drawn at y 20).
            // For example, a 60 px image gives textTop 100, so the window covers 100 to 280.
            int textTop = 20 + borderImage.getHeight() + 20;
            int textBottom = 280;
            // Stage 4 skips the scroll and immediately marks the action as running.
            if (stage == 4) {
                creditsMode = false;
                actionRunning = true;
            } else {
                int lineHeight = fontHeight + 5;
                resetClip();
                DrawUtil.fillScreen(screenGraphics, 0);
                if (borderImage == null) {
                    borderImage = loadImage("/world");
                }
                for (int i = 0; i < 2; i++) {
                    screenGraphics.drawImage(borderImage, 240 - borderImage.getWidth() >> 1, 20, 20);
                }
                for (int i = 0; i < 4; i++) {
                    // Clips to a strip just above the bottom edge so the centered hint (anchor
                    // HCENTER|BOTTOM at y 315) is the only thing drawn there.
                    screenGraphics.setClip(0, 315 - fontHeight, 240, 5 + fontHeight);
                }
                screenGraphics.drawString("按“5”键跳过", 120, 315, 33);
                // Clips to the text window so lines that scroll outside it are cut off.
                screenGraphics.setClip(0, textTop, 240, 280 - textTop);
                screenGraphics.setFont(font);
                // gemCount is the scroll speed in pixels per frame while scrolling is on.
                if (scrolling) {
                    scrollOffset2 -= gemCount;
                }
                for (int i = 0; i < lines.length; i++) {
                    int lineY = scrollOffset2 + lineHeight * i;
                    // Lines fully inside the window are drawn white; lines at or past its edges
                    // use a dim color.
                    if (lineY <= 280 - fontHeight && lineY >= textTop) {
                        screenGraphics.setColor(16777215);
                    } else {
                        screenGraphics.setColor(6315616);
                    }
                    screenGraphics.drawString(lines[i], 20, lineY, 20);
                }
                // Scrolling stops once the last line's y is above textTop - fontHeight. After that
                // cursorX counts frames, and on the fifth such frame the credits end. For example,
                // with 10 lines and lineHeight 13, the last line sits at scrollOffset2 + 117, so
                // this check passes once scrollOffset2 < textTop - fontHeight - 117.
                if (scrollOffset2 + lineHeight * (lines.length - 1) < textTop - fontHeight) {
                    scrolling = false;
                    cursorX++;
                    if (cursorX == 5) {
                        actionRunning = true;
                        animStep = 0;
                        creditsMode = false;
                    }
                }
            }
        } else {
            // Outside credits, the border image and the first five banner cache entries are
            // dropped on every frame so those images are released.
            if (borderImage != null) {
                borderImage = null;
            }
            for (int i = 0; i < 5; i++) {
                if (bannerCache[i] != null) {
                    bannerCache[i] = null;
                }
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            // While the camera is locked the scene is plain black: no map, decorations, pass
            // points or overlay.
            if (cameraLocked) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
            } else {
                TileMap.processMapRendering(cameraX, cameraY2);
                // Stage 0 candle flames: animTick2 cycles 1 to 6, and each value is held for two
                // frames as a 0, 6 or 12 px shift through the blaze strip. A 6×18 clip above each
                // candle shows one frame. For example, animTick2 = 3 gives hurt 6, so the second
                // frame shows.
                if (stage == 0) {
                    animTick2++;
                    if (animTick2 > 6) {
                        animTick2 = 1;
                    }
                    if (animTick2 <= 2) {
                        hurt = 0;
                    } else if (animTick2 <= 4) {
                        hurt = 6;
                    } else if (animTick2 <= 6) {
                        hurt = 12;
                    }
                    for (int i = 0; i < 8; i++) {
                        // Eight candles are spaced 120 px apart from candleX; the flame clip
                        // covers y 69 to 87 in world space, matching the blaze image's bottom-left
                        // anchor at 87.
                        screenGraphics.setClip(-cameraX + candleX - 2 + i * 120, -cameraY2 + 69, 6, 18);
                        screenGraphics.drawImage(TileMap.blazeImage, -cameraX + candleX + i * 120 - hurt - 2, -cameraY2 + 87, 36);
                        resetClip();
                        screenGraphics.drawImage(TileMap.candlerImage, -cameraX + candleX + i * 120, -cameraY2 + 164, 33);
                    }
                    // Levels 0 and 1 add two more candles starting at itemCooldown.
                    if (level <= 1) {
                        for (int i = 0; i < 2; i++) {
                            screenGraphics.setClip(-cameraX + itemCooldown - 2 + i * 120, -cameraY2 + 69, 6, 18);
                            screenGraphics.drawImage(TileMap.blazeImage, -cameraX + itemCooldown + i * 120 - hurt - 2, -cameraY2 + 87, 36);
                            resetClip();
                            screenGraphics.drawImage(TileMap.candlerImage, -cameraX + itemCooldown + i * 120, -cameraY2 + 164, 33);
                        }
                    }
                } else if (stage == 3) {
                    // bobTick ping-pongs between 0 and 29. Every 6 ticks the lamp frame offset
                    // grows by 5 px: ticks 0 to 6 give 0, 7 to 12 give 5, 13 to 18 give 10, 19 to
                    // 24 give 15, and 25 to 29 give 20. The offset then walks back down, so the
                    // lamps pulse.
                    if (bobDown) {
                        bobTick--;
                        if (bobTick <= 0) {
                            bobDown = false;
                        }
                    } else {
                        bobTick++;
                        if (bobTick >= 29) {
                            bobDown = true;
                        }
                    }
                    if (bobTick % 30 <= 6) {
                        bobOffset = 0;
                    } else if (bobTick % 30 <= 12) {
                        bobOffset = 5;
                    } else if (bobTick % 30 <= 18) {
                        bobOffset = 10;
                    } else if (bobTick % 30 <= 24) {
                        bobOffset = 15;
                    } else if (bobTick % 30 < 30) {
                        bobOffset = 20;
                    }
                    for (int i = 0; i < 5; i++) {
                        // A 5×4 clip shows one lamp frame. Five street lights are spaced 200 px
                        // apart from lampX, and countLeft more are placed from endX.
                        screenGraphics.setClip(-cameraX - 2 + lampX + i * 200, -cameraY2 + 127, 5, 4);
                        screenGraphics.drawImage(TileMap.streetLightLampImage, -cameraX + lampX + i * 200 - bobOffset - 2, -cameraY2 + 127, 20);
                        resetClip();
                        screenGraphics.drawImage(TileMap.streetLightImage, -cameraX + lampX + i * 200, -cameraY2 + 162, 33);
                    }
                    for (int i = 0; i < countLeft; i++) {
                        screenGraphics.setClip(-cameraX - 2 + endX + i * 200, -cameraY2 + 127, 5, 4);
                        screenGraphics.drawImage(TileMap.streetLightLampImage, -cameraX + endX + i * 200 - bobOffset - 2, -cameraY2 + 127, 20);
                        resetClip();
                        screenGraphics.drawImage(TileMap.streetLightImage, -cameraX + endX + i * 200, -cameraY2 + 162, 33);
                    }
                }
                // Every layout entry whose fifth value is 1 draws a pass point at the position
                // given by its first two values.
                for (int i = 0; i < levelLayouts[stage][level].length; i++) {
                    if (levelLayouts[stage][level][i][4] == 1) {
                        TileMap.drawPassPoint(screenGraphics, levelLayouts[stage][level][i][0], levelLayouts[stage][level][i][1]);
                    }
                }
            }
            resetClip();
            // The sort below permutes index, so it is reset to the identity before new keys are
            // collected.
            for (int i = 0; i < index.length; i++) {
                index[i] = i;
            }
            // Fills the sort key for every slot. Enemies use their posY, and bombs use posY - 50
            // so they sort as if 50 px higher and are drawn behind actors near them. The last slot
            // is always the player. A null slot keeps its previous key, but the draw loop skips
            // it.
            for (int i = 0; i < index.length; i++) {
                if (i <= enemyCount - 1) {
                    if (enemies[index[i]] != null) {
                        layerData1[i] = enemies[index[i]].width;
                        layerData2[i] = enemies[index[i]].posY;
                    }
                } else if (i <= enemyEnd - 1) {
                    if (objects[i - enemyCount] != null) {
                        layerData1[i] = objects[i - enemyCount].posX;
                        layerData2[i] = objects[i - enemyCount].posY - 50;
                    }
                } else {
                    layerData1[i] = player.width;
                    layerData2[i] = player.posY;
                }
            }
            // sort the draw order by y
            for (int i = 0; i < index.length; i++) {
                for (int j = i + 1; j < index.length; j++) {
                    if (layerData2[i] >= layerData2[j]) {
                        swapTemp = layerData2[i];
                        layerData2[i] = layerData2[j];
                        layerData2[j] = swapTemp;
                        swapTemp = index[i];
                        index[i] = index[j];
                        index[j] = swapTemp;
                    }
                }
            }
            // inGame is passed to every actor draw and is true only in game state 6.
            boolean inGame = false;
            if (gameState == 6) {
                inGame = true;
            }
            // Draws in sorted order, mapping each slot number back to its pool: below enemyCount
            // means an enemy, below enemyEnd means bomb slot minus enemyCount, and anything else
            // is the player.
            for (int i = 0; i < index.length; i++) {
                if (index[i] <= enemyCount - 1) {
                    if (enemies[index[i]] != null) {
                        enemies[index[i]].drawAnimated(inGame);
                    }
                } else if (index[i] <= enemyEnd - 1) {
                    if (objects[index[i] - enemyCount] != null) {
                        objects[index[i] - enemyCount].update(inGame);
                    }
                } else {
                    player.drawAnimated(inGame);
                }
            }
            if (actorPool != null) {
                for (int i = 0; i < actorPool.length; i++) {
                    // While Hero.freezeTicks is nonzero, shots are not updated at all this frame.
                    if (actorPool[i] != null && Hero.freezeTicks == 0) {
                        actorPool[i].update();
                    }
                }
            }
            for (int i = 0; i < effects.length; i++) {
                if (effects[i] != null) {
                    effects[i].updateAndRender();
                }
            }
            // Boss entries are drawn after the sorted layer, so they always appear on top of
            // enemies and the player; inactive ones are skipped.
            for (int i = 0; i < effects2.length; i++) {
                if (effects2[i] != null && !effects2[i].isInactive()) {
                    effects2[i].drawAnimated(inGame);
                }
            }
            resetClip();
            if (!cameraLocked) {
                // Foreground tiles drawn after the actors cover them where the overlay is opaque.
                TileMap.drawOverlayLayer(cameraX, cameraY2);
            }
            // Stage 3 fires: fireTick cycles 1 to 6, and each two-frame pair selects a 26 px frame
            // offset (0, 26 or 52). Each boat gets a 58×50 pan clip over world y 335 to 385 and a
            // 26×28 flame clip over y 320 to 348.
            if (stage == 3) {
                fireTick++;
                if (fireTick > 6) {
                    fireTick = 1;
                }
                if (fireTick <= 2) {
                    fireOffset = 0;
                } else if (fireTick <= 4) {
                    fireOffset = 26;
                } else if (fireTick <= 6) {
                    fireOffset = 52;
                }
                for (int i = 0; i < boatX.length; i++) {
                    screenGraphics.setClip(-cameraX + boatX[i] - 30, -cameraY2 + 335, 58, 50);
                    screenGraphics.drawImage(TileMap.firePanImage, -cameraX + boatX[i] - 30, -cameraY2 + 385, 36);
                    screenGraphics.setClip(-cameraX + boatX[i] - 13, -cameraY2 + 320, 26, 28);
                    screenGraphics.drawImage(TileMap.fireImage, -cameraX + boatX[i] - 13 - fireOffset, -cameraY2 + 348, 36);
                }
            }
            resetClip();
            // Full heights of the HP and MP gauge images, used to scale the visible fill by
            // current over maximum value.
            int height = bottomRightLayer.getHeight();
            int height1 = bottomLeftCircle.getHeight();
            // While an action is pending the bar is hidden and parked at y 320, so it slides back
            // in afterwards. With a 36 px bar the target is 284: 320 goes to 310, 300, 290, then
            // snaps to 284 because 290 is not above 294.
            if (actionPending) {
                loadingStep = 320;
            } else {
                // slide the bottom bar in
                if (loadingStep > 320 - bottomInputBar.getHeight() + 10) {
                    loadingStep -= 10;
                } else {
                    loadingStep = 320 - bottomInputBar.getHeight();
                }
                screenGraphics.drawImage(bottomInputBar, 0, loadingStep, 20);
                for (int i = 0; i < 4; i++) {
                    // Each slot always shows its dim icon (entries 4 to 7). Slot i gets its bright
                    // icon when i <= skillLevel - 10, so skillLevel 10 lights one slot and 13
                    // lights all four.
                    screenGraphics.drawImage(skillIcons[i + 4], buttonPositions[i][0], buttonPositions[i][1] + loadingStep, 20);
                    if (i <= player.skillLevel - 10) {
                        screenGraphics.drawImage(skillIcons[i], buttonPositions[i][0], buttonPositions[i][1] + loadingStep, 20);
                    }
                }
                // One empty marker is drawn for each of Hero.mpSegments, with the first
                // Hero.mpSegment of them filled; positions come from hitBoxes.
                for (int i = 0; i < Hero.mpSegments; i++) {
                    screenGraphics.drawImage(mpIcons[0], hitBoxes[i][0], hitBoxes[i][1] + loadingStep, 20);
                    if (i < Hero.mpSegment) {
                        screenGraphics.drawImage(mpIcons[1], hitBoxes[i][0], hitBoxes[i][1] + loadingStep, 20);
                    }
                }
                for (int i = 0; i < 4; i++) {
                    // The cursor frames the selected skill (selectedSkill - 10) and blinks:
                    // visible for 5 frames, then hidden for 5, following animStep.
                    if (i == Hero.selectedSkill - 10 && animStep % 10 < 5) {
                        screenGraphics.drawImage(skillCursor, buttonPositions[i][0], buttonPositions[i][1] + loadingStep, 20);
                    }
                }
                // The gauges are only drawn once the bar has fully arrived. Each gauge is clipped
                // to a bottom-aligned strip whose height is value × height / max, using integer
                // division. For example, a 40 px HP image with hp 30 of 120 shows the bottom 10
                // px. maxHp and Hero.maxMp must be nonzero.
                if (loadingStep == 320 - bottomInputBar.getHeight()) {
                    screenGraphics.setClip(16, 284 + (bottomRightLayer.getHeight() - player.hp * height / player.maxHp), bottomRightLayer.getWidth(),
                            player.hp * height / player.maxHp);
                    screenGraphics.drawImage(bottomRightLayer, 16, 284, 20);
                    screenGraphics.setClip(192, 285 + (bottomLeftCircle.getHeight() - Hero.mpRemainder * height1 / Hero.maxMp), bottomLeftCircle.getWidth(),
                            Hero.mpRemainder * height1 / Hero.maxMp);
                    screenGraphics.drawImage(bottomLeftCircle, 192, 285, 20);
                    resetClip();
                    // At 50 energy or more, the portrait animation is drawn just under the MP
                    // circle.
                    if (player.energy >= 50) {
                        portraitLayer.drawAnimated(screenGraphics, 192 + bottomLeftCircle.getWidth() / 2 - 1, 285 + bottomLeftCircle.getHeight() + 3, false, 0,
                                topLeftPortrait);
                    }
                }
                resetClip();
            }
            // After the count changes, the timer restarts at 0 and is incremented to 1, so for
            // that one frame the digits use card frame 1. From the next frame on, they use frame 0
            // shifted 3 px right. The timer stops at 100 so it cannot grow without bound.
            if (player.attackCount > 0) {
                int digitX = 240 - cardImages[2].getWidth() - 5;
                if (lastAttackCount != player.attackCount) {
                    attackFlashTimer = 0;
                }
                if (attackFlashTimer < 100) {
                    attackFlashTimer++;
                }
                if (attackFlashTimer < 2) {
                    attackDigitFrame = 1;
                    drawNumber(screenGraphics, cardImages[attackDigitFrame], player.attackCount, digitX, 64, 1);
                } else if (attackFlashTimer >= 2) {
                    attackDigitFrame = 0;
                    drawNumber(screenGraphics, cardImages[attackDigitFrame], player.attackCount, digitX + 3, 64, 1);
                }
                // The label image is anchored BOTTOM|RIGHT at the screen edge, one card height
                // below y 64.
                screenGraphics.drawImage(cardImages[2], 240, 64 + cardImages[0].getHeight(), 40);
                lastAttackCount = player.attackCount;
                resetClip();
                resetClip();
            } else {
                attackFlashTimer = 0;
            }
            // Among living enemies of kind 1 to 14, the one with the highest index that is in
            // state 6 or touching the player becomes the target, overriding earlier matches in the
            // same pass.
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && !enemies[i].removed && enemies[i].hp > 0 && enemies[i].kind > 0 && enemies[i].kind <= 14) {
                    if (enemies[i].state == 6) {
                        targetEnemy = enemies[i];
                    }
                    if (enemies[i].touchesPlayer()) {
                        targetEnemy = enemies[i];
                    }
                }
            }
            // health bar of the targeted enemy
            if (targetEnemy != null && targetEnemy.hp != 0) {
                int barWidth = 0;
                // Normal kinds 1 to 10 get a 100 px bar and kinds 11 to 14 a 160 px bar; any other
                // kind would get width 0.
                if (targetEnemy.kind > 0 && targetEnemy.kind <= 10) {
                    barWidth = 100;
                } else if (targetEnemy.kind >= 11 && targetEnemy.kind <= 14) {
                    barWidth = 160;
                }
                // The bar frames and fill image are loaded the first time a target appears and are
                // kept afterwards.
                for (int i = 0; i < enemyHpFrames.length; i++) {
                    if (enemyHpFrames[i] == null) {
                        enemyHpFrames[i] = loadImage("/enemyState" + i + ".png");
                    }
                }
                if (enemyHPBar == null) {
                    enemyHPBar = loadImage("/enemyhp.png");
                }
                drawTiledLine(screenGraphics, enemyHpFrames[0], enemyHpFrames[1], enemyHpFrames[2], barWidth, 240 - barWidth, enemyHpFrames[2].getHeight(), 1);
                // The fill width w is barWidth minus the end-cap width, and the filled part is w ×
                // hp / maxHp. The clip starts w minus that filled part to the right, so the bar
                // drains from the left. For example, barWidth 100, a 10 px cap and hp 50 of 100
                // give w 90 and a clip from x 188, 45 px wide.
                screenGraphics.setClip(240 - barWidth + 3
                        + (barWidth - enemyHpFrames[2].getWidth() - (barWidth - enemyHpFrames[2].getWidth()) * targetEnemy.hp / targetEnemy.maxHp), 0,
                        (barWidth - enemyHpFrames[2].getWidth()) * targetEnemy.hp / targetEnemy.maxHp, enemyHpFrames[2].getHeight());
                drawTiledLine(screenGraphics, enemyHPBar, enemyHPBar, enemyHPBar, barWidth - enemyHpFrames[2].getWidth(), 240 - barWidth + 3,
                        enemyHpFrames[2].getHeight() - 3, 1);
                resetClip();
                // The enemy's head is anchored TOP|RIGHT at (236, 4), over the right end of the
                // bar.
                screenGraphics.drawImage(Enemy.getHeadImage(targetEnemy.kind), 236, 4, 24);
            }
            resetClip();
            // While an action is pending in game state 6, each frame either runs it or closes it.
            // While actionRunning is set, the player is held in state 0 and, per stage and flag,
            // the speaker portrait, panel slide and dialogue box are updated and drawn in that
            // order. Once actionRunning is cleared, one flag is cleared in priority order
            // dialogOpen, cutsceneActive, eventActive, and actionPending ends.
            if (actionPending && gameState == 6) {
                if (actionRunning) {
                    player.setState(0);
                    switch (stage) {
                        case 0:
                            if (dialogOpen) {
                                updateSpeakerPortrait();
                                slidePanelIn();
                                drawDialogueBox(dialogueX, dialogueY, menuOffset, 2);
                            }
                            if (cutsceneActive) {
                                updateSpeakerPortrait();
                                slidePanelIn();
                                drawDialogueBox(dialogueX, dialogueY, menuOffset, 2);
                            }
                            if (eventActive) {
                                updateSpeakerPortrait();
                                slidePanelIn();
                                drawDialogueBox(dialogueX, dialogueY, menuOffset, 2);
                                break;
                            }
                            updateSpeakerPortrait();
                            slidePanelIn();
                            drawDialogueBox(dialogueX, dialogueY, menuOffset, 2);
                            break;
                        case 1:
                            if (dialogOpen) {
                                updateSpeakerPortrait();
                                slidePanelIn();
                                drawDialogueBox(dialogueX, dialogueY, menuOffset, 2);
                                break;
                            }
                            if (cutsceneActive) {
                                updateSpeakerPortrait();
                                slidePanelIn();
                                // In stage 1 cutscenes, the box is only drawn up to dialogStep 5.
                                if (dialogStep <= 5) {
                                    drawDialogueBox(dialogueX, dialogueY, menuOffset, 2);
                                }
                                break;
                            }
                            updateSpeakerPortrait();
                            slidePanelIn();
                            drawDialogueBox(dialogueX, dialogueY, menuOffset, 2);
                            break;
                        case 2:
                            if (dialogOpen) {
                                updateSpeakerPortrait();
                                slidePanelIn();
                                drawDialogueBox(dialogueX, dialogueY, menuOffset, 2);
                                break;
                            }
                            if (cutsceneActive) {
                                updateSpeakerPortrait();
                                slidePanelIn();
                                // Stage 2 cutscene steps: up to 5 show the box, 6 shows nothing, 7
                                // to 12 show the box and reset comboCount, and 13 calls
                                // updatePlayerFacing each frame. After comboLimit frames at step
                                // 13, actionRunning is cleared and the closing branch below runs.
                                if (dialogStep <= 5) {
                                    drawDialogueBox(dialogueX, dialogueY, menuOffset, 2);
                                    if (dialogStep == 5 && firstRun) {
                                        firstRun = false;
                                    }
                                    break;
                                }
                                if (dialogStep != 6) {
                                    if (dialogStep <= 12) {
                                        drawDialogueBox(dialogueX, dialogueY, menuOffset, 2);
                                        comboCount = 0;
                                        break;
                                    }
                                    if (dialogStep == 13) {
                                        comboCount++;
                                        if (comboCount < comboLimit) {
                                            updatePlayerFacing();
                                            break;
                                        }
                                        actionRunning = false;
                                    }
                                }
                                break;
                            }
                            updateSpeakerPortrait();
                            slidePanelIn();
                            drawDialogueBox(dialogueX, dialogueY, menuOffset, 2);
                            break;
                        case 3:
                            if (dialogOpen) {
                                updateSpeakerPortrait();
                                slidePanelIn();
                                drawDialogueBox(dialogueX, dialogueY, menuOffset, 2);
                                break;
                            }
                            if (cutsceneActive) {
                                updateSpeakerPortrait();
                                slidePanelIn();
                                drawDialogueBox(dialogueX, dialogueY, menuOffset, 2);
                                break;
                            }
                            updateSpeakerPortrait();
                            slidePanelIn();
                            drawDialogueBox(dialogueX, dialogueY, menuOffset, 2);
                            break;
                        case 4:
                            if (dialogOpen) {
                                updateSpeakerPortrait();
                                slidePanelIn();
                                drawDialogueBox(dialogueX, dialogueY, menuOffset, 2);
                                break;
                            }
                            if (cutsceneActive) {
                                updateSpeakerPortrait();
                                slidePanelIn();
                                if (dialogStep <= 10) {
                                    drawDialogueBox(dialogueX, dialogueY, menuOffset, 2);
                                }
                                break;
                            }
                            // In stage 4, with no dialogue or cutscene open, the action ends at
                            // once.
                            actionRunning = false;
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (stage) {
                        case 0:
                            // Closing a stage's dialogue sets that stage's boss-started flag on
                            // Enemy, which ties the conversation to the boss fight.
                            if (dialogOpen) {
                                dialogOpen = false;
                                actionPending = false;
                                Enemy.boss1Started = true;
                                break;
                            }
                            if (cutsceneActive) {
                                cutsceneActive = false;
                                actionPending = false;
                                break;
                            }
                            if (eventActive) {
                                eventActive = false;
                                actionPending = false;
                                break;
                            }
                            actionPending = false;
                            break;
                        case 1:
                            if (dialogOpen) {
                                dialogOpen = false;
                                actionPending = false;
                                Enemy.boss2Started = true;
                                break;
                            }
                            if (cutsceneActive) {
                                cutsceneActive = false;
                                actionPending = false;
                                break;
                            }
                            actionPending = false;
                            break;
                        case 2:
                            if (dialogOpen) {
                                dialogOpen = false;
                                actionPending = false;
                                // In stage 2 the boss flag is only set when the dialogue closes on
                                // level 5.
                                if (level != 4 && level == 5) {
                                    Enemy.boss3Started = true;
                                }
                                break;
                            }
                            if (cutsceneActive) {
                                cutsceneActive = false;
                                actionPending = false;
                                break;
                            }
                            actionPending = false;
                            break;
                        case 3:
                            if (dialogOpen) {
                                dialogOpen = false;
                                actionPending = false;
                                Enemy.boss4Started = true;
                                break;
                            }
                            if (cutsceneActive) {
                                cutsceneActive = false;
                            }
                            actionPending = false;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // The fly lion, the beat flash, the side images and the white flash are drawn after the
        // HUD, so they cover everything else in the frame.
        if (player != null && player.flyLionActive) {
            player.drawFlyLion();
        }
        if (paintOk) {
            drawBeatFlash();
        }
        // In hero state 5, the two side images are drawn at the left and right edges over the
        // whole frame.
        if (Hero.getState() == 5) {
            drawImageClipped(sideImages[0], sideImages[1].getWidth(), 0, 0);
            DrawUtil.drawAligned(screenGraphics, sideImages[0], 0, 0, sideImages[0].getWidth(), sideImages[0].getHeight(), 3, sideImages[1].getWidth(), 320, 36);
            drawImageClipped(sideImages[1], 0, 0, 0);
            DrawUtil.drawAligned(screenGraphics, sideImages[1], 0, 0, sideImages[1].getWidth(), sideImages[1].getHeight(), 2, 240, 0, 24);
        }
        int white = 16777215;
        // During action type 7, walk frames 8 and 9 fill the screen white, giving a two-frame
        // flash.
        if (Hero.actionType == 7 && player.walkFrame >= 8 && player.walkFrame < 10) {
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 0, 240, 320);
        }
    }

}
