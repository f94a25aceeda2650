import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
  @Test
  public void startShowsTheGameAndRunsTheSplash() {
    GolfHost.clearSaves();
    GolfHost host = GolfHost.start();
    assertTrue(host.game.running);
    GolfHost.waitFor(() -> host.num("screenId") == 101, 3000);
    host.paint();
    assertEquals(21, GolfHost.code("SOFT1"));
    assertEquals(22, GolfHost.code("SOFT2"));
  }
}
