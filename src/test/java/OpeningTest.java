/*
 * Walks the opening in four ordered steps sharing one emulator session, each starting where the
 * last left the game: splash question, intro (state 3), then menu (state 5).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The opening as a player meets it: logo, sound question (sound on), intro, main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OpeningTest {
	/**
	 * Key codes as Game defines them.
	 */
	static final int LEFT_SOFT = -6, FIRE = -5, UP = -1, DOWN = -2;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	static int splashState() throws Exception {
		Object splash = Emulator.get("GameCanvas", "currentScreen");
		return ((Number) Emulator.field("SplashScreen", "state").get(splash)).intValue();
	}

	@Test
	public void step1LogoThenSoundQuestion() throws Exception {
		assertEquals(1, Emulator.state());
		Emulator.waitFor("sound question", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return splashState() == 1;
			}
		}, 10000);
	}

	@Test
	public void step2SoundOnWithLeftSoftKey() throws Exception {
		Emulator.key(LEFT_SOFT);
		// The soft key moves the splash screen on at once, and sound on sets volume to 10.
		assertEquals(2, splashState());
		assertTrue(((Boolean) Emulator.get("GameCanvas", "soundEnabled")).booleanValue());
		assertEquals(10, Emulator.getInt("GameCanvas", "volume"));
	}

	@Test
	public void step3IntroThenAnyKeyToMenu() throws Exception {
		Emulator.waitState(3, 20000);
		Emulator.key(FIRE);
		// A fire press before introTick passes 75 is dropped, so the intro stays.
		assertEquals("keys are ignored early in the intro", 3, Emulator.state());
		Game.introTakesKeys();
		Emulator.key(FIRE);
		Emulator.waitState(5, 5000);
	}

	@Test
	public void step4MenuCursorWrapsBothWays() throws Exception {
		assertEquals(0, Emulator.getInt("GameCanvas", "menuCursor"));
		Emulator.key(UP);
		// Up from row 0 wraps to row 6, the last of seven rows, and down wraps back.
		assertEquals(6, Emulator.getInt("GameCanvas", "menuCursor"));
		Emulator.key(DOWN);
		assertEquals(0, Emulator.getInt("GameCanvas", "menuCursor"));
		Emulator.key(DOWN);
		assertEquals(1, Emulator.getInt("GameCanvas", "menuCursor"));
	}
}
