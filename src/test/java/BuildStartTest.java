import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The MIDlet starts in the emulator and shows its GameCanvas on the logo screen. */
public class BuildStartTest {
	@Test
	public void midletShowsGameCanvas() throws Exception {
		Emulator.start();
		assertEquals("GameCanvas", Emulator.current().getClass().getName());
		assertEquals(1, Emulator.state());
	}
}
