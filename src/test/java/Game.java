import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Test helper shared by the menu, play, save, death and exit tests: the way from the logo to the
 * menu and into play, the hero's fields, the saved records, and a watch on what the emulator logs
 * (exceptions the MIDlet prints or throws, and the URLs it asks the device to open).
 */
final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static final List problems = Collections.synchronizedList(new ArrayList());
	static final List messages = Collections.synchronizedList(new ArrayList());
	private static boolean watching;

	/** Starts the MIDlet, after hooking the emulator's log and message listeners. */
	static synchronized void start() throws Exception {
		if (!watching) {
			watching = true;
			// MicroEmulator routes a MIDlet's printStackTrace and any throwable that ends a MIDlet
			// thread through its Logger.
			Logger.addAppender(new LoggerAppender() {
				public void append(LoggingEvent event) {
					if (event.getThrowable() != null) {
						problems.add(event.getMessage() + ": " + describe(event.getThrowable()));
					}
				}
			});
			// The headless device answers platformRequest with an info message naming the URL.
			Message.addListener(new MessageListener() {
				public void showMessage(int level, String title, String text, Throwable throwable) {
					messages.add(text);
				}
			});
		}
		Emulator.start();
	}

	static String describe(Throwable t) {
		StringBuffer b = new StringBuffer(t.toString());
		StackTraceElement[] trace = t.getStackTrace();
		for (int i = 0; i < trace.length && i < 8; i++) {
			b.append("\n\tat ").append(trace[i]);
		}
		return b.toString();
	}

	static void assertNoExceptions() {
		assertTrue("exceptions logged: " + problems, problems.isEmpty());
	}

	/** Waits on the logo screen for its sound question (the splash screen's state 1). */
	static void soundQuestion() throws Exception {
		Emulator.waitFor("sound question", new Emulator.Condition() {
			public boolean holds() throws Exception {
				Object splash = Emulator.get("GameCanvas", "currentScreen");
				return ((Number) Emulator.field("SplashScreen", "state").get(splash)).intValue() == 1;
			}
		}, 10000);
	}

	/** Waits in the intro (state 3) until it takes keys, once its counter passes 75. */
	static void introTakesKeys() throws Exception {
		Emulator.waitState(3, 20000);
		Emulator.waitFor("intro counter past 75", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Emulator.getInt("GameCanvas", "introTick") > 75;
			}
		}, 20000);
	}

	/** Logo, sound on, intro, main menu (state 5). */
	static void toMenu() throws Exception {
		start();
		soundQuestion();
		Emulator.key(LEFT_SOFT);
		introTakesKeys();
		Emulator.key(FIRE);
		Emulator.waitState(5, 5000);
		Thread.sleep(200);
	}

	/** In the main menu: moves the cursor down to the row and selects it with fire. */
	static void menuRow(int row) throws Exception {
		assertEquals(5, Emulator.state());
		// Keys are locked (inputLocked) on the way into the menu until its first frame is painted.
		waitFor("menu takes keys", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return !flag("inputLocked");
			}
		});
		for (int i = 0; i < 7 && Emulator.getInt("GameCanvas", "menuCursor") != row; i++) {
			Emulator.key(DOWN);
		}
		assertEquals(row, Emulator.getInt("GameCanvas", "menuCursor"));
		Emulator.key(FIRE);
	}

	static boolean flag(String name) throws Exception {
		return ((Boolean) Emulator.get("GameCanvas", name)).booleanValue();
	}

	/** After a new game reaches state 6: skips the story page with fire and the dialogue with right soft. */
	static void skipOpening() throws Exception {
		Emulator.waitState(6, 20000);
		assertTrue("story page shown", flag("storyPageShown"));
		Emulator.key(FIRE);
		Emulator.waitFor("opening dialogue", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return !flag("storyPageShown") && flag("actionRunning");
			}
		}, 5000);
		Emulator.key(RIGHT_SOFT);
		Emulator.waitFor("dialogue closed", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return !flag("actionRunning") && !flag("actionPending");
			}
		}, 5000);
		assertEquals(6, Emulator.state());
	}

	static Object hero() throws Exception {
		return Emulator.get("GameCanvas", "player");
	}

	static Field heroField(String name) throws Exception {
		for (Class c = Emulator.type("Hero"); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// declared further up
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object heroGet(String name) throws Exception {
		return heroField(name).get(hero());
	}

	static int heroInt(String name) throws Exception {
		return ((Number) heroGet(name)).intValue();
	}

	static void heroSet(String name, Object value) throws Exception {
		heroField(name).set(hero(), value);
	}

	static int itemCount(int type) throws Exception {
		return ((byte[]) Emulator.get("Hero", "itemCounts"))[type];
	}

	/** Record 1 of a record store, read through the game's RecordStoreManager in the MIDlet's class loader. */
	static byte[] stored(ClassLoader loader, String store) throws Exception {
		Class manager = loader.loadClass("RecordStoreManager");
		Object m = manager.getConstructor(new Class[] {String.class}).newInstance(new Object[] {store});
		return (byte[]) manager.getMethod("readRecord", new Class[] {int.class}).invoke(m, new Object[] {new Integer(1)});
	}

	static byte[] stored(String store) throws Exception {
		return stored(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader(), store);
	}

	/** The attribute record as Hero.saveAttributes writes it: tag, hp, coins, hero stage, skill level, game stage, lives, completed. */
	static int[] attributes(byte[] record) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		in.readUTF();
		return new int[] {in.readInt(), in.readInt(), in.readInt(), in.readByte(), in.readInt(), in.readInt(), in.readBoolean() ? 1 : 0};
	}

	/** The 16 item counts at the head of the item record (after its tag). */
	static byte[] items(byte[] record) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		in.readUTF();
		byte[] counts = new byte[16];
		in.readFully(counts);
		return counts;
	}

	static void waitFor(String what, Emulator.Condition c) throws Exception {
		Emulator.waitFor(what, c, 10000);
	}

	/** Holds the frame loop between frames (the flag hideNotify clears), so a test can set up state or draw. */
	static void hold() throws Exception {
		Emulator.set("GameCanvas", "canvasShown", Boolean.FALSE);
		Thread.sleep(300);
	}

	static void resume() throws Exception {
		Emulator.set("GameCanvas", "canvasShown", Boolean.TRUE);
	}

	/** With the loop held: a black 240x320 image that the game's screenGraphics draws on until the next paint. */
	static Image offscreen() throws Exception {
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setFont((Font) Emulator.get("GameCanvas", "font"));
		Emulator.set("GameCanvas", "screenGraphics", g);
		return image;
	}

	/** Calls a method of a game class, private ones too, on the target (null for a static method). */
	static Object call(Object target, String cls, String name, Class[] types, Object[] args) throws Exception {
		Method m = Emulator.type(cls).getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(target, args);
	}

	/** The brightest colour channel in a rectangle of the image. */
	static int brightest(Image image, int x, int y, int w, int h) {
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, x, y, w, h);
		int max = 0;
		for (int i = 0; i < rgb.length; i++) {
			max = Math.max(max, Math.max(rgb[i] >> 16 & 255, Math.max(rgb[i] >> 8 & 255, rgb[i] & 255)));
		}
		return max;
	}

	/** Of n text rows a font height apart from top, the first drawn in the grey highlight rather than white; -1 if none. */
	static int highlightedRow(Image image, int x, int top, int n) throws Exception {
		int h = Emulator.getInt("GameCanvas", "fontHeight");
		for (int i = 0; i < n && top + (i + 1) * h <= 320; i++) {
			int b = brightest(image, x, top + i * h, 180, h);
			if (b > 0 && b < 0xF0) return i;
		}
		return -1;
	}
}
