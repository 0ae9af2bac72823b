import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts the game's MIDlet in MicroEmulator's headless host (240x320, records in
 * memory), presses its keys and reads GameCanvas's static fields from the emulator's class loader.
 */
final class Emulator {
	static synchronized void start() throws Exception {
		if (MIDletBridge.getCurrentMIDlet() == null) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory", "MainMidlet"});
		}
		waitFor("GameCanvas shown", new Condition() {
			public boolean holds() {
				return current() != null && current().getClass().getName().equals("GameCanvas");
			}
		}, 20000);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Object current() {
		return MIDletBridge.getCurrentMIDlet() == null ? null : display().getCurrent();
	}

	static Class type(String name) throws Exception {
		return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
	}

	static Field field(String cls, String name) throws Exception {
		Field f = type(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Reads a static field of a game class (instance fields of GameCanvas read from the shown canvas). */
	static Object get(String cls, String name) throws Exception {
		Field f = field(cls, name);
		return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : current());
	}

	static int getInt(String cls, String name) throws Exception {
		return ((Number) get(cls, name)).intValue();
	}

	static void set(String cls, String name, Object value) throws Exception {
		Field f = field(cls, name);
		f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : current(), value);
	}

	static int state() throws Exception {
		return getInt("GameCanvas", "gameState");
	}

	static void waitState(final int state, long millis) throws Exception {
		waitFor("gameState " + state, new Condition() {
			public boolean holds() throws Exception {
				return state() == state;
			}
		}, millis);
	}

	/** Presses and releases one key, held for a few frames so the game's key scan sees it. */
	static void key(int code) throws Exception {
		display().keyPressed(code);
		Thread.sleep(150);
		display().keyReleased(code);
		Thread.sleep(100);
	}

	static void tap(int x, int y) throws Exception {
		display().pointerPressed(x, y);
		Thread.sleep(150);
		display().pointerReleased(x, y);
		Thread.sleep(100);
	}
}
