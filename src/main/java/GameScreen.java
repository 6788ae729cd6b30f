import com.nokia.mid.sound.Sound;

import javax.microedition.midlet.MIDlet;

/**
 * Central screen controller. battleType picks the screen, phase counts the steps within it,
 * curScreen and menuState track the sub screen, and timer counts frames down.
 */
public final class GameScreen extends GameCanvas {
  static boolean soundEnabled;
  static boolean debugMode;
  static Actor[] sprites = new Actor[25];
  static Sprite[] images = new Sprite[79];
  static byte[] imageLoadState = new byte[79];
  static byte[] imageLoadRequest = new byte[79];
  static Sprite sharedSprite;
  static byte[] spriteBuffer;
  static int phase;
  static int menuState;
  static int timer;
  static int idleTimer;
  static int battleType;
  static int countdown;
  static int curScreen;
  static int frame;
  static int flags;
  static int[] recordTimes = new int[21];
  static int[] recordScores = new int[21];
  static int[] recordRanks = new int[21];
  static int[][] slotValues = new int[9][3];
  static byte[] levelStates = new byte[34];
  static byte[] optionBytes = new byte[13];
  static int totalScore;
  static int levelScore;
  static int bonusScore;
  static int comboCount;
  static int comboTimer;
  static int lives;
  static int livesMax;
  static boolean exitRequested;
  static short[] levelGoals;
  static short[] levelBests;
  static String[] highScoreNames = new String[5];
  static String[] highScoreLabels = new String[5];
  static int[] highScores = new int[5];
  static String playerName;
  static short[][] levelLayouts;
  static int currentLevel;
  static int cursorMax;
  static int[][] gridCells;
  static int[] rowValues;
  static int[] columnValues;
  static boolean paused;
  static long pauseStart;
  static int pauseTicks;
  static int frameCount;
  static int[] speedLimits = {450, 350, 300};
  static int[][] layoutTable = {{240, 200, 280}, {300, 200, 300}, {240, 250, 300}};
  static byte[] keyStates;
  static int cameraX;
  static int cameraY;
  static int lastMenuMode;
  static int targetX;
  static int targetY;
  static int moveSpeed;
  static int moveDirection;
  static int[] frameDelays;
  static String messageText;
  static short[][] levelMap2;
  static int selectedItem;
  static boolean active;
  static boolean dirty;
  static int lastUpdate;
  static byte[] saveBuffer;
  static int heroCount;
  Actor[] partyActors;
  static int[][] spawnPoints;
  static int lastKey;
  static int cursorX;
  static int cursorY;
  int offsetX = 0;
  int offsetY = 0;
  boolean[] unlocked;
  static final int[] cheatCode;
  static int cheatIndex;
  static boolean cheatActive;
  static int coinCount;
  static int bonusCount;
  static int[] animalTiming;
  static int roundCount;
  static int roundTimer;
  static int pendingScore;
  static int motherState;
  static int bearState;
  static int animalFrame;
  static int bounceCount;
  static int moveIndex;
  static int animSpeed;
  static int leadDelay;
  static int playerLane;
  static int focusIndex;
  static byte[] bitmapBytes;
  static byte playerFlash;
  static short[][] carrotPaths;
  static short[] enemyList;
  static short[] bonusSequence;
  static int difficulty;
  static byte[] carrotData;
  static byte[] animalConf;
  static short[] goals;
  static byte[] levelData;
  static byte[] cursorYs;
  static int stageNumber;
  static byte[][] actionTable;
  static byte[][] choiceSelections;
  static int activeSlot;
  static int lastMenuItem;
  static int menuScroll;
  static int menuTop;
  static int menuBaseX;
  static int menuWidth;
  static int menuHeight;
  static int menuItemCount;
  static byte[][] menuLabels;
  static int textX;
  static int textY;
  static int textWidth;
  static int textHeight;
  static int textLines;
  static int animDelay;
  static int textScroll;
  static int textPage;
  static int leftSoftLabel;
  static int rightSoftLabel;
  static int softKeyTimer;
  static int popupX;
  static int popupY;
  static String popupTitle;
  static String popupText;
  static short[] popupLines;
  static int popupWidth;
  static int popupHeight;
  static int popupState;
  static int popupTimer;
  static int popupLineCount;
  static int popupStyle;
  static Entity[] entities;
  static Entity[] spareEntities;
  static int entityCount;
  static int spareCount;
  static int spawnTimer;
  static int spawnDelay;
  static int spawnIndex;
  static int spawnLimit;
  static int killCount;
  static int hitCount;
  static int missCount;
  static int starCount;
  static int bonusDelay;
  static int bonusX;
  static int bonusY;
  static int bonusKind;
  static int bonusFrame;
  static int hammerState;
  static int[] hitCounts;
  static int[] counters;
  static int hammerTimer;
  static String inputText;
  static int[][] rankThresholds;
  static byte[][] tileMap;
  static byte[][] tileFlags;
  static byte[][] tileAnims;
  static byte[] tileTypes;
  static short[] tileIds;
  static int[] tileColors;
  static int tileCount;
  static short[] pathPoints;
  static short[][][] pathSets;
  static short[] pathLengths;
  static int pathCount;
  static int[] slotXs;
  static int[] slotYs;
  static int[] slotStates;
  static int bonusTimer;
  static int trackPos;
  static int trackLength;
  static int[] choices;
  static byte[][] animFrames;
  static short[][] animOffsets;
  static short[][][][] animBoxes;
  static byte[][] animTimings;
  static int animCount;
  static int animIndex;
  static byte[][] layerData;
  static byte[][] layerFlags;
  static short[][] layerScroll;
  static int layerCount;
  static int layerIndex;
  static boolean layersReady;
  static int shakeX;
  static int shakeY;
  static int shakeTimer;
  public static final int SCREEN_WIDTH;
  public static final int SCREEN_HEIGHT;
  static int frameTime;
  static long startTime;
  static long lastTime;
  static long elapsedTime;
  static long resumeTime;
  static long levelTime;
  static boolean timerRunning;
  static int timeLeft;
  static int timeLimit;
  static int digitX;
  static int digitY;
  static int digitWidth;
  static int digitHeight;
  static int iconX;
  static int iconY;
  static Actor cursorActor;
  static int[] queueFrames;
  static int[] queueX;
  static int[] queueY;
  static int[] queueFlags;
  static int queueSize;
  static int queueHead;
  static int queueTail;
  static int queueLimit;
  static String[] statLabels;
  static boolean showStats;
  static int statIndex;
  static boolean lowMemory;
  static boolean touchDevice;
  static final int[][][] arenaConfig;
  static int arenaIndex;
  static int[] arenaX;
  static int[] arenaY;
  static int[] arenaSpeed;
  static int[] arenaDelay;
  static int[][] arenaPaths;
  static long lastUpdate2;
  static long nextUpdate;
  static boolean fastDevice;
  static long frameStart;
  static int loadState;
  static int loadStateMax;
  static int loadingCount;
  static int loadingData;
  static int cacheTime;
  static int cacheTimeUsed;
  static boolean lowImage;
  static int progressSize;
  static int progressPercent;
  static int progressX;
  static boolean progressVisible;
  static int[][] fenceThresholds;
  static int[][] fenceLimits;
  static int[][] fenceTimers;
  static int[] mechanicUnlock;
  static int[] speedUnlock;
  static int[] animalSpeedUnlock;
  static int[] shopCounts;
  static int[] itemDuration;
  static Actor heroActor;
  static Actor motherActor;
  static Actor bearActor;
  static Actor bonusActor;
  static Actor[] kidActors;
  int[][] moveTable;
  int[][] moveTimes;
  static long[][] times;
  static int[][] boxCooldownTable;
  static int[] boxCooldowns;
  static int boxCount;
  static long lastBoxTime;
  static boolean isPremium;
  static int cheatPos;
  Actor selectedActor;
  static Sound bgMusic;
  static int soundIndex;
  static byte[][] soundData;
  static int currentSound;

  static {
    int[][] priceTiers = {{1, 25, 1, 1, 1}, {1, 50, 2, 2, 2}, {1, 100, 3, 3, 3}};
    keyStates = new byte[4];
    lastMenuMode = -1;
    selectedItem = -1;
    active = true;
    cheatCode = new int[]{7, 8, 9, 9, 8};
    coinCount = -1;
    animalTiming = new int[2];
    pendingScore = 0;
    motherState = -1;
    bearState = 0;
    focusIndex = -1;
    activeSlot = -1;
    animDelay = 6;
    textScroll = 0;
    textPage = 0;
    entities = new Entity[200];
    spareEntities = new Entity[200];
    hitCounts = new int[9];
    counters = new int[3];
    inputText = "";
    rankThresholds = new int[][]{{0, 1, 2}, {0, 7, 19}, {5, 20, 35}};
    int[][] stepTable = {new int[0], {2, 2, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2}};
    int[] sizeSteps = {8, 16, 13};
    slotXs = new int[9];
    slotYs = new int[9];
    bonusTimer = -1;
    choices = new int[48];
    layerScroll = new short[5][3];
    shakeX = 0;
    shakeY = 0;
    shakeTimer = 0;
    // The final screen size is fixed once, when the class loads. Every layout below centres itself
    // on half of these values.
    SCREEN_WIDTH = DeviceInfo.width;
    SCREEN_HEIGHT = DeviceInfo.height;
    queueFrames = new int[16];
    queueX = new int[16];
    statLabels = new String[]{"TIME", "RABBITS"};
    touchDevice = false;
    arenaConfig = new int[][][]{{{0, 5, 6, 8, 16, 17, 12, 13}, {0}, {359, 361, 362, 364, 355}, {0}, {100, 100, 100, 100},
        {0, 10, 0, 10}, {3, 5, 8, 0}, {90, 90, 120, 60}}};
    currentSound = -1;
  }

  GameScreen(Object obj, Object obj1) {
    super(obj, obj1);
    // Full screen mode is set in the constructor so the size taken from DeviceInfo matches the
    // area that is painted.
    setFullScreenMode(true);
  }

  /**
   * processes the current screen
   */
  final void runCurrentScreen() throws Exception {

    // A battleType with no case here does nothing for that frame, but the timer below still counts
    // down.
    switch (battleType) {
      case -1: // quit
        disableSound();

        GameCanvas.exitApp();
        break;

      case 0:
        runIntro();
        break;

      case 1:
        runTitleScreen();
        break;

      case 2:
        runHelpScreen();
        break;

      case 3:
        runSoundCheck();
        break;

      case 4:
        runLoadingScreen();
        break;

      case 5:
        runSplashScreen();
        break;

      case 6:
        runMainMenu();
        break;

      case 7:
        runLevelSelectScreen();
        break;

      case 8:
        updateIntro2();
        break;

      case 9:
        updateMenu();
        break;

      case 10:
        updateResults();
        break;

      case 12:
        runLoadingStep();
        break;

      case 13:
        runMenuStep();
        break;
      case 14:
        waitForSprites();
        break;
      case 18:
        updateIntro();
        break;
      case 19:
        runTitleStep();
        break;
      case 20:
        runChoiceScreen();
        break;

      case 22:
        runFrame();
        break;

      case 24:
        runOutcomeScreen();
        break;

      case 26:
        runSaveDialog();
        break;

    }

    // delay counters update
    if (timer > 0) {
      // The countdown runs after the screen has been handled. A screen that sets timer = 40
      // therefore sees 39 on its next frame and reaches 0 forty frames after the set.
      --timer;
    }
  }

  /**
   * sets the screen counter and resets the counters
   *
   * @param screen new screen ID
   * @param counter sub screen ID
   */
  private static void setScreen(int screen, int counter) {

    // The previous screen ID is kept in countdown. Screens #4 and #7 read it to decide where to go
    // next or whether to return.
    countdown = battleType;
    battleType = screen;

    phase = counter;
    // Each screen change resets timer, so no countdown from the previous screen carries over.
    timer = 0;
  }

  /**
   * sets the sub screen counter
   *
   * @param subScreen sub screen ID
   */
  private static void setPhase(int subScreen) {

    setPhaseAndStep(subScreen, 0);
  }

  /**
   * sets the sub screen counter and its step, unless the sub screen is already active
   *
   * @param subScreen sub screen ID
   * @param step step within the sub screen
   */
  private static void setPhaseAndStep(int subScreen, int step) {
    // Asking for the sub screen that is already active changes nothing, including menuState. A
    // caller that needs a restart at step 0 must reset menuState itself, as runMainMenu does.
    if (curScreen == subScreen) return;
    // The previous sub screen is kept in frame. The main menu dialog reads it to tell whether it
    // was opened from the options sub screen (4).
    frame = curScreen;
    curScreen = subScreen;
    menuState = step;
  }

  /**
   * ************************************************************************
   *
   * UPDATE SCREEN
   *
   *************************************************************************
   */

  /**
   * Screen #0: splash images
   */
  private static void runIntro() throws Exception {

    // Phase 0 runs only once. It loads sprite set 0 and moves straight to sub screen 2, so no
    // separate case for sub screen 1 is needed here.
    if (phase == 0) {

      setSpriteState(0, 1, 0, 1);
      loadSprites();

      setPhase(2);

      phase++;
    }

    switch (curScreen) {
      // screen: separator delay
      case 2:
        if (menuState == 0) {

          // show screen
          timer = 40;
          menuState++;
          // All bits set requests a full redraw. Drawing below checks for exactly 0xffffffff, so a
          // partial mask would not trigger it.
          flags |= 0xffffffff;
        }

        if (timer == 0) {

          // show next screen
          setPhase(3);
        }
        break;

      // screen: separator delay
      case 3:
        if (menuState == 0) {

          // show screen
          timer = 40;
          menuState++;
          flags |= 0xffffffff;
        }

        if (timer == 0) {

          // Calling setSpriteState(0, 2, ...) with state 2 hands the splash sprites back before
          // the title screen. The same state 2 is used elsewhere when leaving a screen.
          setSpriteState(0, 2, 0, 1);
          loadSprites();

          setScreen(1, 0);
          return;
        }
    }

    // Nothing is drawn on the frame on which a sub screen was entered, before its step has
    // started.
    if (menuState == 0) return;

    if (flags == 0xffffffff || GameCanvas.fullRedraw) {

      GameCanvas.graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

      if (curScreen > 0) {

        // clear the background
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      }

      if (curScreen == 1 || curScreen == 2) {
        images[0].paint(GameCanvas.graphics, 0, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, 0);
      }

      // draw screen
      if (curScreen == 3) {
        images[0].paint(GameCanvas.graphics, 1, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, 0);
      }

      if (curScreen == 1) {
        GameCanvas.graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      }
      flags |= 0;
    }
  }

  /**
   * Screen #1: moves on to screen #2
   */
  private static void runTitleScreen() throws Exception {
    setScreen(2, 0);
  }

  /**
   * Screen #2: moves on to screen #4
   */
  private static void runHelpScreen() throws Exception {
    setScreen(4, 0);
  }

  /**
   * Screen #3: Sound Check Menu
   */
  private static void runSoundCheck() throws Exception {

    if (phase == 0) {

      // get sound property
      String prop = ((MIDlet) GloftOTGR.midlet).getAppProperty("HAS-SOUND-QUESTION");

      // When the application property is exactly "0", the question is skipped and sound is
      // switched on. Any other value, or a missing property, shows the menu.
      if (prop != null && prop.equals("0")) {

        soundEnabled = true;
        setScreen(5, 0);
        return;
      }

      // initialize menu

      setSpriteState(9, 1, 0, 1);
      loadSprites();

      setupActor(sprites[3], 9, 1, 0, SCREEN_HEIGHT);
      setupActor(sprites[4], 9, 2, SCREEN_WIDTH, SCREEN_HEIGHT);

      setPendingMenus(1, -1);

      drawMenuItem(49, SCREEN_WIDTH >> 1, 131);
      // Index 1 of the selection row holds the highlighted item, so the second item starts out
      // selected.
      choiceSelections[activeSlot][1] = 1;

      flags = 0xffffffff;

      phase++;
    }

    // draw menu

    images[1].paint(GameCanvas.graphics, 0, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, 0);
    images[63].paint(GameCanvas.graphics, 1, SCREEN_WIDTH >> 1, 112, 0);

    drawLabel(0, GameCanvas.getText(15), SCREEN_WIDTH >> 1, 96, 3);

    // update menu buttons
    updateInputRow(0, 0, 0);
    drawMenuText();
    isChoiceDone(activeSlot);

    // Keys 5 and 11 and key 18 all confirm the highlighted choice. Only actions 6 and 7 change the
    // sound setting.
    if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11)) {
      switch (actionTable[activeSlot][choiceSelections[activeSlot][1]]) {
        case 6: // sound on
          soundEnabled = true;
          break;

        case 7: // sound off
          soundEnabled = false;
          break;
      }

      setScreen(5, 0);
    }

    else if (GameCanvas.isKeyPressed(18)) {
      switch (actionTable[activeSlot][choiceSelections[activeSlot][1]]) {
        case 6: // sound on
          soundEnabled = true;
          break;

        case 7: // sound off
          soundEnabled = false;
          break;
      }

      setScreen(5, 0);
    }

    // reset flags
    flags = 0;
  }

  /**
   * Screen #4: loads the resources step by step
   */
  private static void runLoadingScreen() throws Exception {

    // One loading step runs per frame, and phase advances after each step. Work is spread over six
    // frames so the progress bar can repaint between steps.
    if (phase == 0) {
      bonusTimer = -1;

      clearVars();
      clearSpriteQueue();

      stopSound();
      loadAssets(7);
      initFont();
    } else if (phase == 1) {
      setMenu(1);
      clearSelection();
    } else if (phase == 2) {
      // map the digit characters to font frames
      for (int i = 0; i < 10; i++) {
        // Character codes 48 to 57 are the ASCII digits '0' to '9'. They map to font frames 6 to
        // 15.
        GameCanvas.mapFontChar(false, 48 + i, 6 + i);
      }
      GameCanvas.loadTextPack("/0");
      GameCanvas.loadTextRange("/1", 0, 1);
    } else if (phase == 3) {
      setSpriteState(1, 1, 0, 1);
      setSpriteState(63, 1, 0, 1);
      setSpriteState(9, 1, 0, 1);
      loadSprites();

      // initialize main menu actors
      for (int i = 0; i < 25; ++i) {
        // The main menu actors must exist before any later setupActor call on sprites[].
        sprites[i] = new Actor();
      }

      loadAssets(6);

    } else if (phase == 4) {
      loadAssets(0);

    } else if (phase == 5) {

      enableSound();
      loadSound(0);
      loadSound(1);
      loadSound(2);
      GameCanvas.finishSoundSetup();

      Platform.init(GloftOTGR.midlet, GameCanvas.displayRef, SCREEN_WIDTH, SCREEN_HEIGHT);

      // menu item flag 0x08 follows the platform availability
      if (!Platform.isAvailable()) {
        choiceSelections[0][2] &= ~0x08;
      } else {
        choiceSelections[0][2] |= 0x08;

      }
      // Bit 0x10 is always set and bit 0x20 always cleared here. Only bit 0x08 depends on the
      // platform.
      choiceSelections[0][2] |= 0x10;
      choiceSelections[0][2] &= ~0x20;
      loadData();

    }
    // The progress is shown as a percentage. Phases 0 to 5 give 0, 20, 40, 60, 80 and 100.
    drawLoading(phase * 100 / 5, 140);

    phase++;

    if (phase > 5) {
      // When loading was reached from screen #2 at start-up, the sound question (#3) comes next.
      // Otherwise the main menu follows directly.
      if (countdown != 2) {
        setSpriteState(1, 2, 0, 1);
        loadSprites();

        // begin main menu
        setScreen(6, 0);
      } else {
        setScreen(3, 0);
      }
    }
  }

  /**
   * Screen #6: Main Menu
   */
  private void runMainMenu() throws Exception {

    // play main theme
    if (phase == 0 || GameCanvas.fullRedraw) {
      // The theme restarts on entry and after any full redraw, for example when the application is
      // shown again.
      playSound(0, 0, -1);
    }

    // check for initialization
    if (phase == 0) {
      // initialize menu

      setSpriteState(9, 1, 0, 1);
      setSpriteState(1, 1, 0, 1);
      setSpriteState(63, 1, 0, 1);

      loadSprites();

      setupActor(sprites[3], 9, 1, 0, SCREEN_HEIGHT);
      setupActor(sprites[4], 9, 2, SCREEN_WIDTH, SCREEN_HEIGHT);

      loadAssets(6);

      setMenu(1);

      setPhase(0);
      // Reset explicitly, because setPhase(0) returns early when curScreen is already 0.
      menuState = 0;

      phase++;

      animDelay = 6;
    }

    // update menu
    switch (curScreen) {
      case 0: // main menu
        if (menuState == 0) {

          // enable the resume item only if a save exists
          if (hasSave()) {
            choiceSelections[0][1] = 0;
            choiceSelections[0][2] |= 0x01;
          } else {
            choiceSelections[0][1] = 1;
            choiceSelections[0][2] &= ~0x01;
          }

          drawMenuItem(0, SCREEN_WIDTH >> 1, 122);

          setPendingMenus(1, -1);
          flags |= 0xffffffff;

          menuState++;
        }

        if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(18)) {

          // respond to menu action
          switch (actionTable[activeSlot][choiceSelections[activeSlot][1]]) {
            case 33:
            case 32:
              // With no saved game there is nothing to confirm, so the mode selection opens
              // straight away. Otherwise the yes/no dialog asks first.
              if ((choiceSelections[0][2] & 0x01) == 0) {
                setPhase(2);
              } else {
                setPhase(1);
              }
              break;

            case 36:
              setPhase(4);
              break;

            // The game state is saved and the sound is stopped before the platform dialog screen
            // (#26) takes over.
            case 34:
              setScreen(26, 0);
              stopSound();
              active = false;
              saveData();
              break;

            case 37:
              setScreen(7, 0);
              break;

            case 40:
              setScreen(8, 0);
              break;

            case 52:
              loadLevel(false);
              break;

            case 42:
              setPhase(1);
              break;
          }

        }
        break;

      case 1: // dialog
        // The action chosen in the main menu row decides the dialog's title and what "yes" and
        // "no" lead to.
        byte action = actionTable[0][choiceSelections[0][1]];
        // create dialog if none exists
        if (menuState == 0) {
          // create dialog
          int title = 29;

          if (action == 33 || action == 32) {
            title = 226;
          }


          // When the dialog was opened from the options sub screen (frame == 4), it shows text 267
          // instead of the title chosen above.
          if ((curScreen == 1)
                  && (frame == 4)) {
            setTextAndShow(267, SCREEN_WIDTH >> 1, 96, 95, SCREEN_HEIGHT, 0);
          } else {
            startText(GameCanvas.getText(title), SCREEN_WIDTH >> 1, 96, 95, SCREEN_HEIGHT, 0);
          }
          drawMenuItem(49, SCREEN_WIDTH >> 1, 131);

          setPendingMenus(1, -1);
          choiceSelections[activeSlot][1] = 1;
          flags |= 0xffffffff;

          menuState++;
        }

        // process input
        if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(18)) {
          switch (actionTable[activeSlot][choiceSelections[activeSlot][1]]) {
            case 6: // "yes" selected
              if (action == 33 || action == 32) {
                setPhase(2);
              } else if (action == 36) {
                initNewGame();
                setPhase(4);
              } else if (action == 42) {
                setScreen(-1, 0);
              }

              break;

            case 7: // "no" selected
              if (action == 33 || action == 32 || action == 42) {
                setPhase(0);
              } else if (action == 36) {
                setPhase(4);
              }
          }
        }
        break;

      case 2: // mode selection submenu
        if (menuState == 0) {
          initNewGame();

          drawMenuItem(2, SCREEN_WIDTH >> 1, 131);

          choiceSelections[activeSlot][1] = 1;

          // The description text follows the highlighted mode. Selection n shows text 228 + n.
          startText(GameCanvas.getText(228 + choiceSelections[2][1]), SCREEN_WIDTH >> 1, 96, 95, SCREEN_HEIGHT, 1);

          setPendingMenus(1, 2);
          flags |= 0xffffffff;

          menuState++;
        }

        // Action 47 can only be confirmed when heroCount is 2. Otherwise the key press is ignored
        // and the locked text (231) is shown below.
        if ((GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(18))
                && (heroCount == 2
                || actionTable[activeSlot][choiceSelections[activeSlot][1]] != 47)) {

          // The chosen mode is stored in choices[12] before the game starts.
          choices[12] = choiceSelections[activeSlot][1];

          // Action 32 in the main menu goes through finishRound with exitRequested set. The other
          // start action opens screen #9.
          if (actionTable[0][choiceSelections[0][1]] == 32) {
            exitRequested = true;
            finishRound();
          } else {
            exitRequested = false;
            setScreen(9, 0);
          }
        } else if (GameCanvas.isKeyPressed(19)) {
          // return to main menu
          setupActor(sprites[20], 9, 22, 0, 0);
          setupActor(sprites[21], 9, 23, 0, 0);

          setPhase(0);
        }
        break;

      case 4: // options menu
        if (menuState == 0) {

          if (hasSave()) {
            choiceSelections[1][1] = 0;
            choiceSelections[1][2] |= 0x01;
          } else {
            choiceSelections[1][1] = 1;
            choiceSelections[1][2] &= ~0x01;
          }

          drawMenuItem(1, SCREEN_WIDTH >> 1, 112);

          setPendingMenus(1, 2);
          flags |= 0xffffffff;

          menuState++;
        }

        if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(18)) {
          switch (actionTable[activeSlot][choiceSelections[activeSlot][1]]) {

            case 16: // sound
              stopCurrentSound();
              stopCurrentSound();
              soundEnabled = !soundEnabled;

              // start background
              playSound(0, 0, -1);
              break;

            case 17:
              debugMode = !debugMode;
              break;

            case 49:
              setPhase(1);
              break;
          }
        }

        // Leaving options always saves, so toggles of sound and action 17 persist.
        if (GameCanvas.isKeyPressed(19)) {
          // return to main menu
          saveData();
          setPhase(0);
        }
        break;

      default:
        break;
    }

    // When the highlighted item changes, the screen is redrawn. On the mode selection the text and
    // actors are swapped to match the new item.
    if (isChoiceDone(activeSlot)) {
      flags |= 0xffffffff;

      if (curScreen == 2) {
        if (heroCount != 2
                && actionTable[activeSlot][choiceSelections[activeSlot][1]] == 47) {
          setupActor(sprites[20], 9, 21, 0, 0);
          setupActor(sprites[21], 9, 21, 0, 0);

          startText(GameCanvas.getText(231), SCREEN_WIDTH >> 1, 96, 95, SCREEN_HEIGHT, 1);

          setPendingMenus(-1, 2);
        } else {
          setupActor(sprites[20], 9, 22, 0, 0);
          setupActor(sprites[21], 9, 23, 0, 0);

          startText(GameCanvas.getText(228 + choiceSelections[2][1]), SCREEN_WIDTH >> 1, 96, 95, SCREEN_HEIGHT, 1);

          setPendingMenus(1, 2);
        }
      }
    }

    // release menu sprites when leaving the screen
    if (battleType != 6) {
      setSpriteState(1, 2, 0, 1);
      setSpriteState(63, 2, 0, 1);
      loadSprites();

      return;
    } else if (menuState == 0) {
      return;
    }

    // render scene if needed
    if (flags == 0xffffffff || GameCanvas.fullRedraw) {

      images[1].paint(GameCanvas.graphics, 0, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, 0);
      images[63].paint(GameCanvas.graphics, 1, SCREEN_WIDTH >> 1, 112, 0);

      // draw menu title
      if ((curScreen == 2)) {
        drawLabel(0, GameCanvas.getText(44), SCREEN_WIDTH >> 1, 75, 17);
      }

      // The main menu row (slot 0) is always drawn from y = 85.
      if (activeSlot == 0) {
        menuTop = 85;
      }
      drawMoveList(menuBaseX - menuScroll, 0, 0, 0, 0, true, menuTop);

      // draw menus
      if ((curScreen == 0) || (curScreen == 4)) {
      } else {
        drawText();
      }

      drawMenuText();
    }
  }

  /**
   * Screen #5: waits for a key press
   */
  private static void runSplashScreen() throws Exception {
    // play main theme
    if (phase == 0 || GameCanvas.fullRedraw) {
      playSound(0, 0, -1);
    }

    // check for initialization
    if (phase == 0) {
      flags |= 0xffffffff;

      phase++;
    }

    images[1].paint(GameCanvas.graphics, 1, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, 0);

    // Blinks with a one-second period: the prompt shows for the first 500 ms of each second.
    if ((System.currentTimeMillis() % 1000L) < 500) {
      drawLabel(1, GameCanvas.getText(25), SCREEN_WIDTH >> 1, 150, 17);
    }
    // go to main menu

    if (GameCanvas.cancelInputFlag()) {
      setSpriteState(1, 2, 0, 1);
      setScreen(6, 0);
    }
  }

  /**
   * Screen #7: paged screen, left and right flip the pages
   */
  private static void runLevelSelectScreen() throws Exception {

    if (GameCanvas.fullRedraw && countdown == 6) {
      playSound(0, 0, -1);
    }
    if (phase == 0) {
      currentLevel = 0;
      cursorMax = 2;
      flags |= 0xffffffff;
      // The mode passed depends on lastMenuMode; 297 is used whenever it is not 1.
      setPendingMenus(-1, lastMenuMode == 1 ? 2 : 297);
      phase++;
      if (countdown == 6) {
        setSpriteState(9, 1, 0, 1);
        loadSprites();
      }
      drawPanel(3, 0, 0, true, images[9].getFrameWidth(51) + 2, 33);
      // The previous lastMenuItem is kept in lastKey and restored when going back, because this
      // screen overwrites it with 3.
      lastKey = lastMenuItem;
      lastMenuItem = 3;
    }

    lastUpdate = GameCanvas.pollKey();
    if (lastUpdate > 0) {
      // Keys 12 and 4 go forward and keys 10 and 3 go back. Both wrap: with cursorMax 2, page 1
      // goes forward to page 0.
      if ((lastUpdate == 12)
              || (lastUpdate == 4)) {
        // next page
        currentLevel++;
        if (currentLevel >= cursorMax) {
          currentLevel = 0;
        }
      } else if ((lastUpdate == 10)
              || (lastUpdate == 3)) {
        // previous page
        currentLevel--;
        if (currentLevel < 0) {
          currentLevel = cursorMax - 1;
        }
      }

      // Key 19 returns to whichever screen opened this one, as stored in countdown.
      if (lastUpdate == 19) {
        if (countdown == 6) {
          setSpriteState(9, 2, 0, 1);
        }
        lastMenuItem = lastKey;
        setScreen(countdown, 0);
        return;
      }
      flags |= 0xffffffff;
    }

    if (bounceCount > 0 || moveIndex > 0) {
      flags |= 0xffffffff;
    }

    if (flags == 0xffffffff || GameCanvas.fullRedraw) {
      // Text IDs are taken from index 0 of each group, or from index 1 when the screen was opened
      // from the main menu.
      int in = (countdown == 6) ? 1 : 0;
      GameCanvas.graphics.setColor(0x5f3830);
      GameCanvas.graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      switch (currentLevel) {
        case 0:
          images[9].paint(GameCanvas.graphics, 115, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, 0);
          images[9].paint(GameCanvas.graphics, 1, SCREEN_WIDTH >> 1, (SCREEN_HEIGHT >> 1) - 3, 0);
          drawScore(102, 0, 0, 4, 90, (SCREEN_HEIGHT >> 1) + 21 - 3, 2);
          drawScore(300, 0, 0, 4, 38, (SCREEN_HEIGHT >> 1) + 21 - 3, 2);
          drawBattleMenu((SCREEN_HEIGHT >> 1) - 23 + 13);
          break;
        case 1:
          drawProgressBars(SCREEN_HEIGHT >> 1, layoutTable[0][0], 0, 300, layoutTable[0][1], 0, 250);
          images[9].paint(GameCanvas.graphics, 116, SCREEN_WIDTH >> 1, 63, 0);
          break;
      }
      // Page n uses rows 2n and 2n + 1 of levelMap2, so page 1 uses rows 2 and 3. In the first
      // row, each group of 4 is text IDs, x, then a y offset from the centre line. In the second
      // row, each group of 4 is a rectangle: x, y, width, height.
      for (int i = 0; i < levelMap2[currentLevel * 2 + 0].length / 4; i++) {
        drawLabel(1, GameCanvas.getText(levelMap2[currentLevel * 2 + 0][i * 4 + in]),
                levelMap2[currentLevel * 2 + 0][i * 4 + 2],
                (SCREEN_HEIGHT >> 1) + levelMap2[currentLevel * 2 + 0][i * 4 + 3], 20);
      }
      GameCanvas.graphics.setColor(0xffffff);
      for (int i = 0; i < levelMap2[currentLevel * 2 + 1].length / 4; i++) {
        GameCanvas.graphics.fillRect(levelMap2[currentLevel * 2 + 1][i * 4 + 0], levelMap2[currentLevel * 2 + 1][i * 4 + 1], levelMap2[currentLevel * 2 + 1][i * 4 + 2],
                levelMap2[currentLevel * 2 + 1][i * 4 + 3]);
      }
      // For example, the second of two pages shows "2/2".
      drawLabel(1, new StringBuffer().append(currentLevel + 1).append("/").append(cursorMax).toString(), SCREEN_WIDTH >> 1,
              SCREEN_HEIGHT - 10, 17);
      images[9].paint(GameCanvas.graphics, 45, 17, 5, 1);
      images[9].paint(GameCanvas.graphics, 45, SCREEN_WIDTH - 17, 5, 0);
      drawMenuText();
    }

  }

  /**
   * Screen #26: shows the platform dialog until it is closed
   */
  private static void runSaveDialog() throws Exception {

    if (phase == 0) {
      // create dialog

      Platform.open(GameCanvas.getText(24), 0);

      phase++;
    }

    // update dialog
    {
      // The polled key is mapped through iconIndex before it is passed to the platform dialog.
      int type = iconIndex(GameCanvas.pollKey());

      // The dialog stays open until update reports that it is done. The loading screen (#4) then
      // runs again and reloads resources.
      if (Platform.update(type)) {
        setScreen(4, 0);
      }
    }

    // render dialog
    Platform.paint(GameCanvas.graphics);
  }
}
