import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once and shows it; the canvas starts its own thread when
 * shown.
 */
public final class MainMidlet extends MIDlet {
	public static MainMidlet instance;
	private GameCanvas canvas;

	public MainMidlet() {
		instance = this;
	}

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * Called from the game thread on every loop pass while an exit is pending; only the first
	 * call ends the MIDlet.
	 */
	public static void exitApp() {
		MainMidlet midlet = instance;
		if (midlet != null) {
			instance = null;
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		}
	}
}
