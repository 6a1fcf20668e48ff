/*
 * The players the game makes. Channel 0 plays the level music, looped, channels 1 and 2 the effects;
 * GameCanvas.musicPlayer is the music that plays (MidiPlayer's title music or channel 0).
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class Audio
{
	static Player [] players = new Player[GameCanvas.audioChannels];

	// plays the MIDI data on a channel; a player that the phone can't make or start is let go
	static void play(int channel, InputStream data, boolean loop) {
		close(channel);
		try {
			data.reset();
			players[channel] = Manager.createPlayer(data, "audio/midi");
			if (loop) {
				players[channel].setLoopCount(-1);
			}
			players[channel].start();
		} catch (Exception e) {
		}
		if (channel == 0) {
			GameCanvas.musicPlayer = players[0];
		}
	}

	static void stopMusic() {
		stop(GameCanvas.musicPlayer);
	}

	static void stopAll() {
		for (int i = 0; i < players.length; i++) {
			stop(players[i]);
		}
		stop(GameCanvas.musicPlayer);
	}

	static void releaseAll() {
		for (int i = 0; i < players.length; i++) {
			close(i);
		}
		if (GameCanvas.musicPlayer != null) {
			GameCanvas.musicPlayer.close();
			GameCanvas.musicPlayer = null;
		}
	}

	private static void stop(Player player) {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
		}
	}

	private static void close(int channel) {
		if (players[channel] != null) {
			players[channel].close();
			players[channel] = null;
		}
	}
}
