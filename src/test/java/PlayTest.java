import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game: loading, the story page and dialogue, a scene played with keys, its exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.toMenu();
	}

	@Test
	public void step1NewGameLoadsSceneZero() throws Exception {
		Game.menuRow(0);
		Emulator.waitState(18, 5000);
		Emulator.waitState(6, 20000);
		assertEquals(0, Emulator.getInt("GameCanvas", "stage"));
		assertEquals(0, Emulator.getInt("GameCanvas", "subStage"));
		assertEquals(128, Emulator.getInt("TileMap", "mapWidth"));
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
		Emulator.set("GameCanvas", "gameState", new Integer(19));
		Emulator.waitState(6, 20000);
		int x = Game.heroInt("posX");
		hold(Game.RIGHT, 1500);
		assertTrue("walked right", Game.heroInt("posX") > x + 60);
		assertTrue("camera follows", Emulator.getInt("GameCanvas", "cameraX") > 0);
		hold(Game.UP, 2500);
		assertTrue("the wall tiles (type 2) stop the hero", Game.heroInt("posY") >= 160);
		int mp = Game.heroInt("frameTimer"), coins = Game.heroInt("coins");
		fightUntilCleared();
		assertTrue("soul orbs gave MP", Game.heroInt("frameTimer") > mp);
		assertTrue("drops gave coins", Game.heroInt("coins") > coins);
		Game.assertNoExceptions();
	}

	@Test
	public void step4OpenExitLeadsToNextScene() throws Exception {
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

	static void hold(int key, long millis) throws Exception {
		Emulator.display().keyPressed(key);
		Thread.sleep(millis);
		Emulator.display().keyReleased(key);
		Thread.sleep(100);
	}

	/** Walks towards a point with the arrows, a step at a time, until the hero stands there. */
	static void walkTo(int x, int y, long millis) throws Exception {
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
		while (System.currentTimeMillis() < end && Emulator.state() == 6 && !Game.flag("bossSpawned")) {
			byte[][] rows = (byte[][]) Emulator.get("GameCanvas", "objectData");
			int[][] at = (int[][]) Emulator.get("GameCanvas", "objectPositions");
			int target = -1;
			for (int r = 0; r < rows.length; r++) {
				if (rows[r][0] > 0 && rows[r][11] == 0) target = r;
			}
			if (target < 0) return;
			int x = at[target][0], y = at[target][1];
			Object enemies = Emulator.get("GameCanvas", "enemies");
			for (int i = 0; i < Array.getLength(enemies); i++) {
				Object e = Array.get(enemies, i);
				if (e != null && Emulator.field("Enemy", "level").getInt(e) == target && Emulator.field("Enemy", "type").getInt(e) == rows[target][0]) {
					x = Emulator.field("AnimatedEntity", "posX").getInt(e);
					y = Emulator.field("AnimatedEntity", "posY").getInt(e);
				}
			}
			walkTo(x - 40, y, 3000);
			hold(Game.RIGHT, 60);
			for (int i = 0; i < 4; i++) Emulator.key(Game.FIRE);
		}
		assertTrue("scene not cleared in time", System.currentTimeMillis() < end);
	}
}
