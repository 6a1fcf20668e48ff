import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Actions written in a level run in play: a trigger starts a wait, an animation and a dialog that pages and closes. */
public class ActionTest {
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
  public void walkingIntoTheSceneZoneRunsItsDialogWhichFivePagesThroughAndCloses() {
    play.boot().toMainMenu(false);
    play.choose(2);
    play.enterLevel();
    // chapter 1: the gap in the wall above the start row is at tiles 5-6
    emu.hold(Emulator.RIGHT);
    emu.waitFor(() -> player("x") >= 92, 5000);
    emu.release(Emulator.RIGHT);
    emu.hold(Emulator.UP);
    emu.waitFor(() -> emu.i("subScreen") == 1, 8000);
    emu.release(Emulator.UP);
    emu.waitFor(() -> emu.b("dialogVisible"), 5000);
    for (int n = 0; emu.b("dialogVisible"); n++) {
      assertTrue("the dialog closes after its pages", n < 12);
      emu.press(Emulator.KEY_5);
      emu.press(Emulator.KEY_5);
    }
    emu.waitFor(() -> emu.i("currentScreen") == 7 && emu.i("subScreen") == 0, 3000);
  }
}
