/*
 * Draws the scene of play (map, objects, HUD) into a picture other than the screen, e.g. the back
 * buffer that the menus over play show frozen.
 */
import javax.microedition.lcdui.Graphics;

final class SceneRenderer
{
	static void render(Graphics g) {
		Graphics screen = GameCanvas.currentGraphics;
		GameCanvas.currentGraphics = g;
		GameFlow.drawMap(g);
		GameCanvas.currentGraphics = screen;
	}
}
