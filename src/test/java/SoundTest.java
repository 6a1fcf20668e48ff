/*
 * Drives the sound answer, the options toggle, the pause menu and the host's hide, show and pause,
 * then watches musicPlayer and the effect slots in Audio.players. musicState gives a player's
 * state, or -1 when there is none. Each waitFor polls its condition for up to 3000 ms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Music and effects follow the sound setting and stop when the host hides the game. */
public class SoundTest {
  private static final int STARTED = 400;  // javax.microedition.media.Player.STARTED
  private final Emulator emu = new Emulator();
  private final Play play = new Play(emu);

  @After
  public void tearDown() {
    emu.stop();
  }

  /**
   * -1 keeps the != STARTED waits true once the player has been released.
   */
  private int musicState() {
    Object player = emu.get("musicPlayer");
    return player == null ? -1 : ((javax.microedition.media.Player) player).getState();
  }

  @Test
  public void theMenuMusicStartsWithSoundOnAndTheOptionsToggleStopsIt() {
    play.boot().toMainMenu(true);
    emu.waitFor(() -> musicState() == STARTED, 3000);
    play.choose(4);
    play.waitMenu(7);
    Object[] effects = (Object[]) emu.get("Audio.players");
    // The click may take either effect slot, 1 or 2.
    assertNotNull("the choice clicked", effects[1] != null ? effects[1] : effects[2]);
    emu.press(Emulator.FIRE);
    emu.waitFor(() -> emu.b("soundMuted") && musicState() != STARTED, 3000);
  }

  @Test
  public void withSoundOffNoPlayerIsMade() throws InterruptedException {
    play.boot().toMainMenu(false);
    play.choose(4);
    play.waitMenu(7);
    emu.press(Emulator.DOWN);
    // Absence cannot be awaited, so a short sleep gives any player time to appear before the
    // checks.
    Thread.sleep(300);
    assertNull(emu.get("musicPlayer"));
    for (Object player : (Object[]) emu.get("Audio.players")) {
      assertNull(player);
    }
  }

  @Test
  public void hidingTheGameReleasesThePlayersAndShowingItBringsTheMusicBack() {
    play.boot().toMainMenu(true);
    emu.waitFor(() -> musicState() == STARTED, 3000);
    emu.hide();
    emu.waitFor(() -> emu.get("musicPlayer") == null, 3000);
    emu.show();
    emu.waitFor(() -> musicState() == STARTED, 3000);
    // Pausing from the host releases the music just as hiding does.
    emu.pause();
    emu.waitFor(() -> emu.get("musicPlayer") == null, 3000);
  }

  @Test
  public void soundTurnedOnInAMutedLevelPlaysItsMusicWhichThePauseMenuStopsAndResumeBrings() {
    play.boot().toMainMenu(false);
    play.choose(2);
    play.enterLevel();
    emu.press(Emulator.SOFT_LEFT);
    play.waitMenu(1);
    play.choose(67);
    // Item 67 turns sound on, and the selection then moves to 68.
    emu.waitFor(() -> play.selected() == 68 && musicState() == STARTED, 3000);
    // Header byte 14 of the level rules is added to 9; chapter 1 gives 9 in the next test, so its
    // byte is 0.
    assertEquals("chapter 1's music", 9 + emu.bytes("ruleBytes")[14], emu.i("lastSoundId"));
    play.choose(8);
    // Item 8 resumes play on screen 7, with its music started again.
    emu.waitFor(() -> emu.i("currentScreen") == 7 && musicState() == STARTED, 3000);
    emu.press(Emulator.SOFT_LEFT);
    play.waitMenu(1);
    emu.waitFor(() -> musicState() != STARTED, 3000);
    play.choose(8);
    emu.waitFor(() -> emu.i("currentScreen") == 7 && musicState() == STARTED, 3000);
  }

  @Test
  public void aLevelPlaysItsMusicAndItsEndTheResultJingle() {
    play.boot().toMainMenu(true);
    play.choose(2);
    play.enterLevel();
    assertEquals("chapter 1's music", 9, emu.i("lastSoundId"));
    emu.waitFor(() -> musicState() == STARTED, 3000);
    Object[] effects = (Object[]) emu.get("Audio.players");
    Object first = effects[1];
    Object second = effects[2];
    // Triggering action 1 ends the level on screen 15; the slots are then compared with the
    // players captured before it.
    emu.call("LevelSpawner.triggerAction", 1);
    play.waitScreen(15, 0);
    assertTrue("the jingle got a player of its own", effects[1] != first || effects[2] != second);
  }
}
