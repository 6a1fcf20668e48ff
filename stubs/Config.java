/*
 * Stand-in for the outside "Config" module (a portal screen shipped by the publisher, not part of
 * this program). The game initialises it at boot, hands it screen 19 and takes the screen back
 * when handleKey answers true. This plain replacement draws an empty page and leaves on select
 * or back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class Config
{
	private static boolean paused;

	static void init(MIDlet midlet, GameCanvas canvas, int width, int height) {
		paused = false;
	}

	static void setPaused(boolean state) {
		paused = state;
	}

	// the module offers no back command of its own
	static boolean isBackAvailable() {
		return false;
	}

	// 25 = select, 26 = back: both leave the module
	static boolean handleKey(int command) {
		return !paused && (command == 25 || command == 26);
	}

	static void draw(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
	}
}
