/*
 * Runs the main menu's pages in one session, in name order, each step starting and ending on the
 * menu (state 5). The last step ends the MIDlet, so it must stay last. Values are read by
 * reflection from GameCanvas: the volume level, the music slots' MidiPlayer state, the wrapped
 * text lines and the scroll window. Rows are picked with keys through Game.menuRow, or by tap
 * through tapRow, which rebuilds the menu's hit-box geometry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The main menu's pages: volume (13), help (14), about (15) and more games (12), whose confirm ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuPagesTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.toMenu();
	}

	/**
	 * Reads GameCanvas.volume, the level the volume page changes.
	 */
	static int lives() throws Exception {
		return Emulator.getInt("GameCanvas", "volume");
	}

	/** State of the music slot, or 0 when the slot is empty. */
	static int music(int slot) throws Exception {
		Object player = Array.get(Emulator.get("GameCanvas", "musicPlayers"), slot);
		return player == null ? 0 : Emulator.field("MidiPlayer", "state").getInt(player);
	}

	static int playing() throws Exception {
		return Emulator.type("MidiPlayer").getField("STATE_PLAYING").getInt(null);
	}

	/** Taps the middle of a main-menu row, laid out as the menu's update lays out its hit boxes. */
	static void tapRow(int row) throws Exception {
		javax.microedition.lcdui.Image strip = (javax.microedition.lcdui.Image) Array.get(Emulator.get("GameCanvas", "menuStripImages"), 0);
		int rows = Array.getLength(Emulator.get("GameCanvas", "menuRows"));
		// Row height is the first strip image's height split over the rows plus 8; rows sit h + 2
		// apart and the block is centred in 320. For example, a 140 px strip over 7 rows gives h
		// 28 and top (320 - 196) / 2 = 62, which puts row 3's centre at 62 + 90 + 14 = 166.
		int h = strip.getHeight() / rows + 8;
		int top = (320 - rows * h) / 2;
		Emulator.tap(120, top + row * (h + 2) + h / 2);
	}

	@Test
	public void step1VolumeSetsLevelAndMusicFollows() throws Exception {
		tapRow(3);
		Emulator.waitState(13, 2000);
		assertEquals(playing(), music(0));
		// Eleven presses cover the ten steps from 10 down to 0 with one to spare, and the level
		// must end at 0.
		for (int i = 0; i < 11; i++) {
			Emulator.key(Game.LEFT);
		}
		assertEquals(0, lives());
		// The pause gives the game loop time to act on the new level before the music slot is
		// read.
		Thread.sleep(200);
		assertFalse("level 0 turns the music off", Game.flag("soundEnabled"));
		assertTrue("menu music stopped", music(0) != playing());
		Emulator.key(Game.RIGHT);
		assertEquals(1, lives());
		Thread.sleep(200);
		assertTrue(Game.flag("soundEnabled"));
		assertEquals("menu music plays again", playing(), music(0));
		assertEquals("level applied to the playing music", 1, Emulator.getInt("GameCanvas", "appliedVolume"));
		for (int i = 0; i < 11; i++) {
			Emulator.key(Game.RIGHT);
		}
		assertEquals(10, lives());
		Thread.sleep(200);
		assertEquals(10, Emulator.getInt("GameCanvas", "appliedVolume"));
		Emulator.key(Game.RIGHT_SOFT);
		Emulator.waitState(5, 2000);
		Game.assertNoExceptions();
	}

	/** Opens a text page from the menu row, checks its wrapping and 2/8 scrolling, and leaves it with right soft. */
	static int textPage(int row, int state, String text, boolean tapBack) throws Exception {
		Game.menuRow(row);
		Emulator.waitState(state, 2000);
		Thread.sleep(200);
		// activeMenu holds the page already wrapped into lines; joined without the newlines they
		// must give back the whole text, so wrapping loses nothing but line breaks.
		String[] lines = (String[]) Emulator.get("GameCanvas", "activeMenu");
		Font font = (Font) Emulator.get("GameCanvas", "font");
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue("line fits 180 px: " + lines[i], font.stringWidth(lines[i]) <= 180);
			joined.append(lines[i]);
		}
		assertEquals(text.replace("\n", ""), joined.toString());
		int window = Emulator.getInt("GameCanvas", "visibleLines");
		// last is where scrolling must stop: for example, 12 lines with a 9-line window give 3,
		// and a page that fits its window gives 0.
		int last = Math.max(0, lines.length - window);
		// One press per line is more than enough to reach the end, so firstVisibleRow must have
		// stopped at last.
		for (int i = 0; i < lines.length; i++) {
			Emulator.key(56); // 8: down
		}
		assertEquals("scrolled to the last full window", last, Emulator.getInt("GameCanvas", "firstVisibleRow"));
		for (int i = 0; i < lines.length; i++) {
			Emulator.key(50); // 2: up
		}
		assertEquals(0, Emulator.getInt("GameCanvas", "firstVisibleRow"));
		if (tapBack) {
			Emulator.tap(220, 300); // bottom-right (200, 280, 40, 40)
		} else {
			Emulator.key(Game.RIGHT_SOFT);
		}
		Emulator.waitState(5, 2000);
		return last;
	}

	@Test
	public void step2HelpPage() throws Exception {
		String help = (String) Emulator.get("GameCanvas", "helpText");
		// Precondition: a help text longer than one window, so 2/8 have lines to scroll (the text
		// in the code fits on one page); it is put back afterwards.
		Emulator.set("GameCanvas", "helpText", help + "\n" + help);
		// The finally block puts the original text back even when the check fails, so later steps
		// see the page as the game has it.
		try {
			assertTrue("page longer than its window", textPage(4, 14, help + "\n" + help, false) > 0);
		} finally {
			Emulator.set("GameCanvas", "helpText", help);
		}
		Game.assertNoExceptions();
	}

	@Test
	public void step3AboutPage() throws Exception {
		textPage(5, 15, (String) Emulator.get("GameCanvas", "aboutText"), true);
		Game.assertNoExceptions();
	}

	@Test
	public void step4MoreGamesBackReturnsToMenu() throws Exception {
		Game.menuRow(2);
		Emulator.waitState(12, 2000);
		Thread.sleep(200);
		Emulator.tap(210, 300); // "back", bottom-right (180, 280, 60, 40)
		Emulator.waitState(5, 2000);
		Thread.sleep(300);
		assertEquals(5, Emulator.state());
		// Back asks the device to open nothing, so no message may have been logged.
		assertTrue(Game.messages.isEmpty());
		Game.assertNoExceptions();
	}

	@Test
	public void step5MoreGamesConfirmOpensAddressAndEnds() throws Exception {
		// Loaded before the confirm, since the MIDlet's end replaces the current MIDlet that
		// Emulator.type loads from.
		final Class midlet = Emulator.type("MainMidlet");
		Game.menuRow(2);
		Emulator.waitState(12, 2000);
		Thread.sleep(200);
		Emulator.key(Game.LEFT_SOFT);
		// The headless device reports the platform request as a message naming the address; this
		// wait proves the request was made before the end is checked.
		Game.waitFor("the device asked to open the address", new Emulator.Condition() {
			public boolean holds() {
				return Game.messages.toString().indexOf("http://games.example/more") >= 0;
			}
		});
		Game.waitFor("MIDlet ended", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return midlet.getField("instance").get(null) == null && MIDletBridge.getCurrentMIDlet() != null
						&& !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMidlet");
			}
		});
		// Leaving through this page also writes the attribute record, read here through the ended
		// MIDlet's loader.
		assertNotNull("saved on the way out", Game.stored(midlet.getClassLoader(), "attributes"));
		Game.assertNoExceptions();
	}
}
