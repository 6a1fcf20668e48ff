/*
 * Checks that progress and a saved game outlast a restart, done by stopping the emulator and
 * booting it again to the main menu. mainMenuHas looks for an item id there: 10 is Continue and 89
 * the saved-game slot, as the messages state. pendingChoice, read after entering a level, tells
 * the three ways in apart: 0 for a new game, 1 for the saved slot, 2 for Continue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Progress and the saved game live in record store "a" and survive a restart of the MIDlet. */
public class SaveTest {
  private final Emulator emu = new Emulator();
  private final Play play = new Play(emu);

  @After
  public void tearDown() {
    emu.stop();
  }

  private boolean mainMenuHas(int item) {
    return Arrays.stream(emu.ints("menuItems")).anyMatch(i -> i == item);
  }

  private void restartToMainMenu() {
    emu.stop();
    play.boot().toMainMenu(false);
  }

  @Test
  public void continueResumesTheChapterReachedAfterARestartAndResetEmptiesIt() {
    play.boot().toMainMenu(false);
    assertFalse("no Continue without progress", mainMenuHas(10));
    play.selectChapter(33);
    emu.press(Emulator.SOFT_LEFT);
    play.waitMenu(1);
    play.quitToMainMenu();

    restartToMainMenu();
    assertTrue(mainMenuHas(10));
    play.choose(10);
    play.enterLevel();
    assertEquals(2, emu.i("pendingChoice"));

    restartToMainMenu();
    // Options (menu 7), then item 18, then answer 11 on menu 6 reset the progress, so Continue is
    // gone after the next restart.
    play.choose(4);
    play.waitMenu(7);
    play.choose(18);
    play.waitMenu(6);
    play.choose(11);
    play.waitMenu(7);
    restartToMainMenu();
    assertFalse(mainMenuHas(10));
  }

  @Test
  public void aNewGameOverProgressAsksFirst() {
    play.boot().toMainMenu(false);
    play.choose(2);
    play.enterLevel();
    restartToMainMenu();
    // With progress present, a new game is item 3 and asks first on menu 14; answer 12 goes back
    // to menu 0, answer 11 goes ahead.
    play.choose(3);
    play.waitMenu(14);
    play.choose(12);
    play.waitMenu(0);
    play.choose(3);
    play.waitMenu(14);
    play.choose(11);
    play.enterLevel();
    assertEquals(0, emu.i("pendingChoice"));
  }

  @Test
  public void theSavedGameSlotLoadsThePlaceItHolds() {
    play.boot().toMainMenu(false);
    play.selectChapter(32);
    // the player stands 3 tiles right of the start when the game is saved
    Object sprite = Emulator.field(emu.get("playerUnit"), "sprite");
    // 48 << 14 = 786432 = 3 << 18; the check below compares x >> 18, so the move is three of those
    // units and any finer drift is ignored.
    int x = (Integer) Emulator.field(sprite, "x") + (48 << 14);
    Emulator.setField(sprite, "x", x);
    emu.call("GameFlow.saveGame");
    restartToMainMenu();
    assertTrue("the saved game is offered", mainMenuHas(89));
    play.choose(89);
    play.enterLevel();
    assertEquals(1, emu.i("pendingChoice"));
    Object moved = Emulator.field(emu.get("playerUnit"), "sprite");
    assertEquals(x >> 18, (Integer) Emulator.field(moved, "x") >> 18);
  }
}
