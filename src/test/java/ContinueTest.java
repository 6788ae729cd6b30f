/*
 * Drives the running game through the main menu. Without a save, bit 0 of the continue mask in
 * choiceSelections[0][2] is clear. After a new game is quit, the bit is set and continue is
 * preselected. A new game then asks for confirmation, and continuing returns to the journey at the
 * point in byte 3 of the record.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
  static int menuMask() throws Exception {
    return ((byte[][]) Game.get("choiceSelections"))[0][2];
  }

  @Test
  public void continueIsOfferedOnlyWithASaveAndResumesIt() throws Exception {
    Game.toMainMenu(false);
    assertEquals("no save: continue disabled", 0, menuMask() & 1);
    Game.newGame();
    Game.quitToMainMenu();
    assertEquals("save: continue enabled", 1, menuMask() & 1);
    assertEquals("and selected", 52, Game.selectedAction());
    Game.choose(33);
    Game.waitFor("curScreen", 1, 10);
    assertEquals("a new game asks first", "START A NEW TRIP? THE SAVED ONE IS LOST.", Game.get("currentText"));
    Game.press(Game.FIRE);
    Game.waitFor("curScreen", 0, 10);
    // The saved point is read before continuing; a negative byte is compared as 0.
    int point = Game.record()[3];
    Game.choose(52);
    // Fire is pressed every 300 ms, up to 40 times, to pass the screens before screen 14.
    for (int i = 0; i < 40 && Game.screen() != 14; i++) {
      Thread.sleep(300);
      Game.press(Game.FIRE);
    }
    Game.waitFor(14);
    assertEquals("resumed at the saved point", Math.max(point, 0), Game.get("storyPoint"));
  }
}
