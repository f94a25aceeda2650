import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;

/** Starts the game in MicroEmulator, headless and in-process, and drives it with the phone's keys. */
public class GolfHost {
  final Golf midlet;
  final GolfGame game;

  private GolfHost(Golf midlet, GolfGame game) {
    this.midlet = midlet;
    this.game = game;
  }

  /** Forgets what earlier games saved (the file record stores live under user.home). */
  static void clearSaves() {
    delete(new File(System.getProperty("user.home"), ".microemulator"));
  }

  private static void delete(File f) {
    File[] children = f.listFiles();
    if (children != null) {
      for (File c : children) delete(c);
    }
    f.delete();
  }

  /** Starts the MIDlet as a phone would, with the game's device profile. */
  static GolfHost start() {
    Headless.main(new String[] {"--appclassloader", "system", "--rms", "file",
        "--device", "org/microemu/device/default/golf.xml", "Golf"});
    waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Golf
        && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GolfGame, 10000);
    Golf midlet = (Golf) MIDletBridge.getCurrentMIDlet();
    return new GolfHost(midlet, (GolfGame) Display.getDisplay(midlet).getCurrent());
  }

  /** The key code the phone sends for a button (SOFT1, SOFT2, UP, DOWN, LEFT, RIGHT, SELECT, 0-9). */
  static int code(String button) {
    for (Object b : DeviceFactory.getDevice().getButtons()) {
      if (((J2SEButton) b).getName().equals(button)) return ((J2SEButton) b).getKeyCode();
    }
    throw new IllegalArgumentException(button);
  }

  void down(String button) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code(button));
    waitFor(() -> !(Boolean) get("keyDown"), 2000);
  }

  void up(String button) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code(button));
    waitFor(() -> !(Boolean) get("keyUp"), 2000);
  }

  /** Presses and releases a button, each seen by the game loop. */
  void press(String... buttons) {
    for (String b : buttons) {
      down(b);
      up(b);
    }
  }

  /** Reads a field of the game. */
  Object get(String name) {
    try {
      Field f = GolfGame.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(game);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  int num(String name) {
    return ((Number) get(name)).intValue();
  }

  /** The label or text the game holds at an index. */
  String text(int index) {
    return ((String[]) get("texts"))[index];
  }

  /** Paints the current screen off screen, so that a screen that throws fails. */
  void paint() {
    Image image = Image.createImage(176, 220);
    game.paint(image.getGraphics());
  }

  void waitScreen(int screenId, long ms) {
    waitFor(() -> num("screenId") == screenId, ms);
  }

  static void waitFor(BooleanSupplier condition, long ms) {
    long end = System.currentTimeMillis() + ms;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      sleep(5);
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
