import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Death: the continue screen (26) revives or gives up while lives remain; game over (23, 24) returns to the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeathTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.toMenu();
	}

	static boolean tutorial(String name) throws Exception {
		return ((Boolean) Emulator.get("TutorialScreen", name)).booleanValue();
	}

	/** New game, story and dialogue skipped, then the tutorial's first hint closed with fire so the hero runs. */
	static void newGame() throws Exception {
		Game.menuRow(0);
		Game.skipOpening();
		Game.waitFor("tutorial hint typed", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Game.flag("paused") && tutorial("textFinished");
			}
		});
		Emulator.key(Game.FIRE);
		Game.waitFor("tutorial hint closed", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return !tutorial("typing");
			}
		});
	}

	/** Precondition: a fatal hit (HP 0) as an enemy would deal in play. */
	static void die() throws Exception {
		Game.heroSet("hp", new Integer(0));
	}

	@Test
	public void step1DeathWithLivesLeftRevives() throws Exception {
		newGame();
		assertEquals(9, Game.heroInt("lives"));
		die();
		Emulator.waitState(26, 10000);
		assertEquals(8, Game.heroInt("lives"));
		Emulator.key(Game.LEFT_SOFT);
		Emulator.waitState(6, 2000);
		assertEquals(Game.heroInt("maxHp"), Game.heroInt("hp"));
		assertFalse((Boolean) Game.heroGet("dying"));
		Thread.sleep(500);
		assertEquals(6, Emulator.state());
		Game.assertNoExceptions();
	}

	@Test
	public void step2GivingUpEndsInGameOverThenMenu() throws Exception {
		die();
		Emulator.waitState(26, 10000);
		assertEquals(7, Game.heroInt("lives"));
		Emulator.key(Game.RIGHT_SOFT);
		Emulator.waitState(23, 2000);
		Thread.sleep(1000);
		Emulator.key(Game.FIRE);
		Emulator.waitState(24, 2000);
		Emulator.waitState(5, 10000);
		Game.assertNoExceptions();
	}

	@Test
	public void step3LastLifeGoesStraightToGameOver() throws Exception {
		newGame();
		// Precondition: the other lives were lost earlier in play.
		Game.heroSet("lives", new Integer(1));
		die();
		Emulator.waitState(23, 10000);
		assertEquals(0, Game.heroInt("lives"));
		Thread.sleep(1000);
		Emulator.key(Game.FIRE);
		Emulator.waitState(24, 2000);
		Emulator.waitState(5, 10000);
		Game.assertNoExceptions();
	}
}
