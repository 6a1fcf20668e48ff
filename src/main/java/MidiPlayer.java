/*
 * Loops a MIDI record as background music. playTitleMusic loads the record into a shared stream,
 * starts one helper thread on first use and calls restartPlayer; the helper thread waits on its
 * own Thread object and calls restartPlayer each time it wakes.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer implements UiConstants, Runnable {
	public MidiPlayer() {
	}

	@Override
	public final void run() {
		synchronized (musicThread) {
			while (Thread.currentThread() == musicThread) {
				try {
					musicThread.wait();
					MidiPlayer.restartPlayer();
				} catch (InterruptedException interruptedException) {
				}
			}
		}
	}

	private static void restartPlayer() {
		// leave a running player alone
		if ((player == null) || (player.getState() != Player.STARTED)) {
			try {
				if (player != null)
					player.close();
			} catch (Exception exception) {
				;
			}
			String contentType = "audio/midi";
			try {
				// With no mark set, reset rewinds to the first byte, so each new player plays from
				// the start.
				stream.reset();
				player = Manager.createPlayer(stream, contentType);
				GameCanvas.musicPlayer = player;
				// A loop count of -1 repeats playback forever.
				player.setLoopCount(-1);
				player.start();
			} catch (Exception exception) {
				;
			}
		}
	}

	public static void playTitleMusic() {
		GameFlow.openResource("/3");
		byte[] data = LevelLogic.readRecord(49);
		stream = new ByteArrayInputStream(data);
		if (musicThread == null) {
			musicThread = new Thread(new MidiPlayer());
			musicThread.start();
		}
		restartPlayer();
	}

	private static ByteArrayInputStream stream;
	private static Thread musicThread;
	private static Player player;
}
