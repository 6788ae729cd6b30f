/*
 * Takes a new game through mode choice, setup and names into the journey, then checks name typing.
 * Test b runs after a, whose game is left on the trail until quitToMainMenu ends it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
  @BeforeClass
  public static void start() throws Exception {
    Game.toMainMenu(false);
  }

  @Test
  public void a_newGameGoesThroughModeAndSetupIntoTheJourney() throws Exception {
    Game.choose(33);
    Game.waitFor("curScreen", 2, 10);
    assertEquals("description of the highlighted mode", "THE TRIP AS IT IS.", Game.get("currentText"));
    Game.press(Game.DOWN);
    // The second mode, action 47, is locked: FIRE keeps the screen at 6 and curScreen at 2.
    assertEquals(47, Game.selectedAction());
    assertEquals("locked text", "THIS MODE IS LOCKED.", Game.get("currentText"));
    Game.press(Game.FIRE);
    assertEquals("a locked mode cannot be confirmed", 6, Game.screen());
    assertEquals(2, Game.get("curScreen"));
    Game.press(Game.UP);
    Game.press(Game.FIRE);
    Game.waitFor(9);
    Game.press(Game.FIRE);
    Game.press(Game.SOFT_LEFT);
    Game.press(Game.DOWN);
    Game.press(Game.FIRE);
    Game.waitFor(12);
    Thread.sleep(500);
    Game.press(Game.FIRE);
    Game.waitFor(14);
    int[] stats = (int[]) Game.get("stats");
    assertEquals("mode", 1, ((int[]) Game.get("choices"))[12]);
    assertEquals("money of the first plan", 450, stats[12]);
    // Days count from 0 on 1 January, so 1 April is 31 + 28 + 31 = 90.
    assertEquals("the first of April", 31 + 28 + 31, stats[10]);
  }

  @Test
  public void b_aMembersNameIsTypedOnTheKeypad() throws Exception {
    Game.quitToMainMenu();
    Game.newGameToTheNames(1);
    String second = ((String[]) Game.get("chosenNames"))[1];
    Game.press(Game.FIRE);
    assertEquals("typing", 2, Game.get("menuState"));
    // As on a phone keypad, three 5s give L, three 6s give O and one 2 gives A.
    for (int key : new int[]{'5', '5', '5', '6', '6', '6', '2'}) Game.hold(key, 60);
    assertEquals("the same key steps through its letters", "LOA", Game.get("playerName"));
    Game.press(Game.SOFT_RIGHT);
    Game.press(Game.FIRE);
    assertEquals("selecting again", 1, Game.get("menuState"));
    Game.press(Game.DOWN);
    Game.press(Game.FIRE);
    Game.press(Game.FIRE);
    assertEquals("an empty name keeps the old one", second, ((String[]) Game.get("chosenNames"))[1]);
    Game.press(Game.SOFT_LEFT);
    Game.press(Game.FIRE);
    Game.waitFor(12);
    // After SOFT_RIGHT and FIRE, the typed LOA was kept as LO.
    assertEquals("LO", ((String[]) Game.get("chosenNames"))[0]);
    byte[] saved = Game.record();
    // The record keeps the first name's length at byte 44 and its letters from byte 45.
    assertEquals("kept in the record", "LO", new String(saved, 45, saved[44]));
  }
}
