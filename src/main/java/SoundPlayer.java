import javax.microedition.media.Manager;

/**
 * Hero sound effects 0 to 5, each a short tone at the game volume (GameCanvas.volume, 0 to 10).
 */
public final class SoundPlayer {
	private static final int[] notes = { 60, 64, 67, 72, 55, 76 };

	/**
	 * A tone plays once, so loop has no effect; any failure is ignored.
	 */
	public static void play(int id, boolean loop) {
		try {
			Manager.playTone(notes[id], 80, GameCanvas.volume * 10);
		} catch (Exception e) {
		}
	}
}
