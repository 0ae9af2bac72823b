/*
 * Starts the MIDlet, answers the sound question with key -7, then waits through states 3 and 5 and
 * checks at each that no music player is playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/** Choosing sound off on the logo screen leaves the music off through the intro and the menu. */
public class SoundOffTest {
	@Test
	public void soundOffKeepsMusicSilent() throws Exception {
		Emulator.start();
		Game.soundQuestion();
		Emulator.key(-7);
		assertFalse(((Boolean) Emulator.get("GameCanvas", "soundEnabled")).booleanValue());
		Emulator.waitState(3, 20000);
		Thread.sleep(1000);
		assertNothingPlays();
		Game.introTakesKeys();
		Emulator.key(-5);
		Emulator.waitState(5, 5000);
		Thread.sleep(500);
		assertNothingPlays();
		assertEquals(0, Emulator.getInt("GameCanvas", "volume"));
	}

	/**
	 * Every non-null slot of musicPlayers must not be in MidiPlayer's STATE_PLAYING; empty slots
	 * pass, so an empty array passes too.
	 */
	static void assertNothingPlays() throws Exception {
		Object slots = Emulator.get("GameCanvas", "musicPlayers");
		int playing = Emulator.type("MidiPlayer").getField("STATE_PLAYING").getInt(null);
		for (int i = 0; i < Array.getLength(slots); i++) {
			Object slot = Array.get(slots, i);
			assertTrue("music slot " + i + " plays", slot == null || Emulator.field("MidiPlayer", "state").getInt(slot) != playing);
		}
	}
}
