/*
 * Drives the game's menus through GolfHost: each test starts from an empty save area, boots the
 * MIDlet headless, presses phone keys and reads the game's fields by reflection to check where the
 * menus lead. The @Before and @After pair keeps the order fixed: clear saves, start, run, then
 * exit if the game still runs. Screens are waited for by id before each key, because the game loop
 * takes keys asynchronously.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
  GolfHost host;

  @Before
  public void start() {
    // Clearing before start keeps options or scores written by an earlier test from changing what
    // this one sees.
    GolfHost.clearSaves();
    host = GolfHost.start();
  }

  @After
  public void stop() {
    // exit only calls Golf.exitGame while the game runs, so a test that already quit through the
    // Exit menu is left as it is.
    host.exit();
  }

  @Test
  public void eachLanguageLoadsAndTheMainMenuShowsInIt() {
    String[] play = {"Play", "Jugar", "Jouer", "Gioca", "Spielen"};
    for (int language = 0; language < 5; language++) {
      host.chooseLanguage(language);
      host.paint();
      // The language is kept as 60 plus the menu index, so Deutsch at index 4 reads 64, the same
      // index StartTest uses for the "DEUTSCH" label.
      assertEquals(60 + language, host.num("language"));
      assertEquals(play[language], host.text(1));
      assertEquals("GOLF", host.text(0));
      // More than 8 help lines are needed for the help test's 8-line paging to reach a second
      // page.
      assertTrue(Golf.helpText.split(";").length > 8);
      assertTrue(Golf.windLockedText.length() > 0 && Golf.courseLockedText.length() > 0 && Golf.aboutText.length() > 0);
      // Back on the language menu, the next chooseLanguage finds screen 59 again and can pick the
      // next language.
      host.press("SOFT2"); // back to the language menu
    }
    host.chooseLanguage(2);
    host.press("SOFT2");
    host.chooseLanguage(2); // French twice in a row: its player panels still draw
    host.newRound(0, 0, "ann");
    host.waitAim();
    host.paint();
  }

  @Test
  public void optionsToggleAndAFreshStartReadsThemBack() {
    host.chooseLanguage(0);
    host.choose(2);
    host.waitScreen(3, 2000);
    // Three toggles on successive option rows turn sound, music and hints from their defaults to
    // off.
    host.press("SOFT1", "DOWN", "SOFT1", "DOWN", "SOFT1");
    host.paint();
    assertFalse(GolfGame.soundOn);
    assertFalse(GolfGame.musicOn);
    assertFalse(GolfGame.showHints);
    host.press("SOFT2");
    host.waitScreen(0, 2000);
    host.choose(5);
    // Confirming Exit writes the options, and the new start below reads them without clearing
    // saves.
    host.press("SOFT1"); // yes, exit: the options are saved

    host = GolfHost.start();
    // Screen 101 is the first splash screen, before any language is chosen, so the options must
    // already be loaded from the record.
    host.waitScreen(101, 3000);
    assertFalse(GolfGame.soundOn);
    assertFalse(GolfGame.musicOn);
    assertFalse(GolfGame.showHints);
  }

  @Test
  public void helpAndAboutPageWithUpAndDown() {
    host.chooseLanguage(0);
    host.choose(3);
    host.waitScreen(4, 2000);
    assertEquals(Golf.helpText, host.get("currentText"));
    int lastPage = host.num("helpCount");
    assertTrue(lastPage >= 8);
    // Each DOWN moves the text 8 lines; the loop stops at helpCount, the largest offset, after
    // which DOWN changes nothing and UP goes back 8.
    for (int offset = 8; offset <= lastPage; offset += 8) {
      host.paint();
      host.press("DOWN");
      assertEquals(offset, host.num("textOffset"));
    }
    host.press("DOWN");
    assertEquals(lastPage, host.num("textOffset"));
    host.press("UP");
    assertEquals(lastPage - 8, host.num("textOffset"));
    host.paint();
    host.press("SOFT2");
    host.waitScreen(0, 2000);

    host.choose(4);
    host.waitScreen(51, 2000);
    assertEquals(Golf.aboutText, host.get("currentText"));
    host.paint();
    host.press("DOWN");
    assertEquals(8, host.num("textOffset"));
    host.paint();
    host.press("UP");
    assertEquals(0, host.num("textOffset"));
  }

  @Test
  public void highScoresShowTheDefaultTableForEachCourse() {
    host.chooseLanguage(0);
    host.choose(1);
    host.waitScreen(2, 2000);
    // With no saves all 15 entries, five for each of three courses, repeat -2, 0, 1, 5, 7, the
    // same values GolfHost.save writes.
    int[] scores = (int[]) host.get("scores");
    String[] names = (String[]) host.get("scoreNames");
    for (int i = 0; i < 15; i++) {
      assertEquals(new int[] {-2, 0, 1, 5, 7}[i % 5], scores[i]);
      assertNotNull(names[i]);
    }
    host.paint();
    host.press("RIGHT");
    assertEquals(1, host.num("group"));
    host.paint();
    // From group 1 two RIGHTs leave it at 2, so the last group is a stop and not a wrap.
    host.press("RIGHT", "RIGHT");
    assertEquals(2, host.num("group"));
    host.paint();
    host.press("LEFT");
    assertEquals(1, host.num("group"));
    host.press("SOFT2");
    host.waitScreen(0, 2000);
  }

  @Test
  public void nameEntryTypesWithTheKeypadDeletesAndTakesNoEmptyName() {
    host.chooseLanguage(0);
    host.choose(0);
    host.waitScreen(22, 2000);
    host.choose(0);
    host.waitScreen(28, 2000);
    host.choose(0);
    host.waitScreen(1, 2000);
    host.choose(0);
    host.waitScreen(105, 2000);
    host.press("SOFT1"); // nothing typed: not taken
    assertEquals(105, host.num("screenId"));
    // "abe" is keyed as 2 once for a, RIGHT to confirm it because b is on the same key, 2 twice
    // for b, then 3 twice for e.
    host.type("abe");
    host.paint();
    assertEquals("abe", host.get("nameBuffer").toString());
    host.press("LEFT", "LEFT", "SOFT2"); // the cursor moves back; delete the letter before it
    assertEquals("be", host.get("nameBuffer").toString());
    host.press("SOFT2", "SOFT2");
    assertEquals("", host.get("nameBuffer").toString());
    host.press("SOFT2"); // empty: back to the players
    host.waitScreen(1, 2000);
  }

  @Test
  public void exitAsksFirstThenEndsTheMidlet() {
    host.chooseLanguage(0);
    host.choose(5);
    host.waitScreen(55, 2000);
    host.paint();
    host.press("SOFT2"); // no
    host.waitScreen(0, 2000);
    host.choose(5);
    host.press("SOFT1"); // yes
    // running drops as soon as Yes is taken; the MIDlet leaves the bridge a little later, hence
    // the wait.
    assertFalse(host.game.running);
    GolfHost.waitFor(() -> MIDletBridge.getCurrentMIDlet() != host.midlet, 3000);
  }
}
