/*
 * Each test boots the game through a Play helper on its own Emulator, enters chapter play and then
 * drives pause, death or level end, checking screens, menus and game fields read by name. The
 * helper methods reach play the way a player does, and timersHeld reads the timer stamps directly.
 * After each test, tearDown stops that test's emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Pause, death, level end and its chapter score. */
public class EndTest {
  /**
   * JUnit 4 builds a new instance of the class for each test method, so no two tests share an
   * emulator or its state.
   */
  private final Emulator emu = new Emulator();
  private final Play play = new Play(emu);

  @After
  public void tearDown() {
    // Runs after each test, including a failed one, so that test's emulator is stopped.
    emu.stop();
  }

  /**
   * Answers the sound question with no sound, starts a new game (item 2) and returns once the
   * level is on screen 7.
   */
  private void toPlay() {
    play.boot().toMainMenu(false);
    play.choose(2);
    play.enterLevel();
  }

  /**
   * Skips stamps of -1 and counts a stamp below -2 as held. It is true only if every other stamp
   * matches `held`, and true for an empty array. For example, stamps {-1, -5, 300} give false for
   * held = true, because 300 is not held.
   */
  private boolean timersHeld(boolean held) {
    for (long stamp : (long[]) emu.get("timerStamps")) {
      if (stamp != -1 && (stamp < -2) != held) {
        return false;
      }
    }
    return true;
  }

  @Test
  public void pauseHoldsTheTimersAndResumeReturnsToPlay() {
    toPlay();
    emu.press(Emulator.SOFT_LEFT);
    play.waitMenu(1);
    assertTrue(timersHeld(true));
    play.choose(8);
    // Item 8 of the pause menu returns to play on screen 7, and the stamps must then show no timer
    // held.
    emu.waitFor(() -> emu.i("currentScreen") == 7, 3000);
    assertTrue(timersHeld(false));
  }

  @Test
  public void pauseOffersHelpRestartAndExit() {
    toPlay();
    emu.press(Emulator.SOFT_LEFT);
    play.waitMenu(1);
    // Help (item 5) opens screen 10 and soft right comes back. Item 97 opens menu 16, where 12
    // goes back to the pause menu and 11 reloads chapter 0. Item 7 opens menu 3, where 11 ends the
    // MIDlet.
    play.choose(5);
    play.waitScreen(10, 0);
    emu.press(Emulator.SOFT_RIGHT);
    play.waitMenu(1);
    play.choose(97);
    play.waitMenu(16);
    play.choose(12);
    play.waitMenu(1);
    play.choose(97);
    play.waitMenu(16);
    play.choose(11);
    play.enterLevel();
    assertEquals(0, emu.i("pendingChoice"));
    emu.press(Emulator.SOFT_LEFT);
    play.waitMenu(1);
    play.choose(7);
    play.waitMenu(3);
    play.choose(11);
    emu.waitFor(emu::destroyed, 5000);
  }

  @Test
  public void theMenusKeepTheirPartsOnceALevelHasLoaded() {
    play.boot().toMainMenu(false);
    // The first sprite list entry is read at the main menu. Both assertions below require that the
    // very same object is still there.
    Object parts = ((Object[]) emu.get("spriteList"))[0];
    play.choose(2);
    play.enterLevel();
    emu.press(Emulator.SOFT_LEFT);
    play.waitMenu(1);
    assertSame("the pause menu's cursor and rows", parts, ((Object[]) emu.get("spriteList"))[0]);
    play.quitToMainMenu();
    assertSame("the main menu's after play", parts, ((Object[]) emu.get("spriteList"))[0]);
  }

  @Test
  public void theHostHidingPlayOpensThePauseMenu() {
    toPlay();
    emu.hide();
    emu.show();
    play.waitMenu(1);
  }

  @Test
  public void deathOpensItsMenuWithTheDyingPlayerAndTheLevelStartsAgain() throws InterruptedException {
    toPlay();
    // Setting player state 6 directly is enough to open the death menu (menu 8).
    emu.call("GameObject.setPlayerState", 6, emu.get("playerUnit"));
    play.waitMenu(8);
    // The check runs five times, 100 ms apart, so a frame drawn after the menu opened is caught
    // too.
    for (int n = 0; n < 5; n++) {
      assertTrue("the map's walls are not drawn over the menu",
          Arrays.stream(Emulator.pixels(emu.screen(), 0, 0, 240, 320)).noneMatch(c -> c == 0x5A4A3A));
      Thread.sleep(100);
    }
    // Item 28 leads to screen 15, and 5 then restarts the same chapter, so pendingChoice is still
    // 0.
    play.choose(28);
    play.waitScreen(15, 0);
    emu.press(Emulator.KEY_5);
    play.enterLevel();
    assertEquals(0, emu.i("pendingChoice"));
  }

  @Test
  public void theChapterScoreKeepsTheBestPercentAndTheNextChapterFollows() {
    toPlay();
    byte[] kills = emu.bytes("scoreCounts");
    kills[0] = 1;  // one of the chapter's two enemies and no boss fell
    // Action 1 ends the level. Screen 15 comes first, then 5 brings up the score on screen 16, and
    // scriptArgs holds the kills and the enemy count.
    emu.call("LevelSpawner.triggerAction", 1);
    play.waitScreen(15, 0);
    emu.press(Emulator.KEY_5);
    play.waitScreen(16, 1);
    assertTrue("the chapter's score is on the screen", play.bufferText(120, 40) > 0);
    assertEquals("its kills", 1, emu.ints("scriptArgs")[0]);
    assertEquals("of its enemies", 2, emu.ints("scriptArgs")[1]);
    emu.press(Emulator.KEY_5);
    play.enterLevel();
    assertEquals(1, emu.i("pendingChoice"));
    // Byte 5 of record 1 holds the best percent: 1 kill of 2 enemies is 50.
    byte[] record = (byte[]) emu.call("LevelLogic.loadRecord", 1);
    assertEquals("best percent of chapter 0", 50, record[5]);
  }

  @Test
  public void theLastChapterAsksThenShowsItsScoreTheEndingAndTheCredits() {
    play.boot().toMainMenu(false);
    // Item 35 is the last chapter of the chapter select. Here action 1 opens question menu 12
    // instead of the end screens.
    play.selectChapter(35);
    emu.call("LevelSpawner.triggerAction", 1);
    play.waitMenu(12);
    assertEquals("the question's background is plain: the chapter card is not behind it", 0, play.bufferText(0, 320));
    // Item 12 returns to play, so the test ends the level a second time and answers with 11.
    play.choose(12);
    emu.waitFor(() -> emu.i("currentScreen") == 7, 3000);
    emu.call("LevelSpawner.triggerAction", 1);
    play.waitMenu(12);
    play.choose(11);
    play.waitScreen(16, 1);
    emu.press(Emulator.KEY_5);
    play.waitScreen(17, 0);
    assertTrue("the ending's text is on the screen", play.bufferText(100, 80) > 0);
    emu.press(Emulator.KEY_5);
    // After the ending on screen 17, the credits follow on screen 10, sub 1.
    play.waitScreen(10, 1);
    assertEquals("the ending was seen", 2, emu.bytes("unlockFlags")[0]);
  }
}
