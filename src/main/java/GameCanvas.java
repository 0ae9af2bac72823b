/*
 * A MIDP Canvas that also runs as a Runnable and holds nearly all of a game's shared state: key
 * buffers, loaded images, menu, dialog, shop and result text, score and progress counters,
 * scrolling layers, per-level enemy wave tables and three equal-sized integer tables. Most fields
 * are static, so other classes can read them directly as GameCanvas members without going through
 * an object. The only method shown, getInstance, hands out the single stored canvas reference.
 */

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

/**
 * Implements Runnable alongside Canvas, so the same object both receives lcdui paint and key
 * callbacks and can serve as the body of gameThread.
 */
final class GameCanvas extends Canvas implements Runnable {


    /**
     * In state 1, input goes to this screen until its finished flag is set; when it is null or
     * finished, state 1 does nothing.
     */
    // 游戏主类
    // 负责游戏的菜单、界面绘制和状态切换。
    private SplashScreen currentScreen = null;


    /**
     * While set and TutorialScreen.typing is true, state 6 skips player.update and lets the select
     * key or a tap close the tutorial once TutorialScreen.textFinished allows it.
     */
    /**
     * True while the tutorial overlay holds the game; paint's second switch sets it for in-game
     * states and clears it, with a full player reset, in every other state.
     */
    static boolean paused = false;


    
    /**
     * Passed to player.restore when the player continues after death in state 26.
     */
    /**
     * Record store the player's items are reloaded from when the tutorial ends.
     */
    public static RecordStoreManager assetLoader;

    /**
     * Set to true on the transitions into the main menu, game over and the stage 3 ending, and
     * cleared in state 22 once animStep2 reaches 30.
     */
    /**
     * Cleared on every list-menu frame and when the game-over sequence reaches its last phase; set
     * back to true when state 24 returns to the menu.
     */
    public static boolean inputLocked;

    /**
     * Set to 0 on every new press and incremented by each advanceKeys call, so it counts ticks
     * since the last accepted press.
     */
    private static int ticksSincePress;

    /**
     * Slot of the most recent accepted press, or -1 after clearInput.
     */
    /**
     * Starts at -1 rather than 0.
     */
    private static int lastKey2 = -1;



    private static boolean keyHeld = false;

    private static long startTime = 0L;



    /**
     * One slot per key, 14 in all. Most states treat a value of exactly 1 as a press; the text
     * pages in states 14, 15 and 28 test for any value above 0. Index 0 and 1 move a cursor up and
     * down, 2 and 3 step left and right, 4 selects, 5 matches the bottom-right tap area and 6 the
     * bottom-left one.
     */
    /**
     * Per-key press states read by the input code; a value of 1 at index 0 moves up, at 1 moves
     * down, and at 4 or 6 confirms.
     */
    // Per-slot key state: 0 idle, 1 just pressed, 2 held, 3 repeated press, -1 released
    /**
     * One byte per input slot, 14 in all, shared by every screen through this static array.
     */
    public static byte[] keyStates = new byte[14];

    // State to apply on the next tick (for keys released in the same tick they were pressed)
    private static byte[] pendingKeyStates = new byte[14];

    private static boolean dirty = false;


    private static boolean running = true;

    /**
     * Selects the case run by updateState; most transitions also reset animStep or clear input so
     * the next state starts clean.
     */
    /**
     * Chooses which screen paint draws; paint itself moves it from 21 to 18 and from 24 to 5.
     */
    public static int gameState;


    /**
     * Load step counter for state 18. States 19 and 21 reset it to 0, and state 18 increments it
     * before switching, so the first step run is 1.
     */
    // 加载进度（0-10）
    private int loadStep;


    /**
     * Stage index 0 to 3 for play; stage 4 skips the stage dialog in load step 3 and loads its own
     * image in step 5. Together with subStage it selects rows of sceneExits and the flat scene
     * tables.
     */
    /**
     * Stage 0 with subStage at 0 is treated as the tutorial by paint's second switch.
     */
    public static int stage;


    /**
     * Compared with stage in load step 4, and the stage background is loaded only when they
     * differ. Setting it to -1 on the way back to the menu means it can match no stage, so the
     * next load fetches the background.
     */
    // 当前已加载资源对应的关卡
    public static int loadedStage = -1;


    /**
     * Scene within the current stage. The flat scene index adds 0, 4, 9 or 15 for stages 0 to 3,
     * so stage 0 uses indices 0 to 3, stage 1 uses 4 to 8, stage 2 uses 9 to 14 and stage 3 starts
     * at 15.
     */
    /**
     * Must be 0 for tutorial logic to run; state 24 resets it when returning to the menu.
     */
    private static int subStage = 0;


    /**
     * Reset to 0 on most state changes; state 20 also resets it when it has reached 20 and
     * bonusTimer has passed 20.
     */
    /**
     * Phase counter for the game-over states 23 and 24; paint reads it and only resets it, it does
     * not advance it.
     */
    /**
     * Frame counter incremented once per running frame and wrapped back to 0 after it passes
     * 10000.
     */
    public static int animStep;


    /**
     * Entry 0 is the main menu strip, whose height is split evenly among the menu rows to size
     * each button.
     */
    /**
     * Menu strip images: element 0 holds every unselected item row, element 1 the highlighted
     * rows, both loaded from shading files.
     */
    private Image[] menuStripImages;



    /**
     * Selected main menu row; it wraps at both ends of the range 0 to menuRows.length - 1.
     */
    /**
     * Index of the highlighted menu row, used as the row offset into menuStripImages[1].
     */
    private int menuCursor;


    /**
     * Only its length is used here: the number of main menu rows, seven of which have actions.
     */
    /**
     * Only its length is used here, as the number of menu rows.
     */
    private int[] menuRows;


    /**
     * State 3 ignores all input until this reaches 75.
     */
    // 片头动画帧计数
    private int introTick;


    /**
     * Set when the shop is opened from play. The text and settings pages then return to the shop
     * (state 8) instead of the main menu, and leaving the shop clears it.
     */
    private boolean openedInGame;



    /**
     * Open shop tab, 0 to 3. The left and right keys wrap through the tabs, and the tab also
     * decides which tab hit boxes are live.
     */
    private int tabIndex;





    /**
     * Selected row in shop tabs 0 and 2, kept between 0 and activeMenu.length - 1 by the up and
     * down keys.
     */
    /**
     * Highlighted entry in the main-menu lists and the button menu; it also indexes
     * itemDescriptions and itemNames for the footer text.
     */
    private int shopCursor;


    /**
     * Set to true on every entry into the shop.
     */
    /**
     * One-shot flag that forces an extra renderFrame call in states 7 and 27 and is cleared once
     * consumed.
     */
    private boolean active2;





    private static Image frameImage;

    private Image hudBarImage;

    private Image hpGaugeImage;

    private Image mpGaugeImage;

    private Image mpAnimImage;


    private AnimationPlayer animPlayer;


    private Image[] enemyHpFrames;




    public static Image shotImage;

    public static Image shotImageAlt;



    private Image[] sideImages;


    private Image[] skillIcons;


    private Image cursorImage;


    private Image[] markerImages;


    private Image loadingBarFill;



    private Image loadingImage2;


    /**
     * Three images loaded in load step 2 only while their slot is null; being static, they stay
     * loaded across scenes and canvas changes.
     */
    /**
     * Shared across instances; releaseResources nulls its elements but keeps the array.
     */
    private static Image[] attackDigitImages = new Image[3];




    private Image coinIcon;


    private Image coinDigitsImage;


    private Image roleImage;

    private Image roleSlideImage;


    private Image roleAltImage;




    private Image titleImage;


    /**
     * Splash frames; every slot is nulled when the splash ends, so the array keeps its length but
     * holds no images.
     */
    /**
     * Falling black block images for the intro; the intro draws 12 of them, so the array must be
     * allocated with at least 12 slots before loadGameImages fills it.
     */
    private Image[] blackBlockImages;


    /**
     * Per-block position pairs for the intro, index 0 being x and index 1 being y; the intro only
     * ever adds to y, so the blocks fall.
     */
    private int[][] hitBoxes2;


    /**
     * Read from /mpani.dat in load step 2 and handed to a new animPlayer each time that step runs.
     */
    private SpriteSheet animData;




    private Image menuAnimImage;


    /**
     * Entry 0 is compared with subStage to pick the stage 0 boss dialog, where other stages use a
     * fixed scene number.
     */
    private int[] bossDialogScenes;


    /**
     * One entry is picked at random whenever a scene load starts and wrapped at width 200 into
     * helpLines.
     */
    /**
     * Texts from which state 21 picks one at random to show on the loading screen.
     */
    private String[] loadingTips;


    /**
     * Wrapped lines shown above the loading bar in state 18.
     */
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
    /**
     * Used here as the index of the first visible list row, not as a game setting; every list
     * clamps it into range before drawing.
     */
    private static byte firstVisibleRow;

    /**
     * Number of list rows shown at once; used only as the scroll bound here.
     */
    /**
     * Rewritten by every list draw from the current font height, so it always reflects the screen
     * drawn last.
     */
    private byte visibleLines;


    private String helpText;

    private String aboutText;


    private String[] buttonMenuLabels;

    private Image softkeyImage;

    /**
     * Selected inventory row, kept between 0 and activeMenu.length - 1.
     */
    private int cursorIndex;


    /**
     * Indexed by the shop tab 2 row; holds the gold checked and subtracted for that row.
     */
    private int[] upgradePrices;


    /**
     * Rows listed in shop tab 2.
     */
    private String[] itemNames;

    /**
     * Maps an inventory or shop tab 0 row to a Hero item id, used to read counts, prices and
     * maximums.
     */
    private int[] rowItemIds;


    /**
     * Rows of shop tab 0, restored as the active list whenever that tab is opened.
     */
    private String[] itemShopLabels;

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
     * with battleSpeakers by the same index.
     */
    private String[][] battleDialogs;


    private String[][] battleSpeakers;


    private boolean introDone;


    /**
     * Per-stage dialog chosen when a boss-type enemy dies, paired with bossSpeakers.
     */
    private String[][] bossDialogs;


    private String[][] bossSpeakers;


    /**
     * Per-stage text wrapped at width 200 into lines during load step 3.
     */
    private String[] storyTexts;

    /**
     * Text rows for the scroll phase; row i is drawn at scrollOffset2 + i * (fontHeight + 5).
     */
    private String[] lines;


    private int scrollOffset2;

    private boolean storyPageShown;


    /**
     * While true, frames scroll the text; once the last row leaves the band it turns false and the
     * stroke reveal starts with animStep2 at 0.
     */
    private boolean scrolling;


    private int scrollEndFrames;


    /**
     * Recomputed every frame as volume > 0; when false, run() releases the selected music slot
     * instead of switching to it.
     */
    public static boolean soundEnabled;


    private Image wanImage;

    private Image gameOverImage;

    /**
     * Frame counter for the reveal: steps 0 to 24 add strokes, and at 29 or above the sequence
     * ends.
     */
    private int animStep2;


    /**
     * Wrapped into lines when stage 3 ends and state 22 begins.
     */
    private String endingText;


    private Image worldImage;


    /**
     * Left edge of the view in map pixels, kept between 0 and map width minus 240 in free-scroll
     * mode.
     */
    /**
     * cameraX and cameraY2 are subtracted from world coordinates to get screen coordinates for
     * every decoration and pass point.
     */
    /**
     * World coordinates of the top-left of the 240x320 view, kept in range by updateCamera.
     */
    public static int cameraX;


    /**
     * Top edge of the view in map pixels; outside the locked mode it is clamped between 4 and map
     * height minus 324.
     */
    public static int cameraY2;


    /**
     * Vertical gap between player.posY and the top of the view. When it is positive the camera
     * follows the player vertically, and the locked-camera clamps use it as an offset.
     */
    /**
     * When positive, updateCamera places the view's top this many pixels above the player; at zero
     * the vertical camera position is left as it is.
     */
    private static short followOffsetY = (short) 0;


    public static Image bgImage;


    /**
     * These bounds are running totals that split one index range into layers and enemies. The
     * initializer below gives 3, 4, 14, 54 and 64, so limitE is 65; load step 1 recomputes them
     * for each scene.
     */
    /**
     * Together with layer1Bound, layer2Bound and enemyCount, splits the enemies array into bands
     * of slots that spawnSceneObjects fills by object type.
     */
    /**
     * The first layer0Bound enemy slots are reserved for types 1 to 10; the later bounds split the
     * rest of the array by type in updateSpawns.
     */
    private static int layer0Bound = 3;

    private static int layer1Bound;

    private static int layer2Bound;

    private static int enemyCount;

    private static int bombSlotEnd;


    private static int limitE;


    /**
     * The nested assignments run innermost first: layer1Bound = 4, layer2Bound = 14, enemyCount =
     * 54, bombSlotEnd = 64, limitE = 65, so all three arrays start with 65 entries.
     */
    // draw-order slots: enemies, then bombs, then the player
    private static int[] slotY = new int[limitE = (bombSlotEnd = (enemyCount = (layer2Bound = (layer1Bound = 3
            + 1) + 10) + 40) + 10) + 1];

    /**
     * The chained assignment in the declaration above gives layer1Bound 4, layer2Bound 14,
     * enemyCount 54, bombSlotEnd 64 and limitE 65, so these arrays have 65 slots: 0 to 53 for
     * enemies, 54 to 63 for the ten bombs, and 64 for the player. slotY holds each slot's
     * sort key (y), and index holds the slot order after sorting.
     */
    private static int[] slotX = new int[limitE];

    /**
     * Sized from limitE at class initialization; isNearBoss walks this list of indices into
     * enemies.
     */
    private static int[] index = new int[limitE];


    public static Hero player;


    /**
     * Object rows of the current scene; column 11 is set to 1 when the object's enemy dies, and
     * for every object once the boss timer reaches 30.
     */
    /**
     * Rows of the current stage record; column 0 is the object type, column 10 is set to 1 once
     * the row has spawned an Enemy, and rows with column 11 non-zero are skipped.
     */
    private byte[][] objectData;


    private int[][] objectPositions;


    /**
     * Five counts per flat scene index, turned into the layer and enemy bounds in load step 1.
     */
    private byte[][] layerTable;


    /**
     * Latch set when an exit is taken, so standing on the arrival point does not trigger another
     * exit. It is cleared only once the player leaves the point stored in arrivalPoint.
     */
    private boolean exitLatched;


    /**
     * Entries 0 and 1 hold the position of the destination scene's exit that matches the exit just
     * taken.
     */
    private int[] arrivalPoint;


    /**
     * Set together with boatX in load step 4 for stage 3 only, by subStage range.
     */
    private byte extraLampCount;


    private short[] boatX;


    public static Enemy[] enemies;


    /**
     * Thirty slots, replaced by a fresh array in load step 6 of every scene load.
     */
    /**
     * Reusable pool of Boss objects handed out by spawnEffect and spawnOwnedEffect.
     */
    public static Boss[] attackEffects;


    /**
     * Set once a boss-type enemy (type 11 to 14) dies. From then on, spawning stops and the
     * remaining minions are finished off.
     */
    private boolean bossDefeated;

    /**
     * Counts updates after the boss dies; at exactly 30 it marks every scene object as done.
     */
    private int bossTimer;


    private static int animTick;


    public static Image groundShadowImage;


    private boolean mapReady;


    private int elapsed;

    private static int bonusTimer;


    /**
     * When set, the player is clamped inside the view instead of the camera following. Load step 1
     * clears it.
     */
    public static boolean cameraLocked;


    private int scrollTextSpeed;


    private String[] bottomLabels;


    /**
     * While set, the inventory and shop use input only to dismiss the message.
     */
    private boolean hasMessage;


    /**
     * Step of the exit confirmation in state 16: 0 asks first, 1 asks again.
     */
    /**
     * Picks the exit dialog layout in state 16: 0 shows a text prompt, 1 shows the splash image
     * with the soft-key labels placed the other way round.
     */
    private int confirmChoice;


    /**
     * True while the canvas is shown; run() does frame work only while it is set.
     */
    private static volatile boolean canvasShown = true;


    /**
     * Set together with canvasShown = false when the player confirms exit; both come after
     * saveProgress.
     */
    private boolean exitPending;


    /**
     * While set, state 6 shows the pending dialog and waits for the right soft key or tap to close
     * it.
     */
    private boolean actionRunning;


    private String[] dialogueLines;


    private String[] currentSpeakers;


    /**
     * While set, the main play logic in state 6 is skipped.
     */
    private boolean actionPending;


    private boolean cutsceneActive;


    private boolean showingHint;


    private boolean active;

    private boolean cutscenePending;


    private boolean confirmed;

    /**
     * scene1HintPending and scene2HintPending are one-shot flags for the hints in stage 0 scenes 1 and 2; load
     * step 10 clears each one after its hint is queued.
     */
    private boolean scene1HintPending;


    private boolean scene2HintPending;


    /**
     * Reset to 0 whenever a shop list scrolls.
     */
    private int scrollingTextOffset;

    /**
     * Record store the player's attributes are reloaded from when the tutorial ends.
     */
    public static RecordStoreManager backupData;

    private Image backImage;

    private Image eyeImage;

    private AnimationPlayer animator;

    /**
     * Must be set before loadGameImages runs, since it is passed straight to SpriteSheet.load.
     */
    private String animMenuPath;

    private static int textColor = 0xffffff;


    /**
     *  画笔对象，用于所有绘制操作
     */
    /**
     * Target of every draw call in renderFrame; clip and translate changes made here persist until
     * resetClip or a later translate.
     */
    public static Graphics screenGraphics;

    private Thread gameThread;

    /**
     * Face 0, style 0 and size 8 are the MIDP system face, plain style and small size; fontHeight
     * caches its height for the row and clip arithmetic below.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Measured from the static font, not bodyFont, so line spacing follows font even when bodyFont
     * is the active font.
     */
    /**
     * Font.getFont(FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL); font is assigned as a side effect of
     * computing fontHeight, which sets the story page line spacing (fontHeight + 5).
     */
    /**
     * The blank final font is assigned inside this initializer, so it is set before getHeight
     * reads it; the arguments are the system face, plain style and small size.
     */
    private static int fontHeight = font.getHeight();

    /**
     * Set as the active font at the start of every paint.
     */
    private Font bodyFont;

    private boolean bossEngaged;

    private int swapTemp;

    /**
     * Index into the intro's shake offsets; it only grows, stopping at the last offset.
     */
    private int shakeIndex;

    /**
     * X position of the role image; loadGameImages starts it at minus the image width so the image
     * begins fully off the left edge.
     */
    private int roleX;

    private Image[] cloudImages;

    private boolean dialogOpen;

    private Image shadowImage;

    /**
     * Gate for the one-time stored-power hint at the end of paint; the hint clears it so it does
     * not repeat unless something sets it again.
     */
    private boolean scene0HintPending;

    /**
     * Created on first use in load step 6 and never cleared here, so one instance serves every
     * later scene.
     */
    /**
     * Tutorial overlay object; while paused it is drawn and updated on each state-6 frame, and it
     * is set to null when the tutorial is torn down.
     */
    public static TutorialScreen tutorial;

    private int dialogueWidth;

    private static Image selectedFrameImage;

    private Image enemyHPBar;

    private Image[] menuImages;

    /**
     * Top-left offsets of the four skill slots, measured from the top of the bottom bar (the y is
     * added to hudBarY when drawn); slots are 22 px apart.
     */
    static int[][] skillIconPos = {{78, 21}, {100, 21}, {122, 21}, {144, 21}};

    private int[][] mpMarkerPos;

    private Image pauseImage;

    private Image winImage;

    private String[] menuTexts;

    private String[] helpTexts;

    private String[] aboutTexts;

    /**
     * Current top y of the bottom HUD bar; 320 places it just off screen, and renderFrame slides
     * it up 10 px per frame to 320 minus the bar height.
     */
    static int hudBarY;

    private Image[] bannerCache;

    private short candleX;

    private short extraCandleX;

    private short lampX;

    private short extraLampX;

    public static Shot[] shots;

    public static boolean screenShake;

    /**
     * Alternating shake offsets; since Graphics.translate adds to the current origin, applying
     * (-2,-2) then (2,2) moves the picture back and forth and returns it to its starting origin
     * after each pair.
     */
    private static byte[][] screenShakeOffsets = {{-2, -2}, {2, 2}};

    private int animTick2;

    private int candleFrameShift;

    private boolean bobDown;

    private int bobTick;

    private int bobOffset;

    private int fireTick;

    private int fireOffset;

    /**
     * attackDigitFrame picks which attackDigitImages entry draws the attack counter, attackFlashTimer
     * counts frames since the counter last changed (capped at 100), and lastAttackCount detects
     * that change.
     */
    private static int attackDigitFrame = 0;

    private static int attackFlashTimer = 0;

    private static int lastAttackCount = 0;

    private int dialogStep;

    private boolean eventActive;

    private int dialogueX;

    private int dialogueY;

    private boolean firstRun;

    private int cutsceneTimer;

    private int cutsceneDuration;

    /**
     * Kept across frames: the health bar keeps showing the last enemy chosen until another enemy
     * qualifies or its hp reaches 0.
     */
    private Enemy targetEnemy;

    /**
     * Both pools hold 10 entries; bombSlots must match the 10 sort slots between enemyCount and
     * bombSlotEnd, because the sort indexes it as slot minus enemyCount.
     */
    /**
     * Fixed pool of ten effect slots; when every slot is busy, a new effect is dropped.
     */
    private static Projectile[] effectSlots = new Projectile[10];

    private static Bomb[] bombSlots = new Bomb[10];

    private int frame;

    private Image[] volumeImages;

    private Image tabImage;

    private String[] itemDescriptions;

    /**
     * The volume screen reads this as the marker's slot, from 0 to 9 across the ten-slot bar.
     */
    /**
     * A level from 0 to 10. The sound choice in state 2 sets it to 10 or 0, and the settings page
     * steps it by one with the left and right keys.
     */
    public static byte volume = 0;

    private Image armsImg;

    private String[] messageLines;

    /**
     * Marquee offset for the stats-tab hint; it only ever decreases until it is reset to the right
     * edge of the hint box.
     */
    private int marqueeX;

	private int animFrame;

	/**
	 * Target frame length in milliseconds; run() sleeps only for the part of it that the frame's
	 * own work did not use.
	 */
	public static int frameDelayMs = 60;

	/**
	 * Music slots: 0 for states 3, 5 and 12 to 15, 1 for the stage track, 2 for the boss track, 3
	 * for state 1. Each is created lazily on first use and then kept.
	 */
	private static MidiPlayer[] musicPlayers = new MidiPlayer[4];

	// PNG signature and IHDR chunk start (18 bytes) followed by the IEND chunk (12 bytes)
	private static byte[] pngHeaderBytes = new byte[] { 
		(byte) 0x89, 
		(byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A, 0x1A, 
		(byte) 0x0A, 0x00, 0x00, 0x00, 0x0D, (byte) 'I', (byte) 'H', 
		(byte) 'D', (byte) 'R', 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 'I', (byte) 'E', 
		(byte) 'N', (byte) 'D', (byte) 0xAE, (byte) 'B', (byte) 0x60, (byte) 
		0x82
	};

	/**
	 * Holds the finished rows of the current dialogue page; the row still being typed lives in
	 * currentLine.
	 */
	private Vector messageQueue;

	private boolean panelOpen;

	private Image portraitImage;

	private int portraitX;


	private boolean pageClearPending;


	private int charCount;

	private int chainCount;

	private String currentLine;


	private int speakerId,menuOffset2,charPos;

	private int currentSoundSlot;

	private int hintIndex;

	private boolean headReady;


	private byte appliedVolume;

	private Image arrowImage;

	private int beatFrames;

	private Image skipImage;

	private String speakerName;

	private Image[] beatImages;

    /**
     * Cut lazily from frame.png on the first drawFrame call; indexed [column][row] of the 16x16
     * source grid.
     */
    private static Image[][] frameTiles = new Image[3][3];

    public static int[] clearedScenes = new int[20];

    /**
     * Holds the x of the last pointer press, or -1 when no press is held.
     */
    private static int lastPressX = -1;

    /**
     * Holds the y of the last pointer press, or -1 when no press is held.
     */
    private static int lastPressY = -1;

	/**
	 * Indexed [level][wave][0][column], with 4, 5, 6 and 6 waves for the four levels and one 8-int
	 * row per wave. Column 2 always equals the level index and column 3 counts up through the
	 * waves. Column 4 is 1 for every wave except the last wave of each level, where it is 0.
	 */
	private static int[][][][] sceneExits = {{{{1600, 281, 0, 1, 1, 60, 277, 1}}, {{1600, 281, 0, 2, 1, 60, 277, 1}},
			{{1830, 281, 0, 3, 1, 60, 277, 1}}, {{2000, 340, 0, 3, 0, 60, 277, 1}}},
			{{{1600, 270, 1, 1, 1, 60, 300, 0}}, {{1600, 330, 1, 2, 1, 60, 200, 1}}, {{1600, 270, 1, 3, 1, 60, 300, 2}},
			{{1830, 280, 1, 4, 1, 60, 300, 3}}, {{1830, 280, 1, 3, 0, 60, 300, 3}}},
			{{{90, 250, 2, 1, 1, 1620, 270, 0}}, {{90, 270, 2, 2, 1, 1620, 270, 2}}, {{90, 200, 2, 3, 1, 1130, 360, 3}},
			{{90, 200, 2, 4, 1, 1130, 360, 3}}, {{90, 200, 2, 5, 1, 1300, 200, 4}}, {{90, 200, 2, 5, 0, 1300, 200, 4}}},
			{{{1600, 270, 3, 1, 1, 60, 300, 0}}, {{1600, 200, 3, 2, 1, 300, 350, 1}},
			{{1600, 200, 3, 3, 1, 60, 277, 1}}, {{1850, 200, 3, 4, 1, 60, 300, 3}}, {{1830, 280, 3, 5, 1, 60, 300, 3}},
			{{1830, 280, 3, 3, 0, 60, 300, 3}}}};

	private static GameCanvas instance = null;

	/**
	 * Set while the hero's skills 11 and 13 run; soul orbs stand still meanwhile.
	 */
	public static boolean skillFreeze;
	/**
	 * Cleared when the boss 6 effect ends.
	 */
	public static boolean boss2EffectActive;

	/**
	 * The one canvas: full screen, both record stores, the tables and arrays no other code
	 * allocates, the intro images, and the logo screen as the first state.
	 */
	GameCanvas() {
		instance = this;
		setFullScreenMode(true);
		assetLoader = new RecordStoreManager("items");
		backupData = new RecordStoreManager("attributes");
		bodyFont = font;
		animMenuPath = "/menuani/animenu.dat";
		menuStripImages = new Image[2];
		menuRows = new int[7];
		blackBlockImages = new Image[12];
		// the twelve black blocks of the intro start as a 3 x 4 grid covering the screen
		hitBoxes2 = new int[12][2];
		for (int i = 0; i < 12; i++) {
			hitBoxes2[i][0] = i % 3 * 80;
			hitBoxes2[i][1] = i / 3 * 80;
		}
		enemyHpFrames = new Image[3];
		sideImages = new Image[2];
		skillIcons = new Image[8];
		markerImages = new Image[2];
		bossDialogScenes = new int[]{3};
		loadingTips = new String[]{
		        "\u8fde\u7eed\u63095\u952e\u53ef\u4ee5\u6253\u51fa\u8fde\u62db\u3002",
		        "\u63093\u952e\u80fd\u628a\u654c\u4eba\u6311\u5230\u7a7a\u4e2d\uff0c\u4f46\u4f1a\u6d88\u8017\u5c11"
		            + "\u91cf\u72ee\u9b42\u3002",
		        "\u72ee\u9b42\u8db3\u591f\u65f6\u63099\u952e\u53d8\u8eab\u72ee\u738b\uff0c\u518d\u63099\u952e\u53d8"
		            + "\u56de\u4eba\u5f62\u3002",
		        "\u4f53\u529b\u4e0d\u8db3\u65f6\uff0c\u6309\u53f3\u8f6f\u952e\u6253\u5f00\u836f\u54c1\u680f\u670d"
		            + "\u7528\u836f\u54c1\u3002",
		        "\u6253\u5012\u654c\u4eba\u6709\u65f6\u4f1a\u6389\u843d\u91d1\u5e01\uff0c\u91d1\u5e01\u53ef\u4ee5"
		            + "\u5728\u5546\u5e97\u91cc\u4f7f\u7528\u3002"};
		helpText = "2\u30014\u30016\u30018\u952e\uff1a\u79fb\u52a8\n"
		        + "5\u952e\uff1a\u653b\u51fb\uff0c\u8fde\u7eed\u6309\u53ef\u6253\u51fa\u8fde\u62db\n"
		        + "3\u952e\uff1a\u6311\u7a7a\u653b\u51fb\uff0c\u6d88\u8017\u5c11\u91cf\u72ee\u9b42\n"
		        + "9\u952e\uff1a\u72ee\u9b42\u8db3\u591f\u65f6\u53d8\u8eab\u72ee\u738b\uff0c\u518d\u6309\u4e00"
		        + "\u6b21\u53d8\u56de\u4eba\u5f62\n"
		        + "#\u952e\uff1a\u5207\u6362\u72ee\u738b\u6280\n"
		        + "\u5de6\u8f6f\u952e\uff1a\u5546\u5e97\u548c\u83dc\u5355\n"
		        + "\u53f3\u8f6f\u952e\uff1a\u836f\u54c1\u680f";
		aboutText = "\u52a8\u4f5c\u95ef\u5173\u6e38\u620f\n"
		        + "\u7248\u672c\uff1a1.0\n"
		        + "\u64cd\u4f5c\u8bf4\u660e\u8bf7\u67e5\u770b\u6e38\u620f\u5e2e\u52a9\u3002\n"
		        + "\u611f\u8c22\u60a8\u7684\u6e38\u73a9\uff01";
		buttonMenuLabels = new String[]{
		        "\u7ee7\u7eed\u6e38\u620f",
		        "\u6e38\u620f\u5e2e\u52a9",
		        "\u97f3\u91cf\u8bbe\u7f6e",
		        "\u8fd4\u56de\u4e3b\u83dc\u5355"};
		upgradePrices = new int[]{60, 120, 180, 240, 300};
		itemNames = new String[]{
		        "\u5c60\u9f99\u5200\u5f3a\u5316+1\u7ea7  60\u91d1\u5e01",
		        "\u5c60\u9f99\u5200\u5f3a\u5316+2\u7ea7  120\u91d1\u5e01",
		        "\u5c60\u9f99\u5200\u5f3a\u5316+3\u7ea7  180\u91d1\u5e01",
		        "\u5c60\u9f99\u5200\u5f3a\u5316+4\u7ea7  240\u91d1\u5e01",
		        "\u5c60\u9f99\u5200\u5f3a\u5316+5\u7ea7  300\u91d1\u5e01"};
		rowItemIds = new int[]{2, 3, 4, 5, 6, 7, 8, 10, 11};
		itemShopLabels = new String[]{
		        "\u8461\u8404      5\u91d1\u5e01",
		        "\u70e7\u9e21      20\u91d1\u5e01",
		        "\u70e4\u732a      30\u91d1\u5e01",
		        "\u718a\u80c6\u7887    3\u91d1\u5e01",
		        "\u864e\u80c6\u7887    12\u91d1\u5e01",
		        "\u9f99\u80c6\u7887    20\u91d1\u5e01",
		        "\u864e\u5578\u7887    40\u91d1\u5e01",
		        "\u62a4\u606f\u4e39    50\u91d1\u5e01",
		        "\u9738\u738b\u4e39    30\u91d1\u5e01"};
		itemLabels = new String[7];
		itemActions = new String[]{
		        "\u4f53\u529b\u6062\u590d200\u70b9",
		        "\u4f53\u529b\u6062\u590d400\u70b9",
		        "\u4f53\u529b\u5168\u90e8\u6062\u590d",
		        "\u72ee\u9b42\u6062\u590d50\u70b9",
		        "\u72ee\u9b42\u6062\u590d100\u70b9",
		        "\u72ee\u9b42\u5168\u90e8\u6062\u590d",
		        "\u4e00\u6bb5\u65f6\u95f4\u5185\u62db\u5f0f\u4e0d\u8017\u72ee\u9b42"};
		dialogTexts = new String[][]{
		        new String[]{
		                "\u8fd9\u4e00\u8def\u57cb\u4f0f\u4e0d\u5c11\uff0c\u5927\u5bb6\u5c0f\u5fc3\u3002",
		                "\u6211\u5728\u540e\u9762\u63a5\u5e94\uff0c\u4f60\u53ea\u7ba1\u5f80\u524d\u51b2\u3002",
		                "\u597d\uff0c\u4eca\u5929\u5c31\u95ef\u51fa\u4e00\u6761\u8def\u6765\u3002"},
		        new String[]{"\u5c71\u95e8\u5c31\u5728\u524d\u9762\uff0c\u5b88\u536b\u4e00\u5b9a\u5f88\u591a\u3002"},
		        new String[]{"\u53c8\u6709\u4e00\u4f19\u4eba\u62e6\u8def\uff0c\u53ea\u80fd\u786c\u95ef\u4e86\u3002"},
		        new String[]{"\u6c5f\u8fb9\u706b\u5149\u51b2\u5929\uff0c\u6700\u540e\u4e00\u6218\u5230\u4e86\u3002"}};
		battleDialogs = new String[][]{
		        new String[]{
		                "\u65bd\u4e3b\u8bf7\u7559\u6b65\uff0c\u524d\u9762\u4e0d\u80fd\u518d\u8d70\u4e86\u3002",
		                "\u6321\u6211\u7684\u4eba\uff0c\u53ea\u597d\u5f97\u7f6a\u4e86\u3002"},
		        new String[]{
		                "\u64c5\u95ef\u5c71\u95e8\uff0c\u5c31\u522b\u60f3\u4e0b\u5c71\u3002",
		                "\u90a3\u5c31\u770b\u770b\u8c01\u7684\u62f3\u5934\u786c\u3002"},
		        new String[]{
		                "\u4f60\u80fd\u8d70\u5230\u8fd9\u91cc\uff0c\u5012\u6709\u51e0\u5206\u672c\u4e8b\u3002",
		                "\u5c11\u8bf4\u5e9f\u8bdd\uff0c\u52a8\u624b\u5427\u3002"},
		        new String[]{
		                "\u4f60\u7ec8\u4e8e\u6765\u4e86\uff0c\u6211\u7b49\u4f60\u5f88\u4e45\u4e86\u3002",
		                "\u4eca\u5929\u5c31\u628a\u65e7\u8d26\u7b97\u6e05\u695a\u3002"}};
		battleSpeakers = new String[][]{
		        new String[]{"\u7a7a\u89c1\u5927\u5e08", "\u8c22\u900a"},
		        new String[]{"\u706d\u7edd\u5e08\u592a", "\u8c22\u900a"},
		        new String[]{"\u9648\u53cb\u8c05", "\u8c22\u900a"},
		        new String[]{"\u6210\u6606", "\u8c22\u900a"}};
		bossDialogs = new String[][]{
		        new String[]{
		                "\u597d\u529f\u592b\uff0c\u8001\u8872\u8ba4\u8f93\u4e86\u3002",
		                "\u5f97\u7f6a\u4e86\uff0c\u6211\u4eec\u8fd8\u8981\u8d76\u8def\u3002"},
		        new String[]{
		                "\u6ca1\u60f3\u5230\u6211\u4f1a\u8d25\u5728\u4f60\u624b\u91cc\u3002",
		                "\u5c71\u8def\u5df2\u901a\uff0c\u7ee7\u7eed\u524d\u8fdb\u3002"},
		        new String[]{
		                "\u8fd9\u6b21\u7b97\u4f60\u8d62\uff0c\u540e\u4f1a\u6709\u671f\u3002",
		                "\u4e0b\u6b21\u89c1\u9762\uff0c\u7edd\u4e0d\u653e\u8fc7\u4f60\u3002"},
		        new String[]{
		                "\u6211\u2026\u2026\u4e0d\u7518\u5fc3\u2026\u2026",
		                "\u4e00\u5207\u90fd\u7ed3\u675f\u4e86\u3002"}};
		bossSpeakers = new String[][]{
		        new String[]{"\u7a7a\u89c1\u5927\u5e08", "\u8c22\u900a"},
		        new String[]{"\u706d\u7edd\u5e08\u592a", "\u8c22\u900a"},
		        new String[]{"\u9648\u53cb\u8c05", "\u8c22\u900a"},
		        new String[]{"\u6210\u6606", "\u8c22\u900a"}};
		storyTexts = new String[]{
		        "\u8c22\u900a\u4e0e\u5f20\u8389\u8def\u8fc7\u4e00\u5ea7\u53e4\u5bfa\uff0c\u5bfa\u91cc\u5374\u65e9"
		            + "\u6709\u4eba\u57cb\u4f0f\u3002\u4e00\u573a\u6076\u6218\u5c31\u8981\u5f00\u59cb\u3002",
		        "\u79bb\u5f00\u53e4\u5bfa\uff0c\u4e24\u4eba\u8d70\u4e0a\u5c71\u8def\u3002\u5c71\u4e0a\u7684\u95e8"
		            + "\u6d3e\u4e0d\u80af\u653e\u884c\uff0c\u53ea\u80fd\u4e00\u8def\u6253\u4e0a\u53bb\u3002",
		        "\u4e0b\u5c71\u4ee5\u540e\uff0c\u524d\u65b9\u53c8\u6709\u4e00\u4f19\u4eba\u62e6\u4f4f\u53bb\u8def"
		            + "\uff0c\u4ed6\u4eec\u7684\u9996\u9886\u5fc3\u673a\u5f88\u6df1\u3002",
		        "\u591c\u8272\u4e2d\u7684\u6c5f\u8fb9\u706f\u706b\u901a\u660e\uff0c\u4e00\u5207\u6069\u6028\u90fd"
		            + "\u8981\u5728\u8fd9\u91cc\u4e86\u7ed3\u3002"};
		endingText = "\u7ecf\u8fc7\u4e00\u8def\u82e6\u6218\uff0c\u8c22\u900a\u7ec8\u4e8e\u4e86\u7ed3\u4e86"
		        + "\u6240\u6709\u6069\u6028\u3002\u6c5f\u4e0a\u7684\u706b\u5149\u6e10\u6e10\u7184\u706d\uff0c\u65b0"
		        + "\u7684\u4e00\u5929\u5c31\u8981\u5230\u6765\u3002\u611f\u8c22\u60a8\u7684\u6e38\u73a9\uff01";
		// the same five slot counts for all 21 scenes
		layerTable = new byte[21][];
		for (int i = 0; i < 21; i++) {
			layerTable[i] = new byte[]{3, 1, 10, 40, 10};
		}
		arrivalPoint = new int[2];
		cloudImages = new Image[0];
		dialogueWidth = 220;
		mpMarkerPos = new int[][]{{80, 4}, {100, 4}, {120, 4}};
		bannerCache = new Image[5];
		dialogueX = 10;
		cutsceneDuration = 20;
		volumeImages = new Image[2];
		itemDescriptions = new String[]{
		        "\u5403\u4e0b\u540e\u6062\u590d200\u70b9\u4f53\u529b",
		        "\u5403\u4e0b\u540e\u6062\u590d400\u70b9\u4f53\u529b",
		        "\u5403\u4e0b\u540e\u4f53\u529b\u5168\u90e8\u6062\u590d",
		        "\u559d\u4e0b\u540e\u6062\u590d50\u70b9\u72ee\u9b42",
		        "\u559d\u4e0b\u540e\u6062\u590d100\u70b9\u72ee\u9b42",
		        "\u559d\u4e0b\u540e\u72ee\u9b42\u5168\u90e8\u6062\u590d",
		        "\u559d\u4e0b\u540e\u4e00\u6bb5\u65f6\u95f4\u5185\u51fa\u62db\u4e0d\u8017\u72ee\u9b42",
		        "\u4e70\u4e0b\u7acb\u5373\u751f\u6548\uff0c\u4f53\u529b\u4e0a\u9650\u63d0\u9ad8500\u70b9",
		        "\u4e70\u4e0b\u7acb\u5373\u751f\u6548\uff0c\u72ee\u9b42\u4e0a\u9650\u63d0\u9ad870\u70b9"};
		messageQueue = new Vector();
		beatImages = new Image[2];
		loadGameImages();
		currentScreen = SplashScreen.getInstance();
		gameState = 1;
	}

	/**
	 * Paints the current state at once, from the thread that calls it.
	 */
	private void paintNow() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Asks for the loading screen to be painted again; the frame loop serves the request.
	 */
	private void refreshLoading() {
		repaint();
	}

	/**
	 * Saves the hero's items, and with them its attributes, to the two record stores.
	 */
	private void saveProgress() {
		player.saveItems(assetLoader);
	}

	/**
	 * Parks the bottom bar below the screen, so it slides in when play starts.
	 */
	private void initHud() {
		hudBarY = 320;
	}

	/**
	 * Puts play back at the start of the first stage after a game over; the hero is restored.
	 */
	private void resetToFirstStage() {
		stage = 0;
		player.restart();
	}

	/**
	 * Frees what the finished stage held: its enemies' shared images and the scene's effects.
	 */
	private void finishScene() {
		Enemy.clearImageCache();
		attackEffects = new Boss[30];
	}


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
            if (loadingBarFill == null) {
                loadingBarFill = loadResourceImage("/loading1.png");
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
            if (roleImage == null) {
                roleImage = DrawUtil.createMaskedImage("/menuani/role.png", "/menuani/role_2.png");
            }
            if (roleSlideImage == null) {
                roleSlideImage = DrawUtil.createMaskedImage("/menuani/role_1.png", "/menuani/role_2.png");
            }
            if (roleAltImage == null) {
                roleAltImage = DrawUtil.createMaskedImage("/menuani/role.png", "/menuani/role_3.png");
            }
            if (titleImage == null) {
                titleImage = loadResourceImage("/menuani/title.png");
            }
            // Role image starts just off screen; for a 150-pixel image this is -150, and the intro
            // slides it in from there.
            roleX = 0 - roleImage.getWidth();
            // Unlike the images above, these are reloaded and the animator rebuilt on every call.
            menuAnimImage = loadResourceImage("/menuani/animenu.png");
            //帧动画描述文件
            animData = SpriteSheet.load(animMenuPath);
            //初始化动画播放器
            animator = new AnimationPlayer(animData);
            // File names are built from the index, so slot i reads menublack followed by i; the
            // array length decides how many files are read.
            for (int i = 0; i < blackBlockImages.length; i++) {
                blackBlockImages[i] = loadResourceImage((new StringBuffer("/menuani/menublack").append(i).append(".png")).toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    // 重新加载菜单所需图片
    private void loadMenuImages() {
        // Only missing entries are loaded, so this is cheap to call every frame, which state 24
        // does.
        for (int i = 0; i < menuStripImages.length; i++) {
            if (menuStripImages[i] == null) {
                menuStripImages[i] = loadImage("/shading_" + i + ".png");
            }
        }
        if (backImage == null) {
            backImage = loadResourceImage("/menuani/back.png");
        }
        if (eyeImage == null) {
            eyeImage = loadResourceImage("/menuani/eye.png");
        }
        if (roleImage == null) {
            roleImage = DrawUtil.createMaskedImage("/menuani/role.png", "/menuani/role_2.png");
        }
        if (roleSlideImage == null) {
            roleSlideImage = DrawUtil.createMaskedImage("/menuani/role_1.png", "/menuani/role_2.png");
        }
        if (roleAltImage == null) {
            roleAltImage = DrawUtil.createMaskedImage("/menuani/role.png", "/menuani/role_3.png");
        }
        if (titleImage == null) {
            titleImage = loadResourceImage("/menuani/title.png");
        }
        // Creates the player lazily so the menu has a Hero after stage images have been released.
        if (player == null) {
            player = new Hero();
        }
    }


    // 释放关卡图片，关卡变化时连同关卡缓存一起释放
    private void releaseResources() {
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
        hudBarImage = null;
        hpGaugeImage = null;
        mpGaugeImage = null;
        mpAnimImage = null;
        // Arrays are kept and only their elements nulled, so they must already be allocated or
        // these loops throw.
        for (int i = 0; i < skillIcons.length; i++) {
            skillIcons[i] = null;
        }
        shadowImage = null;
        for (int i = 0; i < cloudImages.length; i++) {
            cloudImages[i] = null;
        }
        for (int i = 0; i < enemyHpFrames.length; i++) {
            enemyHpFrames[i] = null;
        }
        for (int i = 0; i < attackDigitImages.length; i++) {
            attackDigitImages[i] = null;
        }
        coinIcon = null;
        // Releases the shared sprite animation images along with the per-stage images above.
        Enemy.clearImageCache();
        if (groundShadowImage != null) {
            groundShadowImage = null;
        }
        for (int i = 0; i < sideImages.length; i++) {
            sideImages[i] = null;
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
                    currentScreen.paint(screenGraphics);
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
                    if (animator != null && menuAnimImage != null) {
                        animator.drawAnimated(screenGraphics, 120, 160, false, 0, menuAnimImage);
                    }
                }
                // Ticks 31-39 show the eye image alone.
                if (introTick > 30 && introTick < 40) {
                    screenGraphics.drawImage(eyeImage, 113, 22, 20);
                }
                // Ticks 41-64 show the background, role and eye while twelve black blocks fall.
                if (introTick > 40 && introTick < 65) {
                    screenGraphics.drawImage(backImage, 0, 0, 20);
                    screenGraphics.drawImage(roleImage, roleX, (320 - roleImage.getHeight()) / 2, 20);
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
                        screenGraphics.drawImage(blackBlockImages[i], hitBoxes2[i][0], hitBoxes2[i][1], 20);
                    }
                } else if (introTick >= 65 && introTick < 75) {
                    screenGraphics.drawImage(backImage, 0, 0, 20);
                    screenGraphics.drawImage(eyeImage, 113, 22, 20);
                    // 角色滑入
                    if (roleX < -20) {
                        roleX += 40;
                    } else {
                        roleX = 20;
                    }
                    // Until the snap the sliding frame is drawn; once at 20 the shake branch below
                    // takes over.
                    if (roleX != 20) {
                        screenGraphics.drawImage(roleSlideImage, roleX, (320 - roleImage.getHeight()) / 2, 20);
                    }
                    if (roleX == 20) {
                        // On even ticks the shake steps forward until it reaches offset 0, so the
                        // landed role jolts once and then settles.
                        if (introTick % 2 == 0 && shakeIndex < shakeOffsets.length - 1) {
                            shakeIndex++;
                        }
                        // Alternates the two role images every two ticks.
                        if (introTick % 4 < 2) {
                            screenGraphics.drawImage(roleSlideImage, roleX + shakeOffsets[shakeIndex], (320 - roleImage.getHeight()) / 2, 20);
                        } else {
                            screenGraphics.drawImage(roleImage, roleX + shakeOffsets[shakeIndex], (320 - roleImage.getHeight()) / 2, 20);
                        }
                    }
                } else if (introTick > 75) {
                    screenGraphics.drawImage(backImage, 0, 0, 20);
                    screenGraphics.drawImage(eyeImage, 113, 22, 20);
                    if (introTick % 16 > 8) {
                        screenGraphics.drawImage(roleAltImage, roleX, (320 - roleImage.getHeight()) / 2, 20);
                    } else {
                        screenGraphics.drawImage(roleImage, roleX, (320 - roleImage.getHeight()) / 2, 20);
                    }
                    screenGraphics.drawImage(titleImage, 5, 10, 20);
                }
                // The continue prompt only appears once the intro has finished.
                if (introTick > 75) {
                    DrawUtil.drawOutlinedText(screenGraphics, "按任意键继续", 240 / 2, 290, 16711680, 0, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            }
            case 5:
                // Hero images are dropped on every menu frame; loadMenuImages recreates the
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
                drawShopMenu();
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
                bossEngaged = false;
                // Loading images are fetched on demand here in case loadGameImages has not loaded
                // them.
                if (loadingBarFill == null) {
                    loadingBarFill = loadImage("/loading1.png");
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
                    screenGraphics.drawString(helpLines[i], 240 / 2, 53 + loadingBarFill.getHeight() + 10 + i * fontHeight, Graphics.HCENTER | Graphics.TOP);
                }
                screenGraphics.drawImage(loadingImage2, (240 - loadingBarFill.getWidth()) / 2, 212, 20);
                // The clip reveals loadStep tenths of the full bar over the empty bar; with a
                // 200-pixel bar and loadStep 4, 80 pixels are filled.
                screenGraphics.setClip((240 - loadingBarFill.getWidth()) / 2, 212, loadStep * loadingBarFill.getWidth() / 10, loadingBarFill.getHeight());
                screenGraphics.drawImage(loadingBarFill, (240 - loadingBarFill.getWidth()) / 2, 212, 20);
                resetClip();
                // Percentage text is loadStep times ten, so 0-10 maps to 0%-100%.
                DrawUtil.drawOutlinedText(screenGraphics, "游戏加载中  " + loadStep * 10 + "%", 240 / 2, 320 - 10, 12556582, 0, Graphics.HCENTER | Graphics.BOTTOM);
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
                    helpLines = wrapText(loadingTips[DrawUtil.randomInt(0, loadingTips.length - 1)], 200);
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
                drawEnding();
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
                    inputLocked = false;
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
                        // phase; loadMenuImages only fetches what is still missing.
                        releaseResources();
                        loadMenuImages();
                        break;
                    }
                    // Once the band passes half the image height plus 6, the screen clears and
                    // play returns to the menu with the counters reset.
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    gameState = 5;
                    subStage = 0;
                    resetToFirstStage();
                    inputLocked = true;
                    animStep = 0;
                }
                break;
            case 25: {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                int stringWidth = font.stringWidth("请稍候");
                DrawUtil.drawShadowText(screenGraphics, "请稍候", (240 - stringWidth) / 2, 320 / 2);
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
                // The tutorial pauses play only in stage 0 with subStage at 0, when it is enabled
                // and no action, cutscene or dialog is pending.
                if (stage == 0 && subStage == 0) {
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
                    tutorial = null;
                    System.out.println("教学关结束清理主力属性");
                }
                break;
        }
        // While paused the overlay draws and advances; otherwise playTicks counts frames unless
        // the story page or an action is running.
        if (gameState == 6) {
            if (paused) {
                tutorial.draw(screenGraphics);
                tutorial.update();
            } else {
                if (!storyPageShown && !actionRunning) {
                    TutorialScreen.playTicks++;
                }
            }
        }
        // After 200 counted frames, with Hero.state 0-4, the stored-power hint is queued once for
        // the tutorial.
        if (TutorialScreen.playTicks > 200 && (Hero.state == 0 || Hero.state == 1
                || Hero.state == 2 || Hero.state == 3 || Hero.state == 4)) {
            if (scene0HintPending && stage == 0 && subStage == 0) {
                resetTextState();
                dialogueLines = new String[]{"想储存狮魂，可以按“9”键切回人形态。"};
                // These flags make the hint show as a pending action, as the text dialog expects.
                showingHint = true;
                actionPending = true;
                actionRunning = true;
                scene0HintPending = false;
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
        final int IMGW = menuStripImages[0].getWidth(), IMGH = menuStripImages[0].getHeight() / menuRows.length, BOXW = IMGW + 20, BOXH = IMGH + 8, BOXX = (240 - BOXW) / 2, BOXY = (320 - menuRows.length * BOXH) / 2, IMGX = (240 - IMGW) / 2, IMGY = (BOXH - IMGH) / 2;
        inputLocked = false;
        // Every row is drawn unselected from menuStripImages[0]; the row at menuCursor is then
        // overdrawn from menuStripImages[1] at the same position.
        for (int i = 0; i < menuRows.length; i++) {
            // Background for each item
            drawFrame(screenGraphics, BOXX, BOXY + (BOXH + 2) * i, BOXW, BOXH);
            // Menu item image
            DrawUtil.drawAligned(screenGraphics, menuStripImages[0], 0, IMGH * 0 + IMGH * i, IMGW, IMGH, 0, IMGX, BOXY + IMGY + (BOXH + 2) * i, Graphics.TOP | Graphics.LEFT);
        }
        // Selected item image
        DrawUtil.drawAligned(screenGraphics, menuStripImages[1], 0, IMGH * menuCursor + IMGH * 0, IMGW, IMGH, 0, IMGX, BOXY + IMGY + (BOXH + 2) * menuCursor, Graphics.TOP | Graphics.LEFT);
        resetClip();
    }

    private void drawMenuBackground() {
        // Draws the menu backdrop: the background, eye, role at its current roleX and the
        // title, in the same layout as the end of the intro.
        resetClip();
        DrawUtil.fillScreen(screenGraphics, 0);
        screenGraphics.drawImage(backImage, 0, 0, 20);

        screenGraphics.drawImage(eyeImage, 113, 22, 20);

        screenGraphics.drawImage(roleImage, roleX, (320 - roleImage.getHeight()) / 2, 20);

        screenGraphics.drawImage(titleImage, 5, 10, 20);
    }

/*
 * Renders one frame of the game onto the shared screenGraphics. While the story page is shown (level 0) it draws
 * a scrolling text page; otherwise it draws the map and stage decorations, depth-sorts enemies,
 * bombs and the player by y, then draws shots, effects, the foreground overlay, the sliding HUD
 * bar, the targeted enemy's health bar and the dialogue or cutscene boxes. Many animation counters
 * (shake, candle flames, lamp bob, fire, HUD slide, flash timers) advance inside this method, so
 * it must run exactly once per frame or animations change speed. State is shared through static
 * fields read by and written from Hero, Enemy, TileMap and other classes.
 */


    /**
     * Call once per frame after game logic; the frame counters that drive shake, flames, lamps,
     * fire and the HUD slide all advance here.
     */
    private void renderFrame() {
        // screen shake
        if (screenShake) {
            // Ticks 0 to 3 translate alternately by (-2,-2) and (2,2), giving origins (-2,-2),
            // (0,0), (-2,-2), (0,0); tick 4 adds nothing, and on the next frame the tick resets
            // and screenShake stops.
            if (animTick > 4) {
                animTick = 0;
                screenShake = false;
            } else {
                if (animTick < 4) {
                    screenGraphics.translate(screenShakeOffsets[animTick % 2][0], screenShakeOffsets[animTick % 2][1]);
                } else {
                    screenGraphics.translate(0, 0);
                }
                animTick++;
            }
        }
        // The story page only runs on subStage 0; once it finishes it sets actionRunning and clears
        // storyPageShown, which hands control to the dialogue logic further down.
        if (storyPageShown && subStage == 0) {
            scene2HintPending = true;
            scene0HintPending = true;
            scene1HintPending = true;
            if (worldImage == null) {
                worldImage = loadImage("/world.png");
            }
            // The text window starts 20 px below the bottom of the border image (drawn at y 20).
            // For example, a 60 px image gives textTop 100, so the window covers 100 to 280.
            int textTop = 20 + worldImage.getHeight() + 20;
            int textBottom = 280;
            // Stage 4 skips the scroll and immediately marks the action as running.
            if (stage == 4) {
                storyPageShown = false;
                actionRunning = true;
            } else {
                int lineHeight = fontHeight + 5;
                resetClip();
                DrawUtil.fillScreen(screenGraphics, 0);
                if (worldImage == null) {
                    worldImage = loadImage("/world");
                }
                for (int i = 0; i < 2; i++) {
                    screenGraphics.drawImage(worldImage, 240 - worldImage.getWidth() >> 1, 20, 20);
                }
                for (int i = 0; i < 4; i++) {
                    // Clips to a strip just above the bottom edge so the centered hint (anchor
                    // HCENTER|BOTTOM at y 315) is the only thing drawn there.
                    screenGraphics.setClip(0, 315 - fontHeight, 240, 5 + fontHeight);
                }
                screenGraphics.drawString("按“5”键跳过", 120, 315, 33);
                // Clips to the text window so lines that scroll outside it are cut off.
                screenGraphics.setClip(0, textTop, 240, textBottom - textTop);
                screenGraphics.setFont(font);
                // scrollTextSpeed is the scroll speed in pixels per frame while scrolling is on.
                if (scrolling) {
                    scrollOffset2 -= scrollTextSpeed;
                }
                for (int i = 0; i < lines.length; i++) {
                    int lineY = scrollOffset2 + lineHeight * i;
                    // Lines fully inside the window are drawn white; lines at or past its edges
                    // use a dim color.
                    if (lineY <= textBottom - fontHeight && lineY >= textTop) {
                        screenGraphics.setColor(16777215);
                    } else {
                        screenGraphics.setColor(6315616);
                    }
                    screenGraphics.drawString(lines[i], 20, lineY, 20);
                }
                // Scrolling stops once the last line's y is above textTop - fontHeight. After that
                // scrollEndFrames counts frames, and on the fifth such frame the story page ends. For example,
                // with 10 lines and lineHeight 13, the last line sits at scrollOffset2 + 117, so
                // this check passes once scrollOffset2 < textTop - fontHeight - 117.
                if (scrollOffset2 + lineHeight * (lines.length - 1) < textTop - fontHeight) {
                    scrolling = false;
                    scrollEndFrames++;
                    if (scrollEndFrames == 5) {
                        actionRunning = true;
                        animStep = 0;
                        storyPageShown = false;
                    }
                }
            }
        } else {
            // Outside the story page, the border image and the first five banner cache entries are
            // dropped on every frame so those images are released.
            if (worldImage != null) {
                worldImage = null;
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
                TileMap.renderMap(cameraX, cameraY2);
                // Stage 0 candle flames: animTick2 cycles 1 to 6, and each value is held for two
                // frames as a 0, 6 or 12 px shift through the blaze strip. A 6×18 clip above each
                // candle shows one frame. For example, animTick2 = 3 gives candleFrameShift 6, so the second
                // frame shows.
                if (stage == 0) {
                    animTick2++;
                    if (animTick2 > 6) {
                        animTick2 = 1;
                    }
                    if (animTick2 <= 2) {
                        candleFrameShift = 0;
                    } else if (animTick2 <= 4) {
                        candleFrameShift = 6;
                    } else if (animTick2 <= 6) {
                        candleFrameShift = 12;
                    }
                    for (int i = 0; i < 8; i++) {
                        // Eight candles are spaced 120 px apart from candleX; the flame clip
                        // covers y 69 to 87 in world space, matching the blaze image's bottom-left
                        // anchor at 87.
                        screenGraphics.setClip(-cameraX + candleX - 2 + i * 120, -cameraY2 + 69, 6, 18);
                        screenGraphics.drawImage(TileMap.blazeImage, -cameraX + candleX + i * 120 - candleFrameShift - 2, -cameraY2 + 87, 36);
                        resetClip();
                        screenGraphics.drawImage(TileMap.candlerImage, -cameraX + candleX + i * 120, -cameraY2 + 164, 33);
                    }
                    // Levels 0 and 1 add two more candles starting at extraCandleX.
                    if (subStage <= 1) {
                        for (int i = 0; i < 2; i++) {
                            screenGraphics.setClip(-cameraX + extraCandleX - 2 + i * 120, -cameraY2 + 69, 6, 18);
                            screenGraphics.drawImage(TileMap.blazeImage, -cameraX + extraCandleX + i * 120 - candleFrameShift - 2, -cameraY2 + 87, 36);
                            resetClip();
                            screenGraphics.drawImage(TileMap.candlerImage, -cameraX + extraCandleX + i * 120, -cameraY2 + 164, 33);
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
                        // apart from lampX, and extraLampCount more are placed from extraLampX.
                        screenGraphics.setClip(-cameraX - 2 + lampX + i * 200, -cameraY2 + 127, 5, 4);
                        screenGraphics.drawImage(TileMap.streetLightLampImage, -cameraX + lampX + i * 200 - bobOffset - 2, -cameraY2 + 127, 20);
                        resetClip();
                        screenGraphics.drawImage(TileMap.streetLightImage, -cameraX + lampX + i * 200, -cameraY2 + 162, 33);
                    }
                    for (int i = 0; i < extraLampCount; i++) {
                        screenGraphics.setClip(-cameraX - 2 + extraLampX + i * 200, -cameraY2 + 127, 5, 4);
                        screenGraphics.drawImage(TileMap.streetLightLampImage, -cameraX + extraLampX + i * 200 - bobOffset - 2, -cameraY2 + 127, 20);
                        resetClip();
                        screenGraphics.drawImage(TileMap.streetLightImage, -cameraX + extraLampX + i * 200, -cameraY2 + 162, 33);
                    }
                }
                // Every layout entry whose fifth value is 1 draws a pass point at the position
                // given by its first two values.
                for (int i = 0; i < sceneExits[stage][subStage].length; i++) {
                    if (sceneExits[stage][subStage][i][4] == 1) {
                        TileMap.drawPassPoint(screenGraphics, sceneExits[stage][subStage][i][0], sceneExits[stage][subStage][i][1]);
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
                        slotX[i] = enemies[index[i]].posX;
                        slotY[i] = enemies[index[i]].posY;
                    }
                } else if (i <= bombSlotEnd - 1) {
                    if (bombSlots[i - enemyCount] != null) {
                        slotX[i] = bombSlots[i - enemyCount].worldX;
                        slotY[i] = bombSlots[i - enemyCount].worldY - 50;
                    }
                } else {
                    slotX[i] = player.posX;
                    slotY[i] = player.posY;
                }
            }
            // sort the draw order by y
            for (int i = 0; i < index.length; i++) {
                for (int j = i + 1; j < index.length; j++) {
                    if (slotY[i] >= slotY[j]) {
                        swapTemp = slotY[i];
                        slotY[i] = slotY[j];
                        slotY[j] = swapTemp;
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
            // means an enemy, below bombSlotEnd means bomb slot minus enemyCount, and anything else
            // is the player.
            for (int i = 0; i < index.length; i++) {
                if (index[i] <= enemyCount - 1) {
                    if (enemies[index[i]] != null) {
                        enemies[index[i]].draw(inGame);
                    }
                } else if (index[i] <= bombSlotEnd - 1) {
                    if (bombSlots[index[i] - enemyCount] != null) {
                        bombSlots[index[i] - enemyCount].update(inGame);
                    }
                } else {
                    player.draw(inGame);
                }
            }
            if (shots != null) {
                for (int i = 0; i < shots.length; i++) {
                    // While Hero.freezeTicks is nonzero, shots are not updated at all this frame.
                    if (shots[i] != null && !skillFreeze) {
                        shots[i].update();
                    }
                }
            }
            for (int i = 0; i < effectSlots.length; i++) {
                if (effectSlots[i] != null) {
                    effectSlots[i].updateAndRender();
                }
            }
            // Boss entries are drawn after the sorted layer, so they always appear on top of
            // enemies and the player; inactive ones are skipped.
            for (int i = 0; i < attackEffects.length; i++) {
                if (attackEffects[i] != null && !attackEffects[i].isInactive()) {
                    attackEffects[i].draw(inGame);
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
            int hpHeight = hpGaugeImage.getHeight();
            int mpHeight = mpGaugeImage.getHeight();
            // While an action is pending the bar is hidden and parked at y 320, so it slides back
            // in afterwards. With a 36 px bar the target is 284: 320 goes to 310, 300, 290, then
            // snaps to 284 because 290 is not above 294.
            if (actionPending) {
                hudBarY = 320;
            } else {
                // slide the bottom bar in
                if (hudBarY > 320 - hudBarImage.getHeight() + 10) {
                    hudBarY -= 10;
                } else {
                    hudBarY = 320 - hudBarImage.getHeight();
                }
                screenGraphics.drawImage(hudBarImage, 0, hudBarY, 20);
                for (int i = 0; i < 4; i++) {
                    // Each slot always shows its dim icon (entries 4 to 7). Slot i gets its bright
                    // icon when i <= skillLevel - 10, so skillLevel 10 lights one slot and 13
                    // lights all four.
                    screenGraphics.drawImage(skillIcons[i + 4], skillIconPos[i][0], skillIconPos[i][1] + hudBarY, 20);
                    if (i <= player.skillLevel - 10) {
                        screenGraphics.drawImage(skillIcons[i], skillIconPos[i][0], skillIconPos[i][1] + hudBarY, 20);
                    }
                }
                // One empty marker is drawn for each of Hero.mpSegments, with the first
                // Hero.mpSegment of them filled; positions come from mpMarkerPos.
                for (int i = 0; i < Hero.mpSegments; i++) {
                    screenGraphics.drawImage(markerImages[0], mpMarkerPos[i][0], mpMarkerPos[i][1] + hudBarY, 20);
                    if (i < Hero.mpSegment) {
                        screenGraphics.drawImage(markerImages[1], mpMarkerPos[i][0], mpMarkerPos[i][1] + hudBarY, 20);
                    }
                }
                for (int i = 0; i < 4; i++) {
                    // The cursor frames the selected skill (selectedSkill - 10) and blinks:
                    // visible for 5 frames, then hidden for 5, following animStep.
                    if (i == Hero.selectedSkill - 10 && animStep % 10 < 5) {
                        screenGraphics.drawImage(cursorImage, skillIconPos[i][0], skillIconPos[i][1] + hudBarY, 20);
                    }
                }
                // The gauges are only drawn once the bar has fully arrived. Each gauge is clipped
                // to a bottom-aligned strip whose height is value × height / max, using integer
                // division. For example, a 40 px HP image with hp 30 of 120 shows the bottom 10
                // px. maxHp and Hero.maxMp must be nonzero.
                if (hudBarY == 320 - hudBarImage.getHeight()) {
                    screenGraphics.setClip(16, 284 + (hpGaugeImage.getHeight() - player.hp * hpHeight / player.maxHp), hpGaugeImage.getWidth(),
                            player.hp * hpHeight / player.maxHp);
                    screenGraphics.drawImage(hpGaugeImage, 16, 284, 20);
                    screenGraphics.setClip(192, 285 + (mpGaugeImage.getHeight() - Hero.mpRemainder * mpHeight / Hero.maxMp), mpGaugeImage.getWidth(),
                            Hero.mpRemainder * mpHeight / Hero.maxMp);
                    screenGraphics.drawImage(mpGaugeImage, 192, 285, 20);
                    resetClip();
                    // At 50 energy or more, the portrait animation is drawn just under the MP
                    // circle.
                    if (player.mp >= 50) {
                        animPlayer.drawAnimated(screenGraphics, 192 + mpGaugeImage.getWidth() / 2 - 1, 285 + mpGaugeImage.getHeight() + 3, false, 0,
                                mpAnimImage);
                    }
                }
                resetClip();
            }
            // After the count changes, the timer restarts at 0 and is incremented to 1, so for
            // that one frame the digits use card frame 1. From the next frame on, they use frame 0
            // shifted 3 px right. The timer stops at 100 so it cannot grow without bound.
            if (player.attackCount > 0) {
                int digitX = 240 - attackDigitImages[2].getWidth() - 5;
                if (lastAttackCount != player.attackCount) {
                    attackFlashTimer = 0;
                }
                if (attackFlashTimer < 100) {
                    attackFlashTimer++;
                }
                if (attackFlashTimer < 2) {
                    attackDigitFrame = 1;
                    drawNumber(screenGraphics, attackDigitImages[attackDigitFrame], player.attackCount, digitX, 64, 1);
                } else if (attackFlashTimer >= 2) {
                    attackDigitFrame = 0;
                    drawNumber(screenGraphics, attackDigitImages[attackDigitFrame], player.attackCount, digitX + 3, 64, 1);
                }
                // The label image is anchored BOTTOM|RIGHT at the screen edge, one card height
                // below y 64.
                screenGraphics.drawImage(attackDigitImages[2], 240, 64 + attackDigitImages[0].getHeight(), 40);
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
                if (enemies[i] != null && !enemies[i].removed && enemies[i].hp > 0 && enemies[i].type > 0 && enemies[i].type <= 14) {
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
                if (targetEnemy.type > 0 && targetEnemy.type <= 10) {
                    barWidth = 100;
                } else if (targetEnemy.type >= 11 && targetEnemy.type <= 14) {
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
                screenGraphics.drawImage(Enemy.getHeadImage(targetEnemy.type), 236, 4, 24);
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
                                drawDialogueBox(dialogueX, dialogueY, dialogueWidth, 2);
                                break;
                            }
                            if (cutsceneActive) {
                                updateSpeakerPortrait();
                                slidePanelIn();
                                drawDialogueBox(dialogueX, dialogueY, dialogueWidth, 2);
                                break;
                            }
                            if (eventActive) {
                                updateSpeakerPortrait();
                                slidePanelIn();
                                drawDialogueBox(dialogueX, dialogueY, dialogueWidth, 2);
                                break;
                            }
                            updateSpeakerPortrait();
                            slidePanelIn();
                            drawDialogueBox(dialogueX, dialogueY, dialogueWidth, 2);
                            break;
                        case 1:
                            if (dialogOpen) {
                                updateSpeakerPortrait();
                                slidePanelIn();
                                drawDialogueBox(dialogueX, dialogueY, dialogueWidth, 2);
                                break;
                            }
                            if (cutsceneActive) {
                                updateSpeakerPortrait();
                                slidePanelIn();
                                // In stage 1 cutscenes, the box is only drawn up to dialogStep 5.
                                if (dialogStep <= 5) {
                                    drawDialogueBox(dialogueX, dialogueY, dialogueWidth, 2);
                                }
                                break;
                            }
                            updateSpeakerPortrait();
                            slidePanelIn();
                            drawDialogueBox(dialogueX, dialogueY, dialogueWidth, 2);
                            break;
                        case 2:
                            if (dialogOpen) {
                                updateSpeakerPortrait();
                                slidePanelIn();
                                drawDialogueBox(dialogueX, dialogueY, dialogueWidth, 2);
                                break;
                            }
                            if (cutsceneActive) {
                                updateSpeakerPortrait();
                                slidePanelIn();
                                // Stage 2 cutscene steps: up to 5 show the box, 6 shows nothing, 7
                                // to 12 show the box and reset cutsceneTimer, and 13 calls
                                // updatePlayerFacing each frame. After cutsceneDuration frames at step
                                // 13, actionRunning is cleared and the closing branch below runs.
                                if (dialogStep <= 5) {
                                    drawDialogueBox(dialogueX, dialogueY, dialogueWidth, 2);
                                    if (dialogStep == 5 && firstRun) {
                                        firstRun = false;
                                    }
                                    break;
                                }
                                if (dialogStep != 6) {
                                    if (dialogStep <= 12) {
                                        drawDialogueBox(dialogueX, dialogueY, dialogueWidth, 2);
                                        cutsceneTimer = 0;
                                        break;
                                    }
                                    if (dialogStep == 13) {
                                        cutsceneTimer++;
                                        if (cutsceneTimer < cutsceneDuration) {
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
                            drawDialogueBox(dialogueX, dialogueY, dialogueWidth, 2);
                            break;
                        case 3:
                            if (dialogOpen) {
                                updateSpeakerPortrait();
                                slidePanelIn();
                                drawDialogueBox(dialogueX, dialogueY, dialogueWidth, 2);
                                break;
                            }
                            if (cutsceneActive) {
                                updateSpeakerPortrait();
                                slidePanelIn();
                                drawDialogueBox(dialogueX, dialogueY, dialogueWidth, 2);
                                break;
                            }
                            updateSpeakerPortrait();
                            slidePanelIn();
                            drawDialogueBox(dialogueX, dialogueY, dialogueWidth, 2);
                            break;
                        case 4:
                            if (dialogOpen) {
                                updateSpeakerPortrait();
                                slidePanelIn();
                                drawDialogueBox(dialogueX, dialogueY, dialogueWidth, 2);
                                break;
                            }
                            if (cutsceneActive) {
                                updateSpeakerPortrait();
                                slidePanelIn();
                                if (dialogStep <= 10) {
                                    drawDialogueBox(dialogueX, dialogueY, dialogueWidth, 2);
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
                            // Closing a stage's dialogue sets that stage's boss-paused flag on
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
                                // subStage 5.
                                if (subStage != 4 && subStage == 5) {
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
        if (player != null && player.skillActive) {
            player.drawFlyLions();
        }
        if (bossDefeated) {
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
        if (Hero.state == 7 && player.transformTick >= 8 && player.transformTick < 10) {
            screenGraphics.setColor(white);
            screenGraphics.fillRect(0, 0, 240, 320);
        }
    }

/*
 * Draws the menu screens onto the shared static Graphics g and turns key and pointer input into
 * cursor moves and gameState changes. drawShopMenu tiles a background, draws a four-tab strip,
 * hands the tab body to drawWeaponPanel or drawButtonMenu (or draws it inline), and paints the
 * message box last so it lies on top. The list screens share one windowing scheme: firstVisibleRow is
 * the first visible row, shopCursor or cursorIndex marks the highlighted entry, and each draw
 * recomputes visibleLines from the font height. Images are loaded lazily on the first draw and
 * kept in fields. handleButtonMenuInput uses the same button geometry that drawButtonMenu draws.
 */

private void drawShopMenu() {
        resetClip();
        
        if (Hero.cachedImage == null) {
            Hero.cachedImage = DrawUtil.createMaskedImage("trans.png", "transt.png");
        }
        
        if (tabImage == null) {
            tabImage = loadImage("gamemenutab.png");
        }
        
        if (frameImage == null) {
            frameImage = loadImage("frame.png");
        }
        
        if (selectedFrameImage == null) {
            selectedFrameImage = loadImage("frame1.png");
        }
        
        // tabImage is cut into a 4 by 2 grid: the column is the tab and the row is the state, with
        // row 0 for the selected tab and row 1 for the others.
        int iw = tabImage.getWidth() >> 2;
        int ih = tabImage.getHeight() >> 1;
        int spriteW = Hero.cachedImage.getWidth();
        int spriteH = Hero.cachedImage.getHeight();
        
        // Tiles Hero.cachedImage in a 4 by 4 grid from the top-left corner as the backdrop.
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                screenGraphics.drawImage(Hero.cachedImage, col * spriteW, row * spriteH, 20);
            }
        }
        
        drawFrame(screenGraphics, 10, 0, 220, 300);
        
        // Tabs are 70 px wide but only 43 px apart, so they overlap and the last one drawn covers
        // its neighbours. For tabs 0 and 1 the strip is drawn right to left, for tabs 2 and 3 left
        // to right. The selected tab's frame and icon are painted over the strip afterwards either
        // way.
        if (tabIndex == 0 || tabIndex == 1) {
            for (int i = 3; i >= 0; i--) {
                drawFrame(screenGraphics, 20 + i * 43, 10, 70, 28);
                DrawUtil.drawAligned(screenGraphics, tabImage, i * iw, ih, iw, ih, 0, 20 + i * 43 + (70 - iw) / 2, 10 + (28 - ih) / 2, 20);
            }
        } else if (tabIndex == 2 || tabIndex == 3) {
            for (int i = 0; i < 4; i++) {
                drawFrame(screenGraphics, 20 + i * 43, 10, 70, 28);
                DrawUtil.drawAligned(screenGraphics, tabImage, i * iw, ih, iw, ih, 0, 20 + i * 43 + (70 - iw) / 2, 10 + (28 - ih) / 2, 20);
            }
        }
        
        // Anchor 20 is TOP|LEFT in MIDP Graphics, 17 is TOP|HCENTER and 24 is TOP|RIGHT.
        screenGraphics.drawImage(selectedFrameImage, 20 + 43 * tabIndex, 10, 20);
        
        DrawUtil.drawAligned(screenGraphics, tabImage, tabIndex * iw, 0, iw, ih, 0, 20 + 43 * tabIndex + (70 - iw) / 2, 10 + (28 - ih) / 2, 20);
        
        drawSoftkeys(screenGraphics, true, true);
        
        switch (tabIndex) {
            case 0: {
                int fontH = fontHeight;
                // With a line height of, say, 16: 245 - 16 - 10 = 219, and 219 / 16 - 1 = 12. The
                // loop uses <=, so up to 13 rows are drawn.
                int listHeight = 245 - screenGraphics.getFont().getHeight() - 10;
                
                visibleLines = (byte)(listHeight / fontH - 1);
                
                // The window starts at firstVisibleRow but is pulled back so it never runs past the
                // end. For example, 20 entries with 12 visible and firstVisibleRow 15 gives start 8. A
                // list shorter than the window makes start negative, so it is floored at 0.
                int start = firstVisibleRow;
                if (start + visibleLines > activeMenu.length) {
                    start = activeMenu.length - visibleLines;
                }
                
                if (start < 0) {
                    start = 0;
                }
                
                for (int i = 0; i <= visibleLines && start + i < activeMenu.length; i++) {
                    // The highlighted row is found relative to start, and drawScrollingText
                    // scrolls only that row's label within 180 px.
                    if (shopCursor - start == i) {
                        screenGraphics.setColor(11316396);
                    } else {
                        screenGraphics.setColor(16777215);
                    }
                    
                    screenGraphics.setClip(20, 40, 200, 260);
                    
                    if (shopCursor - start == i) {
                        drawScrollingText(screenGraphics, activeMenu[start + i], 20, 55 + i * fontH, 180, screenGraphics.getColor(), 1);
                    } else {
                        screenGraphics.drawString(activeMenu[start + i], 20, 55 + i * fontH, 20);
                    }
                    
                    resetClip();
                }
                
                if (activeMenu.length > visibleLines) {
                    // The bar gets the rows above the window, the rows below it (length - start -
                    // visibleLines) and the window size.
                    drawScrollBar(215, 55, 5, listHeight, start, activeMenu.length - start - visibleLines, visibleLines);
                }
                
                screenGraphics.setColor(0);
                screenGraphics.drawLine(15, 300 - screenGraphics.getFont().getHeight() - 6, 224, 300 - screenGraphics.getFont().getHeight() - 6);
                // The footer under the divider scrolls the description of the highlighted entry,
                // so itemDescriptions must have an entry at every index of activeMenu.
                drawScrollingText(screenGraphics, itemDescriptions[shopCursor], 20, 300 - screenGraphics.getFont().getHeight() - 5, 200, 0, 0);
                
                screenGraphics.drawImage(coinIcon, 210, 40, 24);
                // The coin count is drawn right-aligned just left of the coin icon, which is
                // itself right-anchored at x 210.
                drawNumber(screenGraphics, coinDigitsImage, player.coins, 210 - coinIcon.getWidth(), 40, 1);
                break;
            }
            
            case 1: {
                drawFrame(screenGraphics, 55, 40, 130, 100);
                
                // Only forms 0 and 1 have a preview sprite; any other form leaves the preview
                // frame empty.
                if (Hero.form == 0) {
                    player.idleAnim.drawAnimated(screenGraphics, 120, 115, false, 0, player.idleImage);
                } else if (Hero.form == 1) {
                    player.moveAnim.drawAnimated(screenGraphics, 120, 115, false, 0, player.moveImage);
                }
                
                String[] labels = {"体力", "狮魂", "攻击力"};
                // Attack is the stage's base value plus 100 per weapon level. For example, a base
                // of 50 at level 3 shows 350.
                int[] values = {player.hp, player.mp, Hero.stageStats[player.stage][2] + Hero.itemCounts[0] * 100};
                int[] maxValues = {player.maxHp, player.totalMp};
                
                int statY = 135;
                
                screenGraphics.setColor(textColor);
                
                for (int i = 0; i < labels.length; i++) {
                    drawFrame(screenGraphics, 20, statY + i * 42, 200, 38);
                    // Each label is vertically centred in its 38 px frame, and frames are stacked
                    // 42 px apart.
                    screenGraphics.drawString(labels[i], 30, statY + (38 - fontHeight) / 2 + i * 42, 20);
                    screenGraphics.drawString(values[i] + "", 30 + bodyFont.stringWidth(labels[i]) + 30, statY + (38 - fontHeight) / 2 + i * 42, 20);
                }
                
                // maxValues has only two entries, so only the first two rows get the " / max"
                // suffix and attack shows a bare value.
                for (int i = 0; i < maxValues.length; i++) {
                    screenGraphics.drawString(" / " + maxValues[i], 30 + bodyFont.stringWidth(labels[i]) + 30 + 30, statY + (38 - fontHeight) / 2 + i * 42, 20);
                }
                
                screenGraphics.setColor(0);
                screenGraphics.drawLine(15, 300 - screenGraphics.getFont().getHeight() - 6, 224, 300 - screenGraphics.getFont().getHeight() - 6);
                
                // Hint line: centred when it fits, otherwise scrolled to the left and wrapped around
                String hint = "体力和攻击力可以通过商店中的道具进行强化";
                int hintX = 20;
                int hintY = 300 - screenGraphics.getFont().getHeight() - 5;
                int hintWidth = 200;
                screenGraphics.setColor(0);
                screenGraphics.setClip(hintX, hintY, hintWidth, fontHeight);
                // A hint narrower than the box is drawn centred. Otherwise it moves left one pixel
                // per frame, and once it has fully left the box it restarts at the right edge.
                if (screenGraphics.getFont().stringWidth(hint) < hintWidth) {
                    screenGraphics.drawString(hint, hintX + (hintWidth >> 1), hintY, 17);
                } else {
                    screenGraphics.drawString(hint, hintX + --marqueeX, hintY, 20);
                }
                if (marqueeX < -screenGraphics.getFont().stringWidth(hint)) {
                    marqueeX = hintWidth;
                }
                resetClip();
                break;
            }
            
            case 2:
                drawWeaponPanel(screenGraphics, 10, 40, 220, 260);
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
        
        int fontH = fontHeight;
        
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
        
        int start = firstVisibleRow;
        if (start + visibleLines > activeMenu.length) {
            start = activeMenu.length - visibleLines;
        }
        
        if (start < 0) {
            start = 0;
        }
        
        for (int i = 0; i < visibleLines && start + i < activeMenu.length; i++) {
            if (shopCursor - start == i) {
                graphics.setColor(11316396);
            } else {
                graphics.setColor(16777215);
            }
            
            graphics.setClip(20, 40, 180, 260);
            
            if (shopCursor - start == i) {
                drawScrollingText(graphics, activeMenu[start + i], 20, listY + i * fontH, 180, graphics.getColor(), 1);
            } else {
                graphics.drawString(activeMenu[start + i], 20, listY + i * fontH, 20);
            }
            
            resetClip();
        }
        
        if (activeMenu.length > visibleLines) {
            drawScrollBar(215, listY, 5, listHeight, start, activeMenu.length - start - visibleLines, visibleLines);
        }
        
        graphics.setColor(0);
        graphics.drawLine(15, 300 - graphics.getFont().getHeight() - 6, 224, 300 - graphics.getFont().getHeight() - 6);
        // Here the footer shows itemNames at shopCursor rather than a description.
        drawScrollingText(screenGraphics, itemNames[shopCursor], 20, 300 - graphics.getFont().getHeight() - 5, 200, 0, 0);
        
        screenGraphics.drawImage(coinIcon, 210, 40, 24);
        drawNumber(screenGraphics, coinDigitsImage, player.coins, 210 - coinIcon.getWidth(), 40, 1);
    }

private void drawButtonMenu() {
        // Each button row takes fontHeight + 1 px, plus 10 px of padding in total.
        int buttonHeight = (fontHeight + 1) * buttonMenuLabels.length + 10;
        int maxWidth = 0;
        
        // A label replaces the stored width only if its own width exceeds the stored value, and
        // the stored value already includes the 50 px margin. For example, labels 60 and 80 px
        // wide give 110, because 80 < 110.
        for (int i = 0; i < buttonMenuLabels.length; i++) {
            if (screenGraphics.getFont().stringWidth(buttonMenuLabels[i]) > maxWidth) {
                maxWidth = screenGraphics.getFont().stringWidth(buttonMenuLabels[i]) + 50;
            }
        }
        
        // Subtraction binds tighter than >>, so this is (240 - maxWidth) / 2. It centres the box
        // on a 240 by 320 screen.
        int buttonX = 240 - maxWidth >> 1;
        int buttonY = 320 - buttonHeight >> 1;
        
        drawFrame(screenGraphics, buttonX, buttonY, maxWidth, buttonHeight);
        
        for (int i = 0; i < buttonMenuLabels.length; i++) {
            if (shopCursor == i) {
                screenGraphics.setColor(11316396);
            } else {
                screenGraphics.setColor(16777215);
            }
            
            screenGraphics.drawString(buttonMenuLabels[i], 120, buttonY + 5 + (fontHeight + 1) * i, 17);
        }
    }

private void showMessage(String text) {
        hasMessage = true;
        // The text is wrapped to 100 px so it fits inside the 120 px message box with margins.
        messageLines = wrapText(text, 100);
    }

    private void drawMessage() {
        if (hasMessage) {
            drawFrame(screenGraphics, 60, 120, 120, 80);
            
            screenGraphics.setColor(textColor);
            
            // The block of lines is centred vertically in the 80 px box. Each line is centred
            // horizontally using the static font's width.
            int startY = 120 + (80 - messageLines.length * fontHeight) / 2;
            
            for (int i = 0; i < messageLines.length; i++) {
                screenGraphics.drawString(messageLines[i], 60 + (120 - font.stringWidth(messageLines[i])) / 2, startY + i * fontHeight, 20);
            }
        }
    }

private void handleButtonMenuInput() {
        int maxWidth = 0;
        
        for (int i = 0; i < buttonMenuLabels.length; i++) {
            if (screenGraphics.getFont().stringWidth(buttonMenuLabels[i]) > maxWidth) {
                maxWidth = screenGraphics.getFont().stringWidth(buttonMenuLabels[i]) + 50;
            }
        }
        
        // The hit-test geometry repeats drawButtonMenu's. Each row below is a
        // strip fontHeight + 1 px tall, starting 5 px below buttonY.
        int buttonHeight = (fontHeight + 1) * buttonMenuLabels.length + 10;
        int buttonX = 240 - maxWidth >> 1;
        int buttonY = 320 - buttonHeight >> 1;
        
        // A tap on a row acts at once, without moving shopCursor and without calling
        // clearPointer. The key checks below still run in the same call.
        if (isPointerInside(buttonX, buttonY + 5 + 0, maxWidth, fontHeight + 1)) {
            openedInGame = false;
            gameState = 6;
        } else if (isPointerInside(buttonX, buttonY + 5 + (fontHeight + 1), maxWidth, fontHeight + 1)) {
            // The help entry wraps helpText to 180 px into activeMenu. It sets openedInGame so
            // that drawTextPanel skips the menu background.
            openedInGame = true;
            gameState = 28;
            activeMenu = wrapText(helpText, 180);
        } else if (isPointerInside(buttonX, buttonY + 5 + (fontHeight + 1 << 1), maxWidth, fontHeight + 1)) {
            gameState = 27;
        } else if (isPointerInside(buttonX, buttonY + 5 + (fontHeight + 1) * 3, maxWidth, fontHeight + 1)) {
            gameState = 17;
        }
        
        // Up and down wrap around. For example, pressing up at entry 0 goes to buttonMenuLabels.length - 1,
        // and pressing down on the last entry goes back to 0.
        if (keyStates[0] == 1) {
            if (shopCursor > 0) {
                shopCursor--;
            } else {
                shopCursor = buttonMenuLabels.length - 1;
            }
        } else if (keyStates[1] == 1) {
            if (shopCursor < buttonMenuLabels.length - 1) {
                shopCursor++;
            } else {
                shopCursor = 0;
            }
        }
        
        // Confirm keys, or a tap in the 40 by 40 box at the bottom-left corner, run the
        // highlighted entry with the same outcomes as tapping its row. clearPointer runs only on
        // this path.
        if (keyStates[4] == 1 || keyStates[6] == 1 || isPointerInside(0, 280, 40, 40)) {
            switch (shopCursor) {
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
        int fontH = fontHeight;
        int listY = y + 10;
        // The window is the panel height less 25 px for the footer and the margin. The x and width
        // arguments are not used; the positions are fixed.
        int listHeight = height - 15 - 10;
        
        visibleLines = (byte)(listHeight / fontH - 1);
        
        int start = firstVisibleRow;
        if (start + visibleLines > activeMenu.length) {
            start = activeMenu.length - visibleLines;
        }
        
        if (start < 0) {
            start = 0;
        }
        
        for (int i = 0; i <= visibleLines && start + i < activeMenu.length; i++) {
            // This list is driven by cursorIndex, not shopCursor, and the footer shows the
            // action text at that index.
            if (cursorIndex - start == i) {
                graphics.setColor(11316396);
            } else {
                graphics.setColor(textColor);
            }
            
            graphics.drawString(activeMenu[start + i], 40, y + 5 + i * fontH, 20);
        }
        
        if (activeMenu.length > visibleLines) {
            drawScrollBar(195, listY, 5, listHeight, start, activeMenu.length - start - visibleLines, visibleLines);
        }
        
        graphics.setColor(0);
        graphics.drawLine(35, y + height - 6, 204, y + height - 6);
        drawScrollingText(screenGraphics, itemActions[cursorIndex], 40, y + height - 5, 160, 0, 0);
    }

private void drawVolumeSettings() {
        // Every null slot in volumeImages is filled from set<index>.png. The code below reads slots 0 and
        // 1, so volumeImages needs at least two entries.
        for (int j = 0; j < volumeImages.length; j++) {
            if (volumeImages[j] == null) {
                volumeImages[j] = loadImage("set" + j + ".png");
            }
        }
        
        // The menu background is drawn only when this screen was not opened in game and the state
        // is 5. Otherwise the volume box draws over whatever is already on screen.
        if (!openedInGame && gameState == 5) {
            drawMenuBackground();
        }
        
        drawFrame(screenGraphics, 30, 54, 180, 212);
        
        screenGraphics.setColor(0);
        screenGraphics.drawLine(35, 54 + screenGraphics.getFont().getHeight() + 5, 204, 54 + screenGraphics.getFont().getHeight() + 5);
        screenGraphics.setColor(textColor);
        screenGraphics.drawString("音量设置", 120, 59, 17);
        
        for (int i = 0; i < 10; i++) {
            // Ten copies of slot image 0 form the bar, starting at x 70 and vertically centred on
            // the 320 px height.
            screenGraphics.drawImage(volumeImages[0], 70 + i * volumeImages[0].getWidth(), 320 - volumeImages[0].getHeight() >> 1, 20);
        }
        
        screenGraphics.drawString("小", 70, (320 - volumeImages[0].getHeight() >> 1) + 5, 20);
        screenGraphics.drawString("大", 170, (320 - volumeImages[0].getHeight() >> 1) + 5, 24);
        // The marker is placed at slot volume. For example, volume 3 with 10 px slot volumeImages puts it
        // at x 100.
        screenGraphics.drawImage(volumeImages[1], 70 + volume * volumeImages[0].getWidth(), 320 - volumeImages[1].getHeight() >> 1, 20);
        
        drawSoftkeys(screenGraphics, false, true);
    }

private void drawTextPanel() {
        if (!openedInGame) {
            drawMenuBackground();
        }
        
        drawFrame(screenGraphics, 15, 40, 210, 240);
        
        int fontHeightTotal = fontHeight + 4;
        // Rows are fontHeight + 4 apart. With a 16 px line that is 220 / 20 - 1 = 10, and the <=
        // loop draws up to 11 rows.
        visibleLines = (byte)(220 / fontHeightTotal - 1);
        
        int start = firstVisibleRow;
        if (start + visibleLines > activeMenu.length) {
            start = activeMenu.length - visibleLines;
        }
        
        if (start < 0) {
            start = 0;
        }
        
        for (int i = 0; i <= visibleLines && start + i < activeMenu.length; i++) {
            DrawUtil.drawShadowText(screenGraphics, activeMenu[start + i], 25, 50 + i * fontHeightTotal);
        }
        
        if (activeMenu.length > visibleLines) {
            // The scroll bar spans the same 220 px height used to size the window.
            drawScrollBar(210, 50, 5, 220, start, activeMenu.length - start - visibleLines, visibleLines);
        }
        
        screenGraphics.setColor(11842740);
        drawSoftkeys(screenGraphics, false, true);
    }

/*
 * Drives the ending sequence and turns raw key codes into per-tick key states. Each drawEnding call
 * paints one frame: it fades the 240x320 screen in and then out as animStep rises, scrolls the
 * text in lines up a band, reveals wanImage stroke by stroke while animStep2 counts frames, and
 * finally switches gameState to 5. keyPressed and keyReleased map device key codes to fourteen
 * slots of keyStates. Each advanceKeys call ages those states, so a press reads as 1 for exactly
 * one call before it becomes 2 or -1, and resetKeys clears everything.
 */


    /**
     * The phase is chosen only from animStep, scrolling and animStep2, and each call paints one
     * full frame. Calling it advances scrollOffset2 or animStep2, so the call count sets the
     * animation speed.
     */
    private void drawEnding() {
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
        // Checked on every call after the reveal. It clears the screen and draws the prompt
        // string centred just above the bottom edge; on the first such call it also loads the
        // menu images and drops both intro images. State 22 then returns to the menu on a key.
        if (animStep2 >= 29) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            screenGraphics.setColor(16777215);
            screenGraphics.setFont(font);
            resetClip();
            if (animStep2 == 29) {
                loadMenuImages();
                wanImage = null;
                gameOverImage = null;
                releaseResources();
            }
            int stringWidth = font.stringWidth("\u6309OK\u952e\u8fd4\u56de\u4e3b\u83dc\u5355");
            screenGraphics.drawString("\u6309OK\u952e\u8fd4\u56de\u4e3b\u83dc\u5355", (240 - stringWidth) / 2, 320 - 3 * fontHeight, 20);
        }
    }


    /**
     * Presses are ignored entirely while inputLocked is set. Unmapped codes leave slot at -1 and
     * change nothing.
     */
    public final void keyPressed(int keyCode) {
        if (inputLocked) {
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
        // State 3 is written only when the same slot is pressed again while ticksSincePress is negative.
        // Otherwise a press always starts a fresh state 1.
        if (slot >= 0 && lastKey2 == slot && ticksSincePress < 0) {
            keyStates[slot] = 3;
            return;
        }
        if (slot >= 0) {
            ticksSincePress = 0;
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
        ticksSincePress++;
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
     * Also forgets lastKey2 and the held pointer press, so the next press always starts at state 1
     * and a tap acts only once.
     */
    private static void clearInput() {
        ticksSincePress = 0;
        lastKey2 = -1;
        lastPressX = -1;
        lastPressY = -1;
        for (int index = 0; index < keyStates.length; index++) {
            keyStates[index] = 0;
            pendingKeyStates[index] = 0;
        }
    }

/*
 * Runs the game's per-update logic as a state machine switched on the static gameState.
 * updateState reads the latched keyStates array and pointer hit tests, then moves between splash,
 * sound choice, main menu, play, inventory, shop, text pages, exit confirmation, step-by-step
 * scene loading, continue and game-over states. Most fields are static and shared with other
 * classes (player, enemies, attackEffects, cameraX, cameraY2, stage), so scene, camera and item data
 * carry across state changes. Scene loading in state 18 does one step per call and reaches play
 * (state 6) only after every step has run. Touch regions are fixed rectangles on a 240 by 320
 * screen, with the soft keys at the two bottom corners.
 */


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
                    soundEnabled = true;
                    volume = 10;
                    gameState = 3;
                    loadMenuImages();
                    return;
                } else if (keyStates[5] == 1 || isPointerInside(200, 280, 40, 40)) {
                    soundEnabled = false;
                    volume = 0;
                    gameState = 3;
                    loadMenuImages();
                    return;
                }
                break;
            case 3:
                // Input is ignored until introTick reaches 75.
                if (introTick < 75) {
                    return;
                }
                for (int keyIdx = 0; keyIdx < 14; keyIdx++) {
                    // Any key or a tap anywhere on the 240 by 320 screen ends the splash. The tap
                    // test does not depend on keyIdx, so a tap matches on every pass of the loop.
                    if (keyStates[keyIdx] == 1 || isPointerInside(0, 0, 240, 320)) {

                        releaseSoundSlot(0);

                        gameState = 5;
                        inputLocked = true;
                        animStep = 0;
                        loadMenuImages();
                        // Dropping the splash images lets their memory be reclaimed before the
                        // main menu runs.
                        this.menuAnimImage = null;
                        this.roleAltImage = null;
                        this.roleSlideImage = null;
                        for (int idx = 0; idx < this.blackBlockImages.length; idx++) {
                            this.blackBlockImages[idx] = null;
                        }
                    }
                }
                return;
            case 4:
                for (int kIdx = 0; kIdx < 14; kIdx++) {
                    if (keyStates[kIdx] == 1) {
                        gameState = 5;
                        inputLocked = true;
                        animStep = 0;
                    }
                }
                return;
            case 5:
                // Button size comes from the menu strip: each entry is the strip's height divided
                // by the row count. For example, a 100 by 140 strip with 7 rows gives 20-pixel
                // entries, buttons of 120 by 28 at x = 60, and menuBtnY = (320 - 196) / 2 = 62.
                int imgW = this.menuStripImages[0].getWidth();
                int imgH = this.menuStripImages[0].getHeight() / this.menuRows.length;

                int menuBtnW = imgW + 20;
                int menuBtnH = imgH + 8;
                int menuBtnX = (240 - menuBtnW) / 2;
                // Centering uses rows of menuBtnH without the 2-pixel spacing, while the tap rows
                // below do include it. With the numbers above, row 0 starts at y 62, row 1 at 92
                // and row 6 at 242.
                int menuBtnY = (320 - menuRows.length * menuBtnH) / 2;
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
                    firstVisibleRow = 0;
                    // The tapped row 3 resets the scroll and gives the page a list made from an
                    // empty string; the key path for row 3 below leaves activeMenu and firstVisibleRow
                    // as they were.
                    this.activeMenu = wrapText("", 200);
                    gameState = 13;
                    animStep = 0;
                } else if (isPointerInside(menuBtnX, menuBtnY + 4 * (menuBtnH + menuBtnSpacing), menuBtnW, menuBtnH)) {
                    firstVisibleRow = 0;
                    this.activeMenu = wrapText(helpText, 180);
                    gameState = 14;
                    animStep = 0;
                } else if (isPointerInside(menuBtnX, menuBtnY + 5 * (menuBtnH + menuBtnSpacing), menuBtnW, menuBtnH)) {
                    firstVisibleRow = 0;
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
                        this.menuCursor = this.menuRows.length - 1;
                    }
                }
                if (keyStates[1] == 1) {
                    if (this.menuCursor < this.menuRows.length - 1) {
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
                            firstVisibleRow = 0;
                            this.activeMenu = wrapText(this.helpText, 180);
                            gameState = 14;
                            animStep = 0;
                            return;
                        case 5:
                            firstVisibleRow = 0;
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
                if (loadingBarFill != null) {
                    loadingBarFill = null;
                }
                if (loadingImage2 != null) {
                    loadingImage2 = null;
                }
                // The opening wait in the first scene: select or any tap resets the player, opens
                // the pending dialog and ends the wait. Until then the rest of this state does not
                // run.
                if (storyPageShown && subStage == 0) {
                    scrollTextSpeed = 2;
                    if (keyStates[4] <= 0 && !isPointerInside(0, 0, 240, 320)) {
                        break;
                    }
                    player.setState(0);
                    actionRunning = true;
                    animStep = 0;
                    storyPageShown = false;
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
                    if (bossDefeated) {
                        advanceStage();
                        return;
                    }
                    break;
                }
                if (!actionPending) {
                    // Opening the shop saves progress first, then starts on tab 0 at the top of
                    // its list with input cleared.
                    if (keyStates[6] == 1 || isPointerInside(0, 280, 40, 40)) {
                        openedInGame = true;
                        active2 = true;
                        gameState = 8;
                        saveProgress();
                        firstVisibleRow = 0;
                        shopCursor = 0;
                        tabIndex = 0;
                        activeMenu = itemShopLabels;
                        clearInput();
                    }
                    // Opening the inventory rebuilds every row label so the counts are current.
                    if (keyStates[5] == 1 || isPointerInside(200, 280, 40, 40)) {
                        gameState = 7;
                        bottomLabels = null;
                        firstVisibleRow = 0;
                        cursorIndex = 0;
                        activeMenu = itemLabels;
                        for (int i = 0; i < itemLabels.length; i++) {
                            itemLabels[i] = new StringBuffer().append(Hero.itemNames[rowItemIds[i]]).append("X ")
                                    .append(Hero.itemCounts[rowItemIds[i]]).toString();
                        }
                        clearInput();
                    }
                    // mark defeated enemies of the current scene as gone
                    for (int i = 0; i < enemies.length; i++) {
                        // Only dead enemies of types 1 to 10 and 31 to 32 are recorded here. As a
                        // side effect, objectData and objectPositions now point at the current
                        // scene's tables.
                        if (enemies[i] != null && enemies[i].removed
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
                            objectData = LevelData.records[sceneIndex];
                            objectPositions = LevelData.positions[sceneIndex];
                            objectData[enemies[i].getLevel()][11] = 1;
                            enemies[i] = null;
                        }
                    }
                    // The ending dialog starts only in the last scene of each stage: subStage 3
                    // for stage 0, 4 for stage 1, and 5 for stages 2 and 3.
                    if (isNearBoss()) {
                        switch (stage) {
                            case 0:
                                if (subStage == 3) {
                                    startStageEndDialog();
                                    dialogueLines = battleDialogs[0];
                                    currentSpeakers = battleSpeakers[0];
                                }
                                break;
                            case 1:
                                if (subStage == 4) {
                                    startStageEndDialog();
                                    dialogueLines = battleDialogs[1];
                                    currentSpeakers = battleSpeakers[1];
                                }
                                break;
                            case 2:
                                if (subStage == 5) {
                                    startStageEndDialog();
                                    dialogueLines = battleDialogs[2];
                                    currentSpeakers = battleSpeakers[2];
                                }
                                break;
                            case 3:
                                if (subStage == 5) {
                                    startStageEndDialog();
                                    dialogueLines = battleDialogs[3];
                                    currentSpeakers = battleSpeakers[3];
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    for (int i = 0; i < enemies.length; i++) {
                        // Every dead enemy still in the array is removed here, whatever its type;
                        // types 11 to 14 first set bossDefeated and select that stage's boss
                        // dialog.
                        if (enemies[i] != null && enemies[i].removed) {
                            if (enemies[i].type >= 11 && enemies[i].type <= 14) {
                                bossDefeated = true;
                                switch (stage) {
                                    case 0:
                                        if (subStage == bossDialogScenes[0]) {
                                            dialogueLines = bossDialogs[0];
                                            currentSpeakers = bossSpeakers[0];
                                        }
                                        break;
                                    case 1:
                                        if (subStage == 4) {
                                            dialogueLines = bossDialogs[1];
                                            currentSpeakers = bossSpeakers[1];
                                        }
                                        break;
                                    case 2:
                                        if (subStage == 5) {
                                            dialogueLines = bossDialogs[2];
                                            currentSpeakers = bossSpeakers[2];
                                        }
                                        break;
                                    case 3:
                                        if (subStage == 5) {
                                            dialogueLines = bossDialogs[3];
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
                    if (bossDefeated) {
                        // the boss is down: finish off the remaining minions
                        for (int i = 0; i < enemies.length; i++) {
                            // Living minions of types 1 to 9 get their hp set to 0 so the enemy
                            // update handles their death.
                            if (enemies[i] != null && !enemies[i].removed && enemies[i].hp > 0 && enemies[i].type > 0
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
                    for (int i = 0; i < attackEffects.length; i++) {
                        if (attackEffects[i] != null) {
                            attackEffects[i].update();
                        }
                    }
                    updateSceneExits(stage, subStage);
                    // While the tutorial is up, the player does not move; select or a tap begins
                    // closing it, and clearing keyStates[4] keeps the same press from acting again
                    // later in this update.
                    if (paused && TutorialScreen.typing) {
                        if ((keyStates[4] == 1 || isPointerInside(0, 0, 240, 320)) && TutorialScreen.textFinished) {
                            keyStates[4] = 0;
                            TutorialScreen.advance = true;
                        }
                    } else {
                        player.update();
                    }
                    // keep the camera following the player
                    if (cameraLocked) {
                        // Locked mode keeps the player at least 20 pixels inside the view
                        // horizontally; with cameraX = 100, player.posX stays between 120 and 320.
                        // Passing the lower margin instead drags the camera down with the player.
                        if (player.posX > cameraX + 240 - 20) {
                            player.posX = cameraX + 240 - 20;
                        } else if (player.posX < cameraX + 20) {
                            player.posX = cameraX + 20;
                        }
                        if (player.posY - followOffsetY > cameraY2 + 320 - 10) {
                            player.posY = cameraY2 + 320 - 10 + followOffsetY;
                            cameraY2 = player.posY - followOffsetY;
                        } else if (player.posY < cameraY2 + 10 - followOffsetY) {
                            player.posY = cameraY2 + 10 - followOffsetY;
                        }
                    } else if (paused && TutorialScreen.lockCamera) {
                        // During a tutorial that locks the camera, x is clamped the same way, and
                        // y still follows the player within the map's vertical limits.
                        if (player.posX > cameraX + 240 - 20) {
                            player.posX = cameraX + 240 - 20;
                        } else if (player.posX < cameraX + 20) {
                            player.posX = cameraX + 20;
                        }
                        if (followOffsetY > 0) {
                            cameraY2 = player.posY - followOffsetY;
                        }
                        if (cameraY2 < 4) {
                            cameraY2 = 4;
                        } else if (cameraY2 > TileMap.mapHeight * TileMap.tileHeight - 320 - 4) {
                            cameraY2 = TileMap.mapHeight * TileMap.tileHeight - 320 - 4;
                        }
                    } else {
                        // Free scroll keeps a 90-pixel lead on the side the player faces. With
                        // cameraX = 0, player.posX = 200 and facing right, 290 > 240, so cameraX
                        // becomes 50 and the player sits 90 pixels from the right edge. The
                        // parallax layers shift 4 pixels per update unless the camera is already
                        // at the map's edge.
                        if (player.posX + 90 > cameraX + 240 && player.facingRight) {
                            if (cameraX < TileMap.mapWidth * TileMap.tileWidth - 240) {
                                TileMap.scrollX -= 4;
                                TileMap.scrollX2 -= 4;
                            }
                            cameraX += player.posX + 90 - cameraX - 240;
                        } else if (player.posX - 90 < cameraX && !player.facingRight) {
                            if (cameraX > 0) {
                                TileMap.scrollX += 4;
                                TileMap.scrollX2 += 4;
                            }
                            cameraX -= cameraX + 90 - player.posX;
                        }
                        if (followOffsetY > 0) {
                            cameraY2 = player.posY - followOffsetY;
                        }
                        // The clamps run after the follow step, so the view never shows past the
                        // map's left or right edge, or within 4 pixels of its top or bottom.
                        if (cameraX < 0) {
                            cameraX = 0;
                        }
                        if (cameraX >= TileMap.mapWidth * TileMap.tileWidth - 240) {
                            cameraX = TileMap.mapWidth * TileMap.tileWidth - 240;
                        }
                        if (cameraY2 < 4) {
                            cameraY2 = 4;
                        } else if (cameraY2 > TileMap.mapHeight * TileMap.tileHeight - 320 - 4) {
                            cameraY2 = TileMap.mapHeight * TileMap.tileHeight - 320 - 4;
                        }
                    }
                    if (player.posX <= 10) {
                        player.posX = 10;
                    }
                    // scene exits: index 4 active flag, 0/1 position, 2/3 target scene, 5/6 entry point, 7 exit id
                    for (int i = 0; i < sceneExits[stage][subStage].length; i++) {
                        if (sceneExits[stage][subStage][i][4] == 1) {
                            if (isPlayerNear(sceneExits[stage][subStage][i][0], sceneExits[stage][subStage][i][1])) {
                                // While the latch is set, standing on an exit ends this update
                                // before the bounds and death checks below.
                                if (exitLatched) {
                                    return;
                                }
                                exitLatched = true;
                                int exitId = sceneExits[stage][subStage][i][7];
                                player.posX = sceneExits[stage][subStage][i][5];
                                player.posY = sceneExits[stage][subStage][i][6];
                                // The old indices are kept because stage changes before subStage
                                // is read from the same exit row.
                                int oldStage = stage;
                                int oldSubStage = subStage;
                                stage = sceneExits[oldStage][oldSubStage][i][2];
                                subStage = sceneExits[oldStage][oldSubStage][i][3];
                                for (int k = 0; k < sceneExits[stage][subStage].length; k++) {
                                    if (exitId == sceneExits[stage][subStage][k][7]) {
                                        arrivalPoint[0] = sceneExits[stage][subStage][k][0];
                                        arrivalPoint[1] = sceneExits[stage][subStage][k][1];
                                    }
                                }
                                syncActorsToLayer();
                                Enemy.clearImageCache();
                                gameState = 19;
                                return;
                            }
                            // The latch is released only after the player leaves the arrival
                            // point. The check runs once for each active exit.
                            if (!isPlayerNear(arrivalPoint[0], arrivalPoint[1])) {
                                exitLatched = false;
                            }
                        }
                    }
                    if (player.posY <= 10) {
                        player.posY = 10;
                    } else if (player.posY >= TileMap.mapHeight * TileMap.tileHeight - 10) {
                        player.posY = TileMap.mapHeight * TileMap.tileHeight - 10;
                    }
                    // Death leads to the continue screen while the player has lives left, and
                    // otherwise straight to game over.
                    if (player != null && player.isDeathFinished()) {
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
                    if (firstVisibleRow < activeMenu.length - visibleLines) {
                        firstVisibleRow++;
                    }
                    if (cursorIndex < activeMenu.length - 1) {
                        cursorIndex++;
                    }
                }
                if (keyStates[0] == 1) {
                    if (cursorIndex > 0) {
                        cursorIndex--;
                    }
                    if (firstVisibleRow > 0) {
                        firstVisibleRow--;
                    }
                }
                // An item is used on select, the left soft key or a bottom-left tap, only if the
                // row's item count is above 0 and the player is not busy. The count drops after
                // the item's effect is applied, and the row label and message then update; the tap
                // is dropped, so a held tap neither closes the message nor uses a second item.
                if (keyStates[4] != 1 && keyStates[6] != 1 && !isPointerInside(0, 280, 40, 40)
                        || Hero.itemCounts[rowItemIds[cursorIndex]] <= 0 || player.invincible) {
                    break;
                }
                player.applyItemEffect(rowItemIds[cursorIndex], 1);
                Hero.itemCounts[rowItemIds[cursorIndex]]--;
                itemLabels[cursorIndex] = new StringBuffer().append(Hero.itemNames[rowItemIds[cursorIndex]]).append("X ")
                        .append(Hero.itemCounts[rowItemIds[cursorIndex]]).toString();
                showMessage(itemActions[cursorIndex]);
                clearPointer();
                return;
            case 8:
                // Keys are cleared while the message is showing, so the dismissing press does not
                // also act on the shop.
                if (hasMessage) {
                    if (keyStates[4] == 1 || isPointerInside(0, 0, 240, 320)) {
                        hasMessage = false;
                    }
                    clearInput();
                    return;
                }
                // shop tabs; their hit boxes depend on the open tab
                if (tabIndex != 0 && tabIndex != 1) {
                    if (tabIndex == 2) {
                        if (isPointerInside(20, 10, 43, 28)) {
                            tabIndex = 0;
                            onShopTabChanged();
                        } else if (isPointerInside(63, 10, 43, 28)) {
                            tabIndex = 1;
                            onShopTabChanged();
                        } else if (isPointerInside(176, 10, 43, 28)) {
                            tabIndex = 3;
                            onShopTabChanged();
                        }
                    } else if (tabIndex == 3) {
                        if (isPointerInside(20, 10, 43, 28)) {
                            tabIndex = 0;
                            onShopTabChanged();
                        } else if (isPointerInside(63, 10, 43, 28)) {
                            tabIndex = 1;
                            onShopTabChanged();
                        } else if (isPointerInside(106, 10, 43, 28)) {
                            tabIndex = 2;
                            onShopTabChanged();
                        }
                    }
                } else if (isPointerInside(20, 10, 43, 28)) {
                    tabIndex = 0;
                    onShopTabChanged();
                } else if (isPointerInside(90, 10, 43, 28)) {
                    tabIndex = 1;
                    onShopTabChanged();
                } else if (isPointerInside(133, 10, 43, 28)) {
                    tabIndex = 2;
                    onShopTabChanged();
                } else if (isPointerInside(176, 10, 43, 28)) {
                    tabIndex = 3;
                    onShopTabChanged();
                }
                // Leaving the shop returns to play and clears openedInGame, so the text pages then go
                // back to the main menu.
                if (keyStates[5] == 1 || isPointerInside(200, 280, 40, 40)) {
                    openedInGame = false;
                    gameState = 6;
                    clearInput();
                }
                // Left and right wrap through tabs 0 to 3. Tabs 0 and 2 reset the scroll and swap
                // in their list, tab 3 resets only the selected row, and tab 1 keeps everything.
                if (keyStates[2] == 1) {
                    if (tabIndex > 0) {
                        tabIndex--;
                    } else {
                        tabIndex = 3;
                    }
                    if (tabIndex == 0) {
                        firstVisibleRow = 0;
                        shopCursor = 0;
                        activeMenu = itemShopLabels;
                    } else if (tabIndex == 2) {
                        firstVisibleRow = 0;
                        shopCursor = 0;
                        activeMenu = itemNames;
                    } else if (tabIndex == 3) {
                        shopCursor = 0;
                    }
                }
                if (keyStates[3] == 1) {
                    if (tabIndex < 3) {
                        tabIndex++;
                    } else {
                        tabIndex = 0;
                    }
                    if (tabIndex == 0) {
                        firstVisibleRow = 0;
                        shopCursor = 0;
                        activeMenu = itemShopLabels;
                    } else if (tabIndex == 2) {
                        firstVisibleRow = 0;
                        shopCursor = 0;
                        activeMenu = itemNames;
                    } else if (tabIndex == 3) {
                        shopCursor = 0;
                    }
                }
                switch (tabIndex) {
                    case 0:
                        if (keyStates[0] == 1) {
                            if (firstVisibleRow > 0) {
                                firstVisibleRow--;
                            }
                            if (shopCursor > 0) {
                                shopCursor--;
                            }
                            scrollingTextOffset = 0;
                        } else if (keyStates[1] == 1) {
                            scrollingTextOffset = 0;
                            if (firstVisibleRow < activeMenu.length - visibleLines) {
                                firstVisibleRow++;
                            }
                            if (shopCursor < activeMenu.length - 1) {
                                shopCursor++;
                            }
                        }
                        // A purchase needs select or the left soft key; taps do not buy here.
                        if (keyStates[4] != 1 && keyStates[6] != 1 || shopCursor < 0) {
                            return;
                        }
                        // Buying one of an item needs gold at least equal to its price and a count
                        // below its maximum. The row label is rebuilt only when the row is not the
                        // last entry of itemLabels, and the message includes the price paid.
                        if (player.coins >= Hero.itemPrice[rowItemIds[shopCursor]]
                                && Hero.itemCounts[rowItemIds[shopCursor]] < Hero.itemMax[rowItemIds[shopCursor]]) {
                            player.useItem(rowItemIds[shopCursor], 1);
                            if (shopCursor < itemLabels.length - 1) {
                                itemLabels[shopCursor] = new StringBuffer()
                                        .append(Hero.itemNames[rowItemIds[shopCursor]]).append("X ")
                                        .append(Hero.itemCounts[rowItemIds[shopCursor]]).toString();
                            }
                            player.coins -= Hero.itemPrice[rowItemIds[shopCursor]];
                            showMessage(new StringBuffer().append("\u8d2d\u4e70\u6210\u529f\n\u5df2\u6263\u9664")
                                    .append(Hero.itemPrice[rowItemIds[shopCursor]]).append("\u91d1\u5e01").toString());
                            return;
                        }
                        showMessage("\u60a8\u7684\u91d1\u5e01\u4e0d\u8db3!");
                        return;
                    case 1:
                        // Tab 1 takes no list input.
                        return;
                    case 2: {
                        if (keyStates[0] == 1) {
                            if (firstVisibleRow > 0) {
                                firstVisibleRow--;
                            }
                            if (shopCursor > 0) {
                                shopCursor--;
                            }
                            scrollingTextOffset = 0;
                        } else if (keyStates[1] == 1) {
                            scrollingTextOffset = 0;
                            if (firstVisibleRow < activeMenu.length - visibleLines) {
                                firstVisibleRow++;
                            }
                            if (shopCursor < activeMenu.length - 1) {
                                shopCursor++;
                            }
                        }
                        if (keyStates[4] != 1 && keyStates[6] != 1 || shopCursor < 0) {
                            return;
                        }
                        if (player.coins >= upgradePrices[shopCursor]) {
                            // each entry buys one more level of item 0
                            int amount = 0;
                            // The amount is the row number plus one for rows 0 to 4, and 0 for any
                            // other row. For example, row 2 costs upgradePrices[2] and adds 3 to item
                            // 0 only if the new count stays within itemMaxCounts[0].
                            if (shopCursor == 0) {
                                amount = 1;
                            } else if (shopCursor == 1) {
                                amount = 2;
                            } else if (shopCursor == 2) {
                                amount = 3;
                            } else if (shopCursor == 3) {
                                amount = 4;
                            } else if (shopCursor == 4) {
                                amount = 5;
                            }
                            // Gold is checked and deducted for this row, and the amount is added
                            // to item 0 only when the new total fits the maximum; otherwise a
                            // message is shown and nothing is spent.
                            if (Hero.itemCounts[0] + amount <= Hero.itemMax[0]) {
                                player.coins -= upgradePrices[shopCursor];
                                player.useItem(0, amount);
                                showMessage(new StringBuffer().append("\u8d2d\u4e70\u6210\u529f\n\u5df2\u6263\u9664")
                                        .append(upgradePrices[shopCursor]).append("\u91d1\u5e01").toString());
                                return;
                            }
                            if (Hero.itemCounts[0] + amount >= Hero.itemMax[0]) {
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
                        handleButtonMenuInput();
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
                openedInGame = true;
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
                // or a bottom-left tap makes a platform request through MainMidlet.instance; any exception
                // is printed, and progress is still saved before exit is flagged.
                if (keyStates[5] != 1 && !isPointerInside(180, 280, 60, 40)) {
                    if (keyStates[6] != 1 && !isPointerInside(0, 280, 60, 40)) {
                        break;
                    }
                    try {
                        MainMidlet.instance.platformRequest("http://games.example/more");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    saveProgress();
                    canvasShown = false;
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
                    if (openedInGame) {
                        active2 = true;
                        gameState = 8;
                        saveProgress();
                    } else {
                        gameState = 5;
                    }
                }
                // Left lowers the level by one, not below 0. Right raises it by one up to 10 and
                // also sets soundEnabled; reaching 0 here does not clear soundEnabled.
                if (keyStates[2] == 1) {
                    if (volume > 0) {
                        volume--;
                    }
                    if (volume <= 0) {
                        volume = 0;
                        return;
                    }
                    break;
                }
                if (keyStates[3] == 1 && volume < 10) {
                    volume++;
                    soundEnabled = true;
                    return;
                }
                break;
            case 14:
            case 15:
            case 28:
                // These pages scroll one line per update while the key value is above 0, and stop
                // at the top or at the last full window.
                if (keyStates[0] > 0) {
                    if (firstVisibleRow > 0) {
                        firstVisibleRow--;
                        return;
                    }
                    break;
                }
                if (keyStates[1] > 0) {
                    if (firstVisibleRow < activeMenu.length - visibleLines) {
                        firstVisibleRow++;
                        return;
                    }
                    break;
                }
                if (keyStates[5] != 1 && !isPointerInside(200, 280, 40, 40)) {
                    break;
                }
                // Leaving a page resets animStep and clears input, then goes back to the shop or
                // the main menu depending on openedInGame.
                animStep = 0;
                if (openedInGame) {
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
                            MainMidlet.instance.platformRequest("http://games.example/more");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        saveProgress();
                        canvasShown = false;
                        exitPending = true;
                        return;
                    }
                    saveProgress();
                    canvasShown = false;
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
                inputLocked = true;
                openedInGame = false;
                animStep = 0;
                loadedStage = -1;
                gameState = 5;
                return;
            case 18:
                // loading a scene step by step, one step per frame
                if (player != null) {
                    player.updateAnimation();
                }
                loadStep++;
                switch (loadStep) {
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
                        slotY = new int[limitE = (bombSlotEnd = layerTable[sceneIndex][4] + enemyCount) + 1];
                        slotX = new int[limitE];
                        index = new int[limitE];
                        break;
                    }
                    case 2:
                        // Step 2 loads the HUD images. Static or null-checked slots are loaded
                        // once; the others are loaded again on every scene load.
                        for (int i = 0; i < attackDigitImages.length; i++) {
                            if (attackDigitImages[i] == null) {
                                attackDigitImages[i] = loadImage(new StringBuffer().append("/comNum").append(i)
                                        .append(".png").toString());
                            }
                        }
                        coinIcon = loadImage("/money.png");
                        coinDigitsImage = loadImage("/number.png");
                        if (shotImage == null) {
                            shotImage = loadImage("/soul0.png");
                        }
                        if (shotImageAlt == null) {
                            shotImageAlt = loadImage("/soul1.png");
                        }
                        hudBarImage = loadImage("/herostate.png");
                        hpGaugeImage = loadImage("/hp.png");
                        mpGaugeImage = loadImage("/mp.png");
                        mpAnimImage = loadImage("/mpani.png");
                        animData = SpriteSheet.load("/mpani.dat");
                        animPlayer = new AnimationPlayer(animData);
                        for (int i = 0; i < skillIcons.length; i++) {
                            skillIcons[i] = loadImage(new StringBuffer().append("skillicon").append(i)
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
                        if (worldImage == null) {
                            worldImage = loadImage("/world.png");
                        }
                        for (int i = 0; i < sideImages.length; i++) {
                            if (sideImages[i] == null) {
                                sideImages[i] = loadImage(new StringBuffer().append("/bloodbox").append(i)
                                        .append(".png").toString());
                            }
                        }
                        break;
                    case 3:
                        // Step 3 selects the stage's dialog and speakers and wraps its text; stage
                        // 4 keeps whatever was set before. The dialog starts at its first line.
                        if (stage != 4) {
                            resetTextState();
                            dialogueLines = dialogTexts[stage];
                            currentSpeakers = speakerNames[stage];
                            lines = wrapText(storyTexts[stage], 200);
                        }
                        break;
                    case 4:
                        try {
                            // Step 4 loads the map file named from stage and subStage; stage 1
                            // scene 2 reads /map1_2.bin. An exception is printed, and
                            // refreshLoading still runs.
                            if (loadedStage != stage) {
                                bgImage = loadImage(new StringBuffer().append("/map").append(stage).toString());
                            }
                            repaint();
                            TileMap.setViewSize(240, 320);
                            TileMap.reset();
                            TileMap.loadMap(new StringBuffer().append("/map").append(stage).append("_").append(subStage)
                                    .append(".bin").toString(), true);
                            if (stage == 3) {
                                // Stage 3 sets extraLampCount and boatX by scene: 2 for scenes 0 to 2,
                                // 3 with one more position for scenes 3 and 4, and 1 otherwise.
                                if (subStage >= 0 && subStage <= 2) {
                                    extraLampCount = 2;
                                    boatX = new short[]{67, 339, 595, 867, 1042, 1362, 1618};
                                } else if (subStage >= 3 && subStage <= 4) {
                                    extraLampCount = 3;
                                    boatX = new short[]{67, 339, 595, 867, 1042, 1362, 1618, 1858};
                                } else {
                                    extraLampCount = 1;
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
                            wanImage = loadImage("/wan");
                        }
                        paintNow();
                        return;
                    case 6:
                        if (tutorial == null) {
                            tutorial = new TutorialScreen();
                        }
                        // The fresh effects array drops any effects left from the previous scene
                        // before the scene's objects are spawned.
                        attackEffects = new Boss[30];
                        spawnSceneObjects(stage, subStage);
                        break;
                    case 7:
                    case 8:
                        break;
                    case 9:
                        if (groundShadowImage == null) {
                            groundShadowImage = loadImage("/shadow.png");
                        }
                        break;
                    case 10:
                        // Step 10 resets the camera to the map origin, sets up the HUD and play
                        // flags, and queues a one-shot hint for stage 0 scenes 1 and 2. Each hint
                        // opens the dialog and returns the player to its default state.
                        introDone = true;
                        openedInGame = false;
                        scrollOffset2 = 280;
                        actionPending = true;
                        scrolling = true;
                        scrollEndFrames = 0;
                        initHud();
                        cameraX = 0;
                        cameraY2 = 0;
                        active = true;
                        cutscenePending = true;
                        elapsed = 0;
                        if (scene1HintPending && stage == 0 && subStage == 1) {
                            dialogueLines = new String[]{"\u4e00\u65e6\u6ee1\u8db3\u53d8\u8eab\uff0c\u90a3\u4e48\u72ee\u9b42\u69fd\u4e0a\u5c31\u4f1a\u8f6c\u8d77\u72ee\u9b42\u5e7d\u706b\u3002"};
                            showingHint = true;
                            active = false;
                            actionPending = true;
                            actionRunning = true;
                            scene1HintPending = false;
                            player.state = player.defaultState;
                        }
                        if (scene2HintPending && stage == 0 && subStage == 2) {
                            dialogueLines = new String[]{"\u72ee\u9b42\u503c\u591a\u4e86\u4ee5\u540e\u4f1a\u50a8\u5b58\u5728\u4e0b\u9762\u7684\u5c0f\u72ee\u722a\u4e2d\uff0c\u4e00\u4e2a\u5c0f\u72ee\u722a\u76f8\u5f53\u4e8e\u4e00\u4e2a\u69fd\u7684\u72ee\u9b42\u503c\u3002"};
                            showingHint = true;
                            active = false;
                            actionPending = true;
                            actionRunning = true;
                            scene2HintPending = false;
                            player.state = player.defaultState;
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
                helpLines = wrapText(loadingTips[DrawUtil.randomInt(0, loadingTips.length - 1)], 200);
                loadStep = 0;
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
                        lines = wrapText(endingText, 200);
                        gameState = 22;
                        inputLocked = true;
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
                        loadStep = 0;
                        break;
                    case 2:
                        loadStep = 0;
                        if (mapReady) {
                            mapReady = false;
                        }
                        break;
                    case 3:
                        loadStep = 0;
                        break;
                    case 4:
                        loadStep = 0;
                        gameState = 18;
                        helpLines = wrapText(loadingTips[DrawUtil.randomInt(0, loadingTips.length - 1)], 200);
                        break;
                    default:
                        break;
                }
                return;
            case 22:
                // Once animStep2 reaches 30, any key returns to the main menu and frees the scene.
                if (animStep2 >= 30) {
                    inputLocked = false;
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
                    gameOverImage = loadImage("/gameover");
                }
                for (int i = 0; i < 14; i++) {
                    if (keyStates[i] == 1) {
                        gameState = 24;
                        inputLocked = true;
                        animStep = 0;
                        releaseResources();
                    }
                }
                player.reset();
                return;
            case 24:
                if (gameOverImage == null) {
                    gameOverImage = loadImage("/gameover");
                }
                break;
            case 25:
                // Returning to the menu frees the scene before saving, then resets the menu state.
                releaseResources();
                saveProgress();
                loadMenuImages();
                inputLocked = true;
                openedInGame = false;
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
                player.reset();
                player.setState(0);
                player.invincible = false;
                player.dying = false;
                player.loadStageStats();
                player.state = player.defaultState;
                player.updateAnimation();
                player.loadItems(assetLoader);
                gameState = 6;
                clearInput();
                return;
            default:
                break;
        }
    }

/*
 * Runs the game's frame loop on a Canvas and owns the shared world state: the camera, the player,
 * the enemy slot array, the effect pool and the music slots. Each frame, run() picks which music
 * slot should play from gameState, stage and the lives count, then calls updateState, advanceKeys
 * and a synchronous repaint, and sleeps out the rest of the frame budget. spawnSceneObjects turns a
 * stage's record rows into Enemy objects placed in fixed slot bands, and syncActorsToLayer writes
 * live enemy values back into those rows. showNotify and hideNotify start and stop frame work
 * through canvasShown. loadImage rebuilds images from resource files.
 */

	public static void updateCamera()
	{
		// Centres the view horizontally on the player, then clamps it. Example: posX 100 gives 100
		// - 120 = -20, clamped to 0; a map 800 px wide allows at most 560.
		cameraX = player.posX - (240 / 2);
		if (followOffsetY > 0)
		{
			cameraY2 = player.posY - followOffsetY;
		}
		if (cameraX < 0)
		{
			cameraX = 0;
		}
		if (cameraX >= (TileMap.mapWidth * TileMap.tileWidth) - 240)
		{
			cameraX = (TileMap.mapWidth * TileMap.tileWidth) - 240;
		}
		// The early return skips the bottom clamp, so a map shorter than 328 px still keeps the
		// top at 4.
		if (cameraY2 < 4)
		{
			cameraY2 = 4;
			return;
		}
		if (cameraY2 > (TileMap.mapHeight * TileMap.tileHeight) - 320 - 4)
		{
			cameraY2 = (TileMap.mapHeight * TileMap.tileHeight) - 320 - 4;
		}
	}

	private static boolean isPlayerNear(int x, int y)
	{
		// Stage 4 never counts as near; elsewhere the test is a box 40 px wide and 60 px tall
		// centred on the point, edges included.
		if (stage == 4)
		{
			return false;
		}
		else if (player.posX >= x - 20 && player.posY >= y - 30 && player.posX <= x + 20 && player.posY <= y + 30)
		{
			return true;
		}
		return false;
	}

	private static void updatePlayerFacing()
	{
		// True when the player is in the left half of the map. Example: map width 800 and posX 300
		// gives 300 < 500, so facing becomes true.
		if (player.posX < TileMap.mapWidth * TileMap.tileWidth - player.posX)
		{
			player.facingRight = true;
			return;
		}
		player.facingRight = false;
	}

	private static void resetPlayerPosition()
	{
		switch (stage)
		{
			case 0: {
				player.posX = 60;
				player.posY = 277;
				return;
			}
			case 1: {
				player.posX = 60;
				player.posY = 300;
				return;
			}
			case 2: {
				player.posX = 1620;
				player.posY = 270;
				return;
			}
			case 3: {
				player.posX = 60;
				player.posY = 300;
				return;
			}
		}
	}

	private void updateSceneExits(int layer, int index)
	{
		// Maps layer and index to a flat record index: layer 0 adds 0, layer 1 adds 4, layer 2
		// adds 9, layer 3 adds 15. Example: layer 2, index 1 gives record 10. Any other layer
		// falls back to record 0.
		int setIndex = 0;
		if (layer == 0)
		{
			setIndex = index;
		}
		else if (layer == 1) {
			setIndex = index + 4;
		}
		else if (layer == 2) {
			setIndex = index + 9;
		}
		else if (layer == 3) {
			setIndex = index + 15;
		}
		objectData = LevelData.records[setIndex];
		// Stays 1 only if no row has type 1 to 14 with column 11 still zero; in that case column 4
		// of every sceneExits[stage][subStage] entry is set to 1.
		int noneLeft = 1;
		int j = 0;
		while (j < objectData.length)
		{
			if (objectData[j][11] == 0 && objectData[j][0] > 0 && objectData[j][0] <= 14)
			{
				noneLeft = 0;
				break;
			}
			else
			{
				++j;
			}
		}
		if (noneLeft != 0)
		{
			for (j = 0; j < sceneExits[stage][subStage].length; ++j)
			{
				sceneExits[stage][subStage][j][4] = 1;
			}
		}
	}

	private void syncActorsToLayer()
	{
		int i;
		if (enemies != null)
		{
			i = 0;
			while (i < enemies.length)
			{
				// Only enemies that are still present, alive and enabled are written back; their
				// row's column 10 is cleared, so spawnSceneObjects may spawn that row again.
				if (enemies[i] != null && !enemies[i].removed && enemies[i].hp > 0 && enemies[i].isEnabled())
				{
					int level = enemies[i].getLevel();
					objectData[level][2] = (byte) enemies[i].aggression;
					objectData[level][10] = 0;
					objectPositions[level][2] = enemies[i].hp;
				}
				++i;
			}
		}
	}

	public final void run()
	{
		while (true)
		{
			// While canvasShown is false, the loop skips all frame work and only checks exitPending.
			if (canvasShown)
			{
				long frameStart = System.currentTimeMillis();
				animStep++;
				if (animStep > 10000)
				{
					animStep = 0;
				}
				GameCanvas game = this;
				if (volume <= 0)
				{
					volume = 0;
					soundEnabled = false;
				}
				else
				{
					soundEnabled = true;
				}
				// Cases fall through to the last case of each group, so every state in a group
				// shares the same music handling.
				switch (gameState)
				{
					case 3: {
					}
					case 5: {
					}
					case 12: {
					}
					case 13: {
					}
					case 14: {
					}
					case 15: {
						if (musicPlayers[0] == null)
						{
							musicPlayers[0] = new MidiPlayer("/ani.mid", true);
							// This track is created in the stopped state, so switchSoundSlot
							// decides when it starts.
							musicPlayers[0].state = MidiPlayer.STATE_STOPPED;
						}
						if (soundEnabled)
						{
							game.switchSoundSlot(0);
						}
						else
						{
							releaseSoundSlot(0);
						}
						break;
					}
					case 1: {
						if (musicPlayers[3] == null)
						{
							musicPlayers[3] = new MidiPlayer("/sp/sound1.mid", false);
						}
						if (soundEnabled)
						{
							game.switchSoundSlot(3);
						}
						else
						{
							releaseSoundSlot(3);
						}
						break;
					}
					case 6: {
					}
					case 9: {
					}
					case 10: {
					}
					case 27: {
					}
					case 11: {
						// Any pending action, cutscene or open dialog silences all music for the
						// frame.
						if (game.actionPending || game.cutsceneActive || game.dialogOpen)
						{
							game.releaseAllSounds();
						}
						else if (stage == 0)
						{
							// bossEngaged selects the shared boss track in slot 2. Otherwise slot 1
							// plays the stage track, which is only loaded while the slot is still
							// empty.
							if (game.bossEngaged)
							{
								if (musicPlayers[2] == null)
								{
									musicPlayers[2] = new MidiPlayer("/boss.mid", true);
								}
								if (soundEnabled)
								{
									game.switchSoundSlot(2);
								}
								else
								{
									releaseSoundSlot(2);
								}
							}
							else
							{
								if (stage == 0)
								{
									if (musicPlayers[1] == null)
									{
										musicPlayers[1] = new MidiPlayer("/scene0.mid", true);
									}
									if (soundEnabled)
									{
										game.switchSoundSlot(1);
									}
									else
									{
										releaseSoundSlot(1);
									}
								}
							}
						}
						else if (stage == 1)
						{
							if (game.bossEngaged)
							{
								if (musicPlayers[2] == null)
								{
									musicPlayers[2] = new MidiPlayer("/boss.mid", true);
								}
								if (soundEnabled)
								{
									game.switchSoundSlot(2);
								}
								else
								{
									releaseSoundSlot(2);
								}
							}
							else
							{
								if (musicPlayers[1] == null)
								{
									musicPlayers[1] = new MidiPlayer("/scene1.mid", true);
								}
								if (soundEnabled)
								{
									game.switchSoundSlot(1);
								}
								else
								{
									releaseSoundSlot(1);
								}
							}
						}
						else if (stage == 2)
						{
							if (game.bossEngaged)
							{
								if (musicPlayers[2] == null)
								{
									musicPlayers[2] = new MidiPlayer("/boss.mid", true);
								}
								if (soundEnabled)
								{
									game.switchSoundSlot(2);
								}
								else
								{
									releaseSoundSlot(2);
								}
							}
							else
							{
								if (musicPlayers[1] == null)
								{
									musicPlayers[1] = new MidiPlayer("/scene2.mid", true);
								}
								if (soundEnabled)
								{
									game.switchSoundSlot(1);
								}
								else
								{
									releaseSoundSlot(1);
								}
							}
						}
						else if (stage == 3)
						{
							if (game.bossEngaged)
							{
								if (musicPlayers[2] == null)
								{
									musicPlayers[2] = new MidiPlayer("/boss.mid", true);
								}
								if (soundEnabled)
								{
									game.switchSoundSlot(2);
								}
								else
								{
									releaseSoundSlot(2);
								}
							}
							else
							{
								if (musicPlayers[1] == null)
								{
									musicPlayers[1] = new MidiPlayer("/scene3.mid", true);
								}
								if (soundEnabled)
								{
									game.switchSoundSlot(1);
								}
								else
								{
									releaseSoundSlot(1);
								}
							}
						}
						break;
					}
					case 7: {
					}
					case 16: {
					}
					case 17: {
					}
					case 18: {
						game.releaseAllSounds();
						break;
					}
				}
				// Order matters: state is advanced before keys are consumed, and serviceRepaints
				// blocks until painting ends, so the measured frame time includes drawing.
				updateState();
				advanceKeys();
				repaint();
				serviceRepaints();
				// Example: a frame taking 25 ms with the default 60 ms budget sleeps 35 ms; a
				// frame taking 70 ms only yields.
				long ms = System.currentTimeMillis() - frameStart;
				if (ms < frameDelayMs)
				{
					try
					{
						Thread.sleep(frameDelayMs - ms);
					}
					catch (InterruptedException ex)
					{
						ex.printStackTrace();
					}
				}
				else
				{
					Thread.yield();
				}
			}
			// Checked on every loop pass, whether or not the canvas is shown.
			if (exitPending)
			{
				try
				{
					MainMidlet.exitApp();
				}
				catch (Exception ex2)
				{
					// exit failures are ignored
				}
			}
		}
	}

	protected final void showNotify()
	{
		// On becoming visible, the player and every lifted enemy of type 1 to 14 go back to
		// state 0; those enemies also take the player's groundY before frame work restarts.
		if (player != null)
		{
			player.setState(0);
			if (enemies != null)
			{
				byte b = 0;
				while (b < enemies.length)
				{
					if (enemies[b] != null && enemies[b].type > 0 && enemies[b].type <= 14 && enemies[b].lifted)
					{
						enemies[b].lifted = false;
						enemies[b].posY = player.groundY;
						enemies[b].setState(0);
					}
					++b;
				}
			}
		}
		canvasShown = true;
		startThread();
		repaint();
	}

	protected final void hideNotify()
	{
		if (player != null)
		{
			player.setState(0);
		}
		// Clearing this first makes run() stop frame work before the music is released.
		canvasShown = false;
		releaseAllSounds();
		// Leaving the screen while in state 6 moves the game to state 8 and resets the menu fields
		// to the default texts.
		if (gameState == 6)
		{
			gameState = 8;
			tabIndex = 0;
			firstVisibleRow = 0;
			shopCursor = 0;
			activeMenu = itemShopLabels;
			openedInGame = true;
		}
		clearInput();
	}

	public static Image loadImage(String path)
	{
		Image image = null;
		// Example: "title.png" becomes "/title.png", then the read path becomes "/title.dat".
		if (!path.startsWith("/"))
		{
			path = new StringBuffer().append("/").append(path).toString();
		}
		String fallbackPath = path;
		try
		{
			// ".png" images are stored as ".dat" files without the PNG header and trailer
			if (path.indexOf(".png") != -1)
			{
				path = path.substring(0, path.length() - ".png".length());
				path = new StringBuffer().append(path).append(".dat").toString();
			}
			InputStream is = "".getClass().getResourceAsStream(path);
			// Reads available() bytes in one call. A missing resource gives a null stream, and the
			// NullPointerException sends control to the fallback below.
			byte[] bytes = new byte[is.available()];
			is.read(bytes);
			is.close();
			// The stored data is spliced between the first 18 bytes of pngHeaderBytes and its last
			// 12. Example: a 1000-byte file becomes a 1030-byte buffer with the trailer starting
			// at offset 1018.
			byte[] fullBytes = new byte[bytes.length + pngHeaderBytes.length];
			System.arraycopy(pngHeaderBytes, 0, fullBytes, 0, 18);
			System.arraycopy(bytes, 0, fullBytes, 18, bytes.length);
			System.arraycopy(pngHeaderBytes, 18, fullBytes, 18 + bytes.length, 12);
			image = Image.createImage(new ByteArrayInputStream(fullBytes));
		}
		catch (Exception ex)
		{
			// The fallback loads the unmodified path directly as an image. If that also fails, a
			// message is printed and null is returned, so callers must handle a null Image.
			try
			{
				path = fallbackPath;
				if (!fallbackPath.startsWith("/"))
				{
					path = new StringBuffer().append("/").append(path).toString();
				}
				InputStream is2 = new Object().getClass().getResourceAsStream(path);
				if (is2 == null)
				{
					System.out.println(new StringBuffer().append("\u8d44\u6e90\u52a0\u8f7d\u9519\u8bef").append(path).toString());
				}
				else
				{
					image = Image.createImage(is2);
					is2.close();
				}
			}
			catch (Exception x)
			{
				System.out.println(new StringBuffer().append("\u8d44\u6e90\u52a0\u8f7d\u9519\u8bef").append(path).toString());
			}
		}
		return image;
	}

	public static Enemy findActor(int[] targetBounds)
	{
		int i = 0;
		while (i < index.length)
		{
			// Slot indices that are not below enemyCount, and empty slots, are skipped; the first
			// overlapping enemy is returned, or null if none overlaps.
			if (index[i] < enemyCount && enemies[index[i]] != null && SpriteSheet.overlaps(targetBounds, enemies[index[i]].getBodyRect()))
			{
				return enemies[index[i]];
			}
			++i;
		}
		return null;
	}

	public static void applyProjectileHit(int[] projectileBounds, Boss projectile)
	{
		int i = 0;
		while (i < index.length)
		{
			// Unlike findActor, every overlapping enemy of type 1 to 14 that is not in state 7 is
			// hit in the same call, so one projectile can damage several enemies.
			if (index[i] < enemyCount && enemies[index[i]] != null && enemies[index[i]].type > 0 && enemies[index[i]].type <= 14 && SpriteSheet.overlaps(projectileBounds, enemies[index[i]].getBodyRect()) && enemies[index[i]].type > 0 && enemies[index[i]].type <= 14 && enemies[index[i]].state != 7)
			{
				enemies[index[i]].setState(6);
				enemies[index[i]].hp -= projectile.damage;
				player.onAttack();
				// Passes 2, the enemy's posX and the vertical centre of its bounds as the first
				// three arguments. Example: bounds[1] 100 and bounds[3] 40 give 120.
				spawnEffect(2, enemies[index[i]].posX, enemies[index[i]].bodyBox[1] + (enemies[index[i]].bodyBox[3] >> 1), 0, 1, player.facingRight);
			}
			++i;
		}
	}

	public static Boss spawnEffect(int effectId, int x, int y, int speed, int repeatLimit, boolean facing)
	{
		int i = 0;
		while (i < attackEffects.length)
		{
			// Null slots are filled on demand, and the first slot whose Boss reports isInactive is
			// reset and returned. When every slot is busy, the result is null and nothing spawns.
			if (attackEffects[i] == null)
			{
				attackEffects[i] = new Boss();
			}
			if (attackEffects[i] != null && attackEffects[i].isInactive())
			{
				attackEffects[i].reset(effectId, x, y, 0, 1, facing);
				return attackEffects[i];
			}
			++i;
		}
		return null;
	}

	public static Boss spawnOwnedEffect(int effectId, int x, int y, int speed, int repeatLimit, boolean facing, AnimatedEntity owner)
	{
		int i = 0;
		while (i < attackEffects.length)
		{
			if (attackEffects[i] == null)
			{
				attackEffects[i] = new Boss();
			}
			if (attackEffects[i] != null && attackEffects[i].isInactive())
			{
				attackEffects[i].reset(effectId, x, y, speed, 1, facing);
				attackEffects[i].attach(owner);
				return attackEffects[i];
			}
			++i;
		}
		return null;
	}

	public static void spawnDrop(int type, int x, int y, int chance, int count)
	{
		// Example: chance 30 spawns on rolls 1 to 30 and not on 31 to 100. Types outside 15 to 32,
		// or a count of 0 or less, never roll.
		if (type >= 15 && type <= 32 && chance > 0 && chance <= 100 && count > 0)
		{
			int n = DrawUtil.randomInt(1, 100);
			if (n <= chance)
			{
				if (enemies != null)
				{
					// Only slots from layer2Bound up to enemyCount are used; if all are taken the
					// spawn is dropped silently.
					int i = layer2Bound;
					while (i < enemyCount)
					{
						if (enemies[i] == null)
						{
							enemies[i] = new Enemy(type, i, x, y, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0);
							enemies[i].setSpawnParam(count);
							break;
						}
						++i;
					}
				}
			}
		}
	}

	private static boolean isNearCamera(int x, int y)
	{
		// The view rectangle widened by 50 px on every side, so objects are spawned just before
		// they scroll into view.
		if (x >= cameraX - 50 && x <= cameraX + 240 + 50 && y >= cameraY2 - 50 && y <= cameraY2 + 320 + 50)
		{
			return true;
		}
		return false;
	}

	public static boolean isXInView(int x)
	{
		// Horizontal only, inclusive at both edges, with no margin.
		if (x >= cameraX && x <= cameraX + 240)
		{
			return true;
		}
		return false;
	}

	private void spawnSceneObjects(int layer, int index)
	{
		int setIndex = 0;
		if (layer == 0)
		{
			setIndex = index;
		}
		else if (layer == 1) {
			setIndex = index + 4;
		}
		else if (layer == 2) {
			setIndex = index + 9;
		}
		else if (layer == 3) {
			setIndex = index + 15;
		}
		objectData = LevelData.records[setIndex];
		objectPositions = LevelData.positions[setIndex];
		enemies = null;
		shots = null;
		bossDefeated = false;
		bossTimer = 0;
		// Both arrays are rebuilt, so every Enemy and Shot from the previous stage is dropped.
		enemies = new Enemy[enemyCount];
		shots = new Shot[layer1Bound];
		int j = 0;
		Outer:
		while (j < objectData.length)
		{
			// Type 1 to 10 rows go to slots [0, layer0Bound), 11 to 14 to [layer0Bound,
			// layer1Bound), 31 and 32 to [layer1Bound, layer2Bound), and other types 15 to 99 to
			// [layer1Bound, enemyCount). The 31 to 32 test runs before the 15 to 99 test.
			if (objectData[j][0] > 0 && objectData[j][0] < 11 && objectData[j][10] == 0 && objectData[j][11] == 0 && isNearCamera(objectPositions[j][0], objectPositions[j][1]))
			{
				int i = 0;
				while (i < layer0Bound)
				{
					if (enemies[i] == null)
					{
						// The spawned flag is set before construction, so the Enemy receives
						// column 10 as 1.
						objectData[j][10] = 1;
						enemies[i] = new Enemy(objectData[j][0], j, objectPositions[j][0], objectPositions[j][1], objectPositions[j][2], objectPositions[j][3], objectData[j][1], objectData[j][2], objectData[j][3], objectData[j][4], objectData[j][5], objectData[j][6], objectData[j][7], objectData[j][8], objectData[j][9], objectData[j][10], objectData[j][11]);
						break;
					}
					else
					{
						++i;
					}
				}
			}
			else if (objectData[j][0] >= 11 && objectData[j][0] <= 14 && objectData[j][10] == 0 && objectData[j][11] == 0 && isNearCamera(objectPositions[j][0], objectPositions[j][1]))
			{
				int i = layer0Bound;
				while (true)
				{
					// When the band is full, the row is skipped with column 10 still 0, so a later
					// load can spawn it.
					if (i >= layer1Bound)
					{
						++j;
						continue Outer;
					}
					if (enemies[i] == null)
					{
						objectData[j][10] = 1;
						enemies[i] = new Enemy(objectData[j][0], j, objectPositions[j][0], objectPositions[j][1], objectPositions[j][2], objectPositions[j][3], objectData[j][1], objectData[j][2], objectData[j][3], objectData[j][4], objectData[j][5], objectData[j][6], objectData[j][7], objectData[j][8], objectData[j][9], objectData[j][10], objectData[j][11]);
						break;
					}
					else
					{
						++i;
					}
				}
			}
			else if (objectData[j][0] >= 31 && objectData[j][0] <= 32 && objectData[j][10] == 0 && objectData[j][11] == 0 && isNearCamera(objectPositions[j][0], objectPositions[j][1]))
			{
				int i = layer1Bound;
				while (true)
				{
					if (i >= layer2Bound)
					{
						++j;
						continue Outer;
					}
					if (enemies[i] == null)
					{
						objectData[j][10] = 1;
						enemies[i] = new Enemy(objectData[j][0], j, objectPositions[j][0], objectPositions[j][1], objectPositions[j][2], objectPositions[j][3], objectData[j][1], objectData[j][2], objectData[j][3], objectData[j][4], objectData[j][5], objectData[j][6], objectData[j][7], objectData[j][8], objectData[j][9], objectData[j][10], objectData[j][11]);
						break;
					}
					else
					{
						++i;
					}
				}
				++j;
				continue Outer;
			}
			else if (objectData[j][0] >= 15 && objectData[j][0] <= 99 && objectData[j][10] == 0 && objectData[j][11] == 0 && isNearCamera(objectPositions[j][0], objectPositions[j][1]))
			{
				int i = layer1Bound;
				while (i < enemyCount)
				{
					if (enemies[i] == null)
					{
						objectData[j][10] = 1;
						enemies[i] = new Enemy(objectData[j][0], j, objectPositions[j][0], objectPositions[j][1], objectPositions[j][2], objectPositions[j][3], objectData[j][1], objectData[j][2], objectData[j][3], objectData[j][4], objectData[j][5], objectData[j][6], objectData[j][7], objectData[j][8], objectData[j][9], objectData[j][10], objectData[j][11]);
						break;
					}
					else
					{
						++i;
					}
				}
			}
			++j;
		}
		j = 0;
		while (j < objectData.length)
		{
			// Stops at the first remaining row of type 1 to 14 whose column 11 is zero, clears
			// column 4 of the chosen sceneExits entries, and returns.
			if (objectData[j][0] > 0 && objectData[j][0] <= 14 && objectData[j][11] == 0)
			{
				int i = 0;
				while (i < sceneExits[stage][subStage].length)
				{
					sceneExits[layer][index][i][4] = 0;
					++i;
				}
				return;
			}
			++j;
		}
	}

/*
 * Runs the in-game screen logic for an MIDP canvas. updateSpawns moves enemies between the live
 * enemies array and the shared SpawnTable/SpawnPoints rows as the camera moves, using slot ranges
 * that depend on enemy type. wrapText, drawDialogueBox, updateSpeakerPortrait and slidePanelIn
 * together drive a typewriter-style dialogue: the panel slides up, the portrait slides in, and
 * only then does text appear, one character per frame. advanceStage, switchSoundSlot and the
 * release methods handle stage progression, one-at-a-time sound playback and freeing images. Most
 * state is static and shared with Hero, Enemy and the other game classes.
 */


	/**
	 * 按层刷新敌人：把远离镜头的敌人存回数据表，再把镜头附近的敌人放入空槽
	 */
	private void updateSpawns(int layer,int subStageIndex){
		// Each layer's records start at a fixed offset in the tables, so layer 2 with subStageIndex 1
		// reads row 10.
		int recordIndex = 0;
		if(layer == 0){
			recordIndex = 0 + subStageIndex;
		}else if(layer == 1){
			recordIndex = 4 + subStageIndex;
		}else if(layer == 2){
			recordIndex = 9 + subStageIndex;
		}else if(layer == 3){
			recordIndex = 15 + subStageIndex;
		}
		// These rows are the arrays held in the tables, not copies, so the writes below persist
		// for later calls.
		objectData = LevelData.records[recordIndex];
		objectPositions = LevelData.positions[recordIndex];
		for(int i = 0;i < enemies.length;i ++ ){
			// Only live, non-queued enemies of types 1 to 11 are despawned; others keep their
			// slot.
			if( enemies[i] !=  null && enemies[i].type > 0 && enemies[i].type <= 11 && !enemies[i].removed && enemies[i].hp > 0){
				// An enemy is kept while near the camera or while it stands on a tile of type 2.
				if( !isNearCamera(  enemies[i].posX , enemies[i].posY  ) && TileMap.getTileType(enemies[i].posX / TileMap.tileWidth ,  enemies[i].posY / TileMap.tileHeight) != 2  ){
					int index = enemies[i].getLevel();
					// Column 10 back to 0 marks the record as out of play so the spawn loop below
					// can bring it back, with position and health restored from columns 0 to 2.
					objectData[index][10] = 0;
					objectPositions[index][0] = enemies[i].posX;
					objectPositions[index][1] = enemies[i].posY;
					objectPositions[index][2] = enemies[i].hp;
					enemies[i] = null;
				}
			}
		}
		for(int i = 0;i < objectData.length ;i ++ ){
			// Columns 10 and 11 must both be 0; the first free slot in the type's range is used,
			// and if none is free the record waits for a later call.
			if( objectData[i][0] > 0 && objectData[i][0] < 11 && objectData[i][10] == 0 && objectData[i][11] == 0
				 && isNearCamera(   objectPositions[i][0]  ,  objectPositions[i][1])){
				for(int j = 0;j< layer0Bound ;j ++ ){
						if(enemies[j] == null){
							objectData[i][10] = 1;
							int spawnX = objectPositions[i][0];
							int spawnY = objectPositions[i][1];
							// A spawn point already inside the 240x320 view is moved 20 px past
							// the nearer side edge, so the enemy walks in rather than popping up.
							// With cameraX 100 and spawnX 250, 250 >= 220 so it moves to 360.
							if( spawnX >= cameraX  &&  spawnX <= cameraX + 240  && spawnY >= cameraY2 && spawnY <= cameraY2 + 320){
								spawnX = spawnX >= cameraX + 120   ?  cameraX + 240 + 20  :  cameraX  - 20;
								// If the left-side position lands at x 10 or less it goes to the
								// right side instead, and near the right map edge it goes left.
								if(spawnX <= 10){
									spawnX = cameraX + 240 + 20;
								}else if(spawnX >= TileMap.mapWidth * TileMap.tileWidth - 10){
									spawnX = cameraX - 20;
								}
							}
							enemies[j] = new Enemy(objectData[i][0],i, spawnX, spawnY,objectPositions[i][2],objectPositions[i][3],
									objectData[i][1],objectData[i][2],objectData[i][3],objectData[i][4],
									objectData[i][5],objectData[i][6],objectData[i][7],objectData[i][8],
									objectData[i][9],objectData[i][10],objectData[i][11]);
							break;
						}
				}
			}else {
				// Types 11 to 14 use slots layer0Bound up to layer1Bound.
				if (objectData[i][0] >= 11 && objectData[i][0] <= 14 && objectData[i][10] == 0
						&& objectData[i][11] == 0 && isNearCamera(objectPositions[i][0], objectPositions[i][1])) {
					for (int j = layer0Bound; j < layer1Bound; j++) {
						if (enemies[j] == null) {
							objectData[i][10] = 1;
							int spawnX = objectPositions[i][0];
							int spawnY = objectPositions[i][1];
							if (spawnX >= cameraX && spawnX <= cameraX + 240 && spawnY >= cameraY2 && spawnY <= cameraY2 + 320) {
								spawnX = spawnX >= cameraX + 120 ? cameraX + 240 + 20 : cameraX - 20;
								if (spawnX <= 10) {
									spawnX = cameraX + 240 + 20;
								} else if (spawnX >= TileMap.mapWidth * TileMap.tileWidth - 10) {
									spawnX = cameraX - 20;
								}
							}
							enemies[j] = new Enemy(objectData[i][0], i, spawnX, spawnY, objectPositions[i][2], objectPositions[i][3],
									objectData[i][1], objectData[i][2], objectData[i][3], objectData[i][4],
									objectData[i][5], objectData[i][6], objectData[i][7], objectData[i][8],
									objectData[i][9], objectData[i][10], objectData[i][11]);
							break;
						}
					}
				} else if (objectData[i][0] >= 31 && objectData[i][0] <= 32 && objectData[i][10] == 0
						&& objectData[i][11] == 0 && isNearCamera(objectPositions[i][0], objectPositions[i][1])) {
					for (int j = layer1Bound; j < layer2Bound; j++) {
						if (enemies[j] == null) {
							objectData[i][10] = 1;
							int spawnX = objectPositions[i][0];
							int spawnY = objectPositions[i][1];
							if (spawnX >= cameraX && spawnX <= cameraX + 240 && spawnY >= cameraY2 && spawnY <= cameraY2 + 320) {
								spawnX = spawnX >= cameraX + 120 ? cameraX + 240 + 20 : cameraX - 20;
								if (spawnX <= 10) {
									spawnX = cameraX + 240 + 20;
								} else if (spawnX >= TileMap.mapWidth * TileMap.tileWidth - 10) {
									spawnX = cameraX - 20;
								}
							}
							enemies[j] = new Enemy(objectData[i][0], i, spawnX, spawnY, objectPositions[i][2], objectPositions[i][3],
									objectData[i][1], objectData[i][2], objectData[i][3], objectData[i][4],
									objectData[i][5], objectData[i][6], objectData[i][7], objectData[i][8],
									objectData[i][9], objectData[i][10], objectData[i][11]);
							break;
						}
					}
				} else if (objectData[i][0] >= 15 && objectData[i][0] <= 99 && objectData[i][10] == 0
						&& objectData[i][11] == 0 && isNearCamera(objectPositions[i][0], objectPositions[i][1])) {
					// Other types from 15 to 99 may use any slot from layer1Bound to enemyCount,
					// which overlaps the range used by types 31 and 32.
					for (int j = layer1Bound; j < enemyCount; j++) {
						if (enemies[j] == null) {
							objectData[i][10] = 1;
							int spawnX = objectPositions[i][0];
							int spawnY = objectPositions[i][1];
							if (spawnX >= cameraX && spawnX <= cameraX + 240 && spawnY >= cameraY2 && spawnY <= cameraY2 + 320) {
								spawnX = spawnX >= cameraX + 120 ? cameraX + 240 + 20 : cameraX - 20;
								if (spawnX <= 10) {
									spawnX = cameraX + 240 + 20;
								} else if (spawnX >= TileMap.mapWidth * TileMap.tileWidth - 10) {
									spawnX = cameraX - 20;
								}
							}
							enemies[j] = new Enemy(objectData[i][0], i, spawnX, spawnY, objectPositions[i][2], objectPositions[i][3],
									objectData[i][1], objectData[i][2], objectData[i][3], objectData[i][4],
									objectData[i][5], objectData[i][6], objectData[i][7], objectData[i][8],
									objectData[i][9], objectData[i][10], objectData[i][11]);
							break;
						}
					}
				}
			}
		}
	}


	/**
	 * Draws a 1 px vertical track and a 5 px wide bar. Callers must keep rowsAbove + rowsBelow + visibleRows and
	 * rowsAbove + rowsBelow above zero, since both are divisors.
	 */
	private static void drawScrollBar(int x, int y, int width, int height, int rowsAbove, int rowsBelow, int visibleRows) {
		// With height 60, rowsAbove 10, rowsBelow 10 and visibleRows 20, the bar is 60*20/40 = 30 px tall and starts
		// (60-30)*10/20 = 15 px below y.
		int fillHeight = height * visibleRows / (rowsAbove + rowsBelow + visibleRows);
		screenGraphics.setColor(0x72908D);
		screenGraphics.drawLine(x + 2, y, x + 2, y + height - 1);
		screenGraphics.setColor(0x756C64);
		screenGraphics.fillRect(x, y + ((height - fillHeight) * rowsAbove / (rowsAbove + rowsBelow)), 5, fillHeight);
	}


	/**
	 *  换行工具
	 * @param text 长文本
	 */
		private static String[] wrapText(String text, int lineWidth) {
		// Each newline gives a break, and a run is cut once its width passes lineWidth. For
		// "ab\ncd" with a wide line the result is "ab" and "cd"; a leading newline gives an empty
		// line.
		Vector vector = new Vector();
		int charLength = text.length();
		int index = 0;
		while(index < charLength) {
			if(text.charAt(index) == '\n') {
				vector.addElement("");
				++index;
			} else {
				boolean assigned = false;
				// Starts at i = 1, so the first width test measures two characters; a single last
				// character skips the loop and is taken as the rest.
				for (int i = 1; index + i < charLength; i++) {
					if (text.charAt(index + i) == '\n') {
						String line = text.substring(index, index + i);
						vector.addElement(line);
						index += i + 1;
						assigned = true;
						break;
					}
					// Measures characters index to index+i inclusive, so on overflow the line ends
					// just before the character at index+i.
					if (font.charsWidth(text.toCharArray(), index, i + 1) > lineWidth) {
						String segment = text.substring(index + i, index + i + 1);

						// 标点不放到行首
						if (!segment.equals("，") && !segment.equals(",") &&
								!segment.equals("。") && !segment.equals(".") &&
								!segment.equals("？") && !segment.equals("?") &&
								!segment.equals("！") && !segment.equals("!") &&
								!segment.equals("……") && !segment.equals("…") &&
								!segment.equals("：") && !segment.equals(":")) {
							String line = text.substring(index, index + i);
							vector.addElement(line);
							index += i;
						} else {
							// The break moves one character back, so the character before the
							// punctuation goes to the next line with it.
							String line = text.substring(index, index + i - 1);
							vector.addElement(line);
							index += i - 1;
						}

						assigned = true;
						break;
					}
				}

				// No newline and no overflow up to the end of the text: the remainder is the last
				// line.
				if (!assigned) {
					String rest = text.substring(index);
					vector.addElement(rest);
					break;
				}
			}
		}
		String[] result = new String[vector.size()];

		for(int i = 0; i < result.length; i++) {
			result[i] = (String)vector.elementAt(i);
		}

		return result;
	}


	/**
	 * Used before a new dialogue starts so typing restarts at the first line with an empty page.
	 */
	private void resetTextState() {
		this.dialogStep = 0;
		this.currentLine = "";
		this.charCount = 0;
		this.chainCount = 0;
		this.charPos = 0;
		this.messageQueue.removeAllElements();
		this.pageClearPending = false;
		this.actionRunning = false;
		this.hintIndex = 0;
	}


	/**
	 * 绘制对话框，逐字显示当前台词
	 */
	private void drawDialogueBox(int x, int y, int width, int height) {
		// The overlay image is built once and shared through Hero, then tiled 4x4 from the
		// top-left corner to dim the screen.
		if(Hero.cachedImage == null) {
			Hero.cachedImage = DrawUtil.createMaskedImage("trans.png", "transt.png");
		}

		for(int i = 0; i < 4; ++i) {
			for(int j = 0; j < 4; ++j) {
				screenGraphics.drawImage(Hero.cachedImage, i * Hero.cachedImage.getWidth(), j * Hero.cachedImage.getHeight(), 20);
			}
		}

		if(portraitImage != null) {
			// Anchor 36 is bottom-left, so the portrait stands on the top edge of the text box at
			// y.
			screenGraphics.drawImage(portraitImage, portraitX, y, 36);
		}

		screenGraphics.setColor(textColor);
		int nameBoxWidth = bodyFont.stringWidth(speakerName) + 20;
		drawFrame(screenGraphics, this.menuOffset2, y - 30, nameBoxWidth, 42);
		screenGraphics.drawString(speakerName, this.menuOffset2 + (nameBoxWidth - bodyFont.stringWidth(speakerName)) / 2, y, 36);
		drawFrame(screenGraphics, 0, y, 240, fontHeight * 3);

		// Text only advances after the panel has slid into place and the portrait has stopped
		// moving.
		if(this.panelOpen && this.headReady) {
			try {
				int lineHeight = fontHeight + 4;
				this.currentLine = this.dialogueLines[this.dialogStep];
				// hintIndex above 0 means a pause is running, so no new character is revealed
				// during it.
				if(this.hintIndex == 0) {
					++this.charCount;
				}

				if(this.charPos < this.currentLine.length()) {
					// chainCount is where the current row starts in the line and charCount is how
					// many characters of it are shown.
					if(this.currentLine.length() >= this.chainCount + this.charCount) {
						this.currentLine = this.currentLine.substring(this.chainCount, this.chainCount + this.charCount);
					}

					// When the visible row gets wider than width minus fontHeight it is moved to
					// messageQueue and a new row starts after charPos.
					if(font.stringWidth(this.currentLine) > width - fontHeight) {
						this.charCount = 0;
						this.chainCount = this.charPos + 1;
						this.messageQueue.addElement(this.currentLine);
						this.currentLine = "";
					}

					if(this.hintIndex == 0) {
						++this.charPos;
					}

					// With two full rows showing, the page is held for 10 frames, then
					// pageClearPending clears it and typing goes on.
					if(this.messageQueue.size() >= 2) {
						++this.hintIndex;
						if(this.hintIndex == 10) {
							this.hintIndex = 0;
							this.charCount = 0;
							this.currentLine = "";
							this.pageClearPending = true;
						}
					}
				} else {
					// The whole line is shown: after 9 frames of pause either the next line starts
					// or, on the last line, the dialogue ends.
					++this.hintIndex;
					if(!this.currentLine.equals("")) {
						if(this.chainCount >= 0 && this.currentLine.length() >= this.chainCount + this.charCount - 1 && this.chainCount <= this.chainCount + this.charCount - 1) {
							this.currentLine = this.currentLine.substring(this.chainCount, this.chainCount + this.charCount - 1);
						} else {
							this.currentLine = "";
						}
					}

					if(this.hintIndex == 9) {
						this.hintIndex = 0;
						if(this.dialogStep < this.dialogueLines.length - 1) {
							 this.charCount = 0;
								this.charPos = 0;
								this.chainCount = 0;
								this.currentLine = "";
								this.pageClearPending = true;
								++this.dialogStep;
						} else {
							// bossDefeated set means the last line of this dialogue also moves to
							// the next stage.
							if(this.bossDefeated) {
								advanceStage();
							}

							// Whether confirmed or showingHint flips depends on the stage and on
							// subStage; each branch also zeroes the typing counters.
							switch(stage) {
								case 0:
									if(subStage == 1) {
										if(this.showingHint) {
											this.showingHint = false;
											this.charCount = 0;
											this.chainCount = 0;
											this.charPos = 0;
										} else {
											this.confirmed = true;
											this.charCount = 0;
											this.chainCount = 0;
											this.charPos = 0;
										}
									}
									break;
								case 1:
									if(subStage == 0) {
										if(this.confirmed) {
											this.confirmed = false;
											this.charCount = 0;
											this.chainCount = 0;
											this.charPos = 0;
										} else {
											this.confirmed = true;
											this.charCount = 0;
											this.chainCount = 0;
											this.charPos = 0;
										}
									}
									break;
								case 2:
									if(subStage == 0 || subStage == 4 && this.bossDefeated) {
										if(this.confirmed) {
											this.confirmed = false;
											this.charCount = 0;
											this.chainCount = 0;
											this.charPos = 0;
										} else {
											this.confirmed = true;
											this.charCount = 0;
											this.chainCount = 0;
											this.charPos = 0;
										}
									}
							}

							// Clearing actionRunning marks the dialogue as finished.
							this.actionRunning = false;
						}
					}
				}

				if(this.pageClearPending) {
					this.pageClearPending = false;
					this.messageQueue.removeAllElements();
				}

				for(int i = 0; i < this.messageQueue.size(); ++i) {
					DrawUtil.drawShadowText(screenGraphics, (String)this.messageQueue.elementAt(i), x, y + 8 + i * lineHeight);
				}

				DrawUtil.drawShadowText(screenGraphics, this.currentLine, x, y + 8 + this.messageQueue.size() * lineHeight);
			} catch (Exception ex) {
				ex.printStackTrace();
				this.actionRunning = false;
			}

			screenGraphics.setColor(0xffffff);
			// The clip is left at this bottom strip after the method returns, so later drawing in
			// the same frame is limited to it unless the caller resets it.
			screenGraphics.setClip(0, 315 - fontHeight, 240, 5 + fontHeight);
			if(this.skipImage == null) {
				this.skipImage = loadImage("skip.png");
			}

			// Anchor 40 is bottom-right, so the image sits 5 px in from the bottom-right corner.
			screenGraphics.drawImage(skipImage, 235, 315, 40);
		}
  }


	/**
	 * 关卡推进
	 */
	private void advanceStage() {
		// Stage 3 is the last: the game goes to state 22 with a wrapped title, the player
		// restarts, stage goes back to 0 and progress is saved before images are freed.
		if(stage == 3) {
			gameState = 22;
			player.autoAttack = true;
			lines = wrapText(this.endingText, 200);
			player.restart();
			stage = 0;
			loadedStage = -1;
			subStage = 0;
			player.saveItems(assetLoader);
			player.saveAttributes(backupData);
			releaseResources();
		} else {
			++stage;
			// player.stage only goes up while it is below 4, and skillLevel goes up with it.
			if(player.stage < 4) {
				++player.stage;
				++player.skillLevel;
			}

			player.loadStageStats();
			storyPageShown = true;
			subStage = 0;
			// Items and attributes are saved to two separate records after the new stage stats are
			// loaded.
			player.saveItems(assetLoader);
			player.saveAttributes(backupData);
			gameState = 20;
			resetPlayerPosition();
			updatePlayerFacing();
		}
	}


	/**
	 * 更新立绘
	 */
	private void updateSpeakerPortrait() {
		// The portrait file is loaded again only when the speaker changes (speakerId) or no portrait
		// is held. A name that matches none of the branches leaves the previous portrait and name
		// in place.
		if(this.currentSpeakers[this.dialogStep].equals("谢逊")) {
			if(this.speakerId != 0 || this.portraitImage == null) {
				this.portraitImage = loadResourceImage("/head_0.png");
				// This speaker enters from the left: the portrait starts just off screen and moves
				// 10 px each frame until it is within 10 px of 0, then snaps to 0.
				this.portraitX = 0 - this.portraitImage.getWidth();
				this.headReady = false;
			}

			this.speakerId = 0;
			this.speakerName = "谢逊";
			// The name box goes on the opposite (right) side from the portrait.
			this.menuOffset2 = 240 - (bodyFont.stringWidth(this.speakerName) + 20);
			if(this.panelOpen) {
				if(this.portraitX < -10) {
					this.portraitX += 10;
				} else {
					this.portraitX = 0;
					this.headReady = true;
				}
			}
		} else if(this.currentSpeakers[this.dialogStep].equals("张莉")) {
			// The other speakers enter from the right. For an 80 px image the portrait goes 240,
			// 230 … 170, then snaps to 160 and sets headReady.
			if(this.speakerId != 1 || this.portraitImage == null) {
				this.portraitImage = loadResourceImage("/head_1.png");
				this.portraitX = 240;
				this.headReady = false;
			}

			this.speakerId = 1;
			this.speakerName = "张莉";
			this.menuOffset2 = 0;
			if(this.panelOpen) {
				if(this.portraitX > 240 - this.portraitImage.getWidth() + 10) {
					this.portraitX -= 10;
				} else {
					this.portraitX = 240 - this.portraitImage.getWidth();
					this.headReady = true;
				}
			}
		} else if(this.currentSpeakers[this.dialogStep].equals("空见大师")) {
			if(this.speakerId != 2 || this.portraitImage == null) {
				this.portraitImage = loadResourceImage("/head_2.png");
				this.portraitX = 240;
				this.headReady = false;
			}

			this.speakerId = 2;
			this.speakerName = "空见大师";
			this.menuOffset2 = 0;
			if(this.panelOpen) {
				if(this.portraitX > 240 - this.portraitImage.getWidth() + 10) {
					this.portraitX -= 10;
				} else {
					this.portraitX = 240 - this.portraitImage.getWidth();
					this.headReady = true;
				}
			}
		} else if(this.currentSpeakers[this.dialogStep].equals("灭绝师太")) {
			if(this.speakerId != 3 || this.portraitImage == null) {
				this.portraitImage = loadResourceImage("/head_3.png");
				this.portraitX = 240;
				this.headReady = false;
			}

			this.speakerId = 3;
			this.speakerName = "灭绝师太";
			this.menuOffset2 = 0;
			if(this.panelOpen) {
				if(this.portraitX > 240 - this.portraitImage.getWidth() + 10) {
					this.portraitX -= 10;
				} else {
					this.portraitX = 240 - this.portraitImage.getWidth();
					this.headReady = true;
				}
			}
		} else if(this.currentSpeakers[this.dialogStep].equals("陈友谅")) {
			if(this.speakerId != 4 || this.portraitImage == null) {
				this.portraitImage = loadResourceImage("/head_4.png");
				this.portraitX = 240;
				this.headReady = false;
			}

			this.speakerId = 4;
			this.speakerName = "陈友谅";
			this.menuOffset2 = 0;
			if(this.panelOpen) {
				if(this.portraitX > 240 - this.portraitImage.getWidth() + 10) {
					this.portraitX -= 10;
				} else {
					this.portraitX = 240 - this.portraitImage.getWidth();
					this.headReady = true;
				}
			}
		} else if(this.currentSpeakers[this.dialogStep].equals("成昆")) {
			if(this.speakerId != 5 || this.portraitImage == null) {
				this.portraitImage = loadResourceImage("/head_5.png");
				this.portraitX = 240;
				this.headReady = false;
			}

			this.speakerId = 5;
			this.speakerName = "成昆";
			this.menuOffset2 = 0;
			if(this.panelOpen) {
				if(this.portraitX > 240 - this.portraitImage.getWidth() + 10) {
					this.portraitX -= 10;
				} else {
					this.portraitX = 240 - this.portraitImage.getWidth();
					this.headReady = true;
				}
			}
		}

	}

	private void slidePanelIn() {
			// Raises the panel 10 px a call until it is within 10 px of its resting top, 320 -
			// 3*fontHeight; with fontHeight 14 it goes 320, 310 … 280, then snaps to 278 and
			// opens.
			if(this.dialogueY > 320 - fontHeight * 3 + 10) {
				this.dialogueY -= 10;
			} else {
				this.dialogueY = 320 - fontHeight * 3;
				this.panelOpen = true;
			}
	}


	/**
	 * Runs only once for each time active is set: the player goes to state 0 and a fresh dialogue
	 * is flagged as running.
	 */
	private void startStageEndDialog() {
		if(active) {
			player.setState(0);
			this.active = false;
			resetTextState();

			this.dialogOpen = true;
			this.actionPending = true;
			this.actionRunning = true;
		}
	}


	/**
	 * Same as startStageEndDialog, but starts the cutscene path, guarded by cutscenePending.
	 */
	private void startCutsceneDialog() {
		if(this.cutscenePending) {
			this.cutscenePending = false;
			resetTextState();

			this.cutsceneActive = true;
			this.actionPending = true;
			this.actionRunning = true;
		}
	}

	private void drawBeatFlash() {
		++this.beatFrames;
		// The flash lasts 50 calls; after that sound is turned off and the cutscene is handed on
		// through startCutsceneDialog.
		if(this.beatFrames > 50) {
			inputLocked = false;
			this.bossEngaged = false;
			startCutsceneDialog();
		} else {
			inputLocked = true;
			if(Hero.cachedImage == null) {
				Hero.cachedImage = DrawUtil.createMaskedImage("trans.png", "transt.png");
			}

			// Frames are loaded lazily by index; beatImages must hold at least two, since
			// animStep % 2 picks between 0 and 1.
			for(int i = 0; i < this.beatImages.length; ++i) {
				if(this.beatImages[i] == null) {
					this.beatImages[i] = loadImage(new StringBuffer().append("/beat_").append(i).append(".png").toString());
				}
			}

			for(int i = 0; i < 4; ++i) {
				for(int j = 0; j < 4; ++j) {
					screenGraphics.drawImage(Hero.cachedImage, i * Hero.cachedImage.getWidth(), j * Hero.cachedImage.getHeight(), 20);
				}
			}

			screenGraphics.drawImage(this.beatImages[animStep % 2], 160, 80, 20);
		}
	}


	/**
	 *  释放
	 */
	private void releaseImages() {
		// Drops the references and then asks for a garbage collection so the images can be
		// reclaimed before the next screen loads.
		for(int i = 0; i < this.menuStripImages.length; ++i) {
			this.menuStripImages[i] = null;
		}

		this.backImage = null;
		this.eyeImage = null;
		this.roleImage = null;
		this.roleSlideImage = null;
		this.roleAltImage = null;
		this.titleImage = null;
		System.gc();
	}

	private void switchSoundSlot(int slot) {
		// Only one slot plays at a time: choosing a different slot first stops and releases every
		// playing clip.
		if(currentSoundSlot != slot) {
			releaseAllSounds();
			currentSoundSlot = slot;
		}

		// The volume control is fetched once, on the first play, and set to volume * 7, so volume 5
		// gives 35.
		if(musicPlayers[slot] != null && musicPlayers[slot].state == MidiPlayer.STATE_STOPPED) {
			musicPlayers[slot].play();
			if(musicPlayers[slot].volumeControl == null && musicPlayers[slot].player != null) {
				musicPlayers[slot].volumeControl = (VolumeControl)musicPlayers[slot].player.getControl("VolumeControl");
				musicPlayers[slot].setVolume(volume * 7);
			}
		}

		// appliedVolume holds the last applied level, so the volume is set again only when volume
		// changes.
		if(musicPlayers[slot] != null && musicPlayers[slot].state == MidiPlayer.STATE_PLAYING && volume != appliedVolume) {
			musicPlayers[slot].setVolume(volume * 7);
			appliedVolume = volume;
		}

	}

	private static void releaseSoundSlot(int slot) {
		// Only a playing clip is stopped, released and nulled; a nulled slot stays silent in
		// switchSoundSlot until musicPlayers[slot] is filled again.
		if(musicPlayers[slot] != null && musicPlayers[slot].state == MidiPlayer.STATE_PLAYING) {
			musicPlayers[slot].stop();
			musicPlayers[slot].release();
			musicPlayers[slot] = null;
		}
	}

	public final void releaseAllSounds() {
		for(int i = 0; i < musicPlayers.length; ++i) {
			releaseSoundSlot(i);
		}
	}


	/**
	 * The softkey image holds both labels side by side: the left half is drawn at the bottom-left
	 * only when hasLeft is true, and the right half is always drawn at the bottom-right.
	 */
	private void drawSoftkeys(Graphics g, boolean hasLeft, boolean hasRight) {
		if(softkeyImage == null) {
			softkeyImage = loadImage("softkey.png");
		}

		if(hasLeft) {
			DrawUtil.drawAligned(g, softkeyImage, 0, 0, softkeyImage.getWidth() >> 1, softkeyImage.getHeight(), 0, 0, 320 - softkeyImage.getHeight(), 20);
		}

		DrawUtil.drawAligned(g, softkeyImage, softkeyImage.getWidth() >> 1, 0, softkeyImage.getWidth() >> 1, softkeyImage.getHeight(), 0, 240 - (softkeyImage.getWidth() >> 1), 320 - softkeyImage.getHeight(), 20);
	}

/*
 * Draws and manages the game screen: shared image helpers draw tiled bars, nine-slice frames,
 * digit strips and scrolling text onto the current Graphics, and fixed pools of effects and bombs
 * are refilled slot by slot. Stage progress lives in the shared LevelData.records and positions tables,
 * which reset, restore and per-row helpers rewrite. New-game and saved-game setup both end in
 * gameState 18 with a random wrapped help line. Touch input is reduced to the last press point,
 * kept in lastPressX and lastPressY, which isPointerInside tests against rectangles until a
 * release clears it.
 */


    /**
     * Draws a bar whose bottom edge is at y: left cap, repeated middle pieces and right cap,
     * scaled to barWidth. Example with caps 8 wide and middle 10 wide, barWidth 50: 34 leftover
     * pixels give midCount 4, the loop draws three middles at x+8, x+18 and x+28, one more middle
     * is right-anchored at x+42 to cover the uneven rest, and the right cap ends at x+50.
     */
    private static void drawTiledLine(Graphics g, Image leftImage, Image midImage, Image rightImage, int barWidth, int x, int y, int reserved) {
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
            g.setClip(x + leftWidth, y - midImage.getHeight(), barWidth - leftWidth, midImage.getHeight());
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
            g.setClip(x, y - midImage.getHeight(), barWidth, midImage.getHeight());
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
     * it is drawn at x plus scrollingTextOffset, which drops by one per call. scrollingTextOffset is a single field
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
                    g.drawString(text, x + scrollingTextOffset--, y, 20);
                }
                break;
            case 1:
                if (g.getFont().stringWidth(text) < width) {
                    g.drawString(text, x, y, 20);
                } else {
                    g.drawString(text, x + scrollingTextOffset--, y, 20);
                }
            default:
                break;
        }

        // Once the text has moved fully out to the left, scrollingTextOffset is set back so the text starts
        // again at the right edge of the box.
        if (scrollingTextOffset < -g.getFont().stringWidth(text)) {
            scrollingTextOffset = width;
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
            Image[][] cut = new Image[3][3];

            for (int col = 0; col < 3; col++) {
                for (int row = 0; row < 3; row++) {
                    cut[col][row] = Image.createImage(frameImage, col << 4, row << 4, 16, 16, 0);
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
     * True when an enemy listed in index, with an index below enemyCount and type 11
     * to 14, is within 100 pixels across and 50 pixels up or down of the player. A match also sets
     * bossEngaged, so callers change state just by asking.
     */
    private boolean isNearBoss() {
        for (int slot = 0; slot < index.length; slot++) {
            if (index[slot] < enemyCount && enemies[index[slot]] != null && Math.abs(player.posX - enemies[index[slot]].posX) < 100 && Math.abs(player.posY - enemies[index[slot]].posY) < 50 && enemies[index[slot]].type >= 11 && enemies[index[slot]].type <= 14) {
                bossEngaged = true;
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
     * gets a new Projectile with a fixed speed of 12.
     */
    public static void spawnProjectile(int x, int y, int targetX, int targetY, int damage, int speed, int kind) {
        for (int i = 0; i < effectSlots.length; i++) {
            if (effectSlots[i] != null && !effectSlots[i].active) {
                effectSlots[i] = null;
            }
        }

        for (int i = 0; i < effectSlots.length; i++) {
            if (effectSlots[i] == null) {
                effectSlots[i] = new Projectile(x, y, targetX, targetY, damage, 12, kind);
                return;
            }
        }
    }


    /**
     * Exploded bombs are cleared first, then the first empty slot gets a new Bomb with a fixed
     * blast damage of 15; if all ten are live, nothing spawns.
     */
    public static void spawnProjectile(int x, int y, boolean flipped, int blastDamage) {
        for (int i = 0; i < bombSlots.length; i++) {
            if (bombSlots[i] != null && bombSlots[i].exploded) {
                bombSlots[i] = null;
            }
        }

        for (int i = 0; i < bombSlots.length; i++) {
            if (bombSlots[i] == null) {
                bombSlots[i] = new Bomb(x, y, flipped, 15);
                return;
            }
        }
    }


    /**
     * Zeroes entries 10 and 11 of every object record in every scene.
     */
    private static void clearObjectFlags() {
        for (int row = 0; row < LevelData.records.length; row++) {
            for (int col = 0; col < LevelData.records[row].length; col++) {
                LevelData.records[row][col][10] = 0;
                LevelData.records[row][col][11] = 0;
            }
        }
    }


    /**
     * Groups map to scene ranges 0-3, 4-8, 9-14 and 15-19; any other group value checks scene 0
     * only.
     */
    public static void unlockStageGroup(int group) {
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

        for (int sceneIndex = first; sceneIndex <= last; sceneIndex++) {
            boolean complete = true;

            for (int col = 0; col < LevelData.records[sceneIndex].length; col++) {
                // A scene counts as complete only when every one of its records has a nonzero
                // entry 15.
                if (LevelData.records[sceneIndex][col][15] == 0) {
                    complete = false;
                    break;
                }
            }

            if (complete) {
                // Scene flags are only ever set to 1 here, never cleared, so calling this again
                // is harmless.
                clearedScenes[sceneIndex] = 1;
            }
        }
    }


    /**
     * Rows outside 0 to 19 are ignored. For a valid row, each record's entry 11 takes the flag,
     * entry 10 is cleared and rect entry 2 is restored from entry 3.
     */
    public static void setRowFlags(int row, boolean flag) {
        if (row >= 0 && row <= 19) {
            for (int col = 0; col < LevelData.records[row].length; col++) {
                LevelData.records[row][col][11] = (byte) (flag ? 1 : 0);
                LevelData.records[row][col][10] = 0;
                LevelData.positions[row][col][2] = LevelData.positions[row][col][3];
            }

            return;
        }
    }


    /**
     * Starts a new game: every stage's positions and flags are restored, the player gets 9 lives,
     * skill level 10, no coins and no items, and the tutorial is switched on from step zero.
     */
    private void resetGame() {
        loadStep = 0;
        storyPageShown = true;
        for (int row = 0; row < LevelData.records.length; row++) {
            for (int col = 0; col < LevelData.records[row].length; col++) {
                LevelData.positions[row][col][2] = LevelData.positions[row][col][3];
                LevelData.records[row][col][10] = 0;
                LevelData.records[row][col][11] = 0;
            }
        }

        gameState = 18;
        // Picks a random entry of loadingTips and wraps it at 200 pixels for the state 18 screen.
        helpLines = wrapText(loadingTips[DrawUtil.randomInt(0, loadingTips.length - 1)], 200);
        releaseImages();
        stage = 0;
        loadedStage = -1;
        subStage = 0;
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
        TutorialScreen.playTicks = 0;
        // The tutorial object is created only once and kept across new games.
        if (tutorial == null) {
            tutorial = new TutorialScreen();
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
                this.loadStep = 0;
                gameState = 18;
                helpLines = wrapText(loadingTips[DrawUtil.randomInt(0, loadingTips.length - 1)], 200);
                // A save with autoAttack set skips the tutorial and resets stage progress
                // counters.
                if (player.autoAttack) {
                    TutorialScreen.enabled = false;
                    TutorialScreen.lockCamera = false;
                    paused = false;
                    player.restart();
                    stage = 0;
                    subStage = 0;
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
        lastPressX = -1;
        lastPressY = -1;
    }

    public final void pointerPressed(int x, int y) {
        lastPressX = x;
        lastPressY = y;
    }

    public final void pointerReleased(int x, int y) {
        lastPressX = -1;
        lastPressY = -1;
        clearInput();
    }

    public final void pointerDragged(int x, int y) {}


    /**
     * Edges are excluded: with a box at x 10 and width 30, a press at x 10 or 40 misses and x 11
     * to 39 hits.
     */
    public static boolean isPointerInside(int x, int y, int width, int height) {
        if (lastPressX > x && lastPressX < x + width && lastPressY > y && lastPressY < y + height) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * tabIndex chooses the menu: 0 shows itemShopLabels and 2 shows itemNames, both from the top at
     * firstVisibleRow 0; 3 only rewinds the scroll, and other values change nothing.
     */
    private void onShopTabChanged() {
        if (tabIndex == 0) {
            firstVisibleRow = 0;
            shopCursor = 0;
            activeMenu = itemShopLabels;
        } else if (tabIndex == 2) {
            firstVisibleRow = 0;
            shopCursor = 0;
            activeMenu = itemNames;
        } else if (tabIndex == 3) {
            shopCursor = 0;
        }
    }


	/**
	 * Returns the static instance field as it stands; it stays null until some code assigns it, so
	 * callers must handle a null result before then.
	 */
	public static GameCanvas getInstance() {
		return instance;
	}
}
