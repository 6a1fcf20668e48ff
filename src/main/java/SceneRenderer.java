import javax.microedition.lcdui.Graphics;

final class SceneRenderer
{
	static void render(Graphics g) {
	}
}
