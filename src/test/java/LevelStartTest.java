/*
 * Starts chapters from a new game and from the chapter select. It checks the loading screen's text
 * and, once play begins, that the player stands on its start tile on a floor tile. It checks the
 * chapter index too.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** A chapter starts: its card, the loading screen, then play with the map, the player and the level's objects. */
public class LevelStartTest {
  private final Emulator emu = new Emulator();
  private final Play play = new Play(emu);

  @After
  public void tearDown() {
    emu.stop();
  }

  /**
   * pendingChoice is the 0-based chapter. Shifting a pixel position right by 4 gives its 16-pixel
   * tile, so x = 40 is tile 2, which must match byte 2 of the rule bytes. The tile's two low mask
   * bits must equal 1.
   */
  private void assertPlayerOnTheMap(int chapter) {
    assertEquals(chapter, emu.i("pendingChoice"));
    assertTrue("the player is drawn with the level's objects", emu.i("objectCount") > 3);
    int x = play.player("x");
    int y = play.player("y");
    byte[] header = emu.bytes("ruleBytes");
    assertEquals("at its start tile", header[2], x >> 4);
    assertEquals(header[3], y >> 4);
    short[][] grid = (short[][]) emu.get("maskGrid");
    assertEquals("on the floor", 1, grid[x >> 4][y >> 4] & 3);
  }

  @Test
  public void chapterSelectOpensChapterTwo() {
    play.boot().toMainMenu(false);
    // Item 32 is the second chapter of the select, so chapter index 1.
    play.selectChapter(32);
    assertPlayerOnTheMap(1);
  }

  @Test
  public void newGameStartsTheFirstChapterAfterItsCard() {
    play.boot().toMainMenu(false);
    play.choose(2);
    emu.waitFor(() -> emu.i("currentScreen") == 2, 8000);
    // Counts non-background pixels in the band y 14 to 74, then in y 100 to 250.
    assertTrue("the card's number and name stay on the loading screen", play.bufferText(14, 60) > 0);
    assertTrue("and its text", play.bufferText(100, 150) > 0);
    play.enterLevel();
    assertPlayerOnTheMap(0);
  }

  @Test
  public void everyChapterOfTheChapterSelectLoadsOneAfterAnother() {
    play.boot().toMainMenu(false);
    // Items 31 to 35 open chapters 0 to 4. Each round quits through the pause menu, so the next
    // selectChapter starts from the main menu.
    for (int chapter = 0; chapter < 5; chapter++) {
      play.selectChapter(31 + chapter);
      assertPlayerOnTheMap(chapter);
      emu.press(Emulator.SOFT_LEFT);
      play.waitMenu(1);
      play.quitToMainMenu();
    }
  }
}
