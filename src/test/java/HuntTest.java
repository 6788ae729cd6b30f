/*
 * Plays one hunt through simulated keys and checks it by reading the game's fields by name. The
 * tests run in name order on the one game started in newGame, and each goes on from where the last
 * stopped: h1 enters the hunt, h2 aims and shoots, h3 pauses, and h4 reaches the goal and returns
 * to the trail. While the hunt runs, gameState is 15; state 16 shows a hint in currentText that
 * FIRE closes again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One hunt played with keys from the journey: each test goes on from where the one before left it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HuntTest {
  @BeforeClass
  public static void newGame() throws Exception {
    Game.toMainMenu(false);
    Game.newGame();
  }

  /**
   * Each row is an animal and column 1 is its state, read here as 3 grazing, 6 caught, and 7 a
   * state the catch loop waits out.
   */
  static int[][] animals() throws Exception {
    return (int[][]) Game.get("animalStates");
  }

  static int[] aim() throws Exception {
    return Game.ints("focusPoint");
  }

  static int huntState() throws Exception {
    return (Integer) Game.get("gameState");
  }

  /** Steers the aim with the arrow keys until it is over the animal (cursorHint 2, or 4 once it is caught). */
  static void aimAt(int animal) throws Exception {
    for (int i = 0; i < 30 && (Integer) Game.get("chaseIndex") != animal; i++) {
      int[] body = ((int[][]) Game.get("diagScores"))[animal];
      // Offset from the aim's centre to the body's centre, both read as x, y, width, height: body
      // {100, 50, 20, 10} against aim {80, 40, 10, 10} gives 110 - 85 = 25, so RIGHT is held.
      int dx = body[0] + body[2] / 2 - aim()[0] - aim()[2] / 2;
      int dy = body[1] + body[3] / 2 - aim()[1] - aim()[3] / 2;
      // Offsets up to 6 count as on target, so the aim does not swing back and forth across a
      // small gap.
      if (Math.abs(dx) > 6) Game.hold(dx > 0 ? Game.RIGHT : Game.LEFT, 40);
      if (Math.abs(dy) > 6) Game.hold(dy > 0 ? Game.DOWN : Game.UP, 40);
      Thread.sleep(60);
    }
  }

  /** Shoots animals and carries the caught ones off until the count grows by one. */
  static void catchOne() throws Exception {
    int collected = (Integer) Game.get("collected");
    for (int round = 0; round < 200 && (Integer) Game.get("collected") == collected && huntState() == 15; round++) {
      int target = -1;
      // The last caught animal (state 6) wins over all others; without one, the first animal in
      // states 1 to 5 is taken.
      for (int a = 0; a < 5; a++) {
        if (animals()[a][1] == 6) target = a;
        else if (target < 0 && animals()[a][1] >= 1 && animals()[a][1] <= 5) target = a;
      }
      if (target < 0) {
        Thread.sleep(200);
        continue;
      }
      aimAt(target);
      // Fires only if aimAt reached the animal; otherwise the next round tries again.
      if ((Integer) Game.get("chaseIndex") == target) Game.press(Game.FIRE);
      for (int i = 0; i < 40 && animals()[target][1] == 7; i++) Thread.sleep(100);
    }
  }

  @Test
  public void h1_theHuntStartsFromTheJourneyWithItsInstructions() throws Exception {
    Game.press(Game.FIRE);
    Game.choose(83);
    Game.waitFor(22);
    Game.waitFor("phase", 7, 10);
    Game.press(Game.FIRE);
    Game.waitFor("phase", 8, 5);
    assertEquals("instructions", 14, huntState());
    Game.press(Game.FIRE);
    Game.waitFor("gameState", 16, 5);
    Thread.sleep(800);
    assertEquals("AIM WITH THE KEYS", Game.get("currentText"));
    Game.press(Game.FIRE);
    Game.waitFor("gameState", 15, 5);
    assertEquals("an animal grazing", 3, animals()[0][1]);
  }

  @Test
  public void h2_theAimMovesAlsoDiagonallyAndAShotCatches() throws Exception {
    int x = aim()[0];
    int y = aim()[1];
    Game.press('1');
    assertTrue("up and left", aim()[0] < x && aim()[1] < y);
    x = aim()[0];
    Game.press('3');
    assertTrue("up and right", aim()[0] > x);

    aimAt(0);
    Game.waitFor("gameState", 16, 5);
    Thread.sleep(800);
    assertEquals("FIRE TO SHOOT", Game.get("currentText"));
    Game.press(Game.FIRE);
    Game.waitFor("gameState", 15, 5);
    Game.press(Game.FIRE);
    Game.waitFor("gameState", 16, 5);
    Thread.sleep(800);
    assertEquals("shots", 1, Game.ints("bgRows")[0]);
    assertEquals("hits", 1, Game.ints("bgRows")[1]);
    assertEquals("caught", 6, animals()[0][1]);
    assertEquals("WALK TO THE CATCH", Game.get("currentText"));
    Game.press(Game.FIRE);
    Game.waitFor("gameState", 15, 5);
    // Animal 0 is now caught, so catchOne picks it first, and carrying it off brings collected to
    // 1.
    catchOne();
    assertEquals("carried off", 1, Game.get("collected"));
  }

  @Test
  public void h3_aPauseKeepsTheTimeLeft() throws Exception {
    long left = (Long) Game.get("lastUpdate");
    Game.press(Game.SOFT_LEFT);
    Game.waitFor("gameState", 29, 5);
    Thread.sleep(2000);
    Game.choose(113);
    Game.waitFor("gameState", 15, 5);
    // Two seconds pass in the pause state 29, yet lastUpdate may drop by less than one second.
    assertTrue("at most a second of play counted", left - (Long) Game.get("lastUpdate") < 1000);
  }

  @Test
  public void h4_theResultsAddTheFoodAndTheJourneyGoesOn() throws Exception {
    int food = Game.ints("stats")[1];
    while ((Integer) Game.get("collected") < (Integer) Game.get("goal") && huntState() == 15) catchOne();
    Game.waitFor("gameState", 17, 10);
    assertEquals("great", 2, Game.ints("choices")[13]);
    Thread.sleep(500);
    Game.press(Game.FIRE);
    Game.waitFor(13);
    // Both sides are capped at 300, so the check holds whether or not the game caps food: food 250
    // gives 300 either way.
    assertEquals("the goal's food", Math.min(300, food + 100), Math.min(300, Game.ints("stats")[1]));
    Thread.sleep(500);
    Game.press(Game.FIRE);
    Game.waitFor(14);
  }
}
