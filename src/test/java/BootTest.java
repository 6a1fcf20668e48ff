import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The game boots in MicroEmulator: GameCanvas becomes the current screen and its run loop keeps painting. */
public class BootTest {
  private final Emulator emu = new Emulator();

  @After
  public void tearDown() {
    emu.stop();
  }

  @Test
  public void gameCanvasStartsAndKeepsPainting() throws InterruptedException {
    emu.start();
    emu.waitFor(emu::canvasShown, 5000);
    // GameCanvas.paint adds one to animTick per 100 ms of frames; run() loops while runState >= 0
    int first = emu.i("animTick");
    emu.waitFor(() -> emu.i("animTick") >= first + 3, 5000);
    int before = emu.i("animTick");
    Thread.sleep(1000);
    int ticks = emu.i("animTick") - before;
    assertTrue("only " + ticks + " animation ticks in 1 s (10 expected)", ticks >= 5);
    assertTrue("GameCanvas.run() has ended", emu.i("runState") >= 0);
    assertFalse("the MIDlet called notifyDestroyed", emu.destroyed());
  }
}
