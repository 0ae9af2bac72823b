/*
 * Starts a new game once, then jumps to the last scene of stage 0 and of stage 3 the way a scene
 * exit loads them. In each, the hero walks right until the boss spawns, waits for the boss's
 * dialogue to close, and fights until the scene is cleared. The steps run in name order and depend
 * on one another: step2 waits for the stage 1 load that step1's boss death starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The boss of a stage's last scene, the stage end with its new skill, and the ending after stage 3. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageEndTest {
	/**
	 * Static because JUnit gives each step a new instance; step1 sets it and step2 checks that it
	 * rose by one.
	 */
	static int skillBefore;
	@BeforeClass
	public static void start() throws Exception {
		Game.toMenu();
		Game.menuRow(0);
		Game.skipOpening();
	}

	/** Loads a scene the way a scene exit does (the scenes before it have their own tests). */
	static void goToScene(int stage, int scene) throws Exception {
		// subStage has to be set before gameState 19, which triggers the load.
		Emulator.set("GameCanvas", "stage", new Integer(stage));
		Emulator.set("GameCanvas", "subStage", new Integer(scene));
		Emulator.set("GameCanvas", "gameState", new Integer(19));
		Emulator.waitState(6, 20000);
	}

	/**
	 * Returns the first live enemy of the given type, or null.
	 */
	static Object boss(int type) throws Exception {
		Object enemies = Emulator.get("GameCanvas", "enemies");
		for (int i = 0; i < Array.getLength(enemies); i++) {
			Object e = Array.get(enemies, i);
			if (e != null && Emulator.field("Enemy", "type").getInt(e) == type) return e;
		}
		return null;
	}

	/** Walks right until the boss of the scene is spawned near the camera. */
	static Object walkUntilBossAppears(final int type) throws Exception {
		Emulator.waitFor("boss appears", new Emulator.Condition() {
			public boolean holds() throws Exception {
				// Each poll with no boss steps the hero about 60 units to the right, within a 60 s
				// limit.
				if (boss(type) == null) PlayTest.walkTo(Game.heroInt("posX") + 60, Game.heroInt("posY"), 500);
				return boss(type) != null;
			}
		}, 60000);
		return boss(type);
	}

	static boolean flag(String cls, String name) throws Exception {
		return ((Boolean) Emulator.get(cls, name)).booleanValue();
	}

	@Test
	public void step1BossWaitsForItsDialogueThenFightsAndDies() throws Exception {
		goToScene(0, 3);
		Object boss = walkUntilBossAppears(11);
		// The fight flag stays false while the hero is still away from the boss.
		assertFalse(flag("Enemy", "boss1Started"));
		PlayTest.walkTo(Emulator.field("AnimatedEntity", "posX").getInt(boss) - 60, Emulator.field("AnimatedEntity", "posY").getInt(boss), 20000);
		assertTrue("boss music", flag("GameCanvas", "bossEngaged"));
		// the boss's dialogue opens near it; the fight starts once it closes
		Emulator.waitFor("fight starts", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return flag("Enemy", "boss1Started") && !Game.flag("actionPending");
			}
		}, 10000);
		int hp = Emulator.field("AnimatedEntity", "hp").getInt(boss);
		skillBefore = Game.heroInt("skillLevel");
		PlayTest.fightUntilCleared();
		assertTrue(hp > 0);
		assertTrue("boss death noted", Game.flag("bossDefeated"));
		Game.assertNoExceptions();
	}

	@Test
	public void step2StageEndLearnsSkillSavesAndLoadsNextStage() throws Exception {
		Emulator.waitFor("stage 1 loaded", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Emulator.getInt("GameCanvas", "stage") == 1 && Emulator.state() == 6;
			}
		}, 40000);
		assertEquals(0, Emulator.getInt("GameCanvas", "subStage"));
		assertEquals(skillBefore + 1, Game.heroInt("skillLevel"));
		// Element 4 of the attributes record is the game stage, which the stage end wrote.
		assertEquals("saved stage", 1, Game.attributes(Game.stored("attributes"))[4]);
		Game.skipOpening();
		// Key code 35 is '#'.
		Emulator.key(35);
		assertEquals("# picks the skill just learned", 11, Emulator.getInt("Hero", "selectedSkill"));
		Game.assertNoExceptions();
	}

	@Test
	public void step3EndingAfterStageThreeReturnsToMenuOnAKey() throws Exception {
		goToScene(3, 5);
		Object boss = walkUntilBossAppears(14);
		PlayTest.walkTo(Emulator.field("AnimatedEntity", "posX").getInt(boss) - 60, Emulator.field("AnimatedEntity", "posY").getInt(boss), 20000);
		Emulator.waitFor("fight starts", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return flag("Enemy", "boss4Started") && !Game.flag("actionPending");
			}
		}, 10000);
		// the last boss is worn down already: this test is about the ending
		Emulator.field("AnimatedEntity", "hp").setInt(boss, 1);
		PlayTest.fightUntilCleared();
		// the boss's last words: the right soft key closes them
		Emulator.waitFor("ending", new Emulator.Condition() {
			public boolean holds() throws Exception {
				// Closes the boss's dialogue on each poll, but only while the state is still 6.
				if (Emulator.state() == 6 && Game.flag("actionRunning")) Emulator.key(Game.RIGHT_SOFT);
				return Emulator.state() == 22;
			}
		}, 30000);
		Emulator.waitFor("ending shown", new Emulator.Condition() {
			public boolean holds() throws Exception {
				// The ending waits until animStep2 reaches 30 before the key check.
				return Emulator.getInt("GameCanvas", "animStep2") >= 30;
			}
		}, 60000);
		assertEquals("waits for a key", 22, Emulator.state());
		Game.hold();
		javax.microedition.lcdui.Image shown = Game.offscreen();
		Game.call(Emulator.current(), "GameCanvas", "drawEnding", new Class[0], new Object[0]);
		Game.resume();
		int fontHeight = Emulator.getInt("GameCanvas", "fontHeight");
		// The band starts at 320 minus three font heights and spans one font height across 240
		// columns; with a font height of 16, that is y 272 to 287.
		assertEquals("the prompt to return to the menu", 255, Game.brightest(shown, 0, 320 - 3 * fontHeight, 240, fontHeight));
		Emulator.key(Game.FIRE);
		Emulator.waitState(5, 5000);
		assertEquals(0, Emulator.getInt("GameCanvas", "stage"));
		// Element 6 is the completed flag.
		assertTrue("game marked completed", Game.attributes(Game.stored("attributes"))[6] == 1);
		Game.assertNoExceptions();
	}
}
