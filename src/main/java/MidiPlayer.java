/*
 * Wraps an MMAPI Player for one MIDI resource. The constructor loads, realizes and prefetches it,
 * and state records the last successful play or stop. play applies the game volume each time it
 * starts, and release closes the player and stream.
 */
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
	Player player = null;
	VolumeControl volumeControl = null;
	private DataInputStream stream = null;
	public int state;
	public static int STATE_PLAYING = 1;
	public static int STATE_STOPPED = 2;

	public MidiPlayer(String resourceName, boolean loop) {
		try {
			// Any failure during setup leaves player or volumeControl null; play and stop check
			// the player, and setVolume checks the volume control.
			stream = new DataInputStream("".getClass().getResourceAsStream(resourceName));
			player = Manager.createPlayer(stream, "audio/midi");
			player.realize();
			player.prefetch();
			state = STATE_STOPPED;
			if (loop) {
				// A loop count of -1 repeats without end, and 1 plays once.
				player.setLoopCount(-1);
			} else {
				player.setLoopCount(1);
			}
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void play() {
		if (player != null && (player.getState() != Player.STARTED)) {
			try {
				player.start();
				// The level is volume times 7, and setVolume drops values outside 0..100: volume
				// 14 sets 98, while 15 gives 105 and is ignored.
				setVolume(GameCanvas.volume * 7);
				state = STATE_PLAYING;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void stop() {
		if (player != null && player.getState() == Player.STARTED) {
			try {
				player.stop();
				state = STATE_STOPPED;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * After release the player is null, so play and stop do nothing from then on.
	 */
	public final void release() {
		if (player != null) {
			player.close();
			player = null;
		}
		if (stream != null) {
			try {
				stream.close();
				stream = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.gc();
	}

	public final void setVolume(int level) {
		if (volumeControl != null && level >= 0 && level <= 100) {
			volumeControl.setLevel(level);
		}
	}
}
