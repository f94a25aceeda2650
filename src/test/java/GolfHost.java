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
    Object before = MIDletBridge.getCurrentMIDlet();
    Headless.main(new String[] {"--appclassloader", "system", "--rms", "file",
        "--device", "org/microemu/device/default/golf.xml", "Golf"});
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != before && MIDletBridge.getCurrentMIDlet() instanceof Golf
        && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GolfGame, 10000);
    Golf midlet = (Golf) MIDletBridge.getCurrentMIDlet();
    return new GolfHost(midlet, (GolfGame) Display.getDisplay(midlet).getCurrent());
  }

  /** Ends the MIDlet as the Exit menu does, if it still runs. */
  void exit() {
    if (game.running) Golf.exitGame();
  }

  /** Waits out the splash and picks a language (0 English .. 4 Deutsch), which opens the main menu. */
  void chooseLanguage(int index) {
    waitScreen(59, 10000);
    choose(index);
    waitScreen(0, 2000);
  }

  /** Moves the menu cursor down to an item and selects it with the left soft key. */
  void choose(int index) {
    for (int i = 0; i < index; i++) press("DOWN");
    press("SOFT1");
  }

  /** From the main menu: a new round in a mode (0 Classic, 1 Wind) on a course (0-2), one name a player. */
  void newRound(int mode, int course, String... names) {
    choose(0);
    waitScreen(22, 2000);
    choose(mode);
    waitScreen(28, 2000);
    choose(course);
    waitScreen(1, 2000);
    choose(names.length - 1);
    for (int i = 0; i < names.length; i++) {
      waitScreen(105 + i, 2000);
      type(names[i]);
      press("SOFT1");
    }
    waitFor(() -> !(Boolean) get("paused"), 2000);
  }

  /** Types a name on the keypad, a key pressed once for each step through its letters. */
  void type(String name) {
    String[] keys = {"abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};
    int last = -1;
    for (char c : name.toCharArray()) {
      int key = 0;
      while (keys[key].indexOf(c) < 0) key++;
      if (key == last) press("RIGHT"); // confirm the pending letter first
      for (int i = 0; i <= keys[key].indexOf(c); i++) press(String.valueOf(key + 2));
      last = key;
    }
  }

  ScoreCard player() {
    return ((ScoreCard[]) get("players"))[num("currentPlayer")];
  }

  /** Waits for the next player to aim. */
  void waitAim() {
    waitFor(() -> num("state") == 2 && !(Boolean) get("paused") && !(Boolean) get("swingStopped"), 15000);
  }

  /** Swings with the power meter stopped at a level (1-15): 5 starts the meter, 5 again shoots. */
  void swing(int power) {
    waitAim();
    press("5");
    waitFor(() -> num("powerLevel") == power, 3000);
    press("5");
  }

  /** A putt strong enough to roll over the cup from where the ball lies. */
  int puttPower() {
    int d = Math.abs(num("holeX") - player().ballX) >> 12;
    return Math.max(1, Math.min(15, (int) Math.ceil((d + 6 - 17) / 5.35)));
  }

  /** Waits until a shot is over: the next aim, the score card or the round results. */
  void waitShot() {
    waitFor(() -> num("state") == 4, 3000);
    waitFor(() -> num("state") == 2 || num("state") == 5 || num("state") == 9, 30000);
  }

  /** Plays the current player's shots until the hole is done: the plan's powers off the green, putts on it. */
  int playHole(int... plan) {
    int shots = 0, drives = 0;
    while (num("state") == 2 || num("state") == 1) {
      waitAim();
      swing(num("shotMode") == 3 ? puttPower() : plan[Math.min(drives++, plan.length - 1)]);
      shots++;
      waitShot();
    }
    return shots;
  }

  /** Holds a direction key until the aim reaches an angle in degrees, the key held the other way if it passed. */
  void aimAt(int degrees) {
    int target = Golf.toFixed(degrees);
    while (num("aimAngle") != target) {
      waitAim();
      String key = num("aimAngle") < target ? "4" : "6";
      boolean below = num("aimAngle") < target;
      game.keyPressed(code(key));
      waitFor(() -> (below ? num("aimAngle") >= target : num("aimAngle") <= target) || num("state") != 2, 5000);
      up(key);
    }
  }

  /** Writes the saved game as earlier rounds leave it: unlocks and options, then the high score tables. */
  static void save(byte[] unlocked) throws Exception {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    out.write(unlocked);
    for (int i = 0; i < 15; i++) {
      out.write(4);
      out.write("Eric".getBytes());
    }
    for (int i = 0; i < 15; i++) out.write(new int[] {-2, 0, 1, 5, 7}[i % 5]);
    javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("golfpro", true);
    store.addRecord(out.toByteArray(), 0, out.size());
    store.closeRecordStore();
  }

  /** The key code the phone sends for a button (SOFT1, SOFT2, UP, DOWN, LEFT, RIGHT, SELECT, 0-9). */
  static int code(String button) {
    for (Object b : DeviceFactory.getDevice().getButtons()) {
      if (((J2SEButton) b).getName().equals(button)) return ((J2SEButton) b).getKeyCode();
    }
    throw new IllegalArgumentException(button);
  }

  /** Holds a button down; returns once the game loop has taken the key. */
  void down(String button) {
    game.keyPressed(code(button));
    waitFor(() -> !(Boolean) get("keyDown") || !game.running, 2000);
    sleep(15);
  }

  void up(String button) {
    game.keyReleased(code(button));
    waitFor(() -> !(Boolean) get("keyUp") || !game.running, 2000);
    sleep(15);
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
