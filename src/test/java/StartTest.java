/*
 * Checks that Game.toMainMenu(false) leaves the game on its main menu, with sound disabled and no
 * music player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {
  @Test
  public void startReachesTheMainMenu() throws Exception {
    // The false argument is expected to leave soundEnabled false, as the fourth assertion checks.
    Game.toMainMenu(false);
    assertEquals("sub screen", 0, Game.get("curScreen"));
    assertEquals("menu built", 1, Game.get("menuState"));
    assertEquals("main menu slot", 0, Game.get("activeMenu"));
    assertFalse("sound left off by the default answer", (Boolean) Game.get("soundEnabled"));
    assertEquals("no music", null, Game.get("player"));
  }
}
