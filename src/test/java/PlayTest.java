import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Play: the player walks with the keys and walls stop it; the camera follows. */
public class PlayTest {
  private final Emulator emu = new Emulator();
  private final Play play = new Play(emu);

  @After
  public void tearDown() {
    emu.stop();
  }

  private int player(String axis) {
    return (Integer) Emulator.field(Emulator.field(emu.get("playerUnit"), "sprite"), axis) >> 14;
  }

  @Test
  public void holdingRightWalksThePlayerUntilAWallStopsIt() throws InterruptedException {
    play.boot().toMainMenu(false);
    play.choose(2);
    play.enterLevel();
    int startX = player("x");
    int cameraX = emu.i("cameraPosX");
    emu.hold(Emulator.RIGHT);
    emu.waitFor(() -> player("x") > startX + 16, 3000);
    int last;
    do {
      last = player("x");
      Thread.sleep(400);
    } while (player("x") != last);
    emu.release(Emulator.RIGHT);
    short[][] grid = (short[][]) emu.get("maskGrid");
    assertEquals("a wall to the right stops the player", 2, grid[(last + 8) >> 4][player("y") >> 4] & 2);
    assertTrue("the camera followed", emu.i("cameraPosX") > cameraX);
  }
}
