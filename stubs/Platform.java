import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the outside promotion ("more games") service. It is always available; its dialog is a
 * plain panel with the title, and it closes on select or back.
 */
public class Platform {
  private static int width;
  private static int height;
  private static String title;

  public static void init(Object midlet, Object display, int w, int h) {
    width = w;
    height = h;
  }

  public static boolean isAvailable() {
    return true;
  }

  public static void open(String dialogTitle, int mode) {
    title = dialogTitle;
  }

  /** Action 5 (select) or 6 (back) closes the dialog and returns true. */
  public static boolean update(int action) {
    if (action == 5 || action == 6) {
      title = null;
      return true;
    }
    return false;
  }

  public static void paint(Graphics g) {
    g.setColor(0x202040);
    g.fillRect(0, 0, width, height);
    g.setColor(0xffffff);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.drawString(title == null ? "" : title, width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
  }
}
