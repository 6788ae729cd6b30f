/*
 * Starts a new game and uses JourneyTest's cheat and helpers to reach point 35. It then travels at
 * pace 26, the hardest, until the oxen's energy in balances[6][0] runs out and the trip ends, and
 * the trip's summary leads to screen 19.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game that travels the last section at the hardest pace, whose hardship wears out the oxen. */
public class LostTripTest {
  @Test
  public void anEmptyEnergyBarLosesTheTripAndLeadsToTheEnd() throws Exception {
    Game.toMainMenu(false);
    Game.newGame();
    JourneyTest.cheat();
    JourneyTest.pace(24);
    Game.waitFor("curScreen", 3, 60);
    Game.press(Game.FIRE);
    JourneyTest.reloaded(35);
    JourneyTest.pace(26);
    Game.waitFor("curScreen", 3, 60);
    assertEquals("THE HARD PACE WEARS OUT THE OXEN.", Game.get("currentText"));
    assertTrue("no energy left", ((int[][]) Game.get("balances"))[6][0] <= 0);
    Game.press(Game.FIRE);
    for (int i = 0; i < 300 && !"THE TRIP IS OVER.".equals(Game.get("currentText")); i++) Thread.sleep(100);
    assertEquals("THE TRIP IS OVER.", Game.get("currentText"));
    Game.press(Game.FIRE);
    JourneyTest.summaryToTheEnd();
    Game.waitFor(19);
  }
}
