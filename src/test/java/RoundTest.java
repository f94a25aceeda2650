/*
 * Plays all nine Easy holes as one player with fixed power plans, then checks the round results,
 * the Medium unlock and the first high score, and that a new start keeps them. The test exits the
 * game itself, so it needs no @After.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RoundTest {
  @Test
  public void aRoundAtOrUnderParUnlocksTheNextCourseAndEntersTheHighScoresBothKeptOverARestart() {
    GolfHost.clearSaves();
    GolfHost host = GolfHost.start();
    host.chooseLanguage(0);
    host.newRound(0, 0, "ace");
    // the powers of the shots off the green on each Easy hole; putts follow the distance
    int[][] plans = {{7}, {14}, {14}, {15}, {13}, {15, 6}, {9, 14}, {11, 15}, {4, 15}};
    for (int[] plan : plans) {
      host.playHole(plan);
      assertEquals(5, host.num("state"));
      host.paint();
      host.press("0");
    }
    assertEquals(9, host.num("state"));
    // The tables are read, and the game exited, only after the saving flag drops.
    GolfHost.waitFor(() -> !(Boolean) host.get("saving"), 3000);
    host.paint();
    int total = ((ScoreCard[]) host.get("players"))[1].totalScore;
    assertTrue(total <= 0);
    assertTrue((Boolean) host.get("showUnlocked"));
    assertEquals(1, ((byte[]) host.get("unlocked"))[1]);
    assertEquals(total, ((int[]) host.get("scores"))[0]);
    assertEquals("ace", ((String[]) host.get("scoreNames"))[0]);
    host.press("SOFT1"); // menu
    host.waitScreen(0, 2000);
    host.choose(5);
    host.press("SOFT1"); // exit

    GolfHost restarted = GolfHost.start();
    restarted.chooseLanguage(0);
    assertEquals(total, ((int[]) restarted.get("scores"))[0]);
    assertEquals("ace", ((String[]) restarted.get("scoreNames"))[0]);
    restarted.choose(0);
    restarted.waitScreen(22, 2000);
    restarted.choose(0);
    restarted.waitScreen(28, 2000);
    // Reaching screen 1 instead of the locked screen 38 shows Medium stayed open after the
    // restart.
    restarted.choose(1); // Medium, now open
    restarted.waitScreen(1, 2000);
    restarted.exit();
  }
}
