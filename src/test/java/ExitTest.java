/*
 * Answers yes to the main menu's exit question (up, then fire) and waits for screen -1.
 */
import org.junit.Test;

public class ExitTest {
  @Test
  public void exitAnsweredYesEndsTheMidlet() throws Exception {
    Game.toMainMenu(false);
    Game.choose(42);
    Game.waitFor("curScreen", 1, 10);
    Game.press(Game.UP);
    Game.press(Game.FIRE);
    Game.waitFor(-1);
  }
}
