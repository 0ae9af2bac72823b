/*
 * Runs the game's per-update logic as a state machine switched on the static gameState.
 * updateState reads the latched keyStates array and pointer hit tests, then moves between splash,
 * sound choice, main menu, play, inventory, shop, text pages, exit confirmation, step-by-step
 * scene loading, continue and game-over states. Most fields are static and shared with other
 * classes (player, enemies, effects2, cameraX, cameraY2, stage), so scene, camera and item data
 * carry across state changes. Scene loading in state 18 does one step per call and reaches play
 * (state 6) only after every step has run. Touch regions are fixed rectangles on a 240 by 320
 * screen, with the soft keys at the two bottom corners.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {

    /**
     * In state 1, input goes to this screen until its finished flag is set; when it is null or
     * finished, state 1 does nothing.
     */
    private SplashScreen currentScreen = null;

    /**
     * Created on first use in load step 6 and never cleared here, so one instance serves every
     * later scene.
     */
    static TutorialScreen audioPlayer;

    /**
     * While set and TutorialScreen.shown is true, state 6 skips player.update and lets the select
     * key or a tap close the tutorial once TutorialScreen.canClose allows it.
     */
    static boolean paused = false;

    
    /**
     * Passed to player.restore when the player continues after death in state 26.
     */
    public static RecordStoreManager assetLoader;
    /**
     * Set to true on the transitions into the main menu, game over and the stage 3 ending, and
     * cleared in state 22 once animStep2 reaches 30.
     */
    public static boolean soundOn;
    private static int counter;
    private static int lastKey2 = -1;


    private static boolean keyHeld = false;
    private static long startTime = 0L;


    /**
     * One slot per key, 14 in all. Most states treat a value of exactly 1 as a press; the text
     * pages in states 14, 15 and 28 test for any value above 0. Index 0 and 1 move a cursor up and
     * down, 2 and 3 step left and right, 4 selects, 5 matches the bottom-right tap area and 6 the
     * bottom-left one.
     */
    public static byte[] keyStates = new byte[14];
    private static byte[] pendingKeyStates = new byte[14];
    private static boolean dirty = false;

    private static boolean running = true;
    /**
     * Selects the case run by updateState; most transitions also reset animStep or clear input so
     * the next state starts clean.
     */
    public static int gameState;

    /**
     * Load step counter for state 18. States 19 and 21 reset it to 0, and state 18 increments it
     * before switching, so the first step run is 1.
     */
    private int frameCounter;

    /**
     * Stage index 0 to 3 for play; stage 4 skips the stage dialog in load step 3 and loads its own
     * image in step 5. Together with subStage it selects rows of sceneExits and the flat scene
     * tables.
     */
    public static int stage;

    /**
     * Compared with stage in load step 4, and the stage background is loaded only when they
     * differ. Setting it to -1 on the way back to the menu means it can match no stage, so the
     * next load fetches the background.
     */
    public static int selectedIndex = -1;

    /**
     * Scene within the current stage. The flat scene index adds 0, 4, 9 or 15 for stages 0 to 3,
     * so stage 0 uses indices 0 to 3, stage 1 uses 4 to 8, stage 2 uses 9 to 14 and stage 3 starts
     * at 15.
     */
    private static int subStage = 0;

    /**
     * Reset to 0 on most state changes; state 20 also resets it when it has reached 20 and
     * bonusTimer has passed 20.
     */
    public static int animStep;

    /**
     * Entry 0 is the main menu strip, whose height is split evenly among the menu rows to size
     * each button.
     */
    private Image[] cachedImages;


    /**
     * Selected main menu row; it wraps at both ends of the range 0 to counters.length - 1.
     */
    private int menuCursor;

    /**
     * Only its length is used here: the number of main menu rows, seven of which have actions.
     */
    private int[] counters;

    /**
     * State 3 ignores all input until this reaches 75.
     */
    private int animFrame2;

    /**
     * Set when the shop is opened from play. The text and settings pages then return to the shop
     * (state 8) instead of the main menu, and leaving the shop clears it.
     */
    private boolean flashing;


    /**
     * Open shop tab, 0 to 3. The left and right keys wrap through the tabs, and the tab also
     * decides which tab hit boxes are live.
     */
    private int lives2;




    /**
     * Selected row in shop tabs 0 and 2, kept between 0 and activeMenu.length - 1 by the up and
     * down keys.
     */
    private int scrollOffset;

    /**
     * Set to true on every entry into the shop.
     */
    private boolean active2;




    private static Image frameImage;
    private Image groundImage;
    private Image barLeftImage;
    private Image iconImage;
    private Image avatarImage;

    private AnimationPlayer animPlayer;

    private Image[] arrowImages;



    public static Image fontImage;
    public static Image hudImage;


    private Image[] bloodBoxImages;

    private Image[] effectFrames;

    private Image cursorImage;

    private Image[] markerImages;

    private Image cloudImage;


    private Image loadingImage2;

    /**
     * Three images loaded in load step 2 only while their slot is null; being static, they stay
     * loaded across scenes and canvas changes.
     */
    private static Image[] commandNumImages = new Image[3];



    private Image coinIcon;

    private Image arrowImage;

    private Image backgroundImage;
    private Image backImage2;

    private Image buttonImage;



    private Image backgroundImage2;

    /**
     * Splash frames; every slot is nulled when the splash ends, so the array keeps its length but
     * holds no images.
     */
    private Image[] animFrames;

    private int[][] hitBoxes2;

    /**
     * Read from /mpani.dat in load step 2 and handed to a new animPlayer each time that step runs.
     */
    private SpriteSheet animData;



    private Image blockImage;

    /**
     * Entry 0 is compared with subStage to pick the stage 0 boss dialog, where other stages use a
     * fixed scene number.
     */
    private int[] itemIds;

    /**
     * One entry is picked at random whenever a scene load starts and wrapped at width 200 into
     * helpLines.
     */
    private String[] levelNames;

    private String[] helpLines;

    /**
     * The list currently scrolled in the inventory, shop or text pages; its length bounds the
     * scroll position and the cursor.
     */
    private String[] activeMenu;

    /**
     * First visible row of the active list. It moves down only while it is below activeMenu.length
     * - visibleLines; when the list is shorter than visibleLines that bound is negative and it
     * stays at 0.
     */
    private static byte difficulty;
    /**
     * Number of list rows shown at once; used only as the scroll bound here.
     */
    private byte visibleLines;

    private String helpText;
    private String aboutText;

    private String[] labelsA;
    private Image cursorImage2;
    /**
     * Selected inventory row, kept between 0 and activeMenu.length - 1.
     */
    private int cursorIndex;

    /**
     * Indexed by the shop tab 2 row; holds the gold checked and subtracted for that row.
     */
    private int[] itemCounts;

    /**
     * Rows listed in shop tab 2.
     */
    private String[] itemNames;
    /**
     * Maps an inventory or shop tab 0 row to a Hero item id, used to read counts, prices and
     * maximums.
     */
    private int[] itemIds2;

    /**
     * Rows of shop tab 0, restored as the active list whenever that tab is opened.
     */
    private String[] defaultTexts;
    /**
     * Maps each inventory row to the Hero item id used when the labels are rebuilt on entering the
     * inventory.
     */
    private int[] itemCounts2;

    /**
     * Per-row label text, the item name followed by "X " and the count. It is rebuilt on entering
     * the inventory and after each use or tab 0 purchase.
     */
    private String[] itemLabels;
    /**
     * Message shown after the item in the same inventory row is used.
     */
    private String[] itemActions;

    /**
     * Per-stage dialog lines, chosen by stage index in load step 3 whenever stage is not 4.
     */
    private String[][] dialogTexts;

    /**
     * Speaker lists paired with dialogTexts by stage; there are four rows, one for each of stages
     * 0 to 3.
     */
    private static String[][] speakerNames = new String[][]{
        new String[]{"谢逊", "张莉", "谢逊"},
        new String[]{"谢逊"},
        new String[]{"谢逊"},
        new String[]{"谢逊"}};

    /**
     * Per-stage dialog shown when every enemy is cleared in the last scene of that stage, paired
     * with dialogSpeakers by the same index.
     */
    private String[][] battleDialogs;

    private String[][] dialogSpeakers;

    private boolean introDone;

    /**
     * Per-stage dialog chosen when a boss-type enemy dies, paired with bossSpeakers.
     */
    private String[][] bossDialogs;

    private String[][] bossSpeakers;

    /**
     * Per-stage text wrapped at width 200 into lines during load step 3.
     */
    private String[] buttonLabels;
    private String[] lines;

    private int scrollOffset2;
    private boolean creditsMode;

    private boolean scrolling;

    private int cursorX;

    public static boolean canSkip;

    /**
     * A level from 0 to 10. The sound choice in state 2 sets it to 10 or 0, and the settings page
     * steps it by one with the left and right keys.
     */
    public static byte lives = (byte) 0;

    private Image wanImage;
    private Image gameOverImage;
    private int animStep2;

    /**
     * Wrapped into lines when stage 3 ends and state 22 begins.
     */
    private String cutsceneTitle;

    private Image borderImage;

    /**
     * Left edge of the view in map pixels, kept between 0 and map width minus 240 in free-scroll
     * mode.
     */
    public static int cameraX;

    /**
     * Top edge of the view in map pixels; outside the locked mode it is clamped between 4 and map
     * height minus 324.
     */
    public static int cameraY2;

    /**
     * Vertical gap between player.y and the top of the view. When it is positive the camera
     * follows the player vertically, and the locked-camera clamps use it as an offset.
     */
    private static short brightness = (short) 0;

    public static Image bgImage;

    /**
     * These bounds are running totals that split one index range into layers and enemies. The
     * initializer below gives 3, 4, 14, 54 and 64, so limitE is 65; load step 1 recomputes them
     * for each scene.
     */
    private static int layer0Bound = 3;
    private static int layer1Bound;
    private static int layer2Bound;
    private static int enemyCount;
    private static int enemyEnd;

    private static int limitE;

    /**
     * The nested assignments run innermost first: layer1Bound = 4, layer2Bound = 14, enemyCount =
     * 54, enemyEnd = 64, limitE = 65, so all three arrays start with 65 entries.
     */
    private static int[] columnBuffer = new int[limitE = (enemyEnd = (enemyCount = (layer2Bound = (layer1Bound = 3
            + 1) + 10) + 40) + 10) + 1];
    private static int[] layerData1 = new int[limitE];
    private static int[] layerData2 = new int[limitE];

    public static Hero player;

    /**
     * Object rows of the current scene; column 11 is set to 1 when the object's enemy dies, and
     * for every object once the boss timer reaches 30.
     */
    private byte[][] objectData;

    private int[][] objectPositions;

    /**
     * Five counts per flat scene index, turned into the layer and enemy bounds in load step 1.
     */
    private byte[][] layerTable;

    /**
     * Latch set when an exit is taken, so standing on the arrival point does not trigger another
     * exit. It is cleared only once the player leaves the point stored in sceneX.
     */
    private boolean redrawNeeded;

    /**
     * Entries 0 and 1 hold the position of the destination scene's exit that matches the exit just
     * taken.
     */
    private int[] sceneX;

    /**
     * Set together with boatX in load step 4 for stage 3 only, by subStage range.
     */
    private byte countLeft;

    private short[] boatX;

    public static Enemy[] enemies;

    /**
     * Thirty slots, replaced by a fresh array in load step 6 of every scene load.
     */
    public static Boss[] effects2;

    /**
     * Set once a boss-type enemy (type 11 to 14) dies. From then on, spawning stops and the
     * remaining minions are finished off.
     */
    private boolean bossSpawned;
    /**
     * Counts updates after the boss dies; at exactly 30 it marks every scene object as done.
     */
    private int bossTimer;

    private static int animTick;

    public static Image cursorSprite;

    private boolean mapReady;

    private int elapsed;
    private static int bonusTimer;

    /**
     * When set, the player is clamped inside the view instead of the camera following. Load step 1
     * clears it.
     */
    public static boolean cameraLocked;

    private int gemCount;

    private String[] bottomLabels;

    /**
     * While set, the inventory and shop use input only to dismiss the message.
     */
    private boolean hasMessage;

    /**
     * Step of the exit confirmation in state 16: 0 asks first, 1 asks again.
     */
    private int confirmChoice;

    private static boolean firstRun2 = true;

    /**
     * Set together with firstRun2 = false when the player confirms exit; both come after
     * saveProgress.
     */
    private boolean exitPending;

    /**
     * While set, state 6 shows the pending dialog and waits for the right soft key or tap to close
     * it.
     */
    private boolean actionRunning;

    private String[] credits;

    private String[] currentSpeakers;

    /**
     * While set, the main play logic in state 6 is skipped.
     */
    private boolean actionPending;

    private boolean cutsceneActive;

    private boolean guardButton;

    private boolean active;
    private boolean pendingReturn;

    private boolean confirmed;
    /**
     * drawForeground and drawMenu are one-shot flags for the hints in stage 0 scenes 1 and 2; load
     * step 10 clears each one after its hint is queued.
     */
    private boolean drawForeground;

    private boolean drawMenu;

    /**
     * Reset to 0 whenever a shop list scrolls.
     */
    private int colCount;

    /**
     * Runs one update of the current state. Nothing follows the switch, so break and return both
     * end the call; a state whose action does not return can still apply several of its checks in
     * the same update.
     */
    private void updateState() {
        switch (gameState) {
            case 1:
                // Until the screen reports finished, all input goes to it and nothing else runs in
                // this state.
                if (currentScreen != null && !currentScreen.finished) {
                    currentScreen.handleInput();
                    return;
                }
                break;
            case 2:
                // Left soft key, select or a bottom-left tap sets the level to 10; right soft key
                // or a bottom-right tap sets it to 0. Either choice moves on to state 3 and loads
                // the menu images.
                if (keyStates[6] == 1 || keyStates[4] == 1 || isPointerInside(0, 280, 40, 40)) {
                    canSkip = true;
                    lives = (byte) 10;
                    gameState = 3;
                    loadMenuImages();
                    return;
                } else if (keyStates[5] == 1 || isPointerInside(200, 280, 40, 40)) {
                    canSkip = false;
                    lives = (byte) 0;
                    gameState = 3;
                    loadMenuImages();
                    return;
                }
                break;
            case 3:
                // Input is ignored until animFrame2 reaches 75.
                if (animFrame2 < 75) {
                    return;
                }
                for (int keyIdx = 0; keyIdx < 14; keyIdx++) {
                    // Any key or a tap anywhere on the 240 by 320 screen ends the splash. The tap
                    // test does not depend on keyIdx, so a tap matches on every pass of the loop.
                    if (keyStates[keyIdx] == 1 || isPointerInside(0, 0, 240, 320)) {

                        releaseSoundSlot(0);

                        gameState = 5;
                        soundOn = true;
                        animStep = 0;
                        loadMenuImages();
                        // Dropping the splash images lets their memory be reclaimed before the
                        // main menu runs.
                        this.blockImage = null;
                        this.buttonImage = null;
                        this.backImage2 = null;
                        for (int idx = 0; idx < this.animFrames.length; idx++) {
                            this.animFrames[idx] = null;
                        }
                    }
                }
                return;
            case 4:
                for (int kIdx = 0; kIdx < 14; kIdx++) {
                    if (keyStates[kIdx] == 1) {
                        gameState = 5;
                        soundOn = true;
                        animStep = 0;
                    }
                }
                return;
            case 5:
                // Button size comes from the menu strip: each entry is the strip's height divided
                // by the row count. For example, a 100 by 140 strip with 7 rows gives 20-pixel
                // entries, buttons of 120 by 28 at x = 60, and menuBtnY = (320 - 196) / 2 = 62.
                int imgW = this.cachedImages[0].getWidth();
                int imgH = this.cachedImages[0].getHeight() / this.counters.length;

                int menuBtnW = imgW + 20;
                int menuBtnH = imgH + 8;
                int menuBtnX = (240 - menuBtnW) / 2;
                // Centering uses rows of menuBtnH without the 2-pixel spacing, while the tap rows
                // below do include it. With the numbers above, row 0 starts at y 62, row 1 at 92
                // and row 6 at 242.
                int menuBtnY = (320 - counters.length * menuBtnH) / 2;
                int menuBtnSpacing = 2;

                // Taps are checked before keys and do not return, so a key press in the same
                // update is still handled afterwards.
                if (isPointerInside(menuBtnX, menuBtnY + 0 * menuBtnH, menuBtnW, menuBtnH)) {
                    resetGame();
                } else if (isPointerInside(menuBtnX, menuBtnY + 1 * (menuBtnH + menuBtnSpacing), menuBtnW, menuBtnH)) {
                    restoreSavedGame();
                } else if (isPointerInside(menuBtnX, menuBtnY + 2 * (menuBtnH + menuBtnSpacing), menuBtnW, menuBtnH)) {
                    gameState = 12;
                } else if (isPointerInside(menuBtnX, menuBtnY + 3 * (menuBtnH + menuBtnSpacing), menuBtnW, menuBtnH)) {
                    difficulty = 0;
                    // The tapped row 3 resets the scroll and gives the page a list made from an
                    // empty string; the key path for row 3 below leaves activeMenu and difficulty
                    // as they were.
                    this.activeMenu = wrapText("", 200);
                    gameState = 13;
                    animStep = 0;
                } else if (isPointerInside(menuBtnX, menuBtnY + 4 * (menuBtnH + menuBtnSpacing), menuBtnW, menuBtnH)) {
                    difficulty = 0;
                    this.activeMenu = wrapText(helpText, 180);
                    gameState = 14;
                    animStep = 0;
                } else if (isPointerInside(menuBtnX, menuBtnY + 5 * (menuBtnH + menuBtnSpacing), menuBtnW, menuBtnH)) {
                    difficulty = 0;
                    this.activeMenu = wrapText(aboutText, 180);
                    gameState = 15;
                    animStep = 0;
                } else if (isPointerInside(menuBtnX, menuBtnY + 6 * (menuBtnH + menuBtnSpacing), menuBtnW, menuBtnH)) {
                    gameState = 16;
                }

                // Up and down wrap, so pressing up on row 0 selects the last row.
                if (keyStates[0] == 1) {
                    if (this.menuCursor > 0) {
                        this.menuCursor--;
                    } else {
                        this.menuCursor = this.counters.length - 1;
                    }
                }
                if (keyStates[1] == 1) {
                    if (this.menuCursor < this.counters.length - 1) {
                        this.menuCursor++;
                    } else {
                        this.menuCursor = 0;
                    }
                }
                // Select runs the same action as tapping the row under the cursor; a cursor value
                // outside 0 to 6 does nothing.
                if (keyStates[4] == 1) {
                    switch (this.menuCursor) {
                        case 0:
                            resetGame();
                            return;
                        case 1:
                            restoreSavedGame();
                            return;
                        case 2:
                            gameState = 12;
                            return;
                        case 3:
                            gameState = 13;
                            animStep = 0;
                            return;
                        case 4:
                            difficulty = (byte) 0;
                            this.activeMenu = wrapText(this.helpText, 180);
                            gameState = 14;
                            animStep = 0;
                            return;
                        case 5:
                            difficulty = (byte) 0;
                            this.activeMenu = wrapText(this.aboutText, 180);
                            gameState = 15;
                            animStep = 0;
                            return;
                        case 6:
                            gameState = 16;
                            return;
                        default:
                            return;
                    }
                }
                break;
            case 6:
                // The loading images are no longer needed once play starts, so they are dropped on
                // every update spent in this state.
                if (cloudImage != null) {
                    cloudImage = null;
                }
                if (loadingImage2 != null) {
                    loadingImage2 = null;
                }
                // The opening wait in the first scene: select or any tap resets the player, opens
                // the pending dialog and ends the wait. Until then the rest of this state does not
                // run.
                if (creditsMode && subStage == 0) {
                    gemCount = 2;
                    if (keyStates[4] <= 0 && !isPointerInside(0, 0, 240, 320)) {
                        break;
                    }
                    player.setState(0);
                    actionRunning = true;
                    animStep = 0;
                    creditsMode = false;
                    return;
                }
                // The dialog stays on screen, painted at once on every update, until the right
                // soft key or a bottom-right tap closes it; if the boss is already down, the stage
                // then finishes.
                if (actionRunning) {
                    paintNow();
                    if (keyStates[5] != 1 && !isPointerInside(200, 280, 40, 40)) {
                        break;
                    }
                    actionRunning = false;
                    confirmed = false;
                    if (bossSpawned) {
                        finishBossStage();
                        return;
                    }
                    break;
                }
                if (!actionPending) {
                    // Opening the shop saves progress first, then starts on tab 0 at the top of
                    // its list with input cleared.
                    if (keyStates[6] == 1 || isPointerInside(0, 280, 40, 40)) {
                        flashing = true;
                        active2 = true;
                        gameState = 8;
                        saveProgress();
                        difficulty = 0;
                        scrollOffset = 0;
                        lives2 = 0;
                        activeMenu = defaultTexts;
                        clearInput();
                    }
                    // Opening the inventory rebuilds every row label so the counts are current.
                    if (keyStates[5] == 1 || isPointerInside(200, 280, 40, 40)) {
                        gameState = 7;
                        bottomLabels = null;
                        difficulty = 0;
                        cursorIndex = 0;
                        activeMenu = itemLabels;
                        for (int i = 0; i < itemLabels.length; i++) {
                            itemLabels[i] = new StringBuffer().append(Hero.itemNames[itemCounts2[i]]).append("X ")
                                    .append(Hero.itemCounts[itemCounts2[i]]).toString();
                        }
                        clearInput();
                    }
                    // mark defeated enemies of the current scene as gone
                    for (int i = 0; i < enemies.length; i++) {
                        // Only dead enemies of types 1 to 10 and 31 to 32 are recorded here. As a
                        // side effect, objectData and objectPositions now point at the current
                        // scene's tables.
                        if (enemies[i] != null && enemies[i].dead
                                && (enemies[i].type > 0 && enemies[i].type < 11
                                        || enemies[i].type >= 31 && enemies[i].type <= 32)) {
                            // flat scene index over all stages
                            int sceneIndex = 0;
                            // For example, stage 2 with subStage 3 gives index 3 + 9 = 12.
                            if (stage == 0) {
                                sceneIndex = subStage;
                            } else if (stage == 1) {
                                sceneIndex = subStage + 4;
                            } else if (stage == 2) {
                                sceneIndex = subStage + 9;
                            } else if (stage == 3) {
                                sceneIndex = subStage + 15;
                            }
                            objectData = SceneObjectData.objects[sceneIndex];
                            objectPositions = ScenePositionData.positions[sceneIndex];
                            objectData[enemies[i].getIndex()][11] = 1;
                            enemies[i] = null;
                        }
                    }
                    // The ending dialog starts only in the last scene of each stage: subStage 3
                    // for stage 0, 4 for stage 1, and 5 for stages 2 and 3.
                    if (allEnemiesCleared()) {
                        switch (stage) {
                            case 0:
                                if (subStage == 3) {
                                    startStageEndDialog();
                                    credits = battleDialogs[0];
                                    currentSpeakers = dialogSpeakers[0];
                                }
                                break;
                            case 1:
                                if (subStage == 4) {
                                    startStageEndDialog();
                                    credits = battleDialogs[1];
                                    currentSpeakers = dialogSpeakers[1];
                                }
                                break;
                            case 2:
                                if (subStage == 5) {
                                    startStageEndDialog();
                                    credits = battleDialogs[2];
                                    currentSpeakers = dialogSpeakers[2];
                                }
                                break;
                            case 3:
                                if (subStage == 5) {
                                    startStageEndDialog();
                                    credits = battleDialogs[3];
                                    currentSpeakers = dialogSpeakers[3];
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    for (int i = 0; i < enemies.length; i++) {
                        // Every dead enemy still in the array is removed here, whatever its type;
                        // types 11 to 14 first set bossSpawned and select that stage's boss
                        // dialog.
                        if (enemies[i] != null && enemies[i].dead) {
                            if (enemies[i].type >= 11 && enemies[i].type <= 14) {
                                bossSpawned = true;
                                switch (stage) {
                                    case 0:
                                        if (subStage == itemIds[0]) {
                                            credits = bossDialogs[0];
                                            currentSpeakers = bossSpeakers[0];
                                        }
                                        break;
                                    case 1:
                                        if (subStage == 4) {
                                            credits = bossDialogs[1];
                                            currentSpeakers = bossSpeakers[1];
                                        }
                                        break;
                                    case 2:
                                        if (subStage == 5) {
                                            credits = bossDialogs[2];
                                            currentSpeakers = bossSpeakers[2];
                                        }
                                        break;
                                    case 3:
                                        if (subStage == 5) {
                                            credits = bossDialogs[3];
                                            currentSpeakers = bossSpeakers[3];
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            enemies[i] = null;
                        }
                    }
                    if (bossSpawned) {
                        // the boss is down: finish off the remaining minions
                        for (int i = 0; i < enemies.length; i++) {
                            // Living minions of types 1 to 9 get their hp set to 0 so the enemy
                            // update handles their death.
                            if (enemies[i] != null && !enemies[i].dead && enemies[i].hp > 0 && enemies[i].type > 0
                                    && enemies[i].type <= 9) {
                                enemies[i].hp = 0;
                            }
                        }
                        // The check is for exactly 30, so the objects are marked once, 30 updates
                        // after the boss dies.
                        bossTimer++;
                        if (bossTimer == 30) {
                            for (int i = 0; i < objectData.length; i++) {
                                if (objectData[i][11] == 0) {
                                    objectData[i][11] = 1;
                                }
                            }
                        }
                    } else {
                        // New enemies appear only while no boss has died in this scene.
                        updateSpawns(stage, subStage);
                    }
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i] != null) {
                            enemies[i].update();
                        }
                    }
                    for (int i = 0; i < effects2.length; i++) {
                        if (effects2[i] != null) {
                            effects2[i].update();
                        }
                    }
                    updateSceneEvents(stage, subStage);
                    // While the tutorial is up, the player does not move; select or a tap begins
                    // closing it, and clearing keyStates[4] keeps the same press from acting again
                    // later in this update.
                    if (paused && TutorialScreen.shown) {
                        if ((keyStates[4] == 1 || isPointerInside(0, 0, 240, 320)) && TutorialScreen.canClose) {
                            keyStates[4] = 0;
                            TutorialScreen.closing = true;
                        }
                    } else {
                        player.update();
                    }
                    // keep the camera following the player
                    if (cameraLocked) {
                        // Locked mode keeps the player at least 20 pixels inside the view
                        // horizontally; with cameraX = 100, player.x stays between 120 and 320.
                        // Passing the lower margin instead drags the camera down with the player.
                        if (player.x > cameraX + 240 - 20) {
                            player.x = cameraX + 240 - 20;
                        } else if (player.x < cameraX + 20) {
                            player.x = cameraX + 20;
                        }
                        if (player.y - brightness > cameraY2 + 320 - 10) {
                            player.y = cameraY2 + 320 - 10 + brightness;
                            cameraY2 = player.y - brightness;
                        } else if (player.y < cameraY2 + 10 - brightness) {
                            player.y = cameraY2 + 10 - brightness;
                        }
                    } else if (paused && TutorialScreen.lockCamera) {
                        // During a tutorial that locks the camera, x is clamped the same way, and
                        // y still follows the player within the map's vertical limits.
                        if (player.x > cameraX + 240 - 20) {
                            player.x = cameraX + 240 - 20;
                        } else if (player.x < cameraX + 20) {
                            player.x = cameraX + 20;
                        }
                        if (brightness > 0) {
                            cameraY2 = player.y - brightness;
                        }
                        if (cameraY2 < 4) {
                            cameraY2 = 4;
                        } else if (cameraY2 > TileMap.rows * TileMap.tileHeight - 320 - 4) {
                            cameraY2 = TileMap.rows * TileMap.tileHeight - 320 - 4;
                        }
                    } else {
                        // Free scroll keeps a 90-pixel lead on the side the player faces. With
                        // cameraX = 0, player.x = 200 and facing right, 290 > 240, so cameraX
                        // becomes 50 and the player sits 90 pixels from the right edge. The
                        // parallax layers shift 4 pixels per update unless the camera is already
                        // at the map's edge.
                        if (player.x + 90 > cameraX + 240 && player.facingRight) {
                            if (cameraX < TileMap.columns * TileMap.tileWidth - 240) {
                                TileMap.farLayerX -= 4;
                                TileMap.nearLayerX -= 4;
                            }
                            cameraX += player.x + 90 - cameraX - 240;
                        } else if (player.x - 90 < cameraX && !player.facingRight) {
                            if (cameraX > 0) {
                                TileMap.farLayerX += 4;
                                TileMap.nearLayerX += 4;
                            }
                            cameraX -= cameraX + 90 - player.x;
                        }
                        if (brightness > 0) {
                            cameraY2 = player.y - brightness;
                        }
                        // The clamps run after the follow step, so the view never shows past the
                        // map's left or right edge, or within 4 pixels of its top or bottom.
                        if (cameraX < 0) {
                            cameraX = 0;
                        }
                        if (cameraX >= TileMap.columns * TileMap.tileWidth - 240) {
                            cameraX = TileMap.columns * TileMap.tileWidth - 240;
                        }
                        if (cameraY2 < 4) {
                            cameraY2 = 4;
                        } else if (cameraY2 > TileMap.rows * TileMap.tileHeight - 320 - 4) {
                            cameraY2 = TileMap.rows * TileMap.tileHeight - 320 - 4;
                        }
                    }
                    if (player.x <= 10) {
                        player.x = 10;
                    }
                    // scene exits: index 4 active flag, 0/1 position, 2/3 target scene, 5/6 entry point, 7 exit id
                    for (int i = 0; i < sceneExits[stage][subStage].length; i++) {
                        if (sceneExits[stage][subStage][i][4] == 1) {
                            if (isPlayerNear(sceneExits[stage][subStage][i][0], sceneExits[stage][subStage][i][1])) {
                                // While the latch is set, standing on an exit ends this update
                                // before the bounds and death checks below.
                                if (redrawNeeded) {
                                    return;
                                }
                                redrawNeeded = true;
                                int exitId = sceneExits[stage][subStage][i][7];
                                player.x = sceneExits[stage][subStage][i][5];
                                player.y = sceneExits[stage][subStage][i][6];
                                // The old indices are kept because stage changes before subStage
                                // is read from the same exit row.
                                int oldStage = stage;
                                int oldSubStage = subStage;
                                stage = sceneExits[oldStage][oldSubStage][i][2];
                                subStage = sceneExits[oldStage][oldSubStage][i][3];
                                for (int k = 0; k < sceneExits[stage][subStage].length; k++) {
                                    if (exitId == sceneExits[stage][subStage][k][7]) {
                                        sceneX[0] = sceneExits[stage][subStage][k][0];
                                        sceneX[1] = sceneExits[stage][subStage][k][1];
                                    }
                                }
                                clearScene();
                                Enemy.clearAll();
                                gameState = 19;
                                return;
                            }
                            // The latch is released only after the player leaves the arrival
                            // point. The check runs once for each active exit.
                            if (!isPlayerNear(sceneX[0], sceneX[1])) {
                                redrawNeeded = false;
                            }
                        }
                    }
                    if (player.y <= 10) {
                        player.y = 10;
                    } else if (player.y >= TileMap.rows * TileMap.tileHeight - 10) {
                        player.y = TileMap.rows * TileMap.tileHeight - 10;
                    }
                    // Death leads to the continue screen while the player has lives left, and
                    // otherwise straight to game over.
                    if (player != null && player.isDead()) {
                        if (player.lives > 0) {
                            gameState = 26;
                            break;
                        }
                        gameState = 23;
                    }
                    return;
                }
                break;
            case 7:
                if (hasMessage) {
                    if (keyStates[4] == 1 || isPointerInside(0, 0, 240, 320)) {
                        hasMessage = false;
                    }
                    return;
                }
                // The right soft key returns to play, but the remaining checks still run in this
                // update.
                if (keyStates[5] == 1 || isPointerInside(200, 280, 40, 40)) {
                    gameState = 6;
                    clearInput();
                }
                if (keyStates[1] == 1) {
                    // Down moves the cursor to the next row and scrolls only while rows remain
                    // below the visible window; up does the reverse.
                    if (difficulty < activeMenu.length - visibleLines) {
                        difficulty++;
                    }
                    if (cursorIndex < activeMenu.length - 1) {
                        cursorIndex++;
                    }
                }
                if (keyStates[0] == 1) {
                    if (cursorIndex > 0) {
                        cursorIndex--;
                    }
                    if (difficulty > 0) {
                        difficulty--;
                    }
                }
                // An item is used on select, the left soft key or a bottom-left tap, only if the
                // row's item count is above 0 and the player is not busy. The count drops after
                // useItem, and the row label and message then update.
                if (keyStates[4] != 1 && keyStates[6] != 1 && !isPointerInside(0, 280, 40, 40)
                        || Hero.itemCounts[itemIds2[cursorIndex]] <= 0 || player.busy) {
                    break;
                }
                player.useItem(itemIds2[cursorIndex], 1);
                Hero.itemCounts[itemIds2[cursorIndex]]--;
                itemLabels[cursorIndex] = new StringBuffer().append(Hero.itemNames[itemIds2[cursorIndex]]).append("X ")
                        .append(Hero.itemCounts[itemIds2[cursorIndex]]).toString();
                showMessage(itemActions[cursorIndex]);
                return;
            case 8:
                // Keys are cleared while the message is showing, so the dismissing press does not
                // also act on the shop.
                if (hasMessage) {
                    if (keyStates[4] == 1 || isPointerInside(0, 0, 240, 320)) {
                        hasMessage = false;
                    }
                    clearKeyStates();
                    return;
                }
                // shop tabs; their hit boxes depend on the open tab
                if (lives2 != 0 && lives2 != 1) {
                    if (lives2 == 2) {
                        if (isPointerInside(20, 10, 43, 28)) {
                            lives2 = 0;
                            onShopTabChanged();
                        } else if (isPointerInside(63, 10, 43, 28)) {
                            lives2 = 1;
                            onShopTabChanged();
                        } else if (isPointerInside(176, 10, 43, 28)) {
                            lives2 = 3;
                            onShopTabChanged();
                        }
                    } else if (lives2 == 3) {
                        if (isPointerInside(20, 10, 43, 28)) {
                            lives2 = 0;
                            onShopTabChanged();
                        } else if (isPointerInside(63, 10, 43, 28)) {
                            lives2 = 1;
                            onShopTabChanged();
                        } else if (isPointerInside(106, 10, 43, 28)) {
                            lives2 = 2;
                            onShopTabChanged();
                        }
                    }
                } else if (isPointerInside(20, 10, 43, 28)) {
                    lives2 = 0;
                    onShopTabChanged();
                } else if (isPointerInside(90, 10, 43, 28)) {
                    lives2 = 1;
                    onShopTabChanged();
                } else if (isPointerInside(133, 10, 43, 28)) {
                    lives2 = 2;
                    onShopTabChanged();
                } else if (isPointerInside(176, 10, 43, 28)) {
                    lives2 = 3;
                    onShopTabChanged();
                }
                // Leaving the shop returns to play and clears flashing, so the text pages then go
                // back to the main menu.
                if (keyStates[5] == 1 || isPointerInside(200, 280, 40, 40)) {
                    flashing = false;
                    gameState = 6;
                    clearInput();
                }
                // Left and right wrap through tabs 0 to 3. Tabs 0 and 2 reset the scroll and swap
                // in their list, tab 3 resets only the selected row, and tab 1 keeps everything.
                if (keyStates[2] == 1) {
                    if (lives2 > 0) {
                        lives2--;
                    } else {
                        lives2 = 3;
                    }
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
                if (keyStates[3] == 1) {
                    if (lives2 < 3) {
                        lives2++;
                    } else {
                        lives2 = 0;
                    }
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
                switch (lives2) {
                    case 0:
                        if (keyStates[0] == 1) {
                            if (difficulty > 0) {
                                difficulty--;
                            }
                            if (scrollOffset > 0) {
                                scrollOffset--;
                            }
                            colCount = 0;
                        } else if (keyStates[1] == 1) {
                            colCount = 0;
                            if (difficulty < activeMenu.length - visibleLines) {
                                difficulty++;
                            }
                            if (scrollOffset < activeMenu.length - 1) {
                                scrollOffset++;
                            }
                        }
                        // A purchase needs select or the left soft key; taps do not buy here.
                        if (keyStates[4] != 1 && keyStates[6] != 1 || scrollOffset < 0) {
                            return;
                        }
                        // Buying one of an item needs gold at least equal to its price and a count
                        // below its maximum. The row label is rebuilt only when the row is not the
                        // last entry of itemLabels, and the message includes the price paid.
                        if (player.gold >= Hero.itemPrices[itemIds2[scrollOffset]]
                                && Hero.itemCounts[itemIds2[scrollOffset]] < Hero.itemMaxCounts[itemIds2[scrollOffset]]) {
                            player.addItem(itemIds2[scrollOffset], 1);
                            if (scrollOffset < itemLabels.length - 1) {
                                itemLabels[scrollOffset] = new StringBuffer()
                                        .append(Hero.itemNames[itemIds2[scrollOffset]]).append("X ")
                                        .append(Hero.itemCounts[itemIds2[scrollOffset]]).toString();
                            }
                            player.gold -= Hero.itemPrices[itemIds2[scrollOffset]];
                            showMessage(new StringBuffer().append("\u8d2d\u4e70\u6210\u529f\n\u5df2\u6263\u9664")
                                    .append(Hero.itemPrices[itemIds2[scrollOffset]]).append("\u91d1\u5e01").toString());
                            return;
                        }
                        showMessage("\u60a8\u7684\u91d1\u5e01\u4e0d\u8db3!");
                        return;
                    case 1:
                        // Tab 1 takes no list input.
                        return;
                    case 2: {
                        if (keyStates[0] == 1) {
                            if (difficulty > 0) {
                                difficulty--;
                            }
                            if (scrollOffset > 0) {
                                scrollOffset--;
                            }
                            colCount = 0;
                        } else if (keyStates[1] == 1) {
                            colCount = 0;
                            if (difficulty < activeMenu.length - visibleLines) {
                                difficulty++;
                            }
                            if (scrollOffset < activeMenu.length - 1) {
                                scrollOffset++;
                            }
                        }
                        if (keyStates[4] != 1 && keyStates[6] != 1 || scrollOffset < 0) {
                            return;
                        }
                        if (player.gold >= itemCounts[scrollOffset]) {
                            // each entry buys one more level of item 0
                            int amount = 0;
                            // The amount is the row number plus one for rows 0 to 4, and 0 for any
                            // other row. For example, row 2 costs itemCounts[2] and adds 3 to item
                            // 0 only if the new count stays within itemMaxCounts[0].
                            if (scrollOffset == 0) {
                                amount = 1;
                            } else if (scrollOffset == 1) {
                                amount = 2;
                            } else if (scrollOffset == 2) {
                                amount = 3;
                            } else if (scrollOffset == 3) {
                                amount = 4;
                            } else if (scrollOffset == 4) {
                                amount = 5;
                            }
                            // Gold is checked and deducted for this row, and the amount is added
                            // to item 0 only when the new total fits the maximum; otherwise a
                            // message is shown and nothing is spent.
                            if (Hero.itemCounts[0] + amount <= Hero.itemMaxCounts[0]) {
                                player.gold -= itemCounts[scrollOffset];
                                player.addItem(0, amount);
                                showMessage(new StringBuffer().append("\u8d2d\u4e70\u6210\u529f\n\u5df2\u6263\u9664")
                                        .append(itemCounts[scrollOffset]).append("\u91d1\u5e01").toString());
                                return;
                            }
                            if (Hero.itemCounts[0] + amount >= Hero.itemMaxCounts[0]) {
                                showMessage("\u5df2\u8d85\u51fa\u6700\u9ad8\u5f3a\u5316\u7b49\u7ea7\uff0c\u4e0d\u80fd\u8d2d\u4e70");
                                return;
                            }
                            showMessage("\u4e0d\u80fd\u8d2d\u4e70!");
                            return;
                        }
                        showMessage("\u60a8\u7684\u91d1\u5e01\u4e0d\u8db3!");
                        return;
                    }
                    case 3:
                        updateUpgradeTab();
                        break;
                    default:
                        break;
                }
                return;
            case 10:
                // Either soft key leaves state 10 for the shop, and state 11 for play.
                if (keyStates[5] != 1 && keyStates[6] != 1) {
                    break;
                }
                active2 = true;
                flashing = true;
                gameState = 8;
                return;
            case 11:
                if (keyStates[5] != 1 && keyStates[6] != 1) {
                    break;
                }
                gameState = 6;
                return;
            case 12:
                // The right soft key or a bottom-right tap returns to the menu. The left soft key
                // or a bottom-left tap makes a platform request through M.instance; any exception
                // is printed, and progress is still saved before exit is flagged.
                if (keyStates[5] != 1 && !isPointerInside(180, 280, 60, 40)) {
                    if (keyStates[6] != 1 && !isPointerInside(0, 280, 60, 40)) {
                        break;
                    }
                    try {
                        M.instance.platformRequest("http://games.example/more");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    saveProgress();
                    firstRun2 = false;
                    exitPending = true;
                    return;
                }
                gameState = 5;
                return;
            case 13:
            case 27:
                // Back returns to the shop when it was opened from play, and to the main menu
                // otherwise; opening the shop from here saves progress.
                if (keyStates[5] == 1 || isPointerInside(200, 280, 40, 40)) {
                    if (flashing) {
                        active2 = true;
                        gameState = 8;
                        saveProgress();
                    } else {
                        gameState = 5;
                    }
                }
                // Left lowers the level by one, not below 0. Right raises it by one up to 10 and
                // also sets canSkip; reaching 0 here does not clear canSkip.
                if (keyStates[2] == 1) {
                    if (lives > 0) {
                        lives--;
                    }
                    if (lives <= 0) {
                        lives = 0;
                        return;
                    }
                    break;
                }
                if (keyStates[3] == 1 && lives < 10) {
                    lives++;
                    canSkip = true;
                    return;
                }
                break;
            case 14:
            case 15:
            case 28:
                // These pages scroll one line per update while the key value is above 0, and stop
                // at the top or at the last full window.
                if (keyStates[0] > 0) {
                    if (difficulty > 0) {
                        difficulty--;
                        return;
                    }
                    break;
                }
                if (keyStates[1] > 0) {
                    if (difficulty < activeMenu.length - visibleLines) {
                        difficulty++;
                        return;
                    }
                    break;
                }
                if (keyStates[5] != 1 && !isPointerInside(200, 280, 40, 40)) {
                    break;
                }
                // Leaving a page resets animStep and clears input, then goes back to the shop or
                // the main menu depending on flashing.
                animStep = 0;
                if (flashing) {
                    active2 = true;
                    gameState = 8;
                } else {
                    gameState = 5;
                }
                clearInput();
                return;
            case 16:
                // Exit takes two confirmations. On the first step the left soft key returns to the
                // menu and the right soft key moves to step 1. On step 1 the right soft key saves
                // and flags exit, and the left soft key also makes the platform request first.
                if (confirmChoice == 0) {
                    if (keyStates[6] != 1 && !isPointerInside(0, 280, 60, 40)) {
                        if (keyStates[5] != 1 && !isPointerInside(180, 280, 60, 40)) {
                            break;
                        }
                        confirmChoice = 1;
                        clearInput();
                        return;
                    }
                    gameState = 5;
                    return;
                }
                if (confirmChoice == 1) {
                    if (keyStates[5] != 1 && !isPointerInside(180, 280, 60, 40)) {
                        if (keyStates[6] != 1 && !isPointerInside(0, 280, 60, 40)) {
                            break;
                        }
                        try {
                            M.instance.platformRequest("http://games.example/more");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        saveProgress();
                        firstRun2 = false;
                        exitPending = true;
                        return;
                    }
                    saveProgress();
                    firstRun2 = false;
                    exitPending = true;
                    return;
                }
                break;
            case 17:
                // The left soft key or a bottom-left tap saves, frees the scene and returns to the
                // menu; the right soft key or a bottom-right tap goes back to the shop.
                if (keyStates[6] != 1 && !isPointerInside(0, 280, 60, 40)) {
                    if (keyStates[5] != 1 && !isPointerInside(180, 280, 60, 40)) {
                        break;
                    }
                    gameState = 8;
                    clearInput();
                    return;
                }
                saveProgress();
                releaseResources();
                loadMenuImages();
                soundOn = true;
                flashing = false;
                animStep = 0;
                selectedIndex = -1;
                gameState = 5;
                return;
            case 18:
                // loading a scene step by step, one step per frame
                if (player != null) {
                    player.updateAnimation();
                }
                frameCounter++;
                switch (frameCounter) {
                    case 1: {
                        // Step 1 frees the old scene and turns the scene's five counts into
                        // running bounds. For example, the row {3, 1, 10, 40, 10} gives 3, 4, 14,
                        // 54 and 64, so each buffer is recreated with 65 entries.
                        releaseResources();
                        cameraLocked = false;
                        int sceneIndex = 0;
                        if (stage == 0) {
                            sceneIndex = subStage;
                        } else if (stage == 1) {
                            sceneIndex = subStage + 4;
                        } else if (stage == 2) {
                            sceneIndex = subStage + 9;
                        } else if (stage == 3) {
                            sceneIndex = subStage + 15;
                        }
                        layer0Bound = layerTable[sceneIndex][0];
                        layer1Bound = layerTable[sceneIndex][1] + layer0Bound;
                        layer2Bound = layerTable[sceneIndex][2] + layer1Bound;
                        enemyCount = layerTable[sceneIndex][3] + layer2Bound;
                        columnBuffer = new int[limitE = (enemyEnd = layerTable[sceneIndex][4] + enemyCount) + 1];
                        layerData1 = new int[limitE];
                        layerData2 = new int[limitE];
                        break;
                    }
                    case 2:
                        // Step 2 loads the HUD images. Static or null-checked slots are loaded
                        // once; the others are loaded again on every scene load.
                        for (int i = 0; i < commandNumImages.length; i++) {
                            if (commandNumImages[i] == null) {
                                commandNumImages[i] = loadImage(new StringBuffer().append("/comNum").append(i)
                                        .append(".png").toString());
                            }
                        }
                        coinIcon = loadImage("/money.png");
                        arrowImage = loadImage("/number.png");
                        if (fontImage == null) {
                            fontImage = loadPackedImage("/soul0.png");
                        }
                        if (hudImage == null) {
                            hudImage = loadPackedImage("/soul1.png");
                        }
                        groundImage = loadImage("/herostate.png");
                        barLeftImage = loadImage("/hp.png");
                        iconImage = loadImage("/mp.png");
                        avatarImage = loadImage("/mpani.png");
                        animData = SpriteSheet.load("/mpani.dat");
                        animPlayer = new AnimationPlayer(animData);
                        for (int i = 0; i < effectFrames.length; i++) {
                            effectFrames[i] = loadImage(new StringBuffer().append("skillicon").append(i)
                                    .append(".png").toString());
                        }
                        if (cursorImage == null) {
                            cursorImage = loadImage("/skilliconsel.png");
                        }
                        for (int i = 0; i < markerImages.length; i++) {
                            if (markerImages[i] == null) {
                                markerImages[i] = loadImage(new StringBuffer().append("skillnum_").append(i)
                                        .append(".png").toString());
                            }
                        }
                        if (frameImage == null) {
                            frameImage = loadImage("/frame.png");
                        }
                        if (borderImage == null) {
                            borderImage = loadImage("/world.png");
                        }
                        for (int i = 0; i < bloodBoxImages.length; i++) {
                            if (bloodBoxImages[i] == null) {
                                bloodBoxImages[i] = loadImage(new StringBuffer().append("/bloodbox").append(i)
                                        .append(".png").toString());
                            }
                        }
                        break;
                    case 3:
                        // Step 3 selects the stage's dialog and speakers and wraps its text; stage
                        // 4 keeps whatever was set before.
                        if (stage != 4) {
                            credits = dialogTexts[stage];
                            currentSpeakers = speakerNames[stage];
                            lines = wrapText(buttonLabels[stage], 200);
                        }
                        break;
                    case 4:
                        try {
                            // Step 4 loads the map file named from stage and subStage; stage 1
                            // scene 2 reads /map1_2.bin. An exception is printed, and
                            // refreshLoading still runs.
                            if (selectedIndex != stage) {
                                bgImage = loadPackedImage(new StringBuffer().append("/map").append(stage).toString());
                            }
                            repaint();
                            TileMap.setViewSize(240, 320);
                            TileMap.reset();
                            TileMap.load(new StringBuffer().append("/map").append(stage).append("_").append(subStage)
                                    .append(".bin").toString(), true);
                            if (stage == 3) {
                                // Stage 3 sets countLeft and boatX by scene: 2 for scenes 0 to 2,
                                // 3 with one more position for scenes 3 and 4, and 1 otherwise.
                                if (subStage >= 0 && subStage <= 2) {
                                    countLeft = 2;
                                    boatX = new short[]{67, 339, 595, 867, 1042, 1362, 1618};
                                } else if (subStage >= 3 && subStage <= 4) {
                                    countLeft = 3;
                                    boatX = new short[]{67, 339, 595, 867, 1042, 1362, 1618, 1858};
                                } else {
                                    countLeft = 1;
                                    boatX = new short[]{67, 339, 595, 867, 1042, 1362, 1618};
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        refreshLoading();
                        break;
                    case 5:
                        // Step 5 paints and returns itself, which matches the paint at the end of
                        // the case.
                        if (stage == 4 && wanImage == null) {
                            wanImage = loadPackedImage("/wan");
                        }
                        paintNow();
                        return;
                    case 6:
                        if (audioPlayer == null) {
                            audioPlayer = new TutorialScreen();
                        }
                        // The fresh effects array drops any effects left from the previous scene
                        // before the scene's objects are spawned.
                        effects2 = new Boss[30];
                        spawnSceneObjects(stage, subStage);
                        break;
                    case 7:
                    case 8:
                        break;
                    case 9:
                        if (cursorSprite == null) {
                            cursorSprite = loadImage("/shadow.png");
                        }
                        break;
                    case 10:
                        // Step 10 resets the camera to the map origin, sets up the HUD and play
                        // flags, and queues a one-shot hint for stage 0 scenes 1 and 2. Each hint
                        // opens the dialog and returns the player to its default state.
                        introDone = true;
                        flashing = false;
                        scrollOffset2 = 280;
                        actionPending = true;
                        scrolling = true;
                        cursorX = 0;
                        initHud();
                        cameraX = 0;
                        cameraY2 = 0;
                        active = true;
                        pendingReturn = true;
                        elapsed = 0;
                        if (drawForeground && stage == 0 && subStage == 1) {
                            credits = new String[]{"\u4e00\u65e6\u6ee1\u8db3\u53d8\u8eab\uff0c\u90a3\u4e48\u72ee\u9b42\u69fd\u4e0a\u5c31\u4f1a\u8f6c\u8d77\u72ee\u9b42\u5e7d\u706b\u3002"};
                            guardButton = true;
                            active = false;
                            actionPending = true;
                            actionRunning = true;
                            drawForeground = false;
                            player.state = ((Hero) player).defaultState;
                        }
                        if (drawMenu && stage == 0 && subStage == 2) {
                            credits = new String[]{"\u72ee\u9b42\u503c\u591a\u4e86\u4ee5\u540e\u4f1a\u50a8\u5b58\u5728\u4e0b\u9762\u7684\u5c0f\u72ee\u722a\u4e2d\uff0c\u4e00\u4e2a\u5c0f\u72ee\u722a\u76f8\u5f53\u4e8e\u4e00\u4e2a\u69fd\u7684\u72ee\u9b42\u503c\u3002"};
                            guardButton = true;
                            active = false;
                            actionPending = true;
                            actionRunning = true;
                            drawMenu = false;
                            player.state = ((Hero) player).defaultState;
                        }
                        mapReady = true;
                        break;
                    default:
                        // Any step past 10 switches to play, so a scene load takes eleven calls.
                        gameState = 6;
                        break;
                }
                paintNow();
                return;
            case 19:
                // Starting a load stops the player, shows a random level name and restarts the
                // step counter, so state 18 begins at step 1.
                player.setState(0);
                gameState = 18;
                refreshLoading();
                helpLines = wrapText(levelNames[RandomUtil.nextInt(0, levelNames.length - 1)], 200);
                frameCounter = 0;
                return;
            case 20:
                player.setState(0);
                if (introDone) {
                    introDone = false;
                }
                // The scene is finished and the state moves to 21, except after the last stage,
                // where the ending page (state 22) takes over.
                finishScene();
                gameState = 21;
                if (!actionPending) {
                    if (stage == 3) {
                        animStep = 0;
                        lines = wrapText(cutsceneTitle, 200);
                        gameState = 22;
                        soundOn = true;
                    } else {
                        // bonusTimer stays between 1 and 21: it is reset after passing 20 and then
                        // incremented, and animStep is reset only when both counters are above 20.
                        if (bonusTimer > 20) {
                            bonusTimer = 0;
                        }
                        if (++bonusTimer > 20 && animStep >= 20) {
                            animStep = 0;
                        }
                    }
                }
                // The right soft key clears the cutscene and action flags, so the play logic in
                // state 6 is no longer held back.
                if (keyStates[5] == 1) {
                    cutsceneActive = false;
                    actionPending = false;
                    return;
                }
                break;
            case 21:
                // Every stage resets the step counter here, but only stage 4 goes straight on to
                // loading with a new level name.
                switch (stage) {
                    case 0:
                    case 1:
                        frameCounter = 0;
                        break;
                    case 2:
                        frameCounter = 0;
                        if (mapReady) {
                            mapReady = false;
                        }
                        break;
                    case 3:
                        frameCounter = 0;
                        break;
                    case 4:
                        frameCounter = 0;
                        gameState = 18;
                        helpLines = wrapText(levelNames[RandomUtil.nextInt(0, levelNames.length - 1)], 200);
                        break;
                    default:
                        break;
                }
                return;
            case 22:
                // Once animStep2 reaches 30, any key returns to the main menu and frees the scene.
                if (animStep2 >= 30) {
                    soundOn = false;
                    for (int i = 0; i < 14; i++) {
                        if (keyStates[i] == 1) {
                            loadMenuImages();
                            gameState = 5;
                            releaseResources();
                        }
                    }
                    return;
                }
                break;
            case 23:
                // The game-over image is loaded on first use, and the player's motion is reset on
                // every update spent here; any key moves on to state 24 with the scene freed.
                if (gameOverImage == null) {
                    gameOverImage = loadPackedImage("/gameover");
                }
                for (int i = 0; i < 14; i++) {
                    if (keyStates[i] == 1) {
                        gameState = 24;
                        soundOn = true;
                        animStep = 0;
                        releaseResources();
                    }
                }
                player.resetMotion();
                return;
            case 24:
                if (gameOverImage == null) {
                    gameOverImage = loadPackedImage("/gameover");
                }
                break;
            case 25:
                // Returning to the menu frees the scene before saving, then resets the menu state.
                releaseResources();
                saveProgress();
                loadMenuImages();
                soundOn = true;
                flashing = false;
                animStep = 0;
                gameState = 5;
                return;
            case 26:
                // continue screen: revive the player or give up
                if (keyStates[6] != 1 && !isPointerInside(0, 280, 40, 40)) {
                    if (keyStates[5] != 1 && !isPointerInside(200, 280, 40, 40)) {
                        break;
                    }
                    gameState = 23;
                    return;
                }
                player.resetMotion();
                player.setState(0);
                player.busy = false;
                player.hurt = false;
                player.restoreHealth();
                player.state = ((Hero) player).defaultState;
                player.updateAnimation();
                player.restore(assetLoader);
                gameState = 6;
                clearInput();
                return;
            default:
                break;
        }
    }
}
