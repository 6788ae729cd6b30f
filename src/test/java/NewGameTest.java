import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
  @Test
  public void newGameGoesThroughModeAndSetupIntoTheJourney() throws Exception {
    Game.toMainMenu(false);
    Game.choose(33);
    Game.waitFor("curScreen", 2, 10);
    assertEquals("description of the highlighted mode", "THE TRIP AS IT IS.", Game.get("currentText"));
    Game.press(Game.DOWN);
    assertEquals(47, Game.selectedAction());
    assertEquals("locked text", "THIS MODE IS LOCKED.", Game.get("currentText"));
    Game.press(Game.FIRE);
    assertEquals("a locked mode cannot be confirmed", 6, Game.screen());
    assertEquals(2, Game.get("curScreen"));
    Game.press(Game.UP);
    Game.press(Game.FIRE);
    Game.waitFor(9);
    Game.press(Game.FIRE);
    Game.press(Game.FIRE);
    Game.press(Game.DOWN);
    Game.press(Game.FIRE);
    Game.waitFor(12);
    Thread.sleep(500);
    Game.press(Game.FIRE);
    Game.waitFor(14);
    int[] stats = (int[]) Game.get("stats");
    assertEquals("mode", 1, ((int[]) Game.get("choices"))[12]);
    assertEquals("money of the first plan", 450, stats[12]);
    assertEquals("the first of April", 31 + 28 + 31, stats[10]);
  }
}
