/*
 * Runs the game's frame loop on a Canvas and owns the shared world state: the camera, the player,
 * the enemy slot array, the effect pool and the music slots. Each frame, run() picks which music
 * slot should play from gameState, stage and the lives count, then calls updateState, advanceKeys
 * and a synchronous repaint, and sleeps out the rest of the frame budget. loadStage turns a
 * stage's record rows into Enemy objects placed in fixed slot bands, and syncActorsToLayer writes
 * live enemy values back into those rows. showNotify and hideNotify start and stop frame work
 * through firstRun2. loadImage rebuilds images from resource files.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable
{
	static TutorialScreen audioPlayer;
	static boolean paused = false;
	public static RecordStoreManager assetLoader;
	public static boolean soundOn;

	private static int counter;
	/**
	 * Starts at -1 rather than 0.
	 */
	private static int lastKey2 = -1;
	public static int gameState;
	public static int stage;
	private static int animTick2 = 0;
	/**
	 * Frame counter incremented once per running frame and wrapped back to 0 after it passes
	 * 10000.
	 */
	public static int animStep;
	private int animFrame;
	private boolean flashing;
	private int lives2;
	private int scrollOffset;
	private Image backgroundImage;
	private Image backImage2;
	private Image buttonImage;
	private Image backgroundImage2;
	/**
	 * Target frame length in milliseconds; run() sleeps only for the part of it that the frame's
	 * own work did not use.
	 */
	public static int frameDelayMs = 60;
	private String[] activeMenu;
	private static byte difficulty;
	private String[] defaultTexts;
	/**
	 * Music slots: 0 for states 3, 5 and 12 to 15, 1 for the stage track, 2 for the boss track, 3
	 * for state 1. Each is created lazily on first use and then kept.
	 */
	private static MidiPlayer[] effects = new MidiPlayer[4];
	/**
	 * Recomputed every frame as lives > 0; when false, run() releases the selected music slot
	 * instead of switching to it.
	 */
	public static boolean canSkip;
	public static byte lives = 0;
	private boolean beatDone;
	/**
	 * World coordinates of the top-left of the 240x320 view, kept in range by updateCamera.
	 */
	public static int cameraX;
	public static int cameraY2;
	/**
	 * When positive, updateCamera places the view's top this many pixels above the player; at zero
	 * the vertical camera position is left as it is.
	 */
	private static short brightness = 0;
	/**
	 * Together with layer1Bound, layer2Bound and enemyCount, splits the enemies array into bands
	 * of slots that loadStage fills by object type.
	 */
	private static int layer0Bound = 3;
	private static int layer1Bound;
	private static int layer2Bound;
	private static int enemyCount;
	private static int[] activeSlotIndices = new int[((GameCanvas) null).limitE];
	public static Hero player;
	/**
	 * Rows of the current stage record; column 0 is the object type, column 10 is set to 1 once
	 * the row has spawned an Enemy, and rows with column 11 non-zero are skipped.
	 */
	private byte[][] objectData;
	private int[][] objectPositions;
	public static Shot[] actorPool;
	public static Enemy[] enemies;
	/**
	 * Reusable pool of Boss objects handed out by spawnProjectile and spawnProjectileWithHandler.
	 */
	public static Boss[] effects2;
	private boolean bossSpawned;
	private int bossTimer;
	/**
	 * True while the canvas is shown; run() does frame work only while it is set.
	 */
	private static boolean firstRun2 = true;
	private boolean exitPending;
	// PNG signature and IHDR chunk start (18 bytes) followed by the IEND chunk (12 bytes)
	private static byte[] pngHeaderBytes = new byte[] { 
		(byte) 0x89, 
		(byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A, 0x1A, 
		(byte) 0x0A, 0x00, 0x00, 0x00, 0x0D, (byte) 'I', (byte) 'H', 
		(byte) 'D', (byte) 'R', 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 'I', (byte) 'E', 
		(byte) 'N', (byte) 'D', (byte) 0xAE, (byte) 'B', (byte) 0x60, (byte) 
		0x82
	};
	private Vector messageQueue;
	private boolean actionPending;
	private boolean dialogOpen;
	private boolean cutsceneActive;

	private static void updateCamera()
	{
		// Centres the view horizontally on the player, then clamps it. Example: posX 100 gives 100
		// - 120 = -20, clamped to 0; a map 800 px wide allows at most 560.
		cameraX = player.posX - (240 / 2);
		if (brightness > 0)
		{
			cameraY2 = player.posY - brightness;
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

	private static boolean isPlayerNearPoint(int x, int y)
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
			player.facing = true;
			return;
		}
		player.facing = false;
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

	private void prepareStageLayer(int layer, int index)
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
		objectData = RecordTable.records[setIndex];
		// Stays 1 only if no row has type 1 to 14 with column 11 still zero; in that case column 4
		// of every levelLayouts[stage][animTick2] entry is set to 1.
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
			for (j = 0; j < levelLayouts[stage][animTick2].length; ++j)
			{
				levelLayouts[stage][animTick2][j][4] = 1;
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
				// row's column 10 is cleared, so loadStage may spawn that row again.
				if (enemies[i] != null && !enemies[i].removed && enemies[i].health > 0 && enemies[i].isEnabled())
				{
					int level = enemies[i].getLevel();
					objectData[level][2] = (byte) enemies[i].aggression;
					objectData[level][10] = 0;
					objectPositions[level][2] = enemies[i].health;
				}
				++i;
			}
		}
	}

	public final void run()
	{
		while (true)
		{
			// While firstRun2 is false, the loop skips all frame work and only checks exitPending.
			if (firstRun2)
			{
				long frameStart = System.currentTimeMillis();
				animStep++;
				if (animStep > 10000)
				{
					animStep = 0;
				}
				GameCanvas game = this;
				if (lives <= 0)
				{
					lives = 0;
					canSkip = false;
				}
				else
				{
					canSkip = true;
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
						if (effects[0] == null)
						{
							effects[0] = new MidiPlayer("/ani.mid", true);
							// This track is created in the stopped state, so switchSoundSlot
							// decides when it starts.
							effects[0].state = MidiPlayer.STATE_STOPPED;
						}
						if (canSkip)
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
						if (effects[3] == null)
						{
							effects[3] = new MidiPlayer("/sp/sound1.mid", false);
						}
						if (canSkip)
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
					case 11: {
						// Any pending action, cutscene or open dialog silences all music for the
						// frame.
						if (game.actionPending || game.cutsceneActive || game.dialogOpen)
						{
							game.releaseAllSounds();
						}
						else if (stage == 0)
						{
							// beatDone selects the shared boss track in slot 2. Otherwise slot 1
							// plays the stage track, which is only loaded while the slot is still
							// empty.
							if (game.beatDone)
							{
								if (effects[2] == null)
								{
									effects[2] = new MidiPlayer("/boss.mid", true);
								}
								if (canSkip)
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
									if (effects[1] == null)
									{
										effects[1] = new MidiPlayer("/scene0.mid", true);
									}
									if (canSkip)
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
							if (game.beatDone)
							{
								if (effects[2] == null)
								{
									effects[2] = new MidiPlayer("/boss.mid", true);
								}
								if (canSkip)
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
								if (effects[1] == null)
								{
									effects[1] = new MidiPlayer("/scene1.mid", true);
								}
								if (canSkip)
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
							if (game.beatDone)
							{
								if (effects[2] == null)
								{
									effects[2] = new MidiPlayer("/boss.mid", true);
								}
								if (canSkip)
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
								if (effects[1] == null)
								{
									effects[1] = new MidiPlayer("/scene2.mid", true);
								}
								if (canSkip)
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
							if (game.beatDone)
							{
								if (effects[2] == null)
								{
									effects[2] = new MidiPlayer("/boss.mid", true);
								}
								if (canSkip)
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
								if (effects[1] == null)
								{
									effects[1] = new MidiPlayer("/scene3.mid", true);
								}
								if (canSkip)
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
						InterruptedException e = ex;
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
		// On becoming visible, the player and every inactive enemy of type 1 to 14 go back to
		// state 0; those enemies also take the player's groundY before frame work restarts.
		if (player != null)
		{
			player.setState(0);
			if (enemies != null)
			{
				byte b = 0;
				while (b < enemies.length)
				{
					if (enemies[b] != null && enemies[b].type > 0 && enemies[b].type <= 14 && enemies[b].inactive)
					{
						enemies[b].inactive = false;
						enemies[b].groundY = player.groundY;
						enemies[b].setState(0);
					}
					++b;
				}
			}
		}
		firstRun2 = true;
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
		firstRun2 = false;
		releaseAllSounds();
		// Leaving the screen while in state 6 moves the game to state 8 and resets the menu fields
		// to the default texts.
		if (gameState == 6)
		{
			gameState = 8;
			lives2 = 0;
			difficulty = 0;
			scrollOffset = 0;
			activeMenu = defaultTexts;
			flashing = true;
		}
		resetKeys();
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
		while (i < activeSlotIndices.length)
		{
			// Slot indices that are not below enemyCount, and empty slots, are skipped; the first
			// overlapping enemy is returned, or null if none overlaps.
			if (activeSlotIndices[i] < enemyCount && enemies[activeSlotIndices[i]] != null && SpriteSheet.overlaps(targetBounds, enemies[activeSlotIndices[i]].getHitBox()))
			{
				return enemies[activeSlotIndices[i]];
			}
			++i;
		}
		return null;
	}

	public static void applyProjectileHit(int[] projectileBounds, Boss projectile)
	{
		int i = 0;
		while (i < activeSlotIndices.length)
		{
			// Unlike findActor, every overlapping enemy of type 1 to 14 that is not in state 7 is
			// hit in the same call, so one projectile can damage several enemies.
			if (activeSlotIndices[i] < enemyCount && enemies[activeSlotIndices[i]] != null && enemies[activeSlotIndices[i]].type > 0 && enemies[activeSlotIndices[i]].type <= 14 && SpriteSheet.overlaps(projectileBounds, enemies[activeSlotIndices[i]].getHitBox()) && enemies[activeSlotIndices[i]].type > 0 && enemies[activeSlotIndices[i]].type <= 14 && enemies[activeSlotIndices[i]].state != 7)
			{
				enemies[activeSlotIndices[i]].setState(6);
				enemies[activeSlotIndices[i]].health -= projectile.damage;
				player.onAttack();
				// Passes 2, the enemy's posX and the vertical centre of its bounds as the first
				// three arguments. Example: bounds[1] 100 and bounds[3] 40 give 120.
				spawnProjectile(2, enemies[activeSlotIndices[i]].posX, enemies[activeSlotIndices[i]].bounds[1] + (enemies[activeSlotIndices[i]].bounds[3] >> 1), 0, 1, player.facing);
			}
			++i;
		}
	}

	public static Boss spawnProjectile(int x, int y, int vx, int vy, int damage, boolean facing)
	{
		int i = 0;
		while (i < effects2.length)
		{
			// Null slots are filled on demand, and the first slot whose Boss reports isInactive is
			// reset and returned. When every slot is busy, the result is null and nothing spawns.
			if (effects2[i] == null)
			{
				effects2[i] = new Boss();
			}
			if (effects2[i] != null && effects2[i].isInactive())
			{
				effects2[i].reset(x, y, vx, 0, 1, facing);
				return effects2[i];
			}
			++i;
		}
		return null;
	}

	public static Boss spawnProjectileWithHandler(int x, int y, int vx, int vy, int damage, boolean facing, AnimatedEntity handler)
	{
		int i = 0;
		while (i < effects2.length)
		{
			if (effects2[i] == null)
			{
				effects2[i] = new Boss();
			}
			if (effects2[i] != null && effects2[i].isInactive())
			{
				effects2[i].reset(x, y, vx, vy, 1, facing);
				effects2[i].attach(handler);
				return effects2[i];
			}
			++i;
		}
		return null;
	}

	public static void spawnActor(int type, int x, int y, int chance, int health)
	{
		// Example: chance 30 spawns on rolls 1 to 30 and not on 31 to 100. Types outside 15 to 32,
		// or a health of 0 or less, never roll.
		if (type >= 15 && type <= 32 && chance > 0 && chance <= 100 && health > 0)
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
							enemies[i].setSpawnParam(health);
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

	private void loadStage(int layer, int index)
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
		objectData = RecordTable.records[setIndex];
		objectPositions = LevelData.rects[setIndex];
		enemies = null;
		actorPool = null;
		bossSpawned = false;
		bossTimer = 0;
		// Both arrays are rebuilt, so every Enemy and Shot from the previous stage is dropped.
		enemies = new Enemy[enemyCount];
		actorPool = new Shot[layer1Bound];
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
			// column 4 of the chosen levelLayouts entries, and returns.
			if (objectData[j][0] > 0 && objectData[j][0] <= 14 && objectData[j][11] == 0)
			{
				int i = 0;
				while (i < levelLayouts[stage][animTick2].length)
				{
					levelLayouts[layer][index][i][4] = 0;
					++i;
				}
				return;
			}
			++j;
		}
	}

}
