import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Saving to the two record stores (items, attributes) and continuing from them: no save falls back
 * to a new game, the shop's opening and the return to the menu save, continue restores the saved
 * game and loads its scene, a completed game restarts at stage 0, and the exit's platform request
 * saves on the way out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveContinueTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.toMenu();
	}

	static int stage() throws Exception {
		return Emulator.getInt("GameCanvas", "stage");
	}

	/** The hero as saveAttributes writes it: hp, coins, hero stage, skill level, game stage, lives, completed. */
	static int[] heroAttributes() throws Exception {
		return new int[] {Game.heroInt("hp"), Game.heroInt("coins"), Game.heroInt("stage"), Game.heroInt("skillLevel"), stage(),
				Game.heroInt("lives"), ((Boolean) Game.heroGet("autoAttack")).booleanValue() ? 1 : 0};
	}

	static void assertSaved() throws Exception {
		assertArrayEquals("attributes record", heroAttributes(), Game.attributes(Game.stored("attributes")));
		assertArrayEquals("items record", (byte[]) Emulator.get("Hero", "itemCounts"), Game.items(Game.stored("items")));
	}

	/** From the shop: tab 3 (in-game menu), row 3 (main menu), confirm with left soft. */
	static void shopToMainMenu() throws Exception {
		Emulator.key(Game.LEFT); // tab 0 wraps to tab 3
		assertEquals(3, Emulator.getInt("GameCanvas", "tabIndex"));
		for (int i = 0; i < 3; i++) {
			Emulator.key(Game.DOWN);
		}
		Emulator.key(Game.FIRE);
		Emulator.waitState(17, 2000);
	}

	@Test
	public void step1ContinueWithoutSaveStartsNewGame() throws Exception {
		assertNull(Game.stored("items"));
		assertNull(Game.stored("attributes"));
		Game.menuRow(1);
		Game.skipOpening(); // the new game's story page and dialogue
		assertEquals(0, stage());
		assertEquals(0, Game.heroInt("coins"));
		Game.assertNoExceptions();
	}

	@Test
	public void step2ShopOpeningSavesBothStores() throws Exception {
		// Preconditions: coins and items picked up, and HP lost, in play.
		Game.heroSet("coins", new Integer(345));
		Game.heroSet("hp", new Integer(222));
		((byte[]) Emulator.get("Hero", "itemCounts"))[5] = 2;
		Emulator.key(Game.LEFT_SOFT);
		Emulator.waitState(8, 2000);
		assertEquals(345, Game.attributes(Game.stored("attributes"))[1]);
		assertEquals(2, Game.items(Game.stored("items"))[5]);
		assertSaved();
		Game.assertNoExceptions();
	}

	@Test
	public void step3ReturnToMenuSavesThePurchase() throws Exception {
		Emulator.key(Game.FIRE); // buys item 2 for 5 coins
		Emulator.key(Game.FIRE); // dismisses the message
		assertEquals(340, Game.heroInt("coins"));
		shopToMainMenu();
		// Precondition: stage 0 cleared, so the save names stage 1.
		Emulator.set("GameCanvas", "stage", new Integer(1));
		Game.heroSet("stage", new Integer(1));
		Emulator.key(Game.LEFT_SOFT);
		Emulator.waitState(5, 3000);
		int[] saved = Game.attributes(Game.stored("attributes"));
		assertEquals(340, saved[1]);
		assertEquals(1, saved[2]);
		assertEquals(1, saved[4]);
		assertEquals(1, Game.items(Game.stored("items"))[2]);
		Class manager = Emulator.type("RecordStoreManager");
		Object items = manager.getConstructor(new Class[] {String.class}).newInstance(new Object[] {"items"});
		assertEquals("one record, rewritten in place", 1, ((Integer) manager.getMethod("countRecords", new Class[0]).invoke(items, new Object[0])).intValue());
		Object unopened = manager.getConstructor(new Class[] {String.class}).newInstance(new Object[] {"a store name longer than the 32 allowed"});
		assertEquals("a store that can't be opened counts nothing", 0, ((Integer) manager.getMethod("countRecords", new Class[0]).invoke(unopened, new Object[0])).intValue());
		Game.assertNoExceptions();
	}

	@Test
	public void step4ContinueRestoresTheSaveAndLoadsItsScene() throws Exception {
		int[] saved = Game.attributes(Game.stored("attributes"));
		byte[] items = Game.items(Game.stored("items"));
		// What a fresh start of the MIDlet holds in memory; the stores keep the save.
		Game.heroSet("coins", new Integer(0));
		Game.heroSet("stage", new Integer(0));
		Emulator.set("GameCanvas", "stage", new Integer(0));
		java.util.Arrays.fill((byte[]) Emulator.get("Hero", "itemCounts"), (byte) 0);
		Game.menuRow(1);
		Emulator.waitState(18, 2000);
		Emulator.waitState(6, 20000);
		assertFalse("no story page: not a new game", Game.flag("storyPageShown"));
		assertEquals(saved[1], Game.heroInt("coins"));
		assertEquals(1, Game.heroInt("stage"));
		assertEquals("the saved stage's scene", 1, stage());
		assertEquals(9, Game.heroInt("lives"));
		assertArrayEquals(items, (byte[]) Emulator.get("Hero", "itemCounts"));
		Thread.sleep(1000);
		assertEquals(6, Emulator.state());
		Game.assertNoExceptions();
	}

	@Test
	public void step5CompletedGameRestartsAtStageZero() throws Exception {
		Game.waitFor("dialogue over", new Emulator.Condition() {
			public boolean holds() throws Exception {
				if (Game.flag("actionRunning")) {
					Emulator.key(Game.RIGHT_SOFT);
				}
				return !Game.flag("actionRunning") && !Game.flag("actionPending");
			}
		});
		// Precondition: the game was completed (advanceStage on the last stage sets this flag).
		Game.heroSet("autoAttack", Boolean.TRUE);
		Emulator.key(Game.LEFT_SOFT);
		Emulator.waitState(8, 2000);
		shopToMainMenu();
		Emulator.key(Game.LEFT_SOFT);
		Emulator.waitState(5, 3000);
		assertEquals(1, Game.attributes(Game.stored("attributes"))[6]);
		Game.menuRow(1);
		Emulator.waitState(6, 20000);
		assertEquals(0, stage());
		assertEquals(0, Emulator.getInt("GameCanvas", "subStage"));
		assertFalse("no tutorial", ((Boolean) Emulator.get("TutorialScreen", "enabled")).booleanValue());
		assertFalse(Game.flag("paused"));
		Game.assertNoExceptions();
	}

	@Test
	public void step6ExitThroughMoreGamesSavesAndEnds() throws Exception {
		Game.waitFor("dialogue over", new Emulator.Condition() {
			public boolean holds() throws Exception {
				if (Game.flag("actionRunning")) {
					Emulator.key(Game.RIGHT_SOFT);
				}
				return !Game.flag("actionRunning") && !Game.flag("actionPending");
			}
		});
		Emulator.key(Game.LEFT_SOFT);
		Emulator.waitState(8, 2000);
		shopToMainMenu();
		Emulator.key(Game.LEFT_SOFT);
		Emulator.waitState(5, 3000);
		// A marker value, so the record read back shows the exit wrote it.
		Game.heroSet("coins", new Integer(777));
		final Class midlet = Emulator.type("MainMidlet");
		Game.menuRow(6);
		Emulator.waitState(16, 2000);
		Emulator.key(Game.RIGHT_SOFT);
		assertEquals(1, Emulator.getInt("GameCanvas", "confirmChoice"));
		Emulator.key(Game.LEFT_SOFT);
		Game.waitFor("MIDlet ended", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return midlet.getField("instance").get(null) == null && MIDletBridge.getCurrentMIDlet() != null
						&& !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMidlet");
			}
		});
		assertTrue(Game.messages.toString().indexOf("http://games.example/more") >= 0);
		assertEquals(777, Game.attributes(Game.stored(midlet.getClassLoader(), "attributes"))[1]);
		Game.assertNoExceptions();
	}
}
