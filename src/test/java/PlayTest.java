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

  @Test
  public void attackingAnEnemyNextToThePlayerLowersItsHealthUntilItFalls() {
    play.boot().toMainMenu(false);
    play.choose(2);
    play.enterLevel();
    // chapter 1's second enemy stands at (200, 216): the player steps up to its left and faces it
    Object sprite = Emulator.field(emu.get("playerUnit"), "sprite");
    Emulator.setField(sprite, "x", 184 << 14);
    Emulator.setField(sprite, "y", 216 << 14);
    emu.press(Emulator.RIGHT);
    int[] enemy = (int[]) Emulator.field(((Object[]) emu.get("effectList"))[1], "attributes");
    int health = enemy[27];
    emu.press(Emulator.FIRE);
    emu.waitFor(() -> enemy[27] < health, 3000);
    for (int n = 0; enemy[4] != 5 && enemy[4] != 7; n++) {
      assertTrue("the enemy falls", n < 10);
      emu.press(Emulator.FIRE);
      emu.waitFor(() -> emu.i("GameObject.currentState") != 7, 3000);
    }
  }

  @Test
  public void anEnemyLeftAloneWalksUpToThePlayerAndLowersItsHealth() {
    play.boot().toMainMenu(false);
    play.choose(2);
    play.enterLevel();
    // the player waits 70 px to the left of chapter 1's second enemy, at (200, 216), and does nothing
    Object sprite = Emulator.field(emu.get("playerUnit"), "sprite");
    Emulator.setField(sprite, "x", 130 << 14);
    Emulator.setField(sprite, "y", 216 << 14);
    int[] player = (int[]) Emulator.field(emu.get("playerUnit"), "attributes");
    int health = player[13];
    Object enemy = Emulator.field(((Object[]) emu.get("effectList"))[1], "sprite");
    emu.waitFor(() -> player[13] < health, 15000);
    int dx = ((Integer) Emulator.field(enemy, "x") >> 14) - player("x");
    int dy = ((Integer) Emulator.field(enemy, "y") >> 14) - player("y");
    assertTrue("the enemy came up to the player", dx * dx + dy * dy < 40 * 40);
  }
}
