/*
 * Checks main menu entries that lead back to the menu, screen 6; toMainMenu(true) starts the class
 * with sound on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's entries that come back to it; each test starts and ends on the main menu. */
public class MainMenuTest {
  @BeforeClass
  public static void startWithSound() throws Exception {
    Game.toMainMenu(true);
  }

  @Test
  public void soundOnPlaysTheMenuMusic() throws Exception {
    assertTrue((Boolean) Game.get("soundEnabled"));
    assertEquals("menu theme", 0, Game.get("currentSound"));
    Object player = Game.get("player");
    assertEquals("playing", 0, player.getClass().getMethod("getState").invoke(player));
  }

  @Test
  public void optionsToggleAndAreSavedOnLeaving() throws Exception {
    boolean second = (Boolean) Game.get("debugMode");
    // Choice 36 opens options (curScreen 4), where choice 16 toggles sound and choice 17 toggles
    // debugMode.
    Game.choose(36);
    Game.waitFor("curScreen", 4, 10);
    Game.choose(16);
    Game.choose(17);
    assertEquals(false, Game.get("soundEnabled"));
    assertEquals(!second, Game.get("debugMode"));
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor("curScreen", 0, 10);
    byte[] saved = Game.record();
    // In the saved record, sound is byte 1 and the second toggle is byte 928.
    assertEquals("sound in OT", 0, saved[1]);
    assertEquals("second toggle in OT", second ? 0 : 1, saved[928]);
    Game.choose(36);
    Game.waitFor("curScreen", 4, 10);
    // Sound is turned back on and saved, so the class leaves it on as it found it.
    Game.choose(16);
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor("curScreen", 0, 10);
    assertEquals("sound in OT", 1, Game.record()[1]);
  }

  @Test
  public void helpPagesTurnAndGoBack() throws Exception {
    Game.choose(37);
    Game.waitFor(7);
    assertEquals("page 1", 0, Game.get("currentLevel"));
    // cursorMax holds the page count; RIGHT on the last page wraps to the first.
    assertEquals("pages", 2, Game.get("cursorMax"));
    Game.press(Game.RIGHT);
    assertEquals("page 2/2", 1, Game.get("currentLevel"));
    Game.press(Game.RIGHT);
    assertEquals("wraps to page 1", 0, Game.get("currentLevel"));
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor(6);
  }

  @Test
  public void highScoresShowAndGoBack() throws Exception {
    Game.choose(40);
    Game.waitFor(8);
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor(6);
  }

  @Test
  public void moreGamesOpensTheDialogAndReturnsThroughLoading() throws Exception {
    Game.choose(34);
    Game.waitFor(26);
    Game.press(Game.FIRE);
    // FIRE in the dialog goes through loading screen 4 back to the main menu and leaves active
    // false.
    assertEquals("loading", 4, Game.screen());
    Game.waitFor(6);
    assertEquals("platform flag cleared", false, Game.get("active"));
  }

  @Test
  public void exitAnsweredNoStaysInTheMenu() throws Exception {
    Game.choose(42);
    Game.waitFor("curScreen", 1, 10);
    // Choice 42 asks to exit, with no (7) preselected.
    assertEquals("no is preselected", 7, Game.selectedAction());
    Game.press(Game.FIRE);
    Game.waitFor("curScreen", 0, 10);
    assertEquals(6, Game.screen());
  }
}
