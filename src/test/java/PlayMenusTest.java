/*
 * Plays one new game through its menus in nine ordered steps sharing one session, so coins, item
 * counts and the current tab carry from step to step. Where play would supply state (coins, HP,
 * MP), the tests set it by reflection. Keys and taps go through Emulator, and results are read
 * from Hero and GameCanvas fields. The last step holds the frame loop and points screenGraphics at
 * an offscreen image. It then calls the list drawing methods directly and finds the highlighted
 * row by colour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Inside a new game: the shop (8) with its four tabs and the in-game menu (help 28, volume 27, return 17), the inventory (7), and the pause on hideNotify. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayMenusTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.toMenu();
	}

	static int tab() throws Exception {
		return Emulator.getInt("GameCanvas", "tabIndex");
	}

	static int row() throws Exception {
		return Emulator.getInt("GameCanvas", "shopCursor");
	}

	static int coins() throws Exception {
		return Game.heroInt("coins");
	}

	static boolean message() throws Exception {
		return Game.flag("hasMessage");
	}

	/** Presses the key that buys, then dismisses the message the purchase shows with fire. */
	static void buy(int key) throws Exception {
		Emulator.key(key);
		// The message must be up right after the key and gone after fire, so each buy starts with
		// no message showing.
		assertTrue("purchase message", message());
		Emulator.key(Game.FIRE);
		assertFalse(message());
	}

	@Test
	public void step1NewGameReachesPlay() throws Exception {
		Game.menuRow(0);
		Game.skipOpening();
		assertEquals(0, coins());
	}

	@Test
	public void step2ShopItemsTabBuysUpToTheMaximum() throws Exception {
		// Precondition: coins the player would have picked up in play.
		Game.heroSet("coins", new Integer(1000));
		Emulator.key(Game.LEFT_SOFT);
		Emulator.waitState(8, 2000);
		assertEquals(0, tab());
		assertEquals(0, row());
		// rowItemIds maps each shop row to a Hero item id, which indexes itemPrice, itemMax and
		// itemCounts.
		int[] ids = (int[]) Emulator.get("GameCanvas", "rowItemIds");
		int[] price = (int[]) Emulator.get("Hero", "itemPrice");
		int[] max = (int[]) Emulator.get("Hero", "itemMax");
		int item = ids[0];
		// Each buy up to the maximum adds one and charges the price: for example, price 50 and
		// maximum 3 leave 1000 - 3 * 50 = 850 coins.
		for (int n = 1; n <= max[item]; n++) {
			buy(Game.FIRE);
			assertEquals(n, Game.itemCount(item));
			assertEquals(1000 - n * price[item], coins());
		}
		// One buy past the maximum changes neither count nor coins.
		buy(Game.FIRE);
		assertEquals("no more than the maximum", max[item], Game.itemCount(item));
		assertEquals(1000 - max[item] * price[item], coins());
		Emulator.key(Game.DOWN);
		assertEquals(1, row());
		int before = coins();
		buy(Game.LEFT_SOFT);
		assertEquals(1, Game.itemCount(ids[1]));
		assertEquals(before - price[ids[1]], coins());
		// the last row's pill raises the MP cap for good and fills the new room
		Game.heroSet("mp", new Integer(Game.heroInt("totalMp")));
		int cap = Game.heroInt("totalMp");
		// Moves from row 1 down to the last row, which must hold item 11.
		for (int row = 1; row < ids.length - 1; row++) {
			Emulator.key(Game.DOWN);
		}
		assertEquals(11, ids[row()]);
		buy(Game.FIRE);
		// With MP full beforehand, the pill adds the same 70 to both totalMp and mp.
		assertEquals(cap + 70, Game.heroInt("totalMp"));
		assertEquals(cap + 70, Game.heroInt("mp"));
		Game.assertNoExceptions();
	}

	@Test
	public void step3StatsTabAndTapToWeaponTab() throws Exception {
		Emulator.key(Game.RIGHT);
		assertEquals(1, tab());
		Thread.sleep(300);
		assertEquals(8, Emulator.state());
		Emulator.tap(150, 24); // the third tab's box (133, 10, 43, 28) while tab 1 is open
		assertEquals(2, tab());
		assertEquals(0, row());
		Game.assertNoExceptions();
	}

	@Test
	public void step4WeaponTabBuysLevels() throws Exception {
		// upgradePrices gives each weapon row's cost; the rows add 1, 2 and 3 levels, as the
		// counts 1 then 3 show.
		int[] packs = (int[]) Emulator.get("GameCanvas", "upgradePrices");
		int[][] stats = (int[][]) Emulator.get("Hero", "stageStats");
		int attack = stats[0][2];
		int before = coins();
		buy(Game.FIRE);
		assertEquals(1, Game.itemCount(0));
		assertEquals(before - packs[0], coins());
		Emulator.key(Game.DOWN);
		buy(Game.LEFT_SOFT);
		assertEquals(3, Game.itemCount(0));
		assertEquals(before - packs[0] - packs[1], coins());
		// stageStats is the live array, so three levels must have added 3 * 500 to stage 0's
		// attack entry.
		assertEquals(attack + 3 * 500, stats[0][2]);
		Emulator.key(Game.DOWN);
		buy(Game.FIRE); // +3 levels would pass the maximum of 5
		assertEquals(3, Game.itemCount(0));
		assertEquals(before - packs[0] - packs[1], coins());
		Game.assertNoExceptions();
	}

	@Test
	public void step5InGameMenuHelpVolumeReturnAndResume() throws Exception {
		// Tab 3 is the in-game menu: row 0 resumes play (6), row 1 help (28), row 2 volume (27),
		// row 3 return (17).
		Emulator.key(Game.RIGHT);
		assertEquals(3, tab());
		assertEquals(0, row());
		Emulator.key(Game.DOWN);
		Emulator.key(Game.FIRE);
		Emulator.waitState(28, 2000);
		assertTrue("help text wrapped", ((String[]) Emulator.get("GameCanvas", "activeMenu")).length > 1);
		Emulator.key(Game.RIGHT_SOFT);
		Emulator.waitState(8, 2000);
		Emulator.key(Game.DOWN);
		assertEquals(2, row());
		Emulator.key(Game.FIRE);
		Emulator.waitState(27, 2000);
		Emulator.key(Game.LEFT);
		assertEquals(9, Emulator.getInt("GameCanvas", "volume"));
		Emulator.key(Game.RIGHT);
		assertEquals(10, Emulator.getInt("GameCanvas", "volume"));
		Emulator.key(Game.RIGHT_SOFT);
		Emulator.waitState(8, 2000);
		Emulator.key(Game.DOWN);
		Emulator.key(Game.FIRE);
		Emulator.waitState(17, 2000);
		// Right soft on the return page goes back to the shop with the cursor still on row 3.
		Emulator.key(Game.RIGHT_SOFT);
		Emulator.waitState(8, 2000);
		assertEquals(3, row());
		for (int i = 0; i < 3; i++) {
			Emulator.key(Game.UP);
		}
		assertEquals(0, row());
		Emulator.key(Game.FIRE);
		Emulator.waitState(6, 2000);
		Game.assertNoExceptions();
	}

	@Test
	public void step6InventoryUsesTheItemUnderTheCursor() throws Exception {
		int[] ids = (int[]) Emulator.get("GameCanvas", "rowItemIds");
		// Precondition: the hero has lost HP in play.
		Game.heroSet("hp", new Integer(100));
		Emulator.key(Game.RIGHT_SOFT);
		Emulator.waitState(7, 2000);
		// Each inventory label ends with "X " and its item's count, in rowItemIds order.
		String[] labels = (String[]) Emulator.get("GameCanvas", "activeMenu");
		for (int i = 0; i < labels.length; i++) {
			assertTrue(labels[i], labels[i].endsWith("X " + Game.itemCount(ids[i])));
		}
		int count = Game.itemCount(ids[0]);
		Emulator.key(Game.FIRE);
		// Fire uses the item under the cursor: 100 HP plus a grape's 200 gives 300.
		assertEquals(count - 1, Game.itemCount(ids[0]));
		assertEquals("a grape gives 200 HP", 300, Game.heroInt("hp"));
		// labels is the array the canvas holds, so its first entry must have been rewritten with
		// the new count.
		assertTrue(labels[0].endsWith("X " + (count - 1)));
		Emulator.key(Game.FIRE); // dismisses the message
		Emulator.key(Game.DOWN);
		Emulator.key(Game.LEFT_SOFT);
		assertEquals(0, Game.itemCount(ids[1]));
		// Left soft also uses an item: 300 + 400 = 700 HP, capped at maxHp.
		assertEquals("a roast chicken gives 400 HP, up to the maximum", Math.min(700, Game.heroInt("maxHp")), Game.heroInt("hp"));
		Emulator.key(Game.FIRE);
		Emulator.key(Game.UP);
		Game.heroSet("hp", new Integer(100));
		Emulator.tap(20, 300); // bottom-left (0, 280, 40, 40)
		Thread.sleep(200);
		// Values are captured first and asserted only after leaving, so a failed check cannot
		// leave a message or the inventory open for the next step.
		int left = Game.itemCount(ids[0]);
		int hp = Game.heroInt("hp");
		boolean shown = message();
		Emulator.tap(120, 160); // a tap anywhere closes the message
		boolean closed = !message();
		if (!closed) {
			Emulator.key(Game.FIRE);
		}
		Emulator.key(Game.RIGHT_SOFT);
		Emulator.waitState(6, 2000);
		// Fire already used one grape, so one tap must leave count - 2.
		assertEquals("one tap, one item", count - 2, left);
		assertEquals(300, hp);
		assertTrue("message up until dismissed", shown);
		assertTrue(closed);
		Game.assertNoExceptions();
	}

	@Test
	public void step7InGameVolumeMusicFollowsAtOnce() throws Exception {
		Emulator.key(Game.LEFT_SOFT);
		Emulator.waitState(8, 2000);
		Emulator.key(Game.LEFT); // tab 0 wraps to tab 3
		Emulator.key(Game.DOWN);
		Emulator.key(Game.DOWN);
		Emulator.key(Game.FIRE);
		Emulator.waitState(27, 2000);
		boolean before = musicPlays();
		for (int i = 0; i < 10; i++) {
			Emulator.key(Game.LEFT);
		}
		int lowest = Emulator.getInt("GameCanvas", "volume");
		// The sleep lets the loop act on level 0 before the slots are read.
		Thread.sleep(200);
		boolean atZero = musicPlays();
		Emulator.key(Game.RIGHT);
		Thread.sleep(200);
		boolean atOne = musicPlays();
		int applied = Emulator.getInt("GameCanvas", "appliedVolume");
		for (int i = 0; i < 9; i++) {
			Emulator.key(Game.RIGHT);
		}
		int highest = Emulator.getInt("GameCanvas", "volume");
		Emulator.key(Game.RIGHT_SOFT);
		Emulator.waitState(8, 2000);
		Emulator.key(Game.RIGHT_SOFT);
		Emulator.waitState(6, 2000);
		assertTrue("stage music plays on the volume page", before);
		assertEquals(0, lowest);
		assertFalse("level 0 stops the music at once", atZero);
		assertTrue("music back on at level 1", atOne);
		assertEquals("level applied to the playing music", 1, applied);
		assertEquals(10, highest);
		Game.assertNoExceptions();
	}

	/**
	 * True when any music slot's MidiPlayer is in STATE_PLAYING.
	 */
	static boolean musicPlays() throws Exception {
		Object slots = Emulator.get("GameCanvas", "musicPlayers");
		int playing = Emulator.type("MidiPlayer").getField("STATE_PLAYING").getInt(null);
		for (int i = 0; i < Array.getLength(slots); i++) {
			Object slot = Array.get(slots, i);
			if (slot != null && Emulator.field("MidiPlayer", "state").getInt(slot) == playing) {
				return true;
			}
		}
		return false;
	}

	/** A GameCanvas field, static or of the canvas given (the canvas is not the current displayable while hidden). */
	static Object of(Object canvas, String name) throws Exception {
		// Reading through the kept canvas is needed because Emulator.get reads instance fields
		// from the current displayable, which is the form while hidden.
		return Emulator.field("GameCanvas", name).get(canvas);
	}

	@Test
	public void step8HidingPausesIntoTheShopAndShowingResumes() throws Exception {
		Thread.sleep(300);
		assertTrue("stage music plays", musicPlays());
		final Displayable canvas = (Displayable) Emulator.current();
		// Showing a form hides the canvas; hideNotify clears canvasShown, and the game must pause
		// into the shop on tab 0 with the music stopped.
		Emulator.display().getDisplay().setCurrent(new Form("pause"));
		Game.waitFor("hidden", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return !((Boolean) of(canvas, "canvasShown")).booleanValue();
			}
		});
		Thread.sleep(200);
		// animStep must stay the same over 300 ms while hidden and change after showing, which
		// tells a stopped loop from a running one.
		Object frame = of(canvas, "animStep");
		Thread.sleep(300);
		assertEquals("loop stopped", frame, of(canvas, "animStep"));
		assertEquals(8, Emulator.state());
		assertEquals(new Integer(0), of(canvas, "tabIndex"));
		assertFalse("music stopped", musicPlays());
		Emulator.display().getDisplay().setCurrent(canvas);
		Game.waitFor("shown", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Game.flag("canvasShown");
			}
		});
		Thread.sleep(300);
		assertFalse("loop runs", frame.equals(Emulator.get("GameCanvas", "animStep")));
		Emulator.tap(220, 300); // leaves the shop: bottom-right (200, 280, 40, 40)
		Emulator.waitState(6, 2000);
		// The wait shows that the tap's release does not also press the play screen's inventory
		// button.
		Thread.sleep(300);
		assertEquals("the same tap does not open the inventory", 6, Emulator.state());
		Game.assertNoExceptions();
	}

	/** Where a list's window is pulled back from its first-row index, the highlight stays on the selected entry. */
	@Test
	public void step9ListsHighlightTheSelectedEntryWhenTheWindowIsPulledBack() throws Exception {
		Object canvas = Emulator.current();
		int fontHeight = Emulator.getInt("GameCanvas", "fontHeight");
		// Holding the loop keeps its own paint off the offscreen image and keeps the fields set
		// here from being changed by an update in between.
		Game.hold();
		try {
			// the shop's item tab (drawn by drawShopMenu), the last row selected with the window index on it too
			String[] rows = (String[]) Emulator.get("GameCanvas", "itemShopLabels");
			Emulator.set("GameCanvas", "tabIndex", new Integer(0));
			select(rows, "shopCursor", rows.length - 1);
			javax.microedition.lcdui.Image shown = Game.offscreen();
			Game.call(canvas, "GameCanvas", "drawShopMenu", new Class[0], new Object[0]);
			// The highlight sits at rows.length - 1 - start in the window: for example, 10 rows
			// and a 6-row window give start 4 and highlighted row 5.
			assertEquals(rows.length - 1 - start(rows), Game.highlightedRow(shown, 20, 55, rows.length));
			// the weapon tab
			rows = (String[]) Emulator.get("GameCanvas", "itemNames");
			Emulator.set("GameCanvas", "tabIndex", new Integer(2));
			select(rows, "shopCursor", rows.length - 1);
			shown = Game.offscreen();
			drawList(canvas, "drawWeaponPanel", 10, 40, 220, 260);
			// The weapon list starts below the panel's top 10, two font rows, 40 px, the arms
			// image and a 10 px gap.
			int listY = 10 + (fontHeight << 1) + 40 + ((javax.microedition.lcdui.Image) Emulator.get("GameCanvas", "armsImg")).getHeight() + 10;
			assertEquals(rows.length - 1 - start(rows), Game.highlightedRow(shown, 20, listY, rows.length));
			// the inventory, driven by cursorIndex
			rows = (String[]) Emulator.get("GameCanvas", "itemLabels");
			select(rows, "cursorIndex", rows.length - 1);
			shown = Game.offscreen();
			// The inventory list starts one font row plus 5 below 54, and its height loses two
			// such rows; its text is checked 5 px lower.
			int y = 54 + fontHeight + 5;
			drawList(canvas, "drawItemList", 30, y, 180, 212 - ((fontHeight + 5) << 1));
			assertEquals(rows.length - 1 - start(rows), Game.highlightedRow(shown, 40, y + 5, rows.length));
		} finally {
			// Puts back the tab, cursors and list so the shop's item tab is left as before, then
			// lets the loop run again.
			Emulator.set("GameCanvas", "tabIndex", new Integer(0));
			Emulator.set("GameCanvas", "cursorIndex", new Integer(0));
			select((String[]) Emulator.get("GameCanvas", "itemShopLabels"), "shopCursor", 0);
			Game.resume();
		}
		Game.assertNoExceptions();
	}

	/** Sets the list and its selection, with the first-row index on the selected row as well. */
	static void select(String[] rows, String cursor, int row) throws Exception {
		Emulator.set("GameCanvas", "activeMenu", rows);
		Emulator.set("GameCanvas", cursor, new Integer(row));
		// firstVisibleRow is a byte field, so the value is boxed as Byte for reflection to set it.
		Emulator.set("GameCanvas", "firstVisibleRow", new Byte((byte) row));
	}

	/** The window's first row as the draw just computed it: the index, pulled back so the window ends at the list's end. */
	static int start(String[] rows) throws Exception {
		// For example, firstVisibleRow 9 on 10 rows with 6 visible gives min(9, 4) = 4, and a list
		// shorter than its window gives 0.
		return Math.max(0, Math.min(Emulator.getInt("GameCanvas", "firstVisibleRow"), rows.length - Emulator.getInt("GameCanvas", "visibleLines")));
	}

	static void drawList(Object canvas, String method, int x, int y, int width, int height) throws Exception {
		Class g = javax.microedition.lcdui.Graphics.class;
		// Each list method takes the Graphics and the list's box x, y, width, height;
		// screenGraphics is the offscreen image's Graphics at this point.
		Game.call(canvas, "GameCanvas", method, new Class[] {g, int.class, int.class, int.class, int.class},
				new Object[] {Emulator.get("GameCanvas", "screenGraphics"), new Integer(x), new Integer(y), new Integer(width), new Integer(height)});
	}
}
