import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** Actions written in a level run in play: a trigger starts a wait, an animation, a dialog that pages and closes and a walk to a waypoint. */
public class ActionTest {
  private final Emulator emu = new Emulator();
  private final Play play = new Play(emu);

  @After
  public void tearDown() {
    emu.stop();
  }

  private int attribute(int index) {
    return ((int[]) Emulator.field(emu.get("playerUnit"), "attributes"))[index];
  }

  /** Walks right along the start row to x, then up until a zone starts its action. */
  private void walkRightThenUpIntoAZone(int x) {
    emu.hold(Emulator.RIGHT);
    emu.waitFor(() -> play.player("x") >= x, 5000);
    emu.release(Emulator.RIGHT);
    emu.hold(Emulator.UP);
    emu.waitFor(() -> emu.i("subScreen") == 1, 8000);
    emu.release(Emulator.UP);
  }

  @Test
  public void walkingIntoTheSceneZoneRunsItsDialogWhichFivePagesThroughAndClosesThenAWalk() throws InterruptedException {
    play.boot().toMainMenu(false);
    play.choose(2);
    play.enterLevel();
    // chapter 1: the gap in the wall above the start row is at tiles 5-6
    walkRightThenUpIntoAZone(92);
    emu.waitFor(() -> emu.b("dialogVisible"), 5000);
    Thread.sleep(500);
    // its first line, white on the black box, is still drawn many frames later
    emu.waitFor(() -> Arrays.stream(Emulator.pixels(emu.screen(), 8, 271, 224, 14)).anyMatch(c -> c == 0xFFFFFF), 3000);
    for (int n = 0; emu.b("dialogVisible"); n++) {
      assertTrue("the dialog closes after its pages", n < 12);
      emu.press(Emulator.KEY_5);
      emu.press(Emulator.KEY_5);
    }
    emu.waitFor(() -> emu.i("currentScreen") == 7 && emu.i("subScreen") == 0, 3000);
    assertEquals("the scene walked the player to its waypoint, tile (4, 21)", 4, play.player("x") >> 4);
    assertEquals(21, play.player("y") >> 4);
  }

  @Test
  public void chapterZerosShowcaseZoneOpensTheLetterboxShowsMessagesCountsUpCallsJumpsAndCloses() {
    play.boot().toMainMenu(false);
    play.choose(2);
    play.enterLevel();
    emu.waitFor(() -> emu.i("subScreen") == 0, 3000);
    int gauge = attribute(15);
    int extra = attribute(20);
    // its zone is at tiles 16-18 of row 25, up from the right end of the start row
    walkRightThenUpIntoAZone(264);
    // phases: 0 letterbox opening, 1 message shown, 2 message done, 3 letterbox closing
    int phase = 0;
    boolean rising = false, falling = false;
    Set<Integer> shown = new HashSet<>();
    long end = System.currentTimeMillis() + 10000;
    while (emu.i("subScreen") == 1 || phase == 0 && emu.i("bannerHeight") == 0) {
      assertTrue("the scene ends", System.currentTimeMillis() < end);
      int banner = emu.i("bannerHeight"), message = emu.i("messageState");
      if (message == 2) {
        shown.add(emu.i("GameFlow.messageId"));
      }
      if (phase == 0) {
        rising |= banner > 0 && banner < 42;
        if (message == 2) {
          assertEquals("the letterbox is open", 42, banner);
          phase = 1;
        }
      } else if (phase == 1) {
        assertTrue(message == 2 || message == 1);
        if (message == 1) {
          phase = 2;
        } else {
          assertEquals("the gauge waits for the message", gauge, attribute(15));
        }
      } else if (banner < 42) {
        phase = 3;
        falling |= banner > 0;
      }
      try {
        Thread.sleep(2);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    assertTrue("the letterbox rose by steps", rising);
    assertEquals("the message was shown, then its time ran out", 3, phase);
    assertEquals("both messages were shown, each for its time", new HashSet<>(Arrays.asList(30, 31)), shown);
    assertTrue("the letterbox fell by steps", falling);
    assertEquals(0, emu.i("bannerHeight"));
    assertTrue("the gauge counted up", attribute(15) > gauge);
    assertEquals("the called action ran and the jump skipped the step after it", extra + 6, attribute(20));
    assertEquals(7, emu.i("currentScreen"));
    assertEquals(0, emu.i("subScreen"));
  }
}
