import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the game screen, shows it and starts its frame loop. */
public class GloftOTGR extends MIDlet {
  static GloftOTGR midlet;
  static GameCanvas view;

  protected void startApp() {
    // startApp runs again after a pause. Only the first call builds the screen and starts the
    // frame loop thread.
    if (view == null) {
      midlet = this;
      view = new GameScreen(this, Display.getDisplay(this));
      Display.getDisplay(this).setCurrent(view);
      new Thread(view).start();
    } else {
      Display.getDisplay(this).setCurrent(view);
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    GameCanvas.stopLoop();
  }
}
