/*
 * Starts with no saves and paints each splash screen 101 to 103 in turn, then checks the
 * five-entry language menu, its flag image width and the Deutsch label.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
  @Test
  public void startShowsTheSplashThenTheLanguageMenuWithItsFlags() {
    GolfHost.clearSaves();
    GolfHost host = GolfHost.start();
    assertTrue(host.game.running);
    for (int screen = 101; screen <= 103; screen++) {
      host.waitScreen(screen, 3000);
      host.paint();
    }
    host.waitScreen(59, 3000);
    host.paint();
    assertEquals(5, host.num("menuSize"));
    assertEquals(60, ((Image) host.get("splashImage")).getWidth());
    assertEquals("DEUTSCH", host.text(64));
    host.exit();
  }
}
