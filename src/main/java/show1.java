/*
 * MIDlet entry point: the constructor creates the single canvas, startApp shows it and starts its
 * loop, and shutdown lets the canvas end the application.
 */
import javax.microedition.midlet.MIDlet;

public final class show1 extends MIDlet {

  static show1 app;
  static PhotoPuzzleCanvas canvas;

  public show1() {
    app = this;
    canvas = new PhotoPuzzleCanvas();
  }

  public void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }

  public void pauseApp() {
    notifyPaused();
  }

  public static void shutdown() {
    app.destroyApp(true);
    app = null;
  }

  public void startApp() {
    canvas.start();
  }
}
