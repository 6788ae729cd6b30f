/*
 * Calls the game's own rule methods by reflection while it waits in the main menu, writing to its
 * arrays and fields directly to set up each case and reading the results back. INT, INT2, INT3 and
 * NONE are the parameter types for those calls. The tests change shared state such as stats,
 * balances and the high scores, and the script and bar tests put back what they replaced.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the journey rests on, run on the game's own class while it waits in the main menu. */
public class RulesTest {
  static final Class<?>[] INT = {int.class};
  static final Class<?>[] INT2 = {int.class, int.class};
  static final Class<?>[] INT3 = {int.class, int.class, int.class};
  static final Class<?>[] NONE = {};

  @BeforeClass
  public static void start() throws Exception {
    Game.toMainMenu(false);
  }

  static int[] stats() throws Exception {
    return Game.ints("stats");
  }

  @Test
  public void adjustStatClampsAndMovesItsLinkedStats() throws Exception {
    int[] stats = stats();
    int[][] balances = (int[][]) Game.get("balances");
    stats[5] = 3;
    stats[6] = 10;
    stats[19] = 10;
    // Distance left of 3 minus 8 stops at 0, and stats[6] and stats[19] grow by the 3 actually
    // taken, not by 8.
    Game.call("adjustStat", INT3, 5, -8, 4);
    assertEquals("never below zero", 0, stats[5]);
    assertEquals("travelled by the clamped amount", 13, stats[6]);
    assertEquals(13, stats[19]);

    stats[1] = 290;
    stats[2] = 300;
    stats[17] = 0;
    // stats[2] is the food cap, so 290 + 50 stops at 300; the 10 taken afterwards is added to
    // stats[17].
    Game.call("adjustStat", INT3, 1, 50, 4);
    assertEquals("food capped at its maximum", 300, stats[1]);
    Game.call("adjustStat", INT3, 1, -10, 4);
    assertEquals(290, stats[1]);
    assertEquals("food eaten is tallied", 10, stats[17]);

    stats[3] = 250;
    balances[6][0] = 240;
    // Stat 0 changes balances[6][0], capped at stats[3], so 240 + 100 stops at 250.
    Game.call("adjustStat", INT3, 0, 100, 4);
    assertEquals("the second bar capped at stats[3]", 250, balances[6][0]);

    stats[20] = 0;
    Game.call("adjustStat", INT3, 10, 2, 4);
    assertEquals("days also counted in stats[20]", 2, stats[20]);
  }

  @Test
  public void datesFollowTheMonthTable() throws Exception {
    // Months and days count from 0: month 2, day 0 is day 31 + 28 = 59, and day 365 falls in the
    // next year's January.
    assertEquals("1 March", 59, Game.call("dayOfYear", INT2, 2, 0));
    assertEquals("March", 2, Game.call("getMonth", INT, 59));
    assertEquals("31 December", 11, Game.call("getMonth", INT, 364));
    assertEquals("next January", 0, Game.call("getMonth", INT, 365));
    Game.callEngine("openPackAt", new Class<?>[]{String.class, int.class}, "/EN", 2);
    // Day 400 = 365 + 31 + 4, which is the fifth of February in the second year.
    stats()[10] = 365 + 31 + 4;
    Game.ints("counters")[10] = 0;
    assertEquals("FEB 05, 1851", Game.call("formatDate", INT, 0));
  }

  @Test
  public void theSummaryScoresTheLivingMembers() throws Exception {
    int[][] balances = (int[][]) Game.get("balances");
    for (int m = 0; m < 5; m++) {
      balances[m][0] = 198;
      balances[m][1] = 0;
    }
    balances[4][1] = 6;
    stats()[1] = 300;
    stats()[12] = 450;
    Game.ints("choices")[1] = 1;
    int[] summary = (int[]) Game.call("computeSummary", NONE);
    // Member 4 is dead (state 6), so four count: (4 × 500 + 50 + 300 / 25 + 450 / 5) × 2 = (2000 +
    // 50 + 12 + 90) × 2 = 4304.
    assertArrayEquals("(4 x 500 + 50 + 300/25 + 450/5) x 2, four alive, health level 3",
        new int[]{(4 * 500 + 50 + 12 + 90) * 2, 4, 3}, summary);
  }

  @Test
  public void highScoresStayInOrder() throws Exception {
    Game.set("highScores", new int[]{500, 400, 300, 200, 100});
    Game.set("highScoreNames", new String[]{"A", "B", "C", "D", "E"});
    ((String[]) Game.get("chosenNames"))[0] = "NEW";
    Game.call("insertHighScore", INT, 400);
    // 400 enters below the existing 400 and pushes 100 off the end; 200 then ties the last entry
    // and stays out.
    assertArrayEquals("an equal score goes below", new int[]{500, 400, 400, 300, 200}, Game.ints("highScores"));
    assertArrayEquals(new String[]{"A", "B", "NEW", "C", "D"}, (String[]) Game.get("highScoreNames"));
    Game.call("insertHighScore", INT, 200);
    assertArrayEquals("too low to enter", new int[]{500, 400, 400, 300, 200}, Game.ints("highScores"));
  }

  @Test
  public void theSaveIsReadBackWhereItWasWritten() throws Exception {
    Game.set("storyPoint", 7);
    stats()[12] = 1234;
    ((int[][]) Game.get("balances"))[6][0] = 77;
    Game.ints("choices")[12] = 1;
    ((String[]) Game.get("chosenNames"))[2] = "CAT";
    StringBuilder dialog = new StringBuilder();
    for (int i = 0; i < 30; i++) dialog.append("HELLO");
    Game.set("dialogText", dialog.toString());
    Game.set("soundEnabled", true);
    Game.call("saveData", NONE);
    byte[] saved = Game.record();
    // The record is 932 bytes, with money at byte 240 as a big-endian int; a 150-character dialog
    // text, past 127, must still come back whole after the reset below.
    assertEquals(932, saved.length);
    assertEquals("point", 7, saved[3]);
    assertEquals("money at 192 + 4 x 12", 1234,
        (saved[240] & 255) << 24 | (saved[241] & 255) << 16 | (saved[242] & 255) << 8 | (saved[243] & 255));
    assertEquals("sound", 1, saved[1]);

    Game.set("storyPoint", 0);
    stats()[12] = 0;
    ((int[][]) Game.get("balances"))[6][0] = 0;
    Game.ints("choices")[12] = 0;
    Game.set("dialogText", "");
    Game.set("soundEnabled", false);
    Game.call("loadData", NONE);
    assertEquals(7, Game.get("storyPoint"));
    assertEquals(1234, stats()[12]);
    assertEquals(77, ((int[][]) Game.get("balances"))[6][0]);
    assertEquals(1, Game.ints("choices")[12]);
    assertEquals("CAT", ((String[]) Game.get("chosenNames"))[2]);
    assertEquals("a dialog past 127 bytes", dialog.toString(), Game.get("dialogText"));
    assertEquals(true, Game.get("soundEnabled"));
  }

  @Test
  public void theScriptInterpreterRunsBlocksUntilAFailedTest() throws Exception {
    short[][][][] scripts = (short[][][][]) Game.get("eventScripts");
    short[][][] old = scripts[33];
    // Step 1 has two blocks and step 2 has one. In the first block, a test that fails after
    // stats[12] is set skips the rest of that block, yet the second block still runs. The script
    // stays current (eventSubtype 33) until executeScript runs step 2 and ends it.
    scripts[33] = new short[][][]{
        {{0, 18, 12, 500, 5, 12, 400, 18, 9, 7}, {0, 17, 30, 42}},
        {{0, 18, 13, 1}}};
    Game.set("firstEntity", -1);
    stats()[9] = 5;
    Game.call("runScript", INT2, 33, 1);
    assertEquals("set", 500, stats()[12]);
    assertEquals("skipped after the failed test", 5, stats()[9]);
    assertEquals("the next block still runs", 42, Game.ints("choices")[30]);
    assertEquals("running", 33, Game.get("eventSubtype"));
    Game.call("executeScript", INT, 7);
    assertEquals("step 2", 1, stats()[13]);
    assertEquals("ended after its last step", -1, Game.get("eventSubtype"));

    // Op 32 at the end of a step runs the next step at once; in a script's only step there is no
    // next step, and the script ends anyway.
    scripts[33] = new short[][][]{{{0, 18, 13, 2, 32}}, {{0, 18, 9, 7}}};
    Game.call("runScript", INT2, 33, 1);
    assertEquals("op 32 ran the next step at once", 7, stats()[9]);
    assertEquals("which was the last", -1, Game.get("eventSubtype"));
    scripts[33] = new short[][][]{{{0, 18, 13, 3, 32}}};
    Game.call("runScript", INT2, 33, 1);
    assertEquals("op 32 in the last step has none to run", 3, stats()[13]);
    assertEquals(-1, Game.get("eventSubtype"));
    scripts[33] = old;
  }

  /** Adds an actor of this depth as a level's record does: a 19-byte record read by the Entity constructor. */
  static void addActor(int depth) throws Exception {
    // Byte 14 of the record is the depth. With dataPos 0 the constructor reads from the start of
    // the record and links the new actor into the list itself.
    byte[] record = new byte[19];
    record[0] = -1;
    record[14] = (byte) depth;
    record[17] = record[18] = -1;
    Game.set("dataPos", 0);
    java.lang.reflect.Constructor<?> entity =
        Game.get("entities").getClass().getComponentType().getDeclaredConstructor(byte[].class);
    entity.setAccessible(true);
    entity.newInstance((Object) record);
  }

  /** The depths along the actor list, from its head. */
  static int[] depths() throws Exception {
    Object[] entities = (Object[]) Game.get("entities");
    int[] depths = new int[(Integer) Game.get("entityCount")];
    int n = 0;
    // Follows the next links from firstEntity, stopping at -1 or after entityCount actors.
    for (int i = (Integer) Game.get("firstEntity"); i != -1 && n < depths.length;
        i = (Integer) Game.field(entities[i], "next")) {
      depths[n++] = (Integer) Game.field(entities[i], "depth");
    }
    return java.util.Arrays.copyOf(depths, n);
  }

  @Test
  public void theActorListStaysSortedByDepth() throws Exception {
    Game.call("clearSpriteQueue", NONE);
    for (int depth : new int[]{5, 9, 7, 3}) addActor(depth);
    assertArrayEquals("one between two, then one before the head", new int[]{3, 5, 7, 9}, depths());
    Game.call("backupSpriteQueue", NONE);
    for (int depth : new int[]{1, 2, 4}) addActor(depth);
    // Actors added after backupSpriteQueue are gone after restoreSpriteQueue, and the next actor
    // is appended after the restored tail, 9.
    Game.call("restoreSpriteQueue", NONE);
    addActor(12);
    assertArrayEquals("the parked list goes on from its own tail", new int[]{3, 5, 7, 9, 12}, depths());
    Game.call("clearSpriteQueue", NONE);
    Game.set("firstEntity", -1);
  }

  @Test
  public void aBarThatDoesNotWrapKeepsItsOnlyEnabledRow() throws Exception {
    byte[] bar = ((byte[][]) Game.get("choiceSelections"))[4];
    byte[] old = bar.clone();
    bar[1] = 0;
    bar[2] = 1;
    boolean[] pressed = (boolean[]) Game.engine("pressed");
    // Key 4 is held under keyLock while moveChoice runs and released in finally, so it never stays
    // pressed.
    synchronized (Game.engine("keyLock")) {
      pressed[4] = true;
      try {
        assertEquals("right: no other row to go to", false, Game.call("moveChoice", INT, 4));
      } finally {
        pressed[4] = false;
      }
    }
    assertEquals(0, bar[1]);
    System.arraycopy(old, 0, bar, 0, old.length);
  }

  @Test
  public void aPriceShowsTwoDigitsOfHundredths() throws Exception {
    Game.set("frameTable", new int[][]{{0, 1205, 0, 0}});
    Game.set("currentLevel", 0);
    Game.set("currentText", "%PRICE %m");
    // 1205 hundredths print as 12.05, with the 5 padded to two digits.
    Game.call("formatText", NONE);
    assertEquals("PRICE 12.05", Game.get("currentText"));
  }

  @Test
  public void rectanglesOverlapUpToTouchingEdges() throws Exception {
    Class<?>[] rects = {int[].class, int[].class};
    int[] box = {10, 10, 10, 10, 0, 0};
    // The box spans 10 to 20 each way: a rectangle starting at 20, 20 touches its corner and
    // counts, one starting at x 21 does not, and one ending at y 4 lies above it.
    assertEquals("touching", true, Game.call("rectsOverlap", rects, new int[]{20, 20, 5, 5, 0, 0}, box));
    assertEquals("apart", false, Game.call("rectsOverlap", rects, new int[]{21, 10, 5, 5, 0, 0}, box));
    assertEquals("above", false, Game.call("rectsOverlap", rects, new int[]{10, 0, 5, 4, 0, 0}, box));
  }

  @Test
  public void theAimDirectionTurnsWithYPointingDown() throws Exception {
    // A full turn is 256 steps and y grows downward, so (10, 10) gives 32, an eighth of a turn.
    assertEquals("right", 0, Game.callEngine("direction", INT2, 10, 0));
    assertEquals("down right", 32, Game.callEngine("direction", INT2, 10, 10));
    assertEquals("down", 64, Game.callEngine("direction", INT2, 0, 10));
    assertEquals("left", 128, Game.callEngine("direction", INT2, -10, 0));
    assertEquals("up", 192, Game.callEngine("direction", INT2, 0, -10));
  }
}
