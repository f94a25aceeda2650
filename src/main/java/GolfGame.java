import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GolfGame extends Canvas implements Runnable {

  // Screen size
  static int screenWidth;
  static int screenHeight;

  // Game states
  private static final int STATE_NEWHOLE = 0x01;
  private static final int STATE_AIM = 0x02;
  private static final int STATE_LOOK = 0x03;
  private static final int STATE_FLY = 0x04;
  private static final int STATE_SCORECARD = 0x05;
  private static final int STATE_TIMEOUT = 0x06;
  private static final int STATE_CELEBRATE = 0x07;
  private static final int STATE_CELEBRATE_WAIT = 0x08;
  private static final int STATE_ROUNDOVER = 0x09;
  private static final int STATE_HOLE_DONE = 0x0a;
  private static final int STATE_WATER = 0x0b;
  private static final int STATE_FLIP = 0x0c;

  private int state;
  private int savedState; // saved state (restored after the timeout animation)

  private Thread thread; // the game loop thread
  volatile boolean running;
  private boolean paused;
  private long splashStart;

  private int language;

  // Fonts
  private Font titleFont;
  private Font textFont;
  private Font smallFont;

  private int lastKeyCode;
  private int gameAction;
  private boolean keyDown;
  private boolean keyUp;

  private String[] texts;

  // Line counts of the scrollable texts
  private int helpCount;
  private int aboutCount;
  private int windLockedCount;
  private int courseLockedCount;

  private int frameScale; // scaling factor for the physics, depends on the frame time

  private byte group; // the course group (easy, normal or hard)
  private byte hole; // current hole
  private byte gameMode;
  private ScoreCard[] players; // index 0 is the hole marker, 1..n the players
  private Course course;
  private int playerCount; // number of players (1-4)
  private int currentPlayer;
  private boolean autoSwing;
  private boolean holeDone;
  private long timerStart;
  private long stateStart; // time the last state change occurred

  private Animation golfer;
  private Animation holeFlag;
  private Animation ballSprite;
  private Animation explosion;
  private Animation flagSprite;
  private Animation splashSprite;

  private long timeoutStart; // point in time of a timeout
  private byte swingDirection; // 1 = right, 0 = none, -1 = left
  private int powerLevel; // power level (1-15)
  private int powerStep;
  private boolean swingStopped;
  private boolean charging;
  int holeX;
  int holeY;
  private int fallSpeed;
  private int idleTimeout;
  private long idleTime;
  private int randomCount;
  private int randomIndex;
  byte[] pars; // array of hole pars
  private boolean windEnabled;
  public Random random;
  private int finishedCount;
  private int cameraSpeed;
  private byte meterLimit = 9;
  private long touchTime;
  private boolean facingLeft;
  private int lastScrollX;
  private int flipBallX;
  private boolean showUnlocked;
  private boolean windChanged;
  private boolean saving; // TRUE while the round results are being saved
  private int shotStartY;
  private int lastBallY;

  private Image spritesImage;
  private Image[] explosionFrames;
  private Image wormImage;
  private Image flagPanelImage;

  // Default names for the high score tables
  String[] namesGroup1 = { "Eric", "Nigel", "Dwayne", "Boris", "Adam", "Keith", "Bruce", "Joe", "Jake" };
  String[] namesGroup2 = { "Tom", "Philip", "Ben", "George", "Harry", "Steven", "Daniel", "James", "Dennis" };
  String[] namesGroup3 = { "Jack", "Terry", "Charlie", "Graham", "Sandro", "Darren", "Simon", "Oliver", "Russ" };

  // Ball position data
  private int ballX;
  private int ballY;
  private int ballVelX;
  private int ballVelY;
  private int aimAngle; // the angle of the shot (0-180 degrees)
  private int bounceVel;
  private int collisionMode;
  byte tileRow; // the row of the ball's location
  byte tileCol; // the column of the ball's location
  private byte shotMode;
  private int aimX;
  private int aimY;
  private byte stuckCount; // the number of frames the ball has been stuck
  private int targetX, targetY;
  private int safeX, safeY;
  private int windSpeed;
  private boolean holed;
  private boolean settled;
  private boolean offCourse;
  private boolean inHazard; // TRUE if the ball is in the water
  private boolean collided;

  // High scores and unlocked courses
  public String[] scoreNames;
  public int[] scores;
  public byte[] unlocked;

  // Menu
  private int[] menuItems;
  private int menuSize;
  private int scrollTop;
  private int scrollEnd;
  private int cursor;
  private int leftLabel;
  private int rightLabel;
  private int screenId;
  private int backScreen;

  // Options
  static boolean soundOn;
  static boolean musicOn;
  static boolean showGrid;
  static boolean showHints;

  // Text
  private String currentText;
  private int textOffset;

  // Opening splash
  private Image splashImage;

  // Name entry fields
  private int nameCursor;
  private int nameLength;
  private int lastKey;
  private int keyIndex;
  private boolean keyPending;
  private long keyTime;
  private StringBuffer nameBuffer;

  public GolfGame() {
    screenWidth = getWidth();
    screenHeight = 204;

    thread = new Thread(this); // create the game loop thread

    titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // create the animations
    golfer = new Animation(0, 0, 29, 25, 4, false);
    holeFlag = new Animation(0, 24, 16, 36, 5, false);
    ballSprite = new Animation(147, 60, 8, 8, 1, false);
    explosion = new Animation(0, 0, 32, 32, 1, false);
    flagSprite = new Animation(112, 24, 24, 36, 1, false);
    splashSprite = new Animation(0, 0, 24, 24, 2, false);

    golfer.setFrame(0, 0, 6, 80);
    golfer.setFrame(1, 7, 13, 80);
    golfer.setFrame(2, 0, 2, 80);
    golfer.setFrame(3, 14, 15, 80);

    holeFlag.setFrame(0, 0, 0, 80);
    holeFlag.setFrame(1, 1, 1, 80);
    holeFlag.setFrame(2, 2, 2, 80);
    holeFlag.setFrame(3, 3, 3, 80);
    holeFlag.setFrame(4, 4, 6, 80);

    flagSprite.setFrame(0, 0, 2, 80);
    splashSprite.setFrame(0, 0, 1, 80);
    splashSprite.setFrame(1, 2, 6, 80);
    ballSprite.setFrame(0, 0, 7, 120);

    explosion.setFrame(0, 0, 7, 100);
    // create the course
    course = new Course(screenWidth, screenHeight);

    // set starting values
    gameMode = 0;
    playerCount = 1;

    random = new Random(System.currentTimeMillis()); // initialize the random number generator

    // initialize the language menu texts
    texts = new String[66];
    texts[59] = "LANGUAGE";
    texts[60] = "ENGLISH";
    texts[61] = "ESPAÑOL";
    texts[62] = "FRANÇAIS";
    texts[63] = "ITALIANO";
    texts[64] = "DEUTSCH";
    texts[65] = "Select";
    aimAngle = Golf.toFixed(45);
    windSpeed = 0;
    setFullScreenMode(true);
    initGame();
  }

  public void releaseThread() {
    thread = null; // clean up the thread
  }

  /** Starts the game loop the first time the canvas is shown. */
  public void showNotify() {
    if (!paused && !running) {
      paused = true;
      running = true; // set the flag
      thread.start(); // starts the thread
      Golf.playTheme();
    }
  }

  /** Called when the canvas is hidden. */
  public void hideNotify() {
    if (!paused) {
      pauseGame();
      repaint();
      serviceRepaints();
    }
  }

  /** Pauses the game. */
  private void pauseGame() {
    paused = true;
    setScreen(54); // pause menu
  }

  /** Called when the game is resumed via the pause menu. */
  private void resumeGame() {
    paused = false;
  }

  // Load the game images
  private void loadImages() {
    try {
      spritesImage = Image.createImage("/sprites.png");
      wormImage = Image.createImage("/worm.png");
      explosionFrames = new Image[7];
      for (int i = 1; i <= 7; i++) {
        explosionFrames[i - 1] = Image.createImage("/explosion0" + i + ".png");
      }
    } catch (Exception e) {
      // ignore
    }
  }

  // Load text
  public void loadLanguage(int languageIndex) {
    DataInputStream dataInputStream = null;
    try {
      String localeFileName;
      switch (languageIndex) {
      case 1: // spanish
        localeFileName = "/es.utf";
        language = 61;
        break;
      case 2: // french
        localeFileName = "/fr.utf";
        language = 62;
        break;
      case 3: // italian
        localeFileName = "/it.utf";
        language = 63;
        break;
      case 4: // german
        localeFileName = "/de.utf";
        language = 64;
        break;
      default: // english
        localeFileName = "/en.utf";
        language = 60;
        break;
      }
      dataInputStream = new DataInputStream(getClass().getResourceAsStream(localeFileName));
      for (int i = 0; i < 59; ++i) {
        int strlen = dataInputStream.readShort();
        if (strlen > 0) {
          texts[i] = dataInputStream.readUTF();
        } else {
          texts[i] = "";
        }
      }
      helpCount = dataInputStream.readShort();
      StringBuffer strBuf = new StringBuffer();
      for (int i = 0; i < helpCount; i++) {
        strBuf.append(dataInputStream.readUTF()).append(";");
      }
      Golf.helpText = strBuf.toString();
      // round down to a full page of 8 lines
      helpCount = helpCount % 8 == 0 ? (helpCount - 8) : (helpCount - helpCount % 8);
      windLockedCount = dataInputStream.readShort();
      strBuf.delete(0, strBuf.length());
      for (int i = 0; i < windLockedCount; i++) {
        strBuf.append(dataInputStream.readUTF()).append(";");
      }
      Golf.windLockedText = strBuf.toString();
      windLockedCount = windLockedCount % 8 == 0 ? (windLockedCount - 8) : (windLockedCount - windLockedCount % 8);
      courseLockedCount = dataInputStream.readShort();
      strBuf.delete(0, strBuf.length());
      for (int i = 0; i < courseLockedCount; i++) {
        strBuf.append(dataInputStream.readUTF()).append(";");
      }
      Golf.courseLockedText = strBuf.toString();
      courseLockedCount = courseLockedCount % 8 == 0 ? (courseLockedCount - 8) : (courseLockedCount - courseLockedCount % 8);
      dataInputStream.close();
      dataInputStream = new DataInputStream(getClass().getResourceAsStream("/about.utf"));
      aboutCount = dataInputStream.readShort();
      strBuf.delete(0, strBuf.length());
      for (int i = 0; i < aboutCount; i++) {
        strBuf.append(dataInputStream.readUTF()).append(";");
      }
      Golf.aboutText = strBuf.toString();
      aboutCount = aboutCount % 8 == 0 ? (aboutCount - 8) : (aboutCount - aboutCount % 8);
    } catch (Exception ex) {
    } finally {
      try {
        dataInputStream.close();
      } catch (Exception ex2) {
      }
    }

    if (language == 62 && null == flagPanelImage) {
      try {
        flagPanelImage = Image.createImage("/fp.png");
      } catch (Exception e) {
      }
    } else if (language != 62) {
      flagPanelImage = null;
    }
  }

  /** Restarts the game making it ready to play. */
  private void restartGame() {
    resumeGame();
    hole = 1;
    currentPlayer = 1;
    showUnlocked = false;
    loadHole();
    course.loadBackground(group);
  }

  /**
   * Sets whether wind is enabled.
   */
  public void setWindEnabled(int enabled) {
    if (enabled == 1) {
      windEnabled = true;
    } else {
      windEnabled = false;
      windSpeed = 0;
    }
  }

  /**
   * Sets the current course group and its pars.
   * 
   * @param value The course group to play (1-3).
   */
  public void setGroup(int value)
  {
    // set the current group
    group = (byte)value;

    // set the pars
    if (value == 1)
      pars = new byte[] { 3, 4, 7, 8, 4, 5, 5, 6, 5 };
    else if (value == 2)
      pars = new byte[] { 2, 4, 4, 8, 7, 5, 8, 5, 5 };
    else
      pars = new byte[] { 2, 3, 4, 7, 5, 6, 4, 4, 4 };
  }

  /**
   * Creates the ScoreCard objects and initializes them.
   * 
   * @param playerCount The number of players; one more card is created for the hole marker.
   */
  public void createPlayers(int playerCount)
  {
    // free the previous score cards
    players = null;
    System.gc();

    // create the score card objects
    players = new ScoreCard[playerCount + 1];
    for (int i = 0; i <= playerCount; i++)
      players[i] = new ScoreCard();
  }

  /**
   * Sets the name of a player by index.
   * 
   * @param playerIndex The index of the player.
   * @param name The name of the player to set.
   */
  public void setPlayerName(int playerIndex, String name)
  {
    players[playerIndex].setName(name);
  }

  /** Function called at the end of each hole. */
  private void advanceHole()
  {
    // handle nine holes completed
    if (++hole > 9) {
      // reset the hole to the first
      hole = 1;

      // process game completion
      finishRound();
    } else {
      // set up the next hole
      loadHole();
    }
  }

  /** Tally scores at the end of the round. */
  private void finishRound() {
    state = STATE_ROUNDOVER;
    saving = true;
    showUnlocked = false;

    // repaint the results
    repaint();
    serviceRepaints();

    if (unlocked[group] == 0 || (windEnabled && group < 3 && unlocked[group + 3] == 0)) {
      // unlock the next course if any player finished at or under par
      int i = players.length - 1;
      while (i > 0) {
        if (players[i].totalScore > 0) {
          i--;
          continue;
        }
        showUnlocked = true;
        if (windEnabled) {
          unlocked[group + 3] = 1;
        } else {
          unlocked[group] = 1;
        }
        break;
      }
      saveData();
    }

    saving = false;
    updateTopScores();
  }

  private void pickWind() {
    // pick a random wind direction and speed
    this.windSpeed =
        random.nextInt() % 2 == 0 ? -1 : 1;
    this.windSpeed *= Golf.toFixed(Math.abs(random.nextInt() % 3) + 1);

    this.windSpeed *= 15;
    windChanged = true;
  }

  /** Set up the current hole. */
  private void loadHole() {
    state = STATE_NEWHOLE;
    finishedCount = 0;

    if (windEnabled) {
      // pick a random wind direction and speed
      this.pickWind();
    }

    // load the current hole map
    try {
      // three holes are stored in each map file
      int holeGroup = (hole - 1) / 3 + 1;

      DataInputStream dataInput = new DataInputStream(getClass().getResourceAsStream("/map" + group + "" + holeGroup + ".dat"));

      int holeIndex = hole % 3;
      if (holeIndex == 0) holeIndex = 3;

      // skip the preceding holes
      for (int curIndex = 1; curIndex < holeIndex; curIndex++)
      {
        dataInput.skipBytes(dataInput.readShort());
      }

      course.load(dataInput);
      dataInput.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

    System.gc();

    for (int k = players.length - 1; k >= 0; k--) {
      players[k].strokeCount = 1;
      if (k > 0) {
        // set the initial ball position of each player
        players[k].setPosition(course.teeX, course.teeY + 16384);
      } else {
        // store the hole coordinates
        holeX = course.cupX;
        holeY = course.cupY;

        // the marker sits on the hole
        players[k].setPosition(course.cupX, course.cupY);
      }
    }

    aimAngle = Golf.toFixed(45);
    placeBall(course.teeX, course.teeY, group);

    // initialize the camera
    course.clampCamera(ballX, ballY, aimAngle, true);

    currentPlayer = 1;
    autoSwing = false;
    timerStart = 0L;
    swingDirection = 0;
    holeDone = false;
    fallSpeed = 0;

    // reset all animations
    golfer.play(0, 0, 0, false);
    holeFlag.play(0, 0, 0, false);
    explosion.play(0, 0, 0, false);

    // reset the idle timer
    resetIdleTimer(0);
    this.randomCount = 1;
    splashStart = System.currentTimeMillis();
  }

  /** Prepares the current player's shot. */
  private void startShot() {
    players[currentPlayer].setPosition(players[currentPlayer].ballX, players[currentPlayer].ballY);
    placeBall(players[currentPlayer].ballX, players[currentPlayer].ballY - 16384, group);

    if (shotMode == 3) {
      // overhead shots always face the hole
      if (players[currentPlayer].ballX < holeX) {
        swingDirection = 1;
      } else {
        swingDirection = -1;
      }
    } else {
      swingDirection = 0;
    }

    facingLeft = this.applyShot(this.swingDirection);

    // reset the camera
    course.clampCamera(ballX, ballY, aimAngle, true);

    // reset the animations
    golfer.play(0, 0, 0, false);
    this.players[currentPlayer].animState = ballSprite.play(0, 0, 0, false);
    players[currentPlayer].startTime = ballSprite.timestamp;

    // initialize the power
    powerLevel = 1;
    powerStep = 1;

    // clear the swing status
    swingStopped = false;
    autoSwing = false;
    holeDone = false;
    charging = false;
    windChanged = true;

    state = STATE_AIM;
  }

  /** Stop a swing in progress. */
  private void stopSwing() {
    swingDirection = 0;

    if (shotMode == 3) {
      golfer.play(3, 1, 0, false);
      meterLimit = 14;
    } else {
      golfer.play(1, 1, 0, false);
      meterLimit = 9;
    }

    this.swingStopped = true;
    if (autoSwing) {
      timerStart = System.currentTimeMillis();
    }
  }

  private void markTouch() {
    touchTime = System.currentTimeMillis();
  }

  // Updates the ball during flight
  private void updateFlight() {
    moveBall();

    if (Golf.fixedMul(Math.abs(ballVelX),
        frameScale) < 512
        && Golf.fixedMul(Math.abs(ballVelY),
            frameScale) < 512) {
      // stop the ball animation when moving slowly
      this.players[this.currentPlayer].animState = ballSprite.play(0, 0, 0, false);
      players[currentPlayer].startTime = ballSprite.timestamp;
    } else {
      // continue the ball animation from its stored state
      ballSprite.setState(this.players[this.currentPlayer].animState, players[this.currentPlayer].startTime);
      this.players[this.currentPlayer].animState = ballSprite.play(0, 1, 1, true);
      players[currentPlayer].startTime = ballSprite.timestamp;
    }

    if (autoSwing) {
      if (settled) {
        this.players[this.currentPlayer].animState = ballSprite.play(0, 0, 0, false);
        players[currentPlayer].startTime = ballSprite.timestamp;
      }

      // wait for the timeout unless the ball was holed
      if (!holed && !holeDone) {
        return;
      }
    }

    // is the ball settled?
    if (settled) {
      this.players[this.currentPlayer].animState = ballSprite.play(0, 0, 0, false);
      players[currentPlayer].startTime = ballSprite.timestamp;

      if (holed) {
        this.players[this.currentPlayer].finished = true; // mark the ball as finished
        finishedCount++;

        this.players[this.currentPlayer].recordHole(hole - 1, pars[hole - 1], autoSwing);

        if (finishedCount != players.length - 1 && !autoSwing) {
          // someone else is still playing
          state = STATE_HOLE_DONE;
          this.timeoutStart = System.currentTimeMillis();
        } else {
          explosion.play(0, 1, 0, true);
          holeDone = true;
          if (showHints) {
            Golf.playHoleEffect();
          }
          fallSpeed = -1966080;
          state = STATE_CELEBRATE;
          Golf.playExplosion();
          flagSprite.play(0, 1, 1, false);
          splashSprite.play(0, 1, 1, false);
        }

        return;
      }

      // increment the player's stroke count
      this.players[this.currentPlayer].strokeCount++;

      // has the player taken too many strokes?
      if (this.players[this.currentPlayer].strokeCount >= 12) {
        this.players[this.currentPlayer].finished = true;
        finishedCount++;
        this.players[this.currentPlayer].recordHole(hole - 1, pars[hole - 1], autoSwing);

        state = STATE_HOLE_DONE;
        this.timeoutStart = System.currentTimeMillis();
        return;
      }
      if (inHazard) {
        state = STATE_WATER;
        stateStart = System.currentTimeMillis();
      } else if (!offCourse) {
        this.players[this.currentPlayer]
            .setPosition(ballX, ballY + 16384);
      }

      if (state != STATE_WATER) {
        nextPlayer(); // transition to the next player
      }
    }
  }

  /** Transition to the next player. */
  private void nextPlayer() {
    int playerCount = players.length - 1;
    if (playerCount == 1) {
      if (players[this.currentPlayer].finished) {
        // switch to the score card
        state = STATE_SCORECARD;
        return;
      }
      if (windEnabled) {
        pickWind();
      }
    } else {
      int checked = 0;

      // loop until a player who has not finished is found
      do {
        // check to see if all players have finished
        if (checked++ == playerCount) {
          state = STATE_SCORECARD;
          currentPlayer = 1;
          return;
        }

        // advance to the next player
        this.currentPlayer++;

        // wrap around to the first player
        if (this.currentPlayer > playerCount) {
          this.currentPlayer = 1;

          if (windEnabled) {
            this.pickWind();
          }
        }
      } while (this.players[this.currentPlayer].finished);
    }

    // initialize the new player
    startShot();
  }

  private void resetIdleTimer(int random) {
    if (random == 3) {
      holeFlag.play(Math.abs(this.random.nextInt() % 3), 0, 0, false);
    }
    this.idleTime = System.currentTimeMillis();
    this.idleTimeout = Math.abs(this.random.nextInt() % 9 + 1) * 500;
  }

  private void beginRotate() {
    if (swingDirection != 0
        && facingLeft != adjustAngle(this.swingDirection)) {
      this.lastScrollX = course.scrollX;
      this.flipBallX = Golf.fixedToInt(course.scrollX + ballX);
      state = STATE_FLIP;
    }
  }

  /**
   * Process key presses.
   * 
   * @param keyCode The device keycode for the key pressed.
   */
  public void keyPressed(int keyCode) {
    keyDown = true;
    this.lastKeyCode = keyCode;
    this.gameAction = getGameAction(keyCode);
  }

  /**
   * Process key releases.
   * 
   * @param keyCode The device keycode for the key released.
   */
  public void keyReleased(int keyCode) {
    keyUp = true;
    this.lastKeyCode = keyCode;
    this.gameAction = getGameAction(keyCode);
  }

  /**
   * Key handler function.
   */
  private void handleInput()
  {
    // handle key presses (single events)
    if (keyDown) {
      keyDown = false;

      if (paused) {
        this.handleMenuKey();
      } else if (lastKeyCode == 22) { // right soft key
        this.pauseGame();
      } else {
        if (state == STATE_AIM && !swingStopped) {
          // direction keys switch to the free camera
          boolean keyToggle = false;
          if (lastKeyCode < 10) {
            if (gameAction == Canvas.UP
                || gameAction == Canvas.DOWN) {
              keyToggle = true;
            } else if (gameAction == Canvas.LEFT
                || gameAction == Canvas.RIGHT) {
              keyToggle = true;
            }
          }
          if (keyToggle) {
            state = STATE_LOOK;
            golfer.play(0, 0, 0, false);

            // start with the slow camera speed
            cameraSpeed = 24576;
            stateStart = System.currentTimeMillis();
          }
        }

        switch (state) {
        case STATE_AIM: {
          if (lastKeyCode == 21) { // left soft key
            if (!charging && shotMode != 3) {
              // toggle auto state
              autoSwing = !autoSwing;
            }
          } else if (lastKeyCode == Canvas.KEY_NUM4) {
            swingDirection = -1; // left
            beginRotate();
          } else if (lastKeyCode == Canvas.KEY_NUM6) {
            swingDirection = 1; // right
            beginRotate();
          } else if (lastKeyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            if (!charging) {
              if (shotMode == 3) {
                golfer.play(2, 1, 0, false);
              } else {
                golfer.play(0, 1, 0, false);
              }

              // activate power meter
              charging = true;
            } else {
              if (!swingStopped)
                this.stopSwing();
            }
          }
          break;
        }

        case STATE_LOOK: {
          boolean released = false;
          if (lastKeyCode < 10) {
            if (gameAction == Canvas.UP) {
              this.course.velocityY = cameraSpeed;
              this.course.velocityX = 0;
            } else if (gameAction == Canvas.DOWN) {
              this.course.velocityY = -cameraSpeed;
              this.course.velocityX = 0;
            } else if (gameAction == Canvas.LEFT) {
              this.course.velocityX = cameraSpeed;
              this.course.velocityY = 0;
            } else if (gameAction == Canvas.RIGHT) {
              this.course.velocityX = -cameraSpeed;
              this.course.velocityY = 0;
            } else {
              released = true;
            }
          } else {
            released = true;
          }

          // any other key returns to aiming
          if (released) {
            // recenter the camera if the ball is off screen
            int halfCursor = 10;
            int tempBallX = Golf.fixedToInt(ballX + course.scrollX),
                tempBallY = Golf.fixedToInt(ballY + course.scrollY);
            if (tempBallX - halfCursor < 0 || tempBallX
                + halfCursor > screenWidth || tempBallY
                - halfCursor < 0 || tempBallY + halfCursor > screenHeight) {
              course.clampCamera(ballX, ballY, aimAngle, true);
            }

            state = STATE_AIM;

            if (lastKeyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE) {
              charging = false;
            } else if (shotMode == 3) {
              golfer.play(2, 1, 0, false);
            } else {
              golfer.play(0, 1, 0, false);
            }
            powerLevel = 1;
            powerStep = 1;
          }
          break;
        }

        case STATE_SCORECARD: {
          if (++currentPlayer >= players.length)
            advanceHole();
          break;
        }

        case STATE_ROUNDOVER:
          if (lastKeyCode == 21) {
            pauseGame();
            setScreen(0); // main menu
          }
          break;

        default:
          break;
        }
      }
    }

    if (this.keyUp) {
      this.keyUp = false;

      if (!paused) {
        // handle key ups
        switch (state) {
        case STATE_AIM:
        case STATE_FLIP:
          this.swingDirection = 0;
          break;

        case STATE_LOOK:
          cameraSpeed = 24576;
          stateStart = System.currentTimeMillis();

          // stop the camera
          course.velocityX = 0;
          course.velocityY = 0;
          break;

        default:
          break;
        }
      }
    }
  }

  /**
   * Updates the game.
   */
  private void updateGame() {
    if (paused) {
      this.updateSplash();
    } else {
      // update the idle animation
      if (state != STATE_CELEBRATE) {
        int flagSequence = this.holeFlag.getAnimIndex();
        holeFlag.update();

        if (flagSequence > 2) {
          if (holeFlag.getFrame() == 0) {
            resetIdleTimer(flagSequence);
          }
        } else if (System.currentTimeMillis() - idleTime >= idleTimeout) {
          if (--this.randomCount == 0) {
            this.randomIndex = Math.abs(random.nextInt() % 3) + 1;
            holeFlag.play(4, 1, 0, true);
            this.randomCount = Math.abs(random.nextInt() % 10 + 1);
          } else {
            holeFlag.play(3, 1, 0, true);
          }
        }
      }

      // check for the auto-timeout
      if ((state == STATE_AIM || state == STATE_FLY) &&
          autoSwing && swingStopped &&
          !holeDone && System.currentTimeMillis() - timerStart > 5000L) {

        holeDone = true;
        savedState = state; // save the state so it can be restored
        state = STATE_TIMEOUT;
        explosion.play(0, 1, 0, true);

        timerStart = System.currentTimeMillis();
      }

      // update state
      switch (state) {
      case STATE_NEWHOLE:
        if (System.currentTimeMillis() - splashStart >= 3000L) {
          startShot();
        }
        break;

      case STATE_AIM: {
        if (swingStopped) {
          // wait until the swing animation is done
          if (golfer.getAnimIndex() != 1 && golfer.getAnimIndex() != 3
              || golfer.getFrame() < meterLimit) {
            break;
          }
          state = STATE_FLY;

          // start the ball animation
          this.players[this.currentPlayer].animState = ballSprite.play(0, 1, 1, true);
          players[currentPlayer].startTime = ballSprite.timestamp;

          // start the shot
          setPowerVelocity(50 + powerLevel * 14);
          powerLevel = 1;
          powerStep = 1;
          break;
        }
        if (this.charging) {
          // move the power meter
          powerLevel += powerStep;

          // check for direction switch
          if (powerLevel == 1 || powerLevel == 15)
            powerStep = -powerStep;
        }

        this.beginRotate();
        break;
      }

      case STATE_LOOK: {
        if (cameraSpeed == 24576
            && System.currentTimeMillis() - stateStart > 1000L) {
          // increase the camera speed
          cameraSpeed *= 3;

          // keep the direction
          if (course.velocityY < 0)
            this.course.velocityY = -cameraSpeed;
          else if (course.velocityY > 0)
            this.course.velocityY = cameraSpeed;

          if (this.course.velocityX < 0)
            this.course.velocityX = -cameraSpeed;
          else if (this.course.velocityX > 0)
            this.course.velocityX = cameraSpeed;
        }

        // scroll the camera manually
        this.course.scroll();
        break;
      }

      case STATE_FLY:
        this.updateFlight();
        break;

      case STATE_TIMEOUT:
        if (explosion.isPlaying() == 0) {
          // return to the saved state
          this.holeDone = false;
          this.charging = false;
          explosion.play(0, 0, 0, false);
          state = savedState;

          if (state == STATE_FLY && !holed) {
            // penalty strokes
            this.players[this.currentPlayer].strokeCount += 2;

            if (this.players[this.currentPlayer].strokeCount >= 12) {
              // player has run out of strokes
              this.players[this.currentPlayer].strokeCount++;
              this.players[this.currentPlayer].finished = true;
              finishedCount++;
              this.players[this.currentPlayer].recordHole(hole - 1, pars[hole - 1], autoSwing);
              state = STATE_HOLE_DONE;
              this.timeoutStart = System.currentTimeMillis();
              break;
            }
            nextPlayer();
          }
        }
        break;

      case STATE_CELEBRATE: {
        flagSprite.update();
        splashSprite.update();
        int nextY = this.players[0].ballY + course.scrollY + Golf.toFixed(24);
        if (this.players[0].ballY < holeY + Golf.toFixed(16)) {
          // left the top of the screen while moving up
          if (fallSpeed < 0 && nextY < 0) {
            this.timeoutStart = System.currentTimeMillis();
            state = STATE_CELEBRATE_WAIT;
            break;
          }

          // update the velocity
          fallSpeed += Golf.fixedMul(3932160, frameScale);
          if (fallSpeed > 0) {
            splashSprite.play(1, 0, 0, false);
          }

          // update the position
          players[0].ballY += Golf.fixedMul(fallSpeed, frameScale);

          // landed
          if (players[0].ballY >= holeY + Golf.toFixed(16)) {
            players[0].ballY = holeY + Golf.toFixed(16);
            splashSprite.play(1, 1, 0, false);
            stateStart = System.currentTimeMillis();
          }
          break;
        }
        if (System.currentTimeMillis() - stateStart > 3000L) {
          players[0].ballY = holeY;
          holeDone = false;
          nextPlayer();
        }
        break;
      }

      case STATE_CELEBRATE_WAIT: // wait 1.5 seconds before falling back
        flagSprite.update();
        splashSprite.update();
        if (System.currentTimeMillis()
            - timeoutStart >= 1500L) {
          fallSpeed = 0;
          state = STATE_CELEBRATE;
          flagSprite.play(0, 0, 0, false);
        }
        break;

      case STATE_HOLE_DONE: // wait 3 seconds before continuing
        if (System.currentTimeMillis()
            - timeoutStart >= 3000L) {
          nextPlayer();
        }
        break;

      case STATE_WATER: // pause before repositioning the ball
        if (System.currentTimeMillis()
            - stateStart >= 2000L) {
          this.players[this.currentPlayer].setPosition(this.safeX, this.safeY);

          // penalty stroke
          this.players[this.currentPlayer].strokeCount++;

          if (this.players[this.currentPlayer].strokeCount >= 12) {
            // player has run out of strokes
            this.players[this.currentPlayer].finished = true;
            finishedCount++;
            this.players[this.currentPlayer].recordHole(hole - 1, pars[hole - 1], autoSwing);
            state = STATE_HOLE_DONE;
            this.timeoutStart = System.currentTimeMillis();
            break;
          }

          nextPlayer();
        }
        break;

      case STATE_FLIP: // camera rotate
        if (course.nudgeX(lastScrollX,
            flipBallX, facingLeft)) {
          facingLeft = !facingLeft;
          state = STATE_AIM;
        }
        break;

      default:
        break;
      }

      // update the animations
      if (state != STATE_NEWHOLE && state != STATE_SCORECARD && state != STATE_ROUNDOVER) {
        if (null != golfer) golfer.update();
        if (null != ballSprite) {
          ballSprite.setState(this.players[this.currentPlayer].animState, this.players[this.currentPlayer].startTime);
          ballSprite.update();
          this.players[this.currentPlayer].animState = ballSprite.state;
          this.players[this.currentPlayer].startTime = ballSprite.timestamp;
        }
        if (null != explosion) explosion.update();
      }
    }
  }

  private void drawUnlockedText(Graphics g) {
    g.setColor(0xFFFFFF);
    if (group == 1) {
      if (windEnabled) {
        if (language == 61) {
          g.drawString(texts[30], screenWidth >> 1, screenHeight - 50, Graphics.HCENTER | Graphics.BOTTOM);
          g.drawString(texts[24], screenWidth >> 1, screenHeight - 36, Graphics.HCENTER | Graphics.BOTTOM);
        } else {
          g.drawString(texts[30] + " " + texts[24], screenWidth >> 1, screenHeight - 40, Graphics.HCENTER | Graphics.BOTTOM);
        }
      } else {
        g.drawString(texts[30], screenWidth >> 1, screenHeight - 40, Graphics.HCENTER | Graphics.BOTTOM);
      }
      g.drawString(texts[49], screenWidth >> 1, screenHeight - 23, Graphics.HCENTER | Graphics.BOTTOM);
    } else if (group == 2) {
      if (windEnabled) {
        if (language == 61) {
          g.drawString(texts[31], screenWidth >> 1, screenHeight - 50, Graphics.HCENTER | Graphics.BOTTOM);
          g.drawString(texts[24], screenWidth >> 1, screenHeight - 36, Graphics.HCENTER | Graphics.BOTTOM);
        } else {
          g.drawString(texts[31] + " " + texts[24], screenWidth >> 1, screenHeight - 40, Graphics.HCENTER | Graphics.BOTTOM);
        }
      } else {
        g.drawString(texts[31], screenWidth >> 1, screenHeight - 40, Graphics.HCENTER | Graphics.BOTTOM);
      }
      g.drawString(texts[49], screenWidth >> 1, screenHeight - 23, Graphics.HCENTER | Graphics.BOTTOM);
    } else if (group == 3 && !windEnabled) {
      if (language == 61) {
        g.drawString(texts[29], screenWidth >> 1, screenHeight - 50, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString(texts[24], screenWidth >> 1, screenHeight - 36, Graphics.HCENTER | Graphics.BOTTOM);
      } else {
        g.drawString(texts[29] + " " + texts[24], screenWidth >> 1, screenHeight - 40, Graphics.HCENTER | Graphics.BOTTOM);
      }
      g.drawString(texts[49], screenWidth >> 1, screenHeight - 23, Graphics.HCENTER | Graphics.BOTTOM);
    }
  }

  /**
   * Renders the game graphics.
   * 
   * @param g The graphics context used for painting.
   */
  public void paint(Graphics g) {
    if (paused) {
      this.drawScreen(g);
      return;
    }
    g.setFont(textFont);

    // show the hole introduction
    if (state == STATE_NEWHOLE) {
      g.setColor(0x000000);
      g.fillRect(0, 0, screenWidth, screenHeight);

      g.setColor(0xFFFFFF);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
      if (group == 1) {
        g.drawString(texts[32] + ", " + namesGroup1[hole - 1] + "!", screenWidth >> 1, 10, Graphics.HCENTER | Graphics.TOP);
      } else if (group == 2) {
        g.drawString(texts[32] + ", " + namesGroup2[hole - 1] + "!", screenWidth >> 1, 10, Graphics.HCENTER | Graphics.TOP);
      } else {
        g.drawString(texts[32] + ", " + namesGroup3[hole - 1] + "!", screenWidth >> 1, 10, Graphics.HCENTER | Graphics.TOP);
      }

      drawImageClipped(g, spritesImage, 184, 18, 42, 42, (screenWidth - 42) >> 1, 65);

      g.setFont(textFont);
      if (group == 1) {
        g.drawString(texts[29], screenWidth >> 1, 140, Graphics.HCENTER | Graphics.TOP);
      } else if (group == 2) {
        g.drawString(texts[30], screenWidth >> 1, 140, Graphics.HCENTER | Graphics.TOP);
      } else {
        g.drawString(texts[31], screenWidth >> 1, 140, Graphics.HCENTER | Graphics.TOP);
      }
      g.drawString(texts[33] + " " + hole + " - "
          + texts[34] + " "
          + pars[hole - 1], screenWidth >> 1, 160,
          Graphics.HCENTER | Graphics.TOP);
      g.drawString(texts[36], screenWidth >> 1, 180, Graphics.HCENTER | Graphics.TOP);
      return;
    }

    // show the scorecard
    if (state == STATE_SCORECARD) {
      drawScorecard(g);
      return;
    }

    // show the round results
    if (state == STATE_ROUNDOVER) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(course.background, 0, 0, Graphics.LEFT | Graphics.TOP);
      drawLabel(g, 48, screenWidth >> 1, 10, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
      for (int i = 1; i < players.length; i++) {
        g.drawString(this.players[i].name, 15, 30 + 22 * i, Graphics.LEFT | Graphics.TOP);
        g.drawString("" + this.players[i].totalScore, screenWidth - 15, 30 + 22 * i, Graphics.RIGHT | Graphics.TOP);
      }
      g.setFont(this.smallFont);
      if (saving) {
        drawOutlinedString(g, texts[57], screenWidth >> 1, screenHeight - 25, 0xFFFFFF, Graphics.HCENTER | Graphics.BOTTOM);
        drawOutlinedString(g, texts[58], screenWidth >> 1, screenHeight - 5, 0xFFFFFF, Graphics.HCENTER | Graphics.BOTTOM);
      } else {
        if (showUnlocked) {
          drawUnlockedText(g);
        }
        drawLabel(g, 15, 3, screenHeight - 3, 0xFFFFFF, Graphics.LEFT | Graphics.BOTTOM);
      }
      return;
    }

    // draw the course
    course.render(g);

    if (null != this.players[currentPlayer]) {
      int offsetX = (holeFlag.frameSize >> 16 >> 1) + 2;
      int offsetY = holeFlag.frameSize & 0xffff;

      if (state != STATE_CELEBRATE && state != STATE_CELEBRATE_WAIT) {
        holeFlag.draw(g, spritesImage, Golf.fixedToInt(this.players[0].ballX
            + course.scrollX)
            - offsetX,
            Golf.fixedToInt(this.players[0].ballY + course.scrollY)
            - offsetY, false);
      } else {
        flagSprite.draw(g, spritesImage, Golf.fixedToInt(holeX + course.scrollX)
            - offsetX - 3, Golf.fixedToInt(holeY + course.scrollY)
            - offsetY, false);
        if (fallSpeed > 0) {
          if (this.players[currentPlayer].ballX < holeX) {
            splashSprite.draw(g, spritesImage, Golf.fixedToInt(this.players[0].ballX
                + course.scrollX)
                + 16 - offsetX, Golf.fixedToInt(this.players[0].ballY + course.scrollY)
                - offsetY, false);
          } else {
            splashSprite.draw(g, spritesImage, Golf.fixedToInt(this.players[0].ballX
                + course.scrollX)
                - 20 - offsetX, Golf.fixedToInt(this.players[0].ballY + course.scrollY)
                - offsetY, false);
          }
        } else {
          splashSprite.draw(g, spritesImage, Golf.fixedToInt(this.players[0].ballX
              + course.scrollX)
              - offsetX,
              Golf.fixedToInt(this.players[0].ballY + course.scrollY)
              - offsetY, false);
        }
      }

      // draw the player
      offsetX = golfer.frameSize >> 16 >> 1;
      offsetY = golfer.frameSize & 0xffff;

      boolean flipped;
      if (aimAngle > Golf.toFixed(90)) {
        flipped = true;
        offsetX -= 4;
      } else {
        flipped = false;
        offsetX += 4;
      }

      golfer.draw(g, wormImage,
          Golf.fixedToInt(this.players[currentPlayer].ballX
              + course.scrollX)
              - offsetX,
          Golf.fixedToInt(this.players[currentPlayer].ballY
              + course.scrollY)
              - offsetY, flipped);

      // draw the player number
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0x000000);
      if (language == 62) {
        drawImageClipped(g, flagPanelImage, (currentPlayer - 1) * 13, 0, 13, 11,
            Golf.fixedToInt(this.players[currentPlayer].ballX
                + course.scrollX)
                - offsetX, Golf.fixedToInt(this.players[currentPlayer].ballY
                + course.scrollY)
                - offsetY - 7);
      } else {
        drawImageClipped(g, spritesImage, 95 + (currentPlayer - 1) * 13, 60, 13, 11,
            Golf.fixedToInt(this.players[currentPlayer].ballX
                + course.scrollX)
                - offsetX, Golf.fixedToInt(this.players[currentPlayer].ballY
                + course.scrollY)
                - offsetY - 7);
      }
    }

    // draw the balls and the other player markers
    g.setClip(0, 0, screenWidth, screenHeight);

    for (int i = players.length - 1; i > 0; i--) {
      if (this.currentPlayer == i) {
        if (holeDone) {
          if (explosion.isPlaying() == 1) {
            int explosionState = explosion.getFrame();
            if (explosionState < 5) {
              g.drawImage(explosionFrames[explosionState],
                  Golf.fixedToInt(ballX + course.scrollX),
                  Golf.fixedToInt(ballY + course.scrollY),
                  Graphics.HCENTER | Graphics.VCENTER);
            } else if (explosionState < 7) {
              g.drawImage(explosionFrames[explosionState], Golf
                  .fixedToInt(ballX + course.scrollX)
                  - 16,
                  Golf.fixedToInt(ballY + course.scrollY)
                  - 16,
                  Graphics.LEFT | Graphics.TOP);
            }
          }
        }
        ballSprite.setState(this.players[currentPlayer].animState,
            players[currentPlayer].startTime);
        if (state != STATE_CELEBRATE && state != STATE_CELEBRATE_WAIT) {
          if (ballVelX < 0)
            ballSprite.draw(g, spritesImage,
                Golf.fixedToInt(ballX + course.scrollX)
                - 4,
                Golf.fixedToInt(ballY + course.scrollY)
                - 4, true);
          else
            ballSprite.draw(g, spritesImage,
                Golf.fixedToInt(ballX + course.scrollX)
                - 4,
                Golf.fixedToInt(ballY + course.scrollY)
                - 4, false);
        }
      } else {
        ballSprite.setState(this.players[i].animState, players[i].startTime);
        if (!players[i].finished) {
          g.setClip(0, 0, screenWidth, screenHeight);
          int ballTriangleX = Golf
              .fixedToInt(this.players[i].ballX + course.scrollX) - 4;
          int ballTriangleY = Golf.fixedToInt(this.players[i].ballY
              + course.scrollY);
          switch (i) {
          case 1: // player 1
            g.setColor(0xffffff);
            g.fillTriangle(ballTriangleX, ballTriangleY, ballTriangleX - 4,
                ballTriangleY + 10, ballTriangleX + 4,
                ballTriangleY + 10);
            break;

          case 2: // player 2
            g.setColor(0xff0000);
            g.fillTriangle(ballTriangleX, ballTriangleY, ballTriangleX - 4,
                ballTriangleY + 10, ballTriangleX + 4,
                ballTriangleY + 10);
            break;

          case 3: // player 3
            g.setColor(0xffff00);
            g.fillTriangle(ballTriangleX, ballTriangleY, ballTriangleX - 4,
                ballTriangleY + 10, ballTriangleX + 4,
                ballTriangleY + 10);
            break;

          case 4: // player 4
            g.setColor(0x0000ff);
            g.fillTriangle(ballTriangleX, ballTriangleY, ballTriangleX - 4,
                ballTriangleY + 10, ballTriangleX + 4,
                ballTriangleY + 10);
            break;

          default:
            break;
          } // end switch
        } // end if
      } // end else
    }

    // draw transient messages
    g.setClip(0, 0, screenWidth, screenHeight);

    if (state == STATE_AIM || state == STATE_FLIP) {
      // draw the aim cursor
      int ballScreenX = Golf.fixedToInt(ballX + course.scrollX);
      int ballScreenY = Golf.fixedToInt(ballY + course.scrollY);

      drawImageClipped(g, spritesImage, 200, 0, 16, 16, Golf.fixedToInt(aimX)
          + ballScreenX - 8, Golf.fixedToInt(aimY) + ballScreenY - 8);

      if (charging) {
        // draw the power bar
        g.setColor(0x000000);
        g.fillRect(ballScreenX - 20, ballScreenY + 5, 30, 5);
        g.setColor(0x80FFFF);
        g.fillRect(ballScreenX - 20, ballScreenY + 5, powerLevel * 2, 5);
      }
    } else if (state == STATE_HOLE_DONE || state == STATE_CELEBRATE
        || state == STATE_CELEBRATE_WAIT) {
      g.setColor(0xFFFFFF);

      int diff = this.players[currentPlayer].strokeCount - pars[hole - 1];
      if (this.players[currentPlayer].strokeCount <= 1) {
        g.drawString(texts[40], screenWidth >> 1, (screenHeight >> 1)
            - 20, Graphics.HCENTER | Graphics.TOP);
        g.drawString(texts[41], screenWidth >> 1, (screenHeight >> 1)
            + 5, Graphics.HCENTER | Graphics.TOP);
      } else if (diff < -1) {
        g.drawString(texts[45], screenWidth >> 1, (screenHeight >> 1)
            - 20, Graphics.HCENTER | Graphics.TOP);
      } else if (diff < 1) {
        g.drawString(texts[46], screenWidth >> 1, (screenHeight >> 1)
            - 20, Graphics.HCENTER | Graphics.TOP);
      } else {
        g.drawString(texts[47], screenWidth >> 1, (screenHeight >> 1)
            - 20, Graphics.HCENTER | Graphics.TOP);
      }

      if (this.players[currentPlayer].strokeCount > 1 && this.players[currentPlayer].strokeCount < 12) {
        String str = "";
        if (language == 61)
          str = "¡";
        if (diff == -5) {
          g.drawString(str + texts[44] + " Eagle!", screenWidth >> 1, (screenHeight >> 1) + 5,
              Graphics.HCENTER | Graphics.TOP);
        } else if (diff == -4) {
          g.drawString(str + texts[43] + " Eagle!", screenWidth >> 1, (screenHeight >> 1) + 5,
              Graphics.HCENTER | Graphics.TOP);
        } else if (diff == -3) {
          g.drawString(str + texts[42] + " Eagle!", screenWidth >> 1, (screenHeight >> 1) + 5,
              Graphics.HCENTER | Graphics.TOP);
        } else if (diff == -2) {
          g.drawString(str + "Eagle!", screenWidth >> 1, (screenHeight >> 1)
              + 5, Graphics.HCENTER | Graphics.TOP);
        } else if (diff == -1) {
          g.drawString(str + "Birdie!", screenWidth >> 1, (screenHeight >> 1)
              + 5, Graphics.HCENTER | Graphics.TOP);
        } else if (diff == 0) {
          g.drawString(str + "Par!", screenWidth >> 1, (screenHeight >> 1) + 5,
              Graphics.HCENTER | Graphics.TOP);
        } else if (diff == 1) {
          g.drawString(str + "Bogey!", screenWidth >> 1, (screenHeight >> 1) + 5,
              Graphics.HCENTER | Graphics.TOP);
        } else if (diff == 2) {
          g.drawString(str + texts[42] + " Bogey!", screenWidth >> 1, (screenHeight >> 1) + 5,
              Graphics.HCENTER | Graphics.TOP);
        } else if (diff == 3) {
          g.drawString(str + texts[43] + " Bogey!", screenWidth >> 1, (screenHeight >> 1) + 5,
              Graphics.HCENTER | Graphics.TOP);
        } else if (diff == 4) {
          g.drawString(str + texts[44] + " Bogey!", screenWidth >> 1, (screenHeight >> 1) + 5,
              Graphics.HCENTER | Graphics.TOP);
        }
      }
    } else if (state == STATE_WATER) {
      g.setColor(0xFFFFFF);
      g.drawString(texts[39],
          screenWidth >> 1, (screenHeight >> 1) - 5,
          Graphics.HCENTER | Graphics.TOP);
    }

    // draw auto mode
    if (autoSwing && !holeDone && state != STATE_HOLE_DONE) {
      g.setColor(0xffffff);
      drawImageClipped(g, spritesImage, 168, 0, 16, 16, 2, screenHeight - 36);
      if (swingStopped) {
        g.drawString("" + ((5000L - (System.currentTimeMillis() - this.timerStart)) / 1000L) + "s", 20, screenHeight - 20, Graphics.LEFT | Graphics.BOTTOM);
      }
    } else {
      drawImageClipped(g, spritesImage, 184, 0, 16, 16, 2, screenHeight - 36);
    }

    if (state != STATE_NEWHOLE && state != STATE_SCORECARD) {
      // draw the score shadow
      int totalScore = this.players[currentPlayer].totalScore;
      g.setColor(0x0);
      g.drawString(texts[34] + " "
          + pars[hole - 1], screenWidth - 4 - 1, 2,
          Graphics.RIGHT | Graphics.TOP);
      g.drawString(texts[35] + " "
          + this.players[currentPlayer].strokeCount, screenWidth - 4 - 1, 17,
          Graphics.RIGHT | Graphics.TOP);
      if (totalScore == 0)
        g.drawString("E", 3, screenHeight - 3 - 1, Graphics.LEFT
            | Graphics.BOTTOM);
      else
        g.drawString("" + totalScore, 3, screenHeight - 3 - 1,
            Graphics.LEFT | Graphics.BOTTOM);

      // draw the foreground
      g.setColor(0xFFFFFF);
      g.drawString(texts[34] + " "
          + pars[hole - 1], screenWidth - 4, 3,
          Graphics.RIGHT | Graphics.TOP);
      g.drawString(texts[35] + " "
          + this.players[currentPlayer].strokeCount, screenWidth - 4, 18, Graphics.RIGHT | Graphics.TOP);
      if (totalScore == 0)
        g.drawString("E", 4, screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
      else
        g.drawString("" + totalScore, 4, screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
    }
    if (windEnabled) {
      // draw the wind indicator
      int windSpr = Golf.fixedToInt(Math.abs(windSpeed));
      int posX = screenWidth - 47;
      int posY = screenHeight - 13;
      drawImageClipped(g, spritesImage, 50, 60, 45, 11, posX, posY);
      int spriteX;
      int sWidth;
      int indicatorWidth = 17;
      if (windSpr <= 20) {
        sWidth = 13;
        if (windSpeed > 0) {
          spriteX = posX + 28;
        } else {
          spriteX = posX + 4;
        }
      } else if (windSpr <= 40) {
        sWidth = 9;
        if (windSpeed > 0) {
          spriteX = posX + 32;
        } else {
          spriteX = posX + 4;
        }
      } else {
        sWidth = 5;
        if (windSpeed > 0) {
          spriteX = posX + 36;
        } else {
          spriteX = posX + 4;
        }
      }
      if (windSpeed > 0) {
        g.setColor(0xE74859);
        g.fillRect(spriteX, posY + 3, sWidth, 5);
        g.setColor(0x425CBC);
        g.fillRect(posX + 4, posY + 3, indicatorWidth, 5);
      } else {
        g.setColor(0x425CBC);
        g.fillRect(spriteX, posY + 3, sWidth, 5);
        g.setColor(0xE74859);
        g.fillRect(posX + 24, posY + 3, indicatorWidth, 5);
      }
    }
  }

  /** The actual game loop thread. */
  public void run() {
    while (running) {

      // store the start time of the current frame
      long startTime = System.currentTimeMillis();

      // check the keyboard and update game state
      this.handleInput();
      this.updateGame();

      // update the canvas when the screen is visible
      if (isShown()) {
        this.repaint();
        this.serviceRepaints();
      }

      // compute the physics scale and how long to sleep for a steady frame rate
      int elapsedTime = (int) (System.currentTimeMillis() - startTime);

      long sleepTime;

      if (elapsedTime > 100) {
        // slow frame, clamp the physics step
        frameScale = 410;
        sleepTime = 0L;
      } else if (elapsedTime < 30) {
        // fast frame, sleep for the rest of 30 ms
        frameScale = 136;
        sleepTime = 30 - elapsedTime;
      } else {
        // scale the physics by the frame time
        frameScale = Golf.fixedDiv(Golf.toFixed(elapsedTime), 4096000);
        sleepTime = 0L;
      }

      try {
        Thread.sleep(sleepTime);
      } catch (Exception e) {
        // ignore
      }
    }
  }

  /**
   * Draw a 3D box.
   */
  private void drawBox(Graphics g, int x, int y, int w, int h) {
    g.setColor(0xDDCC88); // body color
    g.fillRect(x, y, w, h);

    g.setColor(0xFFFFBB); // highlight color
    g.drawLine(x, y, x + w, y);
    g.drawLine(x, y, x, y + h);

    g.setColor(0xAA9955); // shadow color
    g.drawLine(x + w, y, x + w, y + h);
    g.drawLine(x, y + h, x + w, y + h);
  }

  /**
   * Draw the score card of the current player.
   */
  private void drawScorecard(Graphics g) {
    // clear the screen
    g.setColor(0x000000);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(0xFFFFFF);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

    // draw the course group and hole
    String courseName;
    if (group == 1) {
      courseName = texts[29];
    } else if (group == 2) {
      courseName = texts[30];
    } else {
      courseName = texts[31];
    }

    g.drawString(courseName + " : " + texts[33] + " " + hole, 8, 5,
        Graphics.LEFT | Graphics.TOP);

    String scoreCardText = texts[20] + " " + currentPlayer;
    g.drawString(scoreCardText + " - " + this.players[currentPlayer].name, 8, 25, Graphics.LEFT | Graphics.TOP);

    // draw the card body
    drawBox(g, 1, 45, 174, 135);

    for (int i = 0; i < 5; ++i)
      drawBox(g, 40 + i * 22, 49, 22, 25);

    for (int i = 0; i < 4; ++i)
      drawBox(g, 40 + i * 22, 114, 22, 25);

    drawBox(g, 128, 114, 44, 41);

    g.setColor(0x8899DD); // par row color
    g.fillRect(1, 75, 174, 16);
    g.fillRect(1, 140, 126, 16);

    // draw the par row highlight
    g.setColor(0xBBCCFF); // highlight color
    g.fillRect(1, 75, 1, 16);
    g.fillRect(1, 140, 1, 16);
    g.setColor(0x5577BB); // shadow color
    g.fillRect(174, 75, 1, 16);

    // draw the white boxes
    g.setColor(0xFFFFFF);

    for (int i = 0; i < 5; ++i)
      g.fillRect(41 + i * 22, 91, 20, 22);

    for (int i = 0; i < 4; ++i)
      g.fillRect(41 + i * 22, 157, 20, 22);

    g.fillRect(129, 157, 42, 22);

    // draw the headers
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    g.setColor(0x886633); // header color

    g.drawString(texts[33], 8, 54, Graphics.LEFT | Graphics.TOP);
    g.drawString(texts[33], 8, 120, Graphics.LEFT | Graphics.TOP);
    g.drawString(texts[52], 131, 136, Graphics.LEFT | Graphics.TOP);

    // draw the hole numbers
    for (int i = 0; i < 5; ++i) {
      g.drawString("" + (i + 1), 51 + i * 22, 54, Graphics.HCENTER | Graphics.TOP);
    }

    for (int i = 0; i < 4; ++i) {
      g.drawString("" + (i + 6), 51 + i * 22, 120, Graphics.HCENTER | Graphics.TOP);
    }

    // draw the pars
    g.setColor(0x334499); // par color

    g.drawString(texts[34], 13, 74, Graphics.LEFT | Graphics.TOP);
    g.drawString(texts[34], 13, 139, Graphics.LEFT | Graphics.TOP);

    for (int i = 0; i < 5; ++i) {
      g.drawString("" + pars[i], 51 + i * 22, 74, Graphics.HCENTER | Graphics.TOP);
    }

    for (int i = 0; i < 4; ++i) {
      g.drawString("" + pars[i + 5], 51 + i * 22, 139, Graphics.HCENTER | Graphics.TOP);
    }

    // draw the scores
    for (int i = 0; i < this.hole; ++i) {
      int holeScore = this.players[currentPlayer].holeScores[i];

      // set the color of the score
      if (holeScore < pars[i])
        g.setColor(0x00FF00); // green, under-par
      else if (holeScore > pars[i])
        g.setColor(0xFF0000); // red, over-par
      else
        g.setColor(0x000000); // black, even-par

      // draw the score
      if (i < 5) {
        g.drawString("" + holeScore, 51 + i * 22, 94, Graphics.HCENTER | Graphics.TOP);
      } else {
        g.drawString("" + holeScore, 51 + (i - 5) * 22, 160, Graphics.HCENTER | Graphics.TOP);
      }
    }

    // draw the total score
    if (this.players[currentPlayer].totalScore == 0) {
      // draw an "Even" score
      g.setColor(0x000000);
      g.drawString("E", 150, 160, Graphics.HCENTER | Graphics.TOP);
    } else {
      if (this.players[currentPlayer].totalScore < 0)
        g.setColor(0x00FF00); // green, under-par
      else
        g.setColor(0xFF0000); // red, over-par

      g.drawString("" + this.players[currentPlayer].totalScore, 150, 160, Graphics.HCENTER | Graphics.TOP);
    }
  }

  /**
   * Places the ball at the specified position and calculates the tile position.
   * 
   * @param x The x position of the ball in fixed point.
   * @param y The y position of the ball in fixed point.
   * @param group The currently selected course group.
   */
  private void placeBall(int x, int y, int group) {
    ballX = x;
    ballY = y;
    tileRow = (byte)(Golf.fixedToInt(ballY) / 16);
    tileCol = (byte)(Golf.fixedToInt(ballX) / 16);
    boolean onGreen = false;
    // check the tile below the ball for the group's special ground tiles
    if (group == 1
        && (course.tiles[tileRow + 1][tileCol] == 8
        || course.tiles[tileRow + 1][tileCol] == 9))
      onGreen = true;
    else if (group == 2
        && (course.tiles[tileRow + 1][tileCol] == 10
        || course.tiles[tileRow + 1][tileCol] == 11))
      onGreen = true;
    else if (group == 3
        && (course.tiles[tileRow + 1][tileCol] == 10
        || course.tiles[tileRow + 1][tileCol] == 11))
      onGreen = true;
    if (tileRow < course.rows - 1 && onGreen) {
      shotMode = 3;
      shotStartY = ballY;
    } else {
      if (aimAngle <= Golf.toFixed(90)) {
        aimAngle = Golf.toFixed(45);
      } else {
        aimAngle = Golf.toFixed(135);
      }
      shotMode = 1;
    }

    // initialize the aim vector
    this.updateAimVector();
  }

  /**
   * Clears the ball's motion before a shot and adjusts the aim.
   * 
   * @param direction The current swing direction.
   * @return Returns TRUE if the player faces left.
   */
  private boolean applyShot(int direction) {

    // clear the previous values
    ballVelX = ballVelY = bounceVel = 0;

    collisionMode = 0;
    holed = settled = offCourse = inHazard = false;

    return adjustAngle(direction);
  }

  /**
   * Adjusts the angle of a shot.
   * 
   * @param direction The current swing direction.
   * @return Returns TRUE if the player faces left.
   */
  private boolean adjustAngle(int direction) {
    if (shotMode == 3) {
      // overhead shots are flat
      if (direction < 0) {
        aimAngle = Golf.toFixed(180);
      } else {
        aimAngle = 0;
      }
    } else {
      if (direction < 0) {
        if (aimAngle < Golf.toFixed(160))
          aimAngle += Golf.parseFixed("2.5");
      } else {
        if (aimAngle > Golf.toFixed(20))
          aimAngle -= Golf.parseFixed("2.5");
      }
    }

    // update the aim vector
    updateAimVector();

    if (aimAngle <= Golf.toFixed(90))
      return false;

    return true;
  }

  /** Updates the aiming vector */
  private void updateAimVector() {
    // calculate the effective angle, mirrored if left-facing
    int effectiveAngle = Golf.toFixed(90);
    effectiveAngle = aimAngle > effectiveAngle ? effectiveAngle - (aimAngle - effectiveAngle) : aimAngle;

    aimX = Golf.scaleByCos(30, effectiveAngle);
    aimY = Golf.scaleBySin(30, effectiveAngle);

    // adjust the direction for the left-facing ball
    if (effectiveAngle != aimAngle)
      aimX = -aimX;
  }

  /**
   * Sets the shot power.
   * 
   * @param power The shot power to use.
   */
  private void setPowerVelocity(int power) {
    // calculate the effective angle, mirrored if left-facing
    int effectiveAngle = Golf.toFixed(90);
    effectiveAngle = aimAngle > effectiveAngle ? effectiveAngle - (aimAngle - effectiveAngle) : aimAngle;

    // calculate the axis velocities
    ballVelX = Golf.scaleByCos(power, effectiveAngle);
    ballVelY = Golf.scaleBySin(power, effectiveAngle);

    // adjust the direction for the left-facing ball
    if (effectiveAngle != aimAngle)
      ballVelX = -ballVelX;

    settled = false;

    Golf.playSwingHit();
  }

  /**
   * Handles collision with a map tile.
   * 
   * @param collisionType The kind of collision (0 top, 1 bottom, 2 left, 3 right,
   *                      5 and 6 slopes, 7 hole).
   * @param colideWithTile The tile value collided with.
   * @param xFrac The x position of the ball within the tile.
   * @param yFrac The y position of the ball within the tile.
   */
  private void applyCollision(int collisionType, int colideWithTile, int xFrac, int yFrac) {

    switch (collisionType) {

    case 0: { // ceiling
      ballVelY = -Golf.fixedMul(ballVelY, 2048);
      ballVelX = Golf.fixedMul(ballVelX, 2048);

      ballY = targetY - Golf.toFixed(yFrac - 4);
      break;
    }

    case 1: // floor
      if (Golf.fixedMul(ballVelY, 136) < Golf.toFixed(1)) {
        collisionMode = 1;
        ballVelY = 0;
      }

      if (colideWithTile == 6) {
        ballVelY = ballVelX = 0;
      } else if (colideWithTile == 5) {
        // water
        ballVelY = Golf.toFixed(10);
        ballVelX = 0;
        inHazard = true;
      } else {
        if (!offCourse && !inHazard) {
          ballVelY = Golf.fixedMul(-ballVelY, 2048);
        } else {
          ballVelY = 0;
        }
      }
      if (colideWithTile != 5 && colideWithTile != 7) {
        if (shotMode != 3) {
          ballVelX = Golf.fixedMul(ballVelX + bounceVel, 2048);
          bounceVel = Golf.fixedDiv(ballVelX, Golf.toFixed(2));
        }
        ballY = targetY - Golf.toFixed(yFrac + 4 - 16);
      }
      if (colideWithTile == 7)
        ballY = targetY - Golf.toFixed(yFrac + 4);
      break;

    case 2: // wall on the left
      ballVelX = Golf.fixedMul(bounceVel - ballVelX, 1229);
      bounceVel = Math.abs(Golf.fixedDiv(ballVelY, Golf.toFixed(2)));

      if (ballVelX < 0)
        ballVelX = -ballVelX;
      ballX = targetX - Golf.toFixed(xFrac - 4);
      break;

    case 3: // wall on the right
      ballVelX = Golf.fixedMul(bounceVel - ballVelX, 1229);
      bounceVel = -Math.abs(Golf.fixedDiv(ballVelY, Golf.toFixed(2)));

      if (ballVelX > 0)
        ballVelX = -ballVelX;
      ballX = targetX - Golf.toFixed(xFrac + 4 - 16);
      break;

    case 5: { // slope
      if (shotMode == 3 && ballVelX > 0 && Golf.fixedToInt(this.shotStartY) == Golf.fixedToInt(this.lastBallY)) {
        // correct the shot position
        ballX = Golf.toFixed(((tileCol + 1) << 4) - 4);
      }
      collisionMode = 2;

      int upSpeed = ballVelX;
      int downSpeed = ballVelY + Golf.fixedMul(614400, frameScale);

      // swap the axes along the slope
      ballVelY = Golf.fixedMul(-upSpeed - bounceVel, 1229);
      ballVelX = Golf.fixedMul(-downSpeed + bounceVel, 1229);

      bounceVel = Golf.fixedMul(-ballVelY, 3277) + Golf.fixedMul(ballVelX, 3277);
      break;
    }

    case 6: { // opposite slope
      if (shotMode == 3 && ballVelX < 0 && Golf.fixedToInt(shotStartY) == Golf.fixedToInt(lastBallY)) {
        // correct the shot position
        ballX = Golf.toFixed((tileCol << 4) + 4);
      }
      collisionMode = 2;

      int upSpeed = ballVelX;
      int downSpeed = ballVelY + Golf.fixedMul(614400, frameScale);

      // swap the axes along the slope
      ballVelY = Golf.fixedMul(upSpeed + bounceVel, 1229);
      ballVelX = Golf.fixedMul(downSpeed + bounceVel, 1229);

      bounceVel = Golf.fixedMul(ballVelY, 3277) + Golf.fixedMul(ballVelX, 3277);
      break;
    }

    case 7:
      // the ball dropped into the hole
      ballVelY = ballVelX = 0;

      ballY = course.cupY + Golf.toFixed(2);
      ballX = course.cupX;

      bounceVel = 0;
      holed = true;
      break;

    default:
      break;
    } // end switch
    this.collided = true;

  } // END applyCollision()

  private void handleRightSlope(int top, int left, int xFrac, int yFrac) {
    if (xFrac <= 16
        && yFrac + 4 >= xFrac)
      applyCollision(6, 2, xFrac, yFrac);
    else
      collisionMode = 0;
  }

  private void handleLeftSlope(int top, int left, int xFrac,
      int yFrac) {
    if (xFrac >= 0
        && xFrac + yFrac + 4 >= 16)
      applyCollision(5, 3, xFrac, yFrac);
    else
      collisionMode = 0;
  }

  /** Handles a tile made of two slopes */
  private void handleDoubleSlope(int top, int left, int xFrac,
      int yFrac) {
    int halfTileSize = 8;
    if (yFrac + 4 >= halfTileSize) {
      if (xFrac >= 0
          && xFrac <= halfTileSize) {
        handleLeftSlope(top, left, xFrac, yFrac);
      } else if (xFrac <= 16
          && xFrac >= halfTileSize) {
        handleRightSlope(top, left, xFrac, yFrac);
      }
    }
  }

  /** Handles the hole tile: the ball drops in near the middle, else lands on the edge */
  private void handleCup(int xFrac, int yFrac) {
    if (xFrac > 4 && xFrac < 12) {
      applyCollision(7, 7, xFrac, yFrac);
    } else {
      applyCollision(1, 7, xFrac, yFrac);
    }
  }

  /**
   * Checks the tiles around the ball for collisions.
   * 
   * @param course The course to check.
   * @param velX The step along x.
   * @param velY The step along y.
   */
  private void checkTiles(Course course, int velX, int velY)
  {
    int row = Golf.fixedToInt(ballY) / 16;
    int col = Golf.fixedToInt(ballX) / 16;
    if (row >= course.rows) {
      offCourse = true;
      return;
    }

    byte diagTopLeft = 0, diagTopRight = 0, diagBottomLeft = 0, diagBottomRight = 0;

    // the center tile
    byte centerVal = row > course.rows - 1 ? 0 : course.flags[row][col];

    // the tile above, solid at the top edge
    byte topVal = row <= 0 ? 1 : course.flags[row - 1][col];

    // the tile below, empty at the bottom edge
    byte bottomVal = row >= course.rows - 1 ? 0 : course.flags[row + 1][col];

    // the side tiles, solid at the edges
    byte leftVal = col <= 0 ? 1 : course.flags[row][col - 1];
    byte rightVal = col >= course.columns - 1 ? 1 : course.flags[row][col + 1];

    // the diagonal tiles, only when both neighbours are empty
    if (topVal == 0 && leftVal == 0)
      diagTopLeft = course.flags[row - 1][col - 1];
    if (topVal == 0 && rightVal == 0)
      diagTopRight = course.flags[row - 1][col + 1];
    if (bottomVal == 0 && leftVal == 0) {
      if (row >= course.rows - 1)
        diagBottomLeft = 0;
      else
        diagBottomLeft = course.flags[row + 1][col - 1];
    }
    if (bottomVal == 0 && rightVal == 0) {
      if (row >= course.rows - 1)
        diagBottomRight = 0;
      else
        diagBottomRight = course.flags[row + 1][col + 1];
    }

    // calculate the ball's position within the tile
    targetX = ballX + velX;
    targetY = ballY + velY;
    int xFrac = Golf.fixedToInt(targetX) - col * 16;
    int yFrac = Golf.fixedToInt(targetY) - row * 16;

    // solid tile
    if (centerVal == 1) {
      collisionMode = 0;

      if (ballVelX < 0) {
        applyCollision(2, centerVal, xFrac, yFrac);
        ballX = Golf.toFixed((col + 1) * 16);
      } else if (ballVelX > 0) {
        applyCollision(3, centerVal, xFrac, yFrac);
        ballX = Golf.toFixed(col * 16 - 8);
      }

      if (ballVelY < 0) {
        applyCollision(0, centerVal, xFrac, yFrac);
        ballY = Golf.toFixed((row + 1) * 16);
      } else if (ballVelY > 0) {
        applyCollision(1, centerVal, xFrac, yFrac);
        ballY = Golf.toFixed(row * 16 - 8);
      }
      return;
    }

    if (centerVal == 2) {
      handleRightSlope(tileRow, tileCol, xFrac, yFrac);
    } else if (centerVal == 3) {
      handleLeftSlope(tileRow, tileCol, xFrac, yFrac);
    } else if (centerVal == 4) {
      handleDoubleSlope(tileRow, tileCol, xFrac, yFrac);
    } else if (centerVal == 7) {
      handleCup(xFrac, yFrac);
    }

    if (collided) {
      return;
    }

    if (ballVelX < 0 && xFrac <= 4
        && centerVal == 0) {
      // moving left
      if (leftVal != 1 && leftVal != 3 && leftVal != 6) {
        if (leftVal == 2) {
          handleRightSlope(tileRow, tileCol - 1, xFrac + 16,
              yFrac);
        } else if (leftVal == 4) {
          handleDoubleSlope(tileRow, tileCol - 1, xFrac + 16,
              yFrac);
        }
      } else {
        applyCollision(2, leftVal, xFrac, yFrac);
      }

      if (ballVelY < 0 && yFrac <= 4) {
        // above and to the left
        if (diagTopLeft == 1
            || diagTopLeft == 6) {
          if (xFrac <= yFrac)
            applyCollision(0, diagTopLeft, xFrac, yFrac);
          else
            applyCollision(2, diagTopLeft, xFrac, yFrac);
        }
      } else if (ballVelY > 0 && yFrac + 4 >= 16) {
        // below and to the left
        if (diagBottomLeft == 7) {
          if (xFrac <= 16 - yFrac)
            handleCup(xFrac + 16, yFrac - 16);
          else
            applyCollision(1, diagBottomLeft, xFrac, yFrac);
        } else if (diagBottomLeft != 1
            && diagBottomLeft != 3
            && diagBottomLeft != 6
            && diagBottomLeft != 5) {
          if (diagBottomLeft == 2) {
            handleRightSlope(tileRow + 1, tileCol - 1, xFrac
                + 16, yFrac - 16);
          } else if (diagBottomLeft == 4) {
            handleDoubleSlope(tileRow + 1, tileCol - 1, xFrac
                + 16, yFrac - 16);
          }
        } else if (xFrac <= 16 - yFrac) {
          applyCollision(1, diagBottomLeft, xFrac, yFrac);
        } else if (diagBottomLeft != 5) {
          applyCollision(2, diagBottomLeft, xFrac, yFrac);
        }
      }
    } // end left
    else if (ballVelX > 0
        && xFrac + 4 >= 16
        && centerVal == 0) {
      // moving right
      if (rightVal != 1
          && rightVal != 2
          && rightVal != 6) {
        if (rightVal == 3) {
          handleLeftSlope(tileRow, tileCol + 1, xFrac
              - 16, yFrac);
        } else if (rightVal == 4) {
          handleDoubleSlope(tileRow, tileCol + 1, xFrac
              - 16, yFrac);
        }
      } else {
        applyCollision(3, rightVal, xFrac, yFrac);
      }

      if (ballVelY < 0 && yFrac <= 4) {
        // above and to the right
        if (diagTopRight == 1
            || diagTopRight == 6) {
          if (16 - xFrac <= yFrac)
            applyCollision(0, diagTopRight, xFrac, yFrac);
          else
            applyCollision(2, diagTopRight, xFrac, yFrac);
        }
      }
      else if (ballVelY > 0 && yFrac + 4 >= 16) {
        // below and to the right
        if (diagBottomRight == 7) {
          if (xFrac >= yFrac)
            handleCup(xFrac - 16, yFrac - 16);
          else
            applyCollision(1, diagBottomRight, xFrac, yFrac);
        }
        else if (diagBottomRight != 1
            && diagBottomRight != 2
            && diagBottomRight != 6
            && diagBottomRight != 5) {
          if (diagBottomRight == 3) {
            handleLeftSlope(tileRow + 1, tileCol + 1, xFrac
                - 16, yFrac - 16);
          } else if (diagBottomRight == 4) {
            handleDoubleSlope(tileRow + 1, tileCol + 1, xFrac
                - 16, yFrac - 16);
          }
        } else if (xFrac >= yFrac) {
          applyCollision(1, diagBottomRight, xFrac, yFrac);
        } else if (diagBottomRight != 5) {
          applyCollision(3,
              diagBottomRight, xFrac, yFrac);
        }
      } // end below
    }

    // collide on the top of the ball
    if (ballVelY < 0 && yFrac <= 4) {
      if (topVal != 0) {
        applyCollision(0, topVal, xFrac, yFrac);
      }
    } else if (ballVelY >= 0) {
      // collide with the bottom side
      if (yFrac + 4 >= 16) {
        if (bottomVal == 7) {
          handleCup(xFrac, yFrac - 16);
        } else if (bottomVal != 1
            && bottomVal != 6
            && bottomVal != 5) {
          if (collisionMode == 1)
            collisionMode = 0;
          if (bottomVal == 2)
            handleRightSlope(tileRow + 1, tileCol, xFrac, yFrac
                - 16);
          else if (bottomVal == 3)
            handleLeftSlope(tileRow + 1, tileCol, xFrac, yFrac
                - 16);
          else if (bottomVal == 4)
            handleDoubleSlope(tileRow + 1, tileCol, xFrac, yFrac
                - 16);
        } else {
          applyCollision(1, bottomVal, xFrac, yFrac);
        }
      } else {
        collisionMode = 0;
      }
    }
  } // END checkTiles()

  /** Applies gravity and friction to the ball */
  private void applyFriction() {

    if (offCourse || inHazard) {
      collisionMode = 2;
    }

    // apply gravity up to a maximum fall speed
    if (Golf.fixedMul(ballVelY, frameScale) < Golf.toFixed(16)) {
      if (collisionMode == 0) {
        ballVelY += Golf.fixedMul(614400, frameScale);
      } else if (collisionMode == 2) {
        // half gravity on slopes and in water
        ballVelY += Golf.fixedDiv(
            Golf.fixedMul(
                614400,
                frameScale),
            Golf.toFixed(2));
      }
    }

    // horizontal friction
    if (shotMode != 3 && collisionMode != 1) {
      if (collisionMode == 0) {
        // air friction
        ballVelX = Golf.fixedMul(ballVelX, 4055);

        // apply the wind while in flight
        if (windEnabled &&
            shotMode != 3
            && windChanged) {
          ballVelX += Golf.fixedMul(
              windSpeed,
              frameScale);
        }
      }
    } else {
      // rolling friction
      if (collisionMode == 1)
        ballVelY = 0;
      ballVelX = Golf.fixedMul(ballVelX, Golf.parseFixed("0.92"));
    }
    int stepX = Golf.fixedMul(ballVelX, frameScale);
    if (Math.abs(stepX) < 205) {
      ballVelX = 0;
    } else if (Math.abs(stepX) < 512
        && collisionMode == 1) {
      ballVelX = 0;
    }

  } // end applyFriction()

  /** Moves the golf ball during gameplay */
  private void moveBall() {
    if (!holed) {
      if (shotMode == 3) {
        lastBallY = ballY;
      }

      applyFriction();
    }

    // account for frame rate
    int velX = Golf.fixedMul(ballVelX, frameScale);
    int velY = Golf.fixedMul(ballVelY, frameScale);

    int initialVelY = velY;
    // stop the wind once the ball is slow
    if (windEnabled && Math.abs(velX) < 4096
        && Math.abs(velY) < 4096)
      windChanged = false;

    // get the number of steps needed for the distance
    int xstep = Golf.fixedDiv(velX, 65536);
    int ystep = Golf.fixedDiv(velY, 65536);
    int steps = Math.abs(Math.abs(xstep) > Math.abs(ystep) ? xstep : ystep);

    if (Golf.fixedToInt(steps) == 0) {
      steps = Golf.toFixed(1);
    }

    xstep = Golf.fixedDiv(velX, steps);
    ystep = Golf.fixedDiv(velY, steps);

    steps = Golf.fixedToInt(steps);

    // check for collisions for each position between
    collided = false;
    do {
      checkTiles(course, xstep, ystep);
      if (collided) {
        velX = Golf.fixedMul(ballVelX, frameScale);
        velY = Golf.fixedMul(ballVelY, frameScale);
        if (collisionMode > 0 && !holed) {
          // spend the remaining steps with the new velocity
          if (collisionMode == 1) {
            ballX += Golf.fixedDiv(Golf.fixedMul(ballVelX, 136), Golf.toFixed(steps));
          } else {
            ballX += Golf.fixedDiv(velX, Golf.toFixed(steps));
          }
          ballY += Golf.fixedDiv(velY, Golf.toFixed(steps));
        }
        if (Math.abs(velY) > Golf.toFixed(5) && !holed) {
          Golf.playBounce();
        }
        break;
      }
      if (!offCourse && !inHazard) {
        ballX += xstep;
        ballY += ystep;
      }
    } while (--steps > 0);

    // keep the ball on screen
    if (!offCourse && !inHazard) {
      course.clampCamera(ballX, ballY, -1, false);
    } else if (!settled) {
      ballY += velY;
    }

    if (ballY > Golf.toFixed(course.pixelHeight)) {
      settled = true;
      offCourse = true;
    }
    // calculate the new tile position of the ball
    tileRow = (byte)(Golf.fixedToInt(ballY) >> 4);
    tileCol = (byte)(Golf.fixedToInt(ballX) >> 4);

    // handle a stopped ball
    if (!holed && (initialVelY <= 0 || velY >= 0)
        && (Math.abs(velY) >= 41 || Math.abs(velX) >= 41)) {
      stuckCount = 0;
    } else {
      stuckCount++;
      if (holed && stuckCount >= 4 || stuckCount > 10) {
        settled = true;
        stuckCount = 0;
      }
    }

    if (settled && inHazard) {
      // calculate the safe point on the course
      int r = course.findRegion(offCourse ?
          course.rows - 1 : tileRow, tileCol);
      if (r >= 0) {
        safeX = Golf.toFixed(course.regions[r][4] << 4) + 32768;
        safeY = Golf.toFixed((course.regions[r][5] + 1) << 4);
      }
    }

  } // end moveBall()

  /** Deletes all records and the record store itself. */
  private void clearRecordStore(String name) {
    RecordStore recordStore = null;

    try {
      recordStore = RecordStore.openRecordStore(name, false);

      if (recordStore != null) {
        for (int index = 1; index <= recordStore.getNumRecords(); index++) {
          recordStore.deleteRecord(index);
        }
      }
    } catch (Exception e) {
    } finally {
      try {
        recordStore.closeRecordStore();
      } catch (Exception ex) {
      }
    }

    try {
      RecordStore.deleteRecordStore(name);
    } catch (Exception e) {
    }
  }

  /** Read the record store into the game's data. */
  private void loadSaveData() {
    RecordStore recordStore = null;
    boolean clearData = false;
    try {
      recordStore = RecordStore.openRecordStore("golfpro", true);

      if (recordStore.getNumRecords() == 0) {
        // first start: default unlocks, options and high scores
        this.unlocked[0] = 1;
        for (int i = 1; i < 6; ++i) {
          this.unlocked[i] = 0;
        }
        for (int i = 6; i < 10; ++i) {
          this.unlocked[i] = 1;
        }
        for (int index = 0; index < 15; ++index) {
          switch (index % 5) {
          case 0:
            scores[index] = -2;
            break;
          case 1:
            scores[index] = 0;
            break;
          case 2:
            scores[index] = 1;
            break;
          case 3:
            scores[index] = 5;
            break;
          case 4:
            scores[index] = 7;
            break;
          default:
            break;
          }
          if (index < 5) {
            scoreNames[index] = namesGroup1[Math.abs(random.nextInt() % 9)];
          } else if (index < 10) {
            scoreNames[index] = namesGroup2[Math.abs(random.nextInt() % 9)];
          } else {
            scoreNames[index] = namesGroup3[Math.abs(random.nextInt() % 9)];
          }
        }
        clearData = true;
      } else {
        byte[] stream = recordStore.getRecord(recordStore.getNumRecords());
        int index = 0;
        for (int i = 0; i < 10; ++i, ++index) {
          this.unlocked[i] = stream[index];
        }
        soundOn = this.unlocked[6] == 1;
        musicOn = this.unlocked[7] == 1;
        showGrid = this.unlocked[8] == 1;
        showHints = this.unlocked[9] == 1;
        int strlen = 0;
        for (int i = 0; i < 15; ++i) {
          strlen = stream[index++];
          this.scoreNames[i] = new String(stream, index, strlen);
          index += strlen;
        }
        for (int i = 0; i < 15; ++i, ++index) {
          this.scores[i] = stream[index];
        }
      }
    } catch (Exception e) {
    } finally {
      try {
        recordStore.closeRecordStore();
      } catch (Exception ex) {
      }
    }
    // write the defaults to the store
    if (clearData) {
      saveData();
    }
  }

  // Save data
  public void saveData() {
    this.clearRecordStore("golfpro");
    try {
      RecordStore.deleteRecordStore("golfpro");
    } catch (Exception e) {
    }

    // store the options with the unlocks
    this.unlocked[6] = (byte) (soundOn ? 1 : 0);
    this.unlocked[7] = (byte) (musicOn ? 1 : 0);
    this.unlocked[8] = (byte) (showGrid ? 1 : 0);
    this.unlocked[9] = (byte) (showHints ? 1 : 0);

    RecordStore recordStore = null;
    int strlen = 0;
    byte[] stream = new byte[4096];

    int index = 0;
    for (int i = 0; i < 10; ++i, ++index) {
      stream[index] = this.unlocked[i];
    }

    for (int i = 0; i < 15; ++i) {
      strlen = this.scoreNames[i].length();
      stream[index++] = (byte)strlen;
      System.arraycopy(this.scoreNames[i].getBytes(), 0, stream, index, strlen);
      index += strlen;
    }

    for (int i = 0; i < 15; ++i, ++index)
      stream[index] = (byte) this.scores[i];

    try {
      recordStore = RecordStore.openRecordStore("golfpro", true);
      recordStore.addRecord(stream, 0, index);
    } catch (Exception e) {
    } finally {
      try {
        recordStore.closeRecordStore();
      } catch (Exception ex) {
      }
    }
  }

  /** Update top score list from last round. */
  private void updateTopScores() {
    int group = (this.group - 1) * 5;
    boolean changed = false;

    for (int i = players.length - 1; i > 0; i--)
    {
      int insert = players[i].totalScore;

      // find the spot
      for (int j = group; j < (group + 5); j++) {
        if (insert < scores[j]) {
          // shift old scores down
          for (int k = (group + 5) - 1; k > j; k--) {
            this.scoreNames[k] = this.scoreNames[k - 1];
            this.scores[k] = this.scores[k - 1];
          }

          this.scoreNames[j] = this.players[i].name;
          this.scores[j] = insert;

          changed = true;
          break;
        }
      }
    }

    // write the top scores save file
    if (changed) {
      this.saveData();
    }
  }

  // Initializes the game and loads the high scores
  private void initGame() {
    this.menuItems = new int[10];
    screenId = -1;
    scoreNames = new String[15];
    scores = new int[15];
    unlocked = new byte[10];
    soundOn = true;
    musicOn = true;
    showHints = true;
    try {
      splashImage = Image.createImage("/splash.png");
    } catch (Exception e) {
    }

    loadSaveData();
  }

  private void handleMenuKey() {

    // select with the left soft key or fire
    if (lastKeyCode == 21 || (lastKeyCode != Canvas.KEY_NUM5 && gameAction == Canvas.FIRE)) {
      switch (screenId) {
      case 0: // main menu
      case 3: // options
      case 54: // pause menu
        switch (menuItems[cursor]) {
        case 1:
          setScreen(22);
          break;

        case 2:
          // high scores
          group = 0;
          course.loadBackground(group + 1);
          setScreen(2);
          break;

        case 3:
          setScreen(3);
          break;

        case 4:
          this.textOffset = 0;
          currentText = Golf.helpText;
          setScreen(4);
          break;

        case 5:
          setScreen(5);
          break;

        case 6:
          resumeGame();
          break;

        case 7:
          soundOn = !soundOn;
          break;

        case 8:
          musicOn = !musicOn;
          break;

        case 9:
          showGrid = !showGrid;
          break;

        case 10:
          showHints = !showHints;
          break;

        case 51:
          this.textOffset = 0;
          currentText = Golf.aboutText;
          setScreen(51);
          break;

        case 55:
          setScreen(55);
          break;

        default:
          break;
        }
        break;

      case 1: // number of players
        playerCount = cursor + 1;
        createPlayers(playerCount);
        resetTextInput();
        setScreen(105);
        break;

      case 5: // quit to menu
        paused = true;
        setScreen(0);
        break;

      case 22: // game mode
        gameMode = (byte) cursor;
        if (gameMode != 0 && countUnlocked() <= 0) {
          this.textOffset = 0;
          currentText = Golf.windLockedText;
          course.loadBackground(1);
          setScreen(24);
          break;
        }
        setScreen(28);
        setWindEnabled(gameMode);
        break;

      case 28: // course selection
        if (this.unlocked[gameMode * 3 + this.cursor] == 1) {
          if (menuItems[cursor] == 29)
            setGroup(1);
          else if (menuItems[cursor] == 30)
            setGroup(2);
          else if (menuItems[cursor] == 31)
            setGroup(3);
          setScreen(1);
          break;
        }
        // the course is locked
        this.textOffset = 0;
        currentText = Golf.courseLockedText;
        course.loadBackground(cursor + 1);
        setScreen(38);
        break;

      case 55: // exit
        Golf.exitGame();
        break;

      case 59: // language
        splashImage = null;
        System.gc();
        Golf.stopSound();
        loadLanguage(cursor);
        setScreen(0);
        break;

      case 105:
        if (nameBuffer.toString().length() > 0) {
          this.setPlayerName(1, nameBuffer.toString());
          if (playerCount > 1) {
            this.resetTextInput();
            setScreen(106);
          } else {
            restartGame();
          }
        } else {
          handleNameInput();
        }
        break;

      case 106:
        if (nameBuffer.toString().length() > 0) {
          this.setPlayerName(2, nameBuffer.toString());
          if (playerCount > 2) {
            this.resetTextInput();
            setScreen(107);
          } else {
            restartGame();
          }
        } else {
          handleNameInput();
        }
        break;

      case 107:
        if (nameBuffer.toString().length() > 0) {
          this.setPlayerName(3, nameBuffer.toString());
          if (playerCount > 3) {
            this.resetTextInput();
            setScreen(108);
          } else {
            restartGame();
          }
        } else {
          handleNameInput();
        }
        break;

      case 108:
        if (nameBuffer.toString().length() > 0) {
          this.setPlayerName(4, nameBuffer.toString());
          restartGame();
        } else {
          handleNameInput();
        }
        break;

      default:
        break;
      } // end switch
    }

    // handle the right soft key
    else if (lastKeyCode == 22) {
      switch (screenId) {
      case 105:
      case 106:
      case 107:
      case 108:
        if (nameBuffer.length() > 0) {
          deleteChar();

          // update the labels
          if (nameBuffer.length() == 0) {
            leftLabel = -1;
            rightLabel = 14;
          }
        } else {
          setScreen(backScreen);
        }
        break;

      default:
        if (backScreen >= 0) {
          // return to the previous screen
          setScreen(backScreen);
        }
        break;
      }
    }

    // handle menu navigation via direction keys
    else {
      switch (screenId) {
      case 0:
      case 1:
      case 3:
      case 22:
      case 28:
      case 54:
      case 59:
        // move the pointer up
        if (this.gameAction == Canvas.UP) {
          if (cursor > 0) {
            cursor--;
            if (cursor < scrollTop) {
              scrollTop--;
              scrollEnd--;
            }
          } else {
            cursor = menuSize - 1;
            scrollEnd = menuSize;
            scrollTop = scrollEnd - 6;
            if (scrollTop < 0)
              scrollTop = 0;
          }
        }

        // move the pointer down
        else if (this.gameAction == Canvas.DOWN) {
          if (cursor < menuSize - 1) {
            cursor++;
            if (cursor >= scrollEnd) {
              scrollTop++;
              scrollEnd++;
            }
          } else {
            cursor = 0;
            scrollTop = 0;
            scrollEnd = scrollTop + 6;
            if (scrollEnd > menuSize)
              scrollEnd = menuSize;
          }
        }
        break;

      case 2: // high scores
        if (gameAction == Canvas.UP) {
          if (scrollTop > 0) {
            scrollTop--;
            scrollEnd--;
          }
        } else if (this.gameAction == Canvas.LEFT) {
          if (group > 0) {
            group--;
            course.loadBackground(group + 1);
          }
        } else if (this.gameAction == Canvas.RIGHT) {
          if (group < 2) {
            group++;
            course.loadBackground(group + 1);
          }
        } else if (this.gameAction == Canvas.DOWN) {
          if (scrollEnd < 5) {
            scrollTop++;
            scrollEnd++;
          }
        }
        break;

      case 4:
      case 24:
      case 38:
      case 51: {
        // determine the size of the text area
        int textSize;
        if (screenId == 4)
          textSize = helpCount;
        else if (screenId == 51)
          textSize = aboutCount;
        else if (screenId == 24)
          textSize = windLockedCount;
        else
          textSize = courseLockedCount;

        // scroll up one page
        if (this.gameAction == Canvas.UP) {
          textOffset -= 8;
          if (textOffset < 0)
            textOffset = 0;
          break;
        }

        // scroll down one page
        if (this.gameAction == Canvas.DOWN) {
          textOffset += 8;
          if (textOffset > textSize)
            textOffset = textSize;
        }
        break;
      }

      case 105:
      case 106:
      case 107:
      case 108:
        handleNameInput();
        if (nameBuffer.length() == 0) {
          leftLabel = -1;
          rightLabel = 14;
        } else {
          leftLabel = 17;
          rightLabel = 16;
        }
        break;

      default:
        break;
      } // end switch
    }
  } // end handleMenuKey()

  private int countUnlocked() {
    int success = 0;
    for (int i = 3; i < 6; ++i) {
      if (unlocked[i] == 1) {
        ++success;
      }
    }
    return success;
  }

  // Updates the splash progress and name entry timeout
  private void updateSplash() {
    switch (screenId) {

    case -1:
      setScreen(101);
      splashStart = System.currentTimeMillis();
      break;

    case 101:
      if (System.currentTimeMillis() - splashStart >= 2000L) {
        setScreen(102);
        splashStart = System.currentTimeMillis();
      }
      break;

    case 102:
      if (System.currentTimeMillis() - splashStart >= 2000L) {
        setScreen(103);
        splashStart = System.currentTimeMillis();
      }
      break;

    case 103:
      if (System.currentTimeMillis() - splashStart >= 2000L) {
        splashImage = null;
        System.gc();
        loadImages();
        setScreen(59);
      }
      break;

    case 105:
    case 106:
    case 107:
    case 108:
      updateKeyTimeout();
      break;

    default:
      break;
    }
  } // end updateSplash()

  // Draws the menu screens
  private void drawScreen(Graphics g) {
    clearBackground(g);

    switch (screenId) {
    case 0:
    case 1:
    case 3:
    case 22:
    case 28:
    case 54:
    case 59:
      drawTitleBar(g);
      drawMenuItems(g);
      drawSoftKeys(g);
      break;

    case 2: // high scores
      if (course.background != null) {
        g.drawImage(course.background, 0, 0, Graphics.LEFT | Graphics.TOP);
        drawTitleBar(g);
        drawSoftKeys(g);
        int top = group * 5 + scrollTop, bottom = top + 5;

        for (int i = top; i < bottom; i++) {

          // check for blank space in array
          if (null == scoreNames[i]) {
            if (i == 0) {
              g.drawString(texts[27], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            }
            break;
          }

          // draw a single high score
          g.drawString(scoreNames[i], 10, 45 + 23 * (i - top), Graphics.LEFT | Graphics.TOP);
          g.drawString("" + scores[i], screenWidth - 10, 45 + 23 * (i - top), Graphics.RIGHT | Graphics.TOP);
        } // end for

        // draw the group arrows
        if (group > 0) {
          drawImageClipped(g, spritesImage, 22, 60, 7, 11, (screenWidth >> 1) - 8, screenHeight - 13);
        } else {
          drawImageClipped(g, spritesImage, 29, 60, 7, 11, (screenWidth >> 1) - 8, screenHeight - 13);
        }

        if (group < 2) {
          drawImageClipped(g, spritesImage, 36, 60, 7, 11, (screenWidth >> 1) + 3, screenHeight - 13);
        } else {
          drawImageClipped(g, spritesImage, 43, 60, 7, 11, (screenWidth >> 1) + 3, screenHeight - 13);
        }
      } // end if
      break;

    case 4:
    case 24:
    case 38:
    case 51:
      if (screenId != 4 && screenId != 51)
        g.drawImage(course.background, 0, 0, Graphics.LEFT | Graphics.TOP);
      else
        clearBackground(g);
      drawTitleBar(g);
      drawSoftKeys(g);

      drawTextPage(g);
      break;

    case 5:
      g.setFont(titleFont);
      g.setColor(0xFFFFFF);
      g.drawString(texts[26], screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.HCENTER
          | Graphics.TOP);
      g.drawString(texts[50], screenWidth >> 1, (screenHeight >> 1) + 7, Graphics.HCENTER
          | Graphics.TOP);
      drawSoftKeys(g);
      break;

    case 55:
      g.setFont(titleFont);
      g.setColor(0xFFFFFF);

      if (language == 61) {
        g.drawString("¿" + texts[55] + "?", screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.HCENTER
            | Graphics.TOP);
      } else {
        g.drawString(texts[55] + "?", screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.HCENTER
            | Graphics.TOP);
      }
      drawSoftKeys(g);
      break;

    case 101:
      if (splashImage != null) {
        drawImageClipped(g, splashImage, 0, 0, 128, 44,
            (screenWidth - 128) >> 1, (screenHeight - 44) >> 1);
      }
      break;

    case 102:
      if (splashImage != null) {
        drawImageClipped(g, splashImage, 0, 44, 128, 98,
            (screenWidth - 128) >> 1, (screenHeight - 98) >> 1);
      }
      break;

    case 103:
      if (splashImage != null) {
        drawImageClipped(g, splashImage, 0, 142, 128, 117,
            (screenWidth - 128) >> 1, (screenHeight - 117) >> 1);
      }
      break;

    case 105:
    case 106:
    case 107:
    case 108:
      drawTitleBar(g);
      drawSoftKeys(g);
      this.drawNameEntry(g, 20, (screenHeight >> 1) + 2);
      break;

    default:
      break;
    }

  } // end drawScreen()

  /** Clear the background before drawing. */
  private void clearBackground(Graphics g) {
    if (screenId == 103)
      g.setColor(0x729AFE);
    else
      g.setColor(0x000000); // black
    g.fillRect(0, 0, screenWidth, screenHeight);
  } // end clearBackground()

  /** Draw the menu screen title. */
  private void drawTitleBar(Graphics g) {
    String title;
    switch (screenId) {
    case 105:
      title = texts[20] + " 1";
      break;

    case 106:
      title = texts[20] + " 2";
      break;

    case 107:
      title = texts[20] + " 3";
      break;

    case 108:
      title = texts[20] + " 4";
      break;

    default:
      title = texts[screenId];
      break;
    }

    // draw the outlined title
    g.setFont(titleFont);
    g.setColor(0x000000);

    g.drawString(title, (screenWidth >> 1) - 1, 9, Graphics.HCENTER | Graphics.TOP);
    g.drawString(title, (screenWidth >> 1) + 1, 11, Graphics.HCENTER | Graphics.TOP);
    g.drawString(title, (screenWidth >> 1) + 1, 9, Graphics.HCENTER | Graphics.TOP);
    g.drawString(title, (screenWidth >> 1) - 1, 11, Graphics.HCENTER | Graphics.TOP);

    g.setColor(0xFFFFFF);
    g.drawString(title, screenWidth >> 1, 10, Graphics.HCENTER | Graphics.TOP);
  } // end drawTitleBar()

  /** Draw the menu items. */
  private void drawMenuItems(Graphics g) {
    g.setFont(textFont);
    boolean enabled = false;

    for (int i = scrollTop; i < scrollEnd; i++) {
      String menuString = texts[menuItems[i]];
      int ypos = 45 + 23 * (i - scrollTop);
      if (screenId == 3) {
        // option with its on/off state
        switch (menuItems[i]) {
        case 7:
          enabled = soundOn;
          break;

        case 8:
          enabled = musicOn;
          break;

        case 9:
          enabled = showGrid;
          break;

        case 10:
          enabled = showHints;
          break;

        default:
          break;
        }

        g.setColor(0x000000);

        // draw the outline
        g.drawString(menuString, 24, ypos - 1, Graphics.LEFT
            | Graphics.TOP);
        g.drawString(texts[enabled ? 11 : 12],
            screenWidth - 25 - 1, ypos - 1, Graphics.RIGHT
            | Graphics.TOP);

        g.drawString(menuString, 26, ypos + 1, Graphics.LEFT
            | Graphics.TOP);
        g.drawString(texts[enabled ? 11 : 12],
            screenWidth - 25 + 1, ypos + 1, Graphics.RIGHT
            | Graphics.TOP);

        g.drawString(menuString, 26, ypos - 1, Graphics.LEFT
            | Graphics.TOP);
        g.drawString(texts[enabled ? 11 : 12],
            screenWidth - 25 + 1, ypos - 1, Graphics.RIGHT
            | Graphics.TOP);

        g.drawString(menuString, 24, ypos + 1, Graphics.LEFT
            | Graphics.TOP);
        g.drawString(texts[enabled ? 11 : 12],
            screenWidth - 25 - 1, ypos + 1, Graphics.RIGHT
            | Graphics.TOP);

        // highlight the selected item
        if (i == cursor)
          g.setColor(0x0CE084);
        else
          g.setColor(0xFFFFFF); // white text

        g.drawString(menuString, 25, ypos, Graphics.LEFT
            | Graphics.TOP);
        g.drawString(texts[enabled ? 11 : 12],
            screenWidth - 25, ypos, Graphics.RIGHT
            | Graphics.TOP);
      } else {
        if (screenId == 59) {
          // language flag
          drawImageClipped(g, splashImage, 12 * i, 0, 12, 9, 35, ypos + 5);
        } else if (screenId == 1) {
          // prepend the player count
          menuString = (i + 1) + " " + menuString;
        }
        // draw the outline
        g.setColor(0x000000);

        g.drawString(menuString, (screenWidth >> 1) - 1, ypos
            - 1, Graphics.HCENTER | Graphics.TOP);
        g.drawString(menuString, (screenWidth >> 1) + 1, ypos
            + 1, Graphics.HCENTER | Graphics.TOP);
        g.drawString(menuString, (screenWidth >> 1) + 1, ypos
            - 1, Graphics.HCENTER | Graphics.TOP);
        g.drawString(menuString, (screenWidth >> 1) - 1, ypos
            + 1, Graphics.HCENTER | Graphics.TOP);

        // highlight the selected item
        if (i == cursor) {
          g.setColor(0x0CE084);
        } else {
          g.setColor(0xFFFFFF); // white text
        }
        g.drawString(menuString, screenWidth >> 1, ypos,
            Graphics.HCENTER | Graphics.TOP);
      }
    } // end for
  } // end drawMenuItems()

  /** Draw the softkey labels. */
  private void drawSoftKeys(Graphics g) {
    g.setFont(textFont);
    // draw the left softkey
    if (leftLabel >= 0) {
      g.setColor(0x000000); // black outline

      g.drawString(texts[leftLabel], 4, screenHeight - 2 - 1,
          Graphics.LEFT | Graphics.BOTTOM);
      g.drawString(texts[leftLabel], 6, screenHeight - 2 + 1,
          Graphics.LEFT | Graphics.BOTTOM);
      g.drawString(texts[leftLabel], 6, screenHeight - 2 - 1,
          Graphics.LEFT | Graphics.BOTTOM);
      g.drawString(texts[leftLabel], 4, screenHeight - 2 + 1,
          Graphics.LEFT | Graphics.BOTTOM);

      g.setColor(0xFFFFFF); // white text
      g.drawString(texts[leftLabel], 5, screenHeight - 2,
          Graphics.LEFT | Graphics.BOTTOM);
    }

    // draw the right softkey
    if (rightLabel >= 0) {
      g.setColor(0x000000); // black outline

      g.drawString(texts[rightLabel], screenWidth - 5 - 1, screenHeight - 2 - 1,
          Graphics.RIGHT | Graphics.BOTTOM);
      g.drawString(texts[rightLabel], screenWidth - 5 + 1, screenHeight - 2 + 1,
          Graphics.RIGHT | Graphics.BOTTOM);
      g.drawString(texts[rightLabel], screenWidth - 5 + 1, screenHeight - 2 - 1,
          Graphics.RIGHT | Graphics.BOTTOM);
      g.drawString(texts[rightLabel], screenWidth - 5 - 1, screenHeight - 2 + 1,
          Graphics.RIGHT | Graphics.BOTTOM);

      g.setColor(0xFFFFFF); // white
      g.drawString(texts[rightLabel], screenWidth - 5, screenHeight - 2,
          Graphics.RIGHT | Graphics.BOTTOM);
    }
  }

  private void drawArrows(Graphics g, boolean left, boolean right) {
    // draw the left arrow
    if (left) {
      drawImageClipped(g, spritesImage, 0, 60, 11, 7,
          (screenWidth >> 1) - 8, screenHeight - 24);
    } else {
      drawImageClipped(g, spritesImage, 0, 67, 11, 7,
          (screenWidth >> 1) - 8, screenHeight - 24);
    }
    if (right) {
      drawImageClipped(g, spritesImage, 11, 60, 11, 7,
          (screenWidth >> 1) + 3, screenHeight - 24);
    } else {
      drawImageClipped(g, spritesImage, 11, 67, 11, 7,
          (screenWidth >> 1) + 3, screenHeight - 24);
    }
  }

  private void drawImageClipped(Graphics g, Image src, int x, int y, int w, int h, int dx, int dy) {
    g.setClip(dx, dy, w, h);
    g.drawImage(src, -x + dx, -y + dy, Graphics.LEFT | Graphics.TOP);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  private void drawLabel(Graphics g, int label, int x, int y, int c, int flags) {
    g.setColor(0x000000); // black outline
    g.drawString(texts[label], x - 1, y - 1, flags);
    g.drawString(texts[label], x + 1, y + 1, flags);
    g.drawString(texts[label], x + 1, y - 1, flags);
    g.drawString(texts[label], x - 1, y + 1, flags);
    g.setColor(c);
    g.drawString(texts[label], x, y, flags);
  }

  private void drawOutlinedString(Graphics g, String str, int x, int y, int c, int flags) {
    g.setColor(0x000000); // black outline
    g.drawString(str, x - 1, y - 1, flags);
    g.drawString(str, x + 1, y + 1, flags);
    g.drawString(str, x + 1, y - 1, flags);
    g.drawString(str, x - 1, y + 1, flags);
    g.setColor(c);
    g.drawString(str, x, y, flags);
  }

  /** Draws a page of the current text; lines are separated by ';'. */
  private void drawTextPage(Graphics g) {
    if (null == currentText) return;
    char chars[] = currentText.toCharArray();
    if (null == chars) return;

    int position = 0;
    int ypos = 45;

    g.setColor(0xFFFFFF);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

    // skip to the first visible line
    for (int i = 0; i < this.textOffset; i++) {
      position += currentText.indexOf(';', position) - position + 1;
    }

    // draw the next 8 lines
    for (int i = this.textOffset; i < this.textOffset
        + 8 && position < chars.length; i++) {

      int length = currentText.indexOf(';', position) - position;
      if (length > 0) {
        g.drawChars(chars, position, length, screenWidth >> 1, ypos,
            Graphics.HCENTER | Graphics.TOP);
      }

      // advance to the next line
      position += length + 1;
      ypos += 17;
    } // end for

    // draw the arrows
    drawArrows(g, this.textOffset > 0, position < chars.length);
  } // end drawTextPage()

  /**
   * Updates the screen data.
   *
   * @param screenId The screen to show.
   */
  private void setScreen(int screenId) {

    // initialize the cursor and scroll position
    scrollTop = 0;
    cursor = 0;
    backScreen = -1;

    switch (screenId) {
    case 0: // main menu
      menuItems[0] = 1;
      menuItems[1] = 2;
      menuItems[2] = 3;
      menuItems[3] = 4;
      menuItems[4] = 51;
      menuItems[5] = 55;
      menuSize = 6;
      leftLabel = 13;
      rightLabel = 14;
      backScreen = 59;
      break;

    case 1: // number of players
      menuItems[0] = 20;
      menuItems[1] = 21;
      menuItems[2] = 21;
      menuItems[3] = 21;
      menuSize = 4;
      leftLabel = 13;
      rightLabel = 14;
      backScreen = 28;
      break;

    case 2: // high scores
      menuSize = 5;
      // fall through
    case 51:
      leftLabel = -1;
      rightLabel = 14;
      backScreen = 0;
      break;

    case 3: // options
      menuSize = 0;
      menuItems[menuSize++] = 7;
      menuItems[menuSize++] = 8;
      menuItems[menuSize++] = 10;
      leftLabel = 13;
      rightLabel = 14;
      backScreen = this.screenId;
      break;

    case 4:
      leftLabel = -1;
      rightLabel = 14;
      backScreen = this.screenId;
      break;

    case 5:
      leftLabel = 18;
      rightLabel = 19;
      backScreen = 54;
      break;

    case 22: // game mode
      menuItems[0] = 23;
      menuItems[1] = 24;
      menuSize = 2;
      leftLabel = 13;
      rightLabel = 14;
      backScreen = 0;
      break;

    case 24:
      leftLabel = -1;
      rightLabel = 14;
      backScreen = 22;
      break;

    case 28: // course selection
      menuItems[0] = 29;
      menuItems[1] = 30;
      menuItems[2] = 31;
      menuSize = 3;
      leftLabel = 13;
      rightLabel = 14;
      backScreen = 22;
      break;

    case 38:
      leftLabel = -1;
      rightLabel = 14;
      backScreen = 28;
      break;

    case 54: // pause menu
      menuItems[0] = 6;
      menuItems[1] = 3;
      menuItems[2] = 4;
      menuItems[3] = 5;
      menuSize = 4;
      leftLabel = 13;
      rightLabel = -1;
      break;

    case 55:
      leftLabel = 18;
      rightLabel = 19;
      backScreen = 0;
      break;

    case 59: // language
      // load the flags
      try {
        if (splashImage == null)
          splashImage = Image.createImage("/flags.png");
      } catch (Exception e) {
      }
      menuItems[0] = 60;
      menuItems[1] = 61;
      menuItems[2] = 62;
      menuItems[3] = 63;
      menuItems[4] = 64;
      menuSize = 5;
      leftLabel = 65;
      rightLabel = -1;
      break;

    case 105:
    case 106:
    case 107:
    case 108:
      resetTextInput();
      leftLabel = -1;
      rightLabel = 14;
      backScreen = 1;
      break;

    default:
      break;
    }

    this.screenId = screenId;
    scrollEnd = (menuSize < 6) ? menuSize : 6;
  } // end setScreen()

  /** Reset the name entry. */
  private void resetTextInput() {
    if (nameBuffer == null)
      nameBuffer = new StringBuffer();

    keyPending = false;
    nameCursor = 0;
    keyIndex = 0;
    lastKey = -1; // start a new character
    keyTime = System.currentTimeMillis();
    nameLength = 0;
    nameBuffer.delete(0, nameBuffer.length());
  }

  /**
   * Key-char mappings for key-pads.
   * 
   * @param key Key index.
   * @param subIndex Char index within key.
   * @return The character associated with the key/char.
   */
  private char charForKey(int key, int subIndex)
  {
    switch (key)
    {
    case 2: // abc
      if (subIndex < 3)
        return "abc".charAt(subIndex);
      break;

    case 3: // def
      if (subIndex < 3)
        return "def".charAt(subIndex);
      break;

    case 4: // ghi
      if (subIndex < 3)
        return "ghi".charAt(subIndex);
      break;

    case 5: // jkl
      if (subIndex < 3)
        return "jkl".charAt(subIndex);
      break;

    case 6: // mno
      if (subIndex < 3)
        return "mno".charAt(subIndex);
      break;

    case 7: // pqrs
      if (subIndex < 4)
        return "pqrs".charAt(subIndex);
      break;

    case 8: // tuv
      if (subIndex < 3)
        return "tuv".charAt(subIndex);
      break;

    case 9: // wxyz
      if (subIndex < 4)
        return "wxyz".charAt(subIndex);
      break;

    default:
      break;
    }

    // invalid key/subIndex pair
    return 0;
  } // end charForKey()

  /**
   * Number of characters on a key.
   * 
   * @param key Key index.
   * @return The number of mapped chars associated with the given key.
   */
  private int keyCharCount(int key)
  {
    switch (key) {
    case 2: // abc
    case 3: // def
    case 4: // ghi
    case 5: // jkl
    case 6: // mno
    case 8: // tuv
      return 3;
    case 7: // pqrs
    case 9: // wxyz
      return 4;
    default:
      break;
    }

    // invalid key
    return -1;
  } // end keyCharCount()

  /** Confirm a character in the name entry screen. */
  private synchronized void confirmChar()
  {
    keyPending = false;

    // 8 chars max
    if (nameCursor < 8)
      nameCursor++;

    keyIndex = 0;
  }

  /** Update the key timeout. */
  private void updateKeyTimeout()
  {
    // confirm the pending character after one second
    if (keyPending && System.currentTimeMillis() - keyTime >= 1000L)
      confirmChar();
  }

  /** Delete a character of the name. */
  private void deleteChar()
  {
    if (keyPending)
    {
      confirmChar();
    }

    if (nameLength > 0)
    {
      if (nameCursor == 0)
      {
        // first char
        nameBuffer.deleteCharAt(0);
      }

      // cursor before the last char, delete the char before it
      else if (nameCursor == nameLength - 1)
      {
        nameBuffer.deleteCharAt(--nameCursor);
      }

      // delete the char before the cursor
      else
      {
        nameBuffer.deleteCharAt(--nameCursor);
      }

      --nameLength;

    } // end if
  }

  /** Add a character corresponding to the given key. */
  private void typeDigit(int activeKey)
  {
    if (keyPending
        && System.currentTimeMillis() - keyTime >= 1000L)
    {
      this.confirmChar();
    }

    // room for another char, or cycling the last one
    if (nameLength < 8
        || (nameLength == 8
            && keyPending
            && activeKey == lastKey))
    {
      // a different key confirms the pending char
      if (keyPending
          && lastKey != activeKey)
      {
        confirmChar();
      }

      // calculate the char to insert
      char typed = charForKey(activeKey, keyIndex);
      if (typed == 0) return;

      if (keyPending)
      {
        // replace the pending char
        nameBuffer.deleteCharAt(nameCursor);
        nameBuffer.insert(nameCursor, typed);
      }
      else
      {
        // insert a new char
        nameBuffer.insert(nameCursor, typed);
        ++nameLength;
      }

      if (activeKey > 1)
      {
        // wait for more presses of the same key
        keyPending = true;
        keyTime = System.currentTimeMillis();

        // advance in a circular fashion
        keyIndex++;
        if (keyIndex >= keyCharCount(activeKey)) keyIndex = 0;
      }
      else
      {
        // 8 chars max
        if (nameCursor < 8) nameCursor++;
      }
    }

    // set the last active key
    lastKey = activeKey;

  } // end typeDigit()

  private void handleNameInput() {
    int newCursor = 0;

    if (lastKeyCode > 0)
    {
      switch (lastKeyCode)
      {
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM3:
      case Canvas.KEY_NUM4:
      case Canvas.KEY_NUM5:
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM7:
      case Canvas.KEY_NUM8:
      case Canvas.KEY_NUM9:
        newCursor = lastKeyCode - '0';
        typeDigit(newCursor);
        break;

      default:
        break;
      }
    } // end Character handling
    else
    {
      // navigate within the string
      switch (this.gameAction)
      {
      case Canvas.LEFT: // move left

        // confirm current character
        if (keyPending)
          confirmChar();

        nameCursor--;

        // do not go off the string on the left edge
        if (nameCursor < 0) nameCursor = 0;
        break;

      case Canvas.RIGHT:

        // confirm current character
        if (keyPending)
          confirmChar();

        nameCursor++;

        // do not go off the string on the right edge
        if (nameCursor > nameLength) nameCursor = nameLength;
        break;

      default:
        break;
      }
    } // end navigation
  } // end handleNameInput()

  /** Draw the name entry screen. */
  public void drawNameEntry(Graphics g, int x, int ypos) {
    Font font = g.getFont();

    g.setColor(0xFFFFFF);
    drawLabel(g, 25, screenWidth >> 1, ypos - 20, 0xFFFFFF, Graphics.HCENTER | Graphics.BOTTOM);
    // draw a box around the edit area
    g.drawRect(15, ypos - 2, screenWidth - 30, 24);
    g.setFont(textFont);

    // draw the text
    font = textFont;
    if (!keyPending) {
      // just draw the string if not being edited
      g.setColor(0xFFFFFF); // white text
      g.drawString(nameBuffer.toString(), x, ypos, Graphics.LEFT
          | Graphics.TOP);

      int currentTextWidth = 0;

      int charWidth = 0;
      for (int j = 0; j <= nameLength; j++) {

        if (j == nameLength)
          charWidth = 7;
        else
          charWidth = font.charWidth(nameBuffer.charAt(j));

        if (j == nameCursor) {
          // blink the cursor about every 512 ms
          long time = (System.currentTimeMillis() - keyTime) >> 9;
          boolean blink = time % 2L == 0L;

          if (blink) {
            // draw the cursor
            g.setColor(0x0CE084);
            g.drawRect(x + currentTextWidth - 1, ypos,
                1, font.getHeight());
          } // end if
          return;
        }
        // accumulate the width of the text
        else
        {
          currentTextWidth += charWidth;
        }
      } // end for
    }
    else
    {
      // highlight the pending character
      String oldName = nameBuffer.toString();

      g.setColor(0xFFFFFF); // white text

      // draw the text before the cursor
      g.drawString(oldName.substring(0, nameCursor), x, ypos, Graphics.LEFT
          | Graphics.TOP);
      int i;
      for (i = 0; i < nameCursor; i++)
        x += font.charWidth(nameBuffer.charAt(i));

      // draw the pending character
      g.setColor(0x0CE084);
      g.drawString(oldName.substring(nameCursor, nameCursor + 1), x, ypos,
          Graphics.LEFT | Graphics.TOP);

      // advance by the character width
      x += font.charWidth(nameBuffer.charAt(nameCursor));

      g.setColor(0xFFFFFF); // white text

      // draw the text after the cursor
      g.drawString(oldName.substring(nameCursor + 1, nameLength), x, ypos,
          Graphics.LEFT | Graphics.TOP);
    } // end if
  } // end drawNameEntry()
}
