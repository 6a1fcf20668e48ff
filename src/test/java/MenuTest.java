/*
 * Boots the game and drives the menus by key presses through the Play helper. It checks cursor
 * movement and scrolling, the options toggles and the reset confirmation. It also checks help
 * paging, about scrolling speed, the exit question, the key code for the hidden menu and key
 * handling after the host hides the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The sound question, the title, the main menu and its submenus, help, about, exit and the hidden menu. */
public class MenuTest {
  private final Emulator emu = new Emulator();
  private final Play play = new Play(emu);

  @After
  public void tearDown() {
    emu.stop();
  }

  @Test
  public void answeringTheSoundQuestionLeadsToTheTitleAndTheMainMenu() {
    play.boot();
    play.choose(12);
    // Item 12 answers with no sound, which leaves soundMuted set, and the title follows as screen
    // 3, sub 1.
    play.waitScreen(3, 1);
    assertTrue(emu.b("soundMuted"));
    emu.press(Emulator.KEY_5);
    play.waitMenu(0);
  }

  @Test
  public void cursorWrapsScrollsAndBackReturnsToTheParentMenu() {
    play.boot().toMainMenu(false);
    // Up from the top wraps the cursor to position length - 3 and scrolls the list. With 10 items
    // it lands on 7. Down then wraps it back to position 3 with no scroll.
    int[] items = emu.ints("menuItems");
    emu.press(Emulator.UP);
    emu.waitFor(() -> emu.i("menuCursorPos") == items.length - 3, 3000);
    assertTrue("the last items scrolled into view", emu.i("menuScroll") > 0);
    emu.press(Emulator.DOWN);
    emu.waitFor(() -> emu.i("menuCursorPos") == 3 && emu.i("menuScroll") == 0, 3000);
    play.choose(4);
    play.waitMenu(7);
    emu.press(Emulator.SOFT_RIGHT);
    play.waitMenu(0);
    // Back from the options menu (menu 7) returns to menu 0 with the cursor left on the item that
    // opened it.
    assertEquals("cursor back on Options", 4, play.selected());
  }

  @Test
  public void optionsToggleTheSoundAndResetProgressAsksFirst() {
    play.boot().toMainMenu(false);
    play.choose(4);
    play.waitMenu(7);
    // With the sound muted, the first item is 67. Fire swaps it for 68 and unmutes, and a second
    // fire swaps both back.
    assertEquals(67, play.selected());
    emu.press(Emulator.FIRE);
    emu.waitFor(() -> play.selected() == 68, 3000);
    assertTrue("sound on", !emu.b("soundMuted"));
    emu.press(Emulator.FIRE);
    emu.waitFor(() -> play.selected() == 67 && emu.b("soundMuted"), 3000);
    // without saved progress the cursor stays on the sound item
    emu.press(Emulator.DOWN);
    emu.press(Emulator.DOWN);
    assertEquals(67, play.selected());

    // Progress is saved so that reset (item 18) can be reached. It opens confirmation menu 6,
    // where 11 confirms and options comes back with the progress gone.
    emu.call("GameFlow.saveProgress");
    play.choose(18);
    play.waitMenu(6);
    play.choose(11);
    play.waitMenu(7);
    assertEquals("progress is gone", false, emu.call("LevelLogic.hasSavedProgress"));
    assertEquals(67, play.selected());
  }

  @Test
  public void helpPagesTurnAndAboutScrollsAtTheChosenSpeed() throws InterruptedException {
    play.boot().toMainMenu(false);
    play.choose(5);
    play.waitScreen(10, 0);
    emu.press(Emulator.RIGHT);
    emu.waitFor(() -> emu.i("helpPage") == 1, 3000);
    emu.press(Emulator.LEFT);
    // From page 1, two presses of left go to page 0 and then wrap to the last page.
    emu.press(Emulator.LEFT);
    emu.waitFor(() -> emu.i("helpPage") == emu.i("lastListIndex"), 3000);
    emu.press(Emulator.SOFT_RIGHT);
    play.waitMenu(0);
    assertEquals(5, play.selected());

    play.choose(6);
    play.waitScreen(10, 1);
    // scrollPos falls as the text moves up. Each rate is the drop over 600 ms, first on its own
    // and then with down held, which must more than double it.
    int start = emu.i("scrollPos");
    Thread.sleep(600);
    int slow = start - emu.i("scrollPos");
    emu.hold(Emulator.DOWN);
    int held = emu.i("scrollPos");
    Thread.sleep(600);
    int fast = held - emu.i("scrollPos");
    emu.release(Emulator.DOWN);
    assertTrue("the text scrolls up by itself", slow > 0);
    assertTrue("down scrolls faster: " + slow + " then " + fast, fast > 2 * slow);
    emu.press(Emulator.SOFT_RIGHT);
    play.waitMenu(0);
    assertEquals(6, play.selected());
  }

  @Test
  public void exitAsksAndNoStaysYesEndsTheMidlet() {
    play.boot().toMainMenu(false);
    // Exit (item 7) asks in menu 2. Item 12 returns to the main menu and 11 ends the MIDlet.
    play.choose(7);
    play.waitMenu(2);
    play.choose(12);
    play.waitMenu(0);
    play.choose(7);
    play.waitMenu(2);
    play.choose(11);
    emu.waitFor(emu::destroyed, 5000);
  }

  @Test
  public void theKeyCodeOpensTheHiddenMenuWhoseTogglesFlipTheirFlags() {
    play.boot().toMainMenu(false);
    // Typing the key code at the main menu opens menu 13, whose first item 57 toggles to 56 and
    // back while unlock flag 2 switches between 2 and 0.
    for (int key : new int[] {'*', '1', '3', '7', '9'}) {
      emu.press(key);
    }
    play.waitMenu(13);
    assertEquals("invincibility off", 57, play.selected());
    emu.press(Emulator.FIRE);
    emu.waitFor(() -> play.selected() == 56, 3000);
    assertEquals(2, emu.bytes("unlockFlags")[2]);
    emu.press(Emulator.FIRE);
    emu.waitFor(() -> play.selected() == 57 && emu.bytes("unlockFlags")[2] == 0, 3000);
    // the debug view draws over play; '*' steps through its views
    play.choose(66);
    emu.waitFor(() -> emu.bytes("unlockFlags")[1] == 2, 3000);
    emu.press(Emulator.SOFT_RIGHT);
    play.waitMenu(0);
    play.choose(2);
    play.enterLevel();
    for (int view = 0; view < 5; view++) {
      // Five presses of '*' go through every debug view, and play must still be on screen 7 with a
      // non-negative runState.
      emu.press('*');
    }
    assertEquals("play goes on under every view", 7, emu.i("currentScreen"));
    assertTrue(emu.i("runState") >= 0);
  }

  @Test
  public void aMenuTakesKeysAgainAfterTheHostHidesAndShowsTheGame() {
    play.boot().toMainMenu(false);
    play.choose(7);
    play.waitMenu(2);
    emu.hide();
    emu.show();
    // After hide and show, the menu reaches phase 4 instead of phase 1, the phase waitMenu
    // expects. The test waits for that phase and checks that choose still moves the cursor and
    // picks the item.
    emu.waitFor(() -> emu.i("menuPhase") == 4, 3000);
    play.choose(12);
    play.waitMenu(0);
  }
}
