import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Play: the player walks with the keys and walls stop it; the camera follows; fights, items, doors and spawners. */
public class PlayTest {
  private final Emulator emu = new Emulator();
  private final Play play = new Play(emu);

  @After
  public void tearDown() {
    emu.stop();
  }

  private void place(int x, int y) {
    Object sprite = Emulator.field(emu.get("playerUnit"), "sprite");
    Emulator.setField(sprite, "x", x << 14);
    Emulator.setField(sprite, "y", y << 14);
  }

  private static int[] attributes(Object object) {
    return (int[]) Emulator.field(object, "attributes");
  }

  private void toChapter(int item) {
    play.boot().toMainMenu(false);
    play.selectChapter(item);
    emu.waitFor(() -> emu.i("subScreen") == 0, 3000);
  }

  @Test
  public void holdingRightWalksThePlayerUntilAWallStopsIt() throws InterruptedException {
    play.boot().toMainMenu(false);
    play.choose(2);
    play.enterLevel();
    int startX = play.player("x");
    int cameraX = emu.i("cameraPosX");
    emu.hold(Emulator.RIGHT);
    emu.waitFor(() -> play.player("x") > startX + 16, 3000);
    int last;
    do {
      last = play.player("x");
      Thread.sleep(400);
    } while (play.player("x") != last);
    emu.release(Emulator.RIGHT);
    short[][] grid = (short[][]) emu.get("maskGrid");
    assertEquals("a wall to the right stops the player", 2, grid[(last + 8) >> 4][play.player("y") >> 4] & 2);
    for (int tap = 0; tap < 10; tap++) {
      emu.press(Emulator.RIGHT);
      Thread.sleep(300);
      int x = play.player("x");
      int y = play.player("y");
      for (int corner = 0; corner < 4; corner++) {
        assertEquals("tapped against the wall, the player's 8 x 8 box stays out of it", 0,
            grid[(x + corner % 2 * 7) >> 4][(y + corner / 2 * 7) >> 4] & emu.i("GameObject.collisionMask"));
      }
    }
    assertTrue("the camera followed", emu.i("cameraPosX") > cameraX);
  }

  @Test
  public void aRouteFromNearTheLeftEdgeEndsOnItsGoalTileEvenWhenThatTileIsBlocked() {
    toChapter(31);
    // in the pause menu no frame plans a route meanwhile
    emu.press(Emulator.SOFT_LEFT);
    play.waitMenu(1);
    // chapter 1's start is 2 tiles from the left wall, so the 7-tile window is cut at the map's
    // edge; a route to the wall tile beside the player frees that tile and ends on it
    int x = play.player("x"), y = play.player("y");
    emu.set("routeSteps", 0);
    int slot = (Integer) emu.call("LevelLogic.planRoute", x, y, 258, 8, y);
    assertTrue("a route", slot >= 0);
    assertEquals("it ends on the goal", 0, emu.bytes("routeTileX")[slot * 8 + emu.bytes("routeLength")[slot] - 1]);
  }

  @Test
  public void attackingAnEnemyNextToThePlayerLowersItsHealthUntilItFalls() {
    int[] enemy = faceEnemy(1);
    int health = enemy[27];
    emu.press(Emulator.FIRE);
    emu.waitFor(() -> enemy[27] < health, 3000);
    // a hit enemy shrugs off blows for a moment: the presses go on for a while, not a count
    for (long end = System.currentTimeMillis() + 10000; enemy[4] != 5 && enemy[4] != 7; ) {
      assertTrue("the enemy falls", System.currentTimeMillis() < end);
      emu.press(Emulator.FIRE);
      emu.waitFor(() -> emu.i("GameObject.currentState") != 7, 3000);
    }
  }

  @Test
  public void aBlowThatFinishesASoldierThrowsItBackAwayFromThePlayer() {
    int[] enemy = faceEnemy(1);
    enemy[27] = 5;
    emu.press(Emulator.FIRE);
    emu.waitFor(() -> enemy[4] == 5, 5000);
    assertTrue("the finishing blow threw it back", (enemy[21] & 1024) != 0);
    assertTrue("away from the player on its left", enemy[9] > 0);
  }

  @Test
  public void theFirstEnemyOfTheLevelTakesThePlayersBlowsToo() {
    // its id is 1, as the player's is
    int[] enemy = faceEnemy(0);
    int health = enemy[27];
    emu.press(Emulator.FIRE);
    emu.waitFor(() -> enemy[27] < health, 3000);
  }

  /** The player steps up to the left of chapter 1's enemy of that index and faces it. */
  private int[] faceEnemy(int index) {
    play.boot().toMainMenu(false);
    play.choose(2);
    play.enterLevel();
    Object enemy = ((Object[]) emu.get("enemyList"))[index];
    Object sprite = Emulator.field(enemy, "sprite");
    place(((Integer) Emulator.field(sprite, "x") >> 14) - 16, (Integer) Emulator.field(sprite, "y") >> 14);
    emu.press(Emulator.RIGHT);
    return attributes(enemy);
  }

  @Test
  public void anEnemyLeftAloneWalksUpToThePlayerAndLowersItsHealth() {
    play.boot().toMainMenu(false);
    play.choose(2);
    play.enterLevel();
    // the player waits 48 px below chapter 1's second enemy, at (200, 216), facing down, away from
    // it, and does nothing: the enemy comes down behind him and strikes from above
    place(200, 264);
    int[] player = (int[]) Emulator.field(emu.get("playerUnit"), "attributes");
    int health = player[13];
    Object enemy = ((Object[]) emu.get("enemyList"))[1];
    emu.waitFor(() -> player[13] < health, 15000);
    assertTrue("the enemy came up to the player", squaredDistanceToThePlayer(enemy) < 40 * 40);
  }

  @Test
  public void fiveBesideTheItemGivesTheHealthBackOnce() throws InterruptedException {
    toChapter(31);
    int[] player = attributes(emu.get("playerUnit"));
    Object item = ((Object[]) emu.get("gateList"))[1];
    player[13] = 40 << 14;
    place(56, 400);
    emu.waitFor(() -> emu.get("focusedObject") == item, 3000);
    emu.press(Emulator.FIRE);
    emu.waitFor(() -> attributes(item)[8] == 0, 3000);
    assertEquals("the health is back to its maximum", player[17], player[13]);
    player[13] = 40 << 14;
    emu.press(Emulator.FIRE);
    Thread.sleep(500);
    assertEquals("a used item gives nothing", 40 << 14, player[13]);
  }

  @Test
  public void steppingUpToTheGateOpensItAndItsTimerShutsIt() {
    toChapter(31);
    int[] gate = attributes(((Object[]) emu.get("doorList"))[1]);
    emu.waitFor(() -> gate[9] == 1 && gate[18] == -1, 3000);
    assertEquals("the shut gate blocks its tiles", 128, ((short[][]) emu.get("maskGrid"))[14][21] & 128);
    place(240, 360);
    emu.waitFor(() -> (((short[][]) emu.get("maskGrid"))[14][21] & 128) == 0, 3000);
    emu.waitFor(() -> (((short[][]) emu.get("maskGrid"))[15][21] & 128) == 128, 3000);
  }

  @Test
  public void theSpawnersRoomLocksTheCameraReleasesItsPoolAndUnlocksWhenItFalls() {
    toChapter(32);
    int[] arena = attributes(((Object[]) emu.get("itemList"))[2]);
    Object[] enemies = (Object[]) emu.get("enemyList");
    assertEquals("the pool waits after the level's three enemies", 3, arena[16]);
    place(264, 184);
    emu.waitFor(() -> arena[14] == 3, 5000);
    for (int i = 3; i < 6; i++) {
      assertTrue("released", attributes(enemies[i])[4] != 7);
    }
    int cameraX = emu.i("cameraPosX") >> 14;
    assertTrue("the view stays over the room", cameraX >= 16 && cameraX <= 64);
    // once they stand (states 0-2), the three fall ([4] of them): the lock ends
    emu.waitFor(() -> attributes(enemies[3])[4] <= 2 && attributes(enemies[4])[4] <= 2 && attributes(enemies[5])[4] <= 2, 5000);
    for (int i = 3; i < 6; i++) {
      emu.call("UnitRules.applyHit", enemies[i], 9999, emu.get("playerUnit"), 0, 0, 4112);
    }
    emu.waitFor(() -> emu.i("cameraMode") != 1000 && !emu.b("cameraLocked"), 3000);
  }

  @Test
  public void enemiesNearThePlayerTakeTheirPlacesInChapterThreesFormationRings() {
    toChapter(33);
    assertEquals("two rings, 80 px in all", 80, ((int[][]) emu.get("formationRadius"))[0][2]);
    Object[] enemies = (Object[]) emu.get("enemyList");
    // 71 and 64 px from the enemies at (152, 72) and (56, 136): one fills the inner ring's one
    // place, the other takes the outer ring (40 to 80 px) and circles the player on it
    place(120, 136);
    emu.waitFor(() -> {
      byte[] taken = ((byte[][]) emu.get("killCounts"))[0];
      return taken[0] == 1 && taken[1] >= 1;
    }, 5000);
    emu.waitFor(() -> circlesTheOuterRing(enemies[0]) || circlesTheOuterRing(enemies[1]), 5000);
  }

  private boolean circlesTheOuterRing(Object enemy) {
    int distance = squaredDistanceToThePlayer(enemy);
    int[] state = attributes(enemy);
    return state[11] == 1 && (state[8] & 0xffff) == 2 && distance > 36 * 36 && distance < 84 * 84;
  }

  private int squaredDistanceToThePlayer(Object object) {
    Object sprite = Emulator.field(object, "sprite");
    int dx = ((Integer) Emulator.field(sprite, "x") >> 14) - play.player("x");
    int dy = ((Integer) Emulator.field(sprite, "y") >> 14) - play.player("y");
    return dx * dx + dy * dy;
  }
}
