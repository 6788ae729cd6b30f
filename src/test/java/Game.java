import java.lang.reflect.Field;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Runs the MIDlet in MicroEmulator's headless host in this JVM and drives it with keys. */
final class Game {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  private static Class<?> screen;

  static void start() throws Exception {
    // The device is sized 128 by 160 to match DeviceInfo.
    org.microemu.app.Headless.main(new String[]{"--logCallLocation", "false", "--propertiesjad", "GloftOTGR.jad",
        "--resizableDevice", "128", "160", "GloftOTGR"});
    for (int i = 0; i < 100 && screen == null; i++) {
      Thread.sleep(50);
      Object midlet = MIDletBridge.getCurrentMIDlet();
      // The MIDlet's classes live in its own loader, so GameScreen is loaded through that loader
      // to reach the running copy. The wait lasts up to 5 s.
      if (midlet != null) screen = Class.forName("GameScreen", true, midlet.getClass().getClassLoader());
    }
  }

  /** The game's own field, as the running MIDlet sees it (the few instance fields on its one screen). */
  static Object get(String name) throws Exception {
    Field f = screen.getDeclaredField(name);
    f.setAccessible(true);
    // Instance fields are read from GloftOTGR.view.
    if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) return f.get(null);
    Field view = screen.getClassLoader().loadClass("GloftOTGR").getDeclaredField("view");
    view.setAccessible(true);
    return f.get(view.get(null));
  }

  static void set(String name, Object value) throws Exception {
    Field f = screen.getDeclaredField(name);
    f.setAccessible(true);
    // Works only for static fields.
    f.set(null, value);
  }

  /** Calls one of the game's own static methods. */
  static Object call(String name, Class<?>[] types, Object... args) throws Exception {
    java.lang.reflect.Method m = screen.getDeclaredMethod(name, types);
    m.setAccessible(true);
    return m.invoke(null, args);
  }

  /** Calls one of the engine's static methods, as the running MIDlet sees it. */
  static Object callEngine(String name, Class<?>[] types, Object... args) throws Exception {
    java.lang.reflect.Method m = screen.getClassLoader().loadClass("GameCanvas").getDeclaredMethod(name, types);
    m.setAccessible(true);
    return m.invoke(null, args);
  }

  /** One of the engine's static fields, as the running MIDlet sees it. */
  static Object engine(String name) throws Exception {
    Field f = screen.getClassLoader().loadClass("GameCanvas").getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  static int screen() throws Exception {
    // The screen number is read from the field battleType.
    return (Integer) get("battleType");
  }

  static void press(int code) throws Exception {
    // A 150 ms hold spans several 50 ms frames, so the press is seen.
    hold(code, 150);
  }

  static void hold(int code, int ms) throws Exception {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(code);
    Thread.sleep(ms);
    display.keyReleased(code);
    // The 100 ms gap lets the release register before the next key.
    Thread.sleep(100);
  }

  static int[] ints(String name) throws Exception {
    return (int[]) get(name);
  }

  /** Waits up to the given seconds for an int field of the game to hold the value. */
  static void waitFor(String name, int wanted, int seconds) throws Exception {
    // 20 polls of 50 ms each per second.
    for (int i = 0; i < seconds * 20 && (Integer) get(name) != wanted; i++) Thread.sleep(50);
    org.junit.Assert.assertEquals(name, wanted, get(name));
  }

  /** Waits up to the given seconds for stats[index] to leave the value it has now; returns the new one. */
  static int statChange(int index, int seconds) throws Exception {
    int old = ints("stats")[index];
    for (int i = 0; i < seconds * 20 && ints("stats")[index] == old; i++) Thread.sleep(50);
    org.junit.Assert.assertNotEquals("stats[" + index + "]", old, ints("stats")[index]);
    return ints("stats")[index];
  }

  /** A field of one of the game's entities. */
  static Object field(Object entity, String name) throws Exception {
    Field f = entity.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(entity);
  }

  /** The x of an entity's position, in pixels. */
  static int x(Object entity) throws Exception {
    // The shift drops the 8 fraction bits.
    return ((int[][]) field(entity, "positions"))[0][0] >> 8;
  }

  /** The entity in the given scene slot (0 = the leader in a town). */
  static Object sceneEntity(int slot) throws Exception {
    return ((Object[]) get("entities"))[((byte[]) get("sceneSlots"))[slot]];
  }

  /** Walks the town's leader with the arrow keys to the x of the entity in this scene slot. */
  static void walkTo(int slot) throws Exception {
    int target = x(sceneEntity(slot));
    // Stops within 8 pixels, after at most 40 steps of 60 ms.
    for (int i = 0; i < 40 && Math.abs(x(sceneEntity(0)) - target) > 8; i++) {
      hold(x(sceneEntity(0)) < target ? RIGHT : LEFT, 60);
    }
  }

  /** Waits up to ten seconds for the screen; fails with the screen reached instead. */
  static void waitFor(int wanted) throws Exception {
    // 200 polls of 50 ms each give 10 s.
    for (int i = 0; i < 200 && screen() != wanted; i++) Thread.sleep(50);
    org.junit.Assert.assertEquals("screen", wanted, screen());
  }

  /** From the start to the main menu: the sound question answered (up first = yes), then a key at the title. */
  static void toMainMenu(boolean soundOn) throws Exception {
    start();
    waitFor(3);
    Thread.sleep(200);
    if (soundOn) press(UP);
    press(FIRE);
    waitFor(5);
    press(FIRE);
    waitFor(6);
    Thread.sleep(300);
  }

  /** A new game from the main menu with the preset mode, plan and month, into the journey. */
  static void newGame() throws Exception {
    newGame(1);
  }

  /** A new game in the mode of this row (1 the preset NORMAL, 2 HARD), with the preset plan and month. */
  static void newGame(int mode) throws Exception {
    newGameToTheNames(mode);
    press(SOFT_LEFT);
    press(FIRE);
    waitFor(12);
    Thread.sleep(500);
    press(FIRE);
    waitFor(14);
  }

  /** From the main menu (past the question that a saved trip asks) through the mode and the money plan to
   * the party's names. */
  static void newGameToTheNames(int mode) throws Exception {
    choose(33);
    Thread.sleep(300);
    // Screen 1 is the question that appears only with a save. Up then fire answers yes.
    if ((Integer) get("curScreen") == 1) {
      press(UP);
      press(FIRE);
    }
    waitFor("curScreen", 2, 10);
    // Moves mode - 1 rows down from the first.
    for (int row = 1; row < mode; row++) press(DOWN);
    press(FIRE);
    waitFor(9);
    press(FIRE);
  }

  /** From the trail through the pause menu and its question back to the main menu. */
  static void quitToMainMenu() throws Exception {
    press(SOFT_LEFT);
    waitFor("curScreen", 12, 10);
    choose(115);
    waitFor("curScreen", 13, 10);
    press(UP);
    press(FIRE);
    waitFor(6);
    Thread.sleep(300);
  }

  static int selectedAction() throws Exception {
    int slot = (Integer) get("activeMenu");
    // Byte 1 of the open menu's selection row holds the cursor row.
    return ((byte[][]) get("actionTable"))[slot][((byte[][]) get("choiceSelections"))[slot][1]];
  }

  /** Moves the cursor of the open menu down to the row of this action and confirms it with fire. */
  static void choose(int action) throws Exception {
    // At most 10 downs. The assert then names the row reached.
    for (int i = 0; i < 10 && selectedAction() != action; i++) press(DOWN);
    org.junit.Assert.assertEquals("row", action, selectedAction());
    press(FIRE);
  }

  /** The record "OT" as the game stored it. */
  static byte[] record() throws Exception {
    javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("OT", false);
    try {
      return rs.getRecord(1);
    } finally {
      rs.closeRecordStore();
    }
  }
}
