import static org.junit.Assert.fail;

import java.util.Arrays;

/** Drives the game from its start through the menus, as a player does, on one Emulator. */
class Play {
  final Emulator emu;

  Play(Emulator emu) {
    this.emu = emu;
  }

  /** Starts the MIDlet and waits for the boot to ask "enable sound?" (menu 5). */
  Play boot() {
    emu.start();
    waitMenu(5);
    return this;
  }

  /** Waits until menu `id` is open and takes keys. */
  void waitMenu(int id) {
    emu.waitFor(() -> emu.i("currentScreen") == 4 && emu.i("menuState") == id && emu.i("menuPhase") == 1, 8000);
  }

  void waitScreen(int screen, int sub) {
    emu.waitFor(() -> emu.i("currentScreen") == screen && emu.i("subScreen") == sub, 8000);
  }

  /** Answers the sound question, waits for the title and presses 5: the main menu opens. */
  Play toMainMenu(boolean sound) {
    choose(sound ? 11 : 12);
    waitScreen(3, 1);
    emu.press(Emulator.KEY_5);
    waitMenu(0);
    return this;
  }

  /** The player's position in pixels on `axis` ("x" or "y"). */
  int player(String axis) {
    return (Integer) Emulator.field(Emulator.field(emu.get("playerUnit"), "sprite"), axis) >> 14;
  }

  /** How many pixels of the band y .. y + h of the back buffer (the picture that screens 2, 16 and 17 show) are not its dark background. */
  long bufferText(int y, int h) {
    return Arrays.stream(Emulator.pixels(emu.get("GameFlow.screenBuffer"), 0, y, 240, h)).filter(c -> c != 0x340A04).count();
  }

  /** The text id under the menu cursor. */
  int selected() {
    return emu.ints("menuItems")[emu.i("menuCursorPos")];
  }

  /** Moves the cursor down to the item with text id `item` and picks it with 5. */
  void choose(int item) {
    for (int n = 0; selected() != item; n++) {
      if (n > 20) {
        fail("menu " + emu.i("menuState") + " has no item " + item);
      }
      int pos = emu.i("menuCursorPos");
      emu.press(Emulator.DOWN);
      emu.waitFor(() -> emu.i("menuCursorPos") != pos, 3000);
    }
    emu.press(Emulator.FIRE);
  }

  /** From the pause menu, picks Main menu and answers Yes: the main menu opens. */
  void quitToMainMenu() {
    choose(9);
    waitMenu(4);
    choose(11);
    waitMenu(0);
  }

  /** From the main menu, picks chapter item `item` (31 to 35) of the chapter select and enters it. */
  void selectChapter(int item) {
    choose(30);
    waitMenu(9);
    choose(item);
    enterLevel();
  }

  /** Waits for the level to load ("press 5" blinks on screen 2), presses 5 and waits for play (screen 7). */
  void enterLevel() {
    emu.waitFor(() -> emu.i("currentScreen") == 2 && emu.b("cursorVisible"), 15000);
    emu.press(Emulator.KEY_5);
    emu.waitFor(() -> emu.i("currentScreen") == 7, 8000);
  }
}
