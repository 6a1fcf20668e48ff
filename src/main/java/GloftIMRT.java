/*
 * MIDlet entry point that builds and starts one GameCanvas on the first start, resumes it on every
 * start, stops audio on pause and resets game state on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftIMRT extends MIDlet {
  private static GameCanvas game;
  static GloftIMRT instance;

  public GloftIMRT() {
    instance = this;
  }

  public void startApp() {
    if (game == null) {
      game = new GameCanvas(this, Display.getDisplay(this));
      game.startThread();
    }
    game.resumeGame();
  }

  public void pauseApp() {
    GameCanvas.stopAudio();
  }

  public void destroyApp(boolean unconditional) {
    if (game != null)
      GameCanvas.stopRunning();
  }
}
