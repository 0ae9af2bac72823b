/*
 * Drives the exit page (state 16) in one emulator session; the steps run in name order, so step 1
 * leaves the menu showing for step 2. Step 1 taps back and expects the menu. Step 2 confirms
 * twice. It then checks that MainMidlet.instance is cleared and that the emulator has moved off
 * MainMidlet. It also checks that the attribute record matches the hero values captured just
 * before the last key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Exit (state 16) from the main menu: back on the first step, then two confirmations; the last saves and ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.toMenu();
	}

	@Test
	public void step1BackTapReturnsToMenu() throws Exception {
		Game.menuRow(6);
		Emulator.waitState(16, 2000);
		Thread.sleep(200);
		Emulator.tap(30, 300); // "back", bottom-left (0, 280, 60, 40)
		Emulator.waitState(5, 2000);
		Thread.sleep(300);
		assertEquals(5, Emulator.state());
		Game.assertNoExceptions();
	}

	@Test
	public void step2TwoConfirmationsSaveAndEnd() throws Exception {
		// The class is taken from the MIDlet's loader while it still runs, so the checks and
		// record reads after the exit keep using the game's own loader.
		final Class midlet = Emulator.type("MainMidlet");
		// No attribute record may exist yet, so the record read at the end can only come from this
		// exit.
		assertNull(Game.stored("attributes"));
		Game.menuRow(6);
		Emulator.waitState(16, 2000);
		Thread.sleep(200);
		Emulator.tap(210, 300); // first confirmation, bottom-right (180, 280, 60, 40)
		Thread.sleep(300);
		assertNotNull("still running after one confirmation", midlet.getField("instance").get(null));
		assertEquals(16, Emulator.state());
		assertEquals("second step shown", 1, Emulator.getInt("GameCanvas", "confirmChoice"));
		// Expected values in the order Game.attributes returns them; the last entry expects the
		// completed flag to read false.
		int[] hero = {Game.heroInt("hp"), Game.heroInt("coins"), Game.heroInt("stage"), Game.heroInt("skillLevel"),
				Emulator.getInt("GameCanvas", "stage"), Game.heroInt("lives"), 0};
		// Only this second confirmation may save and end the MIDlet, as the checks after the first
		// tap show.
		Emulator.key(Game.RIGHT_SOFT); // exit
		Game.waitFor("MIDlet ended", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return midlet.getField("instance").get(null) == null && MIDletBridge.getCurrentMIDlet() != null
						&& !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMidlet");
			}
		});
		assertArrayEquals("saved on exit", hero, Game.attributes(Game.stored(midlet.getClassLoader(), "attributes")));
		assertNotNull(Game.stored(midlet.getClassLoader(), "items"));
		assertFalse("no address opened", Game.messages.toString().indexOf("http") >= 0);
		Game.assertNoExceptions();
	}
}
