import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/** A new game's tutorial (stage 0, scene 0): each step follows when the player does what it asks. */
public class TutorialTest {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, LEFT = -3, RIGHT = -4, KEY3 = 51, KEY9 = 57;

	@Test
	public void stepsFollowThePlayersActions() throws Exception {
		Game.toMenu();
		Emulator.key(FIRE); // menu row 0: new game
		Emulator.waitState(18, 5000);
		Emulator.waitState(6, 30000);
		waitFlag("GameCanvas", "storyPageShown", true);
		Emulator.key(FIRE); // skip the story page
		waitFlag("GameCanvas", "storyPageShown", false);
		for (int i = 0; i < 100 && !flag("GameCanvas", "paused"); i++) {
			if (flag("GameCanvas", "actionRunning")) Emulator.key(RIGHT_SOFT); // close the opening dialogue
			Thread.sleep(100);
		}
		assertTrue("the tutorial holds the game", flag("GameCanvas", "paused"));
		assertEquals(0, stepIndex());

		closeHint();
		Emulator.key(RIGHT); // step 0: move
		waitStep(1);
		closeHint();
		Emulator.key(FIRE); // step 1: attack
		waitStep(2);
		closeHint();
		combo(FIRE, 4, 2); // step 2: 5-5-5-5
		closeHint();
		// Step 3 asks for 3-3-3-3, but Hero's state 16 launches only on a 3 pressed once
		// comboCount is already 3, which the first press (from idle) does not count: so five.
		combo(KEY3, 5, 3);
		closeHint();
		Emulator.key(KEY9); // step 4: transform (the tutorial filled the soul for it)
		waitStep(5);
		assertEquals(1, Emulator.field("Hero", "form").getInt(Emulator.get("GameCanvas", "player")));
		closeHint();
		// Step 5: the lion's rush needs an enemy in reach, so walk up to one first.
		for (int tries = 0; tries < 5 && flag("TutorialScreen", "enabled"); tries++) {
			walkToEnemy();
			combo(FIRE, 4, 5);
		}
		assertFalse("tutorial ended", flag("TutorialScreen", "enabled"));
		assertEquals("ended by its last step, not torn down", 5, stepIndex());
		assertEquals(6, Emulator.state());
		assertNull(Emulator.get("GameCanvas", "tutorial"));
		assertFalse(flag("GameCanvas", "paused"));
	}

	/** A quick tap, as a player repeats a key for a combo; the game still sees it for one tick. */
	static void tap(int code) throws Exception {
		Emulator.display().keyPressed(code);
		Thread.sleep(30);
		Emulator.display().keyReleased(code);
		Thread.sleep(90);
	}

	/** Taps the key as the step asks, then waits for the hero to be idle again; tries again while the step stays. */
	static void combo(int code, int taps, int step) throws Exception {
		for (int tries = 0; tries < 3 && stepIndex() == step && flag("TutorialScreen", "enabled"); tries++) {
			for (int i = 0; i < taps; i++) tap(code);
			Emulator.waitFor("hero idle", new Emulator.Condition() {
				public boolean holds() throws Exception {
					return Emulator.getInt("Hero", "state") == 0;
				}
			}, 10000);
			Thread.sleep(1000); // the tutorial keeps a done step for about 10 updates
		}
		if (step < 5) assertEquals("step after " + step, step + 1, stepIndex());
	}

	/** Holds right until a tutorial enemy shows, then steps towards it until it is close in front. */
	static void walkToEnemy() throws Exception {
		Object player = Emulator.get("GameCanvas", "player");
		for (int i = 0; i < 100; i++) {
			Object enemy = null;
			Object enemies = Emulator.get("GameCanvas", "enemies");
			for (int j = 0; j < Array.getLength(enemies) && enemy == null; j++) {
				Object e = Array.get(enemies, j);
				int type = e == null ? 0 : Emulator.field("Enemy", "type").getInt(e);
				if (type > 0 && type <= 10 && Emulator.field("AnimatedEntity", "hp").getInt(e) > 0) enemy = e;
			}
			int dx = enemy == null ? 1000 : Emulator.field("AnimatedEntity", "posX").getInt(enemy)
					- Emulator.field("AnimatedEntity", "posX").getInt(player);
			if (Math.abs(dx) < 40 && enemy != null) return;
			tap(dx > 0 ? RIGHT : LEFT);
		}
		throw new AssertionError("no enemy reached");
	}

	static void closeHint() throws Exception {
		waitFlag("TutorialScreen", "textFinished", true);
		Emulator.key(FIRE);
		waitFlag("TutorialScreen", "typing", false);
	}

	static int stepIndex() throws Exception {
		return Emulator.getInt("TutorialScreen", "stepIndex");
	}

	static void waitStep(final int step) throws Exception {
		Emulator.waitFor("tutorial step " + step, new Emulator.Condition() {
			public boolean holds() throws Exception {
				return stepIndex() == step;
			}
		}, 10000);
	}

	static boolean flag(String cls, String name) throws Exception {
		return ((Boolean) Emulator.get(cls, name)).booleanValue();
	}

	static void waitFlag(final String cls, final String name, final boolean value) throws Exception {
		Emulator.waitFor(cls + "." + name + " " + value, new Emulator.Condition() {
			public boolean holds() throws Exception {
				return flag(cls, name) == value;
			}
		}, 20000);
	}
}
