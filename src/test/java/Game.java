import java.lang.reflect.Field;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Runs the MIDlet in MicroEmulator's headless host in this JVM and drives it with keys. */
final class Game {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  private static Class<?> screen;

  static void start() throws Exception {
    org.microemu.app.Headless.main(new String[]{"--logCallLocation", "false", "--propertiesjad", "GloftOTGR.jad",
        "--resizableDevice", "128", "160", "GloftOTGR"});
    for (int i = 0; i < 100 && screen == null; i++) {
      Thread.sleep(50);
      Object midlet = MIDletBridge.getCurrentMIDlet();
      if (midlet != null) screen = Class.forName("GameScreen", true, midlet.getClass().getClassLoader());
    }
  }

  /** The game's own static field, as the running MIDlet sees it. */
  static Object get(String name) throws Exception {
    Field f = screen.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  static int screen() throws Exception {
    return (Integer) get("battleType");
  }

  static void press(int code) throws Exception {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(code);
    Thread.sleep(150);
    display.keyReleased(code);
    Thread.sleep(100);
  }

  /** Waits up to ten seconds for the screen; fails with the screen reached instead. */
  static void waitFor(int wanted) throws Exception {
    for (int i = 0; i < 200 && screen() != wanted; i++) Thread.sleep(50);
    org.junit.Assert.assertEquals("screen", wanted, screen());
  }

  /** From the start to the main menu: the sound question answered with fire, then a key at the title. */
  static void toMainMenu() throws Exception {
    start();
    waitFor(3);
    Thread.sleep(200);
    press(FIRE);
    waitFor(5);
    press(FIRE);
    waitFor(6);
    Thread.sleep(300);
  }
}
