/*
 * Draws the game's screens on a fixed 240x320 canvas and also carries screen-state logic, so each
 * repaint both draws and advances timers and transitions. paint switches on the static gameState
 * to pick a screen: splash, sound prompt, intro animation, menu, in-game views, loading bar, skill
 * messages, game over and several confirm dialogs. Images are loaded lazily into fields by
 * loadGameImages and reloadMenuImages, and released by releaseStageImages, which keeps the stage
 * cache only when the stage has not changed. After drawing, a second pass runs the tutorial
 * overlay for stage 0, tears it down once play leaves the in-game states, and fires a one-time
 * hint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {

    // 游戏主类
    // 负责游戏的菜单、界面绘制和状态切换。

    private SplashScreen currentScreen = null;
    /**
     * Tutorial overlay object; while paused it is drawn and updated on each state-6 frame, and it
     * is set to null when the tutorial is torn down.
     */
    static TutorialScreen audioPlayer;
    /**
     * True while the tutorial overlay holds the game; paint's second switch sets it for in-game
     * states and clears it, with a full player reset, in every other state.
     */
    static boolean paused = false;
    /**
     * Record store the player's items are reloaded from when the tutorial ends.
     */
    public static RecordStoreManager assetLoader;
    /**
     * Record store the player's attributes are reloaded from when the tutorial ends.
     */
    public static RecordStoreManager backupData;
    /**
     * Cleared on every list-menu frame and when the game-over sequence reaches its last phase; set
     * back to true when state 24 returns to the menu.
     */
    public static boolean soundOn;
    private static int lastValue;
    private static int lastKey2 = -1;
    private static long startTime = 0L;
    private static boolean dirty = false;
    /**
     * Chooses which screen paint draws; paint itself moves it from 21 to 18 and from 24 to 5.
     */
    public static int gameState;
    // 加载进度（0-10）
    private int frameCounter;
    /**
     * Stage 0 with animTick2 at 0 is treated as the tutorial by paint's second switch.
     */
    public static int stage;
    // 当前已加载资源对应的关卡
    public static int loadedStage = -1;
    /**
     * Must be 0 for tutorial logic to run; state 24 resets it when returning to the menu.
     */
    private static int animTick2 = 0;
    /**
     * Phase counter for the game-over states 23 and 24; paint reads it and only resets it, it does
     * not advance it.
     */
    public static int animStep;
    /**
     * Menu strip images: element 0 holds every unselected item row, element 1 the highlighted
     * rows, both loaded from shading files.
     */
    private Image[] cachedImages;
    /**
     * Index of the highlighted menu row, used as the row offset into cachedImages[1].
     */
    private int animFrame;
    /**
     * Only its length is used here, as the number of menu rows.
     */
    private int[] counters;
    // 片头动画帧计数
    private int introTick;
    private int scrollY;
    /**
     * One-shot flag that forces an extra renderFrame call in states 7 and 27 and is cleared once
     * consumed.
     */
    private boolean active2;
    private Image avatarImage;
    private Image portraitImage;
    private Image iconImage;
    private Image arrowImage;
    private Image[] buttonImages2;
    private Image[] arrowImages;
    private Image[] effectFrames;
    private Image cloudImage;
    private Image loadingImage2;
    /**
     * Shared across instances; releaseStageImages nulls its elements but keeps the array.
     */
    private static Image[] cardImages = new Image[3];
    private Image groundImage;
    private Image backImage;
    private Image eyeImage;
    private Image backgroundImage;
    private Image backImage2;
    private Image buttonImage;
    private Image backgroundImage2;
    /**
     * Falling black block images for the intro; the intro draws 12 of them, so the array must be
     * allocated with at least 12 slots before loadGameImages fills it.
     */
    private Image[] animFrames;
    /**
     * Per-block position pairs for the intro, index 0 being x and index 1 being y; the intro only
     * ever adds to y, so the blocks fall.
     */
    private int[][] hitBoxes2;
    private AnimationData animData;
    private AnimationPlayer animator;
    private Image blockImage;
    /**
     * Must be set before loadGameImages runs, since it is passed straight to AnimationData.load.
     */
    private String animMenuPath;
    private static int textColor = 0xffffff;
    /**
     * Texts from which state 21 picks one at random to show on the loading screen.
     */
    private String[] levelNames;
    /**
     * Wrapped lines shown above the loading bar in state 18.
     */
    private String[] helpLines;

    /**
     *  画笔对象，用于所有绘制操作
     */
    public static Graphics screenGraphics;
    private Thread gameThread;
    public static final Font font = Font.getFont(0, 0, 8);
    /**
     * Measured from the static font, not bodyFont, so line spacing follows font even when bodyFont
     * is the active font.
     */
    private static int fontHeight = font.getHeight();
    /**
     * Set as the active font at the start of every paint.
     */
    private Font bodyFont;
    private boolean creditsMode;
    private boolean beatDone;
    private Image gameOverImage;
    public static Image bgImage;
    private int animFrame2;
    public static Hero player;
    public static Image cursorSprite;
    private int elapsed;
    /**
     * Index into the intro's shake offsets; it only grows, stopping at the last offset.
     */
    private int shakeIndex;
    /**
     * X position of the role image; loadGameImages starts it at minus the image width so the image
     * begins fully off the left edge.
     */
    private int moveCount;
    private Image[] cloudImages;
    /**
     * Picks the exit dialog layout in state 16: 0 shows a text prompt, 1 shows the splash image
     * with the soft-key labels placed the other way round.
     */
    private int confirmChoice;
    private boolean actionRunning;
    private String[] credits;
    private boolean actionPending;
    private boolean dialogOpen;
    private boolean cutsceneActive;
    private boolean guardButton;
    private Image shadowImage;
    /**
     * Gate for the one-time stored-power hint at the end of paint; the hint clears it so it does
     * not repeat unless something sets it again.
     */
    private boolean drawBackground;

    /**
     * Starts the game thread at most once; later calls return early while gameThread is non-null.
     */
    public final void startThread() {
        if (gameThread != null) {
            return;
        }
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * 初始化菜单资源
     * 加载背景图片
     * 加载角色动画
     * 初始化菜单位置
     */
    public final void loadGameImages() {
        System.currentTimeMillis();
        // Every image is loaded only if still null, so calling this again skips work already done;
        // a failure anywhere aborts the rest of the block and leaves the remaining fields null.
        try {
            if (cloudImage == null) {
                cloudImage = loadResourceImage("/loading1.png");
            }
            if (loadingImage2 == null) {
                loadingImage2 = loadResourceImage("/loading2.png");
            }
            if (backImage == null) {
                backImage = loadResourceImage("/menuani/back.png");
            }
            if (eyeImage == null) {
                eyeImage = loadResourceImage("/menuani/eye.png");
            }
            if (backgroundImage == null) {
                backgroundImage = DrawUtil.createMaskedImage("/menuani/role.png", "/menuani/role_2.png");
            }
            if (backImage2 == null) {
                backImage2 = DrawUtil.createMaskedImage("/menuani/role_1.png", "/menuani/role_2.png");
            }
            if (buttonImage == null) {
                buttonImage = DrawUtil.createMaskedImage("/menuani/role.png", "/menuani/role_3.png");
            }
            if (backgroundImage2 == null) {
                backgroundImage2 = loadResourceImage("/menuani/title.png");
            }
            // Role image starts just off screen; for a 150-pixel image this is -150, and the intro
            // slides it in from there.
            moveCount = 0 - backgroundImage.getWidth();
            // Unlike the images above, these are reloaded and the animator rebuilt on every call.
            blockImage = loadResourceImage("/menuani/animenu.png");
            //帧动画描述文件
            animData = AnimationData.load(animMenuPath);
            //初始化动画播放器
            animator = new AnimationPlayer(animData);
            // File names are built from the index, so slot i reads menublack followed by i; the
            // array length decides how many files are read.
            for (int i = 0; i < animFrames.length; i++) {
                animFrames[i] = loadResourceImage((new StringBuffer("/menuani/menublack").append(i).append(".png")).toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 重新加载菜单所需图片
    private void reloadMenuImages() {
        // Only missing entries are loaded, so this is cheap to call every frame, which state 24
        // does.
        for (int i = 0; i < cachedImages.length; i++) {
            if (cachedImages[i] == null) {
                cachedImages[i] = loadImage("/shading_" + i + ".png");
            }
        }
        if (backImage == null) {
            backImage = loadResourceImage("/menuani/back.png");
        }
        if (eyeImage == null) {
            eyeImage = loadResourceImage("/menuani/eye.png");
        }
        if (backgroundImage == null) {
            backgroundImage = DrawUtil.createMaskedImage("/menuani/role.png", "/menuani/role_2.png");
        }
        if (backImage2 == null) {
            backImage2 = DrawUtil.createMaskedImage("/menuani/role_1.png", "/menuani/role_2.png");
        }
        if (buttonImage == null) {
            buttonImage = DrawUtil.createMaskedImage("/menuani/role.png", "/menuani/role_3.png");
        }
        if (backgroundImage2 == null) {
            backgroundImage2 = loadResourceImage("/menuani/title.png");
        }
        // Creates the player lazily so the menu has a Hero after stage images have been released.
        if (player == null) {
            player = new Hero();
        }
    }

    // 释放关卡图片，关卡变化时连同关卡缓存一起释放
    private void releaseStageImages() {
        // The background and stage cache survive when the stage being left equals loadedStage,
        // which lets a retry of the same stage skip reloading them.
        if (bgImage != null && stage != loadedStage) {
            bgImage = null;
        }
        // The whole stage cache is cleared together, keyed on cachedMap alone.
        if (StageAssets.cachedMap != null && stage != loadedStage) {
            StageAssets.cachedMap = null;
            StageAssets.cachedMapData = null;
            StageAssets.cachedTiles = null;
            StageAssets.cachedTileData = null;
            StageAssets.cachedSprites = null;
            StageAssets.cachedSpriteData = null;
            StageAssets.cachedEffects = null;
        }
        avatarImage = null;
        portraitImage = null;
        iconImage = null;
        arrowImage = null;
        // Arrays are kept and only their elements nulled, so they must already be allocated or
        // these loops throw.
        for (int i = 0; i < effectFrames.length; i++) {
            effectFrames[i] = null;
        }
        shadowImage = null;
        for (int i = 0; i < cloudImages.length; i++) {
            cloudImages[i] = null;
        }
        for (int i = 0; i < buttonImages2.length; i++) {
            buttonImages2[i] = null;
        }
        for (int i = 0; i < cardImages.length; i++) {
            cardImages[i] = null;
        }
        groundImage = null;
        // Releases the shared sprite animation images along with the per-stage images above.
        SpriteAnimation.releaseAll();
        if (cursorSprite != null) {
            cursorSprite = null;
        }
        for (int i = 0; i < arrowImages.length; i++) {
            arrowImages[i] = null;
        }
        // Asks the VM to collect the images just dropped before menu images are reloaded.
        System.gc();
    }

    /**
     * 绘制方法
     */
    protected final void paint(Graphics graphics) {
        graphics.setFont(bodyFont);

        // Stored statically so helpers such as resetClip and drawCenteredText can draw; they only
        // work once a paint has set it.
        screenGraphics = graphics;
        resetClip();
        // Each case draws one screen; some also change gameState or counters, so how often paint
        // runs drives their timing.
        switch (gameState) {
            case 1:
                // The splash screen is drawn only until it reports itself finished.
                if (currentScreen != null && !currentScreen.finished) {
                    currentScreen.draw(screenGraphics);
                }
                break;
            case 2:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                screenGraphics.setColor(0x00ffffff);//注意：此处为白色
                screenGraphics.drawString("开启音乐", 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.TOP);
                screenGraphics.drawString("（建议）关闭游戏音效", 240 / 2, 320 / 2 + fontHeight, Graphics.HCENTER | Graphics.TOP);
                screenGraphics.drawString("可以提高游戏运行速度", 240 / 2, 320 / 2 + (fontHeight << 1), Graphics.HCENTER | Graphics.TOP);
                drawSoftkeys(screenGraphics, true, true);
                break;
            case 3: {
                // 片头动画
                int[] shakeOffsets = {-30, 0};
                resetClip();
                // One tick per paint, and the whole intro timeline below is keyed on this count.
                introTick++;
                DrawUtil.fillScreen(screenGraphics, 0);
                // Ticks 1-29 flash: ticks where the count mod 10 is below 5 fill the screen with a
                // solid colour, the rest show the eye image, and the menu animation is drawn on
                // top. Ticks 30, 40 and 75 fall in no range and show only the black fill.
                if (introTick < 30) {
                    if (introTick % 10 < 5) {
                        DrawUtil.fillScreen(screenGraphics, 16777215);
                    } else {
                        screenGraphics.drawImage(eyeImage, 113, 22, 20);
                    }
                    if (animator != null && blockImage != null) {
                        animator.draw(screenGraphics, 120, 160, false, 0, blockImage);
                    }
                }
                // Ticks 31-39 show the eye image alone.
                if (introTick > 30 && introTick < 40) {
                    screenGraphics.drawImage(eyeImage, 113, 22, 20);
                }
                // Ticks 41-64 show the background, role and eye while twelve black blocks fall.
                if (introTick > 40 && introTick < 65) {
                    screenGraphics.drawImage(backImage, 0, 0, 20);
                    screenGraphics.drawImage(backgroundImage, moveCount, (320 - backgroundImage.getHeight()) / 2, 20);
                    screenGraphics.drawImage(eyeImage, 113, 22, 20);
                    // 黑块依次下落
                    if (introTick > 41) {
                        hitBoxes2[0][1] += 7;
                        hitBoxes2[1][1] += 25;
                        hitBoxes2[2][1] += 5;
                    }
                    if (introTick > 42) {
                        hitBoxes2[3][1] += 27;
                        hitBoxes2[4][1] += 25;
                        hitBoxes2[5][1] += 30;
                        hitBoxes2[6][1] += 22;
                        hitBoxes2[7][1] += 15;
                        hitBoxes2[8][1] += 12;
                        hitBoxes2[9][1] += 10;
                    }
                    if (introTick > 44) {
                        hitBoxes2[10][1] += 11;
                        hitBoxes2[11][1] += 17;
                    }
                    // From tick 47 every block gains a further 30 pixels per frame, so all of them
                    // soon leave the 320-pixel screen.
                    if (introTick > 46) {
                        hitBoxes2[0][1] += 30;
                        hitBoxes2[1][1] += 30;
                        hitBoxes2[2][1] += 30;
                        hitBoxes2[3][1] += 30;
                        hitBoxes2[4][1] += 30;
                        hitBoxes2[5][1] += 30;
                        hitBoxes2[6][1] += 30;
                        hitBoxes2[7][1] += 30;
                        hitBoxes2[8][1] += 30;
                        hitBoxes2[9][1] += 30;
                        hitBoxes2[10][1] += 30;
                        hitBoxes2[11][1] += 30;
                    }
                    // Positions come from hitBoxes2, drawn with anchor 20, the TOP|LEFT constant.
                    for (int i = 0; i < 12; i++) {
                        screenGraphics.drawImage(animFrames[i], hitBoxes2[i][0], hitBoxes2[i][1], 20);
                    }
                } else if (introTick >= 65 && introTick < 75) {
                    screenGraphics.drawImage(backImage, 0, 0, 20);
                    screenGraphics.drawImage(eyeImage, 113, 22, 20);
                    // 角色滑入
                    if (moveCount < -20) {
                        moveCount += 40;
                    } else {
                        moveCount = 20;
                    }
                    // Until the snap the sliding frame is drawn; once at 20 the shake branch below
                    // takes over.
                    if (moveCount != 20) {
                        screenGraphics.drawImage(backImage2, moveCount, (320 - backgroundImage.getHeight()) / 2, 20);
                    }
                    if (moveCount == 20) {
                        // On even ticks the shake steps forward until it reaches offset 0, so the
                        // landed role jolts once and then settles.
                        if (introTick % 2 == 0 && shakeIndex < shakeOffsets.length - 1) {
                            shakeIndex++;
                        }
                        // Alternates the two role images every two ticks.
                        if (introTick % 4 < 2) {
                            screenGraphics.drawImage(backImage2, moveCount + shakeOffsets[shakeIndex], (320 - backgroundImage.getHeight()) / 2, 20);
                        } else {
                            screenGraphics.drawImage(backgroundImage, moveCount + shakeOffsets[shakeIndex], (320 - backgroundImage.getHeight()) / 2, 20);
                        }
                    }
                } else if (introTick > 75) {
                    screenGraphics.drawImage(backImage, 0, 0, 20);
                    screenGraphics.drawImage(eyeImage, 113, 22, 20);
                    if (introTick % 16 > 8) {
                        screenGraphics.drawImage(buttonImage, moveCount, (320 - backgroundImage.getHeight()) / 2, 20);
                    } else {
                        screenGraphics.drawImage(backgroundImage, moveCount, (320 - backgroundImage.getHeight()) / 2, 20);
                    }
                    screenGraphics.drawImage(backgroundImage2, 5, 10, 20);
                }
                // The continue prompt only appears once the intro has finished.
                if (introTick > 75) {
                    DrawUtil.drawOutlinedText(screenGraphics, "按任意键继续", 240 / 2, 290, 16711680, 0, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            }
            case 5:
                // Hero images are dropped on every menu frame; reloadMenuImages recreates the
                // player later.
                Hero.releaseImages();
                drawListMenu();
                break;
            case 6:
                renderFrame();
                break;
            case 7: {
                // The game frame is drawn first so the item panel appears over it, and active2
                // asks for one more pass.
                renderFrame();
                Graphics screen = screenGraphics;
                if (active2) {
                    active2 = false;
                    renderFrame();
                }
                // Panel frame at x 30, y 50, 180 wide and 212 high; the divider and list below are
                // placed inside it.
                drawFrame(screen, 30, 50, 180, 212);
                // Always matches case 7 here, since gameState is 7 in this branch.
                switch (gameState) {
                    // 画框
                    case 7:
                        screenGraphics.setColor(0);
                        screenGraphics.drawLine(35, 54 + screenGraphics.getFont().getHeight() + 5, 204, 54 + screenGraphics.getFont().getHeight() + 5);
                        screenGraphics.setColor(textColor);
                        screenGraphics.drawString("药品列表", 240 / 2, 59, Graphics.HCENTER | Graphics.TOP);
                        // List area starts below the title row and divider, and its height is the
                        // panel height less two rows of fontHeight + 5.
                        drawItemList(screen, 30, 54 + screenGraphics.getFont().getHeight() + 5, 180, 212 - ((fontHeight + 5) << 1));
                        drawSoftkeys(screenGraphics, true, true);
                        break;
                    default:
                        break;
                }
                drawMessage();
                break;
            }
            case 8:
                if (active2) {
                    active2 = false;
                }
                renderFrame();
                drawSubMenu();
                break;
            case 12:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                screenGraphics.setColor(0x00ffffff);
                // Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen.
                screenGraphics.drawImage(SplashScreen.lastImage, 240 / 2, 320 / 2, 3);
                screenGraphics.drawString("确认", 5, 320 - 5, Graphics.LEFT | Graphics.BOTTOM);
                screenGraphics.drawString("返回", 240 - 5, 320 - 5, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            case 13:
                drawVolumeSettings();
                break;
            case 14:
            case 28:
                drawTextPanel();
                break;
            case 15:
                drawTextPanel();
                break;
            case 16:
                resetClip();
                // 退出确认
                if (confirmChoice == 0) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.drawString("确认退出", 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.TOP);
                    screenGraphics.drawString("返回", 5, 320 - 5, Graphics.LEFT | Graphics.BOTTOM);
                    screenGraphics.drawString("确认", 240 - 5, 320 - 5, Graphics.RIGHT | Graphics.BOTTOM);
                    break;
                }
                if (confirmChoice == 1) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.drawImage(SplashScreen.lastImage, 240 / 2, 320 / 2, 3);
                    screenGraphics.drawString("确认", 5, 320 - 5, Graphics.LEFT | Graphics.BOTTOM);
                    screenGraphics.drawString("退出", 240 - 5, 320 - 5, Graphics.RIGHT | Graphics.BOTTOM);
                }
                break;
            case 17:
                // 返回主菜单
                DrawUtil.fillScreen(screenGraphics, 0);
                screenGraphics.setColor(0xffffff);
                screenGraphics.drawString("是否返回主菜单", 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.TOP);
                drawSoftkeys(graphics, true, true);
                break;
            case 18:
                // 加载界面
                beatDone = false;
                // Loading images are fetched on demand here in case loadGameImages has not loaded
                // them.
                if (cloudImage == null) {
                    cloudImage = loadImage("/loading1.png");
                }
                if (loadingImage2 == null) {
                    loadingImage2 = loadImage("/loading2.png");
                }
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                screenGraphics.setColor(12556582);
                // Text lines start 10 pixels below where the cloud image would end if placed at y
                // 53, one fontHeight apart.
                for (int i = 0; i < helpLines.length; i++) {
                    screenGraphics.drawString(helpLines[i], 240 / 2, 53 + cloudImage.getHeight() + 10 + i * fontHeight, Graphics.HCENTER | Graphics.TOP);
                }
                screenGraphics.drawImage(loadingImage2, (240 - cloudImage.getWidth()) / 2, 212, 20);
                // The clip reveals frameCounter tenths of the full bar over the empty bar; with a
                // 200-pixel bar and frameCounter 4, 80 pixels are filled.
                screenGraphics.setClip((240 - cloudImage.getWidth()) / 2, 212, frameCounter * cloudImage.getWidth() / 10, cloudImage.getHeight());
                screenGraphics.drawImage(cloudImage, (240 - cloudImage.getWidth()) / 2, 212, 20);
                resetClip();
                // Percentage text is frameCounter times ten, so 0-10 maps to 0%-100%.
                DrawUtil.drawOutlinedText(screenGraphics, "游戏加载中  " + frameCounter * 10 + "%", 240 / 2, 320 - 10, 12556582, 0, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 20:
                renderFrame();
                break;
            case 21:
                // The skill message stays for 20 frames; on frame 21 the state switches to loading
                // with a randomly chosen text wrapped to 200 pixels.
                elapsed++;
                if (elapsed > 20) {
                    gameState = 18;
                    helpLines = wrapText(levelNames[DrawUtil.randomInt(0, levelNames.length - 1)], 200);
                }
                resetClip();
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                screenGraphics.setColor(0xffffff);
                // The message is drawn in font so drawCenteredText, which measures with font,
                // centres it correctly.
                screenGraphics.setFont(font);
                switch (stage) {
                    case 1:
                        drawCenteredText("习得新技能", 320 / 2 - 2 * fontHeight);
                        drawCenteredText("金刚撞钟", 320 / 2 + 2 * fontHeight);
                        break;
                    case 2:
                        drawCenteredText("习得新技能", 320 / 2 - 2 * fontHeight);
                        drawCenteredText("十步杀", 320 / 2 + 2 * fontHeight);
                        break;
                    case 3:
                        drawCenteredText("习得新技能", 320 / 2 - 2 * fontHeight);
                        drawCenteredText("七伤拳", 320 / 2 + 2 * fontHeight);
                        break;
                    default:
                        break;
                }
                break;
            case 22:
                drawSkillSelect();
                break;
            case 23:
                if (gameOverImage == null) {
                    gameOverImage = loadImage("/gameover");
                }
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                // Below 30 the last game frame is shown under a fade, from 30 to 59 the game-over
                // image with another fade, and from 60 the image is held with sound off.
                if (animStep < 30) {
                    renderFrame();
                    DrawUtil.fadeIn(screenGraphics, 2000, 0, 0, 240, 320, Graphics.TOP | Graphics.LEFT);
                } else if (animStep < 60) {
                    // Resets the first fade's alpha so it starts fresh next time.
                    DrawUtil.fadeInAlpha = 0;
                    screenGraphics.drawImage(gameOverImage, 240 / 2, 320 / 2, 3);
                    DrawUtil.fadeOut(screenGraphics, 2000, 0, 0, 240, 320, 20);
                } else {
                    DrawUtil.fadeOutAlpha = 255;
                    soundOn = false;
                    screenGraphics.drawImage(gameOverImage, 240 / 2, 320 / 2, 3);
                }
                break;
            case 24:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                screenGraphics.drawImage(gameOverImage, 240 / 2, 320 / 2, 3);
                // Steps 0 and 5 draw only the image; 1-3 draw a line across the centre; 4 draws
                // nothing; 6 and above close a black band.
                if (animStep != 0 && animStep != 5) {
                    if (animStep < 5) {
                        if (animStep != 4) {
                            screenGraphics.setColor(13063373);
                            // Integer division picks the ends. With a 100-pixel image the line
                            // runs 0-70 at step 1, 0-240 at step 2 and 170-240 at step 3; + binds
                            // tighter than >>, so the halves are (240+W)>>1 and (240-W)>>1.
                            screenGraphics.drawLine(animStep / 3 * (240 + gameOverImage.getWidth() >> 1), 160,
                                    animStep / 2 * (240 + gameOverImage.getWidth() >> 1) + (240 - gameOverImage.getWidth() >> 1), 160);
                            screenGraphics.setColor(7480477);
                            screenGraphics.drawLine(animStep / 3 * (240 + gameOverImage.getWidth() >> 1), 159,
                                    animStep / 2 * (240 + gameOverImage.getWidth() >> 1) + (240 - gameOverImage.getWidth() >> 1), 159);
                            screenGraphics.drawLine(animStep / 3 * (240 + gameOverImage.getWidth() >> 1), 161,
                                    animStep / 2 * (240 + gameOverImage.getWidth() >> 1) + (240 - gameOverImage.getWidth() >> 1), 161);
                        }
                        break;
                    }
                    // The band grows two pixels a step around y 166; at step 6 it starts at y 160
                    // and is 1 pixel high, at step 10 it starts at y 156 and is 9 high.
                    if (animStep < gameOverImage.getHeight() / 2 + 6) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(240 - gameOverImage.getWidth() >> 1, 166 - animStep, gameOverImage.getWidth(), 2 * animStep - 11);
                        // Stage images are released and menu images reloaded on each frame of this
                        // phase; reloadMenuImages only fetches what is still missing.
                        releaseStageImages();
                        reloadMenuImages();
                        break;
                    }
                    // Once the band passes half the image height plus 6, the screen clears and
                    // play returns to the menu with the counters reset.
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    gameState = 5;
                    animTick2 = 0;
                    startStage();
                    soundOn = true;
                    animStep = 0;
                }
                break;
            case 25: {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                int stringWidth = font.stringWidth("请稍候");
                DrawUtil.drawPlainText(screenGraphics, "请稍候", (240 - stringWidth) / 2, 320 / 2);
                break;
            }
            case 26:
                drawFrame(screenGraphics, 0, 260, 240, 60);
                screenGraphics.setColor(0x0);
                screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                screenGraphics.drawString("是否重生", 240 / 2, 265, Graphics.HCENTER | Graphics.TOP);
                screenGraphics.drawString("还有" + player.lives + "次机会", 240 / 2, 320 - 5, Graphics.HCENTER | Graphics.BOTTOM);
                screenGraphics.drawString("是", 5, 320 - 5, Graphics.LEFT | Graphics.BOTTOM);
                screenGraphics.drawString("否", 240 - 5, 320 - 5, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            case 27:
                if (active2) {
                    active2 = false;
                    renderFrame();
                }
                drawVolumeSettings();
                break;
            default:
                break;
        }

        // Runs after drawing so it sees any state change made above.
        switch (gameState) {
            case 6:
            case 7:
            case 8:
            case 9:
            case 17:
            case 27:
            case 28:
                // The tutorial pauses play only in stage 0 with animTick2 at 0, when it is enabled
                // and no action, cutscene or dialog is pending.
                if (stage == 0 && animTick2 == 0) {
                    if (!paused && TutorialScreen.enabled) {
                        if (!actionPending && !cutsceneActive && !dialogOpen) {
                            paused = true;
                        }
                        // Auto attack overrides the pause set just above.
                        if (player.autoAttack) {
                            paused = false;
                        }

                    }
                }
                break;
            default:
                // Leaving the in-game states ends the tutorial: the player restarts and reloads
                // items and attributes from the record stores, so tutorial progress does not carry
                // over.
                if (paused) {
                    paused = false;
                    TutorialScreen.resetState();
                    TutorialScreen.enabled = false;
                    player.restart();
                    Hero.selectedSkill = 10;
                    player.loadItems(assetLoader);
                    player.loadAttributes(backupData);
                    resetPlayerPosition();
                    updatePlayerFacing();
                    audioPlayer = null;
                    System.out.println("教学关结束清理主力属性");
                }
                break;
        }
        // While paused the overlay draws and advances; otherwise stepsDone counts frames unless
        // credits or an action is running.
        if (gameState == 6) {
            if (paused) {
                audioPlayer.draw(screenGraphics);
                audioPlayer.update();
            } else {
                if (!creditsMode && !actionRunning) {
                    TutorialScreen.stepsDone++;
                }
            }
        }
        // After 200 counted frames, with Hero.state 0-4, the stored-power hint is queued once for
        // the tutorial.
        if (TutorialScreen.stepsDone > 200 && (Hero.state == 0 || Hero.state == 1
                || Hero.state == 2 || Hero.state == 3 || Hero.state == 4)) {
            if (drawBackground && stage == 0 && animTick2 == 0) {
                resetTextState();
                credits = new String[]{"想储存狮魂，可以按“9”键切回人形态。"};
                // These flags make the hint show as a pending action, as the text dialog expects.
                guardButton = true;
                actionPending = true;
                actionRunning = true;
                drawBackground = false;
            }
        }
    }
    //封装自定义绘字函数

    private static void drawCenteredText(String text, int y) {
        // Centres by font's width and draws with TOP|LEFT, so text drawn in a different active
        // font will be off centre.
        screenGraphics.drawString(text, (240 - font.stringWidth(text)) / 2, y, Graphics.TOP | Graphics.LEFT);
    }

    //封装自定义清除clip函数
    public static final void resetClip() {
        // Restores the full 240x320 clip after a case narrows it, as the loading bar does.
        screenGraphics.setClip(0, 0, 240, 320);
    }

    private void drawListMenu() {
        resetClip();
        drawMenuBackground();
        // Each menu sheet is one image cut into equal rows, one per item. With a 100x150 sheet and
        // 5 items, each row is 30 high, boxes are 120x38 at x 60 starting at y 65, and rows are
        // spaced 40 apart.
        final int IMGW = cachedImages[0].getWidth(), IMGH = cachedImages[0].getHeight() / counters.length, BOXW = IMGW + 20, BOXH = IMGH + 8, BOXX = (240 - BOXW) / 2, BOXY = (320 - counters.length * BOXH) / 2, IMGX = (240 - IMGW) / 2, IMGY = (BOXH - IMGH) / 2;
        soundOn = false;
        // Every row is drawn unselected from cachedImages[0]; the row at animFrame is then
        // overdrawn from cachedImages[1] at the same position.
        for (int i = 0; i < counters.length; i++) {
            // Background for each item
            drawFrame(screenGraphics, BOXX, BOXY + (BOXH + 2) * i, BOXW, BOXH);
            // Menu item image
            DrawUtil.drawAligned(screenGraphics, cachedImages[0], 0, IMGH * 0 + IMGH * i, IMGW, IMGH, 0, IMGX, BOXY + IMGY + (BOXH + 2) * i, Graphics.TOP | Graphics.LEFT);
        }
        // Selected item image
        DrawUtil.drawAligned(screenGraphics, cachedImages[1], 0, IMGH * animFrame + IMGH * 0, IMGW, IMGH, 0, IMGX, BOXY + IMGY + (BOXH + 2) * animFrame, Graphics.TOP | Graphics.LEFT);
        resetClip();
    }

    private void drawMenuBackground() {
        // Draws the menu backdrop: the background, eye, role at its current moveCount and the
        // title, in the same layout as the end of the intro.
        resetClip();
        DrawUtil.fillScreen(screenGraphics, 0);
        screenGraphics.drawImage(backImage, 0, 0, 20);

        screenGraphics.drawImage(eyeImage, 113, 22, 20);

        screenGraphics.drawImage(backgroundImage, moveCount, (320 - backgroundImage.getHeight()) / 2, 20);

        screenGraphics.drawImage(backgroundImage2, 5, 10, 20);
    }
}
