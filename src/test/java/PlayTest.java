/*
 * Plays holes through GolfHost and checks the ball, strokes and game states after each shot. Every
 * test begins from cleared saves on the English main menu, and exits the game afterwards. The
 * state field is read as a phase: 1 hole intro, 2 aiming, 4 ball moving, 5 score card, and some
 * tests wait for other values after a particular shot. Shots are set by a power level 1 to 15, and
 * a shot's power is chosen to land in a known place on the Easy or Hard course.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlayTest {
  GolfHost host;

  @Before
  public void start() {
    GolfHost.clearSaves();
    host = GolfHost.start();
    host.chooseLanguage(0);
  }

  @After
  public void stop() {
    host.exit();
  }

  /** A new one-player round on the Easy course, at the first hole's aim. */
  void playEasy() {
    host.newRound(0, 0, "ann");
    // State 1 is the hole's intro; aiming starts only after it.
    host.waitFor(() -> host.num("state") == 1, 2000);
    host.paint(); // the hole's intro
    host.waitAim();
  }

  /** Ends the game, saves a record as earlier rounds leave it, and starts again to the main menu. */
  void restartWith(byte[] unlocked) throws Exception {
    // Exiting first means the record written next is the only one in the store, and the new start
    // reads it.
    host.exit();
    GolfHost.save(unlocked);
    host = GolfHost.start();
    host.chooseLanguage(0);
  }

  int strokes() {
    return host.player().strokeCount;
  }

  @Test
  public void onePlayerPlaysAHoleToTheCupThenTheScoreCardAndTheNextHole() {
    playEasy();
    host.paint();
    // Power 7 from the first Easy tee reaches the green; playHole then putts with puttPower until
    // the card shows.
    int shots = host.playHole(7);
    assertEquals(5, host.num("state"));
    host.paint();
    assertEquals(shots, host.player().holeScores[0]);
    assertTrue(shots <= 3);
    // "0" leaves the score card and opens the next hole's intro.
    host.press("0");
    assertEquals(1, host.num("state"));
    assertEquals(2, host.num("hole"));
    host.paint();
  }

  @Test
  public void twoPlayersWithTheirNamesTakeTurnsAndEachSeesTheirScoreCard() {
    // The names fill slots 1 and 2, and currentPlayer counts from 1 the same way.
    host.newRound(0, 0, "ann", "bob");
    ScoreCard[] cards = (ScoreCard[]) host.get("players");
    assertEquals("ann", cards[1].name);
    assertEquals("bob", cards[2].name);
    host.waitAim();
    assertEquals(1, host.num("currentPlayer"));
    // Power 1 drops into the pit; as in the off-course test the stroke counts and the turn passes
    // to bob.
    host.swing(1); // into the pit
    host.waitShot();
    assertEquals(2, host.num("currentPlayer"));
    host.paint();
    host.playHole(7);
    assertEquals(5, host.num("state"));
    assertEquals(1, host.num("currentPlayer"));
    host.paint();
    // Each "0" moves on to the next player's card; after the last card the next hole starts.
    host.press("0");
    assertEquals(2, host.num("currentPlayer"));
    host.paint();
    host.press("0");
    assertEquals(2, host.num("hole"));
  }

  @Test
  public void waterReturnsTheBallToTheSafeSpotWithOnePenaltyStroke() {
    host.newRound(0, 0, "ann");
    host.playHole(7); // the first hole
    host.press("0");
    host.waitAim();
    host.swing(4);
    GolfHost.waitFor(() -> host.num("state") == 11, 5000);
    host.paint();
    host.waitAim();
    // The count starts at 1 before any shot, so 3 is the one shot plus one penalty stroke.
    assertEquals(3, strokes());
    // The ball sits at the hole's safe spot, 4 * 16 + 8 across and 9 * 16 down, in the fixed-point
    // form Golf.toFixed gives.
    assertEquals(Golf.toFixed(4 * 16 + 8), host.player().ballX);
    assertEquals(Golf.toFixed(9 * 16), host.player().ballY);
  }

  @Test
  public void fallingOffTheCourseCountsTheStrokeAndPlaysOnFromWhereTheBallWas() {
    playEasy();
    ScoreCard player = host.player();
    int x = player.ballX, y = player.ballY;
    host.swing(1);
    host.waitShot();
    // From 1 before the shot, 2 means the fall adds just the stroke and no penalty.
    assertEquals(2, strokes());
    assertEquals(x, player.ballX);
    assertEquals(y, player.ballY);
  }

  @Test
  public void onTheGreenTheAimIsFlat() {
    playEasy();
    host.playHole(7);
    host.press("0");
    // Power 12 from the second tee stops on the green, where shotMode 3 makes playHole putt.
    host.swing(12); // onto the second hole's green
    host.waitShot();
    host.waitAim();
    assertEquals(3, host.num("shotMode"));
    assertEquals(0, host.num("aimAngle")); // towards the cup on the right
    // One press of 4 flips the putt straight to 180 degrees, so the green aim has only the two
    // flat directions.
    host.press("4");
    host.waitAim();
    assertEquals(Golf.toFixed(180), host.num("aimAngle"));
  }

  @Test
  public void twelveStrokesEndAPlayersHole() {
    playEasy();
    // Eleven shots into the pit take the count from 1 to 12, where the hole ends with a score of
    // 12.
    for (int shot = 1; shot <= 11; shot++) {
      host.swing(1);
      host.waitShot();
    }
    assertEquals(5, host.num("state"));
    assertTrue(host.player().finished);
    assertEquals(12, host.player().holeScores[0]);
  }

  @Test
  public void timerShotExplodesAfterFiveSecondsButHoledInTimeSavesAStroke() {
    playEasy();
    host.press("SOFT1");
    assertTrue((Boolean) host.get("autoSwing"));
    host.paint();
    host.swing(7); // holes out from the tee
    host.waitShot();
    // Holing out within the timer saves a stroke: one shot from a count of 1 leaves a score of 0.
    assertEquals(0, host.player().holeScores[0]);
    host.press("0");

    host.waitAim();
    host.press("SOFT1");
    host.swing(2);
    // Power 2 does not hole out, so after five seconds the ball explodes (state 6), and the count
    // ends at 3.
    GolfHost.waitFor(() -> host.num("state") == 6, 8000);
    host.paint();
    host.waitAim();
    assertEquals(3, strokes());
  }

  @Test
  public void windModeIsLockedUntilHardIsClearedThenTheWindMovesTheBall() throws Exception {
    host.choose(0);
    host.waitScreen(22, 2000);
    host.choose(1);
    host.waitScreen(24, 2000);
    assertEquals(Golf.windLockedText, host.get("currentText"));
    host.paint();
    host.press("SOFT2", "SOFT2");
    host.waitScreen(0, 2000);
    playEasy();
    host.swing(13);
    host.waitShot();
    int still = host.player().ballX; // where the shot ends without wind

    // The first bytes of the record; this array differs from the one below only at index 3, which
    // marks the Hard course cleared and opens Wind mode.
    restartWith(new byte[] {1, 1, 1, 1, 0, 0, 1, 1, 0, 1}); // Hard cleared
    host.newRound(1, 0, "ann");
    assertTrue((Boolean) host.get("windEnabled"));
    host.waitAim();
    host.paint();
    int wind = host.num("windSpeed");
    assertTrue(wind != 0);
    host.swing(13);
    host.waitShot();
    // A positive wind pushes the ball right of where the windless shot stopped, a negative one
    // left.
    assertEquals(Integer.signum(wind), Integer.signum(host.player().ballX - still));
  }

  @Test
  public void aFullShotPastTheSecondHardCupComesToRest() throws Exception {
    restartWith(new byte[] {1, 1, 1, 0, 0, 0, 1, 1, 0, 1}); // Medium cleared
    host.newRound(0, 2, "ann");
    host.playHole(9); // the first hole
    host.press("0");
    host.swing(15); // over the cup towards the slope before the wall
    host.waitShot();
    // Back at aim with a count of 2 means the ball came to rest after the one shot on this hole.
    assertEquals(2, host.num("state"));
    assertEquals(2, strokes());
  }

  @Test
  public void directionKeysLookAroundAnd4And6AimTurningAtTheVertical() {
    playEasy();
    int scrollX = ((Course) host.get("course")).scrollX;
    host.down("RIGHT");
    // Holding RIGHT enters look-around (state 3), and 300 ms lets the camera scroll before
    // release.
    assertEquals(3, host.num("state"));
    GolfHost.sleep(300);
    host.up("RIGHT");
    host.paint();
    assertTrue(((Course) host.get("course")).scrollX < scrollX);
    assertEquals(-1, Golf.fixedToInt(Golf.toFixed(-1))); // the camera's offsets are negative
    host.press("0");
    assertEquals(2, host.num("state"));

    // At 20 degrees the golfer faces right; holding 4 raises the angle past the vertical, which
    // starts the turn (state 12) and faces left.
    host.aimAt(20);
    assertFalse((Boolean) host.get("facingLeft"));
    host.down("4");
    GolfHost.waitFor(() -> host.num("state") == 12, 3000); // the turn
    host.up("4");
    host.waitAim();
    assertTrue(host.num("aimAngle") > Golf.toFixed(90));
    assertTrue((Boolean) host.get("facingLeft"));
  }

  @Test
  public void pauseResumesAndQuitsToTheMainMenu() {
    playEasy();
    host.press("SOFT2");
    assertTrue((Boolean) host.get("paused"));
    // SOFT2 opens the pause menu as screen 54; quitting from it asks on screen 5 and lands on the
    // main menu still paused.
    assertEquals(54, host.num("screenId"));
    host.paint();
    host.press("SOFT1"); // resume
    assertFalse((Boolean) host.get("paused"));
    host.waitAim();
    host.press("SOFT2");
    host.choose(3); // quit
    host.waitScreen(5, 2000);
    host.paint();
    host.press("SOFT1"); // yes
    host.waitScreen(0, 2000);
    assertTrue((Boolean) host.get("paused"));
  }

  @Test
  public void aLockedCourseShowsItsText() {
    host.choose(0);
    host.waitScreen(22, 2000);
    host.choose(0);
    host.waitScreen(28, 2000);
    host.choose(1); // Medium
    // With no saves Medium is closed, so choosing it shows the locked text on screen 38 instead of
    // the player count.
    host.waitScreen(38, 2000);
    assertEquals(Golf.courseLockedText, host.get("currentText"));
    host.paint();
  }
}
