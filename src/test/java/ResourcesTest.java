/*
 * Boots the game through the Play helper and reads the emulated program's state by name. It checks
 * the laid-out first menu and the loaded char map, sprite and font, then forward-only record reads
 * from pack /3, then string lookup in text bank 0. Each test gets a fresh Emulator, and tearDown
 * stops it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The boot scripts read the packs: text banks, char map, fonts and sprites reach the sound question. */
public class ResourcesTest {
  private final Emulator emu = new Emulator();
  private final Play play = new Play(emu);

  @After
  public void tearDown() {
    emu.stop();
  }

  @Test
  public void bootReachesTheSoundQuestionWithItsItemsLaidOut() {
    play.boot();
    assertArrayEquals(new int[] {0, -1, 15, 11, 12, 1, -1}, emu.ints("menuItems"));
    // Index 3 of menuItems holds 11, the id that the text test below reads as "Yes".
    assertEquals("cursor on the first answer", 3, emu.i("menuCursorPos"));
    assertNotNull("char map", emu.get("Draw.charIndex"));
    assertNotNull("menu sprite", ((Object[]) emu.get("spriteList"))[0]);
    assertNotNull("font", ((Object[]) emu.get("drawSets"))[0]);
    // the last text laid out (a soft key label) has a width in the font
    assertTrue("laid out text has a width", emu.ints("pageMaxHeights")[0] > 0);
  }

  @Test
  public void packRecordsAreReadForwardOnlyAndEmptyRecordsAreNull() {
    play.boot();
    emu.call("GameFlow.openResource", "/3");
    assertNull("record 0 of /3 is empty", emu.call("LevelLogic.readRecord", 0));
    assertNotNull(emu.call("LevelLogic.readRecord", 4));
    // Record 4 has been read, so record 1 now lies behind the read position; opening /3 again, two
    // lines down, makes it readable.
    assertNull("an earlier record needs the pack opened again", emu.call("LevelLogic.readRecord", 1));
    assertNotNull(emu.call("LevelLogic.readRecord", 49));
    assertNull("past the last record", emu.call("LevelLogic.readRecord", 50));
    emu.call("GameFlow.openResource", "/3");
    assertNotNull(emu.call("LevelLogic.readRecord", 1));
  }

  @Test
  public void textBanksSplitStringsAtTheirEndOffsets() {
    play.boot();
    // bank 0 holds the menu strings: 11 "Yes" and 12 "No"
    int yes = (Integer) emu.call("LevelLogic.getTextStart", 0, 11);
    // The length call takes the start found above; together they cut the string out of the bank's
    // bytes in cellTables[0].
    int length = (Integer) emu.call("LevelLogic.getTextLength", 0, 11, yes);
    assertEquals("Yes", new String((byte[]) ((Object[]) emu.get("cellTables"))[0], yes, length));
    // String id 5000 and bank 29 both give -1, the not-found answer.
    assertEquals(-1, emu.call("LevelLogic.getTextStart", 0, 5000));
    assertEquals(-1, emu.call("LevelLogic.getTextStart", 29, 0));
  }
}
