/*
 * A MIDP Canvas that also runs as a Runnable and holds nearly all of a game's shared state: key
 * buffers, loaded images, menu, dialog, shop and result text, score and progress counters,
 * scrolling layers, per-level enemy wave tables and three equal-sized integer tables. Most fields
 * are static, so other classes can read them directly as GameCanvas members without going through
 * an object. The only method shown, getInstance, hands out the single stored canvas reference.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable alongside Canvas, so the same object both receives lcdui paint and key
 * callbacks and can serve as the body of gameThread.
 */
final class GameCanvas extends Canvas implements Runnable {
	private MainMidlet midlet = null;
	static SoundManager soundManager;
	static boolean paused = false;
	public static MenuMid CMenu;
	public static MenuMid CMenu2;
	public static boolean menuTab;
	private static int pressedKey;
	private static int keyCodeLast = -1;
	private static boolean hasActiveKey = false;
	private static long startTime = 0L;
	/**
	 * kbuf and back_kbuf are both 14 bytes long, so an index valid in one is valid in the other
	 * and one can be copied wholesale into the other.
	 */
	public static byte[] kbuf = new byte[14];
	private static byte[] back_kbuf = new byte[14];
	private static boolean keyChanged = false;
	private static boolean gameRunning = true;
	private int explodeFrame;
	public static int frameCount;
	private int viewWidth;
	private int viewHeight;
	public static int gameState;
	public static int selectIndex = -1;
	private static int repeatCount = 0;
	public static int level;
	private Image[] numberImages;
	private int menuIndex;
	private int[] menuOffsets;
	private int scrollY;
	/** 是否加载完毕 */
	private boolean loadFinished;
	private int loadProgress;
	private int loadStep;
	private boolean soundOn;
	private static Image logoImage;
	private static Image splashImage;
	private Image titleImage;
	private Image backgroundImage;
	private Image frameImage;
	private Image arrowImage;
	private FrameAnimation playerAnimation;
	private int animationFrame;
	private Image[] buttonImages;
	private Image cursorImage;
	private Image[] iconImages;
	public static Image dialogImage;
	public static Image panelImage;
	private Image[] digitImages;
	private Image[] effectImages;
	private Image barImage;
	private Image[] itemImages;
	/**
	 * Four x,y pairs on one row at y 21, with x stepping by 22: 78, 100, 122, 144.
	 */
	static int[][] slotPositions = {{78, 21}, {100, 21}, {122, 21}, {144, 21}};
	private int[][] itemPositions;
	private Image hpBarImage;
	private Image mpBarImage;
	private Image[] portraitImages;
	private static Image[][] tileImages = new Image[3][3];
	private static Image[] borderImages = new Image[3];
	private Image shopImage;
	private Image coinImage;
	private Image starImg;
	private Image lockImage;
	private Image selImg;
	private Image continueImg;
	private Image okImage;
	private Image backImage;
	private Image pauseImage;
	private Image[] skillIcons;
	private int[][] skillIconPositions;
	private MapScene scene;
	private FrameAnimation effectAnimation;
	private Image mapImage;
	private String message;
	/**
	 * 16777215 is 0xFFFFFF, which is white in the 24-bit RGB form that MIDP Graphics colours use.
	 */
	private static int textColor = 16777215;
	private int[] textLineWidths;
	private String[] menuItems;
	private String[] helpLines;
	public static Graphics graphics;
	private Thread gameThread;
	public static int frameDelay = 60;
	public static final Font smallFont;
	/**
	 * The final smallFont is assigned inside this initializer, so it must stay above any static
	 * initializer that reads it. Font.getFont(0, 0, 8) asks for the system face, plain style and
	 * small size, and fontHeight caches that font's line height.
	 */
	private static int fontHeight = (smallFont = Font.getFont(0, 0, 8)).getHeight();
	private String[] aboutLines;
	private static byte gameMode;
	private byte dialogState;
	private String title;
	private String tipText;
	private String[] tipLines;
	private Image dialogFrameImage;
	private int dialogIndex;
	private int[] prices;
	private String[] itemNames;
	private int[] skillCosts;
	private String[] skillNames;
	private String[] skillDescriptions;
	private int[] equipCosts;
	private String[] equipNames;
	private String[] equipDescriptions;
	private Font textFont;
	private String[][] dialogTexts;
	/**
	 * Four groups of names: the first has three entries and the rest have one, with the first
	 * group's first and third entries matching each other and the single entries of the other
	 * groups.
	 */
	private static String[][] speakerNames = {{"\u8c22\u900a", "\u5f20\u8389", "\u8c22\u900a"}, {"\u8c22\u900a"},
			{"\u8c22\u900a"}, {"\u8c22\u900a"}};
	private String[][] storyTexts;
	private String[][] taskTexts;
	private boolean dialogShowing;
	private String[][] levelIntroTexts;
	private String[][] levelEndTexts;
	private String[] rankNames;
	private String[] achievementNames;
	private int textScroll;
	private boolean textFinished;
	private boolean confirmShowing;
	private int confirmIndex;
	static int score;
	private static ScrollLayer[] layers = new ScrollLayer[4];
	public static boolean bossAppeared;
	public static byte difficulty = 0;
	private boolean shaking;
	private Image bossImage;
	private Image warningImage;
	private int warningTimer;
	private String levelName;
	private Image resultImage;
	private Image[] rankImages;
	public static int money;
	public static int experience;
	private static short comboCount = 0;
	public static Image shadowImage;
	private static int lives = 3;
	/**
	 * These bounds start at 0 and only get their values from the initializer of primaryTable
	 * below.
	 */
	private static int headerSize;
	private static int firstBlockEnd;
	private static int secondBlockEnd;
	private static int thirdBlockEnd;
	private static int tableSize;
	// the block bounds are computed while sizing the first table
	private static int[] primaryTable = new int[tableSize = (thirdBlockEnd = (secondBlockEnd = (firstBlockEnd = (headerSize = 3
			+ 1) + 10) + 40) + 10) + 1];
	/**
	 * This relies on primaryTable's initializer running first, because static initializers run in
	 * textual order. If this line moved above it, tableSize would still be 0.
	 */
	private static int[] secondaryTable = new int[tableSize];
	private int tableIndex;
	private static int[] tertiaryTable = new int[tableSize];
	public static RecordStoreManager store;
	private byte[][] mapData;
	private int[][] spawnPoints;
	private byte[][] collisionData;
	private boolean mapLoaded;
	/**
	 * Indexed [level][wave][0][column], with 4, 5, 6 and 6 waves for the four levels and one 8-int
	 * row per wave. Column 2 always equals the level index and column 3 counts up through the
	 * waves. Column 4 is 1 for every wave except the last wave of each level, where it is 0.
	 */
	private static int[][][][] levelWaves = {{{{1600, 281, 0, 1, 1, 60, 277, 1}}, {{1600, 281, 0, 2, 1, 60, 277, 1}},
			{{1830, 281, 0, 3, 1, 60, 277, 1}}, {{2000, 340, 0, 3, 0, 60, 277, 1}}},
			{{{1600, 270, 1, 1, 1, 60, 300, 0}}, {{1600, 330, 1, 2, 1, 60, 200, 1}}, {{1600, 270, 1, 3, 1, 60, 300, 2}},
			{{1830, 280, 1, 4, 1, 60, 300, 3}}, {{1830, 280, 1, 3, 0, 60, 300, 3}}},
			{{{90, 250, 2, 1, 1, 1620, 270, 0}}, {{90, 270, 2, 2, 1, 1620, 270, 2}}, {{90, 200, 2, 3, 1, 1130, 360, 3}},
			{{90, 200, 2, 4, 1, 1130, 360, 3}}, {{90, 200, 2, 5, 1, 1300, 200, 4}}, {{90, 200, 2, 5, 0, 1300, 200, 4}}},
			{{{1600, 270, 3, 1, 1, 60, 300, 0}}, {{1600, 200, 3, 2, 1, 300, 350, 1}},
			{{1600, 200, 3, 3, 1, 60, 277, 1}}, {{1850, 200, 3, 4, 1, 60, 300, 3}}, {{1830, 280, 3, 5, 1, 60, 300, 3}},
			{{1830, 280, 3, 3, 0, 60, 300, 3}}}};
	private int[] waveState;
	private short mapWidth;
	private short mapHeight;
	private byte waveIndex;
	private short cameraX;
	private short cameraY;
	private short[] enemyCounts;
	public static Enemy[] enemies;
	public static Actor[] actors;
	public static Projectile[] projectiles;
	private boolean levelCleared;
	private static GameCanvas instance = null;
	private int shakeTimer;
	public static boolean vibrationOn;
	/**
	 * The two offsets are exact opposites, so stepping shakeIndex through both pairs moves the
	 * view by -2,-2 and then +2,+2, for a net displacement of zero.
	 */
	private static byte[][] shakeOffsets = {{-2, -2}, {2, 2}};
	private static int shakeIndex;
	public static Image hitImage;
	private boolean hitShowing;
	private int hitTimer;
	private static int killCount;
	private int comboTimer;
	private int bonusScore;
	private int bonusTimer;
	public static boolean bossDefeated;
	private int resultStep;
	private int resultTimer;
	private boolean resultShowing;
	private int starCount;
	private int rewardMoney;
	private int rewardExp;
	private int totalTime;
	/**
	 * These record values are static and start at 0, so they last for the life of the class rather
	 * than being reset when a canvas object is created.
	 */
	private static int recordScore = 0;
	private static int recordLevel = 0;
	private static int recordKills = 0;
	private int shopIndex;
	private String[] shopItems;
	private Image[] shopIcons;
	private Image shopFrameImage;
	private boolean shopOpen;
	private String[] shopDescriptions;
	private int shopPage;
	private static boolean firstRun = true;
	private boolean savePending;
	// PNG signature followed by an empty IHDR chunk and an IEND chunk
	private static byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 73,
			69, 78, 68, -82, 66, 96, -126};
	private int imageIndex;
	private String imageName;
	private int imageWidth;
	private int imageHeight;
	private int imageSize;
	private Vector effects;
	private boolean autoFire;
	private boolean fireHeld;
	private int fireCooldown;
	private String[] optionNames;
	private String[] optionValues;
	private boolean upPressed;
	private boolean downPressed;
	private boolean leftPressed;
	private boolean rightPressed;
	private boolean firePressed;
	private boolean leftSoftPressed;
	private boolean rightSoftPressed;
	private int touchX;
	private int touchY;
	private boolean touching;
	private boolean dragging;
	private Image touchPadImage;
	private Image touchButtonImage;
	private int tutorialStep;
	private String tutorialText;
	private boolean tutorialShowing;
	private boolean tutorialDone;
	private boolean musicOn;
	private int musicIndex;
	private boolean musicPlaying;
	private int volume;
	private int menuBlink;
	private Actor player;
	private byte playerState;
	private int targetX;
	private int targetY;
	private static Skill[] cbuf = new Skill[10];
	private static Hemi[] arr1buf = new Hemi[10];
	public int[] highScores;
	/**
	 * Starts at -1, which no on-screen pixel coordinate can equal, so it marks that no earlier
	 * touch position has been recorded.
	 */
	private static int lastTouchX = -1;
	private static int lastTouchY = -1;

	/**
	 * Returns the static instance field as it stands; it stays null until some code assigns it, so
	 * callers must handle a null result before then.
	 */
	public static GameCanvas getInstance() {
		return instance;
	}
}
