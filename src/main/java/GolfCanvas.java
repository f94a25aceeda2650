/*
 * Runs a side-view golf game for Nokia handsets. showNotify starts a thread that loops
 * processKeys, updateState and a repaint, and it scales each frame's physics step by the measured
 * frame time. While paused is true the same loop drives the menu screens through handleKey,
 * updateSplash and drawScreen: the splash, language, wind and course choice, name entry, options,
 * help and high scores. Otherwise the numeric state field selects the play phase, and moveBall,
 * checkTerrain and handleCollision integrate the ball in fixed-point sub-steps against TileMap
 * tile flags. Course unlocks, option flags and per-course high scores persist in two record
 * stores.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is also the game loop. The key callbacks only record the last key and its game
 * action, and all handling happens later on the game thread in processKeys.
 */
public class GolfCanvas extends FullCanvas implements Runnable {

    /**
     * Captured once in the constructor and kept static. Menu, HUD and message layout all positions
     * itself from these two values.
     */
    static int screenW;
    static int screenHeight;
    /**
     * Option flags. loadSettings fills them from record bytes 6 to 9, saveSettings writes them
     * back there, and menu 3 toggles them.
     */
    static boolean sound;
    static boolean music;
    static boolean showGrid;
    static boolean showHints;

    /**
     * Play phase, read only while paused is false. 1 is the hole intro, 2 aiming, 3 free camera
     * scrolling, 4 the ball moving, 5 the scorecard, 6 the timeout effect, 7 and 8 the hole-out
     * marker animation, 9 the round summary, 10 the hole result message, 11 the water delay and 12
     * the camera pan after turning.
     */
    private int state;
    /**
     * Phase to restore when the state 6 effect ends. Only 2 or 4 is ever stored, because the
     * timeout check in updateState fires only in those phases.
     */
    private int savedState;
    private Thread thread;
    /**
     * volatile because stopGame can clear it from another thread while run polls it. Once it is
     * false, run leaves its loop and calls Golf.exitGame.
     */
    volatile boolean running;
    /**
     * True while menus own input and drawing. showNotify sets it before starting the thread, so
     * play always begins from the splash and menu sequence.
     */
    private boolean paused;
    private long stateStartTime;
    /**
     * Label index 60 to 64 of the loaded language. Layout code compares it with 61 to split lines
     * or add inverted punctuation, and with 62 to pick flagImage for the golfer tag.
     */
    private int languageId;

    private Font bigFont;
    private Font smallFont;
    private Font tinyFont;

    /**
     * Written by keyPressed and keyReleased on the event thread and consumed once per frame by
     * processKeys. Only the latest event survives, so a press and a release inside one frame share
     * one key code.
     */
    private int keyCodeLast;
    private int lastGameAction;
    private boolean keyPressed;
    private boolean keyReleased;

    /**
     * Sixty-six slots. 0 to 58 come from the language file and 59 to 65 are fixed in the
     * constructor. Menu ids and menuIdList entries are indices into this array.
     */
    private String[] labelStrings;
    /**
     * Line counts of the help, wind-locked, course-locked and about texts. loadLanguage rounds
     * each one down to the largest helpScroll value that drawHelpText may start from.
     */
    private int helpCount, windLockedCount, courseLockedCount, aboutCount;

    /**
     * Frame-time factor in fixed point, set by run every frame. Each velocity is multiplied by it
     * to get that frame's displacement, so ball speed stays independent of the frame rate.
     */
    private int frameDelta;

    /**
     * Holds 1 to 3 during play and in setCourse. The high-score screen reuses it as 0 to 2 and
     * passes courseId + 1 to setBackground.
     */
    private byte courseId;
    /**
     * 1-based hole number from 1 to 9. pars and holeScores are indexed with holeIdx - 1.
     */
    private byte holeIdx;
    /**
     * Row picked in menu 22: 0 means no wind and 1 means wind. Menu 28 multiplies it by 3 to
     * choose the block of unlock bytes it reads.
     */
    private byte menuCursor;
    /**
     * Slot 0 holds the cup position, which is drawn with flagAnim and moved during the hole-out
     * animation. Slots 1 to playerCount are the golfers, which is why golfer loops stop at index
     * 1.
     */
    private ScoreCard[] players;
    private TileMap course;
    private int playerCount;
    /**
     * Golfer whose shot is live, normally from 1 to players.length - 1. On the scorecard each key
     * press increments it until advanceHole takes over.
     */
    private int currentIdx;
    /**
     * Timed shot mode, toggled with the left soft key while aiming off a putting lie. Once the
     * swing starts, the shot has five seconds before updateState ends it through state 6.
     */
    private boolean autoSwing;
    /**
     * Set when a timed shot runs out or the hole-out animation starts. updateFlight uses it to let
     * a timed shot finish, and paint uses it to show the explosion frames.
     */
    private boolean stopFlag;
    /**
     * Start of the five-second timed-shot window. startSwing sets it, and the state 6 entry sets
     * it again.
     */
    private long timerStart;
    /**
     * Shared start time for three delays: the one-second scroll speed-up in state 3, the
     * two-second water delay in state 11 and the three-second landing wait in state 7.
     */
    private long flashStart;

    private AnimatedSprite golferAnim;
    private AnimatedSprite flagAnim;
    private AnimatedSprite ballSprite;
    /**
     * effectAnim only supplies the frame index that selects explosionArr images. splashAnim and
     * wormAnim are updated and drawn only in states 7 and 8.
     */
    private AnimatedSprite effectAnim;
    private AnimatedSprite splashAnim;
    private AnimatedSprite wormAnim;

    /**
     * Start of the timed waits in state 10 (three seconds) and state 8 (1.5 seconds).
     */
    private long messageStart;
    /**
     * Turning direction, -1, 0 or 1, while key 4 or 6 is held. A key release clears it, and on a
     * putting lie prepareShot presets it toward the cup.
     */
    private byte dirFlag;
    /**
     * Power meter value. It bounces between 1 and 15 while charging and is turned into shot power
     * when the swing reaches chargeLimit.
     */
    private int chargeLevel;
    private int charStep;
    private boolean swingDone;
    private boolean chargeActive;
    /**
     * Copied from the course in loadHole. In state 7, cupY is the floor that the marker's fall is
     * measured against.
     */
    private int cupX;
    private int cupY;
    /**
     * Vertical speed of the cup marker during the hole-out animation. It starts negative (upward),
     * and state 7 adds gravity to it every frame.
     */
    private int slopeVel;
    /**
     * Idle flag animation timers. After birdDelay ms animation 3 plays, and on the frame where
     * birdCount reaches zero animation 4 plays instead with a random birdKind.
     */
    private int birdDelay;
    private long birdStart;
    private int birdCount;
    private int birdKind;
    /**
     * Par for holes 1 to 9 of the chosen course, set by setCourse.
     */
    private byte[] pars;
    private boolean windEnabled;
    public java.util.Random rand;
    /**
     * Golfers finished on the current hole. The hole-out animation starts when it reaches
     * players.length - 1.
     */
    private int holeBallCount;
    /**
     * Camera scroll speed in state 3. It starts at 24576 and is tripled once after a direction has
     * been held for one second.
     */
    private int chargeMax;
    /**
     * Swing frame at which the ball leaves the club: 9 for a normal swing and 14 for the putting
     * swing, set by startSwing.
     */
    private byte chargeLimit = 9;
    private long lastMark;
    /**
     * True when the aim points past 90, so the golfer faces left. It changes only when a state 12
     * pan completes or resetSwing runs.
     */
    private boolean facingLeft;
    /**
     * Camera X and ball screen X captured when a turn flips the facing side. course.panCamera
     * consumes them in state 12.
     */
    private int aimTarget;
    private int aimTargetX;
    /**
     * Set by finishHole when a golfer's total earns an unlock. It makes the summary screen show
     * drawHoleMessage.
     */
    private boolean showUnlocked;
    /**
     * Wind acts only while the ball is moving fast. moveBall clears this flag once both per-frame
     * steps fall below 4096, and prepareShot and randomizeWind set it again.
     */
    private boolean windActive;
    /**
     * On a putting lie these record the Y where the putt started and the Y before the latest force
     * step. Slope cases 5 and 6 compare their integer parts to decide whether to snap ballX beside
     * the slope tile.
     */
    private int shotStartY;
    private int lastBallY;
    /**
     * True only while finishHole writes the record stores, so the summary shows labels 57 and 58
     * instead of its normal footer.
     */
    private boolean saving;

    /**
     * Loaded by loadImages after the splash sequence frees the splash image. Gameplay drawing
     * assumes these images are present.
     */
    private Image sheet;
    private Image[] explosionArr;
    private Image wormImage;
    private Image flagImage;
    private Image wormFlippedImage;

    /**
     * Nine names per course, one for each hole. The hole intro greets with the name at holeIdx -
     * 1, and loadScores fills default high-score names from random entries of the matching list.
     */
    String[] namesA = {"Eric", "Nigel", "Dwayne", "Boris", "Adam", "Keith", "Bruce", "Joe", "Jake"};
    String[] namesB = {"Tom", "Philip", "Ben", "George", "Harry", "Steven", "Daniel", "James", "Dennis"};
    String[] namesC = {"Jack", "Terry", "Charlie", "Graham", "Sandro", "Darren", "Simon", "Oliver", "Russ"};

    /**
     * Live ball of the current shot only. Every golfer's resting spot is kept in their ScoreCard
     * and copied back in here by prepareShot.
     */
    private int ballX;
    private int ballY;
    private int ballVelX;
    private int ballVelY;
    /**
     * Aim in toFixed angle units. Normal lies keep it between 20 and 160, a putting lie pins it to
     * 0 or 180, and values above 90 mean aiming left.
     */
    private int aimAngle;
    /**
     * Extra velocity carried from one collision into the next. Floor, wall and slope responses mix
     * it into the new velocity and then recompute it.
     */
    private int bounceVel;
    /**
     * 0 means free flight with full gravity and air drag. 1 means resting on a surface with no
     * gravity and rolling friction. 2 means sliding on a slope or falling off the course with half
     * gravity.
     */
    private int collisionMode;
    /**
     * Tile row and column of the ball on 16-pixel tiles, refreshed by placeBall and after each
     * moveBall. The slope handlers receive them, but checkTerrain works out its own row and
     * column.
     */
    private byte tileR;
    private byte tileC;
    /**
     * 1 for a normal lie and 3 for a putting lie, chosen by placeBall from the tile under the
     * ball. Lie 3 removes wind and air drag, pins the aim to 0 or 180, blocks timed mode and uses
     * the putting swing.
     */
    private byte lieType;
    /**
     * Aim arrow offset from the ball, 30 units long, rebuilt by updateAimVector whenever the aim
     * changes.
     */
    private int aimDX;
    private int aimDY;
    /**
     * Consecutive frames with little or reversed movement. moveBall settles the shot when this
     * count grows large enough.
     */
    private byte stuck;
    /**
     * Ball position after the pending sub-step. handleCollision measures from it when it places
     * the ball back against a surface.
     */
    private int collideX;
    private int collideY;
    /**
     * Drop spot after a water landing, taken from the course zone table in moveBall and applied
     * when state 11 ends.
     */
    private int safeX;
    private int safeY;
    /**
     * Signed wind acceleration, set by randomizeWind. It is 0 whenever wind is off.
     */
    private int windDir;
    /**
     * Per-shot outcome flags, cleared by resetSwing before each shot and set by the collision and
     * movement code.
     */
    private boolean holed;
    private boolean settled;
    private boolean offCourse;
    private boolean inWater;
    private boolean collisionHandled;

    /**
     * Three blocks of five entries, one block per course, each kept in ascending order so that
     * lower is better.
     */
    public String[] highNames;
    public int[] highScores;
    /**
     * Ten persisted bytes. 0 to 2 are the no-wind course unlocks, 3 to 5 the wind-course unlocks,
     * and 6 to 9 the sound, music, grid and hints flags.
     */
    public byte[] recordData;

    /**
     * Rows of the current list menu. Each entry is both the label index drawn for the row and the
     * action code that handleKey switches on.
     */
    private int[] menuIdList;
    /**
     * count is the number of rows, menuScroll the first visible row and end one past the last
     * visible row. At most six rows are visible at once.
     */
    private int count;
    private int menuScroll;
    private int end;
    private int menuSelected;
    /**
     * Label indices for the left and right soft keys drawn by drawMessages. A value of -1 hides
     * that label.
     */
    private int leftIdx;
    private int rightIdx;
    /**
     * Current menu screen, which also serves as the label index of its title in drawTitle. It is
     * -1 before the splash sequence begins.
     */
    private int menuId;
    /**
     * Screen that the right soft key returns to. A value of -1 means the screen has no back
     * action.
     */
    private int backMenu;
    /**
     * Text shown by drawHelpText as ';'-separated lines. helpScroll is the index of the first line
     * shown.
     */
    private String helpStr;
    private int helpScroll;
    /**
     * Holds the splash image during the splash sequence, then the flag strip for the language menu
     * once setMenu(59) loads it.
     */
    private Image splash;
    /**
     * Multi-tap name entry state. cursorIndex is the insertion point, textLen the length, lastKey
     * and keyIndex track the key being cycled, keyHeld marks a character not yet committed, and
     * sessionStart times the commit.
     */
    private int cursorIndex;
    private int textLen;
    private int lastKey;
    private int keyIndex;
    private boolean keyHeld;
    private long sessionStart;
    private StringBuffer input;

    /**
     * Builds the fonts, sprite animations and fixed language-menu labels, then reads the splash
     * image, settings and scores. Nothing here starts the thread; showNotify does that.
     */
    public GolfCanvas() {
        screenW = getWidth();
        screenHeight = getHeight();
        thread = new Thread(this);
        // System face in each font. The first is bold and large, the second bold and medium, the
        // third plain and small.
        bigFont = Font.getFont(0, 1, 16);
        smallFont = Font.getFont(0, 1, 0);
        tinyFont = Font.getFont(0, 0, 8);
        // golferAnim entries 1 and 3 are the swings that startSwing plays. Entries 0 and 2 are the
        // poses shown while charging on a normal or putting lie.
        golferAnim = new AnimatedSprite(0, 0, 29, 25, 4, false);
        flagAnim = new AnimatedSprite(0, 24, 16, 36, 5, false);
        ballSprite = new AnimatedSprite(147, 60, 8, 8, 1, false);
        effectAnim = new AnimatedSprite(0, 0, 32, 32, 1, false);
        splashAnim = new AnimatedSprite(112, 24, 24, 36, 1, false);
        wormAnim = new AnimatedSprite(0, 0, 24, 24, 2, false);
        golferAnim.setFrameEntry(0, 0, 6, 80);
        golferAnim.setFrameEntry(1, 7, 13, 80);
        golferAnim.setFrameEntry(2, 0, 2, 80);
        golferAnim.setFrameEntry(3, 14, 15, 80);
        flagAnim.setFrameEntry(0, 0, 0, 80);
        flagAnim.setFrameEntry(1, 1, 1, 80);
        flagAnim.setFrameEntry(2, 2, 2, 80);
        flagAnim.setFrameEntry(3, 3, 3, 80);
        flagAnim.setFrameEntry(4, 4, 6, 80);
        splashAnim.setFrameEntry(0, 0, 2, 80);
        wormAnim.setFrameEntry(0, 0, 1, 80);
        wormAnim.setFrameEntry(1, 2, 6, 80);
        ballSprite.setFrameEntry(0, 0, 7, 120);
        effectAnim.setFrameEntry(0, 0, 7, 100);
        course = new TileMap(screenW, screenHeight);
        menuCursor = 0;
        playerCount = 1;
        // Seeded with the clock, so wind, idle animations and default score names differ between
        // runs.
        rand = new Random(System.currentTimeMillis());
        labelStrings = new String[66];
        labelStrings[59] = "LANGUAGE";
        labelStrings[60] = "ENGLISH";
        labelStrings[61] = "ESPAÑOL";
        labelStrings[62] = "FRANÇAIS";
        labelStrings[63] = "ITALIANO";
        labelStrings[64] = "DEUTSCH";
        labelStrings[65] = "Select";
        // Every session starts aiming at 45, which is up and to the right in updateAimVector's
        // mirroring.
        aimAngle = Golf.toFixed(45);
        windDir = 0;
        initResources();
    }

    /**
     * Ends the game loop and saves the option flags. The game thread then calls Golf.exitGame
     * itself when run returns.
     */
    public void stopGame() {
        running = false;
        saveSettings();
    }

    /**
     * Starts the thread only on the first show. running stays true afterwards, so later shows skip
     * this block, and paused = true makes the loop begin in menu mode.
     */
    public void showNotify() {
        if (!paused && !running) {
            paused = true;
            running = true;
            thread.start();
            Golf.playTheme();
        }
    }

    /**
     * During play, losing visibility drops into pause menu 54. If the canvas is still shown, the
     * menu is painted immediately.
     */
    public void hideNotify() {
        if (!paused) {
            pauseGame();
            if (isShown()) {
                repaint();
                serviceRepaints();
            }
        }
    }

    private void pauseGame() {
        paused = true;
        setMenu(54);
    }

    /**
     * Leaving menu mode only clears paused. The state and ball keep their values, so resuming from
     * menu 54 continues the interrupted phase.
     */
    private void resumeGame() {
        paused = false;
    }

    /**
     * Called once the splash image has been released. The seven explosion frames go into
     * explosionArr indices 0 to 6, and any failure leaves the later images null.
     */
    private void loadImages() {
        try {
            sheet = Image.createImage("/sprites.png");
            wormImage = Image.createImage("/worm.png");
            explosionArr = new Image[7];
            for (int i = 1; i <= 7; i++) {
                explosionArr[i - 1] = Image.createImage("/explosion0" + i + ".png");
            }
            wormFlippedImage = Image.createImage("/worm_flp.png");
            flagImage = Image.createImage("/fp.png");
        } catch (Exception e) {
        }
    }

    /**
     * Reads a language file of label entries followed by three counted blocks of text lines, then
     * reads the shared about file. Each block's lines are joined with ';' for drawHelpText.
     */
    public void loadLanguage(int lang) {
        DataInputStream is = null;
        try {
            String resourceName;
            // lang is the language menu row. Rows 1 to 4 pick a file and label index, while row 0
            // and any other value fall back to the default file and index 60.
            switch (lang) {
                case 1:
                    resourceName = "/es.utf";
                    languageId = 61;
                    break;
                case 2:
                    resourceName = "/fr.utf";
                    languageId = 62;
                    break;
                case 3:
                    resourceName = "/it.utf";
                    languageId = 63;
                    break;
                case 4:
                    resourceName = "/de.utf";
                    languageId = 64;
                    break;
                default:
                    resourceName = "/en.utf";
                    languageId = 60;
                    break;
            }
            is = new DataInputStream(getClass().getResourceAsStream(resourceName));
            // Each of the 59 entries starts with a short. When it is positive a readUTF string
            // follows with its own length prefix; otherwise the label is empty and nothing more is
            // read for it.
            for (int i = 0; i < 59; i++) {
                short len = is.readShort();
                if (len > 0) {
                    labelStrings[i] = is.readUTF();
                } else {
                    labelStrings[i] = "";
                }
            }
            // A count followed by that many UTF lines. Appending ';' after each line lets
            // drawHelpText find line ends with indexOf.
            helpCount = is.readShort();
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < helpCount; i++) {
                buf.append(is.readUTF());
                buf.append(";");
            }
            Golf.helpText = buf.toString();
            // Turns the line count into the last page start, which is a multiple of 8. For
            // example, 20 lines give 16, 5 lines give 0, and 16 lines give 8, so the final page is
            // a full one.
            helpCount = helpCount % 8 == 0 ? helpCount - 8 : helpCount - (helpCount % 8);
            windLockedCount = is.readShort();
            buf = new StringBuffer();
            for (int i = 0; i < windLockedCount; i++) {
                buf.append(is.readUTF());
                buf.append(";");
            }
            Golf.windLockedText = buf.toString();
            windLockedCount = windLockedCount % 8 == 0 ? windLockedCount - 8 : windLockedCount - (windLockedCount % 8);
            courseLockedCount = is.readShort();
            buf = new StringBuffer();
            for (int i = 0; i < courseLockedCount; i++) {
                buf.append(is.readUTF());
                buf.append(";");
            }
            Golf.courseLockedText = buf.toString();
            courseLockedCount = courseLockedCount % 8 == 0 ? courseLockedCount - 8 : courseLockedCount - (courseLockedCount % 8);
            is.close();
            is = new DataInputStream(getClass().getResourceAsStream("/about.utf"));
            // The about text comes from one file for every language, in the same count-then-lines
            // form.
            aboutCount = is.readShort();
            buf = new StringBuffer();
            for (int i = 0; i < aboutCount; i++) {
                buf.append(is.readUTF());
                buf.append(";");
            }
            Golf.aboutText = buf.toString();
            aboutCount = aboutCount % 8 == 0 ? aboutCount - 8 : aboutCount - (aboutCount % 8);
        } catch (Exception e) {
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Called after the last name is entered. It leaves menu mode, starts at hole 1 with golfer 1,
     * and loads the background for the chosen course.
     */
    private void startGame() {
        resumeGame();
        holeIdx = (byte) 1;
        currentIdx = 1;
        showUnlocked = false;
        loadHole();
        course.setBackground(courseId);
    }

    /**
     * opt is the menuCursor row. Row 1 enables wind, and any other value disables it and zeroes
     * windDir so that applyForces and the gauge see no wind.
     */
    public void setWindEnabled(int opt) {
        if (opt == 1) {
            windEnabled = true;
        } else {
            windEnabled = false;
            windDir = 0;
        }
    }

    /**
     * Pars for holes 1 to 9 of courses 1, 2 and any other value, indexed later with holeIdx - 1.
     */
    public void setCourse(int courseIdx) {
        courseId = (byte) courseIdx;
        if (courseIdx == 1) {
            pars = new byte[]{3, 4, 7, 8, 4, 5, 5, 6, 5};
        } else if (courseIdx == 2) {
            pars = new byte[]{2, 4, 4, 8, 7, 5, 8, 5, 5};
        } else {
            pars = new byte[]{2, 3, 4, 7, 5, 6, 4, 4, 4};
        }
    }

    /**
     * Allocates one slot more than the number of golfers. Slot 0 holds the cup position, and slots
     * 1 to numPlayers are the golfers picked by menu 1's row number.
     */
    public void initPlayers(int numPlayers) {
        players = null;
        System.gc();
        players = new ScoreCard[numPlayers + 1];
        for (int i = 0; i <= numPlayers; i++) {
            players[i] = new ScoreCard();
        }
    }

    public void setPlayerName(int idx, String name) {
        players[idx].setName(name);
    }

    /**
     * After hole 9 the index wraps to 1 and the round is finished; otherwise the next hole loads.
     */
    private void advanceHole() {
        if (++holeIdx > 9) {
            holeIdx = (byte) 1;
            finishHole();
        } else {
            loadHole();
        }
    }

    /**
     * Shows the round summary and paints once with saving set, so the saving labels are visible
     * while the record stores are written. Then it applies any unlock and merges the totals into
     * the high scores.
     */
    private void finishHole() {
        state = 9;
        saving = true;
        showUnlocked = false;
        repaint();
        serviceRepaints();
        // Finishing course n writes byte n, which menu 28 reads as the next course's slot. Course
        // 1 without wind sets recordData[1], the second no-wind row, and with wind sets
        // recordData[4]. Course 3 without wind sets slot 3, the first wind slot that
        // countUnlockedOptions counts.
        if (recordData[courseId] == 0 || (windEnabled && courseId < 3 && recordData[courseId + 3] == 0)) {
            // unlock the next course when any player finished at or under par
            for (int i = players.length - 1; i > 0; i--) {
                // Golfers are checked from the last slot down, and the first one whose totalScore
                // is zero or less is enough to unlock.
                if (players[i].totalScore > 0) {
                    continue;
                }
                showUnlocked = true;
                if (windEnabled) {
                    recordData[courseId + 3] = 1;
                } else {
                    recordData[courseId] = 1;
                }
                break;
            }
            saveSettings();
        }
        saving = false;
        updateHighScores();
    }

    /**
     * The side is Math.abs(nextInt % 2) * 2 - 1, which gives -1 or 1. The size is 1 to 3, passed
     * through toFixed and then multiplied by 15. For example, a side of -1 and a size of 2 give
     * -toFixed(2) * 15, blowing left.
     */
    private void randomizeWind() {
        windDir = (Math.abs(rand.nextInt() % 2) * 2 - 1) * Golf.toFixed(Math.abs(rand.nextInt() % 3) + 1);
        windDir *= 15;
        windActive = true;
    }

    /**
     * Loads hole holeIdx of courseId from the map resources and resets every per-hole value. The
     * state goes to 1 for the three-second intro, after which prepareShot starts golfer 1.
     */
    private void loadHole() {
        state = 1;
        holeBallCount = 0;
        if (windEnabled) {
            randomizeWind();
        }
        DataInputStream is = null;
        try {
            // Three holes share one resource file, named from the course and file index. Holes 1
            // to 3 use file 1, holes 4 to 6 use file 2 and holes 7 to 9 use file 3, so course 2
            // hole 5 reads "/map22.dat".
            int fileIdx = (holeIdx - 1) / 3 + 1;
            is = new DataInputStream(getClass().getResourceAsStream("/map" + courseId + "" + fileIdx + ".dat"));
            // Position of the hole inside its file, from 1 to 3. For example, hole 6 gives 6 % 3 =
            // 0, which becomes 3.
            int mapIdx = holeIdx % 3;
            if (mapIdx == 0) {
                mapIdx = 3;
            }
            int pos = 0;
            // Every map block is preceded by a short byte length. Skipping mapIdx - 1 blocks this
            // way leaves the stream at the wanted hole for course.load.
            for (int j = 1; j < mapIdx; j++) {
                int skip = is.readShort();
                is.skipBytes(skip);
            }
            course.load(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
        // Every slot gets strokeCount 1, so a hole-out's strokeCount equals strokes taken. Golfers
        // stand at the tee, 16384 below the ball's tee point, the same offset prepareShot
        // subtracts; slot 0 sits at the cup.
        for (int i = players.length - 1; i >= 0; i--) {
            players[i].strokeCount = 1;
            if (i > 0) {
                players[i].setPosition(course.teeX, course.teeY + 16384);
            } else {
                cupX = course.cupX;
                cupY = course.cupY;
                players[i].setPosition(course.cupX, course.cupY);
            }
        }
        aimAngle = Golf.toFixed(45);
        // Decides the lie from the tee tile and rebuilds the aim arrow before the camera is
        // centred on the ball.
        placeBall(course.teeX, course.teeY, courseId);
        course.followTarget(ballX, ballY, aimAngle, true);
        currentIdx = 1;
        autoSwing = false;
        timerStart = 0L;
        dirFlag = 0;
        slopeVel = 0;
        golferAnim.setAnimation(0, 0, 0, false);
        flagAnim.setAnimation(0, 0, 0, false);
        effectAnim.setAnimation(0, 0, 0, false);
        // Schedules the first idle flag animation. birdCount = 1 makes the first one that fires
        // animation 4.
        resetTimer(0);
        birdCount = 1;
        stateStartTime = System.currentTimeMillis();
    }

    /**
     * Puts the current golfer's ball back in play from their saved spot 16384 below it, rechecks
     * the lie, and on a putting lie faces the cup. State 2 then waits for aiming and charging
     * input.
     */
    private void prepareShot() {
        players[currentIdx].setPosition(players[currentIdx].ballX, players[currentIdx].ballY);
        placeBall(players[currentIdx].ballX, players[currentIdx].ballY - 16384, courseId);
        if (lieType == 3) {
            if (players[currentIdx].ballX < cupX) {
                dirFlag = 1;
            } else {
                dirFlag = -1;
            }
        } else {
            dirFlag = 0;
        }
        // Clears the previous shot's velocities and flags. On a putting lie the dirFlag applied
        // here snaps the aim to 0 or 180 toward the cup.
        facingLeft = resetSwing(dirFlag);
        course.followTarget(ballX, ballY, aimAngle, true);
        golferAnim.setAnimation(0, 0, 0, false);
        // ballSprite is one object shared by all golfers, so each golfer's animation state and
        // start time are saved in their ScoreCard and swapped back in before every update or draw.
        players[currentIdx].animState = ballSprite.setAnimation(0, 0, 0, false);
        players[currentIdx].startTime = ballSprite.frameStartTime;
        // The meter restarts at 1 and rises first.
        chargeLevel = 1;
        charStep = 1;
        swingDone = false;
        autoSwing = false;
        stopFlag = false;
        chargeActive = false;
        windActive = true;
        state = 2;
    }

    /**
     * Plays the swing and sets the frame at which updateState launches the ball: 14 for the
     * putting swing and 9 for the normal one. A timed shot's five seconds start here.
     */
    private void startSwing() {
        dirFlag = 0;
        if (lieType == 3) {
            golferAnim.setAnimation(3, 1, 0, false);
            chargeLimit = 14;
        } else {
            golferAnim.setAnimation(1, 1, 0, false);
            chargeLimit = 9;
        }
        swingDone = true;
        if (autoSwing) {
            timerStart = System.currentTimeMillis();
        }
    }

    private void markTime() {
        lastMark = System.currentTimeMillis();
    }

    /**
     * Advances the ball one frame and, once it has settled, records the hole-out or the stroke. It
     * then hands the turn to the next golfer or to the water delay (11) or message (10) phase.
     */
    private void updateFlight() {
        moveBall();
        // A ball moving less than 512 per frame on both axes shows the still frame; otherwise the
        // rolling animation continues from the golfer's saved sprite state.
        if (Golf.fixedMul(Math.abs(ballVelX), frameDelta) < 512
                && Golf.fixedMul(Math.abs(ballVelY), frameDelta) < 512) {
            players[currentIdx].animState = ballSprite.setAnimation(0, 0, 0, false);
            players[currentIdx].startTime = ballSprite.frameStartTime;
        } else {
            ballSprite.setState(players[currentIdx].animState, players[currentIdx].startTime);
            players[currentIdx].animState = ballSprite.setAnimation(0, 1, 1, true);
            players[currentIdx].startTime = ballSprite.frameStartTime;
        }
        // A timed shot that has neither holed nor timed out returns before the settle handling. It
        // keeps running until updateState's five-second check ends it through state 6.
        if (autoSwing) {
            if (settled) {
                players[currentIdx].animState = ballSprite.setAnimation(0, 0, 0, false);
                players[currentIdx].startTime = ballSprite.frameStartTime;
            }
            if (!holed && !stopFlag) {
                return;
            }
        }
        if (settled) {
            players[currentIdx].animState = ballSprite.setAnimation(0, 0, 0, false);
            players[currentIdx].startTime = ballSprite.frameStartTime;
            // A hole-out records the score. When every golfer is done, or on a timed shot, the
            // marker animation in state 7 starts with slopeVel pushing the marker up; otherwise
            // state 10 shows the result for three seconds.
            if (holed) {
                players[currentIdx].finished = true;
                holeBallCount++;
                players[currentIdx].recordHole(holeIdx - 1, pars[holeIdx - 1], autoSwing);
                // For example, with three golfers players.length is 4, so the third hole-out makes
                // holeBallCount 3 and starts the animation.
                if (holeBallCount == players.length - 1 || autoSwing) {
                    effectAnim.setAnimation(0, 1, 0, true);
                    stopFlag = true;
                    slopeVel = -1966080;
                    state = 7;
                    Golf.playExplosion();
                    splashAnim.setAnimation(0, 1, 1, false);
                    wormAnim.setAnimation(0, 1, 1, false);
                } else {
                    state = 10;
                    messageStart = System.currentTimeMillis();
                }
                return;
            }
            // A shot that did not hole costs one stroke. At 12 strokes the golfer is retired for
            // the hole with that count recorded.
            players[currentIdx].strokeCount++;
            if (players[currentIdx].strokeCount >= 12) {
                players[currentIdx].finished = true;
                holeBallCount++;
                players[currentIdx].recordHole(holeIdx - 1, pars[holeIdx - 1], autoSwing);
                state = 10;
                messageStart = System.currentTimeMillis();
                return;
            }
            // A water landing goes to state 11, which later places the ball at the drop spot. Off
            // the course, the stored position is left alone, so the next shot replays from the
            // previous spot.
            if (inWater) {
                state = 11;
                flashStart = System.currentTimeMillis();
            } else if (!offCourse) {
                players[currentIdx].setPosition(ballX, ballY + 16384);
            }
            // State 11 hands over the turn itself when its two seconds end.
            if (state != 11) {
                nextPlayer();
            }
        }
    }

    /**
     * With one golfer, a finished golfer goes to the scorecard; otherwise wind is rerolled and the
     * same golfer shoots again. With more golfers it walks forward from currentIdx, wrapping to 1
     * (where wind rerolls) and skipping finished golfers, and gives up after players.length - 1
     * tries.
     */
    private void nextPlayer() {
        int last = players.length - 1;
        if (last == 1) {
            if (players[currentIdx].finished) {
                state = 5;
                return;
            }
            if (windEnabled) {
                randomizeWind();
            }
        } else {
            int tries = 0;
            while (true) {
                if (tries++ == last) {
                    // No unfinished golfer was found, so the scorecard opens starting from golfer
                    // 1.
                    state = 5;
                    currentIdx = 1;
                    return;
                }
                if (++currentIdx > last) {
                    currentIdx = 1;
                    if (windEnabled) {
                        randomizeWind();
                    }
                }
                if (!players[currentIdx].finished) {
                    break;
                }
            }
        }
        prepareShot();
    }

    /**
     * Schedules the next idle flag animation. For example, nextInt % 9 + 1 lies in -7 to 9, so
     * after Math.abs the delay is 0 to 4500 ms in 500 ms steps. When an animation 3 ends, the flag
     * also gets a random resting animation from 0 to 2.
     */
    private void resetTimer(int type) {
        if (type == 3) {
            flagAnim.setAnimation(Math.abs(rand.nextInt() % 3), 0, 0, false);
        }
        birdStart = System.currentTimeMillis();
        birdDelay = Math.abs(rand.nextInt() % 9 + 1) * 500;
    }

    /**
     * Runs on each 4 or 6 press and every aiming frame. adjustAngle moves the aim one step, and if
     * that changes the facing side the camera pan in state 12 starts from the current camera and
     * ball screen X.
     */
    private void checkAimChange() {
        if (dirFlag != 0 && facingLeft != adjustAngle(dirFlag)) {
            aimTarget = course.cameraX;
            aimTargetX = Golf.fixedToInt(course.cameraX + ballX);
            state = 12;
        }
    }

    /**
     * The callbacks run on the event thread and only record the event. processKeys consumes it on
     * the game thread.
     */
    public void keyPressed(int keyCode) {
        keyPressed = true;
        keyCodeLast = keyCode;
        lastGameAction = getGameAction(keyCode);
    }

    public void keyReleased(int keyCode) {
        keyReleased = true;
        keyCodeLast = keyCode;
        lastGameAction = getGameAction(keyCode);
    }

    /**
     * Applies at most one press and one release per frame. Menus get presses while paused; in
     * play, the right soft key (-7) pauses, and the keys otherwise drive aiming, charging, camera
     * scrolling, the scorecard and the summary.
     */
    private void processKeys() {
        int swingKeyPressed;
        if (keyPressed) {
            keyPressed = false;
            if (paused) {
                handleKey();
            } else if (keyCodeLast == -7) {
                pauseGame();
            } else {
                swingKeyPressed = 0;
                // A direction while aiming and not yet swinging enters free camera scrolling.
                // Because state becomes 3 before the switch below, case 3 handles this same key
                // and starts the scroll at once.
                if (state == 2 && !swingDone) {
                    // Negative codes are non-numeric keys. The left soft key (-6) is excluded
                    // because in state 2 it toggles timed mode.
                    if (keyCodeLast < 0 && keyCodeLast != -6) {
                        if (lastGameAction == 1 || lastGameAction == 6) {
                            swingKeyPressed = 1;
                        } else if (lastGameAction == 2 || lastGameAction == 5) {
                            swingKeyPressed = 1;
                        }
                    }
                }
                if (swingKeyPressed != 0) {
                    state = 3;
                    golferAnim.setAnimation(0, 0, 0, false);
                    chargeMax = 24576;
                    flashStart = System.currentTimeMillis();
                }
                switch (state) {
                    case 2:
                        // Timed mode can only be toggled before charging starts and off a putting
                        // lie.
                        if (keyCodeLast == -6) {
                            if (!chargeActive && lieType != 3) {
                                autoSwing = !autoSwing;
                            }
                        } else if (keyCodeLast == 52) {
                            dirFlag = -1;
                            checkAimChange();
                        } else if (keyCodeLast == 54) {
                            dirFlag = 1;
                            checkAimChange();
                        } else if (keyCodeLast == 53 || lastGameAction == 8) {
                            if (!chargeActive) {
                                if (lieType == 3) {
                                    golferAnim.setAnimation(2, 1, 0, false);
                                } else {
                                    golferAnim.setAnimation(0, 1, 0, false);
                                }
                                chargeActive = true;
                            } else if (!swingDone) {
                                startSwing();
                            }
                        }
                        break;
                    case 3:
                        boolean shouldReturn = false;
                        // Each direction scrolls along one axis at chargeMax. Up makes
                        // scrollSpeedY positive and down makes it negative, and likewise for right
                        // and left on X.
                        if (keyCodeLast < 0) {
                            if (lastGameAction == 1) {
                                course.scrollSpeedY = chargeMax;
                                course.scrollSpeedX = 0;
                            } else if (lastGameAction == 6) {
                                course.scrollSpeedY = -chargeMax;
                                course.scrollSpeedX = 0;
                            } else if (lastGameAction == 2) {
                                course.scrollSpeedX = chargeMax;
                                course.scrollSpeedY = 0;
                            } else if (lastGameAction == 5) {
                                course.scrollSpeedX = -chargeMax;
                                course.scrollSpeedY = 0;
                            } else {
                                shouldReturn = true;
                            }
                        } else {
                            shouldReturn = true;
                        }
                        // Any other key ends scrolling. The camera snaps back only if the ball is
                        // within 10 pixels of a screen edge or off screen. 5 or FIRE keeps
                        // chargeActive as it was, any other key cancels charging, and the meter
                        // restarts from 1 either way.
                        if (shouldReturn) {
                            int margin = 10;
                            int screenX = Golf.fixedToInt(ballX + course.cameraX);
                            int screenY = Golf.fixedToInt(ballY + course.cameraY);
                            if (screenX - margin < 0 || screenX + margin > screenW
                                    || screenY - margin < 0 || screenY + margin > screenHeight) {
                                course.followTarget(ballX, ballY, aimAngle, true);
                            }
                            state = 2;
                            if (keyCodeLast == 53 || lastGameAction == 8) {
                                if (lieType == 3) {
                                    golferAnim.setAnimation(2, 1, 0, false);
                                } else {
                                    golferAnim.setAnimation(0, 1, 0, false);
                                }
                            } else {
                                chargeActive = false;
                            }
                            chargeLevel = 1;
                            charStep = 1;
                        }
                        break;
                    // Each press on the scorecard shows the next golfer's card. Past the last
                    // card, the next hole loads, or the round ends after hole 9.
                    case 5:
                        if (++currentIdx >= players.length) {
                            advanceHole();
                        }
                        break;
                    // The left soft key on the round summary goes to the main menu. pauseGame is
                    // called first so that paused is set for menu mode.
                    case 9:
                        if (keyCodeLast == -6) {
                            pauseGame();
                            setMenu(0);
                        }
                        break;
                }
            }
        }
        // Releasing a key stops turning in states 2 and 12. In state 3 it stops the scroll and
        // resets the speed and its one-second timer, so the next held direction starts slow again.
        if (keyReleased) {
            keyReleased = false;
            if (paused) {
                return;
            }
            switch (state) {
                case 2:
                case 12:
                    dirFlag = 0;
                    break;
                case 3:
                    chargeMax = 24576;
                    flashStart = System.currentTimeMillis();
                    course.scrollSpeedX = 0;
                    course.scrollSpeedY = 0;
                    break;
            }
        }
    }

    /**
     * Advances one frame. While paused it only runs the menu timers; otherwise it animates the
     * flag, checks the timed-shot deadline, runs the current phase, and then steps the golfer,
     * ball and effect sprites.
     */
    private void updateState() {
        if (paused) {
            updateSplash();
        } else {
            int prevAnimId;
            // flagAnim is replaced by the marker animation in state 7, so it is not advanced
            // there.
            if (state != 7) {
                prevAnimId = flagAnim.getAnimationId();
                flagAnim.updateFrame();
                // Animations 3 and 4 play once, and when they wrap back to frame 0 the next delay
                // is drawn. Otherwise, after birdDelay, birdCount counts down: reaching zero plays
                // animation 4 and draws a new count of 0 to 10, and any other value plays
                // animation 3.
                if (prevAnimId > 2) {
                    if (flagAnim.getFrameIndex() == 0) {
                        resetTimer(prevAnimId);
                    }
                } else if (System.currentTimeMillis() - birdStart >= birdDelay) {
                    if (--birdCount == 0) {
                        birdKind = Math.abs(rand.nextInt() % 3) + 1;
                        flagAnim.setAnimation(4, 1, 0, true);
                        birdCount = Math.abs(rand.nextInt() % 10 + 1);
                    } else {
                        flagAnim.setAnimation(3, 1, 0, true);
                    }
                }
            }
            // A timed shot expires five seconds after its swing began, whether the club is still
            // swinging (2) or the ball is moving (4). The effect then plays in state 6 and
            // savedState remembers which phase was cut off.
            if ((state == 2 || state == 4) && autoSwing && swingDone
                    && !stopFlag && System.currentTimeMillis() - timerStart > 5000L) {
                stopFlag = true;
                savedState = state;
                state = 6;
                effectAnim.setAnimation(0, 1, 0, true);
                timerStart = System.currentTimeMillis();
            }
            switch (state) {
                case 1:
                    // The hole intro screen stays for three seconds, then golfer 1 is set up to
                    // shoot.
                    if (System.currentTimeMillis() - stateStartTime >= 3000L) {
                        prepareShot();
                    }
                    break;
                case 2:
                    // Once the swing reaches chargeLimit, the ball launches with power 50 + 14 *
                    // chargeLevel. For example, a meter at 15 gives 260 and a meter at 1 gives 64.
                    if (swingDone) {
                        prevAnimId = golferAnim.getAnimationId();
                        if ((prevAnimId == 1 || prevAnimId == 3) && golferAnim.getFrameIndex() >= chargeLimit) {
                            state = 4;
                            players[currentIdx].animState = ballSprite.setAnimation(0, 1, 1, true);
                            players[currentIdx].startTime = ballSprite.frameStartTime;
                            chargeShot(50 + chargeLevel * 14);
                            chargeLevel = 1;
                            charStep = 1;
                        }
                        break;
                    }
                    // The meter bounces: starting at 1 with step 1 it goes 2, 3 … 15, flips, then
                    // 14 … 1, flips, and so on each frame.
                    if (chargeActive) {
                        chargeLevel += charStep;
                        if (chargeLevel == 1 || chargeLevel == 15) {
                            charStep = -charStep;
                        }
                    }
                    checkAimChange();
                    break;
                case 3:
                    // After a direction has been held for one second, the scroll speed triples
                    // from 24576 to 73728, keeping its sign. Testing chargeMax == 24576 makes this
                    // happen once per hold.
                    if (chargeMax == 24576
                            && System.currentTimeMillis() - flashStart > 1000L) {
                        chargeMax *= 3;
                        if (course.scrollSpeedY < 0) {
                            course.scrollSpeedY = -chargeMax;
                        } else if (course.scrollSpeedY > 0) {
                            course.scrollSpeedY = chargeMax;
                        }
                        if (course.scrollSpeedX < 0) {
                            course.scrollSpeedX = -chargeMax;
                        } else if (course.scrollSpeedX > 0) {
                            course.scrollSpeedX = chargeMax;
                        }
                    }
                    course.updateCamera();
                    break;
                case 4:
                    updateFlight();
                    break;
                // When the effect ends, the interrupted phase returns. A ball cut off in flight
                // costs two strokes and passes the turn; for example, a strokeCount of 10 becomes
                // 12, then 13, and the golfer is retired.
                case 6:
                    if (effectAnim.isPlaying() == 0) {
                        stopFlag = false;
                        chargeActive = false;
                        effectAnim.setAnimation(0, 0, 0, false);
                        state = savedState;
                        if (state == 4 && !holed) {
                            players[currentIdx].strokeCount += 2;
                            if (players[currentIdx].strokeCount >= 12) {
                                players[currentIdx].strokeCount += 1;
                                players[currentIdx].finished = true;
                                holeBallCount++;
                                players[currentIdx].recordHole(holeIdx - 1, pars[holeIdx - 1], autoSwing);
                                state = 10;
                                messageStart = System.currentTimeMillis();
                                break;
                            } else {
                                nextPlayer();
                            }
                        }
                    }
                    break;
                // The cup marker rises with slopeVel and falls under gravity. If it leaves the top
                // of the screen while still rising, state 8 holds for 1.5 seconds and restarts the
                // fall from rest. It lands at cupY + 16, and three seconds later it is reset to
                // cupY and the turn moves on.
                case 7:
                    splashAnim.updateFrame();
                    wormAnim.updateFrame();
                    int ballPos = players[0].ballY + course.cameraY + Golf.toFixed(24);
                    if (players[0].ballY >= cupY + Golf.toFixed(16)) {
                        if (System.currentTimeMillis() - flashStart > 3000L) {
                            players[0].ballY = cupY;
                            stopFlag = false;
                            nextPlayer();
                        }
                    } else if (slopeVel < 0 && ballPos < 0) {
                        messageStart = System.currentTimeMillis();
                        state = 8;
                    } else {
                        // Gravity for the marker. As soon as its speed turns downward, wormAnim
                        // switches to animation 1.
                        slopeVel += Golf.fixedMul(3932160, frameDelta);
                        if (slopeVel > 0) {
                            wormAnim.setAnimation(1, 0, 0, false);
                        }
                        players[0].ballY += Golf.fixedMul(slopeVel, frameDelta);
                        if (players[0].ballY >= cupY + Golf.toFixed(16)) {
                            players[0].ballY = cupY + Golf.toFixed(16);
                            wormAnim.setAnimation(1, 1, 0, false);
                            flashStart = System.currentTimeMillis();
                        }
                    }
                    break;
                case 8:
                    splashAnim.updateFrame();
                    wormAnim.updateFrame();
                    // Pauses 1.5 seconds above the screen, then resumes state 7 with zero speed so
                    // the marker falls back from rest.
                    if (System.currentTimeMillis() - messageStart >= 1500L) {
                        slopeVel = 0;
                        state = 7;
                        splashAnim.setAnimation(0, 0, 0, false);
                    }
                    break;
                case 10:
                    // Keeps the hole result text on screen for three seconds before handing over
                    // the turn.
                    if (System.currentTimeMillis() - messageStart >= 3000L) {
                        nextPlayer();
                    }
                    break;
                case 11:
                    // After two seconds the golfer is placed at the water drop spot with a
                    // one-stroke penalty. Reaching 12 strokes retires them as in updateFlight.
                    if (System.currentTimeMillis() - flashStart >= 2000L) {
                        players[currentIdx].setPosition(safeX, safeY);
                        players[currentIdx].strokeCount += 1;
                        if (players[currentIdx].strokeCount >= 12) {
                            players[currentIdx].finished = true;
                            holeBallCount++;
                            players[currentIdx].recordHole(holeIdx - 1, pars[holeIdx - 1], autoSwing);
                            state = 10;
                            messageStart = System.currentTimeMillis();
                        } else {
                            nextPlayer();
                        }
                    }
                    break;
                case 12:
                    // panCamera returns true once the pan is complete. Only then does facingLeft
                    // flip and aiming resume.
                    if (course.panCamera(aimTarget, aimTargetX, facingLeft)) {
                        facingLeft = !facingLeft;
                        state = 2;
                    }
                    break;
            }
            // The full-screen phases 1, 5 and 9 draw no sprites, so sprites are not advanced
            // there. The shared ballSprite is advanced with the current golfer's saved state, and
            // the result is stored back.
            if (state != 1 && state != 5 && state != 9) {
                if (null != golferAnim) {
                    golferAnim.updateFrame();
                }
                if (null != ballSprite) {
                    ballSprite.setState(players[currentIdx].animState, players[currentIdx].startTime);
                    ballSprite.updateFrame();
                    players[currentIdx].animState = ballSprite.state;
                    players[currentIdx].startTime = ballSprite.frameStartTime;
                }
                if (null != effectAnim) {
                    effectAnim.updateFrame();
                }
            }
        }
    }

    /**
     * Footer of the round summary when showUnlocked is set. The course picks the label, label 24
     * is added when wind is on, and for language 61 the text splits over two lines. Course 3 shows
     * the message only without wind.
     */
    private void drawHoleMessage(Graphics g) {
        g.setColor(16777215);
        if (courseId == 1) {
            if (windEnabled) {
                if (languageId == 61) {
                    g.drawString(labelStrings[30], screenW >> 1, screenHeight - 50, 1 | 32);
                    g.drawString(labelStrings[24], screenW >> 1, screenHeight - 36, 1 | 32);
                } else {
                    g.drawString(labelStrings[30] + " " + labelStrings[24], screenW >> 1, screenHeight - 40, 1 | 32);
                }
            } else {
                g.drawString(labelStrings[30], screenW >> 1, screenHeight - 40, 1 | 32);
            }
            g.drawString(labelStrings[49], screenW >> 1, screenHeight - 23, 1 | 32);
        } else if (courseId == 2) {
            if (windEnabled) {
                if (languageId == 61) {
                    g.drawString(labelStrings[31], screenW >> 1, screenHeight - 50, 1 | 32);
                    g.drawString(labelStrings[24], screenW >> 1, screenHeight - 36, 1 | 32);
                } else {
                    g.drawString(labelStrings[31] + " " + labelStrings[24], screenW >> 1, screenHeight - 40, 1 | 32);
                }
            } else {
                g.drawString(labelStrings[31], screenW >> 1, screenHeight - 40, 1 | 32);
            }
            g.drawString(labelStrings[49], screenW >> 1, screenHeight - 23, 1 | 32);
        } else if (courseId == 3 && !windEnabled) {
            if (languageId == 61) {
                g.drawString(labelStrings[29], screenW >> 1, screenHeight - 50, 1 | 32);
                g.drawString(labelStrings[24], screenW >> 1, screenHeight - 36, 1 | 32);
            } else {
                g.drawString(labelStrings[29] + " " + labelStrings[24], screenW >> 1, screenHeight - 40, 1 | 32);
            }
            g.drawString(labelStrings[49], screenW >> 1, screenHeight - 23, 1 | 32);
        }
    }

    /**
     * Menu mode delegates to drawScreen. Phases 1, 5 and 9 draw full screens. Other phases draw
     * the course, the cup or marker, the current golfer and tag, the balls and markers, the aim
     * and meter or result text, the timed-shot icon, the HUD and the wind gauge, in that order.
     */
    public void paint(Graphics g) {
        if (paused) {
            drawScreen(g);
        } else {
            g.setFont(smallFont);
            if (state == 1) {
                String playerStr;
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenHeight);
                g.setColor(16777215);
                g.setFont(Font.getFont(0, 1, 8));
                if (courseId == 1) {
                    playerStr = namesA[holeIdx - 1];
                    g.drawString(labelStrings[32] + ", " + playerStr + "!", screenW >> 1, 10, 1 | 16);
                } else if (courseId == 2) {
                    playerStr = namesB[holeIdx - 1];
                    g.drawString(labelStrings[32] + ", " + playerStr + "!", screenW >> 1, 10, 1 | 16);
                } else {
                    playerStr = namesC[holeIdx - 1];
                    g.drawString(labelStrings[32] + ", " + playerStr + "!", screenW >> 1, 10, 1 | 16);
                }
                // Subtraction binds tighter than >>, so this centres the 42-pixel picture. For
                // example, a 176-pixel-wide screen gives (176 - 42) >> 1 = 67.
                drawClippedImage(g, sheet, 184, 18, 42, 42, screenW - 42 >> 1, 65);
                g.setFont(smallFont);
                if (courseId == 1) {
                    g.drawString(labelStrings[29], screenW >> 1, 140, 1 | 16);
                } else if (courseId == 2) {
                    g.drawString(labelStrings[30], screenW >> 1, 140, 1 | 16);
                } else {
                    g.drawString(labelStrings[31], screenW >> 1, 140, 1 | 16);
                }
                g.drawString(labelStrings[33] + " " + holeIdx + " - "
                        + labelStrings[34] + " " + pars[holeIdx - 1],
                        screenW >> 1, 160, 1 | 16);
                g.drawString(labelStrings[36], screenW >> 1, 180, 1 | 16);
                return;
            }
            if (state == 5) {
                drawScorecard(g);
                return;
            }
            // The round summary lists each golfer's name and total on rows 22 pixels apart
            // starting at y = 52. Its footer depends on whether saving is still in progress.
            if (state == 9) {
                g.setClip(0, 0, screenW, screenHeight);
                g.drawImage(course.background, 0, 0, 4 | 16);
                drawLabel(g, 48, screenW >> 1, 10, 16777215, 1 | 16);
                for (int i = 1; i < players.length; i++) {
                    g.drawString(players[i].name, 15, 30 + 22 * i, 4 | 16);
                    g.drawString("" + players[i].totalScore, screenW - 15, 30 + 22 * i, 8 | 16);
                }
                g.setFont(tinyFont);
                if (saving) {
                    drawOutlinedString(g, labelStrings[57], screenW >> 1, screenHeight - 25, 16777215, 1 | 32);
                    drawOutlinedString(g, labelStrings[58], screenW >> 1, screenHeight - 5, 16777215, 1 | 32);
                } else {
                    if (showUnlocked) {
                        drawHoleMessage(g);
                    }
                    drawLabel(g, 15, 3, screenHeight - 3, 16777215, 4 | 32);
                }
                return;
            }
            course.render(g);
            if (null != players[currentIdx]) {
                // frameSize holds the horizontal size in its high 16 bits and the vertical size in
                // its low 16 bits. Half the width plus 2 and the full height put the sprite's
                // bottom centre on the cup.
                int shotOffsetX = (flagAnim.frameSize >> 16 >> 1) + 2;
                int shotOffsetY = flagAnim.frameSize & 65535;
                // During the hole-out animation the splash is drawn at the cup. The marker is
                // drawn shifted toward the side opposite the golfer while it falls, and unshifted
                // while it rises.
                if (state == 7 || state == 8) {
                    splashAnim.draw(g, sheet,
                            Golf.fixedToInt(cupX + course.cameraX) - shotOffsetX - 3,
                            Golf.fixedToInt(cupY + course.cameraY) - shotOffsetY,
                            false);
                    if (slopeVel > 0) {
                        if (players[currentIdx].ballX < cupX) {
                            wormAnim.draw(g, sheet,
                                    Golf.fixedToInt(players[0].ballX + course.cameraX) + 16 - shotOffsetX,
                                    Golf.fixedToInt(players[0].ballY + course.cameraY) - shotOffsetY,
                                    false);
                        } else {
                            wormAnim.draw(g, sheet,
                                    Golf.fixedToInt(players[0].ballX + course.cameraX) - 20 - shotOffsetX,
                                    Golf.fixedToInt(players[0].ballY + course.cameraY) - shotOffsetY,
                                    false);
                        }
                    } else {
                        wormAnim.draw(g, sheet,
                                Golf.fixedToInt(players[0].ballX + course.cameraX) - shotOffsetX,
                                Golf.fixedToInt(players[0].ballY + course.cameraY) - shotOffsetY,
                                false);
                    }
                } else {
                    flagAnim.draw(g, sheet,
                            Golf.fixedToInt(players[0].ballX + course.cameraX) - shotOffsetX,
                            Golf.fixedToInt(players[0].ballY + course.cameraY) - shotOffsetY,
                            false);
                }
                int golferOffsetX = golferAnim.frameSize >> 16 >> 1;
                int golferOffsetY = golferAnim.frameSize & 65535;
                boolean flipped;
                // Aiming past 90 uses the mirrored golfer image and moves the anchor 4 pixels the
                // other way, so the golfer stays beside the ball.
                if (aimAngle > Golf.toFixed(90)) {
                    flipped = true;
                    golferOffsetX -= 4;
                } else {
                    flipped = false;
                    golferOffsetX += 4;
                }
                if (flipped) {
                    golferAnim.draw(g, wormFlippedImage,
                            Golf.fixedToInt(players[currentIdx].ballX + course.cameraX) - golferOffsetX,
                            Golf.fixedToInt(players[currentIdx].ballY + course.cameraY) - golferOffsetY,
                            flipped);
                } else {
                    golferAnim.draw(g, wormImage,
                            Golf.fixedToInt(players[currentIdx].ballX + course.cameraX) - golferOffsetX,
                            Golf.fixedToInt(players[currentIdx].ballY + course.cameraY) - golferOffsetY,
                            flipped);
                }
                g.setClip(0, 0, screenW, screenHeight);
                g.setColor(0);
                // Language 62 takes the 13 × 11 golfer tag from flagImage. Other languages take it
                // from the sprite sheet strip at (95, 60). Either way the tag sits 7 pixels above
                // the golfer, one tile per golfer slot.
                if (languageId == 62) {
                    drawClippedImage(g, flagImage,
                            (currentIdx - 1) * 13, 0,
                            13, 11,
                            Golf.fixedToInt(players[currentIdx].ballX + course.cameraX) - golferOffsetX,
                            Golf.fixedToInt(players[currentIdx].ballY + course.cameraY) - golferOffsetY - 7);
                } else {
                    drawClippedImage(g, sheet,
                            95 + (currentIdx - 1) * 13, 60,
                            13, 11,
                            Golf.fixedToInt(players[currentIdx].ballX + course.cameraX) - golferOffsetX,
                            Golf.fixedToInt(players[currentIdx].ballY + course.cameraY) - golferOffsetY - 7);
                }
            }
            g.setClip(0, 0, screenW, screenHeight);
            // The current golfer's ball is drawn at the live ball position, with the explosion on
            // timeout. Other unfinished golfers get a triangle at their stored spot, one colour
            // per slot from 1 to 4; ballSprite state is swapped per golfer as in updateState.
            for (int i = players.length - 1; i > 0; i--) {
                if (currentIdx == i) {
                    if (stopFlag && effectAnim.isPlaying() == 1) {
                        int frame = effectAnim.getFrameIndex();
                        // Explosion frames 0 to 4 are centred on the ball (HCENTER | VCENTER).
                        // Frames 5 and 6 are drawn from a corner 16 pixels up and left of the
                        // ball.
                        if (frame < 5) {
                            g.drawImage(explosionArr[frame],
                                    Golf.fixedToInt(ballX + course.cameraX),
                                    Golf.fixedToInt(ballY + course.cameraY),
                                    1 | 2);
                        } else if (frame < 7) {
                            g.drawImage(explosionArr[frame],
                                    Golf.fixedToInt(ballX + course.cameraX) - 16,
                                    Golf.fixedToInt(ballY + course.cameraY) - 16,
                                    4 | 16);
                        }
                    }
                    ballSprite.setState(players[currentIdx].animState, players[currentIdx].startTime);
                    if (state != 7 && state != 8) {
                        ballSprite.draw(g, sheet,
                                Golf.fixedToInt(ballX + course.cameraX) - 4,
                                Golf.fixedToInt(ballY + course.cameraY) - 4,
                                false);
                    }
                } else {
                    ballSprite.setState(players[i].animState, players[i].startTime);
                    if (players[i].finished) {
                        continue;
                    }
                    g.setClip(0, 0, screenW, screenHeight);
                    int markerX = Golf.fixedToInt(players[i].ballX + course.cameraX) - 4;
                    int markerY = Golf.fixedToInt(players[i].ballY + course.cameraY);
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    switch (i) {
                        case 1:
                            dg.fillTriangle(markerX, markerY, markerX - 4, markerY + 10, markerX + 4, markerY + 10, -1);
                            break;
                        case 2:
                            dg.fillTriangle(markerX, markerY, markerX - 4, markerY + 10, markerX + 4, markerY + 10, -65536);
                            break;
                        case 3:
                            dg.fillTriangle(markerX, markerY, markerX - 4, markerY + 10, markerX + 4, markerY + 10, -256);
                            break;
                        case 4:
                            dg.fillTriangle(markerX, markerY, markerX - 4, markerY + 10, markerX + 4, markerY + 10, -16776961);
                            break;
                    }
                }
            }
            g.setClip(0, 0, screenW, screenHeight);
            // The 16 × 16 aim marker is centred on the ball plus the aim vector. While charging, a
            // 30-pixel bar under the ball fills by chargeLevel * 2, which spans 2 to 30 pixels.
            if (state == 2 || state == 12) {
                int ballScreenX = Golf.fixedToInt(ballX + course.cameraX);
                int ballScreenY = Golf.fixedToInt(ballY + course.cameraY);
                drawClippedImage(g, sheet,
                        200, 0,
                        16, 16,
                        Golf.fixedToInt(aimDX) + ballScreenX - 8,
                        Golf.fixedToInt(aimDY) + ballScreenY - 8);
                if (chargeActive) {
                    g.setColor(0);
                    g.fillRect(ballScreenX - 20, ballScreenY + 5, 30, 5);
                    g.setColor(8454143);
                    g.fillRect(ballScreenX - 20, ballScreenY + 5, chargeLevel * 2, 5);
                }
            } else if (state == 10 || state == 7 || state == 8) {
                g.setColor(16777215);
                int diff = players[currentIdx].strokeCount - pars[holeIdx - 1];
                if (players[currentIdx].strokeCount <= 1) {
                    g.drawString(labelStrings[40], screenW >> 1, (screenHeight >> 1) - 20, 1 | 16);
                    g.drawString(labelStrings[41], screenW >> 1, (screenHeight >> 1) + 5, 1 | 16);
                } else if (diff < -1) {
                    g.drawString(labelStrings[45], screenW >> 1, (screenHeight >> 1) - 20, 1 | 16);
                } else if (diff < 1) {
                    g.drawString(labelStrings[46], screenW >> 1, (screenHeight >> 1) - 20, 1 | 16);
                } else {
                    g.drawString(labelStrings[47], screenW >> 1, (screenHeight >> 1) - 20, 1 | 16);
                }
                // The named result appears only from 2 to 11 strokes, and only for a diff from -5
                // to 4. A golfer retired at 12 strokes gets no name.
                if (players[currentIdx].strokeCount > 1 && players[currentIdx].strokeCount < 12) {
                    String buf = "";
                    if (languageId == 61) {
                        buf = "¡";
                    }
                    if (diff == -5) {
                        g.drawString(buf + labelStrings[44] + " Eagle!", screenW >> 1, (screenHeight >> 1) + 5, 1 | 16);
                    } else if (diff == -4) {
                        g.drawString(buf + labelStrings[43] + " Eagle!", screenW >> 1, (screenHeight >> 1) + 5, 1 | 16);
                    } else if (diff == -3) {
                        g.drawString(buf + labelStrings[42] + " Eagle!", screenW >> 1, (screenHeight >> 1) + 5, 1 | 16);
                    } else if (diff == -2) {
                        g.drawString(buf + "Eagle!", screenW >> 1, (screenHeight >> 1) + 5, 1 | 16);
                    } else if (diff == -1) {
                        g.drawString(buf + "Birdie!", screenW >> 1, (screenHeight >> 1) + 5, 1 | 16);
                    } else if (diff == 0) {
                        g.drawString(buf + "Par!", screenW >> 1, (screenHeight >> 1) + 5, 1 | 16);
                    } else if (diff == 1) {
                        g.drawString(buf + "Bogey!", screenW >> 1, (screenHeight >> 1) + 5, 1 | 16);
                    } else if (diff == 2) {
                        g.drawString(buf + labelStrings[42] + " Bogey!", screenW >> 1, (screenHeight >> 1) + 5, 1 | 16);
                    } else if (diff == 3) {
                        g.drawString(buf + labelStrings[43] + " Bogey!", screenW >> 1, (screenHeight >> 1) + 5, 1 | 16);
                    } else if (diff == 4) {
                        g.drawString(buf + labelStrings[44] + " Bogey!", screenW >> 1, (screenHeight >> 1) + 5, 1 | 16);
                    }
                }
            } else if (state == 11) {
                g.setColor(16777215);
                g.drawString(labelStrings[39], screenW >> 1, (screenHeight >> 1) - 5, 1 | 16);
            }
            // While a timed shot runs, the icon and countdown show the whole seconds left. For
            // example, 2300 ms after the swing, (5000 - 2300) / 1000 prints "2s".
            if (autoSwing && !stopFlag && state != 10) {
                g.setColor(16777215);
                drawClippedImage(g, sheet, 168, 0, 16, 16, 2, screenHeight - 36);
                if (swingDone) {
                    g.drawString((5000L - (System.currentTimeMillis() - timerStart)) / 1000L + "s", 20, screenHeight - 20, 4 | 32);
                }
            } else {
                drawClippedImage(g, sheet, 184, 0, 16, 16, 2, screenHeight - 36);
            }
            // HUD text is drawn in black one pixel up and left, then in white over it, as a
            // shadow. A running total of 0 prints "E".
            if (state != 1 && state != 5) {
                int score = players[currentIdx].totalScore;
                g.setColor(0);
                g.drawString(labelStrings[34] + " " + pars[holeIdx - 1], screenW - 4 - 1, 2, 8 | 16);
                g.drawString(labelStrings[35] + " " + players[currentIdx].strokeCount, screenW - 4 - 1, 17, 8 | 16);
                if (score == 0) {
                    g.drawString("E", 3, screenHeight - 3 - 1, 4 | 32);
                } else {
                    g.drawString("" + score, 3, screenHeight - 3 - 1, 4 | 32);
                }
                g.setColor(16777215);
                g.drawString(labelStrings[34] + " " + pars[holeIdx - 1], screenW - 4, 3, 8 | 16);
                g.drawString(labelStrings[35] + " " + players[currentIdx].strokeCount, screenW - 4, 18, 8 | 16);
                if (score == 0) {
                    g.drawString("E", 4, screenHeight - 3, 4 | 32);
                } else {
                    g.drawString("" + score, 4, screenHeight - 3, 4 | 32);
                }
            }
            // The wind gauge draws a coloured bar on the side the wind blows toward, and the other
            // half in the second colour. Stronger wind gives a narrower bar nearer the outer edge.
            if (windEnabled) {
                int windStrength = Golf.fixedToInt(Math.abs(windDir));
                int gaugeX = screenW - 47;
                int gaugeY = screenHeight - 13;
                int barWidth = 0;
                int barX = 0;
                drawClippedImage(g, sheet, 50, 60, 45, 11, gaugeX, gaugeY);
                // Wind magnitude is 15, 30 or 45 times toFixed(1). The thresholds 20 and 40
                // therefore split the three strengths into bar widths of 13, 9 and 5.
                if (windStrength <= 20) {
                    barWidth = 13;
                    if (windDir > 0) {
                        barX = gaugeX + 28;
                    } else {
                        barX = gaugeX + 4;
                    }
                } else if (windStrength <= 40) {
                    barWidth = 9;
                    if (windDir > 0) {
                        barX = gaugeX + 32;
                    } else {
                        barX = gaugeX + 4;
                    }
                } else {
                    barWidth = 5;
                    if (windDir > 0) {
                        barX = gaugeX + 36;
                    } else {
                        barX = gaugeX + 4;
                    }
                }
                if (windDir > 0) {
                    g.setColor(15157337);
                    g.fillRect(barX, gaugeY + 3, barWidth, 5);
                    g.setColor(4349116);
                    g.fillRect(gaugeX + 4, gaugeY + 3, 17, 5);
                } else {
                    g.setColor(4349116);
                    g.fillRect(barX, gaugeY + 3, barWidth, 5);
                    g.setColor(15157337);
                    g.fillRect(gaugeX + 24, gaugeY + 3, 17, 5);
                }
            }
        }
    }

    /**
     * One frame is keys, update and paint, then timing. Frames between 30 and 100 ms get a
     * frameDelta proportional to their length. Faster frames use the 30 ms value 136 and sleep out
     * the rest of the 30 ms, and slower frames are capped at 410.
     */
    public void run() {
        long startMs = 0L;
        int frameMs = 0;
        int frameCount = 0;
        while (running) {
            startMs = System.currentTimeMillis();
            processKeys();
            updateState();
            if (isShown()) {
                repaint();
                serviceRepaints();
            }
            frameMs = (int) (System.currentTimeMillis() - startMs);
            int sleepMs;
            if (frameMs > 100) {
                frameDelta = 410;
                sleepMs = 0;
            } else if (frameMs < 30) {
                frameDelta = 136;
                sleepMs = (int) (30 - frameMs);
            } else {
                frameDelta = Golf.fixedDiv(Golf.toFixed(frameMs), 4096000);
                sleepMs = 0;
            }
            try {
                Thread.sleep(sleepMs);
            } catch (Exception e) {
            }
        }
        // Reached only after stopGame clears running. The application exit runs on the game
        // thread.
        Golf.exitGame();
        thread = null;
    }

    /**
     * Fills a box and draws two edges in a light shade and two in a dark shade, for a raised look.
     */
    private void drawBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(14535816);
        g.fillRect(x, y, width, height);
        g.setColor(16777147);
        g.drawLine(x, y, x + width, y);
        g.drawLine(x, y, x, y + height);
        g.setColor(11180373);
        g.drawLine(x + width, y, x + width, y + height);
        g.drawLine(x, y + height, x + width, y + height);
    }

    /**
     * Scorecard for the current golfer, drawn at fixed coordinates whatever the screen size. Holes
     * 1 to 5 sit on the upper rows and 6 to 9 on the lower rows, with the total in the 44-pixel
     * box.
     */
    private void drawScorecard(Graphics g) {
        String playerName = "";
        g.setColor(0);
        g.fillRect(0, 0, screenW, screenHeight);
        g.setColor(16777215);
        g.setFont(Font.getFont(0, 1, 0));
        playerName = "";
        if (courseId == 1) {
            playerName = labelStrings[29];
        } else if (courseId == 2) {
            playerName = labelStrings[30];
        } else {
            playerName = labelStrings[31];
        }
        g.drawString(playerName + " : " + labelStrings[33] + " " + String.valueOf(holeIdx), 8, 6, 4 | 16);
        playerName = labelStrings[20] + " " + String.valueOf(currentIdx);
        g.drawString(playerName + " - " + players[currentIdx].name, 8, 27, 4 | 16);
        drawBox(g, 1, 49, 174, 145);
        for (int i = 0; i < 5; i++) {
            drawBox(g, 40 + i * 22, 52, 22, 28);
        }
        for (int i = 0; i < 4; i++) {
            drawBox(g, 40 + i * 22, 122, 22, 28);
        }
        drawBox(g, 128, 122, 44, 44);
        g.setColor(8952285);
        g.fillRect(1, 80, 174, 16);
        g.fillRect(1, 150, 126, 16);
        g.setColor(12307711);
        g.fillRect(1, 80, 1, 16);
        g.fillRect(1, 150, 1, 16);
        g.setColor(5601211);
        g.fillRect(174, 80, 1, 16);
        g.setColor(16777215);
        for (int i = 0; i < 5; i++) {
            g.fillRect(41 + (22 * i), 97, 20, 23);
        }
        for (int i = 0; i < 4; i++) {
            g.fillRect(41 + (22 * i), 167, 20, 23);
        }
        g.fillRect(129, 167, 42, 24);
        g.setColor(8939059);
        g.drawString(labelStrings[33], 8, 62, 4 | 16);
        g.drawString(labelStrings[33], 8, 131, 4 | 16);
        playerName = labelStrings[52];
        // Labels longer than 5 characters are split after 3. For example, a 7-character label
        // prints its first 3 characters plus '-' and then its last 4 below.
        if (playerName.length() > 5) {
            g.drawString(playerName.substring(0, 3) + "-", 131, 136, 4 | 16);
            g.drawString(playerName.substring(3), 131, 150, 4 | 16);
        } else {
            g.drawString(playerName, 131, 146, 4 | 16);
        }
        for (int i = 0; i < 5; i++) {
            g.drawString((i + 1) + "", 51 + (22 * i), 62, 1 | 16);
        }
        for (int i = 0; i < 4; i++) {
            g.drawString((i + 6) + "", 51 + (22 * i), 131, 1 | 16);
        }
        g.setColor(3359897);
        g.drawString(labelStrings[34], 13, 83, 4 | 16);
        g.drawString(labelStrings[34], 13, 153, 4 | 16);
        for (int i = 0; i < 5; i++) {
            g.drawString(pars[i] + "", 51 + (22 * i), 83, 1 | 16);
        }
        for (int i = 0; i < 4; i++) {
            g.drawString(pars[i + 5] + "", 51 + (22 * i), 153, 1 | 16);
        }
        int j = 0;
        // Only holes up to holeIdx are filled in. A score below par takes one colour, above par
        // another, and an exact par is black.
        for (int i = 0; i < holeIdx; i++) {
            j = players[currentIdx].holeScores[i];
            if (j < pars[i]) {
                g.setColor(65280);
            } else if (j > pars[i]) {
                g.setColor(16711680);
            } else {
                g.setColor(0);
            }
            if (i < 5) {
                g.drawString(j + "", 51 + (22 * i), 104, 1 | 16);
            } else {
                g.drawString(j + "", 51 + (22 * (i - 5)), 175, 1 | 16);
            }
        }
        if (players[currentIdx].totalScore == 0) {
            g.setColor(0);
            g.drawString("E", 150, 173, 1 | 16);
        } else {
            if (players[currentIdx].totalScore < 0) {
                g.setColor(65280);
            } else {
                g.setColor(16711680);
            }
            g.drawString(players[currentIdx].totalScore + "", 150, 173, 1 | 16);
        }
    }

    /**
     * Puts the ball at (x, y) and chooses the lie from the tile below it. Course 1 counts tile ids
     * 8 and 9 as a putting surface and courses 2 and 3 count 10 and 11; group is the course id.
     */
    private void placeBall(int x, int y, int group) {
        boolean onGreen = false;
        ballX = x;
        ballY = y;
        tileR = (byte) (Golf.fixedToInt(ballY) / 16);
        tileC = (byte) (Golf.fixedToInt(ballX) / 16);
        if (group == 1
                && (course.tiles[tileR + 1][tileC] == 8 || course.tiles[tileR + 1][tileC] == 9)) {
            onGreen = true;
        } else if (group == 2
                && (course.tiles[tileR + 1][tileC] == 10 || course.tiles[tileR + 1][tileC] == 11)) {
            onGreen = true;
        } else if (group == 3
                && (course.tiles[tileR + 1][tileC] == 10 || course.tiles[tileR + 1][tileC] == 11)) {
            onGreen = true;
        }
        // A normal lie snaps the aim to 45 or 135, keeping the side the golfer faced, so every
        // shot off a putting lie starts from a standard angle.
        if (tileR >= course.rows - 1 || !onGreen) {
            if (aimAngle <= Golf.toFixed(90)) {
                aimAngle = Golf.toFixed(45);
            } else {
                aimAngle = Golf.toFixed(135);
            }
            lieType = 1;
        } else {
            // Remembers the putt's starting height for the snap test in handleCollision cases 5
            // and 6.
            shotStartY = ballY;
            lieType = 3;
        }
        updateAimVector();
    }

    /**
     * Clears the previous shot's velocities, collision mode and outcome flags, then applies dir
     * once. It returns whether the aim now faces left.
     */
    private boolean resetSwing(int dir) {
        ballVelX = 0;
        ballVelY = 0;
        bounceVel = 0;
        collisionMode = 0;
        holed = false;
        settled = false;
        offCourse = false;
        inWater = false;
        return adjustAngle(dir);
    }

    /**
     * On a putting lie the aim jumps straight to 180 or 0. Otherwise it moves 2.5 per call within
     * 20 to 160; for example, 45 with dir -1 becomes 47.5. It returns true when the aim is past
     * 90.
     */
    private boolean adjustAngle(int dir) {
        if (lieType == 3) {
            if (dir < 0) {
                aimAngle = Golf.toFixed(180);
            } else {
                aimAngle = 0;
            }
        } else if (dir < 0) {
            if (aimAngle < Golf.toFixed(160)) {
                aimAngle += Golf.parseFixed("2.5");
            }
        } else if (aimAngle > Golf.toFixed(20)) {
            aimAngle -= Golf.parseFixed("2.5");
        }
        updateAimVector();
        if (aimAngle > Golf.toFixed(90)) {
            return true;
        }
        return false;
    }

    /**
     * Angles above 90 are mirrored into 0 to 90 and the X part is negated. For example, 135
     * becomes 90 - 45 = 45, giving an arrow up and to the left.
     */
    private void updateAimVector() {
        int limit = Golf.toFixed(90);
        int angle = aimAngle;
        if (aimAngle > limit) {
            angle = limit - (aimAngle - limit);
        }
        int arrowX = 30;
        aimDX = Golf.scaleByCos(arrowX, angle);
        aimDY = Golf.scaleBySin(arrowX, angle);
        if (angle != aimAngle) {
            aimDX = -aimDX;
        }
    }

    /**
     * Uses the same mirroring as updateAimVector, with power in place of the arrow length.
     * Clearing settled lets updateFlight run the new shot.
     */
    private void chargeShot(int power) {
        int limit = Golf.toFixed(90);
        int angle = aimAngle;
        if (aimAngle > limit) {
            angle = limit - (aimAngle - limit);
        }
        ballVelX = Golf.scaleByCos(power, angle);
        ballVelY = Golf.scaleBySin(power, angle);
        if (angle != aimAngle) {
            ballVelX = -ballVelX;
        }
        settled = false;
        Golf.playSwingHit();
    }

    /**
     * Responds to contact on one side. 0 is top, 1 bottom, 2 and 3 the left and right walls, 5 and
     * 6 the two slopes and 7 the cup. ox and oy are the pixel offsets within the tile used to
     * place the ball, and collisionHandled always ends moveBall's sub-stepping.
     */
    private void handleCollision(int side, int tileType, int ox, int oy) {
        switch (side) {
            case 0: // top
                // Hitting a ceiling reverses and damps the vertical speed, damps the horizontal
                // speed, and moves the ball below the surface.
                ballVelY = -Golf.fixedMul(ballVelY, 2048);
                ballVelX = Golf.fixedMul(ballVelX, 2048);
                ballY = collideY - Golf.toFixed(oy - 4);
                break;
            case 1: // bottom
                // A rebound too small to matter makes the ball rest (mode 1) instead of bouncing.
                if (Golf.fixedMul(ballVelY, 136) < Golf.toFixed(1)) {
                    collisionMode = 1;
                    ballVelY = 0;
                }
                // Tile type 6 stops the ball dead. Type 5 sets inWater and sinks the ball at a
                // fixed speed. Other surfaces bounce unless the ball is already off course or in
                // water.
                if (tileType == 6) {
                    ballVelY = 0;
                    ballVelX = 0;
                } else if (tileType == 5) {
                    ballVelY = Golf.toFixed(10);
                    ballVelX = 0;
                    inWater = true;
                } else if (!offCourse && !inWater) {
                    ballVelY = Golf.fixedMul(-ballVelY, 2048);
                } else {
                    ballVelY = 0;
                }
                // Except on water and the cup rim, the horizontal speed is damped with bounceVel
                // and the ball is placed on top of the surface. On a putting lie no horizontal
                // damping is applied here.
                if (tileType != 5 && tileType != 7) {
                    if (lieType != 3) {
                        ballVelX = Golf.fixedMul(ballVelX + bounceVel, 2048);
                        bounceVel = Golf.fixedDiv(ballVelX, Golf.toFixed(2));
                    }
                    ballY = collideY - Golf.toFixed(oy + 4 - 16);
                }
                if (tileType == 7) {
                    ballY = collideY - Golf.toFixed(oy + 4);
                }
                break;
            case 2: // left
                // A wall on the left sends the ball back to the right: the speed is forced
                // positive and bounceVel takes half the vertical speed.
                ballVelX = Golf.fixedMul(bounceVel - ballVelX, 1229);
                bounceVel = Math.abs(Golf.fixedDiv(ballVelY, Golf.toFixed(2)));
                if (ballVelX < 0) {
                    ballVelX = -ballVelX;
                }
                ballX = collideX - Golf.toFixed(ox - 4);
                break;
            case 3: // right
                ballVelX = Golf.fixedMul(bounceVel - ballVelX, 1229);
                bounceVel = -Math.abs(Golf.fixedDiv(ballVelY, Golf.toFixed(2)));
                if (ballVelX > 0) {
                    ballVelX = -ballVelX;
                }
                ballX = collideX - Golf.toFixed(ox + 4 - 16);
                break;
            // On a putt that is still at its starting height and moving right, ballX is snapped
            // next to the tile edge before the slope turns the motion. The deflection swaps the
            // velocity axes, damps them and rebuilds bounceVel.
            case 5: // diagonal deflection
                if (lieType == 3 && ballVelX > 0
                        && Golf.fixedToInt(shotStartY) == Golf.fixedToInt(lastBallY)) {
                    ballX = Golf.toFixed(((tileC + 1) << 4) - 4);
                }
                collisionMode = 2;
                int tempX = ballVelX;
                int tempY = ballVelY;
                tempY += Golf.fixedMul(614400, frameDelta);
                ballVelY = Golf.fixedMul(-tempX - bounceVel, 1229);
                ballVelX = Golf.fixedMul(-tempY + bounceVel, 1229);
                bounceVel = Golf.fixedMul(-ballVelY, 3277) + Golf.fixedMul(ballVelX, 3277);
                break;
            case 6: // diagonal deflection, mirrored
                if (lieType == 3 && ballVelX < 0
                        && Golf.fixedToInt(shotStartY) == Golf.fixedToInt(lastBallY)) {
                    ballX = Golf.toFixed((tileC << 4) + 4);
                }
                collisionMode = 2;
                tempX = ballVelX;
                tempY = ballVelY;
                tempY += Golf.fixedMul(614400, frameDelta);
                ballVelY = Golf.fixedMul(tempX + bounceVel, 1229);
                ballVelX = Golf.fixedMul(tempY + bounceVel, 1229);
                bounceVel = Golf.fixedMul(ballVelY, 3277) + Golf.fixedMul(ballVelX, 3277);
                break;
            // The ball drops into the cup: it is centred in the cup, stopped, and marked holed so
            // moveBall settles it after four frames.
            case 7: // sink
                ballVelY = 0;
                ballVelX = 0;
                ballY = course.cupY + Golf.toFixed(2);
                ballX = course.cupX;
                bounceVel = 0;
                holed = true;
                break;
        }
        collisionHandled = true;
    }

    /**
     * Contact with this slope means localX <= 16 and localY + 4 >= localX. For example, localX 10
     * with localY 4 gives 8 < 10 and no contact, while localY 8 gives 12 and deflects.
     */
    private void handleRightSlope(int row, int col, int localX, int localY) {
        if (localX > 16 || (localY + 4) < localX) {
            collisionMode = 0;
        } else {
            handleCollision(6, 2, localX, localY);
        }
    }

    /**
     * Contact with the mirrored slope means localX >= 0 and localX + localY + 4 >= 16. For
     * example, localX 4 with localY 6 gives 14 and no contact, while localY 9 gives 17 and
     * deflects.
     */
    private void handleLeftSlope(int row, int col, int localX, int localY) {
        if (localX < 0 || (localX + localY + 4) < 16) {
            collisionMode = 0;
        } else {
            handleCollision(5, 3, localX, localY);
        }
    }

    /**
     * Only the lower half of the tile collides. The left half (x 0 to 8) behaves as the left-type
     * slope and the right half (x 8 to 16) as the right-type slope.
     */
    private void handleDoubleSlope(int row, int col, int localX, int localY) {
        int halfTileSize = 8;
        if ((localY + 4) >= halfTileSize) {
            if (localX >= 0 && localX <= halfTileSize) {
                handleLeftSlope(row, col, localX, localY);
            } else if (localX <= 16 && localX >= halfTileSize) {
                handleRightSlope(row, col, localX, localY);
            }
        }
    }

    /**
     * Only offsets 5 to 11 drop the ball into the cup. Nearer the edges the cup acts as a floor
     * with tile type 7.
     */
    private void handleCup(int localX, int localY) {
        if (localX > 4 && localX < 12) {
            handleCollision(7, 7, localX, localY);
        } else {
            handleCollision(1, 7, localX, localY);
        }
    }

    /**
     * Checks one sub-step of (dx, dy) against the ball's tile and its eight neighbours, calling
     * the matching handler. Outside the map, top, left and right count as solid (1) and below
     * counts as empty (0).
     */
    private void checkTerrain(TileMap map, int dx, int dy) {
        int row = Golf.fixedToInt(ballY) / 16;
        int col = Golf.fixedToInt(ballX) / 16;
        // A ball below the last row is off course, and no tile lookup is made.
        if (row >= map.rows) {
            offCourse = true;
            return;
        }
        byte topVal = 0, bottomVal = 0, leftVal = 0, rightVal = 0, diagTopLeft = 0;
        byte diagTopRight = 0, diagBottomLeft = 0, diagBottomRight = 0;
        byte centerVal = 0;

        // Tile at current position
        centerVal = (byte) (row > map.rows - 1 ? 0 : map.tileFlags[row][col]);

        // Tile above
        topVal = (byte) (row <= 0 ? 1 : map.tileFlags[row - 1][col]);

        // Tile below
        bottomVal = (byte) (row >= map.rows - 1 ? 0 : map.tileFlags[row + 1][col]);

        // Tile to the left
        leftVal = (byte) (col <= 0 ? 1 : map.tileFlags[row][col - 1]);

        // Tile to the right
        rightVal = (byte) (col >= map.columns - 1 ? 1 : map.tileFlags[row][col + 1]);

        // Tiles diagonal
        if (topVal == 0 && leftVal == 0) {
            // Only read when the side neighbours were real tiles, so an edge, which reads as 1,
            // never indexes outside the map.
            diagTopLeft = map.tileFlags[row - 1][col - 1];
        }
        if (topVal == 0 && rightVal == 0) {
            diagTopRight = map.tileFlags[row - 1][col + 1];
        }
        if (bottomVal == 0 && leftVal == 0) {
            diagBottomLeft = (byte) (row >= map.rows - 1 ? 0 : map.tileFlags[row + 1][col - 1]);
        }
        if (bottomVal == 0 && rightVal == 0) {
            diagBottomRight = (byte) (row >= map.rows - 1 ? 0 : map.tileFlags[row + 1][col + 1]);
        }

        // Position after this step, relative to the current tile in pixels
        collideX = ballX + dx;
        collideY = ballY + dy;
        // Pixel offset of the post-step position inside the current tile. It can fall below 0 or
        // reach past 16 when the step crosses into a neighbour, and the neighbour handlers shift
        // it by 16 to compensate.
        int lx = Golf.fixedToInt(collideX) - col * 16;
        int ly = Golf.fixedToInt(collideY) - row * 16;

        // Solid tile: push the ball back out
        if (centerVal == 1) {
            // A ball already inside a solid tile is pushed out against its direction of travel on
            // each axis. It is then placed just outside the tile, and checking stops for this
            // step.
            collisionMode = 0;

            if (ballVelX < 0) {
                handleCollision(2, centerVal, lx, ly);
                ballX = Golf.toFixed((col + 1) * 16);
            } else if (ballVelX > 0) {
                handleCollision(3, centerVal, lx, ly);
                ballX = Golf.toFixed(col * 16 - 8);
            }

            if (ballVelY < 0) {
                handleCollision(0, centerVal, lx, ly);
                ballY = Golf.toFixed((row + 1) * 16);
            } else if (ballVelY > 0) {
                handleCollision(1, centerVal, lx, ly);
                ballY = Golf.toFixed(row * 16 - 8);
            }
            return;
        } else if (centerVal == 2) {
            handleRightSlope(tileR, tileC, lx, ly);
        } else if (centerVal == 3) {
            handleLeftSlope(tileR, tileC, lx, ly);
        } else if (centerVal == 4) {
            handleDoubleSlope(tileR, tileC, lx, ly);
        } else if (centerVal == 7) {
            handleCup(lx, ly);
        }

        // A response in the ball's own tile decides this step, so the neighbour checks are
        // skipped.
        if (collisionHandled) return;

        // Moving left within 4 pixels of an empty tile's left edge, the left neighbour and the
        // diagonal in the direction of vertical travel are tested. The comparisons of lx with ly
        // choose which face of a corner tile was hit.
        if (ballVelX < 0 && lx <= 4 && centerVal == 0) {
            if ((leftVal == 1) || (leftVal == 3) || (leftVal == 6)) {
                handleCollision(2, leftVal, lx, ly);
            } else if (leftVal == 2) {
                handleRightSlope(tileR, tileC - 1, lx + 16, ly);
            } else if (leftVal == 4) {
                handleDoubleSlope(tileR, tileC - 1, lx + 16, ly);
            }
            if (ballVelY < 0 && ly <= 4) {
                if (diagTopLeft == 1 || diagTopLeft == 6) {
                    if (lx <= ly) {
                        handleCollision(0, diagTopLeft, lx, ly);
                    } else {
                        handleCollision(2, diagTopLeft, lx, ly);
                    }
                }
            } else if (ballVelY > 0 && ly + 4 >= 16) {
                if (diagBottomLeft == 7) {
                    if (lx <= 16 - ly) {
                        handleCup(lx + 16, ly - 16);
                    } else {
                        handleCollision(1, diagBottomLeft, lx, ly);
                    }
                } else if (diagBottomLeft == 1 || diagBottomLeft == 3 || diagBottomLeft == 6 || diagBottomLeft == 5) {
                    if (lx <= 16 - ly) {
                        handleCollision(1, diagBottomLeft, lx, ly);
                    } else if (diagBottomLeft != 5) {
                        handleCollision(2, diagBottomLeft, lx, ly);
                    }
                } else if (diagBottomLeft == 2) {
                    handleRightSlope(tileR + 1, tileC - 1, lx + 16, ly - 16);
                } else if (diagBottomLeft == 4) {
                    handleDoubleSlope(tileR + 1, tileC - 1, lx + 16, ly - 16);
                }
            }
        } else if (ballVelX > 0 && lx + 4 >= 16 && centerVal == 0) {
            if ((rightVal == 1) || (rightVal == 2) || (rightVal == 6)) {
                handleCollision(3, rightVal, lx, ly);
            } else if (rightVal == 3) {
                handleLeftSlope(tileR, tileC + 1, lx - 16, ly);
            } else if (rightVal == 4) {
                handleDoubleSlope(tileR, tileC + 1, lx - 16, ly);
            }
            if (ballVelY < 0 && ly <= 4) {
                if (diagTopRight == 1 || diagTopRight == 6) {
                    if ((16 - lx) <= ly) {
                        handleCollision(0, diagTopRight, lx, ly);
                    } else {
                        handleCollision(2, diagTopRight, lx, ly);
                    }
                }
            } else if (ballVelY > 0 && ly + 4 >= 16) {
                if (diagBottomRight == 7) {
                    if (lx >= ly) {
                        handleCup(lx - 16, ly - 16);
                    } else {
                        handleCollision(1, diagBottomRight, lx, ly);
                    }
                } else if (diagBottomRight == 1 || diagBottomRight == 2 || diagBottomRight == 6 || diagBottomRight == 5) {
                    if (lx >= ly) {
                        handleCollision(1, diagBottomRight, lx, ly);
                    } else {
                        if (diagBottomRight != 5) {
                            handleCollision(3, diagBottomRight, lx, ly);
                        }
                    }
                } else if (diagBottomRight == 3) {
                    handleLeftSlope(tileR + 1, tileC + 1, lx - 16, ly - 16);
                } else if (diagBottomRight == 4) {
                    handleDoubleSlope(tileR + 1, tileC + 1, lx - 16, ly - 16);
                }
            }
        }
        // A rising ball near the top of its tile hits a ceiling only when the tile above is not
        // empty.
        if (ballVelY < 0 && ly <= 4) {
            if (topVal == 0) {
                return;
            }
            handleCollision(0, topVal, lx, ly);
        } else if (ballVelY >= 0) {
            // Near the bottom of the tile a cup, solid, stop or water tile below ends the step. A
            // resting ball with nothing solid below falls back to free flight, and a slope below
            // is handed to its handler.
            if (ly + 4 >= 16) {
                if (bottomVal == 7) {
                    handleCup(lx, ly - 16);
                    return;
                } else if (bottomVal == 1 || bottomVal == 6 || bottomVal == 5) {
                    handleCollision(1, bottomVal, lx, ly);
                    return;
                }
                if (collisionMode == 1) {
                    collisionMode = 0;
                }
                if (bottomVal == 2) {
                    handleRightSlope(tileR + 1, tileC, lx, ly - 16);
                } else if (bottomVal == 3) {
                    handleLeftSlope(tileR + 1, tileC, lx, ly - 16);
                } else if (bottomVal == 4) {
                    handleDoubleSlope(tileR + 1, tileC, lx, ly - 16);
                }
            } else {
                collisionMode = 0;
            }
        }
    }

    /**
     * Applies one frame of gravity, drag, friction and wind to the velocity according to
     * collisionMode. Off course or in water the ball always uses mode 2.
     */
    private void applyForces() {
        if (offCourse || inWater) {
            collisionMode = 2;
        }
        // Gravity is only added while the vertical step per frame is under toFixed(16). Mode 2
        // gets half gravity and a resting ball gets none.
        if (Golf.fixedMul(ballVelY, frameDelta) < Golf.toFixed(16)) {
            if (collisionMode == 0) {
                ballVelY += Golf.fixedMul(614400, frameDelta);
            } else if (collisionMode == 2) {
                ballVelY += Golf.fixedDiv(Golf.fixedMul(614400, frameDelta),
                        Golf.toFixed(2));
            }
        }
        // A ball in flight off a putting lie gets air drag (× 4055) and, while windActive, wind. A
        // resting ball or any ball on a putting lie gets rolling friction of 0.92 instead.
        if (lieType != 3 && collisionMode != 1) {
            if (collisionMode == 0) {
                ballVelX = Golf.fixedMul(ballVelX, 4055);
                if (windEnabled && lieType != 3 && windActive) {
                    ballVelX += Golf.fixedMul(windDir, frameDelta);
                }
            }
        } else {
            if (collisionMode == 1) {
                ballVelY = 0;
            }
            ballVelX = Golf.fixedMul(ballVelX, Golf.parseFixed("0.92"));
        }
        // Tiny speeds are cut to zero: under 205 per frame always, or under 512 while resting, so
        // a rolling ball stops cleanly.
        int vx2 = Golf.fixedMul(ballVelX, frameDelta);
        if (Math.abs(vx2) < 205) {
            ballVelX = 0;
        } else if (Math.abs(vx2) < 512 && collisionMode == 1) {
            ballVelX = 0;
        }
    }

    /**
     * Integrates one frame: forces, sub-stepped collision tests, camera follow, then settle
     * detection. A water landing also computes the drop spot.
     */
    private void moveBall() {
        if (!holed) {
            if (lieType == 3) {
                lastBallY = ballY;
            }
            applyForces();
        }
        int dx = Golf.fixedMul(ballVelX, frameDelta);
        int dy = Golf.fixedMul(ballVelY, frameDelta);
        int rawDy = dy;
        // Wind stops once the ball slows below 4096 per frame on both axes, until the next shot or
        // reroll.
        if (windEnabled) {
            if ((Math.abs(dx) < 4096) && (Math.abs(dy) < 4096)) {
                windActive = false;
            }
        }
        int sx = Golf.fixedDiv(dx, 65536);
        int sy = Golf.fixedDiv(dy, 65536);
        // The step count is the integer part of the larger scaled displacement, with a minimum of
        // one. For example, an integer part of 3 gives three steps of roughly a third of dx and dy
        // each.
        int num = Math.abs(Math.abs(sx) > Math.abs(sy) ? sx : sy);
        if (Golf.fixedToInt(num) == 0) {
            num = Golf.toFixed(1);
        }
        // the move is split into steps of at most one pixel each
        int stepX = Golf.fixedDiv(dx, num);
        int stepY = Golf.fixedDiv(dy, num);
        int numH = Golf.fixedToInt(num);
        collisionHandled = false;
        do {
            checkTerrain(course, stepX, stepY);
            // After a collision the frame's motion is recomputed from the new velocity. Unless the
            // ball is in free flight or holed, one step's share of it is applied, and then
            // stepping stops for this frame.
            if (collisionHandled) {
                dx = Golf.fixedMul(ballVelX, frameDelta);
                dy = Golf.fixedMul(ballVelY, frameDelta);
                if (collisionMode > 0 && !holed) {
                    if (collisionMode == 1) {
                        // A resting ball uses the fixed factor 136 in place of frameDelta for its
                        // share of horizontal travel.
                        ballX += Golf.fixedDiv(Golf.fixedMul(ballVelX, 136), Golf.toFixed(numH));
                    } else {
                        ballX += Golf.fixedDiv(dx, Golf.toFixed(numH));
                    }
                    ballY += Golf.fixedDiv(dy, Golf.toFixed(numH));
                }
                // A vertical move over toFixed(5) at contact plays the bounce sound.
                if (Math.abs(dy) > Golf.toFixed(5) && !holed) {
                    Golf.playBounce();
                }
                break;
            }
            if (!offCourse && !inWater) {
                ballX += stepX;
                ballY += stepY;
            }
        } while (--numH > 0);
        // The camera follows the ball only while it is on course. An off-course or water ball
        // keeps falling by dy until settled, without being followed.
        if (!offCourse && !inWater) {
            course.followTarget(ballX, ballY, -1, false);
        } else if (!settled) {
            ballY += dy;
        }
        // Falling below the map's pixel height ends the shot as off course.
        if (ballY > Golf.toFixed(course.pixelHeight)) {
            settled = true;
            offCourse = true;
        }
        tileR = (byte) (Golf.fixedToInt(ballY) >> 4);
        tileC = (byte) (Golf.fixedToInt(ballX) >> 4);
        // the shot ends once the ball has rested for a few frames or dropped into the cup
        if (!holed && (rawDy <= 0 || dy >= 0)
                && (Math.abs(dy) >= 41 || Math.abs(dx) >= 41)) {
            // A ball counts as moving if it was not just turned from falling to rising and moved
            // at least 41 on some axis. Otherwise stuck grows, and the shot settles after more
            // than 10 such frames, or after 4 once holed.
            stuck = 0;
        } else {
            stuck++;
            if (holed && stuck >= 4 || stuck > 10) {
                settled = true;
                stuck = 0;
            }
        }
        // The drop spot comes from the course zone containing the ball's column; off course, the
        // last row is used. Precedence makes the Y term (zone value + 1) << 4, one tile below that
        // zone row.
        if (settled && inWater) {
            int zone = course.findZone(offCourse ? course.rows - 1 : tileR, tileC);
            if (zone >= 0) {
                safeX = Golf.toFixed(course.zones[zone][4] << 4) + 32768;
                safeY = Golf.toFixed(course.zones[zone][5] + 1 << 4);
            }
        }
    }

    /**
     * Loads the ten setting bytes from record 1, padding short records with zeros. A new store
     * gets course 1 unlocked and the four options on, and it is written back immediately.
     */
    private void loadSettings() {
        RecordStore store = null;
        boolean createNew = false;
        try {
            store = RecordStore.openRecordStore("golfpro", true);
            if (store.getNumRecords() == 0) {
                recordData[0] = (byte) 1;
                for (int i = 1; i < 6; i++) {
                    recordData[i] = (byte) 0;
                }
                for (int i = 6; i < 10; i++) {
                    recordData[i] = (byte) 1;
                }
                createNew = true;
            } else {
                byte[] tempData = store.getRecord(1);
                for (int i = 0; i < 10; i++) {
                    if (i < tempData.length) {
                        recordData[i] = tempData[i];
                    } else {
                        recordData[i] = (byte) 0;
                    }
                }
                sound = recordData[6] == 1;
                music = recordData[7] == 1;
                showGrid = recordData[8] == 1;
                showHints = recordData[9] == 1;
            }
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        if (createNew) {
            saveSettings();
        }
    }

    /**
     * Deleting and recreating the store keeps exactly one record, so loadSettings can always read
     * it as record 1. The option flags are copied into bytes 6 to 9 first.
     */
    public void saveSettings() {
        try {
            RecordStore.deleteRecordStore("golfpro");
        } catch (Exception e) {
        }
        recordData[6] = (byte) (sound ? 1 : 0);
        recordData[7] = (byte) (music ? 1 : 0);
        recordData[8] = (byte) (showGrid ? 1 : 0);
        recordData[9] = (byte) (showHints ? 1 : 0);
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("golfpro", true);
            store.addRecord(recordData, 0, recordData.length);
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads names and scores from record 1: for each of 15 names a length byte and that many
     * bytes, then 15 signed score bytes. An empty store is filled with defaults and saved.
     */
    public void loadScores() {
        RecordStore store = null;
        boolean createNew = false;
        try {
            store = RecordStore.openRecordStore("golfscr", true);
            if (store.getNumRecords() == 0) {
                int score = 0;
                for (int i = 0; i < 15; i++) {
                    // Each course block defaults to -2, 0, 1, 5, 7, already in the ascending order
                    // that updateHighScores relies on.
                    switch (i % 5) {
                        case 0: score = -2; break;
                        case 1: score = 0; break;
                        case 2: score = 1; break;
                        case 3: score = 5; break;
                        case 4: score = 7; break;
                    }
                    highScores[i] = score;
                    if (i < 5) {
                        highNames[i] = namesA[Math.abs(rand.nextInt() % 9)];
                    } else if (i < 10) {
                        highNames[i] = namesB[Math.abs(rand.nextInt() % 9)];
                    } else {
                        highNames[i] = namesC[Math.abs(rand.nextInt() % 9)];
                    }
                }
                createNew = true;
            } else {
                byte[] tempData = store.getRecord(1);
                int idx = 0;
                byte strLen = 0;
                for (int i = 0; i < 15; i++) {
                    strLen = tempData[idx++];
                    highNames[i] = new String(tempData, idx, strLen);
                    idx += strLen;
                }
                for (int i = 0; i < 15; i++) {
                    highScores[i] = tempData[idx++];
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        if (createNew) {
            saveScores();
        }
    }

    /**
     * Inserts each golfer's total into the five-entry block of the played course, before the first
     * strictly larger score, dropping the last entry. For example, course 2 with [-2, 0, 1, 5, 7]
     * and a total of 3 puts the new entry at index 8 and pushes 5 to index 9.
     */
    private void updateHighScores() {
        int idx = (courseId - 1) * 5;
        boolean updated = false;
        for (int j = 0; j < players.length - 1; j++) {
            int score = players[players.length - 1 - j].totalScore;
            for (int i = idx; i < idx + 5; i++) {
                if (score < highScores[i]) {
                    for (int k = idx + 5 - 1; k > i; k--) {
                        highNames[k] = highNames[k - 1];
                        highScores[k] = highScores[k - 1];
                    }
                    highNames[i] = players[players.length - 1 - j].name;
                    highScores[i] = score;
                    updated = true;
                    break;
                }
            }
        }
        if (updated) {
            saveScores();
        }
    }

    /**
     * Writes the same layout that loadScores reads. Scores are stored as single bytes and names as
     * a length byte followed by the string's bytes, using the char count as the length.
     */
    private void saveScores() {
        try {
            RecordStore.deleteRecordStore("golfscr");
        } catch (Exception e) {
        }
        RecordStore store = null;
        byte[] tempData = new byte[4096];
        int idx = 0;
        for (int i = 0; i < 15; i++) {
            int len = highNames[i].length();
            tempData[idx++] = (byte) len;
            System.arraycopy(highNames[i].getBytes(), 0, tempData, idx, len);
            idx += len;
        }
        for (int i = 0; i < 15; i++) {
            tempData[idx++] = (byte) highScores[i];
        }
        try {
            store = RecordStore.openRecordStore("golfscr", true);
            store.addRecord(tempData, 0, idx);
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Creates the arrays that loadSettings and loadScores fill. sound and music default to on in
     * case no store can be read.
     */
    private void initResources() {
        menuIdList = new int[10];
        menuId = -1;
        highNames = new String[15];
        highScores = new int[15];
        recordData = new byte[10];
        sound = true;
        music = true;
        try {
            splash = Image.createImage("/splash.png");
        } catch (Exception e) {
        }
        loadSettings();
        loadScores();
    }

    /**
     * Menu input. The left soft key or FIRE confirms the selected row or screen action, the right
     * soft key deletes a typed character or goes back, and other keys move the selection, scroll
     * text, switch the high-score course or type a name.
     */
    private void handleKey() {
        if (keyCodeLast == -6 || (keyCodeLast < 0 && lastGameAction == 8)) {
            switch (menuId) {
                case 0:
                case 3:
                case 54:
                    switch (menuIdList[menuSelected]) {
                        case 1: setMenu(22); break;
                        // The high-score view uses courseId as 0 to 2, with the background of
                        // course courseId + 1.
                        case 2: courseId = (byte) 0; course.setBackground(courseId + 1); setMenu(2); break;
                        case 3: setMenu(3); break;
                        case 4:
                            helpStr = null;
                            helpScroll = 0;
                            helpStr = Golf.helpText;
                            setMenu(4);
                            break;
                        case 5: setMenu(5); break;
                        case 6: resumeGame(); break;
                        case 7: sound = !sound; break;
                        case 8: music = !music; break;
                        case 9: showGrid = !showGrid; break;
                        case 10: showHints = !showHints; break;
                        case 51:
                            helpStr = null;
                            helpScroll = 0;
                            helpStr = Golf.aboutText;
                            setMenu(51);
                            break;
                        case 55: setMenu(55); break;
                    }
                    break;
                case 1:
                    // Menu 1 row n means n + 1 golfers. Name entry starts at screen 105 for golfer
                    // 1.
                    playerCount = menuSelected + 1;
                    initPlayers(playerCount);
                    resetTextInput();
                    setMenu(105);
                    break;
                case 5: paused = true; setMenu(0); break;
                case 22:
                    menuCursor = (byte) menuSelected;
                    // The no-wind row is always allowed. The wind row needs at least one wind
                    // course unlocked; otherwise the wind-locked text is shown over course 1's
                    // background.
                    if ((menuCursor == 0) || (countUnlockedOptions() > 0)) {
                        setMenu(28);
                        setWindEnabled(menuCursor);
                    } else {
                        helpStr = null;
                        helpScroll = 0;
                        helpStr = Golf.windLockedText;
                        course.setBackground(1);
                        setMenu(24);
                    }
                    break;
                case 28:
                    // The unlock byte is menuCursor * 3 + row. For example, wind mode's third
                    // course reads recordData[5]. A locked course shows the locked text over that
                    // course's background.
                    if (recordData[menuCursor * 3 + menuSelected] == (byte) 1) {
                        if (menuIdList[menuSelected] == 29) {
                            setCourse(1);
                        } else if (menuIdList[menuSelected] == 30) {
                            setCourse(2);
                        } else if (menuIdList[menuSelected] == 31) {
                            setCourse(3);
                        }
                        setMenu(1);
                    } else {
                        helpStr = null;
                        helpScroll = 0;
                        helpStr = Golf.courseLockedText;
                        course.setBackground(menuSelected + 1);
                        setMenu(38);
                    }
                    break;
                case 55: stopGame(); break;
                case 59:
                    Golf.stopSound();
                    // The row index is passed straight through as the language number, so rows 0
                    // to 4 match loadLanguage's cases.
                    loadLanguage(menuSelected);
                    setMenu(0);
                    break;
                // Confirming with a non-empty name stores it and moves to the next golfer's entry
                // screen, or starts the game after the last golfer. With an empty name the key
                // goes to the text handler instead.
                case 105:
                    if (input.toString().length() > 0) {
                        setPlayerName(1, input.toString());
                        if (playerCount > 1) {
                            resetTextInput();
                            setMenu(106);
                        } else {
                            startGame();
                        }
                    } else {
                        handleTextKey();
                    }
                    break;
                case 106:
                    if (input.toString().length() > 0) {
                        setPlayerName(2, input.toString());
                        if (playerCount > 2) {
                            resetTextInput();
                            setMenu(107);
                        } else {
                            startGame();
                        }
                    } else {
                        handleTextKey();
                    }
                    break;
                case 107:
                    if (input.toString().length() > 0) {
                        setPlayerName(3, input.toString());
                        if (playerCount > 3) {
                            resetTextInput();
                            setMenu(108);
                        } else {
                            startGame();
                        }
                    } else {
                        handleTextKey();
                    }
                    break;
                case 108:
                    if (input.toString().length() > 0) {
                        setPlayerName(4, input.toString());
                        startGame();
                    } else {
                        handleTextKey();
                    }
                    break;
            }
        } else if (keyCodeLast == -7) {
            switch (menuId) {
                case 105:
                case 106:
                case 107:
                case 108:
                    if (input.length() > 0) {
                        deleteChar();
                        if (input.length() == 0) {
                            leftIdx = -1;
                            rightIdx = 14;
                        }
                    } else {
                        setMenu(backMenu);
                    }
                    break;
                default:
                    if (backMenu >= 0) {
                        setMenu(backMenu);
                    }
                    break;
            }
        } else {
            switch (menuId) {
                case 0:
                case 1:
                case 3:
                case 22:
                case 28:
                case 54:
                case 59:
                    switch (lastGameAction) {
                        // Moving up from the first row wraps to the last and scrolls so the final
                        // six rows show. For example, 8 rows give end 8 and menuScroll 2; moving
                        // past the window edge otherwise shifts it by one row.
                        case 1:
                            if (menuSelected > 0) {
                                menuSelected--;
                                if (menuSelected < menuScroll) {
                                    menuScroll--;
                                    end--;
                                }
                            } else {
                                menuSelected = count - 1;
                                end = count;
                                menuScroll = end - 6;
                                if (menuScroll < 0) {
                                    menuScroll = 0;
                                }
                            }
                            break;
                        case 6:
                            if (menuSelected < count - 1) {
                                menuSelected++;
                                if (menuSelected >= end) {
                                    menuScroll++;
                                    end++;
                                }
                            } else {
                                menuSelected = 0;
                                menuScroll = 0;
                                end = menuScroll + 6;
                                if (end > count) {
                                    end = count;
                                }
                            }
                            break;
                    }
                    break;
                // Left and right switch the displayed course among 0 to 2 and change the
                // background to match.
                case 2:
                    switch (lastGameAction) {
                        case 1:
                            if (menuScroll > 0) {
                                menuScroll--;
                                end--;
                            }
                            break;
                        case 6:
                            if (end < 5) {
                                menuScroll++;
                                end++;
                            }
                            break;
                        case 2:
                            if (courseId > 0) {
                                courseId--;
                                course.setBackground(courseId + 1);
                            }
                            break;
                        case 5:
                            if (courseId < 2) {
                                courseId++;
                                course.setBackground(courseId + 1);
                            }
                            break;
                    }
                    break;
                // Up and down move the text by a page of 8 lines, clamped between 0 and the
                // rounded count that loadLanguage prepared for this screen.
                case 4:
                case 24:
                case 38:
                case 51:
                    int helpLen = 0;
                    if (menuId == 4) {
                        helpLen = helpCount;
                    } else if (menuId == 51) {
                        helpLen = aboutCount;
                    } else if (menuId == 24) {
                        helpLen = windLockedCount;
                    } else {
                        helpLen = courseLockedCount;
                    }
                    if (lastGameAction == 1) {
                        helpScroll -= 8;
                        if (helpScroll < 0) {
                            helpScroll = 0;
                        }
                    } else if (lastGameAction == 6) {
                        helpScroll += 8;
                        if (helpScroll > helpLen) {
                            helpScroll = helpLen;
                        }
                    }
                    break;
                // After typing, the left soft label appears only when there is text to confirm.
                case 105: case 106: case 107: case 108:
                    handleTextKey();
                    if (input.length() == 0) {
                        leftIdx = -1;
                        rightIdx = 14;
                    } else {
                        leftIdx = 17;
                        rightIdx = 16;
                    }
                    break;
            }
        }
    }

    /**
     * Counts the wind-course unlock bytes 3 to 5. Menu 22 requires at least one of them before
     * wind mode can be chosen.
     */
    private int countUnlockedOptions() {
        int unlocked = 0;
        for (int i = 3; i < 6; i++) {
            if (recordData[i] == (byte) 1) {
                unlocked++;
            }
        }
        return unlocked;
    }

    /**
     * Menu-mode timers. The three splash frames show for two seconds each, then the splash image
     * is released, the game images load, and the language menu opens. During name entry this
     * commits a held character after one second.
     */
    private void updateSplash() {
        switch (menuId) {
            case -1:
                setMenu(101);
                stateStartTime = System.currentTimeMillis();
                break;
            case 101:
                if (System.currentTimeMillis() - stateStartTime >= 2000L) {
                    setMenu(102);
                    stateStartTime = System.currentTimeMillis();
                }
                break;
            case 102:
                if (System.currentTimeMillis() - stateStartTime >= 2000L) {
                    setMenu(103);
                    stateStartTime = System.currentTimeMillis();
                }
                break;
            case 103:
                if (System.currentTimeMillis() - stateStartTime >= 2000L) {
                    splash = null;
                    System.gc();
                    loadImages();
                    setMenu(59);
                }
                break;
            case 105: case 106: case 107: case 108:
                updateTextTimer();
                break;
        }
    }

    /**
     * Splash screen 103 has its own background colour; every other screen is cleared to black.
     */
    private void clearScreen(Graphics g) {
        if (menuId == 103) {
            g.setColor(7510782);
        } else {
            g.setColor(0);
        }
        g.fillRect(0, 0, screenW, screenHeight);
    }

    /**
     * Draws the current menu screen over a cleared background. List menus share drawTitle and
     * drawMenu, text screens use drawHelpText, and the name screens use drawTextField.
     */
    private void drawScreen(Graphics g) {
        clearScreen(g);
        int offset = 0;
        switch (menuId) {
            case 0:
            case 1:
            case 3:
            case 22:
            case 28:
            case 54:
            case 59:
                drawTitle(g);
                drawMenu(g);
                drawMessages(g);
                break;
            case 2:
                if (course.background != null) {
                    g.drawImage(course.background, 0, 0, 4 | 16);
                    drawTitle(g);
                    drawMessages(g);
                    // Shows the five entries of the selected course's block. menuScroll is 0 here,
                    // so the block starts at courseId * 5, one row per entry 23 pixels apart.
                    offset = courseId * 5 + menuScroll;
                    int i = offset;
                    for (offset += 5; i < offset && null != highNames[i]; i++) {
                        g.drawString(highNames[i], 10, 45 + 23 * (i - offset + 5), 4 | 16);
                        g.drawString("" + highScores[i], screenW - 10, 45 + 23 * (i - offset + 5), 8 | 16);
                    }
                    // Label 27 is shown when the first entry of the table is empty.
                    if (0 == i && null == highNames[i]) {
                        g.drawString(labelStrings[27], screenW >> 1, screenHeight >> 1, 1 | 16);
                    }
                    // Each arrow image has two versions, chosen by whether another course exists
                    // on that side of courseId.
                    if (courseId > 0) {
                        drawClippedImage(g, sheet, 22, 60, 7, 11, (screenW >> 1) - 8, screenHeight - 13);
                    } else {
                        drawClippedImage(g, sheet, 29, 60, 7, 11, (screenW >> 1) - 8, screenHeight - 13);
                    }
                    if (courseId < 2) {
                        drawClippedImage(g, sheet, 36, 60, 7, 11, (screenW >> 1) + 3, screenHeight - 13);
                    } else {
                        drawClippedImage(g, sheet, 43, 60, 7, 11, (screenW >> 1) + 3, screenHeight - 13);
                    }
                }
                break;
            case 4:
            case 24:
            case 38:
            case 51:
                // Help and about screens sit on a plain background. The locked-course and
                // locked-wind screens sit on the course background chosen in handleKey.
                if (menuId == 4 || menuId == 51) {
                    clearScreen(g);
                } else {
                    g.drawImage(course.background, 0, 0, 4 | 16);
                }
                drawTitle(g);
                drawMessages(g);
                drawHelpText(g);
                break;
            case 5:
                g.setFont(bigFont);
                g.setColor(16777215);
                g.drawString(labelStrings[26], screenW >> 1, (screenHeight >> 1) - 10, 1 | 16);
                g.drawString(labelStrings[50], screenW >> 1, (screenHeight >> 1) + 7, 1 | 16);
                drawMessages(g);
                break;
            case 55:
                g.setFont(bigFont);
                g.setColor(16777215);
                if (languageId == 61) {
                    g.drawString("¿" + labelStrings[55] + "?", screenW >> 1, (screenHeight >> 1) - 10, 1 | 16);
                } else {
                    g.drawString(labelStrings[55] + "?", screenW >> 1, (screenHeight >> 1) - 10, 1 | 16);
                }
                drawMessages(g);
                break;
            case 101:
                if (splash != null) {
                    drawClippedImage(g, splash, 0, 0, 128, 44, (screenW - 128) >> 1, (screenHeight - 44) >> 1);
                }
                break;
            case 102:
                if (splash != null) {
                    drawClippedImage(g, splash, 0, 44, 128, 98, (screenW - 128) >> 1, (screenHeight - 98) >> 1);
                }
                break;
            case 103:
                if (splash != null) {
                    drawClippedImage(g, splash, 0, 142, 128, 117, (screenW - 128) >> 1, (screenHeight - 117) >> 1);
                }
                break;
            case 105:
            case 106:
            case 107:
            case 108:
                drawTitle(g);
                drawMessages(g);
                drawTextField(g, 20, (screenHeight >> 1) + 2);
                break;
        }
    }

    /**
     * The menu id doubles as the title's label index, except on the name screens, which print
     * label 20 with the golfer number. Four black copies offset by one pixel diagonally outline
     * the white title.
     */
    private void drawTitle(Graphics g) {
        String text = "";
        switch (menuId) {
            case 105:
                text = labelStrings[20] + " 1";
                break;
            case 106:
                text = labelStrings[20] + " 2";
                break;
            case 107:
                text = labelStrings[20] + " 3";
                break;
            case 108:
                text = labelStrings[20] + " 4";
                break;
            default:
                text = labelStrings[menuId];
                break;
        }
        g.setFont(bigFont);
        g.setColor(0);
        g.drawString(text, (screenW >> 1) - 1, 9, 1 | 16);
        g.drawString(text, (screenW >> 1) + 1, 11, 1 | 16);
        g.drawString(text, (screenW >> 1) + 1, 9, 1 | 16);
        g.drawString(text, (screenW >> 1) - 1, 11, 1 | 16);
        g.setColor(16777215);
        g.drawString(text, screenW >> 1, 10, 1 | 16);
    }

    /**
     * Draws the visible rows from menuScroll to end, outlined in black, with the selected row in a
     * highlight colour. The options screen adds each flag's state, and the player-count screen
     * prefixes the row number.
     */
    private void drawMenu(Graphics g) {
        String text = "";
        g.setFont(smallFont);
        int k = 0;
        for (int i = menuScroll; i < end; i++) {
            text = labelStrings[menuIdList[i]];
            int y = 45 + 23 * (i - menuScroll);
            if (menuId == 3) {
                switch (menuIdList[i]) {
                    // k keeps its last value for row ids other than 7 to 10. The right column
                    // shows label 11 when the flag is set and label 12 otherwise.
                    case 7: k = sound ? 1 : 0; break;
                    case 8: k = music ? 1 : 0; break;
                    case 9: k = showGrid ? 1 : 0; break;
                    case 10: k = showHints ? 1 : 0; break;
                }
                g.setColor(0);
                g.drawString(text, 24, y - 1, 4 | 16);
                g.drawString(labelStrings[k == 1 ? 11 : 12], screenW - 25 - 1, y - 1, 8 | 16);
                g.drawString(text, 26, y + 1, 4 | 16);
                g.drawString(labelStrings[k == 1 ? 11 : 12], screenW - 25 + 1, y + 1, 8 | 16);
                g.drawString(text, 26, y - 1, 4 | 16);
                g.drawString(labelStrings[k == 1 ? 11 : 12], screenW - 25 + 1, y - 1, 8 | 16);
                g.drawString(text, 24, y + 1, 4 | 16);
                g.drawString(labelStrings[k == 1 ? 11 : 12], screenW - 25 - 1, y + 1, 8 | 16);
                if (i == menuSelected) {
                    g.setColor(843908);
                } else {
                    g.setColor(16777215);
                }
                g.drawString(text, 25, y, 4 | 16);
                g.drawString(labelStrings[k == 1 ? 11 : 12], screenW - 25, y, 8 | 16);
            } else {
                // The language menu draws each row's 12 × 9 flag from the strip loaded by
                // setMenu(59), taken at x = 12 * row.
                if (menuId == 59) {
                    drawClippedImage(g, splash, 12 * i, 0, 12, 9, 35, y + 2);
                } else if (menuId == 1) {
                    text = (i + 1) + " " + text;
                }
                g.setColor(0);
                g.drawString(text, (screenW >> 1) - 1, y - 1, 1 | 16);
                g.drawString(text, (screenW >> 1) + 1, y + 1, 1 | 16);
                g.drawString(text, (screenW >> 1) + 1, y - 1, 1 | 16);
                g.drawString(text, (screenW >> 1) - 1, y + 1, 1 | 16);
                if (i == menuSelected) {
                    g.setColor(843908);
                } else {
                    g.setColor(16777215);
                }
                g.drawString(text, screenW >> 1, y, 1 | 16);
            }
        }
    }

    /**
     * Draws the soft-key labels in the bottom corners with the same black outline, skipping any
     * side whose index is -1.
     */
    private void drawMessages(Graphics g) {
        g.setFont(smallFont);
        if (leftIdx >= 0) {
            g.setColor(0);
            g.drawString(labelStrings[leftIdx], 4, screenHeight - 2 - 1, 4 | 32);
            g.drawString(labelStrings[leftIdx], 6, screenHeight - 2 + 1, 4 | 32);
            g.drawString(labelStrings[leftIdx], 6, screenHeight - 2 - 1, 4 | 32);
            g.drawString(labelStrings[leftIdx], 4, screenHeight - 2 + 1, 4 | 32);
            g.setColor(16777215);
            g.drawString(labelStrings[leftIdx], 5, screenHeight - 2, 4 | 32);
        }
        if (rightIdx >= 0) {
            g.setColor(0);
            g.drawString(labelStrings[rightIdx], screenW - 5 - 1, screenHeight - 2 - 1, 8 | 32);
            g.drawString(labelStrings[rightIdx], screenW - 5 + 1, screenHeight - 2 + 1, 8 | 32);
            g.drawString(labelStrings[rightIdx], screenW - 5 + 1, screenHeight - 2 - 1, 8 | 32);
            g.drawString(labelStrings[rightIdx], screenW - 5 - 1, screenHeight - 2 + 1, 8 | 32);
            g.setColor(16777215);
            g.drawString(labelStrings[rightIdx], screenW - 5, screenHeight - 2, 8 | 32);
        }
    }

    /**
     * Draws the up and down scroll arrows, using the lit version of each only when more text
     * exists in that direction.
     */
    private void drawArrows(Graphics g, boolean showLeft, boolean showRight) {
        if (showLeft) {
            drawClippedImage(g, sheet, 0, 60, 11, 7, (screenW >> 1) - 8, screenHeight - 24);
        } else {
            drawClippedImage(g, sheet, 0, 67, 11, 7, (screenW >> 1) - 8, screenHeight - 24);
        }
        if (showRight) {
            drawClippedImage(g, sheet, 11, 60, 11, 7, (screenW >> 1) + 3, screenHeight - 24);
        } else {
            drawClippedImage(g, sheet, 11, 67, 11, 7, (screenW >> 1) + 3, screenHeight - 24);
        }
    }

    /**
     * Draws only the (x, y, width, height) part of an image at (destX, destY) by clipping to the
     * target box and offsetting the whole image. For example, a sheet cell at (200, 0) drawn at
     * (50, 60) places the image origin at (-150, 60). The clip is then reset to the full screen.
     */
    private void drawClippedImage(Graphics g, Image img, int x, int y, int width, int height, int destX, int destY) {
        g.setClip(destX, destY, width, height);
        g.drawImage(img, -x + destX, -y + destY, 4 | 16);
        g.setClip(0, 0, screenW, screenHeight);
    }

    private void drawLabel(Graphics g, int index, int x, int y, int color, int anchor) {
        g.setColor(0);
        g.drawString(labelStrings[index], x - 1, y - 1, anchor);
        g.drawString(labelStrings[index], x + 1, y + 1, anchor);
        g.drawString(labelStrings[index], x + 1, y - 1, anchor);
        g.drawString(labelStrings[index], x - 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(labelStrings[index], x, y, anchor);
    }

    private void drawOutlinedString(Graphics g, String text, int x, int y, int color, int anchor) {
        g.setColor(0);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Skips helpScroll ';'-separated lines, then draws up to 8 lines centred 17 pixels apart from
     * y = 45. Empty lines leave a gap, and the arrows show whether text lies above or below.
     */
    private void drawHelpText(Graphics g) {
        int pos = 0;
        if (null == helpStr) {
            return;
        }
        char[] ch = helpStr.toCharArray();
        if (null == ch) {
            return;
        }
        int y = 16;
        int baseY = 45;
        g.setColor(16777215);
        g.setFont(Font.getFont(0, 1, 8));
        for (int i = 0; i < helpScroll; i++) {
            int end = 0;
            end = helpStr.indexOf(';', pos);
            pos += end - pos + 1;
        }
        int showCount = 8;
        for (int i = helpScroll; i < helpScroll + showCount && pos < ch.length; i++) {
            int len = 0;
            len = helpStr.indexOf(';', pos) - pos;
            if (len > 0) {
                g.drawChars(ch, pos, len, screenW >> 1, baseY, 1 | 16);
            }
            pos += len + 1;
            baseY += 17;
        }
        drawArrows(g, helpScroll > 0, pos < ch.length);
        ch = null;
    }

    /**
     * Switches to a menu screen. It fills the row list, sets the soft-key labels and back target,
     * resets the selection and scroll, and limits the visible window to six rows.
     */
    private void setMenu(int id) {
        menuScroll = 0;
        menuSelected = 0;
        backMenu = -1;
        switch (id) {
            case 0:
                menuIdList[0] = 1;
                menuIdList[1] = 2;
                menuIdList[2] = 3;
                menuIdList[3] = 4;
                menuIdList[4] = 51;
                menuIdList[5] = 55;
                count = 6;
                leftIdx = 13;
                rightIdx = 14;
                backMenu = 59;
                break;
            case 1:
                menuIdList[0] = 20;
                menuIdList[1] = 21;
                menuIdList[2] = 21;
                // Rows 21 repeat the same label. drawMenu prefixes the 1-based row number, which
                // handleKey also uses as the number of golfers.
                menuIdList[3] = 21;
                count = 4;
                leftIdx = 13;
                rightIdx = 14;
                backMenu = 28;
                break;
            case 2:
                count = 5;
                // fall through
            case 51:
                leftIdx = -1;
                rightIdx = 14;
                backMenu = 0;
                break;
            // Only the sound and music rows are listed. Back returns to whichever screen opened
            // the options, the main menu or the pause menu.
            case 3:
                count = 0;
                menuIdList[count++] = 7;
                menuIdList[count++] = 8;
                leftIdx = 13;
                rightIdx = 14;
                backMenu = menuId;
                break;
            case 4:
                leftIdx = -1;
                rightIdx = 14;
                backMenu = menuId;
                break;
            case 5:
                leftIdx = 18;
                rightIdx = 19;
                backMenu = 54;
                break;
            case 22:
                menuIdList[0] = 23;
                menuIdList[1] = 24;
                count = 2;
                leftIdx = 13;
                rightIdx = 14;
                backMenu = 0;
                break;
            case 24:
                leftIdx = -1;
                rightIdx = 14;
                backMenu = 22;
                break;
            case 28:
                menuIdList[0] = 29;
                menuIdList[1] = 30;
                menuIdList[2] = 31;
                count = 3;
                leftIdx = 13;
                rightIdx = 14;
                backMenu = 22;
                break;
            case 38:
                leftIdx = -1;
                rightIdx = 14;
                backMenu = 28;
                break;
            // The pause menu has no back target, so the right soft key does nothing and a row must
            // be chosen.
            case 54:
                menuIdList[0] = 6;
                menuIdList[1] = 3;
                menuIdList[2] = 4;
                menuIdList[3] = 5;
                count = 4;
                leftIdx = 13;
                rightIdx = -1;
                break;
            case 55:
                leftIdx = 18;
                rightIdx = 19;
                backMenu = 0;
                break;
            // The flag strip is loaded into splash here, because updateSplash clears that image
            // before the language menu first opens.
            case 59:
                try {
                    if (splash == null) {
                        splash = Image.createImage("/flags.png");
                    }
                } catch (Exception e) {
                }
                menuIdList[0] = 60;
                menuIdList[1] = 61;
                menuIdList[2] = 62;
                menuIdList[3] = 63;
                menuIdList[4] = 64;
                count = 5;
                leftIdx = 65;
                rightIdx = -1;
                break;
            case 105:
            case 106:
            case 107:
            case 108:
                resetTextInput();
                leftIdx = -1;
                rightIdx = 14;
                backMenu = 1;
                break;
        }
        menuId = id;
        // The visible window shows the first six rows at most; for example, a 6-row menu gets end
        // 6 and never scrolls.
        end = count < 6 ? count : 6;
    }

    /**
     * Empties the name buffer in place and resets the cursor and multi-tap state, so each golfer's
     * screen starts blank.
     */
    private void resetTextInput() {
        if (input == null) {
            input = new StringBuffer();
        }
        keyHeld = false;
        cursorIndex = 0;
        keyIndex = 0;
        lastKey = -1;
        sessionStart = System.currentTimeMillis();
        textLen = 0;
        input.delete(0, input.length());
    }

    /**
     * Multi-tap letters of digit keys 2 to 9. An index past the key's letters, or any other key,
     * gives '\0', which typeKey ignores.
     */
    private char keyChar(int btn, int idx) {
        switch (btn) {
            case 2: return idx < 3 ? "abc".charAt(idx) : '\0';
            case 3: return idx < 3 ? "def".charAt(idx) : '\0';
            case 4: return idx < 3 ? "ghi".charAt(idx) : '\0';
            case 5: return idx < 3 ? "jkl".charAt(idx) : '\0';
            case 6: return idx < 3 ? "mno".charAt(idx) : '\0';
            case 7: return idx < 4 ? "pqrs".charAt(idx) : '\0';
            case 8: return idx < 3 ? "tuv".charAt(idx) : '\0';
            case 9: return idx < 4 ? "wxyz".charAt(idx) : '\0';
            default: return '\0';
        }
    }

    /**
     * Number of letters on each digit key, used to wrap keyIndex. For example, key 7 cycles p, q,
     * r, s and then back to p.
     */
    private int keyCycleLength(int btn) {
        switch (btn) {
            case 2: case 3: case 4: case 5:
            case 6: case 8: return 3;
            case 7: case 9: return 4;
            default: return -1;
        }
    }

    /**
     * Accepts the pending character. The cursor moves past it, up to position 8, and the next
     * press starts a new letter.
     */
    private synchronized void commitChar() {
        keyHeld = false;
        if (cursorIndex < 8) {
            cursorIndex++;
        }
        keyIndex = 0;
    }

    /**
     * A pending letter is accepted after one second without another press on its key.
     */
    private void updateTextTimer() {
        if (keyHeld && System.currentTimeMillis() - sessionStart >= 1000L) {
            commitChar();
        }
    }

    /**
     * Deletes the character left of the cursor and moves the cursor back, or deletes the first
     * character when the cursor is at 0. A pending letter is accepted first so it can be deleted.
     */
    private void deleteChar() {
        if (keyHeld) {
            commitChar();
        }
        if (textLen > 0) {
            if (cursorIndex == 0) {
                input.deleteCharAt(0);
            } else if (cursorIndex == textLen - 1) {
                input.deleteCharAt(--cursorIndex);
            } else {
                input.deleteCharAt(--cursorIndex);
            }
            textLen--;
        }
    }

    /**
     * Multi-tap typing. For example, pressing 2 inserts 'a' as pending, a second press within one
     * second replaces it with 'b', and a third gives 'c' and wraps the index. Pressing another key
     * accepts the pending letter first.
     */
    private void typeKey(int btn) {
        if (keyHeld && (System.currentTimeMillis() - sessionStart >= 1000L)) {
            commitChar();
        }
        // Names hold at most 8 characters. At 8, only further presses of the key that is still
        // cycling are allowed.
        if (textLen < 8 || (textLen == 8 && keyHeld && btn == lastKey)) {
            if (keyHeld && lastKey != btn) {
                commitChar();
            }
            char c = keyChar(btn, keyIndex);
            if (c == '\0') {
                return;
            }
            if (keyHeld) {
                input.deleteCharAt(cursorIndex);
                input.insert(cursorIndex, c);
            } else {
                input.insert(cursorIndex, c);
                textLen++;
            }
            if (btn > 1) {
                keyHeld = true;
                sessionStart = System.currentTimeMillis();
                if (++keyIndex >= keyCycleLength(btn)) {
                    keyIndex = 0;
                }
            } else if (cursorIndex < 8) {
                cursorIndex++;
            }
        }
        lastKey = btn;
    }

    /**
     * Digit keys 2 to 9 (codes 50 to 57) type letters. Left and right move the cursor after
     * accepting any pending letter, clamped to 0 and textLen.
     */
    private void handleTextKey() {
        if (keyCodeLast > 0) {
            switch (keyCodeLast) {
                case 50: case 51: case 52: case 53:
                case 54: case 55: case 56: case 57:
                    typeKey(keyCodeLast - 48);
                    break;
            }
        } else {
            switch (lastGameAction) {
                case 2:
                    if (keyHeld) {
                        commitChar();
                    }
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 0;
                    }
                    break;
                case 5:
                    if (keyHeld) {
                        commitChar();
                    }
                    cursorIndex++;
                    if (cursorIndex > textLen) {
                        cursorIndex = textLen;
                    }
                    break;
            }
        }
    }

    /**
     * Draws the prompt and input box. With no pending letter it shows the text and a cursor that
     * blinks every 512 ms; otherwise it shows the pending letter highlighted between the text
     * before and after it.
     */
    public void drawTextField(Graphics g, int x, int y) {
        Font font = g.getFont();
        g.setColor(16777215);
        drawLabel(g, 25, screenW >> 1, y - 20, 16777215, 1 | 32);
        g.drawRect(15, y - 2, screenW - 30, 20);
        g.setFont(smallFont);
        Font aFont = smallFont;
        int i;
        if (!keyHeld) {
            g.setColor(16777215);
            g.drawString(input.toString(), x, y, 4 | 16);
            int cursorX = 0;
            int len = 0;
            // The cursor x is the sum of the character widths before it. Position textLen counts
            // as 7 pixels wide so the loop can stop there.
            for (i = 0; i <= textLen; i++) {
                int charWidth;
                if (i == textLen) {
                    charWidth = 7;
                } else {
                    charWidth = aFont.charWidth(input.charAt(i));
                }
                if (i == cursorIndex) {
                    // Elapsed time shifted right by 9 changes every 512 ms, so its parity turns
                    // the cursor on and off.
                    boolean blink = (System.currentTimeMillis() - sessionStart >> 9) % 2L == 0L;
                    if (blink) {
                        g.setColor(843908);
                        g.drawRect(x + cursorX - 1, y, 1, aFont.getHeight());
                    }
                    break;
                }
                cursorX += charWidth;
            }
            return;
        }
        // The pending letter at cursorIndex is drawn in the highlight colour. The x position
        // advances by each character's width so the three parts line up.
        String str = input.toString();
        g.setColor(16777215);
        g.drawString(str.substring(0, cursorIndex), x, y, 4 | 16);
        for (i = 0; i < cursorIndex; i++) {
            x += aFont.charWidth(input.charAt(i));
        }
        g.setColor(843908);
        g.drawString(str.substring(cursorIndex, cursorIndex + 1), x, y, 4 | 16);
        x += aFont.charWidth(input.charAt(cursorIndex));
        g.setColor(16777215);
        g.drawString(str.substring(cursorIndex + 1, textLen), x, y, 4 | 16);
    }
}
