/*
 * Plays one new game through the emulator, step by step, with the steps run in name order so each
 * starts from the game the step before left behind. The steps press keys on the display, read and
 * write game fields by reflection through Emulator and Game, and poll conditions with timeouts.
 * The hold, walkTo and fightUntilCleared helpers drive the hero, and StageEndTest reuses walkTo
 * and fightUntilCleared. All shared state lives in the running game, not in this class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game: loading, the story page and dialogue, a scene played with keys, its exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	@BeforeClass
	public static void start() throws Exception {
		// Runs once before every step, so step1 starts from the menu.
		Game.toMenu();
	}

	@Test
	public void step1NewGameLoadsSceneZero() throws Exception {
		Game.menuRow(0);
		// Waits for state 18 first and only then for state 6, with a longer timeout on the second.
		Emulator.waitState(18, 5000);
		Emulator.waitState(6, 20000);
		assertEquals(0, Emulator.getInt("GameCanvas", "stage"));
		assertEquals(0, Emulator.getInt("GameCanvas", "subStage"));
		assertEquals(128, Emulator.getInt("TileMap", "mapWidth"));
		// The array's element type is not needed here, so java.lang.reflect.Array measures it.
		assertTrue("loading tip", Array.getLength(Emulator.get("GameCanvas", "helpLines")) > 0);
	}

	@Test
	public void step2StoryPageAndDialogueAreSkipped() throws Exception {
		Game.skipOpening();
		Game.assertNoExceptions();
	}

	@Test
	public void step3KeysMoveFightAndCollect() throws Exception {
		// the exit of scene 0 leads here; the tutorial of scene 0 has a test of its own
		Emulator.set("GameCanvas", "subStage", new Integer(1));
		// Setting subStage to 1 and then gameState to 19 loads scene 1, the same way
		// StageEndTest.goToScene jumps to a scene.
		Emulator.set("GameCanvas", "gameState", new Integer(19));
		Emulator.waitState(6, 20000);
		int x = Game.heroInt("posX");
		hold(Game.RIGHT, 1500);
		// Holding right for 1.5 s must move the hero more than 60 units.
		assertTrue("walked right", Game.heroInt("posX") > x + 60);
		assertTrue("camera follows", Emulator.getInt("GameCanvas", "cameraX") > 0);
		hold(Game.UP, 2500);
		assertTrue("the wall tiles (type 2) stop the hero", Game.heroInt("posY") >= 160);
		// These values are read before the fight so that the gains can be checked afterwards.
		int mp = Game.heroInt("mp"), coins = Game.heroInt("coins");
		fightUntilCleared();
		assertTrue("soul orbs gave MP", Game.heroInt("mp") > mp);
		assertTrue("drops gave coins", Game.heroInt("coins") > coins);
		Game.assertNoExceptions();
	}

	@Test
	public void step4OpenExitLeadsToNextScene() throws Exception {
		// Entry [0][1][0] is read while stage 0 and subStage 1 are current: element 4 must be 1,
		// and elements 0 and 1 are the x and y given to walkTo.
		int[][][][] exits = (int[][][][]) Emulator.get("GameCanvas", "sceneExits");
		assertEquals("exit opened", 1, exits[0][1][0][4]);
		walkTo(exits[0][1][0][0], exits[0][1][0][1], 30000);
		Emulator.waitFor("next scene", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Emulator.getInt("GameCanvas", "subStage") == 2 && Emulator.state() == 6;
			}
		}, 20000);
		Game.assertNoExceptions();
	}

	@Test
	public void step5SkillsEndWhenTheSelectionMovesOrTheTargetsAreGone() throws Exception {
		// Preconditions: every skill learned, and no dialogue open (it holds the hero).
		Game.heroSet("skillLevel", new Byte((byte) 13));
		// On each poll, an action that is running is closed with the right soft key; the wait ends
		// once no action is pending.
		Emulator.waitFor("no dialogue", new Emulator.Condition() {
			public boolean holds() throws Exception {
				if (Game.flag("actionRunning")) Emulator.key(Game.RIGHT_SOFT);
				return !Game.flag("actionPending");
			}
		}, 10000);
		cast(11);
		waitSkillActive("lions fly", true, 5000);
		// Moving the selection away from skill 11 must end the skill and put the hero back in
		// state 0.
		Emulator.set("Hero", "selectedSkill", new Integer(10)); // what '#' or a tap on a skill icon does
		waitSkillActive("lions gone", false, 5000);
		assertEquals(0, Emulator.getInt("Hero", "state"));

		Emulator.waitFor("an enemy in view", new Emulator.Condition() {
			public boolean holds() throws Exception {
				// On each poll with no enemy in view, the hero steps about 60 units to the right
				// for at most 500 ms.
				if (enemyInView() == null) walkTo(Game.heroInt("posX") + 60, Game.heroInt("posY"), 500);
				return enemyInView() != null;
			}
		}, 30000);
		cast(13);
		// the cast enters state 13, then collects its targets
		Emulator.waitFor("skill 13 with its targets collected", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Emulator.getInt("Hero", "state") == 13 && Game.heroInt("summonCount") > 0;
			}
		}, 5000);
		// the targets die before eight hits land
		Game.hold();
		Object enemies = Emulator.get("GameCanvas", "enemies");
		for (int i = 0; i < Array.getLength(enemies); i++) {
			// The game is held while these writes happen, so every enemy is marked removed at once
			// and skill 13 loses all its targets.
			if (Array.get(enemies, i) != null) Emulator.field("Enemy", "removed").setBoolean(Array.get(enemies, i), true);
		}
		Game.resume();
		waitSkillActive("skill 13 ends", false, 20000);
		assertEquals(0, Emulator.getInt("Hero", "state"));
		Game.assertNoExceptions();
	}

	/** Casts a skill as the combo's last state does, with the MP it costs. */
	static void cast(int skill) throws Exception {
		// The game is held so that the skill, the MP and the state change all land before the
		// game's next update; 100 MP is set so that the cast can pay its cost.
		Game.hold();
		Emulator.set("Hero", "selectedSkill", new Integer(skill));
		Game.heroSet("mp", new Integer(100));
		Game.call(Game.hero(), "Hero", "setState", new Class[] {int.class}, new Object[] {new Integer(18)});
		Game.resume();
	}

	/**
	 * Polls the hero's skillActive flag until it equals active, or fails after millis.
	 */
	static void waitSkillActive(String what, final boolean active, long millis) throws Exception {
		Emulator.waitFor(what, new Emulator.Condition() {
			public boolean holds() throws Exception {
				return ((Boolean) Game.heroGet("skillActive")).booleanValue() == active;
			}
		}, millis);
	}

	/**
	 * Returns the first enemy whose type is between 1 and 11 and whose posX passes isXInView, or
	 * null when none does.
	 */
	static Object enemyInView() throws Exception {
		Object enemies = Emulator.get("GameCanvas", "enemies");
		for (int i = 0; i < Array.getLength(enemies); i++) {
			Object e = Array.get(enemies, i);
			if (e == null) continue;
			int type = Emulator.field("Enemy", "type").getInt(e);
			Object inView = Game.call(null, "GameCanvas", "isXInView", new Class[] {int.class}, new Object[] {new Integer(Emulator.field("AnimatedEntity", "posX").getInt(e))});
			// the same test as skill 13's collection of its targets
			if (type > 0 && type <= 11 && ((Boolean) inView).booleanValue()) return e;
		}
		return null;
	}

	@Test
	public void step6ABombHurtsOncePerContact() throws Exception {
		// 400 HP leaves room to measure one hit of 15 without killing the hero.
		Game.heroSet("hp", new Integer(400));
		Game.hold();
		Game.call(null, "GameCanvas", "spawnProjectile", new Class[] {int.class, int.class, boolean.class, int.class},
				new Object[] {new Integer(Game.heroInt("posX")), new Integer(Game.heroInt("posY")), Boolean.FALSE, new Integer(15)});
		// The new bomb is taken to be slot 0 of bombSlots.
		final Object bomb = Array.get(Emulator.get("GameCanvas", "bombSlots"), 0);
		Game.resume();
		Emulator.waitFor("explosion", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Emulator.field("Bomb", "exploded").getBoolean(bomb);
			}
		}, 10000);
		// Exactly one hit of 15, even though the hero stays at the blast point.
		assertEquals(400 - 15, Game.heroInt("hp"));
		Game.assertNoExceptions();
	}

	@Test
	public void step7NarrowBarsShowTheirMiddleAndRightCap() throws Exception {
		// The game is held so it does not redraw the offscreen image between drawing and reading;
		// the finally block resumes it even when an assertion fails.
		Game.hold();
		try {
			Image shown = Game.offscreen();
			// With width 20 from x 100, the right cap fills 112 to 119, so x 110 must still show
			// the middle and x 118 the right cap.
			bar(20); // caps 8 wide and a middle 10 wide do not fit in 20
			assertEquals("middle", 0x00ff00, rgb(shown, 110));
			assertEquals("right cap", 0x0000ff, rgb(shown, 118));
			shown = Game.offscreen();
			bar(12); // not even both caps fit
			assertEquals("right cap, cut at the bar's end", 0x0000ff, rgb(shown, 110));
			// x 113 lies past the bar's end at 112, so nothing may be drawn there.
			assertEquals(0, rgb(shown, 113));
		} finally {
			Game.resume();
		}
	}

	/** Draws a bar from x 100 with its bottom edge at y 12: red left cap, green middle, blue right cap, each 12 high. */
	static void bar(int width) throws Exception {
		Game.call(null, "GameCanvas", "drawTiledLine", new Class[] {Graphics.class, Image.class, Image.class, Image.class, int.class, int.class, int.class, int.class},
				new Object[] {Emulator.get("GameCanvas", "screenGraphics"), filled(8, 0xff0000), filled(10, 0x00ff00), filled(8, 0x0000ff),
						new Integer(width), new Integer(100), new Integer(12), new Integer(1)});
	}

	static Image filled(int width, int color) {
		Image image = Image.createImage(width, 12);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, 12);
		return image;
	}

	/** The colour at (x, 6). */
	static int rgb(Image image, int x) {
		int[] pixel = new int[1];
		// Row 6 is the middle of the 12-pixel-high test images; the mask drops the alpha byte.
		image.getRGB(pixel, 0, 1, x, 6, 1, 1);
		return pixel[0] & 0xffffff;
	}

	static void hold(int key, long millis) throws Exception {
		Emulator.display().keyPressed(key);
		Thread.sleep(millis);
		Emulator.display().keyReleased(key);
		// Waits another 100 ms after the release before returning.
		Thread.sleep(100);
	}

	/** Walks towards a point with the arrows, a step at a time, until the hero stands there. */
	static void walkTo(int x, int y, long millis) throws Exception {
		// Gives up at the deadline or as soon as the state leaves 6. Being within 12 units on both
		// axes counts as arriving, and x is corrected before y. For example, with dx 30 and dy -50
		// the hero walks right until |dx| is under 12 and then walks up.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end && Emulator.state() == 6) {
			int dx = x - Game.heroInt("posX"), dy = y - Game.heroInt("posY");
			if (Math.abs(dx) < 12 && Math.abs(dy) < 12) return;
			hold(Math.abs(dx) >= 12 ? (dx > 0 ? Game.RIGHT : Game.LEFT) : (dy > 0 ? Game.DOWN : Game.UP), 80);
		}
	}

	/** Goes after each object of the scene that is not cleared yet, alive or still to appear, and strikes it. */
	static void fightUntilCleared() throws Exception {
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end && Emulator.state() == 6 && !Game.flag("bossDefeated")) {
			byte[][] rows = (byte[][]) Emulator.get("GameCanvas", "objectData");
			int[][] at = (int[][]) Emulator.get("GameCanvas", "objectPositions");
			int target = -1;
			for (int r = 0; r < rows.length; r++) {
				// The loop does not break, so the last row whose column 0 is positive and column
				// 11 is 0 becomes the target.
				if (rows[r][0] > 0 && rows[r][11] == 0) target = r;
			}
			if (target < 0) return;
			int x = at[target][0], y = at[target][1];
			Object enemies = Emulator.get("GameCanvas", "enemies");
			for (int i = 0; i < Array.getLength(enemies); i++) {
				Object e = Array.get(enemies, i);
				// An enemy whose level equals the row index and whose type matches the row gives
				// the live position, which replaces the stored one.
				if (e != null && Emulator.field("Enemy", "level").getInt(e) == target && Emulator.field("Enemy", "type").getInt(e) == rows[target][0]) {
					x = Emulator.field("AnimatedEntity", "posX").getInt(e);
					y = Emulator.field("AnimatedEntity", "posY").getInt(e);
				}
			}
			// The hero stops 40 units to the left, taps right to face the target, then fires four
			// times.
			walkTo(x - 40, y, 3000);
			hold(Game.RIGHT, 60);
			for (int i = 0; i < 4; i++) Emulator.key(Game.FIRE);
		}
		// Reaching here before the deadline means the boss fell or the state changed; the
		// assertion fails only on timeout.
		assertTrue("scene not cleared in time", System.currentTimeMillis() < end);
	}
}
