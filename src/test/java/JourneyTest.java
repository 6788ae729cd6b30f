/*
 * Plays one journey with keys, from a new game to its ended trip, and then starts a hard-mode
 * game. The tests run in name order, with the b and c suffixes sorting between the numbers, and
 * each one continues from the state the one before left. Helpers wrap the repeated steps: reloaded
 * gets past a level load at a story point, travelUntil moves the party at the slowest pace until a
 * field reaches a value, dialog closes a text on curScreen 3, and pace moves the action bar's
 * cursor. Stats are read by index, with food at 1, day at 10 and money at 12, and the last tests
 * read the saved record's bytes at fixed offsets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One journey played with keys, step after step: each test goes on from where the one before left it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JourneyTest {
  @BeforeClass
  public static void newGame() throws Exception {
    Game.toMainMenu(false);
    Game.newGame();
  }

  static int stat(int i) throws Exception {
    return Game.ints("stats")[i];
  }

  /** Back on the trail after a level load: the loading screen waits for a key. */
  static void reloaded(int point) throws Exception {
    // Screen 13 is the loading screen and 14 the trail; the pause before FIRE gives the loading
    // screen time to take the key.
    Game.waitFor("storyPoint", point, 60);
    Game.waitFor(13);
    Thread.sleep(400);
    Game.press(Game.FIRE);
    Game.waitFor(14);
    Thread.sleep(300);
  }

  /** Sets the slowest pace on the trail bar, then travels on, closing the dialogs of trail events on the
   * way, until the int field holds the value. */
  static void travelUntil(String field, int value) throws Exception {
    Game.press(Game.LEFT);
    assertEquals("travelling", 3, Game.get("travelState"));
    // Polls up to 900 times, 100 ms apart; only dialogs whose battleType is 14 are closed on the
    // way.
    for (int i = 0; i < 900 && (Integer) Game.get(field) != value; i++) {
      if ((Integer) Game.get("curScreen") == 3 && (Integer) Game.get("battleType") == 14) Game.press(Game.FIRE);
      Thread.sleep(100);
    }
    assertEquals(field, value, Game.get(field));
  }

  @Test
  public void j1_travelPassesDaysAndUsesFood() throws Exception {
    int day = stat(10);
    int food = stat(1);
    int left = stat(5);
    Game.press(Game.LEFT);
    assertEquals("travelling", 3, Game.get("travelState"));
    assertEquals("pace 1", 1, stat(7));
    // statChange(10, 60) must give the day after the one read; at pace 1 that day also covers 10
    // units of distance.
    assertEquals("a day later", day + 1, Game.statChange(10, 60));
    Thread.sleep(500);
    assertTrue("food eaten", stat(1) < food);
    assertEquals("distance left", left - 10, stat(5));
  }

  @Test
  public void j2_aTrailEventShowsItsTextAndTheJourneyGoesOn() throws Exception {
    Game.waitFor("curScreen", 3, 10);
    assertEquals("SOMETHING HAPPENS.", Game.get("currentText"));
    Game.press(Game.FIRE);
    Game.waitFor("curScreen", 1, 5);
  }

  /** Waits for a dialog with the text and closes it. */
  static void dialog(String text) throws Exception {
    Game.waitFor("curScreen", 3, 5);
    assertEquals(text, Game.get("currentText"));
    Game.press(Game.FIRE);
    Game.waitFor("curScreen", 1, 5);
  }

  /** Takes the item that the bar's second entry offers, through its scene's dialog. */
  static void takeItem(String text) throws Exception {
    // The bar's second entry must offer action 28 before FIRE takes it.
    assertEquals("take item", 28, Game.selectedAction());
    Game.press(Game.FIRE);
    dialog(text);
  }

  /** Opens ITEMS from the bar's second entry; the list's first item is shown. */
  static void openItems() throws Exception {
    Game.press(Game.FIRE);
    Game.choose(81);
    Game.waitFor("curScreen", 18, 5);
  }

  @Test
  public void j2b_aRiverOffersAnItemOnTheBarThatIsTakenThroughItsScene() throws Exception {
    // activeMenu 9 is the river menu; RIGHT moves the bar to its second entry, and activeMenu 4
    // then shows the item.
    Game.waitFor("activeMenu", 9, 30);
    Game.press(Game.RIGHT);
    Game.waitFor("activeMenu", 4, 5);
    takeItem("YOU FIND A LETTER TO DELIVER.");
    openItems();
    assertEquals("LETTER", Game.get("currentText"));
    assertEquals("ACTIVE", Game.get("statusText"));
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor("curScreen", 1, 5);
    // LEFT puts the cursor back on the first entry, which j2c opens with FIRE to reach the river
    // menu.
    Game.press(Game.LEFT);
  }

  /** In the river menu: WAIT, its quote checked and paid (yes); returns the quoted days. */
  static int payToWait() throws Exception {
    Game.choose(85);
    Game.waitFor("curScreen", 3, 5);
    int days = Game.ints("choices")[26];
    assertEquals("WAIT " + days + " DAYS? IT COSTS 10.", Game.get("currentText"));
    // LEFT moves from no to yes (94) before FIRE pays.
    Game.press(Game.LEFT);
    assertEquals("yes", 94, Game.selectedAction());
    Game.press(Game.FIRE);
    return days;
  }

  @Test
  public void j2c_waitingAtTheRiverIsQuotedPaidAndTakesItsDays() throws Exception {
    int money = stat(12);
    int day = stat(10);
    Game.press(Game.FIRE);
    Game.waitFor("activeMenu", 9, 5);
    int days = payToWait();
    // A paid wait reloads the level at the same story point 0 before money and day are checked.
    reloaded(0);
    assertEquals("paid", money - 10, stat(12));
    assertEquals("its days passed", day + days, stat(10));
    Game.waitFor("activeMenu", 9, 10);
    // Moving the cursor away and back leaves it on the first entry, whose text j3 reads.
    Game.press(Game.RIGHT);
    Game.press(Game.LEFT);
  }

  @Test
  public void j3_aRiverIsFloatedAcrossWithItsOutcome() throws Exception {
    Thread.sleep(300);
    // choices[7] holds the depth in tenths and choices[6] the width, so depth 34 shows as DEPTH
    // 3.4; this river must be at least 30 deep, while j5's river, under 25, refuses floating.
    int depth = Game.ints("choices")[7];
    assertTrue("depth", depth >= 30);
    assertEquals("depth shown", "WIDTH " + Game.ints("choices")[6] + " DEPTH " + depth / 10 + "." + depth % 10,
        Game.get("currentText"));
    Game.press(Game.FIRE);
    Game.waitFor("activeMenu", 9, 5);
    int money = stat(12);
    Game.choose(86);
    Game.waitFor(20);
    // bgRows[9], read on the crossing screen 20, is the money that the crossing adds.
    int gain = Game.ints("bgRows")[9];
    Game.press(Game.FIRE);
    assertEquals("money after the crossing", money + gain, stat(12));
    reloaded(1);
  }

  /** Walks to the one in this scene slot of the town and talks with him. */
  static void talkTo(int slot, String text) throws Exception {
    Game.walkTo(slot);
    Game.press(Game.FIRE);
    Game.waitFor("curScreen", 11, 5);
    assertEquals(text, Game.get("currentText"));
    // A talk can take several FIRE presses before the town screen 17 comes back, so up to five are
    // sent.
    for (int i = 0; i < 5 && (Integer) Game.get("curScreen") != 17; i++) Game.press(Game.FIRE);
    Game.waitFor("curScreen", 17, 5);
  }

  @Test
  public void j4_theFortOffersTalkTheStoreAndTheWayOut() throws Exception {
    // Travels until level 2 is loaded, then passes its loading screen while storyPoint is still 1.
    travelUntil("loadedRoom", 2);
    reloaded(1);
    Game.waitFor("curScreen", 3, 5);
    assertEquals("WELCOME", Game.get("currentText"));
    Game.press(Game.FIRE);
    Game.waitFor("curScreen", 17, 5);

    talkTo(2, "A TRADER GREETS YOU.");
    talkTo(5, "A SOLDIER WAVES.");
    Game.walkTo(1);
    Game.press(Game.FIRE);
    Game.waitFor("curScreen", 3, 5);
    assertEquals("a thing to look at", "AN OLD WAGON WHEEL LIES HERE.", Game.get("currentText"));
    Game.press(Game.FIRE);
    Game.waitFor("curScreen", 17, 5);

    // Slot 7 opens the store (screen 10); slot 8, used below, is the way out.
    Game.walkTo(7);
    int money = stat(12);
    int food = stat(1);
    Game.press(Game.FIRE);
    Game.waitFor(10);
    Game.press(Game.FIRE);
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor(14);
    assertEquals("food bought", Math.min(300, food + 50), stat(1));
    // The payment is the food actually added times 20, divided by 100 in integers: 50 units cost
    // 50 × 20 / 100 = 10, and at the cap of 300 the check expects payment only for the units that
    // fitted.
    assertEquals("paid at 20 hundredths a unit", money - (stat(1) - food) * 20 / 100, stat(12));

    Game.walkTo(8);
    Game.press(Game.FIRE);
    Game.waitFor("activeMenu", 11, 5);
    assertEquals("LEAVE NOW?", Game.get("currentText"));
    Game.press(Game.LEFT);
    assertEquals("yes", 94, Game.selectedAction());
    Game.press(Game.FIRE);
    reloaded(2);
  }

  @Test
  public void j4b_theItemIsDeliveredAtItsPointAndTheItemsListPagesThroughBoth() throws Exception {
    // activeBar 4 comes at the letter's delivery point, where the delivery dialog opens.
    travelUntil("activeBar", 4);
    dialog("YOU DELIVER THE LETTER.");
    Game.press(Game.RIGHT);
    takeItem("YOU FIND LAMP OIL.");
    openItems();
    // The list starts with the active item; RIGHT pages on and wraps after the last item.
    assertEquals("the active one first", "LAMP OIL", Game.get("currentText"));
    Game.press(Game.RIGHT);
    assertEquals("LETTER", Game.get("currentText"));
    assertEquals("DONE", Game.get("statusText"));
    Game.press(Game.RIGHT);
    assertEquals("the list wraps", "LAMP OIL", Game.get("currentText"));
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor("curScreen", 1, 5);
    Game.press(Game.LEFT);
  }

  @Test
  public void j5_aShallowRiverRefusesFloatingAndIsCrossedByFerry() throws Exception {
    Thread.sleep(300);
    Game.press(Game.FIRE);
    Game.waitFor("activeMenu", 9, 5);
    // Under 25 deep, choice 86 (floating) is refused; choice 87 then takes the ferry on screen 24.
    assertTrue("shallow", Game.ints("choices")[7] < 25);
    Game.choose(86);
    dialog("TOO SHALLOW.");
    Game.press(Game.FIRE);
    Game.waitFor("activeMenu", 9, 5);
    Game.choose(87);
    Game.waitFor(24);
    int money = stat(12);
    int gain = Game.ints("bgRows")[9];
    Game.press(Game.FIRE);
    assertEquals(money + gain, stat(12));
    reloaded(3);
  }

  @Test
  public void j6_theActionBarOpensTheMapTheItemsAndRest() throws Exception {
    assertEquals("stop selected", 23, Game.selectedAction());
    Game.press(Game.FIRE);
    Game.choose(80);
    Game.waitFor("curScreen", 15, 5);
    int focus = (Integer) Game.get("focusSlot");
    Game.press(Game.LEFT);
    org.junit.Assert.assertNotEquals("another point", focus, Game.get("focusSlot"));
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor("curScreen", 1, 5);

    openItems();
    assertEquals("LAMP OIL", Game.get("currentText"));
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor("curScreen", 1, 5);

    Game.press(Game.RIGHT);
    assertEquals("rest", 22, Game.selectedAction());
    Game.press(Game.FIRE);
    int day = stat(10);
    Game.choose(88);
    // Resting sets travelState 2, and the test waits for it to return to 1 after the day passes.
    assertEquals("resting", 2, Game.get("travelState"));
    assertEquals("a day of rest", day + 1, Game.statChange(10, 10));
    Game.waitFor("travelState", 1, 10);
  }

  /** Moves the bar's cursor (26 25 24 23 22 from the left) to an action: a pace sets the party going, stop (23)
   * halts it, once the bar takes keys again (not while the HUD counts a change down). */
  static void pace(int action) throws Exception {
    // Entries run 26 25 24 23 22 from the left, so a current action higher than the target means
    // pressing RIGHT: going from 23 to 26 takes three LEFT presses. While choiceSelections[3][2]
    // is 0 the loop sleeps instead of pressing, and 200 turns bound it.
    for (int i = 0; i < 200 && Game.selectedAction() != action; i++) {
      if (((byte[][]) Game.get("choiceSelections"))[3][2] == 0) Thread.sleep(100);
      else Game.press(Game.selectedAction() > action ? Game.RIGHT : Game.LEFT);
    }
    assertEquals("bar", action, Game.selectedAction());
  }

  static int member() throws Exception {
    // Index of the member that the current dialog names, taken from choices[0] minus 8.
    return Game.ints("choices")[0] - 8;
  }

  static int[] summary() throws Exception {
    // Calls computeSummary, whose result holds the score at index 0 and the number of living
    // members at index 1.
    return (int[]) Game.call("computeSummary", RulesTest.NONE);
  }

  @Test
  public void j6b_theFirstLandmarkShowsItsName() throws Exception {
    pace(24);
    Game.waitFor("curScreen", 3, 30);
    assertEquals("YOU REACH LONE ROCK.", Game.get("currentText"));
    Game.press(Game.FIRE);
    reloaded(4);
  }

  @Test
  public void j6c_aMemberFallsSickAndThreeDaysOfRestBringHimBack() throws Exception {
    pace(24);
    Game.waitFor("curScreen", 3, 30);
    // party is the array object as read now, and the check after the rest reads health from this
    // same object.
    int[][] party = (int[][]) Game.get("balances");
    int member = member();
    assertEquals("sick", 3, party[member][1]);
    assertEquals(((String[]) Game.get("chosenNames"))[member] + " IS SICK.", Game.get("currentText"));
    Game.press(Game.FIRE);
    pace(22);
    Game.press(Game.FIRE);
    Game.choose(90);
    assertEquals("resting", 2, Game.get("travelState"));
    Game.waitFor("travelState", 1, 30);
    assertEquals("well again", 0, party[member][1]);
  }

  @Test
  public void j6d_aMemberDiesAndThePartyEatsLess() throws Exception {
    int score = summary()[0];
    pace(24);
    Game.waitFor("curScreen", 3, 30);
    assertEquals(((String[]) Game.get("chosenNames"))[member()] + " HAS DIED.", Game.get("currentText"));
    assertEquals("dead", 6, ((int[][]) Game.get("balances"))[member()][1]);
    assertEquals("the party", 4, stat(9));
    assertEquals("alive", 4, summary()[1]);
    assertTrue("a lower score", summary()[0] < score);
    int food = stat(1);
    Game.press(Game.FIRE);
    Game.statChange(10, 30);
    Thread.sleep(300);
    // At pace 24 a day costs one food per living member, so four members eat 4.
    assertEquals("a day's food for four at the slowest pace", food - 4, stat(1));
    Game.waitFor("curScreen", 3, 30);
    Game.press(Game.FIRE);
    reloaded(5);
  }

  @Test
  public void j7_thePauseMenuTogglesResumesAndQuitsBehindItsQuestion() throws Exception {
    boolean sound = (Boolean) Game.get("soundEnabled");
    boolean second = (Boolean) Game.get("debugMode");
    Game.press(Game.SOFT_LEFT);
    Game.waitFor("curScreen", 12, 5);
    Game.choose(120);
    assertEquals(!sound, Game.get("soundEnabled"));
    Game.choose(121);
    assertEquals(!second, Game.get("debugMode"));
    Game.choose(113);
    Game.waitFor("curScreen", 1, 5);

    Game.press(Game.SOFT_LEFT);
    Game.waitFor("curScreen", 12, 5);
    Game.choose(115);
    Game.waitFor("curScreen", 13, 5);
    assertEquals("no is preselected", 95, Game.selectedAction());
    Game.press(Game.FIRE);
    Game.waitFor("curScreen", 12, 5);
    Game.choose(115);
    Game.waitFor("curScreen", 13, 5);
    Game.press(Game.UP);
    Game.press(Game.FIRE);
    Game.waitFor(6);
  }

  @Test
  public void j8_continueResumesTheSavedJourney() throws Exception {
    byte[] saved = Game.record();
    assertEquals("saved at the start of the section after the second landmark", 5, saved[3]);
    // Stats are stored as big-endian ints from byte 192, four bytes each, so money, stat 12,
    // starts at 192 + 48 = 240.
    int money = ((saved[192 + 48] & 255) << 24) | ((saved[193 + 48] & 255) << 16) | ((saved[194 + 48] & 255) << 8)
        | (saved[195 + 48] & 255);
    Game.choose(52);
    reloaded(5);
    assertEquals("money", money, stat(12));
  }

  @Test
  public void j8b_thievesTakeFoodAndTheRouteChosenAtAForkIsTaken() throws Exception {
    int food = stat(1);
    pace(24);
    Game.waitFor("curScreen", 3, 30);
    int lost = Game.ints("choices")[3];
    assertTrue("a roll of 10 to 30", lost >= 10 && lost <= 30);
    assertEquals("THIEVES! YOU LOSE " + lost + " FOOD.", Game.get("currentText"));
    assertEquals("a day's food for four and the loss", food - 4 - lost, stat(1));
    Game.press(Game.FIRE);
    Game.waitFor("curScreen", 1, 5);
    Game.waitFor("curScreen", 3, 30);
    assertEquals("TWO ROADS LEAD ON.", Game.get("currentText"));
    Game.press(Game.DOWN);
    // Only the low byte of the selected action is compared; the second road is 138, and taking it
    // loads story point 7.
    assertEquals("the second road", 138, Game.selectedAction() & 255);
    Game.press(Game.FIRE);
    reloaded(7);
  }

  /** Types the cheat, then holds '#', which puts the party at point 34. */
  static void cheat() throws Exception {
    for (int key : new int[]{'1', '2', '3', '3', '2'}) Game.press(key);
    Game.hold('#', 300);
  }

  /** Closes the trip's summary; the ending follows. */
  static void summaryToTheEnd() throws Exception {
    Game.waitFor("curScreen", 16, 10);
    Thread.sleep(1000);
    Game.press(Game.FIRE);
    Game.waitFor(18);
  }

  @Test
  public void j9_theCheatLeadsToTheLastPointWhereTheEndScoresTheTrip() throws Exception {
    cheat();
    assertEquals(true, Game.get("cheatMode"));
    assertEquals(34, Game.get("storyPoint"));
    travelUntil("storyPoint", 35);
    reloaded(35);
    // visitedPoints[2] holds the last stage's points from 19 on, one bit each, so point 35 is bit
    // 35 - 19 = 16.
    assertEquals("point 35 marked visited in the last stage (from 19)", 1 << 16, Game.ints("visitedPoints")[2] & 1 << 16);
    travelUntil("curScreen", 16);
    summaryToTheEnd();
    assertTrue("score kept", ((int[]) Game.get("highScores"))[0] > 0);
    assertEquals(((String[]) Game.get("chosenNames"))[0], ((String[]) Game.get("highScoreNames"))[0]);
    Game.waitFor(19);
    Thread.sleep(500);
    Game.press(Game.SOFT_LEFT);
    Game.waitFor(26);
    Game.press(Game.FIRE);
    Game.waitFor(6);
    // Bit 0 of menuMask is the continue entry; it is polled for up to 5 s to clear after the trip
    // has ended.
    for (int i = 0; i < 50 && (ContinueTest.menuMask() & 1) != 0; i++) Thread.sleep(100);
    assertEquals("the ended trip is not offered to continue", 0, ContinueTest.menuMask() & 1);
    byte[] saved = Game.record();
    // The best score is stored big-endian at bytes 857 to 860.
    assertEquals("the best score kept in the record", ((int[]) Game.get("highScores"))[0],
        (saved[857] & 255) << 24 | (saved[858] & 255) << 16 | (saved[859] & 255) << 8 | (saved[860] & 255));
  }

  @Test
  public void j9b_inHardModeAPaidWaitLetsItsDaysPassAtTheRiver() throws Exception {
    Game.newGame(2);
    // Relies on j9's ended trip having unlocked HARD, mode 2.
    assertEquals("HARD, unlocked by the ended trip", 2, Game.ints("choices")[12]);
    int money = stat(12);
    travelUntil("activeMenu", 9);
    int day = stat(10);
    int days = payToWait();
    Thread.sleep(1000);
    // Unlike j2c, no level load follows the paid wait: a second later the game is still on the
    // trail at point 0.
    assertEquals("still on the trail", 14, Game.screen());
    assertEquals("at the first river", 0, Game.get("storyPoint"));
    assertEquals("paid", money - 10, stat(12));
    assertEquals("its days passed", day + days, stat(10));
  }
}
