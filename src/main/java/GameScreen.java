import com.nokia.mid.sound.Sound;
import javax.microedition.lcdui.Graphics;


/**
 * Screen state is held in statics shared by every draw and save routine. For each menu slot,
 * choiceSelections[slot] holds the row count at [0], the selected index at [1] and a bitmask of
 * enabled rows at [2].
 */

/**
 * Game screen that drives up to five animals through a state machine kept in animalStates[i][1]: 0
 * idle, 1 waiting at an edge, 2 walking, 3 eating, 4 alerted or chasing, 5 running off, 6
 * stationary pose, 7 moving to hudBox. Rect arrays use [0]=x, [1]=y, [2]=width, [3]=height.
 */

/**
 * Central screen controller. battleType picks the screen, phase counts the steps within it,
 * curScreen and menuState track the sub screen, and timer counts frames down.
 */
public final class GameScreen extends GameCanvas {
  static boolean soundEnabled;
  static boolean debugMode;
  static Sprite[] sprites = new Sprite[25];
  static ImageBank[] imageBanks = new ImageBank[79];
  static byte[] bankState = new byte[79];
  static byte[] bankAnims = new byte[79];
  static ImageBank font;
  static byte[] fontMap;
  static int phase;
  static int menuState;
  static int timer;
  static int dataPos;
  /**
   * The slide only starts its next phase when updateSlide sees slideCounter reach 0, so the
   * counter has to be loaded with 9 together with a 1 or 4 flag.
   */
  static int battleType;
  static int countdown;
  static int curScreen;
  static int frame;
  static int flags;
  static int[] stats = new int[21];
  static int[] counters = new int[21];
  static int[] speeds = new int[21];
  static int[][] balances = new int[9][3];
  static byte[] actorSlots = new byte[34];
  static byte[] sceneSlots = new byte[13];
  static int scrollX;
  static int scrollY;
  static int targetScrollX;
  static int targetScrollY;
  static int scrollSpeedX;
  static int scrollSpeedY;
  static int ammo;
  static boolean exitRequested;
  static short[] nameSetA;
  static short[] nameSetB;
  static String[] chosenNames = new String[5];
  static String[] highScoreNames = new String[5];
  static int[] highScores = new int[5];
  static String playerName;
  /** The digit key last typed into playerName and when, for the keypad's repeated presses */
  static int typedKey;
  static long typedTime;
  static short[][] mapPoints;
  static int currentLevel;
  static int cursorMax;
  static int[][] frameTable;
  static int[] savedBars;
  static int[] columnValues;
  static boolean paused;
  static long pauseStart;
  static int distance;
  static int frameCount;
  static int[] speedTable = {450, 350, 300};
  static int[][] layoutTable = {{240, 200, 280}, {300, 200, 300}, {240, 250, 300}};
  static byte[] activeFlags;
  static int layoutDirection;
  static int paceFlags;
  static int modeFlag;
  static int entryMode;
  static int focusIndex;
  static int menuCount;
  static int menuIndex;
  static int[] menuOrder;
  static String statusText;
  static short[][] helpPages;
  static int lastMenuItem;
  static boolean active;
  static boolean dataSaved;
  static int cursorFlag;
  static byte[] monthLengths;
  static int unlockedMode;
  Sprite[] partyActors;
  static int[][] spawnPoints;
  static int previousBar;
  static int pendingScript;
  static int cursorY;
  int visibleCount = 0;
  int shownCount = 0;
  boolean[] visible;
  static final int[] cheatCode;
  static int cheatIndex;
  static boolean cheatMode;
  static int pendingLoad;
  static int loadedRoom;
  static int[] animalTiming;
  static int roundCount;
  static int fadeLevel;
  static int actionMode;
  static int slideCounter;
  static int cycleCounter;
  static int bounceCount;
  static int foodFlashTimer;
  static int barFlashTimer;
  static int dateFlashTimer;
  static int shownBarValue;
  static int scriptCount;
  static int runningScript;
  static byte[] scriptData;
  static byte scriptFlags;
  static short[][] scriptOffsets;
  static short[] actionBranchOffsets;
  static short[] actionCountdowns;
  static int shortestCountdown;
  static byte[] actionKinds;
  static byte[] levelData;
  static short[] actionEntities;
  static byte[] actionValues;
  static byte[] actionBranchesLeft;
  static int activeMask;
  static byte[][] actionTable;
  static byte[][] choiceSelections;
  static int activeMenu;
  static int activeBar;
  static int menuX;
  static int menuY;
  static int cursorX2;
  static int cursorY2;
  static int animPhase;
  static int previousChoice;
  static byte[][] barNudges;
  static int enabledRowCount;
  static int rowHeight;
  static int menuAnchor;
  static int menuFlags;
  static int barY;
  static int visibleRows;
  static int firstVisible;
  static int endIndex;
  // -1: none; -2: drawn from sprite 3; otherwise a text id
  static int leftSoftKey;
  // -1: none; -2: drawn from sprite 4; otherwise a text id
  static int rightSoftKey;
  static int textFirstLine;
  static int currentTextId;
  static int bubbleId;
  static String currentText;
  static String textToDraw;
  static short[] lineWidths;
  static int textBoxX;
  static int textBoxY;
  static int textBoxWidth;
  static int textBoxHeight;
  static int textPageLines;
  static int textColor;
  static Entity[] entities;
  static Entity[] parkedEntities;
  static int firstEntity;
  static int parkedFirstEntity;
  static int actorIndex;
  static int lastEntity;
  static int entityCount;
  static int parkedEntityCount;
  static int parkedLastEntity;
  static int partySize;
  static int seasonBand;
  static int actionPending;
  static int travelState;
  static int previousState;
  static int stateTimer;
  static int stateSetupCount;
  static int previousTimer;
  static int storyPoint;
  static int activeEvent;
  static int[] boxIds;
  static int[] visitedPoints;
  static int focusSlot;
  static String dialogText;
  static int[][] stageTables;
  static byte[][] dayDistances;
  static byte[][] itemData;
  static byte[][] shopData;
  static byte[] priceTable;
  static short[] riverBounds;
  static int[] visitHistory;
  static int historyCount;
  static short[] slotMasks;
  static short[][][] trailEvents;
  static short[] fortTexts;
  static int eventIndex;
  static int[] slotChances;
  static int[] slotDelays;
  static int[] slotOrder;
  static int eventSubtype;
  static int pendingTimer;
  static int cursor;
  static int[] choices;
  static byte[][] opcodeOperands;
  static short[][] storyPoints;
  static short[][][][] eventScripts;
  static byte[][] eventSlotChances;
  static int dialogHeight;
  static int dialogOffset;
  static byte[][] pointItems;
  static byte[][] itemInfo;
  static short[][] itemFlags;
  static int fallbackState;
  static int inputFlags;
  static boolean pendingWarp;
  static int savedMenuY;
  static int savedTextBoxY;
  static int savedDialogHeight;
  public static final int screenWidth;
  public static final int screenHeight;
  static int gameState;
  static long lastUpdate;
  static long elapsed;
  static long menuOpenTime;
  static long pauseDuration;
  static long lastEventTime;
  static boolean timed;
  static int hudSlide;
  static int textVariant;
  static int digitX;
  static int difficulty;
  static int goal;
  static int collected;
  static int resultStep;
  static int statCursor;
  static Sprite continueIcon;
  static int[] bgRows;
  static int[] shownStats;
  static int[] resultStatIds;
  static int[] resultTextIds;
  static int spawnCount;
  static int displayMode;
  static int escapedCount;
  static int huntType;
  static String[] modeNames;
  static boolean statsCopied;
  static int endCountdown;
  static boolean playing;
  static boolean isCheatMode;
  static final int[][][] roundConfig;
  static int returnState;
  static int[] barPos;
  static int[] focusPoint;
  static int[] gridCols;
  static int[] hudBox;
  static int[][] drawOrder;
  static long barTimer;
  static long lastTime;
  static boolean eventFlag;
  static long eventTime;
  static int moveCount;
  static int walkSpeed;
  static int cursorHint;
  static int winCount;
  static int loseCount;
  static int drawCount;
  static boolean finished;
  static int chaseIndex;
  static int colIndex;
  static int activeAnimal;
  static boolean checkDone;
  static int[][] hitRects;
  static int[][] bodyRects;
  static int[][] diagScores;
  static int[] energy;
  static int[] animalFrames;
  static int[] animalSpeeds;
  static int[] dirX;
  static int[] colTotals;
  static Sprite hintSprite;
  static Sprite cursorSprite;
  static Sprite playerAnimation;
  static Sprite shotSprite;
  static Sprite[] allRabbits;
  int[][] animalStates;
  int[][] animalCounters;
  static long[][] animalTimes;
  static int[][] scoreGrid;
  static int[] dogStates;
  static int playerLock;
  static long tutorialStart;
  static boolean drawListDirty;
  static int cursorX3;
  Sprite rabbitIcon;
  static Sound player;
  // bit 0: sound system enabled
  static int soundFlags;
  static byte[][] soundData;
  static int currentSound;

  static {
    int[][] priceTiers = {{1, 25, 1, 1, 1}, {1, 50, 2, 2, 2}, {1, 100, 3, 3, 3}};
    activeFlags = new byte[4];
    modeFlag = -1;
    lastMenuItem = -1;
    active = true;
    cheatCode = new int[]{7, 8, 9, 9, 8};
    pendingLoad = -1;
    animalTiming = new int[2];
    actionMode = 0;
    slideCounter = -1;
    cycleCounter = 0;
    runningScript = -1;
    activeMenu = -1;
    visibleRows = 6;
    firstVisible = 0;
    endIndex = 0;
    entities = new Entity[200];
    parkedEntities = new Entity[200];
    boxIds = new int[9];
    visitedPoints = new int[3];
    dialogText = "";
    stageTables = new int[][]{{0, 1, 2}, {0, 7, 19}, {5, 20, 35}};
    int[][] stepTable = {new int[0], {2, 2, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2}};
    int[] sizeSteps = {8, 16, 13};
    slotChances = new int[9];
    slotDelays = new int[9];
    eventSubtype = -1;
    choices = new int[48];
    itemFlags = new short[5][3];
    savedMenuY = 0;
    savedTextBoxY = 0;
    savedDialogHeight = 0;
    // The final screen size is fixed once, when the class loads. Every layout below centres itself
    // on half of these values.
    screenWidth = DeviceInfo.width;
    screenHeight = DeviceInfo.height;
    bgRows = new int[16];
    shownStats = new int[16];
    modeNames = new String[]{"TIME", "RABBITS"};
    isCheatMode = false;
    roundConfig = new int[][][]{{{0, 5, 6, 8, 16, 17, 12, 13}, {0}, {359, 361, 362, 364, 355}, {0}, {100, 100, 100, 100},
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
        runHelpPages();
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
        updateGame();
        break;
      case 18:
        updateIntro();
        break;
      case 19:
        runTitleStep();
        break;
      case 20:
        runFloatResult();
        break;

      case 22:
        runFrame();
        break;

      case 24:
        runFerryResult();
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
          flags = 0xffffffff;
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
          flags = 0xffffffff;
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

      GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);

      if (curScreen > 0) {

        // clear the background
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
      }

      if (curScreen == 1 || curScreen == 2) {
        imageBanks[0].drawFrame(GameCanvas.graphics, 0, screenWidth >> 1, screenHeight >> 1, 0);
      }

      // draw screen
      if (curScreen == 3) {
        imageBanks[0].drawFrame(GameCanvas.graphics, 1, screenWidth >> 1, screenHeight >> 1, 0);
      }

      if (curScreen == 1) {
        GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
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
      String prop = GloftOTGR.midlet.getAppProperty("HAS-SOUND-QUESTION");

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

      setupActor(sprites[3], 9, 1, 0, screenHeight);
      setupActor(sprites[4], 9, 2, screenWidth, screenHeight);

      setSoftKeys(1, -1);

      openChoiceMenu(49, screenWidth >> 1, 131);
      // Index 1 of the selection row holds the highlighted item, so the second item starts out
      // selected.
      choiceSelections[activeMenu][1] = 1;

      flags = 0xffffffff;

      phase++;
    }

    // draw menu

    imageBanks[1].drawFrame(GameCanvas.graphics, 0, screenWidth >> 1, screenHeight >> 1, 0);
    imageBanks[63].drawFrame(GameCanvas.graphics, 1, screenWidth >> 1, 112, 0);

    drawLabel(0, GameCanvas.getText(15), screenWidth >> 1, 96, 3);

    // update menu buttons
    drawChoices(0, 0, 0);
    drawSoftKeys();
    moveChoice(activeMenu);

    // Keys 5 and 11 and key 18 all confirm the highlighted choice. Only actions 6 and 7 change the
    // sound setting.
    if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11)) {
      switch (actionTable[activeMenu][choiceSelections[activeMenu][1]]) {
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
      switch (actionTable[activeMenu][choiceSelections[activeMenu][1]]) {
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
      eventSubtype = -1;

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
        sprites[i] = new Sprite();
      }

      loadAssets(6);

    } else if (phase == 4) {
      loadAssets(0);

    } else if (phase == 5) {

      enableSound();
      loadSound(0);
      loadSound(1);
      loadSound(2);
      GameCanvas.closePack();

      Platform.init(GloftOTGR.midlet, GameCanvas.displayRef, screenWidth, screenHeight);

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

      setupActor(sprites[3], 9, 1, 0, screenHeight);
      setupActor(sprites[4], 9, 2, screenWidth, screenHeight);

      loadAssets(6);

      setMenu(1);

      setPhase(0);
      // Reset explicitly, because setPhase(0) returns early when curScreen is already 0.
      menuState = 0;

      phase++;

      visibleRows = 6;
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

          openChoiceMenu(0, screenWidth >> 1, 122);

          setSoftKeys(1, -1);
          flags = 0xffffffff;

          menuState++;
        }

        if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(18)) {

          // respond to menu action
          switch (actionTable[activeMenu][choiceSelections[activeMenu][1]]) {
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
            setTextAndShow(267, screenWidth >> 1, 96, 95, screenHeight, 0);
          } else {
            startText(GameCanvas.getText(title), screenWidth >> 1, 96, 95, screenHeight, 0);
          }
          openChoiceMenu(49, screenWidth >> 1, 131);

          setSoftKeys(1, -1);
          choiceSelections[activeMenu][1] = 1;
          flags = 0xffffffff;

          menuState++;
        }

        // process input
        if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(18)) {
          switch (actionTable[activeMenu][choiceSelections[activeMenu][1]]) {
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

          openChoiceMenu(2, screenWidth >> 1, 131);

          choiceSelections[activeMenu][1] = 1;

          // The description text follows the highlighted mode. Selection n shows text 228 + n.
          startText(GameCanvas.getText(228 + choiceSelections[2][1]), screenWidth >> 1, 96, 95, screenHeight, 1);

          setSoftKeys(1, 2);
          flags = 0xffffffff;

          menuState++;
        }

        // Action 47 can only be confirmed when unlockedMode is 2. Otherwise the key press is ignored
        // and the locked text (231) is shown below.
        if ((GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(18))
                && (unlockedMode == 2
                || actionTable[activeMenu][choiceSelections[activeMenu][1]] != 47)) {

          // The chosen mode is stored in choices[12] before the game starts.
          choices[12] = choiceSelections[activeMenu][1];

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

          openChoiceMenu(1, screenWidth >> 1, 112);

          setSoftKeys(1, 2);
          flags = 0xffffffff;

          menuState++;
        }

        if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(18)) {
          switch (actionTable[activeMenu][choiceSelections[activeMenu][1]]) {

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
    if (moveChoice(activeMenu)) {
      flags = 0xffffffff;

      if (curScreen == 2) {
        if (unlockedMode != 2
                && actionTable[activeMenu][choiceSelections[activeMenu][1]] == 47) {
          setupActor(sprites[20], 9, 21, 0, 0);
          setupActor(sprites[21], 9, 21, 0, 0);

          startText(GameCanvas.getText(231), screenWidth >> 1, 96, 95, screenHeight, 1);

          setSoftKeys(-1, 2);
        } else {
          setupActor(sprites[20], 9, 22, 0, 0);
          setupActor(sprites[21], 9, 23, 0, 0);

          startText(GameCanvas.getText(228 + choiceSelections[2][1]), screenWidth >> 1, 96, 95, screenHeight, 1);

          setSoftKeys(1, 2);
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

      imageBanks[1].drawFrame(GameCanvas.graphics, 0, screenWidth >> 1, screenHeight >> 1, 0);
      imageBanks[63].drawFrame(GameCanvas.graphics, 1, screenWidth >> 1, 112, 0);

      // draw menu title
      if ((curScreen == 2)) {
        drawLabel(0, GameCanvas.getText(44), screenWidth >> 1, 75, 17);
      }

      // The main menu row (slot 0) is always drawn from y = 85.
      if (activeMenu == 0) {
        menuY = 85;
      }
      drawMoveList(cursorX2 - menuX, 0, 0, 0, 0, true, menuY);

      // draw menus
      if ((curScreen == 0) || (curScreen == 4)) {
      } else {
        drawText();
      }

      drawSoftKeys();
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
      flags = 0xffffffff;

      phase++;
    }

    imageBanks[1].drawFrame(GameCanvas.graphics, 1, screenWidth >> 1, screenHeight >> 1, 0);

    // Blinks with a one-second period: the prompt shows for the first 500 ms of each second.
    if ((System.currentTimeMillis() % 1000L) < 500) {
      drawLabel(1, GameCanvas.getText(25), screenWidth >> 1, 150, 17);
    }
    // go to main menu

    if (GameCanvas.isFinished()) {
      setSpriteState(1, 2, 0, 1);
      setScreen(6, 0);
    }
  }

  /**
   * Screen #7: paged screen, left and right flip the pages
   */
  private static void runHelpPages() throws Exception {

    if (GameCanvas.fullRedraw && countdown == 6) {
      playSound(0, 0, -1);
    }
    if (phase == 0) {
      currentLevel = 0;
      cursorMax = 2;
      flags = 0xffffffff;
      // The mode passed depends on modeFlag; 297 is used whenever it is not 1.
      setSoftKeys(-1, modeFlag == 1 ? 2 : 297);
      phase++;
      if (countdown == 6) {
        setSpriteState(9, 1, 0, 1);
        loadSprites();
      }
      setChoiceMenu(3, 0, 0, true, imageBanks[9].frameWidth(51) + 2, 33);
      // The previous activeBar is kept in previousBar and restored when going back, because
      // this screen overwrites it with 3.
      previousBar = activeBar;
      activeBar = 3;
    }

    cursorFlag = GameCanvas.readKey();
    if (cursorFlag > 0) {
      // Keys 12 and 4 go forward and keys 10 and 3 go back. Both wrap: with cursorMax 2, page 1
      // goes forward to page 0.
      if ((cursorFlag == 12)
              || (cursorFlag == 4)) {
        // next page
        currentLevel++;
        if (currentLevel >= cursorMax) {
          currentLevel = 0;
        }
      } else if ((cursorFlag == 10)
              || (cursorFlag == 3)) {
        // previous page
        currentLevel--;
        if (currentLevel < 0) {
          currentLevel = cursorMax - 1;
        }
      }

      // Key 19 returns to whichever screen opened this one, as stored in countdown.
      if (cursorFlag == 19) {
        if (countdown == 6) {
          setSpriteState(9, 2, 0, 1);
        }
        activeBar = previousBar;
        setScreen(countdown, 0);
        return;
      }
      flags = 0xffffffff;
    }

    if (foodFlashTimer > 0 || barFlashTimer > 0) {
      flags = 0xffffffff;
    }

    if (flags == 0xffffffff || GameCanvas.fullRedraw) {
      // Text IDs are taken from index 0 of each group, or from index 1 when the screen was opened
      // from the main menu.
      int in = (countdown == 6) ? 1 : 0;
      GameCanvas.graphics.setColor(0x5f3830);
      GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
      switch (currentLevel) {
        case 0:
          imageBanks[9].drawFrame(GameCanvas.graphics, 115, screenWidth >> 1, screenHeight >> 1, 0);
          imageBanks[9].drawFrame(GameCanvas.graphics, 1, screenWidth >> 1, (screenHeight >> 1) - 3, 0);
          drawScore(102, 0, 0, 4, 90, (screenHeight >> 1) + 21 - 3, 2);
          drawScore(300, 0, 0, 4, 38, (screenHeight >> 1) + 21 - 3, 2);
          drawIconBar((screenHeight >> 1) - 23 + 13);
          break;
        case 1:
          drawProgressBars(screenHeight >> 1, layoutTable[0][0], 0, 300, layoutTable[0][1], 0, 250);
          imageBanks[9].drawFrame(GameCanvas.graphics, 116, screenWidth >> 1, 63, 0);
          break;
      }
      // Page n uses rows 2n and 2n + 1 of helpPages, so page 1 uses rows 2 and 3. In the first
      // row, each group of 4 is text IDs, x, then a y offset from the centre line. In the second
      // row, each group of 4 is a rectangle: x, y, width, height.
      for (int i = 0; i < helpPages[currentLevel * 2 + 0].length / 4; i++) {
        drawLabel(1, GameCanvas.getText(helpPages[currentLevel * 2 + 0][i * 4 + in]),
                helpPages[currentLevel * 2 + 0][i * 4 + 2],
                (screenHeight >> 1) + helpPages[currentLevel * 2 + 0][i * 4 + 3], 20);
      }
      GameCanvas.graphics.setColor(0xffffff);
      for (int i = 0; i < helpPages[currentLevel * 2 + 1].length / 4; i++) {
        GameCanvas.graphics.fillRect(helpPages[currentLevel * 2 + 1][i * 4 + 0], helpPages[currentLevel * 2 + 1][i * 4 + 1], helpPages[currentLevel * 2 + 1][i * 4 + 2],
                helpPages[currentLevel * 2 + 1][i * 4 + 3]);
      }
      // For example, the second of two pages shows "2/2".
      drawLabel(1, new StringBuffer().append(currentLevel + 1).append("/").append(cursorMax).toString(), screenWidth >> 1,
              screenHeight - 10, 17);
      imageBanks[9].drawFrame(GameCanvas.graphics, 45, 17, 5, 1);
      imageBanks[9].drawFrame(GameCanvas.graphics, 45, screenWidth - 17, 5, 0);
      drawSoftKeys();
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
      int type = iconIndex(GameCanvas.readKey());

      // The dialog stays open until update reports that it is done. The loading screen (#4) then
      // runs again and reloads resources.
      if (Platform.update(type)) {
        setScreen(4, 0);
      }
    }

    // render dialog
    Platform.paint(GameCanvas.graphics);
  }

  /**
   * Screen #8: the high-score table, kept in the record; the right soft key goes back
   */
  private static void updateIntro2() throws Exception {
    if (phase == 0) {
      setSpriteState(9, 1, 0, 1);
      setSpriteState(1, 1, 0, 1);
      setSpriteState(63, 1, 0, 1);
      loadSprites();
      setSoftKeys(-1, modeFlag == 1 ? 2 : 297);
      flags = 0xffffffff;
      phase++;
    }
    if (GameCanvas.fullRedraw) {
      playSound(0, 0, -1);
    }
    if (GameCanvas.isKeyPressed(19)) {
      setSpriteState(1, 2, 0, 1);
      setSpriteState(63, 2, 0, 1);
      loadSprites();
      setScreen(countdown, 0);
      return;
    }
    if (flags == 0xffffffff || GameCanvas.fullRedraw) {
      imageBanks[1].drawFrame(GameCanvas.graphics, 0, screenWidth >> 1, screenHeight >> 1, 0);
      imageBanks[63].drawFrame(GameCanvas.graphics, 1, screenWidth >> 1, 112, 0);
      drawLabel(0, GameCanvas.getText(40), screenWidth >> 1, 75, 17);
      for (int i = 0; i < 5; i++) {
        int y = 88 + i * (font.lineHeight + font.lineSpacing);
        drawLabel(1, highScoreNames[i] == null ? "" : highScoreNames[i], 16, y, 20);
        drawLabel(1, "" + highScores[i], screenWidth - 16, y, 24);
      }
      drawSoftKeys();
      flags = 0;
    }
  }

  /**
   * Screen #9: new-game setup; curScreen 0 money plan, 1 the party's names, 2 start month
   */
  private static void updateMenu() throws Exception {
    if (phase == 0) {
      setSpriteState(9, 1, 0, 1);
      setSpriteState(1, 1, 0, 1);
      setSpriteState(63, 1, 0, 1);
      loadSprites();
      pickRandomNames();
      setSoftKeys(1, 2);
      setPhase(0);
      menuState = 0;
      flags = 0xffffffff;
      phase++;
    }
    if (menuState == 0) {
      openChoiceMenu(curScreen == 0 ? 42 : curScreen == 1 ? 47 : 46, screenWidth >> 1, curScreen == 1 ? 124 : 135);
      if (curScreen == 1) {
        menuFlags |= 1;
      }
      flags = 0xffffffff;
      menuState++;
    }
    boolean typing = menuState == 2;
    if (typing) {
      typeName();
    } else if (moveChoice(activeMenu)) {
      flags = 0xffffffff;
    }
    if (!typing && curScreen == 1 && (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11))) {
      playerName = "";
      typedKey = -1;
      menuState = 2;
      flags = 0xffffffff;
    } else if (!typing && (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(18))) {
      if (curScreen < 2) {
        setPhase(curScreen + 1);
      } else {
        choices[1] = choiceSelections[42][1];
        stats[12] = speedTable[choices[1]];
        stats[11] = dayOfYear(choiceSelections[46][1] + 2, 0);
        stats[10] = stats[11];
        setSpriteState(1, 2, 0, 1);
        setSpriteState(63, 2, 0, 1);
        loadSprites();
        startJourney();
        return;
      }
    } else if (GameCanvas.isKeyPressed(19) && curScreen == 0) {
      setScreen(6, 0);
      return;
    }
    if (flags == 0xffffffff || GameCanvas.fullRedraw) {
      imageBanks[1].drawFrame(GameCanvas.graphics, 0, screenWidth >> 1, screenHeight >> 1, 0);
      imageBanks[63].drawFrame(GameCanvas.graphics, 1, screenWidth >> 1, 112, 0);
      drawLabel(0, GameCanvas.getText(571 + curScreen), screenWidth >> 1, 75, 17);
      drawStatusPanel();
      drawSoftKeys();
      flags = 0;
    }
  }

  /**
   * Typing a member's name: 2 to 9 type letters as a phone's keypad does (the same key again within a
   * second gives the next letter), the right soft key deletes, fire keeps a name that is not empty
   */
  private static void typeName() {
    int key = GameCanvas.readKey();
    if (GameCanvas.isKeyPressed(5)) {
      if (playerName.length() > 0) {
        chosenNames[choiceSelections[activeMenu][1]] = playerName;
      }
      menuState = 1;
    } else if (GameCanvas.isKeyPressed(19) && playerName.length() > 0) {
      playerName = playerName.substring(0, playerName.length() - 1);
      typedKey = -1;
    } else if (key >= 8 && key <= 15) {
      String letters = KEYPAD_LETTERS[key - 8];
      long now = System.currentTimeMillis();
      if (key == typedKey && now - typedTime < 1000) {
        int last = playerName.length() - 1;
        char next = letters.charAt((letters.indexOf(playerName.charAt(last)) + 1) % letters.length());
        playerName = playerName.substring(0, last) + next;
      } else if (playerName.length() < 9) {
        playerName += letters.charAt(0);
      }
      typedKey = key;
      typedTime = now;
    } else {
      return;
    }
    flags = 0xffffffff;
  }

  private static final String[] KEYPAD_LETTERS = {"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

  /**
   * Screen #10: the store; fire buys up to 50 of the selected row at its price in hundredths (one
   * purchase per fort visit), leaving pays and goes back to the town
   */
  private static void updateResults() throws Exception {
    if (phase == 0) {
      initGrid(getStageIndex());
      savedBars = new int[]{stats[1], balances[6][0]};
      distance = 0;
      openChoiceMenu(51, screenWidth >> 1, 120);
      setSoftKeys(modeFlag == 1 ? 1 : 296, modeFlag == 1 ? 2 : 297);
      flags = -1;
      phase++;
    }
    if (moveChoice(51)) {
      flags = -1;
    }
    int row = choiceSelections[51][1];
    currentLevel = row;
    int max = row == 0 ? stats[2] : stats[3];
    if ((GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11)) && ammo > 0 && savedBars[row] < max) {
      int bought = Math.min(50, max - savedBars[row]);
      savedBars[row] += bought;
      distance += bought * frameTable[row][1];
      ammo--;
      flags = -1;
    } else if (GameCanvas.isKeyPressed(19) || GameCanvas.isKeyPressed(18)) {
      restoreState();
      setScreen(14, 0);
      return;
    }
    if (flags == -1 || GameCanvas.fullRedraw) {
      fillBackground(0, 0, screenWidth, screenHeight);
      for (int i = 0; i < 2; i++) {
        int rowMax = i == 0 ? stats[2] : stats[3];
        drawLabel(i == row ? 1 : 0, GameCanvas.getText(actionTable[51][i] & 255), 8, 30 + 30 * i, 20);
        drawHealthBar(8, 44 + 30 * i, savedBars[i] * 100 / rowMax, 6, 100, i == row);
      }
      setTextAndShow(93, screenWidth >> 1, 100, 110, screenHeight, 0);
      drawText();
      drawSoftKeys();
      flags = 0;
    }
  }

  /**
   * Quick start: the new game begins with random names and the preset plan and month
   */
  private static void finishRound() throws Exception {
    pickRandomNames();
    startJourney();
  }

  /**
   * The party sets out with the maxima of food and the second bar, which the HUD divides by, and
   * two thirds of the food
   */
  private static void startJourney() {
    stats[2] = 300;
    stats[1] = 200;
    stats[3] = 250;
    saveData();
    setScreen(12, 0);
  }

  /**
   * The bar menu is rebuilt on the next frame of the trail.
   */
  private static void resetCursor() {
    activeMenu = -1;
  }

  /**
   * The season's rating of a day count: winter 19 (a quarter of the travel), late autumn 11 (half).
   */
  private static int seasonRating(int day) {
    int m = getMonth(day);
    return (m >= 11 || m <= 1) ? 19 : (m >= 9 ? 11 : 0);
  }

  /**
   * The display string of an amount; the text around it says whether it is a gain or a loss.
   */
  private static String formatValue(int value) {
    return String.valueOf(value < 0 ? -value : value);
  }

  /**
   * The new story point needs nothing more: its events are read at the level load.
   */
  private static void initStoryPoint() throws Exception {
  }

  /**
   * Goes to a room, a level of pack "/7", unless it is the one loaded.
   */
  private static void setRoom(int room) throws Exception {
    choices[43] = room;
    if (room != loadedRoom) {
      choices[42] = room;
      setScreen(13, 0);
    }
  }

  /**
   * In a town the leader takes the kind of the object (sceneSlots[kind]) it stands at, or 0 at none.
   */
  private static void findObjectAtLeader() {
    Entity leader = entities[sceneSlots[0]];
    leader.kind = 0;
    for (int k = 1; k <= 8; k++) {
      Entity object = entities[sceneSlots[k]];
      if (object != leader && object.kind == k && abs(object.positions[0][0] - leader.positions[0][0]) < 16 << 8) {
        leader.kind = k;
      }
    }
  }

  /**
   * Leaves the room for the trail.
   */
  private static void clearLastKey() throws Exception {
    choices[43] = -1;
    if (loadedRoom != 0) {
      choices[42] = 0;
      setScreen(13, 0);
    }
  }

	private static void loadAssets(int tier) throws Exception {
		switch (tier) {
		case 0:
			{
				GameCanvas.openPack("/6");
				eventScripts = new short[41][][][];
				for (int i = 0; i < 41; i++)
					eventScripts[i] = (short[][][]) GameCanvas.readAsset(i);

				actionTable = (byte[][]) GameCanvas.readAsset(58);
				choiceSelections = (byte[][]) GameCanvas.readAsset(59);

				dayDistances = (byte[][]) GameCanvas.readAsset(41);
				itemData = (byte[][]) GameCanvas.readAsset(42);
				shopData = (byte[][]) GameCanvas.readAsset(43);
				priceTable = (byte[]) GameCanvas.readAsset(44);
				barNudges = (byte[][]) GameCanvas.readAsset(45);
				opcodeOperands = (byte[][]) GameCanvas.readAsset(46);
				storyPoints = (short[][]) GameCanvas.readAsset(47);
				eventSlotChances = (byte[][]) GameCanvas.readAsset(48);
				riverBounds = (short[]) GameCanvas.readAsset(51);
				itemInfo = (byte[][]) GameCanvas.readAsset(50);
				pointItems = (byte[][]) GameCanvas.readAsset(49);

				mapPoints = (short[][]) GameCanvas.readAsset(60);
				GameCanvas.readAsset(61);
				nameSetA = (short[]) GameCanvas.readAsset(62);
				nameSetB = (short[]) GameCanvas.readAsset(63);
				slotMasks = (short[]) GameCanvas.readAsset(64);
				fortTexts = (short[]) GameCanvas.readAsset(66);
				helpPages = (short[][]) GameCanvas.readAsset(69);
				monthLengths = (byte[]) GameCanvas.readAsset(70);
				GameCanvas.closePack();
				return;
			}
		case 1:
		case 2:
			setSpriteState(9, 1, 0, 1);
			setSpriteState(10, 1, 0, 1);
			setSpriteState(43, 1, 0, 1);
			return;
		case 3:
			setupActor(sprites[0], 9, 5, 0, 0);
			setupActor(sprites[1], 9, 6, 0, 0);
			setupActor(sprites[2], 9, 4, 0, 0);
			setupActor(sprites[3], 9, 1, 0, screenHeight);
			setupActor(sprites[4], 9, 2, screenWidth, screenHeight);
			for (int i = 6; i <= 10; i++)
				setupActor(sprites[i], 9, 13, 0, 0);
			setupActor(sprites[13], 10, 0, 0, 0);
			setupActor(sprites[14], 10, 6, 0, 0);
			setupActor(sprites[15], 9, 9, 0, screenHeight);
			setupActor(sprites[16], 9, 10, 60, 40);
			setupActor(sprites[24], 9, 20, 0, 0);
			setupActor(sprites[18], 9, 18, 0, 0);
			setupActor(sprites[19], 9, 19, 0, 0);
			break;
		case 4:
			for (int i = -1; i <= -1; i++)
				loadSound(-1);
			loadSound(2);
			loadSound(1);
			loadSound(-1);
			loadSound(-1);
			GameCanvas.closePack();
			return;
		case 5:
			GameCanvas.openPack("/6");
			trailEvents = (short[][][]) GameCanvas.readAsset(65);
			GameCanvas.closePack();
			return;
		case 6:
			break;
		case 7:
			for (int i = -1; i <= -1; i++)
				unloadSound(-1);
			unloadSound(2);
			unloadSound(1);
			unloadSound(-1);
			unloadSound(-1);
			Thread.yield();
		default:
			return;
		}
		setupActor(sprites[20], 9, 22, 0, 0);
		setupActor(sprites[21], 9, 23, 0, 0);
		setupActor(sprites[22], 9, 25, 0, 0);
		setupActor(sprites[23], 9, 24, 0, 0);
	}

	private void updateGame() throws Exception {
		if (phase == 0 || GameCanvas.fullRedraw) {
			// On the first step, or when a quit is requested, every redraw bit is set, which
			// forces a full repaint.
			flags = 0xffffffff;
			phase++;
		}
		if (curScreen != 12 && curScreen != 13 && curScreen != 15 && curScreen != 18
				&& curScreen != 12)
			if (curScreen != 16 || menuState == 2)
				flags |= 2;

		// Input runs every frame: the pause and quit menus and the map read keys, and an
		// interruption (fullRedraw) opens the pause menu.
		handleCheat();
		updateState();
		// updateState may switch screens, and in that case the rest of the frame is skipped.
		if (battleType != 14) {
			return;
		}
		// Bit 2 means the world updates this frame. Scripts, actors and scrolling advance only
		// then, and never while quitting.
		if (curScreen != 12 && (flags & 2) != 0 && !GameCanvas.fullRedraw) {
			boolean scriptsRunning = true;
			if (!GameCanvas.fullRedraw && countdown != 7)
				scriptsRunning = updateScripts();
			// When all scripts have finished, script 8 chains into script 9. Any other script ends
			// the scripted state, and script 15 also queues mode 6.
			if (!scriptsRunning) {
				if (runningScript == 8)
					startScript(9);
				else {
					if (runningScript == 15)
						previousState = 6;
					clearScript();
					if (choices[42] != 2 && travelState != 4) {
						executeScript(4);
					}
				}
			}
			actorIndex = firstEntity;
			while (actorIndex != -1) {
				entities[actorIndex].update();
				actorIndex = entities[actorIndex].next;
			}
			stepScroll();
			updateSound();
		}

		updateSlide();

		if (battleType != 14) {
			return;
		}
		// flags[42] values 2 and 3 start event 5 and reset the flag to 0. Otherwise a queued warp
		// starts event 4 once.
		if (choices[42] != 3 && choices[42] != 2) {
			if (pendingWarp) {
				pendingWarp = false;
				executeScript(4);
			}
		} else {
			executeScript(5);
			choices[42] = 0;
		}
		if (pendingScript != 0) {
			runScript(pendingScript, 1);
			pendingScript = 0;
		}
		// Without bit 1 the top 11 pixels, likely the status bar, are clipped out and left
		// unredrawn.
		if ((flags & 1) == 0)
			GameCanvas.graphics.setClip(0, 11, screenWidth, screenHeight - 11);
		if ((flags & 2) != 0) {
			actorIndex = firstEntity;
			while (actorIndex != -1) {
				entities[actorIndex].draw();
				actorIndex = entities[actorIndex].next;
			}
		}
		drawMain();
		GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);

		// transition overlay
		if (actionMode != 0) {
			GameCanvas.graphics.setColor(0);
			if ((actionMode & 1) != 0 || (actionMode & 2) != 0) {
				GameCanvas.graphics.fillArc((screenWidth >> 1) - 200, (screenHeight >> 1) - 250 + 40, 400, 400, 90, fadeLevel);
			} else {
				if ((actionMode & 4) != 0 || (actionMode & 8) != 0) {
					GameCanvas.graphics.fillRect(0, -(screenHeight >> 1) + fadeLevel, screenWidth, screenHeight >> 1);
					GameCanvas.graphics.fillRect(0, screenHeight - fadeLevel, screenWidth, screenHeight >> 1);
				} else
					GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
			}
			flags |= 1;
		}

		// -3 clears bit 2, so the world update must be re-armed every frame.
		flags &= -3;
	}

	private void updateIntro() throws Exception {
		if (phase == 0) {
			stopSound();
			visible = new boolean[5];
			visibleCount = 0;
			shownCount = 0;
			// Party members whose field 1 equals 6 are hidden. Only indexes 2 to 4 count toward
			// visibleCount, which caps how many type-5 actors are drawn.
			for (int j = 0; j < 5; j++) {
				visible[j] = balances[j][1] != 6;
			}
			for (int j = 2; j < 5; j++) {
				if (visible[j])
					visibleCount++;
			}
			clearSpriteQueue();
			loadLevel(4, false);
		} else if (phase == 1)
			loadSprites();
		else if (phase == 2) {
			loadSound(-1);
			GameCanvas.closePack();
		} else if (phase == 3) {
			if (choices[12] == 1)
				unlockedMode = 2;
			dataSaved = false;
			saveData();
			resetPosition();
			menuState = 0;
			flags = -1;
		}
		if (phase <= 3) {
			phase++;
		}

		// Steps 4 and below only load. Step 4 spends one idle frame before the scripts start at
		// step 5.
		if (phase < 5) {
			if (phase == 4) {
				phase++;
			}
			return;
		}
		if (phase == 5) {
			playSound(0, -1, 1);
			startScript(0);
			actorIndex = firstEntity;
			while (actorIndex != -1) {
				entities[actorIndex].update();
				entities[actorIndex].draw();
				actorIndex = entities[actorIndex].next;
			}
			updateScripts();
			phase++;
			return;
		}
		if (phase == 6) {
			if (!updateScripts()) {
				stopCurrentSound();
				unloadSound(-1);
				setScreen(19, 0);
			}

			actorIndex = firstEntity;
			shownCount = 0;
			while (actorIndex != -1) {
				if ((entities[actorIndex].type == 4 && !visible[1])
						|| (entities[actorIndex].type == 3 && !visible[0])) {
					actorIndex = entities[actorIndex].next;
					continue;
				}
				// The post-increment means the first visibleCount type-5 actors are shown. For
				// example, with visibleCount 2, the third one is skipped.
				if (entities[actorIndex].type == 5 && shownCount++ >= visibleCount) {
					actorIndex = entities[actorIndex].next;
					continue;
				}
				entities[actorIndex].update();
				entities[actorIndex].draw();
				actorIndex = entities[actorIndex].next;
			}
		}
	}

	private static void handleCheat() {
		int keyCode;
		// readKey returns -1 when no key is pressed, which leaves progress in the sequence
		// unchanged. Any other wrong key restarts the sequence.
		if ((keyCode = GameCanvas.readKey()) == cheatCode[cheatIndex]) {
			cheatIndex++;
			if (cheatIndex == cheatCode.length) {
				cheatIndex = 0;
				cheatMode = true;
			}
		} else if (keyCode != -1) {
			cheatIndex = 0;
		}
		if (cheatMode && GameCanvas.isKeyDown(16)) {
			stats[5] = 5;
			stats[12] = 9999;
			stats[1] = 300;
			for (int j = 0; j < balances.length; j++)
				balances[j][0] = 250;
		}
		if (cheatMode && GameCanvas.isKeyDown(17) && runningScript == -1) {
			stats[5] = 0;
			storyPoint = 34;
		}
		if (cheatMode)
			System.out.println("cheat mode");
	}

	private static void runLoadingStep() throws Exception {
		try {
			if (phase == 0) {
				bubbleId = -1;
				stopSound();
				clearSpriteQueue();
			} else if (phase == 1) {
				if (!dataSaved) {
					dataSaved = true;
					saveData();
				}
				setMenu(2);
				clearSelection();
			} else if (phase == 2) {
				loadLevel(0, false);
				loadAssets(1);
				loadSprites();
			} else if (phase == 3) {
				loadAssets(4);
				loadAssets(5);
				setState(0, 0);
			} else if (phase == 4)
				loadAssets(3);
			// The progress bar runs 0, 25, 50, 75, 100 over steps 0 to 4. The switch to screen 14
			// waits until GameCanvas.isFinished().
			drawLoading(phase * 100 / 4, 140);
			phase++;
			if (phase > 4 && GameCanvas.isFinished()) {
				textFirstLine = -1;
				setScreen(14, 0);
				setPhase(0);
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static void runMenuStep() throws Exception {
		if (phase == 0) {
			bubbleId = -1;
			stopSound();
			resetSprites();
			clearScript();
		} else if (phase == 1) {
			setMenu(2);
			clearSelection();
		} else if (phase == 2) {
			boolean reloaded = false;
			// With flags[42] 0 the saved actor queue is restored and then reset in place. In that
			// case loadLevel keeps it instead of rebuilding the actors from level data.
			if (parkedEntityCount != 0 && choices[42] == 0) {
				restoreSpriteQueue();
				reloaded = true;
			} else if (entityCount != 0 && choices[42] != 0) {
				backupSpriteQueue();
			} else
				clearSpriteQueue();
			if (reloaded) {
				actorIndex = firstEntity;
				while (actorIndex != -1) {
					entities[actorIndex].reset();
					actorIndex = entities[actorIndex].next;
				}
			}
			loadLevel(choices[42], reloaded);
			if (choices[42] == 0)
				loadAssets(1);
			else
				loadAssets(2);
		} else if (phase == 3) {
			loadSprites();
			actorIndex = firstEntity;
			while (actorIndex != -1) {
				// After the banks reload, actors still point at the old bank objects, so their
				// images are rebound here.
				if (entities[actorIndex].animator != null)
					entities[actorIndex].animator.image = imageBanks[entities[actorIndex].type];
				if (entities[actorIndex].shadow != null)
					entities[actorIndex].shadow.image = imageBanks[43];
				actorIndex = entities[actorIndex].next;
			}
		} else if (phase == 4) {
			loadAssets(4);
			loadAssets(5);
		} else if (phase == 5) {
			loadAssets(3);
		} else if (phase == 6) {
			if (choices[42] == 0) {
				notifyActors(4, 7, 0, 0, 1, 2);
				if (entryMode == 1) {
					pendingScript = 40;
				} else if (countdown >= 21 && countdown <= 24) {
					handleAction(2);
					pendingWarp = true;
				} else
					pendingScript = 18;
				resetCursor();
				updateUnitStatus();
			} else if (choices[42] == 2 && eventSubtype == -1) {
				eventSubtype = 16;
				pendingTimer = 3;
			}
			entryMode = 0;
			setState(0, 0);
			setPhase(0);
		}
		// The progress bar covers steps 0 to 6, so each step adds about 16%.
		drawLoading(phase * 100 / 6, 140);
		phase++;
		if (phase > 6 && GameCanvas.isFinished()) {
			textFirstLine = -1;
			setScreen(14, 0);
		}
	}

	private static void runTitleStep() throws Exception {
		// step*100/2 exceeds 100 on step 3 (150).
		if (phase < 4)
			drawLoading(phase * 100 / 2, 140);
		if (phase == 0) {
			setSoftKeys(1, -1);
			setMenu(1);
			if (Platform.isAvailable()) {
				setTextAndShow(225, screenWidth >> 1, screenHeight >> 1, screenWidth - 10, screenHeight, 1);
				active = false;
				saveData();
			} else
				setTextAndShow(224, screenWidth >> 1, screenHeight >> 1, screenWidth - 10, screenHeight, 1);
		}
		if (phase >= 4) {
			if (GameCanvas.isKeyDown(18)) {
				if (Platform.isAvailable()) {
					setScreen(26, 0);
					active = false;
					saveData();
				} else
					setScreen(4, 0);
			}
			GameCanvas.graphics.setColor(0);
			GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
			drawPrompt();
			drawSoftKeys();
			return;
		}
		phase++;
	}

	private static void drawMeter(int y, int offset, int direction) throws Exception {
		int level;
		// When moving down (-1) the level shown is one below focusSlot, but never below
		// focusIndex. focusSlot -2 selects the current stage plus offset instead.
		if ((level = focusSlot) > focusIndex && direction == -1)
			level--;
		int c = focusSlot == -2 ? getStageIndex() + offset : getStageForPoint(level);

		if (c >= 2) {
			c = 2;
		}

		imageBanks[10].drawFrame(GameCanvas.graphics, 2, screenWidth >> 1, y, 0);
		// Each tier c uses three frames: i-1 is the background, i holds the segment points, and
		// i+1 is the overlay. For example, c 1 gives frames 7, 8 and 9.
		int i = 5 + c * 3;
		imageBanks[10].drawFrame(GameCanvas.graphics, i - 1, 64, y, 0);

		// Each segment is five points joined by four lines.
		int rows = imageBanks[10].getPointCount(i) / 5;
		GameCanvas.graphics.setColor(0xff0000);
		for (int j = 0; j < rows; j++) {
			for (int k2 = 0; k2 < 4; k2++) {
				// segment 9 is skipped on the last tier
				if (j == 9 && c == 2)
					j++;

				int x1 = imageBanks[10].getPointX(i, j * 5 + k2);
				int y1 = imageBanks[10].getPointY(i, j * 5 + k2);
				int x2 = imageBanks[10].getPointX(i, j * 5 + k2 + 1);
				int y2 = imageBanks[10].getPointY(i, j * 5 + k2 + 1);

				GameCanvas.graphics.drawLine(x1 + 64, y1 + y, x2 + 64, y2 + y);
			}
		}

		GameCanvas.graphics.setColor(0x00ff00);
		int from, to;
		if (c == 0) {
			from = 0;
			to = 7;
		} else if (c == 1) {
			from = 7;
			to = 23;
		} else {
			from = 23;
			to = 36;
		}

		// The first three highlight entries are always checked. After those, a zero entry ends the
		// list. Entries are global segment numbers, made relative to the tier's range [from, to).
		for (int j = 0; j < visitHistory.length && (j <= 2 || visitHistory[j] != 0); j++) {
			if (visitHistory[j] >= 0 && (visitHistory[j] >= from && visitHistory[j] < to)) {
				for (int k2 = 0; k2 < 4; k2++) {
					int x1 = imageBanks[10].getPointX(i, (visitHistory[j] - from) * 5 + k2);
					int y1 = imageBanks[10].getPointY(i, (visitHistory[j] - from) * 5 + k2);
					int x2 = imageBanks[10].getPointX(i, (visitHistory[j] - from) * 5 + k2 + 1);
					int y2 = imageBanks[10].getPointY(i, (visitHistory[j] - from) * 5 + k2 + 1);
					GameCanvas.graphics.drawLine(x1 + 64, y1 + y, x2 + 64, y2 + y);
				}
			}
		}

		imageBanks[10].drawFrame(GameCanvas.graphics, i + 1, 64, y, 0);
	}

	/**
	 * This spins until pendingLoad is -1. loadSprites itself never changes pendingLoad, so
	 * something else must set it or the loop never ends.
	 */
	private static void waitForSprites() {
		do {
			loadSprites();
		} while (pendingLoad != -1);
	}

	// bankState: low two bits 1 = load, 2 = unload; bankAnims: low nibble loaded, high nibble requested
	static void loadSprites() {
		// Two passes over the banks: unloads first, so memory is freed before new banks load. A
		// bank is handled here only when its low two bits equal 2 (unload).
		for (int i = 0; i < 79; i++) {
			if ((bankState[i] & 3) != 2)
				continue;

			// Animation slot j has a request bit at j+4 and a loaded bit at j. A loaded slot is
			// reset with setFrame(j, -1), and then both bits are cleared.
			for (int j = 0; j < 4; j++) {
				if ((bankAnims[i] & 1 << j + 4) == 0)
					continue;

				if ((bankAnims[i] & 1 << j) != 0)
					imageBanks[i].setFrame(j, -1);

				bankAnims[i] &= ~(1 << j);
				bankAnims[i] &= ~(1 << j + 4);
			}

			// If no slot is still loaded, the whole bank is released and its state is zeroed,
			// which also drops the loaded flag (bit 4). Otherwise only the command bits are
			// cleared, and the bank stays resident.
			if ((bankAnims[i] & 0xf) == 0) {
				imageBanks[i].release();
				imageBanks[i] = null;
				bankState[i] = 0;

				Thread.yield();
			} else
				bankState[i] &= ~3;
		}

		// Only banks that are marked load and not yet created are read from pack "/4". The pack is
		// opened once per such bank and closed once after the loop.
		for (int i = 0; i < 79; i++) {
			if ((bankState[i] & 3) != 1 || imageBanks[i] != null)
				continue;

			GameCanvas.openPack("/4");
			if (imageBanks[i] == null)
				imageBanks[i] = new ImageBank();
			if (imageBanks[i].data == null)
				imageBanks[i].load(GameCanvas.readBytes(i), 0);
		}
		GameCanvas.closePack();

		// Second pass over load requests. Each slot that is requested but not loaded is set up,
		// with setLayer only when bit 32 is set. The slot is then marked loaded and its request is
		// cleared.
		for (int i = 0; i < 79; i++) {
			if ((bankState[i] & 3) != 1)
				continue;

			for (int j = 0; j < 4; j++) {
				if ((bankAnims[i] & 1 << j + 4) == 0)
					continue;

				if ((bankAnims[i] & 1 << j) == 0) {
					imageBanks[i].setAnimState(j, 0, -1, -1);
					if ((bankState[i] & 32) != 0)
						imageBanks[i].setLayer(j);
				}

				bankAnims[i] |= 1 << j;
				bankAnims[i] &= ~(1 << j + 4);
			}

			// Bit 64 skips the bank reset.
			if ((bankState[i] & 64) == 0) {
				imageBanks[i].reset();
				Thread.yield();
			}

			// The command bits are cleared and bit 4 marks the bank as resident, so a later load
			// with no new slots returns early in setSpriteState. A repaint is forced after each
			// bank, so the screen keeps updating during long loads.
			bankState[i] &= ~3;
			bankState[i] |= 4;
			GloftOTGR.view.repaint();
			GloftOTGR.view.serviceRepaints();
		}
	}

	private static void resetSprites() {
		for (int i = 0; i < 79; i++)
			setSpriteState(i, 2, 0, 15);
	}

	/**
	 * command 1 loads and command 2 unloads. anim is a 4-bit mask of slots.
	 */
	static void setSpriteState(int i, int command, int ppid, int anim) {
		// A load is ignored only when the bank is already resident and every requested slot is
		// already loaded. For example, loaded 0b0011 with anim 0b0010 is ignored, but anim 0b0100
		// goes through.
		if (command == 1) {
			boolean loadFlag = (~(bankAnims[i] & 0xf) & anim) != 0;
			if ((bankState[i] & 4) != 0 && !loadFlag)
				return;
		} else if (command == 2) {
			// An unload of a bank that is not resident does nothing.
			if ((bankState[i] & 4) == 0)
				return;
		}

		bankState[i] &= ~3;
		// The resident bit 4 is kept across the new command. ppid is ORed in as given, so it must
		// not touch bits 0..2 unless that is intended.
		bankState[i] = (byte) (command | (bankState[i] & 4) | ppid);
		// This replaces the whole request nibble and clears the low nibble. loadSprites re-marks
		// the loaded bits for requested slots, but only on a load.
		bankAnims[i] = (byte) (anim << 4);
	}

	static void setupActor(Sprite s, int img, int anim, int x, int y) {
		s.setImage(imageBanks[img]);
		s.setAnimation(anim, -1);
		s.setPosition(x, y);
	}

	private static void initActor(Sprite s) {
		s.update(GameCanvas.frameTime);
		s.draw();
	}

	private static void setMenu(int i) {
		if (modeFlag != i) {
			modeFlag = i;
			GameCanvas.openPackAt("/EN", i);
		}
	}

	private static void loadLevel(int i, boolean keepState) {
		loadedRoom = i;
		// This maps the season rating to a band. For example, a rating of 11 gives (11+1)/4 = 3.
		seasonBand = (seasonRating(stats[10]) + 1) / 4;
		GameCanvas.openPack("/7");

		if (!keepState) {
			clearSpriteQueue();
			// Actor data for level i is at entry i and level data at entry 11+i, so there are at
			// most 11 levels. The Entity constructor reads from dataPos until the resource is used
			// up.
			byte[] resource = GameCanvas.readBytes(0 + i);
			dataPos = 0;
			while (dataPos < resource.length)
				new Entity(resource);
		}
		loadScripts(GameCanvas.readBytes(11 + i));
		GameCanvas.closePack();
	}

	private static void initFont() throws Exception {
		font = new ImageBank();

		GameCanvas.openPack("/2");
		fontMap = (byte[]) GameCanvas.readAsset(0);
		font.load(GameCanvas.readBytes(1), 0);
		GameCanvas.closePack();

		font.setCharMap(fontMap);
		font.endFrame = -1;
		font.frameIndex = 0;
	}

	private static void drawText(Graphics g, int mod4, String text, int ax, int ay,
			int anchor) throws Exception {
		font.setLayer(mod4);
		font.drawString(g, text, ax, ay + 1, anchor);
	}

	private static void drawLabel(int i, String label, int x, int y, int anchor)
			throws Exception {
		drawText(GameCanvas.graphics, i, label, x, y, anchor);
	}

	private static void drawScore(int total, int delta, int rollDigit, int digits, int x, int y,
			int spacing) {
		// delta carries 8 fractional bits. value is the start point of the roll, and fraction is
		// how far it has moved within the current step. For example, total 120 with delta 0x180
		// gives value 119 and fraction 128, which is halfway.
		int value = total - (delta >> 8);
		int fraction = delta % 256;

		int w = imageBanks[9].frameWidth(12);
		int h = imageBanks[9].frameHeight(12);

		for (int i = 0, limit = 0; i < digits; i++) {
			// Digits are drawn right to left, least significant first. Each one is clipped to a
			// single cell, so the rolling pair stays inside it.
			int charX = x + (digits - 1 - i) * (w + spacing);
			int charY = y;
			int v1 = value % 10;
			int v2 = (value - sign(delta)) % 10;
			value /= 10;
			int offset = 0;

			GameCanvas.graphics.setClip(charX, charY, w, h);

			if (rollDigit >= 0 && limit == i) {
				offset = h * abs(fraction) / 256;
				imageBanks[9].drawFrame(GameCanvas.graphics, 12 + v2, charX, charY + h - offset, 0);
			}
			imageBanks[9].drawFrame(GameCanvas.graphics, 12 + v1, charX, charY - offset, 0);

			// Higher digits roll only while the lower digit wraps, a difference greater than 1 as
			// in 9 to 0. Otherwise rolling stops at this digit.
			limit += abs(v1 - v2) > 1 ? 1 : 0;
		}

		GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	  /**
	 * Draws the current game screen layout based on the active screen mode.
	 */
	private static void drawMain() throws Exception {
		if (actionMode != 0) {
			GameCanvas.graphics.setColor(0);
			// Bits 1 and 2 draw a black sweeping arc, bits 4 and 8 draw two black bands closing
			// from top and bottom, and any other nonzero mode fills the whole screen. In each case
			// fadeLevel sets the extent.
			if ((actionMode & 1) == 0 && (actionMode & 2) == 0) {
				if ((actionMode & 4) == 0 && (actionMode & 8) == 0) {
					GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
				} else {
					GameCanvas.graphics.fillRect(0, -(screenHeight >> 1) + fadeLevel - 50,
							screenWidth, screenHeight >> 1);
					GameCanvas.graphics.fillRect(0, screenHeight - fadeLevel - 50,
							screenWidth, screenHeight >> 1);
				}
			} else {
				GameCanvas.graphics.fillArc((screenWidth >> 1) - 200,
						(screenHeight >> 1) - 250 + 40, 400, 400, 90, fadeLevel);
			}

			// Forces the HUD bars to redraw over the transition.
			flags |= 1;
		}

		if ((flags & 1) != 0) {
			drawProgressBars(0, stats[1], counters[1], stats[2],
					balances[6][0], 1, stats[3]);
		}

		imageBanks[9].drawFrame(GameCanvas.graphics, 116, screenWidth >> 1, 0, 0);

		if (curScreen == 3) {
			if (bubbleId != -1) {
				int total = 0;
				int count = 0;
				for (int j = 0; j < 5; j++) {
					// Counts members whose bit is set in choices[29] and who have either of their
					// two bits set in the choices word for the current region state.
					if ((choices[29] & 1 << j) != 0
							&& ((choices[30 + choiceSelections[activeMenu][1]] & 1 << 2 * j) != 0
									|| (choices[30 + choiceSelections[activeMenu][1]] & 1 << 2 * j + 1) != 0)) {
						count++;
					}
				}

				// Grows the panel upward by the height of frame 55 minus 2 pixels, to make room
				// for the extra row.
				if (count != 0 || choices[46] != 0) {
					menuY = savedMenuY - imageBanks[9].frameHeight(55) + 2;
					textBoxY = savedTextBoxY - imageBanks[9].frameHeight(55) + 2;
					dialogHeight = savedDialogHeight + imageBanks[9].frameHeight(55) - 2;
				}
			}

			imageBanks[9].drawFrame(GameCanvas.graphics, 3,
					screenWidth >> 1, screenHeight - dialogHeight, 0);

			imageBanks[9].drawFrame(GameCanvas.graphics, 4,
					screenWidth >> 1, screenHeight, 0);

			drawText();
			if (bubbleId != -1) {
				drawMessageCursor(0, 0, true);
			}

			if (bounceCount > 0) {
				drawColumn(74, 85, screenWidth >> 1, 47);

				drawLabel(1, GameCanvas.getText(443), screenWidth >> 1, 47, 3);
			}
		} else {
			if (curScreen == 11 && (choices[34] & 4) != 0) {
				imageBanks[9].drawFrame(GameCanvas.graphics, 70, textBoxX, textBoxY, 0);

				drawText();

				sprites[24].setPosition(120, textBoxY + 21);
				initActor(sprites[24]);

				initActor(sprites[11]);
			}

			if ((flags & 2) != 0 && (choices[4] == 1 || choices[38] == 1
					|| choices[39] != 0)) {
				initActor(sprites[16]);
			}

			if (activeBar == 4 && curScreen != 11) {
				if (loadedRoom == 2) {
					imageBanks[9].drawFrame(GameCanvas.graphics, 0,
							screenWidth >> 1, screenHeight - 42, 0);
				} else {
					imageBanks[9].drawFrame(GameCanvas.graphics, 118,
							screenWidth >> 1, screenHeight - 42, 0);
				}
			} else {
				imageBanks[9].drawFrame(GameCanvas.graphics, 115,
						screenWidth >> 1, screenHeight - 42, 0);
			}

			// The first condition is implied by the second, so this draws frame 47 only when
			// loadedRoom is 2.
			if ((activeBar == 4 || loadedRoom == 2) && loadedRoom == 2) {
				imageBanks[9].drawFrame(GameCanvas.graphics, 47, screenWidth >> 1,
						screenHeight - 42, 0);
			}

			if (activeBar == 4 && curScreen != 11) {
				textColor = 1;
				drawText();

				// Highlight the river depth when it crosses the landmark's threshold
				if (activeMenu == 9) {
					if (actionTable[activeMenu][choiceSelections[activeMenu][1]] == 86) {
						// Depth is in tenths: 25 is read as 2.5. It is shown as whole.tenth, and
						// the text turns color 2 past the threshold for the event kind.
						textColor = choices[7] < 25 ? 2 : 1;
					} else if (actionTable[activeMenu][choiceSelections[activeMenu][1]] == 87) {
						textColor = choices[7] > 25 ? 2 : 1;
					}
				}
				drawLabel(textColor,
						GameCanvas.getText(475) + " : "
								+ choices[7] / 10 + "."
								+ choices[7] % 10 + " "
								+ GameCanvas.getText(482),
						screenWidth >> 1, 132, 17);
			} else {
				if (loadedRoom == 2 && curScreen != 11) {
					drawText();
				}
				imageBanks[9].drawFrame(GameCanvas.graphics, 1,
						screenWidth >> 1, screenHeight - 42, 0);
			}

			if (activeBar == 3 || activeBar == 5 || activeBar == 4 && curScreen == 11
					|| loadedRoom == 2) {
				drawScore(stats[5], counters[5], speeds[5], 4, 90,
						screenHeight - 42 + 21, 2);

				drawScore(stats[12], counters[12], speeds[12], 4, 38,
						screenHeight - 42 + 21, 2);
			}

			if (loadedRoom != 3 && loadedRoom != 2) {
				if (activeBar == 4 && curScreen != 11) {
					drawIconBar(screenHeight - 42 - 23);
				} else {
					drawIconBar(screenHeight - 42 - 7);
				}

				if (curScreen == 2) {
					drawStatusPanel();
				}
			}

			if (curScreen == 12 || curScreen == 13) {
				GameCanvas.graphics.setColor(0x5F3830);
				GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
				// Resets the clip to the full screen after the fill, so title or end drawing that
				// follows is not cut off.
				GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);

				flags |= 1;
			}

			if (curScreen == 11) {
				if ((choices[34] & 4) != 0 && animalTiming[0] > 0 && animalTiming[1] > 0) {
					initActor(sprites[12]);
				}
			} else if (curScreen == 12 && menuState != 0 || curScreen == 13) {
				drawTitle();
			} else if (curScreen == 15) {
				drawTravelMenu();
			} else if (curScreen == 16) {
				drawStatus(true);
			} else if (curScreen == 18) {
				drawEndScreen();
			} else if (curScreen == 19) {
				drawPrompt();
			}
		}
		drawSoftKeys();
	}

	/**
	 * Draws the location selection screen with its marker and description.
	 */
	private static void drawTravelMenu() throws Exception {

		drawMeter(53, 0, -1);

		int selectedIdx = focusSlot;
		int x;
		int y;

		// Determine selection position
		if (focusSlot == -1) {
			x = (screenWidth >> 1) + 30;
			y = 80;
		} else {
			x = (screenWidth >> 1) + mapPoints[focusSlot][5];
			y = 53 + mapPoints[focusSlot][6];
		}

		// Draw selection cursor
		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.drawLine(x - 1, y + 4, x - 1, 92);
		GameCanvas.graphics.drawLine(x + 1, y + 4, x + 1, 92);
		GameCanvas.graphics.setColor(0xFF8A00);
		GameCanvas.graphics.drawLine(x, y + 4, x, 92);

		// Animate selection marker
		sprites[13].setAnimation(3, -1);
		sprites[13].setPosition(x, y);
		initActor(sprites[13]);

		// Determine message text
		short textId;
		if (focusSlot == -1) {
			textId = 371;
		} else if (storyPoints[selectedIdx][4] == 22) {
			textId = 372;
		} else {
			textId = storyPoints[selectedIdx][4];
		}

		// Draw message box and text
		drawColumn(74, 93, screenWidth >> 1, 92);

		drawLabel(0, GameCanvas.getText(textId), 53, 92, 3);

		// Draw direction markers
		for (int i = 0; i < stageTables[2].length - 1; i++) {
			boolean drawMarker = false;

			if (selectedIdx != 23 && selectedIdx != 7) {
				if (selectedIdx == stageTables[2][i]) {
					sprites[0].setPosition((screenWidth >> 1) - 44, 53);
					sprites[0].setTransform(2);
					drawMarker = true;
				}
			} else {
				sprites[0].setPosition((screenWidth >> 1) + 44, 53);
				sprites[0].setTransform(0);
				drawMarker = true;
			}

			if (drawMarker) {
				initActor(sprites[0]);
				sprites[0].resetFrame();
			}
		}

	}

	/**
	 * Formats and returns the current in-game date string.
	 */
	private static String formatDate(int mode) {
		String button;

		if (battleType == 7) {
			if (countdown == 6) {
				button = GameCanvas.getText(241);
			} else {
				button = GameCanvas.getText(474);
			}
		} else if (mode == 1 && activeMenu == 3
				&& (choiceSelections[activeMenu][1] == 3 || choiceSelections[activeMenu][1] == 4)
				&& travelState != 5) {
			button = GameCanvas.getText(292);
		} else {
			// Calculate days since start
			int days = stats[10] - (counters[10] >> 8);
			int year = getYear(days);
			int month = getMonth(days);
			int day = getDayOfMonth(days);
			// Zero-pads the 1-based day to two digits. Example: day index 4 gives "05", and day
			// index 14 gives "015" then "15".
			String d = "0" + (day + 1);

			button = GameCanvas.getText(183 + month) + " "
					+ d.substring(d.length() - 2) + ", "
					+ GameCanvas.getText(181 + year);
		}
		return button;
	}

	/**
	 * Calculates the month index for a given day count.
	 */
	private static int getMonth(int day) {
		// Every year is 365 days, so monthLengths is expected to hold 12 entries summing to 365;
		// otherwise the loop falls through to 0.
		day = day % 365;
		for (int i = 0; i < 12; i++) {
			if (day < monthLengths[i]) {
				return i;
			}
			day -= monthLengths[i];
		}
		return 0;
	}

	/**
	 * Calculates the day of the month for a given day count.
	 */
	private static int getDayOfMonth(int day) {
		day = day % 365;
		for (int i = 0; i < 12; i++) {
			if (day < monthLengths[i]) {
				return day;
			}
			day -= monthLengths[i];
		}
		return 0;
	}

	/**
	 * Calculates the year index for a given day count.
	 */
	private static int getYear(int day) {
		return day / 365;
	}

	/**
	 * Calculates the total day number for a given month/day in the year.
	 * 
	 * @param month The month index (0-11).
	 * @param day The day of the month.
	 * @return The total sequential day count in the year.
	 */
	private static int dayOfYear(int month, int day) {
		int i;
		int sum = 0;
		for (i = 0; i < month; i++) {
			sum += monthLengths[i];
		}
		sum += day;
		return sum;
	}

	/**
	 * Adjusts a specific game statistic with a delta and interpolation speed.
	 * 
	 * @param index The statistic index.
	 * @param delta The change amount.
	 * @param speed The interpolation speed.
	 */
	private static void adjustStat(int index, int delta, int speed) {
		// Clamps the change so the stat never drops below zero. Example: stat 5 with delta -8
		// becomes delta -5. The clamped delta is the one mirrored into the linked stats below.
		if (stats[index] + delta < 0) {
			delta = -stats[index];
		}
		stats[index] += delta;

		if (index == 5) {
			// Stats 6 and 19 move opposite to stat 5 by the same clamped amount.
			stats[6] -= delta;
			stats[19] -= delta;
		}

		// The counter holds the change in 8.8 fixed point: a delta of 3 adds 768. updateStats
		// decays it and formatDate reads counters[10] >> 8.
		counters[index] += delta << 8;
		speeds[index] = speed;

		if (index == 10) {
			stats[20] += delta;
			return;
		}
		if (index == 1) {
			// Stat 1 is capped at stat 2 after the change. The flash timer and the stat 17 tally
			// still use the unclamped delta.
			if (stats[index] > stats[2]) {
				stats[index] = stats[2];
			}
			foodFlashTimer = 1000;
			if (delta < 0) {
				stats[17] += Math.abs(delta);
				return;
			}
		} else if (index == 0) {
			balances[6][0] += delta;

			// Party slot 6 value is capped at stats[3], which drawMain passes as the second bar's
			// maximum.
			if (balances[6][0] > stats[3]) {
				balances[6][0] = stats[3];
			}
			barFlashTimer = 1000;
		}
	}

	/**
	 * Steps the animated display counters of all statistics towards zero.
	 */
	private static void updateStats() throws Exception {
		int i;

		for (i = 0; i < 21; i++) {
			if (counters[i] != 0) {
				speeds[i]--;

				if (i == 5) {
					flags |= 4;
				} else if (i == 1) {
					flags |= 1;
				} else if (i == 10) {
					flags |= 1;
				}

				// Moves the display counter toward zero by counter/speed each frame, with speed
				// counting down first. Example: 256 with speed 4 becomes 256 - 256/3 = 171. A
				// speed that reaches 0 while the counter is nonzero throws ArithmeticException, so
				// adjustStat callers must pass a speed larger than the number of frames the
				// counter stays nonzero.
				counters[i] -= counters[i] / speeds[i];
			}

			if (i == 1 && stats[1] > 300) {
				stats[1] = 300;
			}
		}
	}

	/**
	 * Sets the current travel pace and updates the game state accordingly.
	 * 
	 * @param pace The pace index.
	 * @param override Whether to also switch the travel state.
	 */
	private static void setPace(int pace, boolean override) {
		if (pace != stats[7]) {
			stats[8] = stats[7];
		}
		stats[7] = pace;

		if (override && travelState != 5 && travelState != 7) {
			if (stats[7] > 0) {
				if (travelState != 3) {
					setState(3, 0);
				}
			} else {
				setState(1, 0);
			}

		}
		paceFlags |= 1;
		flags |= 1;
	}

	/**
	 * Computes the final score based on party health, stats and difficulty.
	 * 
	 * @return An array containing [score, activeMemberCount, averageHealthLevel].
	 */
	private static int[] computeSummary() {
		int score = 0;
		int activeMemberCount = 0;
		int healthSum = 0;

		for (int i = 0; i < 5; i++) {
			if (balances[i][1] != 6) {
				// Every 50 points of health adds one level, and each level is worth 100 points on
				// top of the 200 per member.
				int healthLevel = balances[i][0] / 50;
				activeMemberCount++;
				healthSum += healthLevel;
				score += 200 + 100 * healthLevel;
			}
		}
		// Throws ArithmeticException when every party member has status 6, so callers need at
		// least one member whose status is not 6.
		int averageHealthLevel = healthSum / activeMemberCount;

		score += 50;

		// The total is scaled by choices[1] + 1. Example: a base of 1550 with choices[1] = 2 gives
		// 4650.
		int total = (score + stats[1] / 25 + stats[12] / 5) * (choices[1] + 1);

		int[] summary = new int[3];
		summary[0] = total;
		summary[1] = activeMemberCount;
		summary[2] = averageHealthLevel;

		return summary;
	}

	/**
	 * Renders the status screen with party info.
	 * 
	 * @param isEndGame True to draw the full panel with date, extra stats and rank.
	 */
	private static void drawStatus(boolean isEndGame) throws Exception {

		int[] summary = computeSummary();
		int totalScore = summary[0];
		int activeCount = summary[1];
		int avgHealth = summary[2];

		int useMid;
		int rank;
		int i;

		if (isEndGame) {
			useMid = 0;
		} else {
			useMid = 1;
		}

		// Each 1000 points above 2000 raises the rank by one, clamped to 0..4. Example: 4650 gives
		// rank 2, so stars 0 to 2 are filled.
		rank = (totalScore - 2000) / 1000;
		if (rank < 0) {
			rank = 0;
		}
		if (rank >= 5) {
			rank = 4;
		}

		int xStart = 0;

		// Draw Background Panel
		if (isEndGame) {
			int column = 0;
			imageBanks[10].drawFrame(GameCanvas.graphics, 0, 64, 67, 0);
			imageBanks[10].drawFrame(GameCanvas.graphics, 1, 64, 67, 0);

			drawLabel(useMid, formatDate(0), 64, 23, 17);
		} else {
			xStart = 18;
		}

		if (!isEndGame) {
			drawLabel(useMid, GameCanvas.getText(476), screenWidth >> 1, 24, 1);
		}

		// Draw Labels
		for (i = 0; i < 2; i++) {
			drawLabel(1, GameCanvas.getText(387 + i), 16, 34 + 10 * i, 0);
		}

		for (i = 0; i < 2; i++) {
			drawLabel(1, GameCanvas.getText(390 + i), 16, 34 + 10 * (i + 2), 0);
		}

		// Draw Values
		drawLabel(1, "" + stats[6], 108 + xStart, 34, 24);

		drawLabel(1, "" + (stats[10] - stats[11]), 108 + xStart, 44, 24);

		drawLabel(1, GameCanvas.getText(383 + avgHealth), 108 + xStart, 54, 24);

		drawLabel(1, "" + activeCount + "/5", 108 + xStart, 64, 24);

		if (isEndGame) {
			int y = 84;
			// activeFlags is read as a zero-terminated list of at most 4 entries. Each entry
			// chooses both a label text and stat 13 + entry.
			for (i = 0; i < 4 && activeFlags[i] != 0; i++) {
				drawLabel(useMid, GameCanvas.getText(392 + activeFlags[i]), 16, y, 0);
				drawLabel(useMid, "" + stats[13 + activeFlags[i]], 108 + xStart, y, 24);

				y += 10;
			}

			drawLabel(1, GameCanvas.getText(377) + GameCanvas.getText(rank + 378),
					64, 115, 17);

			// Rank stars
			for (i = 0; i < 5; i++) {
				int starWidth = imageBanks[10].frameWidth(23);
				imageBanks[10].drawFrame(GameCanvas.graphics, 23,
						64 - 4 * starWidth / 2 + starWidth * i, 126, 0);

				if (i <= rank) {
					imageBanks[10].drawFrame(GameCanvas.graphics, 24,
							64 - 4 * starWidth / 2 + starWidth * i, 126, 0);
				}
			}
		}
	}

	/**
	 * Inserts a new score into the high score list and shifts lower scores
	 * down.
	 * 
	 * @param score The new score to insert.
	 */
	private static void insertHighScore(int score) {
		int j;

		for (int i = 0; i < 5; i++) {
			// The strict comparison means a score equal to an existing entry goes below it. Lower
			// entries shift down one place and the last one drops off. A score no greater than all
			// five entries is not stored.
			if (score > highScores[i]) {
				for (j = 4; j > i; j--) {
					highScores[j] = highScores[j - 1];
					highScoreNames[j] = highScoreNames[j - 1];
				}

				highScores[i] = score;
				highScoreNames[i] = chosenNames[0];
				return;
			}
		}
	}

	/**
	 * Resets the scroll position, centering on the leading actor when requested.
	 */
	private static void resetPosition() {
		if (lastMenuItem != -1) {
			// Coordinates are 8.8 fixed point, so half the screen width is shifted left by 8 to
			// center the leading actor. The result is clamped to 0..screenWidth<<8.
			scrollX = entities[sceneSlots[0]].positions[0][0] - (screenWidth >> 1 << 8);

			if (scrollX < 0) {
				scrollX = 0;
				targetScrollX = 0;
			} else if (scrollX > screenWidth << 8) {
				targetScrollX = scrollX = screenWidth << 8;
			}

			scrollSpeedX = 0;
			lastMenuItem = -1;
		} else {
			scrollX = targetScrollX = screenWidth << 8;
		}

		targetScrollY = 0;
		scrollY = 0;
	}

	/**
	 * Moves the scroll position towards its target without overshooting.
	 */
	private static void stepScroll() {
		if (scrollX != targetScrollX) {
			// Stops one step short of the target rather than overshooting. The XOR of the
			// distances after and before the step is negative only when they differ in sign,
			// meaning the target would be crossed, so the position snaps to it. With speed 0 and a
			// pending gap the position never moves.
			if ((scrollX + scrollSpeedX - targetScrollX ^ scrollX - targetScrollX) >= 0) {
				scrollX += scrollSpeedX;
			} else {
				scrollX = targetScrollX;
			}
		}

		if (scrollY != targetScrollY) {
			// Same sign test as the horizontal axis. The early return only skips the snap; there
			// is nothing after this block.
			if ((scrollY + scrollSpeedY - targetScrollY ^ scrollY - targetScrollY) >= 0) {
				scrollY += scrollSpeedY;
				return;
			}
			scrollY = targetScrollY;
		}
	}

	/**
	 * Renders the two HUD bars with their change arrows and the date line.
	 */
	private static void drawProgressBars(int y, int currentFood, int inc,
			int maxFood, int currentWarehouse, int check, int maxWarehouse)
			throws Exception {

		int[] colors = new int[] { 0xFF0000, 0xFF8040, 0xFFFF00, 0x00FF00 };

		imageBanks[9].drawFrame(GameCanvas.graphics, 79, screenWidth >> 1, y, 0);

		int gradient = 0;
		if (maxFood >= 4) {
			// Four color bands, one per quarter of the maximum. Negative quotients are clamped to
			// red and values above the maximum to green. Below a maximum of 4 the quarter would be
			// 0, so the band stays 0.
			gradient = currentFood / (maxFood >> 2) < 0 ? 0 : currentFood / (maxFood >> 2);
		}
		if (gradient >= colors.length) {
			gradient = colors.length - 1;
		}
		int colorA = colors[gradient];

		// Scales the value to a 23-pixel-wide bar. A maxFood of 0 throws ArithmeticException.
		int actualA = 23 * currentFood / maxFood;
		if (actualA > 23) {
			actualA = 23;
		}

		// Same 23-pixel scaling for the second bar. maxWarehouse must be nonzero.
		int actualB = 23 * currentWarehouse / maxWarehouse;
		if (actualB > 23) {
			actualB = 23;
		}

		// First bar, flashing while it changes
		if (foodFlashTimer - GameCanvas.frameTime > 0
				&& System.currentTimeMillis() % 400L < 200L) {
			GameCanvas.graphics.setColor(0xFFFFFF);
		} else {
			GameCanvas.graphics.setColor(colorA);
		}

		GameCanvas.graphics.fillRect(15, y + 2, actualA, 8);

		if (foodFlashTimer - GameCanvas.frameTime > 0 && inc != 0 && eventSubtype != 9) {
			int arrowSprite;
			if (inc > 0) {
				arrowSprite = 18;
			} else {
				arrowSprite = 19;
			}
			sprites[arrowSprite].setPosition(18, y + 2);
			initActor(sprites[arrowSprite]);
		}

		if (foodFlashTimer > 0) {
			foodFlashTimer -= GameCanvas.frameTime;
		}

		int gradientB = 0;
		if (maxWarehouse >= 4) {
			gradientB = currentWarehouse / (maxWarehouse >> 2) < 0 ? 0
					: currentWarehouse / (maxWarehouse >> 2);
		}
		if (gradientB >= colors.length) {
			gradientB = colors.length - 1;
		}
		int colorB = colors[gradientB];

		// Second bar, flashing while it changes
		if (barFlashTimer - GameCanvas.frameTime > 0
				&& System.currentTimeMillis() % 400L < 200L) {
			GameCanvas.graphics.setColor(0xFFFFFF);
		} else {
			GameCanvas.graphics.setColor(colorB);
		}
		GameCanvas.graphics.fillRect(53, y + 2, actualB, 8);

		if (barFlashTimer - GameCanvas.frameTime > 0 && shownBarValue != currentWarehouse
				&& eventSubtype != 9) {
			int arrowSprite2;
			if (shownBarValue < currentWarehouse) {
				arrowSprite2 = 18;
			} else {
				arrowSprite2 = 19;
			}
			sprites[arrowSprite2].setPosition(56, y + 2);
			initActor(sprites[arrowSprite2]);
		}

		if (barFlashTimer > 0) {
			barFlashTimer -= GameCanvas.frameTime;
		} else if (check == 1) {
			shownBarValue = currentWarehouse;
			if (shownBarValue < 0) {
				shownBarValue = 0;
			}
		}

		int dateColor;
		if (dateFlashTimer > 0 && System.currentTimeMillis() % 400L < 200L) {
			dateColor = 2;
		} else {
			dateColor = 1;
		}

		drawLabel(dateColor, formatDate(loadedRoom == 0 ? 1 : 0), 80, 2 + y, 20);

		if (dateFlashTimer > 0) {
			dateFlashTimer -= GameCanvas.frameTime;
		}

		// The redraw bit for the bars is cleared only once all three flash timers have run out, so
		// they keep redrawing while any flash is active.
		if (dateFlashTimer <= 0 && barFlashTimer <= 0 && foodFlashTimer <= 0) {
			flags &= ~1;
		}

		imageBanks[9].drawFrame(GameCanvas.graphics, 80, 64, y - 1, 0);
	}

	/**
	 * Renders the two-line prompt screen.
	 */
	private static void drawPrompt() throws Exception {
		imageBanks[10].drawFrame(GameCanvas.graphics, 3, screenWidth >> 1, 53, 0);

		drawLabel(1, GameCanvas.getText(82), screenWidth >> 1, 29, 17);

		drawLabel(2, GameCanvas.getText(562), screenWidth >> 1, 57, 17);

		drawLabel(2, GameCanvas.getText(563), screenWidth >> 1, 67, 17);
	}

	/**
	 * Renders the message screen, paging through the current messages.
	 */
	private static void drawEndScreen() throws Exception {
		// Draw sign post graphic
		imageBanks[10].drawFrame(GameCanvas.graphics, 3, screenWidth >> 1, 53, 0);

		if (activeBar == 4) {
			drawLabel(1, "YOU MUST CROSS THE RIVER", (screenWidth >> 1) - 1, 112, 17);

			drawLabel(1, "IN ORDER TO CONTINUE", (screenWidth >> 1) - 1, 120, 17);
		}

		drawLabel(1, GameCanvas.getText(479), screenWidth >> 1, 29, 17);

		if (menuState > 0) {
			drawText();

			// Draw the message, colored by its type
			if (menuCount > 0) {
				int fontType = 0;
				// This compares references, not contents, so a distinct empty string built at
				// runtime still takes the colored path.
				if (statusText != "") {
					if (itemFlags[menuOrder[menuIndex]][0] == 1) {
						fontType = 1;
					} else if (itemFlags[menuOrder[menuIndex]][0] == 2) {
						fontType = 0;
					} else if (itemFlags[menuOrder[menuIndex]][0] == 3) {
						fontType = 2;
					}
				}

				drawLabel(fontType, statusText, screenWidth >> 1, 67, 17);

				// menuCount is already positive here, so this always equals menuCount.
				int tempTotal = menuCount == 0 ? 1 : menuCount;

				drawLabel(0, GameCanvas.getText(481) + " "
						+ (menuIndex + 1) + "/"
						+ tempTotal, screenWidth >> 1, 79, 3);

				if (menuCount > 1) {
					sprites[0].setPosition(100, 79);
					sprites[0].setTransform(0);
					initActor(sprites[0]);

					sprites[0].setPosition(28, 79);
					sprites[0].setTransform(2);
					initActor(sprites[0]);
				}
			}
		}
	}

	/**
	 * Remembers the last level map entry marked as the start (-2).
	 */
	private static void findStartIndex() {
		// Keeps the last matching entry. If no entry is -2, focusIndex keeps its old value.
		for (int i = 0; i < mapPoints.length; i++) {
			if (mapPoints[i][0] == -2) {
				focusIndex = i;
			}
		}
	}

	/**
	 * Returns the sign of a number (1 for zero or positive, -1 for negative).
	 */
	static int sign(int number) {
		return number >= 0 ? 1 : -1;
	}

	/**
	 * Returns the absolute value of a number.
	 */
	private static int abs(int number) {
		return number < 0 ? -number : number;
	}

	/**
	 * Draws the loading screen with progress bar, or the blinking prompt once
	 * loading is past 100.
	 * 
	 * @param curnum
	 *            Current progress percentage.
	 * @param y
	 *            Y-coordinate for the progress bar.
	 */
	private static void drawLoading(int curnum, int y) throws Exception {
		// Clear background
		GameCanvas.graphics.setColor(0x5F3830);
		GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);

		if (curnum > 100) {
			if (System.currentTimeMillis() % 1000L < 500L) {
				drawLabel(1, GameCanvas.getText(modeFlag == 1 ? 25 : 319),
						screenWidth >> 1, y, 17);
			}
		} else {
			// Draw progress bar
			int barWidth = curnum * 100 / 100;
			int barX = screenWidth - 100 >> 1;
			GameCanvas.graphics.setColor(0xFFC763);
			GameCanvas.graphics.fillRect(barX - 1, y - 1, 102, 11);

			GameCanvas.graphics.setColor(0xDA5302);
			GameCanvas.graphics.fillRect(barX, y, 100, 9);

			GameCanvas.graphics.setColor(0xB4CA6B);
			GameCanvas.graphics.fillRect(barX, y, barWidth, 9);

			drawLabel(1, new StringBuffer().append(curnum)
					.append("%").toString(),
					screenWidth >> 1, y, 17);
		}

		// -1 sets every redraw bit, so the next frame redraws all of the HUD.
		flags = -1;
	}

	/**
	 * Clears the current text id.
	 */
	private static void clearSelection() {
		currentTextId = -1;
	}

	/**
	 * Randomly selects distinct names for the party members.
	 */
	private static void pickRandomNames() {
		boolean nameTaken;

		short[] nameIndices = new short[5];
		int j;
		int i;

		for (i = 0; i < nameIndices.length; i++) {

			// This condition is true for every index except 1, so only member 1 draws from
			// nameSetB.
			if (i == 0 || i != 1) {
				balances[i][2] = 0;
			} else {
				balances[i][2] = 1;
			}

			short[] nameList;
			if (balances[i][2] == 0) {
				nameList = nameSetA;
			} else {
				nameList = nameSetB;
			}

			do {
				nameTaken = false;
				// Assumes random(0, n) returns an index below n, since it is used directly to
				// index nameList.
				int randomIndex = GameCanvas.random(0, nameList.length);

				for (j = 0; j < nameIndices.length; j++) {
					// nameIndices starts zeroed, so a list entry equal to 0 counts as already
					// taken. If a list has no entry left that is unused, this loop never ends.
					if (nameList[randomIndex] == nameIndices[j]) {
						nameTaken = true;
						break;
					}
				}

				if (!nameTaken) {
					nameIndices[i] = nameList[randomIndex];
					chosenNames[i] = GameCanvas.getText(nameIndices[i]);
					break;
				}
			} while (true);
		}
	}

	/**
	 * Restores both bar values from the saved ones and deducts a distance-based
	 * amount from stat 12.
	 */
	private static void restoreState() {
		stats[1] = savedBars[0];
		balances[6][0] = savedBars[1];
		// Example: a distance of 250 removes 2; integer division drops the remainder.
		stats[12] -= distance / 100;
	}

	private static void initGrid(int size) {
		int tableSize = 100 + 50 * size;
		frameTable = new int[2][4];
		// Example: size 2 gives a table size of 200, and 200/5 = 40.
		frameTable[0][1] = tableSize / 5;
		frameTable[1][1] = tableSize / 5;
	}

	/**
	 * Starts the closing screen transition.
	 */
	private static void startTransition() {
		actionMode = 4;
		slideCounter = 9;
	}

    // Steps the slide transition: flags 1/4 slide in, then switch to 2/8 to slide out
    private static void updateSlide() {
        if (slideCounter > 0) {
            slideCounter--;
            if ((actionMode & 1) != 0) {
                // Slides in horizontally over 9 steps: counter 9 gives 0, counter 0 gives -360, so
                // each step moves 40 pixels.
                fadeLevel = -(360 - 360 * slideCounter / 9);
                return;
            }
            if ((actionMode & 2) != 0) {
                // Slides out horizontally: counter 9 gives 360, counter 0 gives 0, the same
                // distance as the slide in.
                fadeLevel = 360 * slideCounter / 9;
                return;
            }
            if ((actionMode & 4) != 0) {
                // Slides in vertically over half the screen height; with a height of 320, counter
                // 9 gives 0 and counter 0 gives 160.
                fadeLevel = (screenHeight >> 1) - (screenHeight >> 1) * slideCounter / 9;
                return;
            }
            if ((actionMode & 8) != 0) {
                fadeLevel = (screenHeight >> 1) * slideCounter / 9;
                return;
            }
        } else if (slideCounter == 0) {
            // When an in-phase (1 or 4) ends, the matching out-phase (8 or 2) starts with another
            // 9 steps; when an out-phase ends, the flags are cleared.
            if ((actionMode & 4) != 0 || (actionMode & 1) != 0) {
                if ((actionMode & 4) != 0) {
                    actionMode = 8;
                } else {
                    actionMode = 2;
                }
                slideCounter = 9;
                return;
            }
            // A counter of 0 with any other flags stops the transition; a negative counter leaves
            // the state as it is.
            actionMode = 0;
        }
    }

    private static void fillBackground(int x, int y, int width, int height) {
        GameCanvas.graphics.setColor(0xEBBA58);
        GameCanvas.graphics.fillRect(x, y, width, height);
    }

    private static void drawHealthBar(int x, int y, int filled, int height, int maxWidth, boolean flash) {
        // A negative fill is clamped to 0 so fillRect never gets a negative width.
        int w = filled;
        if (w < 0) {
            w = 0;
        }

        // The colour bands are quarters of maxWidth: below 25% red, below 50% orange, below 75%
        // yellow, and green from there up.
        if (w < (maxWidth >> 2)) {
            GameCanvas.graphics.setColor(0xFF0000);
        } else if (w < (maxWidth >> 1)) {
            GameCanvas.graphics.setColor(0xFF8040);
        } else if (w < (maxWidth >> 1) + (maxWidth >> 2)) {
            GameCanvas.graphics.setColor(0xFFFF00);
        } else {
            GameCanvas.graphics.setColor(0x00FF00);
        }
        GameCanvas.graphics.fillRect(x, y, w, height);

        if (ammo > 0 && flash) {
            // The max divides below, so the stat chosen here must be nonzero whenever ammo is
            // positive and flash is set.
            int max = (choiceSelections[51][1] == 0 ? stats[2] : stats[3]);
            // The extension shows 50 points as a share of the bar; with maxWidth 100 and max 200
            // it is 25 pixels.
            int ext = (maxWidth * 50) / max;
            // The extension blinks with a 2 second period, green for the first second and white
            // for the next.
            int fill = ((System.currentTimeMillis() % 2000) < 1000) ? 0x00FF00 : 0x00FFFFFF;
            // The extension is cut off so bar plus extension never goes past maxWidth.
            if (ext + w > maxWidth) {
                ext = maxWidth - w;
            }
            GameCanvas.graphics.setColor(fill);
            GameCanvas.graphics.fillRect(x + w, y, ext, height);
        }
    }

    // Indexes the action offsets of every script and sizes the per-action state arrays
    private static void loadScripts(byte[] data) {
        int pos = 0;
        int maxActions = 0;

        scriptData = data;
        // Counts are read as signed bytes, so a value above 127 turns negative and the loop below
        // then sees zero scripts or actions.
        scriptCount = data[pos++];
        scriptOffsets = new short[scriptCount][];

        for (int i = 0; i < scriptCount; i++) {
            int actionCount = data[pos++];
            if (actionCount > maxActions) {
                maxActions = actionCount;
            }
            // Only the offset where each action begins is kept; the skipping below just has to
            // land on the next action's first byte.
            scriptOffsets[i] = new short[actionCount];

            for (int j = 0; j < actionCount; j++) {
                scriptOffsets[i][j] = (short) pos;
                byte opcode = data[pos++];
                // The second header byte is skipped here and read later by initScriptState into
                // levelData.
                pos++;
                // Opcode 2 carries a 2-byte entity id and opcode 3 a 1-byte value; initScriptState
                // reads the header the same way.
                if (opcode == 2) {
                    pos += 2;
                } else if (opcode == 3) {
                    pos++;
                }

                // The first 2 bytes of each branch are its duration, which runScriptOp reads with
                // readShort.
                int branchCount = data[pos++];
                for (int k = 0; k < branchCount; k++) {
                    pos += 2;
                    int bytecodeCount = data[pos++] & 0xFF;

                    for (int l = 0; l < bytecodeCount; l++) {
                        int bytecode = data[pos++] & 0xFF;
                        // Operand sizes here have to match what runScriptOp consumes for each
                        // bytecode; if one differs, every later offset is shifted.
                        switch (bytecode) {
                            case 21:
                                pos += 4;
                                break;
                            case 11:
                                pos += 4;
                                break;
                            case 12:
                                pos += 4;
                                break;
                            case 22:
                                pos++;
                                break;
                            case 31:
                                pos += 4;
                                break;
                            case 41:
                                pos += 4;
                                break;
                            case 32:
                                pos++;
                                break;
                            case 42:
                                pos++;
                                break;
                            case 43:
                                pos++;
                                break;
                            case 106:
                                pos++;
                                break;
                            case 44:
                                pos++;
                                break;
                            case 103:
                                pos += 2;
                                break;
                            case 104:
                                pos += 2;
                                break;
                            case 34:
                                pos += 2;
                                pos++;
                                break;
                            case 35:
                                pos += 5;
                                break;
                            case 36:
                                pos += 7;
                                break;
                            case 107:
                                pos++;
                                break;
                            case 37:
                                pos++;
                                break;
                            case 38:
                                pos += 3;
                                break;
                            case 39:
                                pos += 5;
                                break;
                            case 23:
                            case 24:
                                pos++;
                                break;
                            case 101:
                            case 102:
                                pos += 3;
                                break;
                            case 105:
                                pos++;
                                break;
                            // A bytecode with no case is treated as having no operands.
                            case 13:
                                pos += 5;
                        }
                    }
                }
            }
        }

        // The per-action state arrays are sized for the script with the most actions, so any
        // script can reuse them.
        actionKinds = new byte[maxActions];
        levelData = new byte[maxActions];
        actionEntities = new short[maxActions];
        actionValues = new byte[maxActions];
        actionBranchOffsets = new short[maxActions];
        actionCountdowns = new short[maxActions];
        actionBranchesLeft = new byte[maxActions];
        activeMask = 0;
    }

    private static void startScript(int scriptID) {
        runningScript = scriptID;
        // Clearing bit 2 here means updateScripts does not skip the first tick after a start.
        scriptFlags &= ~2;

        for (int i = 0; i < scriptOffsets[runningScript].length; i++) {
            initScriptState(i);
        }

        // Script ids above 31 wrap around in the int shift, so this mask only separates ids 0 to
        // 31.
        activeMask |= 1 << scriptID;
    }

    private static boolean updateScripts() {
        if (runningScript == -1) {
            return true;
        }

        // A set bit 2 skips one whole tick and is cleared, so the next tick runs again.
        if ((scriptFlags & 2) != 0) {
            scriptFlags &= ~2;
            return true;
        }

        // shortestCountdown is reset to a large value so stepScript can lower it to the smallest
        // remaining countdown of this tick.
        shortestCountdown = 65535;
        boolean anyRunning = false;

        for (int i = 0; i < scriptOffsets[runningScript].length; i++) {
            if (stepScript(i)) {
                anyRunning = true;
            }
        }

        // Returns false once no action has branches left; a cleared script (runningScript -1)
        // returns true.
        return anyRunning;
    }

    private static void clearScript() {
        if (runningScript == -1) {
            return;
        }

        // Bit 1 is set only when a script was actually running.
        scriptFlags |= 1;
        runningScript = -1;
    }

    private static void initScriptState(int actionIndex) {
        int offset = scriptOffsets[runningScript][actionIndex];
        actionKinds[actionIndex] = scriptData[offset++];
        levelData[actionIndex] = scriptData[offset++];

        if (actionKinds[actionIndex] == 2) {
            short entityID = GameCanvas.readShort(scriptData, offset);
            offset += 2;
            // Walks the linked entity list from firstEntity; if no entity has the id,
            // actionEntities keeps its earlier value.
            actorIndex = firstEntity;

            while (actorIndex != -1) {
                if (entities[actorIndex].id == entityID) {
                    actionEntities[actionIndex] = (short) entities[actorIndex].index;
                    break;
                }
                actorIndex = entities[actorIndex].next;
            }
        } else {
            actionEntities[actionIndex] = -1;
        }

        if (actionKinds[actionIndex] == 3) {
            actionValues[actionIndex] = scriptData[offset++];
        } else {
            actionValues[actionIndex] = -1;
        }

        actionCountdowns[actionIndex] = 0;
        // This byte is the number of branches left for the action; actionBranchOffsets then points
        // at the first branch.
        actionBranchesLeft[actionIndex] = scriptData[offset++];
        actionBranchOffsets[actionIndex] = (short) offset;
    }

    private static boolean stepScript(int index) {
        // An action with no branches left is finished and does not count as running.
        if (actionBranchesLeft[index] == 0) {
            return false;
        }

        // Reaching 0 finishes the current branch: state 0 applies the next branch's start values
        // and moves the pointer on, then state 1 reads the following branch to set targets and
        // per-tick steps.
        actionCountdowns[index]--;
        if (actionCountdowns[index] <= 0) {
            runScriptOp(index, 0);

            // If that was the last branch, the action stops here without running state 1.
            if (actionBranchesLeft[index] == 0) {
                return false;
            }

            runScriptOp(index, 1);
        }

        if (actionCountdowns[index] < shortestCountdown) {
            shortestCountdown = actionCountdowns[index];
        }

        return true;
    }

    private static void runScriptOp(int index, int state) {
        int pc = actionBranchOffsets[index];
        // Every branch starts with a 2-byte duration and a 1-byte command count; operand sizes
        // must agree with loadScripts.
        short duration = GameCanvas.readShort(scriptData, pc);
        pc += 2;

        if (state == 0) {
            actionCountdowns[index] = duration;
        } else {
            // In state 1, actionCountdowns holds the duration just set by state 0, so the countdown
            // becomes the difference of the two durations; the steps below divide by it, so it
            // must not be 0.
            actionCountdowns[index] = (short) (duration - actionCountdowns[index]);
        }

        int cmdCount = scriptData[pc++] & 0xFF;

        for (int i = 0; i < cmdCount; i++) {
            int cmd = scriptData[pc++] & 0xFF;

            switch (cmd) {
                case 23:
                case 24: {
                    int flags = scriptData[pc++];
                    if (state == 0) {
                        if (cmd == 23) {
                            entities[actionEntities[index]].flags |= flags;
                        } else {
                            entities[actionEntities[index]].flags &= ~flags;
                        }
                    }
                    break;
                }
                case 11:
                case 12: {
                    int x = GameCanvas.readShort(scriptData, pc);
                    pc += 2;
                    int y = GameCanvas.readShort(scriptData, pc);
                    pc += 2;

                    if (cmd == 12) {
                        // Command 12 gives a centre point, so half the screen is subtracted to get
                        // the top-left corner.
                        x -= screenWidth >> 1;
                        y -= screenHeight >> 1;
                    }

                    if (state == 0) {
                        // Positions are kept in 24.8 fixed point; a value of 3 is stored as 768.
                        scrollX = x << 8;
                        scrollY = y << 8;
                    } else {
                        targetScrollX = x << 8;
                        targetScrollY = y << 8;
                        // The per-tick step is the remaining distance divided by the countdown,
                        // for example (2560 - 512) / 8 = 256, which is one whole unit per tick.
                        scrollSpeedX = (targetScrollX - scrollX) / actionCountdowns[index];
                        scrollSpeedY = (targetScrollY - scrollY) / actionCountdowns[index];
                    }
                    break;
                }
                case 22: {
                    int animation = scriptData[pc++];
                    // The operand byte is always read, even in state 1, so pc stays in line with
                    // the byte stream.
                    if (state != 0) {
                        break;
                    }

                    if (loadedRoom == 4 && entities[actionEntities[index]].ownerIndex >= 0
                            && entities[actionEntities[index]].type > 1
                            && balances[entities[actionEntities[index]].type][2] == 1) {
                        // In room 4 some owned entities use the animation two slots further
                        // on.
                        animation += 2;
                    }

                    boolean noFrames = (entities[actionEntities[index]].animator == null
                            || entities[actionEntities[index]].animator.image == null
                            || entities[actionEntities[index]].animator.image.data == null)
                            && entities[actionEntities[index]].canLoadAnimation();

                    if (noFrames) {
                        // The animation is loaded on demand only when there are no frames yet and
                        // the entity allows it.
                        entities[actionEntities[index]].loadAnimation(entities[actionEntities[index]].animationId);
                    }

                    try {
                        int total = entities[actionEntities[index]].animator.image.getFrameCount(animation);
                        int value = entities[actionEntities[index]].animator.image.getFrame(animation, total - 1);

                        // A last frame value of 0 plays the animation once; any other value plays
                        // it in a loop.
                        if (value == 0) {
                            entities[actionEntities[index]].animator.setAnimation(animation, 1);
                        } else {
                            entities[actionEntities[index]].animator.setAnimation(animation, -1);
                        }
                    } catch (Exception ignore) {

                    }
                    break;
                }
                case 21: {
                    short x = GameCanvas.readShort(scriptData, pc);
                    pc += 2;
                    short y = GameCanvas.readShort(scriptData, pc);
                    pc += 2;

                    if (state == 0) {
                        // State 0 places the entity at the point right away, setting both the
                        // current and the target positions.
                        entities[actionEntities[index]].positions[0][0] = entities[actionEntities[index]].positions[2][0] = x << 8;
                        entities[actionEntities[index]].positions[0][1] = entities[actionEntities[index]].positions[2][1] = y << 8;
                    } else {
                        entities[actionEntities[index]].positions[2][0] = x << 8;
                        entities[actionEntities[index]].positions[2][1] = y << 8;
                        // State 1 sets only the target and works out the per-tick velocity over
                        // the remaining countdown, in 24.8 fixed point.
                        entities[actionEntities[index]].velocityX = (entities[actionEntities[index]].positions[2][0]
                                - entities[actionEntities[index]].positions[0][0]) / actionCountdowns[index];
                        entities[actionEntities[index]].velocityY = (entities[actionEntities[index]].positions[2][1]
                                - entities[actionEntities[index]].positions[0][1]) / actionCountdowns[index];
                    }
                    break;
                }
                case 106: {
                    int value = scriptData[pc++];
                    if (state == 0) {
                        if (value == 0) {
                            choiceSelections[activeBar][2] = 0;
                        } else {
                            // A value of -1 sets every bit of the enable mask, enabling every
                            // choice of the active menu.
                            choiceSelections[activeBar][2] = -1;
                        }
                    }
                    break;
                }
                case 107: {
                    int soundId = scriptData[pc++];
                    try {
                        playSound(1, soundId, 1);
                    } catch (Exception ignore) {

                    }
                    break;
                }
                case 101:
                case 102:
                case 103:
                case 104: {
                    short arg = GameCanvas.readShort(scriptData, pc);
                    pc += 2;

                    int type = 0;
                    // Only commands 101 and 102 carry an extra type byte; 103 and 104 have just
                    // the 2-byte argument.
                    if (cmd <= 102) {
                        type = scriptData[pc++];
                    }

                    if (state == 0) {
                        // Maps commands 101 to 104 onto actor events 0 to 3; an argument of 0
                        // sends mode 0, anything else mode 3.
                        notifyActors(cmd - 100 - 1, type, 0, 0,
                                (arg == 0) ? 0 : 3, arg);
                    }
                    break;
                }
                // These commands are only skipped here so pc keeps pace with the same operand
                // sizes used in loadScripts.
                case 32:
                    pc++;
                    break;
                case 31:
                    pc += 4;
                    break;
                case 13:
                    pc += 5;
                    break;
                case 34:
                    pc += 2;
                    pc++;
                    break;
                case 35:
                    pc += 5;
                    break;
                case 38:
                    pc += 3;
                    break;
                case 36:
                    pc += 7;
                    break;
                case 39:
                    pc += 5;
                    break;
                case 37:
                    pc++;
                    break;
                case 42:
                    pc++;
                    break;
                case 43:
                    pc++;
                    break;
                case 44:
                    pc++;
                    break;
                case 41:
                    pc += 4;
                    break;
                case 105:
                    pc++;
            }
        }

        // Only state 0 uses up a branch; state 1 reads ahead and leaves the pointer and branch
        // count alone.
        if (state == 0) {
            actionBranchOffsets[index] = (short) pc;
            actionBranchesLeft[index]--;
        }
    }

    private static void openChoiceMenu(int menuID, int x, int y) {
        setChoiceMenu(menuID, x, y, true, font.lineHeight
                + font.lineSpacing + 1, 3);
    }

    private static void setChoiceMenu(int menuID, int x, int y, boolean flag,
                                      int height, int direction) {
        // The menu is rebuilt only when its id or position changes, so the cursor stays put while
        // the same menu is redrawn.
        if (menuID != activeMenu || menuX != x || menuY != y) {
            activeMenu = menuID;
            menuX = x;
            menuY = y;
            barY = 0;
            rowHeight = height;
            // Entries are stored as [count, selected index, enable bitmask, option flags].
            enabledRowCount = choiceSelections[activeMenu][0];

            if (flag) {
                // enabledRowCount ends up as the number of enabled entries, and a disabled
                // selection is moved onto an enabled entry.
                for (int i = 0; i < choiceSelections[activeMenu][0]; i++) {
                    if ((choiceSelections[activeMenu][2] & 1 << i) == 0) {
                        enabledRowCount--;
                    } else if ((choiceSelections[activeMenu][2]
                            & 1 << choiceSelections[activeMenu][1]) == 0) {
                        choiceSelections[activeMenu][1] = (byte) i;
                    }
                }
            }

            previousChoice = choiceSelections[activeMenu][1];
            menuAnchor = direction;
            applyMenuOffset();
            menuFlags = 0;
        }
    }

    private static void applyMenuOffset() {
        if ((menuAnchor & 2) != 0) {
            // Direction bit 2 centres the list vertically on y; bit 32 puts its bottom at y.
            menuY -= enabledRowCount * rowHeight / 2;
        } else if ((menuAnchor & 32) != 0) {
            menuY -= enabledRowCount * rowHeight;
        }
    }

    private static boolean moveChoice(int menuID) {
        if (GameCanvas.fullRedraw) {
            // Forced defaults set a fixed selection in these four menus before any input is read.
            if (menuID == 49 || menuID == 11) {
                choiceSelections[menuID][1] = 1;
            } else if (menuID == 45 || menuID == 29) {
                choiceSelections[menuID][1] = 0;
            }
        }

        if (activeMenu == 11 && curScreen == 3 && !isSpecialLevel()) {
            if ((choiceSelections[11][3] & 1) == 0) {
                choiceSelections[11][3] |= 1;
            }
        } else {
            choiceSelections[11][3] &= ~1;
        }

        int offset = 0;

        // A menu with no enabled entries takes no input, which also stops the search loop below
        // from spinning forever.
        if ((choiceSelections[menuID][2] & (1 << choiceSelections[menuID][0]) - 1) == 0) {
            return false;
        }

        // Option bit 1 marks a horizontal menu: left and right move the cursor, otherwise up and
        // down do.
        if ((choiceSelections[menuID][3] & 1) == 0 && (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(14))
                || (choiceSelections[menuID][3] & 1) != 0 && (GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(12))) {
            offset = 1;
        } else if ((choiceSelections[menuID][3] & 1) == 0 && (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(8))
                || (choiceSelections[menuID][3] & 1) != 0
                && (GameCanvas.isKeyPressed(3) || GameCanvas.isKeyPressed(10))) {
            offset = -1;
        }

        // Flag bit 2 reverses the direction of travel.
        if ((menuFlags & 2) != 0) {
            offset *= -1;
        }

        if (offset != 0) {
            previousChoice = choiceSelections[menuID][1];
            int cur = previousChoice;

            do {
                // Adding the count before the modulo keeps the index non-negative when stepping
                // back from 0; disabled entries are skipped.
                cur = (cur + offset + choiceSelections[menuID][0])
                        % choiceSelections[menuID][0];
            } while ((choiceSelections[menuID][2] & 1 << cur) == 0);

            // Option bit 2 turns off wrap-around: a move that wraps past either end, or finds no
            // other enabled entry, is refused and the selection stays where it was.
            if ((choiceSelections[menuID][3] & 2) != 0
                    && (cur == previousChoice || (cur - previousChoice)
                    / abs(cur - previousChoice) != offset)) {
                return false;
            }

            choiceSelections[menuID][1] = (byte) cur;
            return true;
        }

        return false;
    }

    private static void drawChoices(int offsetX, int offsetY, int colorIndex)
            throws Exception {
        if (isSpecialLevel() || activeMenu == 11 || curScreen != 3 || activeMenu == 49) {
            int y = menuY;
            int x = 32;

            for (int i = 0; i < choiceSelections[activeMenu][0]; i++) {
                // barY adds extra spacing that grows by a third for each row.
                int lineSpacing = barY + barY * i / 3;
                int color;

                if ((choiceSelections[activeMenu][2] & 1 << i) != 0) {
                    color = colorIndex;
                } else {
                    color = 1 - colorIndex;
                }

                if ((menuFlags & 1) == 0 && i == choiceSelections[activeMenu][1]
                        && GameCanvas.tickCount % 8 > 3) {
                    color = 1 - colorIndex;
                }

                if (actionTable[activeMenu][i] == 34 && color == colorIndex) {
                    color = 2;
                }

                // Disabled entries take no space while the menu hides disabled rows, meaning fewer
                // enabled entries than its count.
                if ((choiceSelections[activeMenu][2] & 1 << i) == 0
                        && ((choiceSelections[activeMenu][2] & 1 << i) != 0
                        || enabledRowCount != choiceSelections[activeMenu][0])) {
                    y -= rowHeight;
                } else {
                    String text;

                    if ((menuFlags & 1) != 0) {
                        if (i != choiceSelections[activeMenu][1]
                                || menuState != 2) {
                            text = chosenNames[i];
                        } else {
                            text = playerName;
                        }
                    } else {
                        text = GameCanvas.getText(
                                actionTable[activeMenu][i] & 255);
                    }

                    if (text != null) {
                        if ((activeMenu == 1 || activeMenu == 29 && curScreen == 12
                                || activeMenu == 45)
                                && (actionTable[activeMenu][i] == 16
                                || actionTable[activeMenu][i] == 120
                                || actionTable[activeMenu][i] == 17
                                || actionTable[activeMenu][i] == 121)) {
                            // Toggle entries show their current on or off state after the label.
                            text += ": ";
                            if (activeMenu == 1) {
                                if (actionTable[activeMenu][i] == 16) {
                                    text += soundEnabled ? GameCanvas.getText(6) : GameCanvas.getText(7);
                                } else {
                                    text += debugMode ? GameCanvas.getText(6) : GameCanvas.getText(7);
                                }
                            } else if (activeMenu == 29 || activeMenu == 45) {
                                if (actionTable[activeMenu][i] == 120) {
                                    text += soundEnabled ? GameCanvas.getText(94)
                                            : GameCanvas.getText(95);
                                } else {
                                    text += debugMode ? GameCanvas.getText(94)
                                            : GameCanvas.getText(95);
                                }
                            }
                        }

                        if (activeMenu == 11 && curScreen == 3
                                && !isSpecialLevel()) {
                            drawLabel(color, text, x, menuY, 3);
                            x += 64;
                        } else {
                            drawLabel(color, text, menuX + offsetX, y + offsetY
                                    + lineSpacing, 3);
                        }

                        if (i == choiceSelections[activeMenu][1]
                                && (battleType == 3 || battleType == 6
                                || battleType == 25
                                || battleType == 14 && (curScreen == 12
                                || curScreen == 13))) {
                            int spacing = (ImageBank.lastWidth() >> 1)
                                    + (imageBanks[9].frameWidth(114) >> 1) + 6;
                            sprites[20].setPosition(menuX + offsetX - spacing,
                                    y + offsetY + lineSpacing);
                            sprites[21].setPosition(menuX + offsetX + spacing - 1,
                                    y + offsetY + lineSpacing);

                            if (activeMenu != 29) {
                                initActor(sprites[20]);
                                initActor(sprites[21]);
                            }
                        }

                        if (active && activeMenu == 0
                                && actionTable[activeMenu][i] == 34
                                && GameCanvas.tickCount % 10 > 3) {
                            int spacing = (ImageBank.lastWidth() >> 1) + 3;
                            imageBanks[9].drawFrame(GameCanvas.graphics, 'q', menuX + offsetX + spacing - 1,
                                    y + offsetY + lineSpacing, 0);
                        }
                    }
                }

                if (i == choiceSelections[activeMenu][1]) {
                    cursorX2 = menuX;
                    cursorY2 = y + lineSpacing;
                }

                y += rowHeight;
            }
        } else {
            drawSelectionRows(-1, 51, 0, cursorX2, menuY, measureText());
        }
    }

    private static boolean isSpecialLevel() {
        return battleType >= 20 && battleType <= 24;
    }

    /**
     * Works out the scrolled window [firstVisible, endIndex) of visibleRows rows so that it holds
     * the selection and leaves out hidden disabled rows.
     */
    private static void computeVisibleRange() {
        int startIndex = 0;
        int count = 0;
        int endIndexVal;

        // Once the selection is past the first page, the window ends just after the selected row.
        if (choiceSelections[activeMenu][1] >= visibleRows) {
            startIndex = choiceSelections[activeMenu][1] - visibleRows + 1;
            endIndexVal = choiceSelections[activeMenu][1] + 1;
        } else {
            endIndexVal = visibleRows;
        }

        if ((choiceSelections[activeMenu][2] & 1 << startIndex) == 0
                && ((choiceSelections[activeMenu][2] & 1 << startIndex) != 0
                || enabledRowCount != choiceSelections[activeMenu][0])
                && startIndex == 0) {
            startIndex++;
            endIndexVal++;

            for (int i = startIndex + 1; i < endIndexVal; i++) {
                if ((choiceSelections[activeMenu][2] & 1 << i) == 0
                        && ((choiceSelections[activeMenu][2] & 1 << i) != 0
                        || enabledRowCount != choiceSelections[activeMenu][0])) {
                    endIndexVal++;
                }
            }
        } else {
            if ((choiceSelections[activeMenu][2] & 1 << startIndex) == 0
                    && ((choiceSelections[activeMenu][2] & 1 << startIndex) != 0
                    || enabledRowCount != choiceSelections[activeMenu][0])
                    && startIndex != 0) {
                for (int i = startIndex; i < endIndexVal; i++) {
                    if ((choiceSelections[activeMenu][2] & 1 << i) == 0
                            && ((choiceSelections[activeMenu][2] & 1 << i) != 0
                            || enabledRowCount != choiceSelections[activeMenu][0])) {
                        startIndex--;
                    }
                }
            } else {
                for (int i = startIndex + 1; i < endIndexVal; i++) {
                    if ((choiceSelections[activeMenu][2] & 1 << i) == 0
                            && ((choiceSelections[activeMenu][2] & 1 << i) != 0
                            || enabledRowCount != choiceSelections[activeMenu][0])) {
                        startIndex--;
                        if ((choiceSelections[activeMenu][2] & 1 << startIndex) == 0
                                && ((choiceSelections[activeMenu][2] & 1 << startIndex) != 0
                                || enabledRowCount != choiceSelections[activeMenu][0])
                                && endIndexVal == choiceSelections[activeMenu][0]) {
                            startIndex--;
                        }
                        if (startIndex < 0) {
                            startIndex++;
                            endIndexVal++;
                        }
                    }
                }
            }
            if ((choiceSelections[activeMenu][2] & 1 << startIndex) == 0
                    && ((choiceSelections[activeMenu][2] & 1 << startIndex) != 0
                    || enabledRowCount != choiceSelections[activeMenu][0])
                    && startIndex == 0) {
                startIndex++;
                endIndexVal++;
            }
        }

        // The start is clamped to 0, with the end moved down one to keep the window size.
        if (startIndex < 0) {
            startIndex = 0;
            endIndexVal++;
        }

        // The end never goes past the number of entries.
        if (endIndexVal > choiceSelections[activeMenu][0]) {
            endIndexVal = choiceSelections[activeMenu][0];
        }

        firstVisible = startIndex;
        endIndex = endIndexVal;
    }

    // Selection drawing.
    private static void drawMoveList(int x, int y, int side, int topY, int pad, boolean scrolling, int baseY) throws Exception {
        int start;
        int end;
        if (!scrolling) {
            start = 0;
            end = choiceSelections[activeMenu][0];
        } else {
            computeVisibleRange();
            start = firstVisible;
            end = endIndex;
        }
        int rowY = menuY;
        for (int row = start; row < end; ++row) {
            // The spacing grows by a third of barY per row. For example, with barY 9, row 4 is
            // offset by 9 + 9*4/3 = 21.
            int rowOffset = barY + barY * row / 3;
            // An enabled row (bit set in the mask) uses colour side. A disabled row uses the other
            // colour, 1 - side.
            int color = (choiceSelections[activeMenu][2] & 1 << row) != 0 ? side : 1 - side;
            // The selected row blinks: it takes the other colour for ticks 4 to 7 of every 8,
            // unless bit 0 of menuFlags is set.
            if ((menuFlags & 1) == 0 && row == choiceSelections[activeMenu][1] && GameCanvas.tickCount % 8 > 3) {
                color = 1 - side;
            }
            if (actionTable[activeMenu][row] == 34 && curScreen == 0) {
                color = 2;
            }
            // Rows that are neither enabled nor allowed through by enabledRowCount matching the row
            // count get no label. rowY is pulled back here so the unconditional step below leaves
            // it unchanged, and the remaining rows close up.
            if ((choiceSelections[activeMenu][2] & 1 << row) == 0 && ((choiceSelections[activeMenu][2] & 1 << row) != 0 || enabledRowCount != choiceSelections[activeMenu][0])) {
                rowY -= rowHeight;
            } else {
                String label = null;
                // When bit 0 of menuFlags is set, rows show names instead of text ids. While
                // menuState is 2 the selected row shows the name being edited.
                if ((menuFlags & 1) != 0) {
                    if (row == choiceSelections[activeMenu][1] && menuState == 2) {
                        label = playerName;
                    } else {
                        label = chosenNames[row];
                    }
                } else {
                    label = GameCanvas.getText(actionTable[activeMenu][row] & 255);
                }
                if (label != null) {
                    // Toggle entries get ": on/off" appended. Slot 1 and slot 29 read their on/off
                    // words from different text ids, but both reflect the same soundEnabled and
                    // debugMode flags.
                    if ((activeMenu == 1 || (activeMenu == 29 && curScreen == 12)) && (actionTable[activeMenu][row] == 16 || actionTable[activeMenu][row] == 120 || actionTable[activeMenu][row] == 17 || actionTable[activeMenu][row] == 121)) {
                        label = new StringBuffer().append(label).append(": ").toString();
                        if (activeMenu == 1) {
                            if (actionTable[activeMenu][row] == 16) {
                                label = new StringBuffer().append(label).append(soundEnabled ? GameCanvas.getText(6) : GameCanvas.getText(7)).toString();
                            } else {
                                label = new StringBuffer().append(label).append(debugMode ? GameCanvas.getText(6) : GameCanvas.getText(7)).toString();
                            }
                        } else if (activeMenu == 29) {
                            if (actionTable[activeMenu][row] == 120) {
                                label = new StringBuffer().append(label).append(soundEnabled ? GameCanvas.getText(94) : GameCanvas.getText(95)).toString();
                            } else {
                                label = new StringBuffer().append(label).append(debugMode ? GameCanvas.getText(94) : GameCanvas.getText(95)).toString();
                            }
                        }
                    }
                    if (!scrolling) {
                        if (row == choiceSelections[activeMenu][1]) {
                            drawLabel(color, label, menuX + x, baseY, 3);
                        }
                    } else {
                        drawLabel(color, label, menuX + x, rowY + y + rowOffset, 3);
                    }
                    if (row == choiceSelections[activeMenu][1] && (battleType == 3 || battleType == 6 || battleType == 25 || (battleType == 14 && (curScreen == 12 || curScreen == 13)))) {
                        // The arrow sprites sit on either side of the label. The distance is half
                        // the last drawn label's width plus half of frame 114's width, plus 6
                        // pixels of gap.
                        int offset = (ImageBank.lastWidth() >> 1) + (imageBanks[9].frameWidth(114) >> 1) + 6;
                        sprites[20].setPosition(menuX + x - offset, rowY + y + rowOffset);
                        sprites[21].setPosition(menuX + x + (offset - 1), rowY + y + rowOffset);
                        if (battleType == 6 && curScreen == 0) {
                            sprites[22].setPosition(64, 79);
                            sprites[23].setPosition(64, 137);
                            initActor(sprites[22]);
                            initActor(sprites[23]);
                        }
                        initActor(sprites[20]);
                        // In slot 0, the right arrow is hidden for action 34 while active is set,
                        // because that row draws its own blinking marker below.
                        if (activeMenu != 0 || actionTable[activeMenu][row] != 34 || !active) {
                            initActor(sprites[21]);
                        }
                    }
                    int shift;
                    // When the selected action is 34, the marker is pushed 9 pixels to the right.
                    if (actionTable[activeMenu][choiceSelections[activeMenu][1]] == 34) {
                        shift = 9;
                    } else {
                        shift = 0;
                    }
                    if (active && activeMenu == 0 && actionTable[activeMenu][row] == 34 && GameCanvas.tickCount % 10 > 3 && (activeMenu == 0 && actionTable[activeMenu][row] == 34) && GameCanvas.tickCount % 10 > 3) {
                        // The marker shows during ticks 4 to 9 of every 10, which makes it blink.
                        int center = (ImageBank.lastWidth() >> 1) + 3;
                        imageBanks[9].drawFrame(GameCanvas.graphics, 113, menuX + x + center - 1 + shift, rowY + y + rowOffset, 0);
                    }
                }
            }
            if (row == choiceSelections[activeMenu][1]) {
                cursorX2 = menuX;
                cursorY2 = rowY + rowOffset;
            }
            rowY += rowHeight;
        }
    }

    /**
     * Draws the horizontal icon bar for activeBar, centred on the screen. When animPhase is
     * non-zero, icons on the same side as the selection nudge by the barNudges table during the
     * hop animation.
     */
    private static void drawIconBar(int y) {
        int cellWidth = imageBanks[9].frameWidth(39);
        int arrowWidth = imageBanks[9].frameWidth(38);
        // Total width is (count-1) cells plus one wider selected cell, and the bar is started half
        // of that left of centre. The last term adds back count-1 pixels. For example, with 3
        // icons, cell 20 and arrow 24: the width is 64, so startX = screenWidth/2 - 32 + 2.
        int startX = (screenWidth >> 1) - ((cellWidth * (choiceSelections[activeBar][0] - 1) + arrowWidth) >> 1) - (choiceSelections[activeBar][0] - 1) * -1;
        for (int i = 0; i < choiceSelections[activeBar][0]; ++i) {
            int slot = i;
            // A layoutDirection of -1 reverses the drawing order. The icons are then also drawn
            // with transform 1 below.
            if (layoutDirection == -1) {
                slot = choiceSelections[activeBar][0] - i - 1;
            }
            int offsetIndex = -1;
            // Only icons lying on the same side of the selection as previousChoice are displaced.
            // The distance from the selection, 0 to 2, picks the row of barNudges used.
            if (animPhase != 0 && sign(choiceSelections[activeBar][1] - previousChoice) == sign(choiceSelections[activeBar][1] - slot)) {
                offsetIndex = abs(choiceSelections[activeBar][1] - slot);
            }
            int frame;
            int spriteIdx;
            int overlay = -1;
            if (slot == choiceSelections[activeBar][1]) {
                // The selected icon uses the sprite 7 frames further on, which is its highlighted
                // variant.
                spriteIdx = actionTable[activeBar][slot] + 7;
                // Frames 35 and 28 alternate with 46 and 42 every 700 ms, giving a 1.4 s blink
                // cycle.
                if (spriteIdx == 35 && System.currentTimeMillis() % 1400L < 700L) {
                    frame = 46;
                } else {
                    frame = 38;
                }
                // Disabled entries get an overlay frame, 90 when selected and 89 when not. Battle
                // type 7 never draws overlays.
                if ((choiceSelections[activeBar][2] & 1 << slot) == 0) {
                    overlay = 90;
                }
            } else {
                spriteIdx = actionTable[activeBar][slot];
                if (spriteIdx == 28 && System.currentTimeMillis() % 1400L < 700L) {
                    frame = 42;
                } else {
                    frame = 39;
                }
                if ((choiceSelections[activeBar][2] & 1 << slot) == 0 && battleType != 7) {
                    overlay = 89;
                }
            }
            int dx;
            int dy;
            int sgn;
            dx = dy = 0;
            if (offsetIndex >= 0 && offsetIndex <= 2) {
                sgn = sign(choiceSelections[activeBar][1] - slot);
                // Each barNudges row stores x,y pairs per animation phase. Phase p reads columns
                // 2(p-1) and 2(p-1)+1, so phase 1 reads columns 0 and 1.
                dx = sgn * barNudges[offsetIndex][animPhase - 1 << 1];
                dy = sgn * barNudges[offsetIndex][(animPhase - 1 << 1) + 1];
            }
            // Each icon is centred half its frame width past the running x. The next start is
            // advanced by the same half width again in the last line of the loop.
            int baseX = startX + (imageBanks[9].frameWidth(frame) - 1 >> 1);
            int iconX = baseX + dx;
            int textX = iconX;
            imageBanks[9].drawFrame(GameCanvas.graphics, frame - (slot == choiceSelections[activeBar][1] ? animPhase : 0), iconX, y, 0);
            imageBanks[9].drawFrame(GameCanvas.graphics, spriteIdx, textX, y, layoutDirection != -1 ? 0 : 1);
            if (battleType != 7 && overlay != -1) {
                imageBanks[9].drawFrame(GameCanvas.graphics, overlay, baseX + dx, y, layoutDirection != -1 ? 0 : 1);
            }
            if (slot == choiceSelections[activeBar][1]) {
                cursorX2 = baseX + dx;
            }
            startX = baseX + (imageBanks[9].frameWidth(frame) - 1 >> 1);
        }
        sprites[0].setPosition(cursorX2, y);
        // Side arrows are only shown on screens 1 and 2 when the selection is enabled. The right
        // arrow needs an enabled neighbour to the right, and the left arrow needs one to the left.
        if ((choiceSelections[activeBar][2] & 1 << choiceSelections[activeBar][1]) != 0 && (curScreen == 1 || curScreen == 2)) {
            if (choiceSelections[activeBar][1] != choiceSelections[activeBar][0] - 1 && (choiceSelections[activeBar][2] & 1 << choiceSelections[activeBar][1] + 1) != 0 && curScreen != 12 && curScreen != 13 && sprites[0].animation != -1) {
                sprites[0].setTransform(0);
                initActor(sprites[0]);
            }
            if (choiceSelections[activeBar][1] != 0 && (choiceSelections[activeBar][2] & 1 << choiceSelections[activeBar][1] - 1) != 0 && curScreen != 12 && curScreen != 13 && sprites[0].animation != -1) {
                sprites[0].setTransform(2);
                sprites[0].draw();
            }
            if (curScreen == 1 && activeBar == activeMenu && (choiceSelections[activeBar][2] & 1 << choiceSelections[activeBar][1]) != 0 && (actionTable[activeMenu][choiceSelections[activeMenu][1]] == 23 || actionTable[activeMenu][choiceSelections[activeMenu][1]] == 27 || actionTable[activeMenu][choiceSelections[activeMenu][1]] == 22 || (activeMenu == 5 && actionTable[activeMenu][choiceSelections[activeMenu][1]] == 24))) {
                sprites[1].setPosition(cursorX2, y - (arrowWidth >> 1));
                sprites[1].setTransform(0);
                initActor(sprites[1]);
            }
        }
    }

    /**
     * Returns the widest label among enabled rows of the current slot. It returns 0 when no row is
     * enabled.
     */
    private static int measureText() {
        int maxWidth = 0;
        for (int i = 0; i < choiceSelections[activeMenu][0]; ++i) {
            if ((choiceSelections[activeMenu][2] & 1 << i) != 0) {
                font.measure(GameCanvas.getText(actionTable[activeMenu][i] & 255));
                if (maxWidth < ImageBank.measuredWidth) {
                    maxWidth = ImageBank.measuredWidth;
                }
            }
        }
        return maxWidth;
    }

    /**
     * Draws a bar made of a cap, repeated middle segments and a mirrored cap (transform 1),
     * centred on centerX. The segment count rounds up, so the bar is never shorter than height.
     * For example, with height 50 and segment 8, 7 segments are drawn.
     */
    private static void drawColumn(int frame, int height, int centerX, int y) {
        int capHeight = imageBanks[9].frameWidth(frame);
        int segHeight = imageBanks[9].frameWidth(frame + 1);
        int segments = height / segHeight + 1;
        int startY = centerX - (2 * capHeight + segments * segHeight) / 2;
        imageBanks[9].drawFrame(GameCanvas.graphics, frame, startY, y, 0);
        int yPos = startY + capHeight;
        for (int k = 0; k < segments; ++k) {
            imageBanks[9].drawFrame(GameCanvas.graphics, frame + 1, yPos, y, 0);
            yPos += segHeight;
        }
        imageBanks[9].drawFrame(GameCanvas.graphics, frame, yPos + capHeight, y, 1);
    }

    private static void drawRows(int frameA, int frameB, int start, int x, int y, int height) {
        // rowY starts start rows above y, so that passing start = 4 reserves room for header rows.
        int rowY = y - start * rowHeight;
        // On screen 3 with slot 11, and sound not muted, the entries are laid out horizontally, 64
        // pixels apart starting at x 32. Otherwise they are stacked vertically.
        if (!isSpecialLevel() && activeMenu == 11 && curScreen == 3) {
            int posX = 32;
            for (int j = 0; j < choiceSelections[activeMenu][0] + start; ++j) {
                if ((choiceSelections[activeMenu][2] & 1 << j + start) != 0 || ((choiceSelections[activeMenu][2] & 1 << j + start) == 0 && enabledRowCount == choiceSelections[activeMenu][0])) {
                    if (frameA != -1) {
                        drawColumn(frameA, height, posX, y);
                    }
                    if (frameB != -1 && j + start == choiceSelections[activeMenu][1]) {
                        drawColumn(frameB, height, posX, y);
                    }
                    posX += 64;
                }
            }
        } else if (curScreen != 3 || activeMenu == 49 || isSpecialLevel()) {
            for (int j = 0; j < choiceSelections[activeMenu][0] + start; ++j) {
                if ((choiceSelections[activeMenu][2] & 1 << j + start) != 0 || ((choiceSelections[activeMenu][2] & 1 << j + start) == 0 && enabledRowCount == choiceSelections[activeMenu][0])) {
                    // Uses the same spacing formula as drawMoveList, so the bars line up under the
                    // labels.
                    int rowOff = barY + barY * j / 3;
                    if (frameA != -1) {
                        drawColumn(frameA, height, x, rowY + rowOff);
                    }
                    if (frameB != -1 && j + start == choiceSelections[activeMenu][1]) {
                        drawColumn(frameB, height, x, rowY + rowOff);
                    }
                    rowY += rowHeight;
                }
            }
        }
    }

    private static void drawStatusPanel() throws Exception {
        // Slots 42 and 46 draw only the selected row, at the fixed y of 135. Every other slot
        // draws the full list.
        if (activeMenu != 42 && activeMenu != 46) {
            menuY -= 0;
            drawRows(49, 51, 0, cursorX2, menuY, measureText());
            drawChoices(cursorX2 - menuX, 0, 1);
            menuY += 0;
            // The extra cursor sprite only appears when enabledRowCount is greater than 1.
            if (enabledRowCount > 1) {
                sprites[2].setPosition(menuX, cursorY2);
                initActor(sprites[2]);
            }
        } else {
            drawSelectionRows(-1, 51, 0, cursorX2, 135, measureText());
        }
    }

    private static void drawSelectionRows(int frameA, int frameB, int start, int x, int y, int height) throws Exception {
        computeVisibleRange();
        for (int i = firstVisible; i < endIndex + start; ++i) {
            if ((choiceSelections[activeMenu][2] & 1 << i + start) != 0 || ((choiceSelections[activeMenu][2] & 1 << i + start) == 0 && enabledRowCount == choiceSelections[activeMenu][0])) {
                if (frameA != -1) {
                    drawColumn(frameA, height, x, y);
                }
                if (frameB != -1 && i + start == choiceSelections[activeMenu][1]) {
                    drawColumn(frameB, height, x, y);
                }
            }
        }
        drawMoveList(cursorX2 - menuX, 0, 1, 0, 0, false, y);
        if (enabledRowCount > 1) {
            sprites[2].setPosition(menuX, y);
            initActor(sprites[2]);
        }
    }

    private static void drawMessageCursor(int x, int y, boolean animated) throws Exception {
        // flags is forced to -1 here, so the test on bits 0 and 1 below passes.
        flags = -1;
        if ((flags & 1) != 0 || (flags & 2) != 0) {
            menuY -= 0;
            drawRows(49, 51, 0, cursorX2, menuY, measureText());
            drawChoices(x, y, 1);
            menuY += 0;
            if (animated) {
                int count = 0;
                for (int k = 0; k < 5; ++k) {
                    // choices[29] marks which of the 5 kinds are present. The word at 30 +
                    // selected index holds two bits per kind, at 2k and 2k+1. Only kinds with at
                    // least one of those bits set are counted.
                    if ((choices[29] & 1 << k) != 0 && ((choices[30 + choiceSelections[activeMenu][1]] & 1 << 2 * k) != 0 || (choices[30 + choiceSelections[activeMenu][1]] & 1 << 2 * k + 1) != 0)) {
                        ++count;
                    }
                }
                if (count != 0) {
                    imageBanks[9].drawFrame(GameCanvas.graphics, 66, screenWidth >> 1, 150, 0);
                    int cellW = imageBanks[9].frameWidth(55);
                    // The icon row is centred: the first icon starts half a cell left of centre
                    // for each icon beyond the first.
                    int colX = (screenWidth >> 1) - (cellW >> 1) * (count - 1);
                    for (int j = 0; j < 5; ++j) {
                        if ((choices[29] & 1 << j) != 0) {
                            int kind = -1;
                            // kind becomes 0 for the low bit only, 1 for the high bit only and 2
                            // for both. It picks frames 55–57 and 58–60, with frame 61 + j drawn
                            // between them.
                            if ((choices[30 + choiceSelections[activeMenu][1]] & 1 << 2 * j) != 0) {
                                ++kind;
                            }
                            if ((choices[30 + choiceSelections[activeMenu][1]] & 1 << 2 * j + 1) != 0) {
                                kind += 2;
                            }
                            if (kind >= 0) {
                                imageBanks[9].drawFrame(GameCanvas.graphics, 55 + kind, colX, 152, 0);
                                imageBanks[9].drawFrame(GameCanvas.graphics, 61 + j, colX, 152, 0);
                                imageBanks[9].drawFrame(GameCanvas.graphics, 58 + kind, colX, 152, 0);
                                colX += cellW;
                            }
                        }
                    }
                }
            }
            if ((activeMenu == 11 || curScreen != 3 || activeMenu == 49) && (activeMenu != 11 || curScreen != 3)) {
                sprites[2].setPosition(menuX + x, cursorY2 + y);
                initActor(sprites[2]);
            }
        }
    }

    /**
     * Sizes the title box to fit the widest of the menu labels and the title. On screen 12 it also
     * fits a sample "label : on" string plus the arrow frame width.
     */
    private static void drawTitle() throws Exception {
        int titleId;
        int extra = 0;
        if (activeMenu == 11) {
            titleId = 293;
        } else {
            titleId = 292;
        }
        int maxWidth = measureText();
        font.measure(GameCanvas.getText(titleId));
        if (ImageBank.measuredWidth > maxWidth) {
            maxWidth = ImageBank.measuredWidth;
        }
        if (curScreen == 12) {
            font.measure(new StringBuffer().append(GameCanvas.getText(120)).append(" : ").append(GameCanvas.getText(94)).toString());
            if (ImageBank.measuredWidth > maxWidth) {
                maxWidth = ImageBank.measuredWidth;
            }
            maxWidth += (imageBanks[9].frameWidth(114) << 1) / 2;
        }
        menuY = 70;
        drawRows(74, -1, 4, menuX, menuY, maxWidth);
        // The title sits two row heights plus 9 pixels above the box top.
        drawLabel(1, GameCanvas.getText(titleId), screenWidth >> 1, menuY - 2 * rowHeight - 9, 3);
        drawChoices(0, -10, 1);
    }

    /**
     * Writes the 932-byte "OT" record with a fixed layout, which loadData must read at the same
     * offsets. Single bytes hold storyPoint at 3, visitHistory length at 4 and its entries from 5,
     * historyCount at 41, activeEvent at 42 and ammo at 43. Byte values wrap outside -128..127.
     */
    private static void saveData() {
        int i;
        byte[] data = new byte[932];
        data[3] = (byte)storyPoint;
        data[41] = (byte)historyCount;
        if (visitHistory != null) {
            data[4] = (byte)visitHistory.length;
            i = 0;
            while (i < visitHistory.length) {
                data[5 + i] = (byte)visitHistory[i];
                ++i;
            }
        }
        data[42] = (byte)activeEvent;
        data[43] = (byte)ammo;
        i = 0;
        // Five names, 10 bytes each from 44: a length byte and up to 9 name bytes, ending at 93.
        // Missing names become "TOM" and are kept.
        while (i < 5) {
            if (chosenNames[i] == null) {
                chosenNames[i] = "TOM";
            }
            byte[] nameBytes = chosenNames[i].getBytes();
            try {
                data[44 + 10 * i] = (byte)chosenNames[i].length();
                GameCanvas.putBytes(data, 44 + 10 * i + 1, nameBytes);
            }
            catch (Exception exception) {
                // empty catch block
            }
            ++i;
        }
        i = 0;
        // From 94 the record holds 9 slotChances, then 9 slotDelays ints from 130, 13 shorts of
        // choices from 166, and 21 stats ints from 192 through 275.
        while (i < 9) {
            writeInt(data, 94 + i * 4, slotChances[i]);
            writeInt(data, 130 + i * 4, slotDelays[i]);
            ++i;
        }
        i = 0;
        while (i < 13) {
            GameCanvas.putShort(data, 166 + i * 2, (short)choices[i]);
            ++i;
        }
        i = 0;
        while (i < 21) {
            writeInt(data, 192 + i * 4, stats[i]);
            ++i;
        }
        // From 276 come 9 balance rows of 3 ints (108 bytes), 15 itemFlags shorts from 384, and 3
        // cost ints from 414 through 425.
        int j = 8;
        while (j <= 16) {
            i = 0;
            while (i < 3) {
                writeInt(data, 276 + (j - 8) * 3 * 4 + i * 4, balances[j - 8][i]);
                ++i;
            }
            ++j;
        }
        j = 0;
        while (j < 5) {
            i = 0;
            while (i < 3) {
                GameCanvas.putShort(data, 384 + (3 * j + i) * 2, itemFlags[j][i]);
                ++i;
            }
            ++j;
        }
        i = 0;
        while (i < 3) {
            writeInt(data, 414 + i * 4, visitedPoints[i]);
            ++i;
        }
        data[426] = (byte)layoutDirection;
        // The dialog length byte sits at 427 and the text runs from 428. The space up to the
        // scores at 857 allows at most 429 bytes, and the length byte, read unsigned, 255.
        data[427] = (byte)dialogText.length();
        byte[] dialogBytes = dialogText.getBytes();
        System.arraycopy(dialogBytes, 0, data, 428, dialogBytes.length);
        i = 0;
        // High scores take 14 bytes each from 857: an int score, a length byte and 9 name bytes.
        // The last one ends at 926, and the flags fill 927–931.
        while (i < 5) {
            if (highScoreNames[i] == null) {
                highScoreNames[i] = "";
            }
            byte[] choiceNameBytes = highScoreNames[i].getBytes();
            try {
                writeInt(data, 857 + 14 * i, highScores[i]);
                data[857 + 14 * i + 4] = (byte)highScoreNames[i].length();
                GameCanvas.putBytes(data, 857 + 14 * i + 5, choiceNameBytes);
            }
            catch (Exception exception) {
                // empty catch block
            }
            ++i;
        }
        data[927] = (byte)choices[12];
        data[1] = (byte)(soundEnabled ? 1 : 0);
        data[928] = (byte)(debugMode ? 1 : 0);
        data[929] = (byte)(active ? 1 : 0);
        data[930] = (byte)(dataSaved ? 1 : 0);
        data[931] = (byte)unlockedMode;
        GameCanvas.saveRecord("OT", data);
    }

    /**
     * Mirrors saveData's layout. With no record it only resets defaults. An existing visitHistory
     * keeps its length, and the stored count byte is used only when none exists yet.
     */
    private static void loadData() throws Exception {
        byte[] data = GameCanvas.loadRecord("OT");
        if (data == null) {
            resetSave();
            return;
        }
        int i = 0;
        storyPoint = data[3];
        historyCount = data[41];
        if (visitHistory == null) {
            visitHistory = new int[data[4]];
        }
        while (i < visitHistory.length) {
            visitHistory[i] = data[5 + i];
            ++i;
        }
        activeEvent = data[42];
        ammo = data[43];
        chosenNames = new String[5];
        byte[] nameBuf = new byte[9];
        int j = 0;
        while (j < 5) {
            byte len = data[44 + 10 * j];
            GameCanvas.getBytes(data, 44 + 10 * j + 1, nameBuf);
            chosenNames[j] = new String(nameBuf);
            // The stored length trims the 9-byte buffer, so it must lie between 0 and 9.
            chosenNames[j] = chosenNames[j].substring(0, len);
            ++j;
        }
        j = 0;
        while (j < 9) {
            slotChances[j] = readInt(data, 94 + j * 4);
            slotDelays[j] = readInt(data, 130 + j * 4);
            ++j;
        }
        j = 0;
        while (j < 13) {
            choices[j] = GameCanvas.readShort(data, 166 + j * 2);
            ++j;
        }
        j = 0;
        while (j < 21) {
            stats[j] = readInt(data, 192 + j * 4);
            ++j;
        }
        int i2 = 8;
        while (i2 <= 16) {
            j = 0;
            while (j < 3) {
                balances[i2 - 8][j] = readInt(data, 276 + (i2 - 8) * 3 * 4 + j * 4);
                ++j;
            }
            ++i2;
        }
        i2 = 0;
        while (i2 < 5) {
            j = 0;
            while (j < 3) {
                itemFlags[i2][j] = GameCanvas.readShort(data, 384 + (3 * i2 + j) * 2);
                ++j;
            }
            ++i2;
        }
        j = 0;
        while (j < 3) {
            visitedPoints[j] = readInt(data, 414 + j * 4);
            ++j;
        }
        layoutDirection = data[426];
        int dialogLen = data[427] & 0xff;
        byte[] dialogBytes = new byte[dialogLen];
        GameCanvas.getBytes(data, 428, dialogBytes);
        dialogText = new String(dialogBytes);
        highScores = new int[5];
        highScoreNames = new String[5];
        byte[] nameBuf2 = new byte[9];
        j = 0;
        while (j < 5) {
            highScores[j] = readInt(data, 857 + 14 * j);
            byte nameLen = data[857 + 14 * j + 4];
            GameCanvas.getBytes(data, 857 + 14 * j + 5, nameBuf2);
            highScoreNames[j] = new String(nameBuf2);
            highScoreNames[j] = highScoreNames[j].substring(0, nameLen);
            ++j;
        }
        choices[12] = data[927];
        soundEnabled = data[1] == 1;
        debugMode = data[928] == 1;
        active = data[929] == 1;
        dataSaved = data[930] == 1;
        unlockedMode = data[931];
    }

    private static void resetSave() throws Exception {
        debugMode = true;
        unlockedMode = 0;
    }

    /**
     * Starts a new game. The stored record is first wiped but for bytes 1, 928, 929, 931 and the
     * scores, and with battle type 6 and action 36 every byte except 1 and 928 is cleared,
     * including scores. The state is then rebuilt and saved again.
     */
    private static void initNewGame() {
        byte[] data;
        byte firstAction = actionTable[0][choiceSelections[0][1]];
        boolean keepSaves = false;
        if (battleType == 6 && firstAction == 36) {
            keepSaves = true;
        }
        if ((data = GameCanvas.loadRecord("OT")) != null) {
            for (int idx = 0; idx < data.length; ++idx) {
                if (keepSaves) {
                    if (idx == 1 || idx == 928) continue;
                    data[idx] = 0;
                    continue;
                }
                if (idx == 1 || idx == 928 || idx == 929 || idx >= 857 && idx < 927 || idx == 931) continue;
                data[idx] = 0;
            }
            GameCanvas.saveRecord("OT", data);
        }
        if (keepSaves) {
            highScores = new int[5];
            highScoreNames = new String[5];
            unlockedMode = 0;
        }
        storyPoint = -1;
        for (int idx = 0; idx < boxIds.length; ++idx) {
            boxIds[idx] = -1;
        }
        historyCount = 0;
        // Slot 0 of the history holds -1, so historyCount starts at 1.
        visitHistory = new int[storyPoints.length];
        visitHistory[historyCount++] = -1;
        activeEvent = 2;
        ammo = 0;
        for (int idx = 0; idx < 13; ++idx) {
            choices[idx] = 0;
        }
        choices[1] = choiceSelections[42][1];
        choices[4] = 0;
        choices[8] = 0;
        choices[9] = 0;
        for (int idx = 0; idx < 21; ++idx) {
            stats[idx] = 0;
        }
        // choices[1] takes the selection of slot 42 and must index speedTable (0–2).
        stats[12] = speedTable[choices[1]];
        stats[9] = 5;
        stats[11] = dayOfYear(choiceSelections[46][1] + 2, 0);
        stats[10] = stats[11];
        resetUnitStatus();
        resetSlots();
        for (int idx = 0; idx < 3; ++idx) {
            visitedPoints[idx] = 0;
        }
        // Each of the nine balance rows restarts at 198 with its middle value cleared.
        for (int idx = 8; idx <= 16; ++idx) {
            balances[idx - 8][1] = 0;
            balances[idx - 8][0] = 198;
        }
        layoutDirection = 1;
        dialogText = "";
        dataSaved = false;
        saveData();
    }

    /**
     * Returns true only when a record exists and the paused flag is set.
     */
    private static boolean hasSave() {
        byte[] data = GameCanvas.loadRecord("OT");
        if (data != null && dataSaved) {
            return true;
        }
        return false;
    }

	/**
	 * Writes t big-endian into b[i..i+3]; the caller must leave four bytes from i. Example:
	 * 0x01020304 gives 01 02 03 04.
	 */
	private static void writeInt(byte b[], int i, int t)
	{
		b[i++] = (byte)(0xff & (t >> 24));
		b[i++] = (byte)(0xff & (t >> 16));
		b[i++] = (byte)(0xff & (t >> 8));
		b[i] = (byte)(0xff & (t));
	}
	/**
	 * Reverse of writeInt. Each byte is masked with 0xff so a negative byte is not sign-extended
	 * into the upper bits.
	 */
	private static int readInt(byte b[], int i)
	{
		return (int)((b[i++] & 0xff) << 24 |
				(b[i++] & 0xff) << 16 |
				(b[i++] & 0xff) << 8 |
				(b[i] & 0xff));
	}
	private static void drawSoftKeys() throws Exception
	{
		// Ids of -1 or less draw nothing here, except -2, which draws the menu from sprite 3
		// prepared by showSoftKeySprites.
		if (leftSoftKey > -1)
		{
			drawLabel(1, GameCanvas.getText(leftSoftKey), 2, screenHeight, 0x24);
		}
		else if (leftSoftKey == -2)
		{
			initActor(sprites[3]);
		}
		if (rightSoftKey > -1)
		{
			drawLabel(1, GameCanvas.getText(rightSoftKey), screenWidth - 2, screenHeight, 0x28);
		}
		else if (rightSoftKey == -2)
		{
			initActor(sprites[4]);
		}
	}
	static void setSoftKeys(int left, int right)
	{
		leftSoftKey = left;
		rightSoftKey = right;
	}
	/**
	 * An argument of -1 clears that side. Any other value becomes an animation of sprite 3 or 4
	 * and marks the side as -2 so drawSoftKeys draws the sprite.
	 */
	private static void showSoftKeySprites(int tm, int w)
	{
		if (tm != -1)
		{
			sprites[3].setAnimation(tm, -1);
			leftSoftKey = -2;
		}
		else
		{
			leftSoftKey = -1;
		}
		if (w != -1)
		{
			sprites[4].setAnimation(w, -1);
			sprites[4].setTransform(2);
			rightSoftKey = -2;
		}
		else
		{
			rightSoftKey = -1;
		}
	}
	private static void showTextAt(int i, int y)
	{
		setTextAndShow(i, textBoxX, textBoxY, textBoxWidth, textBoxHeight, y);
	}
	private static void setTextAndShow(int id, int x, int y, int maxWidth, int height, int color)
    {
		currentTextId = id;
		startText(GameCanvas.getText(currentTextId), x, y, maxWidth, height, color);
    }
	private static void startText(String text, int x, int y, int maxWidth, int height, int color)
	{
		currentText = text;
		formatText();
		textFirstLine = 0;
		// A height of -1 sizes the box from the wrapped text below. Until then the screen width is
		// only a placeholder.
		if (height == -1)
		{
			textBoxHeight = screenWidth;
		}
		else
		{
			textBoxHeight = height;
		}
		textBoxX = x;
		textBoxY = y;
		textBoxWidth = maxWidth;
		// lineWidths[0] holds the number of wrapped lines, as advanceText compares textFirstLine
		// against it.
		lineWidths = font.wrapText(currentText, textBoxWidth);
		int linePitch = font.lineHeight + font.lineSpacing;
		if (height == -1)
		{
			// Example: 3 lines with lineHeight 10 and lineSpacing 2 give a height of 36.
			textBoxHeight = lineWidths[0] * linePitch;
		}
		// textPageLines is the number of lines shown per page. The height divided by the line pitch
		// gives 3 in the example above.
		textPageLines = textBoxHeight / linePitch;
		textColor = color;
	}
	// Replaces the %x placeholders of a text starting with '%' by game values
	private static void formatText()
	{
		// Texts with no leading '%' are used as they are. The leading '%' is only a marker and is
		// skipped because the scan starts at index 1.
		if (currentText.charAt(0) != '%')
		{
			return;
		}
		int indexOfPercent = 0, indexOfPercent2 = 1;

		textToDraw = "";
		do
		{
			// Each pass copies the literal text up to the next '%', then swaps '%' and the letter
			// after it for a value. A '%' as the last character makes charAt throw.
			indexOfPercent = currentText.indexOf('%', indexOfPercent2);
			if (indexOfPercent == -1)
			{
				break;
			}
			textToDraw += currentText.substring(indexOfPercent2, indexOfPercent);
			indexOfPercent++;
			switch (currentText.charAt(indexOfPercent))
			{
			case 'm':
				{
					// The value is in hundredths, and the fraction takes two digits: 1205 prints as
					// 12.05.
					int whole = frameTable[currentLevel][1] / 100;
					int fraction = frameTable[currentLevel][1] % 100;
					textToDraw += "" + whole + "." + (fraction < 10 ? "0" : "") + fraction;
					break;
				}
			case 'u':
				textToDraw += formatValue(bgRows[9]);
				break;
			case 'p':
				textToDraw += GameCanvas.getText(128 + choices[2]);
				break;
			case 'v':
				textToDraw += GloftOTGR.midlet.getAppProperty("MIDlet-Version");
				break;
			case 'i':
				// choices[0] is an actor slot from 8 to 12, so choices[0] - 8 indexes balances.
				// The string ids are offset by the gate's state.
				textToDraw += GameCanvas.getText(195 + (balances[choices[0] - 8][1]) - 1);
				break;
			case 'j':
				textToDraw += GameCanvas.getText(200 + (balances[choices[0] - 8][1]) - 7);
				break;
			case 'b':
				// choices[7] is in tenths. 37 prints as 3.7.
				textToDraw += "" + (choices[7] / 10) + "." + (choices[7] % 10);
				break;
			case 'l':
				textToDraw += GameCanvas.getText(choices[5]);
				break;
			case 'e':
				textToDraw += dialogText;
				break;
			case 'd':
				textToDraw += choices[26];
				break;
			case 'k':
				// A text id in choices[44] takes priority over the typed player name. A missing,
				// empty or NUL-started name prints as a single space.
				if (choices[44] != -1)
				{
					textToDraw += GameCanvas.getText(choices[44]);
					break;
				}
				if (playerName == null || playerName.length() == 0 || playerName.charAt(0) == '\0')
				{
					textToDraw += " ";
				}
				else
				{
					textToDraw += playerName;
				}
				break;
			case 'a':
				textToDraw += choices[6];
				break;
			case 'n':
				textToDraw += chosenNames[choices[0] - 8];
				break;
			case 's':
				textToDraw += formatValue(bgRows[10]);
				break;
			case 'c':
				textToDraw += formatValue(choices[27]);
				break;
			case 'r':
				textToDraw += choices[3];
				break;
			case 'f':
				textToDraw += stats[12];
				break;
			case 'w':
				textToDraw += formatValue(choices[22]);
				break;
			case 'x':
				textToDraw += stats[5];
				break;
			default:
				System.out.println("Unknown % parameter " + currentText.charAt(indexOfPercent));
			}
			// Moves on past the placeholder letter. Unknown letters are logged and dropped from
			// the output.
			indexOfPercent2 = indexOfPercent + 1;
		}
		while (true);
		textToDraw += currentText.substring(indexOfPercent2);
		currentText = textToDraw;
	}
	private static void drawText()
	{
		if (textFirstLine == -1)
		{
			return;
		}
		font.setLayer(textColor);
		font.drawWrappedText(GameCanvas.graphics, currentText, lineWidths, textBoxX - 1, textBoxY, textFirstLine, textPageLines, 3);
	}
	private static int advanceText(boolean nullItOnComplete)
	{
		// A textFirstLine of -1 means no text is active, and the call returns -1 at once.
		if (textFirstLine == -1)
		{
			return -1;
		}
		if (GameCanvas.isKeyPressed(18) || GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11))
		{
			// Confirm keys flip to the next page. Once the page start passes the line count, the
			// text ends and textFirstLine becomes -1.
			textFirstLine += textPageLines;
			if (textFirstLine >= lineWidths[0])
			{
				if (nullItOnComplete)
				{
					currentTextId = -1;
				}
				textFirstLine = -1;
				return -1;
			}
		}
		return 0;
	}
	// Inserts the actor into the depth-sorted linked list of entities
	static void addSprite(Entity actor)
	{
		// entities is filled in order of insertion and linked by prev and next indices sorted by
		// ascending depth. firstEntity is the head and lastEntity is the tail. Equal depths go
		// after the existing ones.
		if (entityCount == 0)
		{
			actor.next = -1;
			actor.prev = -1;
		}
		else
		{
			actorIndex = firstEntity;
			while (actorIndex != -1 && entities[actorIndex].depth <= actor.depth)
			{
				actorIndex = entities[actorIndex].next;
			}
			if (actorIndex != -1)
			{
				actor.prev = entities[actorIndex].prev;
				actor.next = actorIndex;
				// The new actor takes index entityCount. Before the head there is no predecessor to
				// link.
				if (actor.prev != -1)
				{
					entities[actor.prev].next = entityCount;
				}
				entities[actorIndex].prev = entityCount;
			}
			else
			{
				// The actor has the greatest depth, so it is appended after the current tail.
				actor.prev = lastEntity;
				actor.next = actorIndex;
				entities[lastEntity].next = entityCount;
			}
		}
		if (actor.prev == -1)
		{
			firstEntity = entityCount;
		}
		if (actor.next == -1)
		{
			lastEntity = entityCount;
		}
		entities[entityCount++] = actor;
	}
	/**
	 * Only the count and storage are reset. firstEntity and lastEntity keep their stale values
	 * until the next addSprite.
	 */
	private static void clearSpriteQueue()
	{
		for (int i = 0; i < entities.length; i++)
		{
			entities[i] = null;
		}
		parkedEntityCount = 0;
		entityCount = 0;
		Thread.yield();
	}
	private static void backupSpriteQueue()
	{
		// The first 200 entries are parked in parkedEntities so a second scene can use entities.
		// Both arrays must hold at least 200 entries.
		for (int i = 0; i < 200; i++)
		{
			parkedEntities[i] = entities[i];
			entities[i] = null;
		}
		parkedFirstEntity = firstEntity;
		parkedEntityCount = entityCount;
		parkedLastEntity = lastEntity;
		firstEntity = 0;
		entityCount = 0;
	}
	private static void restoreSpriteQueue()
	{
		// Clearing first drops whatever the temporary scene added before the parked queue comes
		// back. It also zeroes the parked count, so the count is read first.
		int parkedCount = parkedEntityCount;
		clearSpriteQueue();
		for (int i = 0; i < 200; i++)
		{
			entities[i] = parkedEntities[i];
			parkedEntities[i] = null;
		}
		firstEntity = parkedFirstEntity;
		entityCount = parkedCount;
		lastEntity = parkedLastEntity;
		parkedFirstEntity = 0;
		parkedEntityCount = 0;
	}
	private static void resetUnitStatus()
	{
		for (int a = 0; a < itemFlags.length; a++)
		{
			// Items 1 to 4 start with status 4 and all others with 0. Counter column 2 is cleared
			// for every item.
			if (a >= 1 && a <= 4)
			{
				itemFlags[a][0] = 4;
			}
			else
			{
				itemFlags[a][0] = 0;
			}
			itemFlags[a][2] = 0;
		}
	}
	private static void showEventScene(int eventId) throws Exception
	{
		// Event scripts are the even ids from 22 upward. Unit scripts in showUnitScene use the odd
		// ids from 23, so ids must stay small enough not to overlap other script ranges.
		runScript(22 + (eventId << 1), 1);
	}
	private static void setUnitStatus(int id, int flag, int value)
	{
		if (flag == 2)
		{
			// Column 2 is a counter that is added to. Other columns are overwritten, truncated to
			// a signed byte.
			itemFlags[id][flag] += (byte)value;
		}
		else
		{
			short oldStatus = itemFlags[id][flag];
			itemFlags[id][flag] = (short)(byte)value;
			// Only the change into status 1 stamps column 1 with stats[10]. Setting 1 again keeps
			// the earlier stamp.
			if (flag == 0 && value == 1 && oldStatus != 1)
			{
				itemFlags[id][1] = (short)(byte)stats[10];
			}
		}
	}
	private static void updateUnitStatus()
	{
		for (int i = 0; i < itemFlags.length;i++)
		{
			int a = itemInfo[i][3];
			// These story points are shifted forward before comparison with storyPoint. The item
			// counts as passed only after the shifted point.
			if (a == 0xb || a == 0x12 || a == 0x17 || a == 0x1f || a == 0x1e || a == 0x20 || a == 0x21 || a == 0x19)
			{
				a++;
			}
			if (a == 0x1d)
			{
				a += 2;
			}

			// An active item (1) becomes 3 once the story has moved past it, or once a type-2
			// item's counter exceeds its limit.
			if (itemFlags[i][0] == 1 && (storyPoint > a || (itemInfo[i][0] == 2 && itemFlags[i][2] > itemInfo[i][2])))
			{
				itemFlags[i][0] = 3;
			}
		}
	}
	private static void showUnitScene(int unitId) throws Exception
	{
		choices[8] = itemFlags[unitId][2];
		choices[9] = itemInfo[unitId][2];
		runScript(23 + (unitId << 1), 1);
	}
	private static int getStageIndex()
	{
		return getStageForPoint(storyPoint);
	}
	private static int getStageForPoint(int point)
	{
		// stageTables[2] holds two ascending thresholds. A point equal to the upper threshold still
		// maps to the middle stage.
		if (point < stageTables[2][0])
		{
			return stageTables[0][0];
		}
		else if (point <= stageTables[2][1])
		{
			return stageTables[0][1];
		}
		else
		{
			return stageTables[0][2];
		}
	}
	private static void markStoryVisited()
	{
		int stageIndex = getStageIndex();
		int stageBase = stageTables[1][stageIndex];
		// Sets the bit for this story point, shifted down by the stage's base offset. The shift is
		// made in 64 bits, so points from 31 on set their own bit and no other.
		visitedPoints[stageIndex] |= (int) ((1L << storyPoint) >> stageBase);
		focusSlot = -2;
	}
	private static void updateTravelState() throws Exception
	{
		if (stateSetupCount == 0 && (travelState == 1 || travelState == 3 || travelState == 2))
		{
			if (loadedRoom != 2)
			{
				setPhase(1);
			}
			else
			{
				setPhase(17);
			}
		}
		if (travelState == 3 && stateTimer == 0x12 && actionPending == 1)
		{
			startScript(15);
			actionPending = 0;
			stateTimer = 0x190;
		}
		// Positive stateTimer counts down each tick. A value of 0 or less runs the state handler,
		// and -1 waits with no limit.
		if (stateTimer != -1 && stateTimer <= 0)
		{
			switch (travelState)
			{
			case 7:
				// The first case's break sits inside the if, so both paths end the same way.
				if (slideCounter > 0 && ((actionMode & 8) != 0 || (actionMode & 2) != 0))
				{
					setState(previousState, previousTimer);
					executeScript(8);
					break;
				}
				break;
			case 4:
				if (eventSubtype == -1)
				{
					setState(previousState, previousTimer);
				}
				else
				{
					executeScript(7);
				}
				break;
			case 0:
				if (storyPoint == -1)
				{
					handleAction(11);
					setPace(0, true);
					break;
				}
				setState(1, 0);
				break;
			case 8:
				if (stateSetupCount == 0)
				{
					setPace(0, false);
					setPhase(1);
					choiceSelections[activeBar][2] = 0;
					// Raising stateSetupCount makes the setup run only on the first tick of the
					// state. Later ticks only poll the counters.
					stateSetupCount++;
				}
				if (counters[10] == 0 && counters[1] == 0)
				{
					setState(previousState, previousTimer);
					if (travelState != 4)
					{
						if (travelState == 1)
						{
							setPace(0, false);
						}
						else if (travelState == 3)
						{
							setPace(stats[8], false);
						}
					}
					else
					{
						setPace(0, false);
						previousState = 1;
					}
					if (stateSetupCount == 0 && (travelState == 1 || travelState == 3 || travelState == 2))
					{
						setPhase(1);
					}
					else
					{
						setPhase(frame);
					}
					choiceSelections[activeBar][2] = -1;
					choiceSelections[3][1] = (byte)(3 - stats[7]);
				}
				break;
			case 1:
				if (previousState == 2)
				{
					setState(5, 0);
					previousState = 2;
					break;
				}
				if (stateSetupCount == 0)
				{
					stateSetupCount++;
				}
				break;
			case 3:
				if (stateSetupCount == 0)
				{
					stateSetupCount++;
					stateTimer = 0x19;
				}
				else
				{
					setState(5, 0);
				}
				break;
			case 5:
				if (stateSetupCount == 0)
				{
					executeScript(4);
					if (previousState == 2 || previousState == 3 || previousState == 1)
					{
						int attackCount = 1;
						if (previousState == 2)
						{
							attackCount = choiceSelections[10][1] + 1;
						}
						for (int i = 0; i < attackCount; i++)
						{
							travelOneDay();
						}
						if (previousState == 2 && stats[1] > 0)
						{
							int chanceToRemoveGate = 0;
							// The removal chance grows with the hit count. The roll is out of 0..9
							// from random(0,10), so 9 is almost certain.
							if (attackCount == 3)
							{
								chanceToRemoveGate = 9;
							}
							else if (attackCount == 2)
							{
								chanceToRemoveGate = 6;
							}
							else
							{
								chanceToRemoveGate = 4;
							}
							for (int i = 8; i <= 12; i++)
							{
								// Gates in state 6 are never reset.
								if (balances[i - 8][1] != 6)
								{
									if (chanceToRemoveGate >= GameCanvas.random(0, 10))
									{
										balances[i - 8][1] = 0;
										entities[actorSlots[i]].state =
										    0;
									}
								}
							}
						}
					}
					stateSetupCount++;
				}
				// The state ends only when all counters and pending events are idle. Otherwise the
				// slot's selection is cleared to 0 and the state waits.
				if (counters[5] == 0 && counters[1] == 0 && counters[10] == 0 && eventSubtype == -1 && runningScript == -1)
				{
					choiceSelections[activeBar][2] = -1;
					if (previousState != 2 && previousState != 1)
					{
						if (previousState == 3)
						{
							if (checkGoal())
							{
								runScript(36, 1);
							}
							else if (stats[5] == 0)
							{
								advanceStoryPoint(0);
							}
							else if (trailEvents[storyPoint][eventIndex][0] ==
							         storyPoints[storyPoint][0] - stats[5])
							{
								if (!runEvent())
								{
									setState(previousState, 0);
								}
							}
							else
							{
								for (int i = 8; i <= 12; i++)
								{
									entities[actorSlots[i]].reset();
								}
								if (fallbackState !=
								    0)
								{
									runScript(fallbackState, 1);
								}
								else
								{
									setState(previousState, 0);
								}
							}
							advancePhysics();
							break;
						}
						break;
					}
					setState(1, 0);
					break;
				}
				if (counters[5] == 0 && counters[1] == 0)
				{
					break;
				}
				choiceSelections[activeBar][2] = 0;
				break;
			case 2:
				if (stateSetupCount == 0)
				{
					startScript(16);
					stopSound();
					stateTimer = 35;
					choiceSelections[activeBar][2] = 0;
					stateSetupCount++;
				}
				else
				{
					setState(5, 0);
				}
				break;
			default:
				break;
			}
		}
		else if (stateTimer > 0)
		{
			if (travelState != 3 || runningScript == -1)
			{
				stateTimer--;
			}
		}
	}
	private static void setState(int newState, int newTimer)
	{
		// The previous timer and state are kept so a later setState(previousState, previousTimer)
		// can resume them. previousState is updated only on a real change, so re-entering the same
		// state keeps the older one.
		previousTimer = stateTimer;
		if (travelState != newState)
		{
			previousState = travelState;
		}
		travelState = newState;
		stateTimer = newTimer;
		stateSetupCount = 0;
	}
	private static void travelOneDay()
	{
		int eaters = stats[9];
		if (choices[4] == 2)
		{
			eaters++;
		}
		if (previousState == 2 || previousState == 1)
		{
			int foodUsed = -2 * eaters;
			adjustStat(10, 1, 16);
			adjustStat(1, foodUsed, 16);
		}
		else
		{
			if (stats[7] == 0)
			{
				stats[7] = stats[8];
			}
			int tier = 0;
			// balances[6][0] picks a distance row, with thresholds at 83 and 166.
			if (balances[6][0] < 166 / 2)
			{
				tier = 0;
			}
			else if (balances[6][0] < 166)
			{
				tier = 1;
			}
			else
			{
				tier = 2;
			}
			byte maxDistance = 0;
			if (stats[7] != 0)
			{
				maxDistance = dayDistances[tier][stats[7] - 1];
			}
			int toNextEvent = distanceToNextEvent();
			int distanceStep = 0;
			// The day's distance is limited by the rest of the section in stats[5], by the distance
			// to the next event and by the table maximum. The season cuts apply only when the
			// table maximum is the limit.
			if (stats[5] <= maxDistance && stats[5] <= toNextEvent)
			{
				distanceStep = -stats[5];
			}
			else if (toNextEvent <= maxDistance)
			{
				distanceStep = -toNextEvent;
			}
			else
			{
				distanceStep = -maxDistance;
				if (seasonBand == 3)
				{
					distanceStep /= 2;
				}
				else if (seasonBand == 5)
				{
					distanceStep /= 4;
				}
			}
			int foodUsed = -stats[7] * eaters;
			adjustStat(5, distanceStep, 16);
			adjustStat(10, 1, 16);
			adjustStat(1, foodUsed, 16);
		}
		fallbackState = 0;
		for (int i = 8; i <= 12; i++)
		{
			entities[actorSlots[i]].refresh();
		}
		entities[actorSlots[14]].refresh();
	}
	private static void showDialog(int dialog, int speech)
	{
		int yOffset;
		bubbleId = speech;
		int bubbleHeight = imageBanks[9].frameHeight(51);
		int padding = 0;
		if (speech != -1)
		{
			yOffset = (imageBanks[9].frameHeight(55) >> 1) + 2;
			setChoiceMenu(speech, screenWidth >> 1, screenHeight, true, bubbleHeight, 17);
			menuY -= yOffset;
			barY = 0;
			dialogOffset = 0;
			padding = 4;
		}
		else
		{
			yOffset = (imageBanks[9].frameHeight(55) >> 1) - 2;
		}
		int limiter = yOffset + (bubbleHeight >> 1);
		setTextAndShow(dialog, screenWidth >> 1, screenHeight, 0x80, -1, 0);
		dialogHeight = limiter + textBoxHeight - padding;
		if (dialogHeight < 0x2a)
		{
			dialogHeight = 0x2a;
		}
		// The shift binds as (limiter + dialogHeight + padding) >> 1, which centers the box above
		// the anchor.
		textBoxY -= (limiter + (dialogHeight + padding) >> 1) + 2;
		setPhase(3);
		setPace(0, false);
		choiceSelections[3][1] = 3;
		setState(4, -1);
		savedMenuY = menuY;
		savedTextBoxY = textBoxY;
		savedDialogHeight = dialogHeight;
	}
	private static void loadExits()
	{
		dataPos = 6;
		for (int i = 0; i < 9; i++)
		{
			// Bit i of column 5 tells whether exit i exists. The present exits are packed from
			// column 6 on in bit order.
			if ((storyPoints[storyPoint][5] & (1 << i)) != 0)
			{
				boxIds[i] = storyPoints[storyPoint][dataPos++];
			}
			else
			{
				boxIds[i] = -1;
			}
		}
	}
	private static void advanceStoryPoint(int option) throws Exception
	{
		if (option == 1)
		{
			if (boxIds[1] > 0 && boxIds[2] > 0)
			{
				if (choiceSelections[boxIds[5]][1] == 0)
				{
					storyPoint = boxIds[1];
				}
				else if (choiceSelections[boxIds[5]][1] == 1)
				{
					storyPoint = boxIds[2];
				}
				else
				{
					storyPoint = boxIds[3];
				}
			}
			else if (boxIds[1] > 0)
			{
				storyPoint = boxIds[1];
			}
			else
			{
				storyPoint++;
			}
			if (storyPoint >= 36)
			{
				System.out.println("*** END OF GAME!!! - storyMapPoint=" + storyPoint);
				handleAction(4);
				return;
			}
			loadExits();
			gameState = -1;
			// This branch is unreachable because gameState was just set to -1.
			if (gameState > -1)
			{
				setScreen(24, 0);
			}
			else if (travelState != 0)
			{
				choices[42] = 0;
				setScreen(13, 0);
			}
			markStoryVisited();
			choices[19] = storyPoint;
			visitHistory[historyCount++] = storyPoint;
			layoutDirection = 1;
			stats[5] = storyPoints[storyPoint][0];
			if (boxIds[0] != -1)
			{
				setActiveEvent(boxIds[0]);
			}
			choices[5] = storyPoints[storyPoint][4];
			actionPending = 1;
			eventIndex = 0;
			initStoryPoint();
			return;
		}
		if (storyPoints[storyPoint][1] == 5)
		{
			int offset;
			if (storyPoint == 0)
			{
				offset = 0;
			}
			else if (storyPoint == 8)
			{
				offset = 1;
			}
			else
			{
				offset = 2;
			}
			// riverBounds holds four entries per offset group: maximum at +0 and +1, minimum at +2
			// and +3. The upper bound of random is exclusive, hence the +1.
			choices[6] = GameCanvas.random(riverBounds[offset * 4 + 2], riverBounds[offset * 4] + 1);
			choices[7] = GameCanvas.random(riverBounds[offset * 4 + 3], riverBounds[offset * 4 + 1] + 1);
			choices[20] = balances[6][0];
			runScript(15, 1);
			return;
		}
		if (storyPoints[storyPoint][1] == 6)
		{
			ammo++;
			runScript(16, 1);
			return;
		}
		if (storyPoints[storyPoint][1] == 7)
		{
			runScript(17, 1);
			return;
		}
	}
	private static void setActiveEvent(int id)
	{
		activeEvent = id;
	}
	private static void clearVars()
	{
		for (int i = 13; i < 48; i++)
		{
			choices[i] = 0;
		}
	}
	private static void resetSlots()
	{
		for (int i = 0; i < 9; i++)
		{
			slotChances[i] = eventSlotChances[i][0];
			slotDelays[i] = 0;
		}
		eventSubtype = -1;
	}
	private static int pickSlot(int mask, int fallbackMask) throws Exception
	{
		int index = -1;
		sortSlotsByPriority();

		int round = 1;
		int i;
		do
		{
			for (i = 8; i >= 0; i--)
			{
				index = slotOrder[i];
				// Each round divides the range of rand by the round number, so the chance grows
				// with every round. From round 10 fallbackMask replaces the mask if one was given.
				// If no slot ever qualifies, the loop does not end.
				int rand = GameCanvas.random(0, 101 / round);
				if ((slotMasks[index] & mask) != 0 && mask >= slotMasks[index] && runScript(index, 0) && rand < slotChances[index])
				{
					break;
				}
			}
			if (fallbackMask != -1 && round == 10)
			{
				mask = fallbackMask;
			}
			round++;
		}
		while (i == -1);
		return index;
	}
	private static void sortSlotsByPriority()
	{
		if (slotOrder == null)
		{
			slotOrder = new int[9];
			for (int i = 0; i < 9; i++)
			{
				slotOrder[i] = i;
			}
		}
		// This insertion sort orders the slot indices by ascending slotChances value. pickSlot
		// scans from the end, so the highest value is tried first.
		for (int i = 1; i < 9; i++)
		{
			int id = slotOrder[i];
			int value = slotChances[id];
			int j = i;
			for (; j > 0 && slotChances[slotOrder[j - 1]] > value; j--)
			{
				int temp = slotOrder[j];
				slotOrder[j] = slotOrder[j - 1];
				slotOrder[j - 1] = temp;
			}
		}
	}
	private static void tickSlotChances(int usedSlot)
	{
		// A usedSlot of 9 or more changes nothing. Otherwise the other slots either wait out their
		// delay or grow by their step, and the used slot resets to its base and gets a fresh
		// delay.
		if (usedSlot < 9)
		{
			for (int i = 0; i < 9; i++)
			{
				if (i != usedSlot)
				{
					if (slotDelays[i] > 0)
					{
						slotDelays[i]--;
					}
					else
					{
						slotChances[i] += eventSlotChances[i][1];
					}
				}
			}
			slotDelays[usedSlot] = eventSlotChances[usedSlot][2];
			slotChances[usedSlot] = eventSlotChances[usedSlot][0];
		}
	}

/**
 * Runs one step of script subtype. In mode 0 the caller's eventSubtype, pendingTimer and cursor
 * are saved and put back afterwards, so a condition test can be made in the middle of another
 * running script without disturbing it. Any other mode clears the vars first and leaves the new
 * script as the active one.
 */
private static boolean runScript(int subtype, int mode) throws Exception {
        int savedSubtype = -1;
        int savedPending = -1;
        int savedCursor = -1;

        if (mode == 0) {
            savedSubtype = eventSubtype;
            savedPending = pendingTimer;
            savedCursor = cursor;
        } else {
            clearVars();
        }

        eventSubtype = subtype;
        // Set to -1 because executeScript increments it before reading, so the first step run is
        // step 0.
        pendingTimer = -1;

        boolean result = executeScript(mode);

        if (mode == 0) {
            eventSubtype = savedSubtype;
            pendingTimer = savedPending;
            cursor = savedCursor;
        }

        return result;
    }
    private static void refreshView() { showDialog(choices[14], choices[16]); }
    private static void enterStage() {
        if (choices[35] == -10) {
            if (boxIds[6] < 0) { return; }
            if (boxIds[7] < 0) { choices[34] = choices[34] | 8; }
            choices[35] = boxIds[6];
        } else if (choices[35] == -11) {
            if (boxIds[7] < 0) { choices[34] = 32; return; }
            choices[35] = boxIds[7];
        } else {
            setPace(0, false);
            choiceSelections[3][1] = 3;
        }
        if ((imageBanks[46] == null) && choices[15] == 0) {
            setSpriteState(46, 1, 0, 1); loadSprites(); setupActor(sprites[12], 46, 3, 0, 0);
        }
        if ((imageBanks[75] == null) && choices[15] >= 1 && choices[15] <= 6) {
            setSpriteState(75, 1, 0, 1); loadSprites();
        }
        if (choices[15] < 1) {
            setupActor(sprites[11], 46 + choices[15], 0, -95, 105);
        } else {
            setupActor(sprites[11], 75, 0, -95, 105);
        }
        setPhase(11);
        setTextAndShow(choices[35], screenWidth >> 1, 35, 122, 95, 0);
        setState(4, -1);
    }

    /* mode 0 only tests the conditions of the next step; any other mode runs it */
    private static boolean executeScript(int mode) throws Exception {
        // eventSubtype -1 means no script is active; nothing runs and false is returned.
        if(eventSubtype==-1)return false;
        pendingTimer++;

        // Read before any VAR op can change choices[17], so every block in this step uses the same
        // selection row even if an op sets a new one.
        int charSel = choices[17];
        choices[16] = -1;
        int liveMenu = 0, needsStage = 0, jump = 1, needsScript = 0, needsRedraw = 0;
        int step = pendingTimer;
        for (int k = 0; k < eventScripts[eventSubtype][step].length; k++) {
            cursor = 0;
            short eventType;
            // Each block starts with its eventType word. Bit 2 means the block applies only when
            // the next word equals choiceSelections[charSel][1]. When bit 2 is clear the ||
            // short-circuits, so no extra word is read and cursor stays at 1.
            if ((((eventType = eventScripts[eventSubtype][step][k][cursor++]) & 2) == 0) || (eventScripts[eventSubtype][step][k][cursor++] == choiceSelections[charSel][1])) {
                int[] operands = new int[5];
                // The operand words of each instruction follow its opcode, and
                // opcodeOperands[op][0] gives how many there are. Only the operand at position
                // opcodeOperands[op][1] can be per-player or ranged.
                for (int instCtr = 0, nextInst = 0, loopCounter = 0; (cursor < eventScripts[eventSubtype][step][k].length); ) {
                    operands[0] = eventScripts[eventSubtype][step][k][cursor++];

                    for (loopCounter = 0; loopCounter < opcodeOperands[operands[0]][0]; loopCounter++) {
                        if (loopCounter == opcodeOperands[operands[0]][1]) {
                            int playerIndex = 0, dataLength = 1;
                            // Bit 1 makes the special operand an array indexed by player: it skips
                            // playerIndex entries and consumes dataLength words in total. Example:
                            // with selection row values {3, 1}, entry 1 is read from a 3-wide
                            // slot.
                            if ((eventType & 1) != 0 && operands[0] >= 17) {
                                playerIndex = choiceSelections[charSel][1];
                                dataLength = choiceSelections[charSel][0];
                            }
                            // Bit 4 doubles the stride because each entry is then a pair (low,
                            // high). A random value is drawn between them, using high+1 as the
                            // upper argument.
                            if ((eventType & 4) != 0 && operands[0] >= 17) {
                                playerIndex = playerIndex * 2;
                                dataLength = dataLength * 2;
                            }
                            operands[1 + loopCounter] = eventScripts[eventSubtype][step][k][cursor + playerIndex];
                            // The magic operand 123, combined with a VAR write to slots 21..25, is
                            // replaced by the current matching stats value (21 maps to stats[0]).
                            // Its sign is kept, so -123 yields the negated stat.
                            if (abs(operands[1 + loopCounter]) == 123 && operands[0] == 17 && operands[1] >= 21 && operands[1] <= 25) {
                                operands[1 + loopCounter] = sign(operands[1 + loopCounter]) * stats[operands[1] - 21];
                            }
                            if ((eventType & 4) != 0 && operands[0] >= 17) {
                                short randomMax = eventScripts[eventSubtype][step][k][cursor + playerIndex + 1];
                                operands[1 + loopCounter] = GameCanvas.random(operands[1 + loopCounter], randomMax + 1);
                            }
                            cursor += dataLength;
                        } else {
                            operands[1 + loopCounter] = eventScripts[eventSubtype][step][k][cursor++];
                        }

                        // Bits 8, 16, 32... (one per operand) mark that operand as indirect: its
                        // absolute value indexes choices, and its sign is applied to the result.
                        if (operands[0] >= 17 && (eventType & (8 << loopCounter)) != 0) {
                            operands[1 + loopCounter] = sign(operands[1 + loopCounter]) * choices[abs(operands[1 + loopCounter])];
                        }
                    }


                    // In mode 0 only test ops (opcodes below 17) are evaluated. Ops from 17 up
                    // change state and are skipped, though their operands are still consumed so
                    // the cursor stays aligned.
                    if (mode == 0 && operands[0] >= 17) {
                        continue;
                    }

                    // jump set to 0 by a test stops the remaining instructions of this block. In
                    // mode 0 it also becomes the return value.
                    jump = 1;
                    done: {
                    switch (operands[0]) {
                        case 0:
                            if (previousState == 2)
                                jump = 0;

                            break done;
                        case 1:
                        case 2:
                        case 3:
                        case 4:// TEST
                            // The sentinel -4 compares against the current mode. When operand 1 is
                            // 8, both sides are read from choices.
                            if (operands[1] == -4) { operands[1] = mode; } else if (operands[1] == 8) {
                                operands[1] = choices[operands[1]];
                                operands[2] = choices[operands[2]];
                            } else {
                                operands[1] = choices[operands[1]];
                            }

                            // Each opcode's jump=0 condition is the negation of its test. For
                            // example, opcode 3 continues only while choices[a] < b.
                            if (operands[0] == 1 && operands[1] != operands[2] || operands[0] == 2 && operands[1] == operands[2] || operands[0] == 3 && operands[1] >= operands[2] || operands[0] == 4 && operands[1] < operands[2])
                                jump = 0;

                            break done;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:// TEST_PLAYER
                            if (operands[2] == -9) {
                                operands[2] = abs(choices[27]);
                            }
                            if (operands[0] == 5 && stats[operands[1]] >= operands[2] || operands[0] == 6 && stats[operands[1]] > operands[2] || operands[0] == 7 && stats[operands[1]] <= operands[2] || operands[0] == 8 && stats[operands[1]] < operands[2] || operands[0] == 9 && stats[operands[1]] != operands[2])
                                jump = 0;

                            break done;
                        case 10:// TEST_STATUS
                            // With -3, the first index from 8..12 whose balance is below the
                            // threshold is stored in choices[0], and the block always stops. If
                            // none is found, choices[0] is left unchanged.
                            if (operands[3] == -3) {
                                for (int k2 = 8; k2 <= 12; k2++)
                                    if (balances[k2 - 8][operands[1]] < operands[2]) {
                                        choices[0] = k2;
                                        break;
                                    }
                                jump = 0;
                                break done;
                            } else if (balances[operands[3] - 8][operands[1]] < operands[2]) { } else { jump = 0; }
                            break done;

                        case 11:
                        case 12:
                            // Scans slots 10..12 (opcode 11) or 9..12 (opcode 12) for the first
                            // whose column 1 is not 6. If all equal 6, loopCounter passes 12 and
                            // the block stops.
                            for (loopCounter = operands[0] == 11 ? 10 : 9;
                                 loopCounter <= 12 && balances[loopCounter - 8][1] == 6; loopCounter++) ;
                            if (loopCounter > 12) { jump = 0; break done; }
                            break done;
                        case 13:
                            if (boxIds[2] == -1) {
                                jump = 0;

                            }
                            break done;
                        case 14:
                            if (boxIds[2] != -1) {
                                jump = 0;
                            }
                            break done;
                        case 15:// current level
                        {
                            if (storyPoint != operands[1]) {
                                jump = 0;
                            }
                            break done;
                        }
                        case 16:
                        {
                            if (storyPoints[storyPoint][1] != operands[1]) {
                                jump = 0;
                            }
                            break done;
                        }
                        case 17:// VAR
                            if (operands[1] == 0 && (operands[2] == -1 || operands[2] == -6)) {
                                choices[operands[1]] = pickSlot(operands[2]);
                            } else if (operands[1] == 14 && operands[2] == -7) {
                                choices[operands[1]] = boxIds[4];
                            } else if (operands[1] == 16 && operands[2] == -8)
                            {
                                choices[operands[1]] = boxIds[5];
                            } else {
                                choices[operands[1]] = operands[2];
                            }
                            // Var slots 36 and 37 are mirrored into animalTiming[0..1].
                            if (operands[1] >= 36 && operands[1] <= 37) { animalTiming[operands[1] - 36] = operands[2]; break done; }
                            if (operands[1] == 14) {
                                // The value 127 in slot 14 rolls choices[2] in [0,9) and
                                // choices[3] as a multiple of 5. The roll 0 doubles it, for
                                // example 15 becomes 30.
                                if (operands[2] == 127) {
                                    choices[2] = GameCanvas.random(0, 9);
                                    choices[3] = GameCanvas.random(1, 4) * 5;
                                    if (choices[2] == 0) choices[3] = choices[3] << 1;
                                }
                                // The view refresh and the stage entry are deferred until every
                                // block of the step has run, so later ops can still change the
                                // values they read.
                                liveMenu = 1;
                                break done;
                            }
                            if (operands[1] == 35) {
                                needsStage = 1;
                                break done;
                            }
                            if (operands[1] == 40) // DIALOG_EVENT_INGAME
                            {
                                System.out.println("___________ DIALOG_EVENT_INGAME is removed ____________");
                                break done;
                            }

                            if (operands[1] == 16)
                            {
                                choices[17] = operands[2];
                                break done;
                            }
                            // Slots 21..25 also adjust the stat stats[slot-21] through adjustStat,
                            // besides storing the value.
                            if (operands[1] >= 21 && operands[1] <= 25) {
                                adjustStat(operands[1] - 21, operands[2], 16);
                                break done;
                            }
                            if (operands[1] == 45) {
                            }

                            break done;
                        case 18:// VALUE
                            stats[operands[1]] = operands[2];
                            break done;
                        case 19:
                            adjustStat(operands[1], operands[2], 32);
                            // A change to stat 10 charges stat 1 at twice the amount for each
                            // eater. choices[4]==2 adds one eater; for example 3 stats[9] eaters
                            // and +5 gives -40.
                            if (operands[1] == 10) {
                                dateFlashTimer = 2000;
                                flags |= 1;
                                int eaters = stats[9];
                                if (choices[4] == 2) {
                                    eaters += 1;
                                }

                                adjustStat(1, -operands[2] * 2 * eaters, 32);
                            }
                            break done;
                        case 20:
                        case 21:
                            // The operand -2 applies the write to every balance row from 8 to 12.
                            // Otherwise only the single given index is written.
                            if (operands[3] == -2) {
                                instCtr = 8;
                                nextInst = 12;
                            } else {
                                instCtr = operands[3];
                                nextInst = operands[3];
                            }
                            if (operands[0] == 21 && instCtr == 14) {
                                barFlashTimer = operands[2] < 0 ? 5000 : 1000;
                            }
                            for (; instCtr <= nextInst; instCtr++) {
                                if (operands[0] == 20) { balances[instCtr - 8][operands[1]] = operands[2]; } else { balances[instCtr - 8][operands[1]] += operands[2]; }
                            }
                            break done;
                        case 22:// SET_STATE
                            setState(operands[1], 0);
                            if (operands[1] == 3) {

                                // stats[7] of 0 falls back to the level in stats[8]. The selection
                                // value is 3 minus stats[7].
                                if (stats[7] == 0)
                                    setPace(stats[8], false);
                                choiceSelections[3][1] = ((byte) (3 - stats[7]));
                            } else
                            if (operands[1] == 1)
                            {
                                setPace(0, false);
                                choiceSelections[3][1] = ((byte) (3 - stats[7]));
                            }
                            break done;
                        case 23:// SCREEN
                            setScreen(operands[1], 0);
                            break done;
                        case 24:
                            entities[actorSlots[operands[1]]].state = operands[2];
                            break done;
                        case 25:
                            // Sets the step so that the increment at the next run lands on operand
                            // 1. The value -1 jumps to the last step, which ends the script after
                            // this run.
                            if (operands[1] == -1) {
                                pendingTimer = eventScripts[eventSubtype].length - 1;
                                break done;
                            }
                            pendingTimer = operands[1] - 1;

                            break done;
                        case 26:
                            if (operands[1] == -1) {
                                clearLastKey();

                                break done;
                            }
                            // The value -5 reads the room to use from column 2 of the current
                            // level's row.
                            if (operands[1] == -5) {
                                operands[1] = storyPoints[storyPoint][2];
                            }
                            choices[43] = operands[1];
                            setRoom(operands[1]);
                            break done;
                        case 27:
                            // Action 12 is postponed with needsRedraw so the reload happens after
                            // the step finishes, not in the middle of the ops.
                            if (operands[1] == 12) {
                                needsRedraw = 1;
                                break done;
                            }
                            handleAction(operands[1]);
                            break done;
                        case 28:
                            notifyActors(operands[1], operands[2], 0, 0, operands[3], operands[4]);
                            break done;
                        case 29:// SOUND_PLAY
                            // Sound failures are swallowed so a missing or failing sound cannot
                            // abort the script step.
                            try {
                                if (operands[1] == -1) {
                                    stopCurrentSound();
                                }

                                playSound(1, operands[1], 1);
                            } catch (Exception e) {
                            }
                            break done;
                        case 30:
                            setUnitStatus(operands[1], operands[2], operands[3]);
                            break done;
                        case 31:
                            startTransition();
                            setState(7, 0);

                            break done;
                        case 32:
                            needsScript = 1;

                            break done;
                        case 33:
                            setPhaseAndStep(16, 0);
                            stateTimer = -1;
                            break done;
                        case 34:
                            choiceSelections[operands[1]][2] = (byte) (choiceSelections[operands[1]][2] & ~operands[2]);
                            break done;
                        case 35:
                            choiceSelections[operands[1]][2] = (byte) (choiceSelections[operands[1]][2] | operands[2]);
                            break done;
                        case 36:
                            if (loadedRoom == 2) {
                                entities[sceneSlots[0]].state = 12;
                            }
                            break done;
                        case 37:
                            if (operands[1] == 0) {
                                if (unlockedMode == 0 && storyPoint >= 1) {
                                    unlockedMode = 1;
                                }
                                resetLevel();
                                bounceCount = 1;
                            } else {
                                needsRedraw = 1;
                            }
                            // Cases 37 and 38 use a plain break, which falls through to the
                            // per-entity flag OR below. Every other case skips it with break done.
                            break;
                        case 38:
                            break;
                        default:
                            break done;
                    } // switch

                    if (loadedRoom == 2) {
                        entities[sceneSlots[operands[1]]].flags |= operands[2];
                    }
                    }
                    if (jump == 0) { break; }

                } // for

                // In mode 0 only the first block that passes its header test is evaluated, and its
                // result is returned.
                if (mode == 0) { return jump != 0; }
            }
        }
        // A test where no block passes its header has no condition that holds, and changes nothing.
        if (mode == 0) { return false; }
        if (liveMenu != 0) refreshView();
        if (needsStage != 0) enterStage();
        // A script op can request mode 3 (run) of the step that follows in the same subtype, since
        // pendingTimer has already advanced. The last step has none to follow.
        if (needsScript != 0 && pendingTimer < eventScripts[eventSubtype].length - 1) {
            executeScript(3);
        }

        // Once the last step has run, the script is closed and two end notifications are sent:
        // value 0 with mask 16, then value 1 with mask 32. A chained last step has already done so.
        if (eventSubtype != -1 && pendingTimer == eventScripts[eventSubtype].length - 1) {
            eventSubtype = -1;
            if ((counters[10] != 0 || counters[1] != 0) && travelState == 3) {
                setState(8, 0);
            }

            notifyActors(0, 16, 0, 0, 0, 0);
            notifyActors(1, 32, 0, 0, 0, 0);
        }
        if (needsRedraw != 0) {
            loadLevel(true);
            for (int k = 8; k <= 12; k++) {
                entities[actorSlots[k]].refresh();
            }
        }

        return true;
    }

    /**
     * Runs a numbered game action on choices, choiceSelections, entities and the current level
     * (storyPoint).
     */
    private static void handleAction(int action) throws Exception {
        if (action == 0) {
            activeBar = 4;
            choiceSelections[activeBar][2] = (byte) -1;

            if (storyPoint == 15 || storyPoint == 15) {
                choiceSelections[9][2] = (byte) (choiceSelections[9][2] | 1);
            } else {
                choiceSelections[9][2] = (byte) (choiceSelections[9][2] & ~1);
            }

            if (storyPoint == 0 || storyPoint == 8 || storyPoint == 29 || storyPoint == 27) {
                choiceSelections[9][2] =
                    (byte) (choiceSelections[9][2] | 2);
            } else {
                choiceSelections[9][2] = (byte) (choiceSelections[9][2] & ~2);
            }

            setPace(0, true);
            if (storyPoint == 0) {
                inputFlags = inputFlags | 1;
                inputFlags = inputFlags | 2;
            }
        } else if (action == 9) {
            activeBar = 5;
            choiceSelections[activeBar][2] = (byte) -1;
            choiceSelections[5][1] = (byte) 0;
            setPace(0, true);
        } else if (action == 10) {
            setRoom(storyPoints[storyPoint][3]);
        } else if (action == 2) {
            // Walks the entity linked list from firstEntity through next until -1. For kind 1 it
            // copies anim[3][0] into anim[0][0] and anim[2][0].
            actorIndex = firstEntity;

            while (actorIndex != -1) {
                if (entities[actorIndex].kind == 1) {
                    entities[actorIndex].positions[0][0] = entities[actorIndex].positions[2][0] =
                    entities[actorIndex].positions[3][0];
                }

                actorIndex = entities[actorIndex].next;
            }

            activeBar = 3;
            choiceSelections[activeBar][2] = (byte) -1;
            setPace(0, true);
        } else if (action == 3) {
            // Each selected slot 30..41 sets the preset values of choices[30] and [31] and the
            // selection row's column 1.
            switch (choices[16]) {
                case 30:

                    choices[30] = 129;
                    choices[31] = 67;
                    choiceSelections[choices[16]][1] = (byte) 0;

                    break;
                case 31:

                    choices[30] = 66;
                    choices[31] = 129;
                    choiceSelections[choices[16]][1] = (byte) 1;
                    break;
                case 32:

                    choices[30] = 66;
                    choices[31] = 67;
                    choices[32] = 195;
                    choiceSelections[choices[16]][1] = (byte) 1;

                    break;
                case 33:

                    choices[30] = 194;
                    choices[31] = 67;
                    choiceSelections[choices[16]][1] = (byte) 0;
                    break;
                case 34:

                    choices[30] = 129;
                    choices[31] = 66;
                    choiceSelections[choices[16]][1] = (byte) 0;

                    break;
                case 35:

                    choices[30] = 129;
                    choices[31] = 66;
                    choiceSelections[choices[16]][1] = (byte) 0;

                    break;
                case 36:

                    choices[30] = 131;
                    choices[31] = 67;
                    choiceSelections[choices[16]][1] = (byte) 1;
                    break;
                case 37:

                    choices[30] = 66;
                    choices[31] = 129;
                    choiceSelections[choices[16]][1] = (byte) 1;

                    break;
                case 38:

                    choices[30] = 66;
                    choices[31] = 129;
                    choiceSelections[choices[16]][1] = (byte) 1;

                    break;
                case 39:

                    choices[30] = 66;
                    choices[31] = 129;
                    choiceSelections[choices[16]][1] = (byte) 1;

                    break;
                case 40:

                    choices[30] = 66;
                    choices[31] = 129;
                    choiceSelections[choices[16]][1] = (byte) 1;

                    break;
                case 41:

                    choices[30] = 66;
                    choices[31] = 129;
                    choiceSelections[choices[16]][1] = (byte) 1;

                    break;
            }
        } else if (action == 4) {
            int[] go = computeSummary();
            insertHighScore(go[0]);
            setScreen(18, 0);
        } else if (action == 5) {
            // Chooses room 2 or 4 from column 4 of the level row, then adds 1 when choices[7] is
            // over 25. For example, a column value of 1 with choices[7] of 30 gives room 3.
            int xx = 0;
            if (storyPoints[storyPoint][4] == 1) {
                xx = 2;
            } else {
                xx = 4;
            }

            if (choices[7] > 25) {
                xx = xx + 1;
            }

            setRoom(xx);
        } else if (action == 6) {
            setRoom(storyPoints[storyPoint][3]);

            // Clears flags 128 and 64 on the 13 buffered entities before re-marking items. Slots
            // 1, 5 and 6 always get flag 8. Slots 9..12 get it only when their balance row (index
            // minus 8) has column 1 equal to 6.
            for (int i = 0; i < 13; i++) {
                if (entities[sceneSlots[i]] != null) {
                    entities[sceneSlots[i]].flags = entities[sceneSlots[i]].flags & ~128;
                    entities[sceneSlots[i]].flags = entities[sceneSlots[i]].flags & ~64;
                    if (i == 5 || i == 6 || (i == 1)) {
                        entities[sceneSlots[i]].flags = entities[sceneSlots[i]].flags | 8;
                    } else if (i >= 9 && i <= 12) {
                        if (balances[i - 9 + 1][1] == 6) {
                            entities[sceneSlots[i]].flags = entities[sceneSlots[i]].flags | 8;
                        }
                    }
                }
            }
            if (choices[4] == 2) {
                entities[sceneSlots[1]].flags = entities[sceneSlots[1]].flags & ~8;
                entities[sceneSlots[1]].flags = entities[sceneSlots[1]].flags | 128;
            }
            for (int i = 0; i < itemInfo.length; i++) {
                // some levels use the item entries of an earlier level
                int levelIndex = storyPoint;
                if (storyPoint == 14 || storyPoint == 16 || storyPoint == 21 || storyPoint == 3 || storyPoint == 10 || storyPoint == 15 || storyPoint==26 || storyPoint == 33) {
                    levelIndex--;
                }
                if (storyPoint == 11) {
                    levelIndex = levelIndex - 2;
                }
                // Items of this level that are flagged 1 mark a target slot with 128 and their
                // value: type 0 goes to slot 2, odd types 1..5 to slot 5, even types 2..6 to slot
                // 6. Slots 5 and 6 then lose flag 8.
                if (itemInfo[i][3] == (levelIndex) && itemFlags[i][0] == 1) {
                    int index = 0;
                    switch (itemInfo[i][5]) {
                        case 0:
                            index = 2;
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            if (itemInfo[i][5] == 1 || itemInfo[i][5] == 3 || itemInfo[i][5] == 5) {
                                index = 5;
                            } else {
                                index = 6;

                            }
                            break;
                    }
                    entities[sceneSlots[index]].flags = entities[sceneSlots[index]].flags | 128;
                    entities[sceneSlots[index]].sub = itemInfo[i][5];
                    if (index == 5 || index == 6) { entities[sceneSlots[index]].flags = entities[sceneSlots[index]].flags & ~8; }
                }
            }

            for (int i = 0; i < pointItems[storyPoint].length; i++) {
                // The -1 entries of the level's item list are skipped. Listed items flagged 0 mark
                // flag 64, using column 4 of the entry.
                if (pointItems[storyPoint][i] != -1 && itemFlags[pointItems[storyPoint][i]][0] == 0) {

                    int index = 0;
                    byte entry2 = pointItems[storyPoint][i];
                    switch (itemInfo[entry2][4]) {
                        case 0:
                            index = 2;
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            if (itemInfo[entry2][4] == 1 || itemInfo[entry2][4] == 3 || itemInfo[entry2][4] == 5) {
                                index = 5;
                            } else {
                                index = 6;

                            }
                            break;
                    }

                    entities[sceneSlots[index]].flags = entities[sceneSlots[index]].flags | 64;
                    entities[sceneSlots[index]].sub = itemInfo[entry2][4];

                    if (index == 5 || index == 6) { entities[sceneSlots[index]].flags = entities[sceneSlots[index]].flags & ~8; }
                }

            }
        } else if (action == 7) {
            if (storyPoint == 0) {
                choices[27] = 10;
                choices[26] = GameCanvas.random(3, 7);
            } else if (storyPoint == 8) {
                choices[27] = 20;
                choices[26] = GameCanvas.random(1, 6);
            } else if (storyPoint == 29 || storyPoint == 27) {
                choices[27] = 25;
                choices[26] = GameCanvas.random(1, 6);
            }
        } else if (action == 8) {
            // Costs 10 from balances[6][0] for machine 1 and 30 for any other nonzero machine.
            // Machine 0, taken from stats[7] and otherwise stats[8], costs nothing.
            int machine = stats[7];

            if (machine == 0) {
                machine = stats[8];
            }

            if (machine != 0) {
                if (machine == 1) {
                    balances[6][0] -= 10;
                } else {
                    balances[6][0] -= 30;
                }
            }

            barFlashTimer = 1000;
            flags |= 1;
        } else if (action == 11)
        {
            advanceStoryPoint(1);
        } else if (action == 12)
        {
            loadLevel(true);
            for (int k = 8; k <= 12; k++) {
                entities[actorSlots[k]].refresh();
            }

        }
    }

    /**
     * Here choices[12]==2 with goNext starts a new game instead. Otherwise the data is reloaded
     * while stats[10] and dialogText are kept across loadData, and an invalid level (-1) goes to
     * screen 12.
     */
    private static void loadLevel(boolean goNext) throws Exception {
        if (choices[12] == 2 && goNext) {
            initNewGame();
            setScreen(4, 0);
            return;
        } else

        {
            int bufPos = stats[10];
            String txt = dialogText;
            loadData();
            if (storyPoint == -1) { setScreen(12, 0); return; }

            markStoryVisited();

            loadExits();
            entryMode = 1;
            if (storyPoints[storyPoint][1] == 5 || storyPoints[storyPoint][1] == 7) {
                choices[42] = 0;
            } else {
                choices[42] = 2;
            }
            setScreen(13, 0);

            // The advance bonus depends on choices[12]: 0 gives +50/+150, 1 gives +25/+100. After
            // that stats[10] grows by choices[26] before saving.
            if (goNext) {
                if (choices[12] == 0) {
                    balances[6][0] += 50;
                    balances[0][0] += 150;
                } else if (choices[12] == 1) {
                    balances[6][0] += 25;
                    balances[0][0] += 100;
                }
                stats[10] = bufPos + choices[26];
                dialogText = txt;
                saveData();
            }

        }
    }

    private static void resetLevel() {
        saveData();
    }

    // filter 1 matches by kind, 2 by group, 3 by tag; any other value notifies every entity
    private static void notifyActors(int value, int mask, int reserved1, int reserved2, int filter, int filterValue) {
        actorIndex = firstEntity;

        while (actorIndex != -1) {
            boolean verdict = false;

            switch (filter) {
                case 1:
                    verdict = (entities[actorIndex].kind == filterValue)
                        ? false
                        : true;

                    break;
                case 2:
                    verdict = (entities[actorIndex].group == filterValue)
                        ? false
                        : true;

                    break;
                case 3:
                    verdict = (entities[actorIndex].id == filterValue)
                        ? false
                        : true;

                    break;
            }

            if (verdict == false) {
                updateEntity(entities[actorIndex].index, value, mask);
            }

            actorIndex = entities[actorIndex].next;
        }
    }

    // Sets or clears actor flags, saves or restores its position, or sets its state.
    private static void updateEntity(int index, int action, int value) {
        // Actions: 0 sets flag bits, 1 clears them, 2 copies position row 0 into row 1, 3 copies
        // row 1 back into row 0, 4 sets the state. Any other action value does nothing.
        switch (action) {
            case 0:
                entities[index].flags |= value;
                return;
            case 1:
                entities[index].flags &= ~value;
                return;
            case 2:
                // Only indices 0 to 2 of each position row are copied, so a saved position holds
                // three values.
                for (int j = 0; j <= 2; j++) {
                    entities[index].positions[1][j] = entities[index].positions[0][j];
                }
                break;
            case 3:
                for (int j = 0; j <= 2; j++) {
                    entities[index].positions[0][j] = entities[index].positions[1][j];
                }
                break;
            case 4:
                entities[index].state = value;
                return;
            default:
                break;
        }
    }

    // Picks a random slot (from 10 up when type is -6) whose state is not 6; 8 if none is left.
    private static int pickSlot(int type) {
        int slot = -1;
        int freeCount = 0;
        // Slots 9 to 12 map to rows 1 to 4 of slots through the offset of 8. State 6 marks a taken
        // slot.
        for (int index = 9; index <= 12; index++) {
            if (balances[index - 8][1] != 6) {
                freeCount++;
            }
        }

        // If all four are taken, 8 is returned at once; without this check the retry loop below
        // could never end.
        if (freeCount == 0) {
            return 8;
        }

        // The loop retries until it draws a slot not in state 6. A type other than -1 or -6 leaves
        // slot at -1 and loops forever, so callers may pass only those two.
        while (slot == -1) {
            if (type == -1) {
                // The upper bound of 13 is taken as exclusive, matching the 9 to 12 range counted
                // above; with an inclusive bound, slot 13 would read row 5.
                slot = GameCanvas.random(9, 13);
            } else if (type == -6) {
                // With type -6, slot 9 is never picked, yet it still counts toward freeCount. If
                // slot 9 is the only free one, this loop never ends.
                slot = GameCanvas.random(10, 13);
            }

            if (balances[slot - 8][1] == 6) {
                slot = -1;
            }
        }

        return slot;
    }

    // Distance from the scroll position to the next event of the current section, or 0xFFFF.
    private static int distanceToNextEvent() {
        // The search starts at eventIndex, so events already passed are not scanned again. The
        // index only moves forward here.
        for (int index = eventIndex; index < trailEvents[storyPoint].length; index++) {
            // Event x positions are compared against the section offset less stats[5]. The
            // first event lying beyond that point is the next one.
            if (trailEvents[storyPoint][index][0] > storyPoints[storyPoint][0] - stats[5]) {
                // eventIndex is updated as a side effect, so later calls begin their scan from
                // this event.
                eventIndex = index;
                return trailEvents[storyPoint][index][0] - storyPoints[storyPoint][0] + stats[5];
            }
        }
        // 0xFFFF is a sentinel for "no further event in this section", and it is larger than any
        // real distance.
        return 0xFFFF;
    }

    private static void advancePhysics() throws Exception {
        activateEventsInView();
    }

    // Activates pending events that have scrolled into view.
    private static void activateEventsInView() throws Exception {
        // step converts an event's map x into screen x for the current section. For example, an
        // offset of 200 with stats[5] at 50 gives step -150, so an event at 230 lands at x 80.
        int step = -(storyPoints[storyPoint][0] - stats[5]);
        // At most three sections are scanned, starting from the current one, and never past
        // section 36.
        int endIndex = storyPoint + 3 < 36 ? storyPoint + 3 : 36;
        for (int animIdx = storyPoint; animIdx < endIndex; animIdx++) {
            // Only the current section resumes at eventIndex; each following section is scanned
            // from its first event.
            int startFrame = animIdx == storyPoint ? eventIndex : 0;
            int frameIdx;
            for (frameIdx = startFrame; frameIdx < trailEvents[animIdx].length; frameIdx++) {
                int x = trailEvents[animIdx][frameIdx][0] + step;
                // Events appear to be stored in x order, so the first one past x 130 ends the
                // whole scan, including the later sections.
                if (x > 130) {
                    return;
                }
                // Only events still in state 4 and already on screen (x > 0) are activated. Moving
                // them to state 3 stops them firing a second time.
                if (x > 0 && trailEvents[animIdx][frameIdx][1] == 4) {
                    trailEvents[animIdx][frameIdx][1] = 3;

                    int animalType = trailEvents[animIdx][frameIdx][2];
                    int animalID = pickSlot(animalType, -1);
                    // The stored type is replaced by the mapped id. After this, entry [2] holds an
                    // event id rather than a type, and later code reads it that way.
                    trailEvents[animIdx][frameIdx][2] = (short) animalID;
                    tickSlotChances(trailEvents[animIdx][frameIdx][2]);
                }
            }
            // For later sections, step is carried forward by the current section's offset so their
            // events line up on screen after it.
            step = animIdx == storyPoint ? stats[5] : step + storyPoints[storyPoint][0];
        }
    }

    private static boolean runEvent() throws Exception {
        // Entry [1] of an event is its kind. Kinds 1 and 3 run their stored script, kinds 2 and 4
        // map a type first, and kind 5 resets actors.
        switch (trailEvents[storyPoint][eventIndex][1]) {
            case 1:
            case 3: {
                short script = trailEvents[storyPoint][eventIndex][2];
                // A mode 0 call appears to test whether the script can run. If it cannot, a
                // fallback script, mapped from id 16, runs instead and no cooldown is ticked.
                if (!runScript(script, 0)) {
                    runScript(pickSlot(16, -1), 1);
                } else {
                    runScript(script, 1);
                    tickSlotChances(script);
                }
                return true;
            }
            case 2:
            case 4: {
                short type = trailEvents[storyPoint][eventIndex][2];
                int entity = pickSlot(type, 16);
                runScript(entity, 1);
                tickSlotChances(entity);
                return true;
            }
            case 5:
                // Resets the actors that actorIndex entries 8 through 12 point to.
                for (int i = 8; i <= 12; i++) {
                    entities[actorSlots[i]].reset();
                }

                // A pendingScript of 0 means none is queued. In that case false is returned, so
                // the caller sees that nothing ran.
                if (fallbackState != 0) {
                    runScript(fallbackState, 1);
                    return true;
                }
                return false;
            default:
                System.out.println("Story_EventsMap_TriggerCrtEvent() default !!!!!!!!!!!!!!!!!!!!!!!");
                return false;
        }
    }

    private static boolean checkGoal() {
        // choices[12] selects the goal rule. Modes 0 and 1 count as met only once storyPoint is
        // past 1 and balances[6][0] has dropped to 0 or below. Mode 2 counts as met unless
        // balances[6][0] is positive and stats[9] is nonzero.
        switch (choices[12]) {
            case 0:
            case 1:
                if (storyPoint > 1) {
                    return balances[6][0] <= 0;
                }
                break;
            case 2:
                return !(balances[6][0] > 0 && stats[9] != 0);
            default:
                break;
        }
        return false;
    }

    private static void beginState(int state, long timer) {
        gameState = state;
        elapsed = timer;
        // Setting flags to -1 makes render draw the whole new state.
        flags = -1;
    }

    private static void initMinigame() {
        textVariant = 0;
        switch (battleType) {
            case 22: {
                digitX = 0;
                break;
            }
            default:
                System.out.println("____________ Minigame_Init: NOT FOUND");
                break;
        }
        hudSlide = 0;
    }

    private static void openMainMenu() throws Exception {
        try {
            stopSound();
        } catch (Exception ignored) {
        }

        menuOpenTime = System.currentTimeMillis();
        // The button height comes from the width of frame 74, less 5.
        int buttonHeight = imageBanks[9].frameWidth(74) - 5;

        setChoiceMenu(45, screenWidth >> 1, screenHeight >> 1, true, buttonHeight, 3);
        choiceSelections[activeMenu][1] = 0;
        // The current state is saved so the resume action (113) can return to it later.
        returnState = gameState;
    }

    private void handleInput() {
        int pauseMenu = 45;
        setSoftKeys(295, -1);
        moveChoice(activeMenu);
        if (GameCanvas.isKeyPressed(18) || GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11)) {
            // The action of the highlighted item is read from actionTable at the menu's cursor,
            // which is kept in menuState[menu][1].
            switch (actionTable[activeMenu][choiceSelections[activeMenu][1]]) {
                case 94:
                    // Action 94 confirms whatever was chosen earlier in menu 45. 115 sets
                    // countdown 6 and moves to the next phase, 116 changes screen, and 118 leaves
                    // the round first when battleType is 22.
                    if (actionTable[pauseMenu][choiceSelections[pauseMenu][1]] == 115) {
                        countdown = 6;
                        phase++;
                    } else if (actionTable[pauseMenu][choiceSelections[pauseMenu][1]] == 116) {
                        setScreen(-1, 0);
                    } else if (actionTable[pauseMenu][choiceSelections[pauseMenu][1]] == 118) {
                        try {
                            if (battleType == 22) {
                                exitRound();
                            }
                        } catch (Exception ignored) {
                        }
                        phase++;
                    }
                    break;
                case 113:
                    beginState(returnState, 0L);
                    drawListDirty = true;
                    break;
                case 95:
                    setChoiceMenu(pauseMenu, screenWidth >> 1, screenHeight >> 1, true,
                            imageBanks[9].frameWidth(74) - 5, 3);
                    choiceSelections[activeMenu][1] = 0;
                    break;
                case 116:
                // 115, 116 and 118 open confirmation menu 11 with its cursor starting on item 1,
                // rather than acting straight away.
                case 115:
                    setChoiceMenu(11, screenWidth >> 1, screenHeight >> 1, true,
                            imageBanks[9].frameWidth(74) - 5, 3);
                    choiceSelections[activeMenu][1] = 1;
                    break;
                case 118:
                    setChoiceMenu(11, screenWidth >> 1, screenHeight >> 1, true,
                            imageBanks[9].frameWidth(74) - 5, 3);
                    choiceSelections[activeMenu][1] = 1;
                    break;
                case 120:
                    soundEnabled = !soundEnabled;
                    stopSound();
                    playSound(1, 2, 1);
                    break;
                case 121:
                    debugMode = !debugMode;
                    break;
                default:
                    break;
            }
        }

        // Measured from menuOpenTime, so the time spent in this menu can be subtracted from
        // timers.
        pauseDuration = System.currentTimeMillis() - menuOpenTime;
        flags = -1;
    }

    private static void drawScreen() throws Exception {
        drawTitle();
        drawSoftKeys();
    }

    private static void clearRoundStats() {
        for (int i = 0; i < 16; i++) {
            bgRows[i] = 0;
            shownStats[i] = 0;
        }
    }

    private static void runStartPrompt() {
        // elapsed works as a step counter here: at 0 the prompt is built, and at 1 input is
        // awaited.
        if (elapsed == 0L) {
            startText(GameCanvas.getText(407), (screenWidth >> 1), (screenHeight >> 1) - 7, screenWidth - 43, 54, 1);
            int buttonWidth = imageBanks[9].frameWidth(51);
            setChoiceMenu(11, screenWidth >> 1, (screenHeight >> 1) + 35, true,
                    buttonWidth + 2, 3);
            choiceSelections[activeMenu][1] = 0;
            setSoftKeys(modeFlag == 1 ? 0 : 295, -1);

            elapsed += 1L;
            return;
        }

        if (elapsed == 1L) {
            moveChoice(activeMenu);
            if (GameCanvas.isKeyPressed(18) || GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11)) {
                switch (actionTable[activeMenu][choiceSelections[activeMenu][1]]) {
                    case 94:
                        isCheatMode = true;
                        break;
                    case 95:
                        isCheatMode = false;
                        break;
                    default:
                        break;
                }

                // Any confirm key moves to the next phase, even when the chosen action is neither
                // 94 nor 95.
                phase++;
            }
        }
    }

    /**
     * Draws the round overlay: background frame, title, text, status panel and menu text.
     */
    private static void drawRoundHud() throws Exception {
        if (elapsed > 0L) {
            imageBanks[9].drawFrame(GameCanvas.graphics, 82, screenWidth >> 1, 69, 0);
            drawLabel(1, GameCanvas.getText(476), screenWidth >> 1, 40, 3);
            drawText();
            drawStatusPanel();
            drawSoftKeys();
        }
    }

    private static void resetRound() {
        statsCopied = false;
        // countdown 25 marks a timed round, and in that case the score and slot totals are not
        // taken from the game.
        if (countdown != 25) {
            shownStats[12] = bgRows[12] = stats[1];
            shownStats[13] = bgRows[13] = balances[6][0];
        }

        bgRows[15] = 0;
        bgRows[14] = 0;
        choices[13] = 0;
        statCursor = 0;
        resultStep = -1;

        try {
            // Sounds are loaded and then synced together. Any failure is ignored, so the results
            // screen still appears without sound.
            loadSound(-1);
            loadSound(-1);
            GameCanvas.closePack();
        } catch (Exception ignored) {
        }

        if (timed) {
            setupActor(sprites[18], 9, 18, 0, 0);
            setupActor(sprites[19], 9, 19, 0, 0);
        }

        foodFlashTimer = 0;
        barFlashTimer = 0;

        // In goal mode 2, levels 24 and 20 use the alternate stat and text lists, rows 1 and 3,
        // instead of rows 0 and 2.
        if (choices[12] == 2 && (battleType == 24 || battleType == 20)) {
            resultStatIds = roundConfig[digitX][1];
            resultTextIds = roundConfig[digitX][3];
        } else {
            resultStatIds = roundConfig[digitX][0];
            resultTextIds = roundConfig[digitX][2];
        }
    }

    private static void updateRound() throws Exception {
        if (resultStep == -1) {
            resultStep = 0;
        }

        if (!statsCopied) {
            int index = 0;
            // Stat ids below 16 are copied until an id of 16 or more is reached, so each row 0
            // list must end with such an id. statCursor keeps its position across calls.
            while (roundConfig[digitX][0][statCursor] < 16) {
                shownStats[roundConfig[digitX][0][statCursor]] = bgRows[roundConfig[digitX][0][statCursor]];
                statCursor++;
            }

            int bonus = 0;
            if (choices[13] != 0) {
                bonus = roundConfig[digitX][4][difficulty];
            }

            // The bonus from row 4 is added once only, because statsCopied guards it.
            shownStats[12] = bgRows[12] += bonus;
            statsCopied = true;
        }

        if (bgRows[8] != 0) {
            foodFlashTimer = 1;
        }

        // This runs unconditionally, so the flash set just above never survives.
        foodFlashTimer = 0;
        barFlashTimer = 0;

        continueIcon.update(GameCanvas.frameTime);

        if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11)) {
            // Timed rounds skip writing their results back into the persistent game totals.
            if (countdown != 25) {
                stats[13] += bgRows[0];
                stats[18] += bgRows[2];

                // Guards against dividing by zero. stats[14] is a percentage, for example 30 of
                // 40 gives 75.
                if (stats[13] == 0) {
                    stats[14] = 0;
                } else {
                    stats[14] = 100 * stats[18] / stats[13];
                }

                adjustStat(12, bgRows[9] * 1, 16);
                stats[1] = bgRows[12];
                balances[6][0] = bgRows[13];
            }

            // Untimed rounds on level 22 with difficulty below 3, where fewer targets were caught
            // than needed and choices[13] is not 1, go to state 31 instead of moving on.
            if (!timed && collected < goal && battleType == 22 && battleType == 22
                    && difficulty < 3 && choices[13] != 1) {
                beginState(31, 0L);
                return;
            }

            unloadSound(-1);
            unloadSound(-1);
            phase++;
        }
    }

    private static void drawResults(int initialOffset, int spacing, int baseYOffset) throws Exception {
        int[] barColors = new int[]{0xFF0000, 0xFF8040, 0xFFFF00, 0x00FF00};

        imageBanks[9].drawFrame(GameCanvas.graphics, 82, screenWidth >> 1, 69, 0);

        drawLabel(1, GameCanvas.getText(354), screenWidth >> 1, 40, 3);

        for (int i = 0; i < resultTextIds.length; i++) {
            // Stat id 16 marks a formatted text line rather than a numeric row. Its text id is
            // offset by difficulty and textVariant.
            if (resultStatIds[i] != 16) {
                int currentVal = resultStatIds[i];
                int yPos = (screenHeight >> 1) - initialOffset + i * spacing;
                drawLabel(0, GameCanvas.getText(resultTextIds[i]), 15, yPos, 6);
                drawLabel(0, "" + shownStats[currentVal], screenWidth - 15, yPos, 10);
            } else {
                drawFormatted(GameCanvas.getText(resultTextIds[i] + difficulty + textVariant),
                        15, (screenHeight >> 1) + baseYOffset, 6);
            }
        }

        String[] performanceTexts = new String[]{"BAD", "GOOD", "GREAT"};
        int performanceIndex;
        // choices[13] sets the rating: 0 gives BAD, 1 gives GOOD, and anything else gives GREAT.
        if (choices[13] == 0) {
            performanceIndex = 0;
        } else if (choices[13] == 1) {
            performanceIndex = 1;
        } else {
            performanceIndex = 2;
        }

        drawLabel(2, performanceTexts[performanceIndex], 64, 125, 3);

        continueIcon.draw();
    }

    private static void drawRoundTitle() throws Exception {
        imageBanks[9].drawFrame(GameCanvas.graphics, 82, screenWidth >> 1, 69, 0);

        String modeLabel;
        if (battleType == 22 && difficulty >= 3) {
            modeLabel = GameCanvas.getText(463);
        } else if (difficulty == 0) {
            modeLabel = GameCanvas.getText(486);
        } else {
            modeLabel = "NORMAL";
        }

        int modeTextIndex = 0;
        switch (gameState) {
            case 14:
                modeTextIndex = 355;
                break;
            default:
                break;
        }

        drawLabel(0, modeLabel, screenWidth >> 1, 40, 3);
        drawFormatted(GameCanvas.getText(modeTextIndex + difficulty + textVariant),
                screenWidth >> 1, screenHeight >> 1, 3);

        // Blinks the prompt, showing it for the first 500 ms of each second.
        if (System.currentTimeMillis() % 1000L < 500L) {
            drawLabel(1, GameCanvas.getText(319), screenWidth >> 1, screenHeight - 18, 17);
        }
    }

    private static void drawCenteredText(Graphics graphics, String text, int x, int y) {
        drawTextSafe(text, x, y, Graphics.HCENTER);
    }

    private static void drawTextSafe(String text, int x, int y, int anchor) {
        try {
            drawLabel(0, text, x, y, anchor);
        } catch (Exception ignored) {
        }
    }

    // Fills in the %n% and %t% placeholders from the round config and draws the wrapped text.
    private static void drawFormatted(String format, int x, int y, int anchor) throws Exception {
        // Only the first occurrence of each token is replaced. %n% takes row 6 of the round config
        // and %t% takes row 7, both indexed by difficulty.
        String withCount = replaceToken(format, "%n%", String.valueOf(roundConfig[digitX][6][difficulty]));
        String text = replaceToken(withCount, "%t%", String.valueOf(roundConfig[digitX][7][difficulty]));
        short[] lines = font.wrapText(text, 100);
        font.drawWrappedText(GameCanvas.graphics, text, lines, x, y + 12, 0, -1, anchor);
    }

    private static String replaceToken(String text, String token, String replacement) {
        String output = text;
        int tokenIndex = text.indexOf(token);

        if (tokenIndex != -1) {
            output = text.substring(0, tokenIndex) + replacement
                    + text.substring(tokenIndex + token.length(), text.length());
        }

        return output;
    }

    // Boxes are {x, y, width, height}.
    private static boolean rectsOverlap(int[] moving, int[] animalBox) {
        int moveLeft = moving[0];
        int moveSpriteIndex = animalBox[0];

        int moveRight = moving[0] + moving[2];
        int moveRight1 = animalBox[0] + animalBox[2];

        int moveBottom = moving[1];
        int moveBottomY = animalBox[1];

        int moveTop = moving[1] + moving[3];
        int moveTopY = animalBox[1] + animalBox[3];

        // y is compared first, then x. Edges that only touch count as overlapping because the
        // comparisons are strict.
        if (moveTop < moveBottomY) {
            return false;
        }
        if (moveBottom > moveTopY) {
            return false;
        }
        if (moveRight < moveSpriteIndex) {
            return false;
        }
        if (moveLeft > moveRight1) {
            return false;
        }

        return true;
    }

    private static void setExitMenu() {
        if (countdown == 25 || countdown == 6) {
            setScreen(4, 0);
        } else {
            choices[42] = 0;
            setScreen(13, 0);
        }
    }

    // Loads the round's resources, one step per call.
    private void runLoadSteps() throws Exception {
        // Each call runs one phase and returns, which spreads loading over several frames. The
        // caller is expected to advance phase.
        if (phase == 0) {
            stopSound();
            resetSprites();

            // countdown 25 marks the round as timed, and later steps read that flag.
            timed = countdown == 25;
            return;
        }

        if (phase == 1) {
            setMenu(2);
            clearSelection();
            return;
        }

        if (phase == 2) {
            setSpriteState(9, 1, 0, 1);
            setSpriteState(63, 1, 0, 1);
            setSpriteState(15, 1, 0, 1);
            return;
        }

        if (phase == 3) {
            if (timed) {
                partySize = 2;
            }

            int i = 0;
            setSpriteState(68, 1, 0, 1);
            setSpriteState(14, 1, 0, 1);
            setSpriteState(16, 1, 0, 1);
            loadSprites();
            return;
        }

        if (phase == 4) {
            loadSprites();
            // While a load is still pending, phase is stepped back so this step runs again on the
            // next call.
            if (pendingLoad != -1) {
                phase--;
                return;
            }
        } else if (phase == 5) {
            barPos = new int[6];
            focusPoint = new int[6];
            gridCols = new int[6];
            hudBox = new int[6];
            hitRects = new int[5][6];
            diagScores = new int[5][6];
            bodyRects = new int[5][6];
            energy = new int[5];
            animalSpeeds = new int[5];
            animalTimes = new long[5][4];
            dirX = new int[5];
            colTotals = new int[5];
            animalFrames = new int[5];
            animalStates = new int[5][9];
            animalCounters = new int[5][6];
            scoreGrid = new int[2][6];
            dogStates = new int[2];
            allRabbits = new Sprite[5];
            shotSprite = new Sprite(imageBanks[16], 1, 1);
            playerAnimation = new Sprite(imageBanks[14], 1, 1);
            cursorSprite = new Sprite(imageBanks[14], 1, 1);
            hintSprite = new Sprite(imageBanks[14], 1, 1);

            return;
        } else if (phase == 6) {
            for (int i = 0; i < 5; i++) {
                allRabbits[i] = new Sprite(imageBanks[15], 1, 1);
            }

            // Loads sound ids -1, 0 and 1, then one more -1, matching the unloads done in
            // exitRound.
            for (int i = -1; i < 2; i++) {
                loadSound(i);
            }

            loadSound(-1);
            GameCanvas.closePack();

            rabbitIcon = new Sprite(imageBanks[68], 0, 0);
            rabbitIcon.setAnimation(0, 1);

            continueIcon = new Sprite(imageBanks[9], 64, 155);
            continueIcon.setAnimation(20, -1);

            resetGame();
        }
    }

    private void exitRound() throws Exception {
        setSpriteState(69, 2, 0, 1);

        if (timed) {
            setSpriteState(9, 2, 0, 1);
        }

        setSpriteState(68, 2, 0, 1);
        setSpriteState(15, 2, 0, 1);
        // Sprite 14 is released with 255 where the others use 1.
        setSpriteState(14, 2, 0, 255);
        setSpriteState(63, 2, 0, 1);
        setSpriteState(16, 2, 0, 1);
        loadSprites();

        for (int i = -1; i < 2; i++) {
            unloadSound(i);
        }
        unloadSound(-1);

        for (int i = 0; i < 5; i++) {
            allRabbits[i] = null;
            hitRects[i] = null;
            diagScores[i] = null;
            bodyRects[i] = null;
        }

        shotSprite = null;
        playerAnimation = null;
        cursorSprite = null;
        hintSprite = null;
        barPos = null;
        animalStates = null;
        dirX = null;
        colTotals = null;
        rabbitIcon = null;
        Thread.yield();
    }

    private void resetGame() {
        initMinigame();

        isCheatMode = false;
        colIndex = 0;
        checkDone = false;
        loseCount = 0;
        drawCount = 0;
        resultStep = 0;
        elapsed = 0L;

        for (int i = 0; i < 5; i++) {
            resetAnimal(i);
        }

        // Timed rounds keep the difficulty already set. Only untimed rounds take it from
        // choices[11].
        if (!timed) {
            difficulty = choices[11];
        }

        collected = 0;
        goal = roundConfig[0][6][difficulty];
        spawnCount = 0;

        playerLock = -1;
        escapedCount = 0;

        switch (difficulty) {
            case 0:
                // Case 0 falls through into case 1, so the tutorial also gets huntType 1 and the
                // counters reset.
                playerLock = 0;

                tutorialStart = System.currentTimeMillis();
                initAnimalStat(1, 0);
                animalStates[0][1] = 3;
                initAnimalRect(0, (screenWidth >> 1) - 30, (screenHeight >> 1) - 30);
            case 1:
            case 2:
                spawnCount = 0;
                escapedCount = 0;
                huntType = 1;
                System.out.println("............... RABIT HUNTING ONLY.........");
                break;
            case 3:
                spawnCount = 0;
                escapedCount = 0;
                huntType = 1;
                System.out.println(new StringBuffer()
                        .append("............... RABIT HUNTING ONLY FOR SPECIAL OBJECTIVE: ").append(difficulty).toString());
                break;
            default:
                break;
        }

        displayMode = 0;
        // Objective bits: 1 means a target count is set, and 2 means a time limit is set.
        // Difficulty 4 and above has neither.
        if (difficulty < 4) {
            if (goal > 0) {
                displayMode++;
            }
            if (roundConfig[0][7][difficulty] > 0) {
                displayMode += 2;
            }
        }

        barPos[2] = 18;
        barPos[3] = 10;
        barPos[4] = 0;
        barPos[5] = 0;

        // Spawn positions are redrawn until the player box overlaps no animal. This could spin
        // forever if every spot in the range is blocked.
        do {
            if (difficulty == 0) {
            }

            barPos[0] = GameCanvas.random((screenWidth >> 1) + 20, (screenWidth >> 1) + 60);
            barPos[1] = GameCanvas.random((screenHeight >> 1) + 20, (screenHeight >> 1) + 60);

        } while (collidesWithAnimal(barPos));

        moveCount = 0;
        eventFlag = false;
        walkSpeed = 8;
        barTimer = 0L;
        finished = false;
        chaseIndex = -1;
        gridCols[2] = 1;
        gridCols[3] = 1;

        if (playerLock == 0) {
            focusPoint[0] = screenWidth - 30;
            focusPoint[1] = screenHeight - 30;
        } else {
            focusPoint[0] = screenWidth >> 1;
            focusPoint[1] = screenHeight >> 1;
        }

        focusPoint[2] = 13;
        focusPoint[3] = 13;

        cursorHint = 0;
        cursorX3 = 0;
        hudBox[0] = 108;
        hudBox[1] = 2;
        hudBox[2] = 20;
        hudBox[3] = 20;

        clearRoundStats();
        resetRound();
        lastUpdate = roundConfig[0][7][difficulty];
        endCountdown = 0;
        if (lastUpdate > 0L) {
            playing = true;
            // The configured limit is in seconds; for example, 60 becomes 60000 ms.
            lastUpdate *= 1000L;
        } else {
            playing = false;
        }

        // One trail row per animal, plus one more row.
        drawOrder = new int[bodyRects.length + 1][8];
        drawListDirty = true;
        beginState(14, 0L);
    }

    /**
     * Renders the row of rabbit icons sliding in at the bottom of the screen.
     */
    private void drawRabbitRow() throws Exception {
        int queueCount = 5;
        // Icons up to drawCount appear in the first mood; the rest use the second.
        int drawCount = queueCount - bgRows[7];
        if (drawCount < 0) {
            drawCount = 0;
        }

        // A negative hudSlide hides the row. It keeps sliding out, and once it passes below 0 it
        // stops updating.
        if (hudSlide <= -1) {
            return;
        }

        if (29 != gameState) {
            if (System.currentTimeMillis() - lastEventTime < 3000L) {
                if (hudSlide < 20) {
                    // The row slides in over about 500 ms while an event happened in the last 3 s,
                    // otherwise it slides back out. Frame time is in ms.
                    hudSlide += (20 * GameCanvas.frameTime) / 500;
                }
            } else {
                hudSlide -= (20 * GameCanvas.frameTime) / 500;
            }
        }

        for (int rabbitIndex = 0; rabbitIndex < queueCount; rabbitIndex++) {
            // Only the icon at the boundary plays its animation, until that animation ends.
            boolean shouldAnimate = rabbitIndex == drawCount && !this.rabbitIcon.isFinished();

            if (shouldAnimate) {
                this.rabbitIcon.setPosition(35 + (rabbitIndex * 15), screenHeight - 10 + (20 - hudSlide));
                this.rabbitIcon.draw();
                this.rabbitIcon.update(GameCanvas.frameTime);
            } else {
                int mood = rabbitIndex < drawCount ? 0 : 1;
                imageBanks[68].drawFrame(GameCanvas.graphics, mood, 35 + (rabbitIndex * 15), screenHeight - 10 + (20 - hudSlide), 0);
            }
        }
    }

  /**
   * Full redraw of the play field, HUD and overlays. Nothing is drawn unless flags is -1 or the
   * canvas was interrupted; drawListDirty is cleared on every call, so a draw-list rebuild requested
   * while no redraw is due is dropped.
   */
  private void render() throws Exception {
    // redraw only when flagged or after an interruption
    if (flags == -1 || GameCanvas.fullRedraw) {
      GameCanvas.graphics.setColor(0);
      GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
      drawIcon(GameCanvas.graphics);
      // Frames 15 and 16 both show the playing field; frame 16 adds the centred box, countdown and
      // level sprite on top of it.
      if (gameState != 15 && gameState != 16) {
        if (gameState== 29)
          drawScreen();
        else if (gameState== 14) {
          // Returns before the trailing reset, so flags stays -1 and the instructions are redrawn
          // on every call.
          drawRoundTitle();
          return;
        } else if (gameState== 17)
          drawResults(25, 11, 18);
        else if (gameState== 31)
          drawRoundHud();
      } else {
        // The draw list is rebuilt only after a key press has marked it dirty; otherwise the
        // previous order is reused.
        if (drawListDirty) {
          for (int i = 0; i < drawOrder.length; i++) {
            // The first bodyRects.length entries are animals, copied from diagScores; the
            // remaining entries all describe the player, copied from barPos, with type 3.
            if (i < bodyRects.length) {
              // Animals in state 0 keep their old entry, so a stale type 1 row can remain; the
              // draw loops below filter those out by state.
              if (animalStates[i][1] != 0) {
                drawOrder[i][0] = diagScores[i][0];
                drawOrder[i][1] = diagScores[i][1];
                drawOrder[i][2] = diagScores[i][2];
                drawOrder[i][3] = diagScores[i][3];
                drawOrder[i][6] = i;
                drawOrder[i][7] = 1;
              }
            } else {
              drawOrder[i][0] = barPos[0];
              drawOrder[i][1] = barPos[1];
              drawOrder[i][2] = barPos[2];
              drawOrder[i][3] = barPos[3];
              drawOrder[i][6] = 0;
              drawOrder[i][7] = 3;
            }
          }

          // sort by bottom edge so nearer objects are drawn last
          for(int i = 0; i < drawOrder.length; ++i) {
            for(int j = i + 1; j < drawOrder.length; ++j) {
              if (drawOrder[j][1] + drawOrder[j][3] < drawOrder[i][1] + drawOrder[i][3]) {
                int[] tmp = drawOrder[i];
                drawOrder[i] = drawOrder[j];
                drawOrder[j] = tmp;
              }
            }
          }
        }

        // First pass draws everything except animals in states 0, 1 and 8; state 1 animals are
        // drawn in the next pass so they always appear above the player and the other animals.
        for(int i = 0; i < drawOrder.length; ++i) {
          if (drawOrder[i][7] == 1) {
            if (animalStates[drawOrder[i][6]][1] != 1 && animalStates[drawOrder[i][6]][1] != 0 && animalStates[drawOrder[i][6]][1] != 8) {
              allRabbits[drawOrder[i][6]].draw();
            }
          } else if (drawOrder[i][7] == 3) {
            shotSprite.draw();
          }
        }

        for(int i = 0; i < drawOrder.length; ++i) {
          if (drawOrder[i][7] == 1 && animalStates[drawOrder[i][6]][1] == 1) {
            allRabbits[drawOrder[i][6]].draw();
          }
        }

        if (moveCount == 1) {
          hintSprite.draw();
        }

        health();
        int err = 0;

        if (!cursorSprite.isFinished()) {
          cursorSprite.draw();
        }

        tick();

        String dstr;
        if (difficulty == 0) {
          dstr = "T";
        } else if (difficulty < 3) {
          dstr = "N";
        } else {
          dstr = "S";
        }

        // Mode 3 shows both mode names, the seconds left and collected/goal; the other modes show
        // one name plus either the count (mode 1) or the time (mode 2).
        if (displayMode == 3) {
          imageBanks[68].drawFrame(GameCanvas.graphics, 8, 41, 0, 0);
          drawTextSafe(modeNames[escapedCount], 14, 11, 0);
          drawTextSafe(modeNames[huntType], 44, 11, 0);
          drawLabel(0, "LV - " + dstr, 41, 5, 3);
          // lastUpdate counts down in milliseconds and is clamped at 0 for display, e.g. 12345 ms
          // shows as 12.
          int ndelta = lastUpdate < 0L ? 0 : (int)(lastUpdate / 1000L);
          drawCenteredText(GameCanvas.graphics, "" + ndelta, 21, 18);
          // Two-digit goals need more room, so single-digit goals move 11 pixels left to stay
          // aligned.
          drawTextSafe(collected + "/" + goal, 67 + (goal < 10 ? -11 : 0), 18, 8);
        } else {
          imageBanks[68].drawFrame(GameCanvas.graphics, 7, 41, 0, 0);
          drawLabel(0, "LV - " + dstr, 31, 5, 3);
          drawLabel(0, modeNames[0], 41, 13, 3);
          if (escapedCount != 0) {
            imageBanks[68].drawFrame(GameCanvas.graphics, escapedCount, 19, 8, 0);
          }

          if (displayMode == 1) {
            drawTextSafe("" + collected, 21, 15, 8);
            drawTextSafe("/" + goal, 42 + (goal < 10 ? -11 : 0), 15, 8);
          } else if (displayMode == 2) {
            int ndelta = lastUpdate < 0L ? 0 : (int)(lastUpdate / 1000L);
            drawCenteredText(GameCanvas.graphics, "" + ndelta, 41, 15);
          }
        }

        if (difficulty == 3) {
          drawRabbitRow();
        }

        drawSoftKeys();
        if (gameState == 16) {
          imageBanks[63].drawFrame(GameCanvas.graphics, 1, screenWidth >> 1, screenHeight >> 1, 0);
          if (elapsed > 0L) {
            drawText();
          }

          if (elapsed > 10L) {
            continueIcon.draw();
          }
        }
      }

      // Clearing flags means the next frame is drawn only if some state sets flags to -1 again.
      flags = 0;
    }

    drawListDirty = false;
  }

  /**
   * One tick of the main loop. Phases 0–7 load resources, phase 8 runs the game state held in
   * frameCount, and phase 9 either restarts or saves and exits.
   */
  private void runFrame() throws Exception {
    // loading phases
    if (phase >= 0 && phase <= 7) {
      runLoadSteps();
      // Progress runs from 0 to 116 percent as phase goes from 0 to 7, because the divisor is 6
      // and not 7.
      drawLoading(phase * 100 / 6, screenHeight - 18);
      if (phase < 7) {
        ++phase;
      } else if (phase == 7 && GameCanvas.isFinished()) {
        ++phase;
      }
    } else if (phase == 8) {
      // readKey is read once per tick and cleared at the end of the tick, so each key press is
      // handled in only one frame.
      cursorFlag = GameCanvas.readKey();

      try {
        render();
        // Update runs after render, so any state change here first shows on the next tick.
        switch(gameState) {
        case 13:
          if (cursorFlag >= 0) {
            resetGame();
            collected = 0;
            // The goal is read from the first level table for the current difficulty, so
            // difficulty must be a valid column index.
            goal = roundConfig[0][6][difficulty];
          }
          break;
        case 14:
          if (cursorFlag >= 0) {
            beginState(15, 0L);
          }
          break;
        case 15:
          setSoftKeys(modeFlag == 1 ? 8 : 303, -1);
          // Key 18, or an interruption, pauses the game; pauseDuration is later added to every
          // timer.
          if (!GameCanvas.isKeyPressed(18) && !GameCanvas.fullRedraw) {
            // During the tutorial (playerLock 0), the next hint box opens after 1.5 seconds.
            if (playerLock == 0 && System.currentTimeMillis() - tutorialStart > 1500L) {
              beginState(16, 0L);
            }

            int counter = 0;
            // A pass with focus 1 finds an animal near the cursor, which the cursor snaps to when
            // no direction key is held.
            activeAnimal = findAnimalAt(focusPoint, 1);
            if (eventFlag) {
              moveCount = 4;
            }

            // direction keys move the cursor, diagonals are checked first
            if (moveCount != 4) {
              if (!GameCanvas.isKeyDown(7) && (!GameCanvas.isKeyDown(1) || !GameCanvas.isKeyDown(3)) && (!GameCanvas.isKeyDown(8) || !GameCanvas.isKeyDown(10))) {
                if (!GameCanvas.isKeyDown(9) && (!GameCanvas.isKeyDown(1) || !GameCanvas.isKeyDown(4)) && (!GameCanvas.isKeyDown(8) || !GameCanvas.isKeyDown(12))) {
                  if (!GameCanvas.isKeyDown(13) && (!GameCanvas.isKeyDown(2) || !GameCanvas.isKeyDown(3)) && (!GameCanvas.isKeyDown(14) || !GameCanvas.isKeyDown(10))) {
                    if (!GameCanvas.isKeyDown(15) && (!GameCanvas.isKeyDown(2) || !GameCanvas.isKeyDown(4)) && (!GameCanvas.isKeyDown(14) || !GameCanvas.isKeyDown(12))) {
                      if (!GameCanvas.isKeyDown(1) && !GameCanvas.isKeyDown(8)) {
                        if (!GameCanvas.isKeyDown(2) && !GameCanvas.isKeyDown(14)) {
                          if (!GameCanvas.isKeyDown(3) && !GameCanvas.isKeyDown(10)) {
                            if (!GameCanvas.isKeyDown(4) && !GameCanvas.isKeyDown(12)) {
                              if (activeAnimal >= 0 && !checkDone) {
                                setFocusPoint(activeAnimal);
                              }
                            } else {
                              focusPoint[0] += 12;
                              checkDone = false;
                            }
                          } else {
                            focusPoint[0] -= 12;
                            checkDone = false;
                          }
                        } else {
                          focusPoint[1] += 12;
                          checkDone = false;
                        }
                      } else {
                        focusPoint[1] -= 12;
                        checkDone = false;
                      }
                    } else {
                      focusPoint[0] += 9;
                      focusPoint[1] += 9;
                      checkDone = false;
                    }
                  } else {
                    focusPoint[0] -= 9;
                    focusPoint[1] += 9;
                    checkDone = false;
                  }
                } else {
                  focusPoint[0] += 9;
                  focusPoint[1] -= 9;
                  checkDone = false;
                }
              } else {
                focusPoint[0] -= 9;
                focusPoint[1] -= 9;
                checkDone = false;
              }

              if (cursorFlag > 0) {
                drawListDirty = true;
              }
            }

            // The cursor is clamped after moving, so hit tests below never use a point outside the
            // screen.
            clampToScreen(focusPoint);
            int hitIndex;
            // cursorHint 2 means the cursor is over a live animal, 4 over a caught one (state 6), 3
            // a grace period just after leaving an animal, and 0 nothing.
            chaseIndex = hitIndex = findAnimalAt(focusPoint, 0);
            if (hitIndex >= 0) {
              if (animalStates[hitIndex][1] != 6) {
                cursorHint = 2;
              } else {
                cursorHint = 4;
              }
            } else if (cursorHint == 2) {
              lastTime = System.currentTimeMillis();
              cursorHint = 3;
            } else if (cursorHint != 3) {
              cursorHint = 0;
            }

            int dx = focusPoint[0] - barPos[0];
            int dy = focusPoint[1] - barPos[1];
            // Squared distance avoids a square root. The limits 32400, 16900 and 6400 are 180²,
            // 130² and 80² pixels.
            int dist = dx * dx + dy * dy;
            int steps = 0;

            // distance band between player and cursor, 0 is farthest
            int wl;
            if (dist > 32400) {
              wl = 0;
            } else if (dist > 16900) {
              wl = 1;
            } else if (dist > 6400) {
              wl = 2;
            } else {
              wl = 3;
            }

            int dir = -1;

            // direction() is split into eight 32-unit sectors on a 0–255 scale; values above 240
            // wrap around to sector 2, like those at 16 or below.
            if( (dist = GameCanvas.direction(dx, dy)) > 240 || dist <= 16) {
              dir = 2;
            } else if (dist <= 48) {
              dir = 3;
            } else if (dist <= 80) {
              dir = 4;
            } else if (dist <= 112) {
              dir = 5;
            } else if (dist <= 144) {
              dir = 6;
            } else if (dist <= 176) {
              dir = 7;
            } else if (dist <= 208) {
              dir = 0;
            } else if (dist <= 240) {
              dir = 1;
            }

            winCount = 0;

            int wd;
            if (barTimer > 0L) {
              barTimer -= 1L;
            }

            switch(cursorHint) {
              case 2:
                if (overlapsRect(barPos, focusPoint)) {
                  if (playerLock == 1) {
                    beginState(16, 0L);
                  }

                  // A fire press starts a shot only when barTimer has counted down from 7, which
                  // limits how often the player can fire.
                  if ((cursorFlag == 5 || cursorFlag == 11) && moveCount != 4 && barTimer == 0L) {
                    barTimer = 7L;
                    moveCount = 2;
                  }

                  winCount = wl;
                  break;
                }

                // Out of reach the cursor uses animation 6, which has the smallest size, like band
                // 3.
                winCount = 6;
                break;
              case 3:
                // The grace state falls back to 0 after 337 ms away from an animal.
                if (System.currentTimeMillis() - lastTime > 337L) {
                  cursorHint = 0;
                  lastTime = System.currentTimeMillis();
                }

                if ((cursorFlag == 5 || cursorFlag == 11) && moveCount != 4 && barTimer == 0L) {
                  barTimer = 7L;
                  moveCount = 2;
                }

                winCount = wl;
                break;
              case 4:
                if (moveCount != 4 && (cursorFlag == 5 || cursorFlag == 11)) {
                  gridCols[0] = diagScores[hitIndex][0];
                  gridCols[1] = diagScores[hitIndex][1];
                  colIndex = hitIndex;
                  moveCount = 3;
                }

                winCount = 10;
                break;
              case 0:
              case 1:
                if (moveCount != 4 && (cursorFlag == 5 || cursorFlag == 11)) {
                  if (playerLock == -1) {
                    moveCount = 1;
                  }

                  // Tap-to-move path: the target's y is kept so that the player's body stays above
                  // the bottom edge.
                  gridCols = buildPath(barPos, focusPoint[0], focusPoint[1]);
                  if (gridCols[1] > screenHeight - barPos[3]) {
                    gridCols[1] = screenHeight - barPos[3] - 2;
                  }

                  hintSprite.setPosition(gridCols[0] + (focusPoint[2] >> 1), gridCols[1] + (focusPoint[3] >> 1));
                }
                break;
            }

            // cursor size shrinks with distance from the player
            switch (winCount) {
              case 0:
                focusPoint[2] = 13;
                focusPoint[3] = 13;
                break;
              case 1:
                focusPoint[2] = 11;
                focusPoint[3] = 11;
                break;
              case 2:
                focusPoint[2] = 9;
                focusPoint[3] = 9;
                break;
              case 3:
              case 6:
                focusPoint[2] = 6;
                focusPoint[3] = 6;
                break;
              case 4:
                focusPoint[2] = 5;
                focusPoint[3] = 5;
                break;
            }

            playerAnimation.setAnimation(winCount, 1);
            playerAnimation.setPosition(focusPoint[0] + (focusPoint[2] >> 1), focusPoint[1] + (focusPoint[3] >> 1));
            playerAnimation.update(GameCanvas.frameTime);
            int barWidth = 0;
            walkSpeed = 8;
            switch (moveCount) {
              case 0:
                wd = 0;
                switch(dir) {
                  case 1:
                  case 7:
                    ++wd;
                    break;
                  case 2:
                  case 6:
                    wd += 2;
                    break;
                  case 3:
                  case 5:
                    wd += 3;
                    break;
                  case 4:
                    wd += 4;
                    break;
                }

                // The idle aim pose replaces only a finished shot animation (7–11), or an idle or
                // locked animation; an unfinished shot is not cut off.
                if (shotSprite.animation >= 7 && shotSprite.animation <= 11 && shotSprite.isFinished() || shotSprite.animation < 7 || shotSprite.animation == 12) {
                  shotSprite.setAnimation(wd, -1);
                  if (dir > 4) {
                    shotSprite.setTransform(2);
                  } else {
                    shotSprite.setTransform(0);
                  }
                }
                break;
              case 1:
                hintSprite.setAnimation(5, -1);
                hintSprite.update(GameCanvas.frameTime);

                // Moves the player toward gridCols at walkSpeed (8) px per step; when it returns
                // true the walk ends.
                if (moveTowards(-1, gridCols, walkSpeed, true)) {
                  moveCount = 0;
                }

                if (barPos[1] < gridCols[1]) {
                  wd = 6;
                } else {
                  wd = 5;
                }

                shotSprite.setAnimation(wd, -1);
                if (barPos[0] > gridCols[0]) {
                  shotSprite.setTransform(2);
                } else {
                  shotSprite.setTransform(0);
                }
                break;
              case 2:
                // bgRows[0] counts shots and bgRows[1] counts hits; the two give the accuracy
                // percent at the end.
                ++bgRows[0];

                int[] r2 = new int[6];

                r2[2] = 80;
                r2[3] = 80;
                r2[0] = focusPoint[0] - (r2[2] / 2);
                r2[1] = focusPoint[1] - (r2[3] / 2);

                // Outside the tutorial, a shot scares every other animal in states 2–3 into state
                // 5.
                if (playerLock == -1) {
                  for(wd = 0; wd < 5; ++wd) {
                    if (animalStates[wd][1] > 1 && animalStates[wd][1] < 4 && wd != hitIndex) {
                      animalStates[wd][1] = 5;
                    }
                  }
                }

                if (cursorHint != 3 && cursorHint != 0) {
                  if (cursorHint == 2) {
                    if (lastUpdate > 11100 + GameCanvas.frameTime) {
                      playSound(1, -1, 1);
                    }

                    // hit chance in percent
                    int w = 70 + (winCount - 0) * 10;
                    if (playerLock != -1) {
                      w = 101;
                    }

                    if (w > GameCanvas.random(0, 100)) {
                      ++bgRows[1];
                      // Type 1 animals fall to one hit; other animals need two.
                      if (animalStates[hitIndex][0] == 1) {
                        energy[hitIndex] = 2;
                      } else {
                        ++energy[hitIndex];
                      }

                      if (energy[hitIndex] >= 2) {
                        if (difficulty != 3) {
                          drawCount += 5;
                        }

                        if (playerLock == 2) {
                          beginState(16, 0L);
                        }

                        switch(animalStates[hitIndex][0]) {
                          case 1:
                            ++bgRows[2];
                            break;
                          default:
                            System.out.println("................. cursorState unknown ... ");
                            break;
                        }

                        animalStates[hitIndex][1] = 6;
                        bgRows[6] += animalStates[hitIndex][3];
                      } else if (energy[hitIndex] > 0) {
                        animalStates[hitIndex][1] = 5;
                      }

                      cursorSprite.setAnimation(7, 1);
                      cursorSprite.setPosition(diagScores[hitIndex][0] + GameCanvas.random(0, diagScores[hitIndex][2]), diagScores[hitIndex][1] + GameCanvas.random(0, diagScores[hitIndex][3]));
                    } else {
                      cursorSprite.setAnimation(8, 1);

                      // miss marker somewhere around the target, outside of it
                      do {
                        r2[0] = GameCanvas.random(diagScores[hitIndex][0] - 20, diagScores[hitIndex][0] + diagScores[hitIndex][2] + 20);
                        r2[1] = GameCanvas.random(diagScores[hitIndex][1] - 20, diagScores[hitIndex][1] + diagScores[hitIndex][3] + 20);
                      } while(rectsOverlap(r2, diagScores[hitIndex]));

                      cursorSprite.setPosition(r2[0], r2[1]);
                      animalStates[hitIndex][1] = 5;
                    }
                  }
                } else {
                  cursorSprite.setAnimation(8, 1);
                  cursorSprite.setPosition(focusPoint[0], focusPoint[1]);
                }

                wd = 7;
                switch (dir) {
                  case 1:
                  case 7:
                    ++wd;
                    break;
                  case 2:
                  case 6:
                    wd += 2;
                    break;
                  case 3:
                  case 5:
                    wd += 3;
                    break;
                  case 4:
                    wd += 4;
                    break;
                }

                shotSprite.setAnimation(wd, 1);
                if (dir > 4) {
                  shotSprite.setTransform(2);
                } else {
                  shotSprite.setTransform(0);
                }

                moveCount = 0;
                break;
              case 3:
                // Walks to the caught animal, then marks it as picked up (state 7) with a 30-tick
                // counter.
                if (moveTowards(-1, diagScores[colIndex], walkSpeed, true)) {
                  animalTimes[colIndex][3] = 0L;
                  animalStates[colIndex][4] = 30;
                  animalStates[colIndex][1] = 7;
                  stopCurrentSound();
                  stopCurrentSound();
                  playSound(1, 2, 1);
                  moveCount = 0;
                }

                if (barPos[1] < gridCols[1]) {
                  wd = 6;
                } else {
                  wd = 5;
                }

                shotSprite.setAnimation(wd, -1);
                if (barPos[0] > gridCols[0]) {
                  shotSprite.setTransform(2);
                } else {
                  shotSprite.setTransform(0);
                }
                break;
              case 4:
                shotSprite.setAnimation(12, -1);
                // Locked state 4 lasts 2 seconds from eventTime, and pausing shifts eventTime by
                // the paused time.
                if (System.currentTimeMillis() - eventTime > 2000L) {
                  eventFlag = false;
                  moveCount = 0;
                }
                break;
            }

            cursorSprite.update(GameCanvas.frameTime);
            shotSprite.setPosition(barPos[0] + 9, barPos[1] + barPos[3]);
            shotSprite.update(GameCanvas.frameTime);
            updateAnimals();
            if (endCountdown == 0) {
              if (difficulty >= 3) {
                // Survival mode ends after 5 of the tracked events (bgRows[7]); other modes end
                // when the goal is met. endCountdown then counts 3 ticks before play stops.
                if (difficulty == 3 && bgRows[7] >= 5) {
                  collected = -1;
                  endCountdown = 3;
                }
              } else if (collected >= goal) {
                endCountdown = 3;
              }
            }

            if (endCountdown > 0) {
              --endCountdown;
              if (endCountdown == 0) {
                endCountdown = -1;
                lastUpdate = 0L;
                playing = true;
              }
            }

            // Spawning happens only outside the tutorial, while time remains or before play
            // starts. drawCount sets the delay, and each kill adds 5 to it.
            if (playerLock == -1 && (lastUpdate > 0L || !playing)) {
              ++loseCount;
              if (loseCount > drawCount && !finished) {
                loseCount = 0;
                // spawn a new animal only when none is active
                boolean arrived = true;

                for(int i = 0; i < 5; ++i) {
                  if (animalStates[i][1] >= 1 && animalStates[i][1] <= 5) {
                    arrived = false;
                  }
                }

                if (arrived) {
                  for(int i = 0; i < 5; ++i) {
                    if (animalStates[i][1] == 0) {
                      ++cursorX3;
                      resetAnimal(i);
                      spawnAnimal(i);
                      break;
                    }
                  }
                }
              }
            }

            if (lastUpdate <= 0L && playing && gameState == 15) {
              if (bgRows[8] > 100) {
                bgRows[8] = 100;
              }

              if (bgRows[0] == 0) {
                bgRows[5] = 0;
              } else {
                // Accuracy in percent, e.g. 7 hits out of 10 shots gives 70. A round with no shots
                // gives 0 to avoid dividing by zero.
                bgRows[5] = bgRows[1] * 100 / bgRows[0];
              }

              // choices[13] is the result grade, with 0 meaning failed. In survival the grade
              // falls with each bgRows[7] event, and a round with no shots fails.
              if (collected >= goal) {
                if (difficulty == 3) {
                  if (bgRows[7] < 5 && bgRows[0] != 0) {
                    if (bgRows[7] == 0) {
                      choices[13] = 2;
                    } else {
                      choices[13] = 1;
                    }
                  } else {
                    choices[13] = 0;
                  }
                } else {
                  choices[13] = 2;
                }
              } else if (difficulty != 3) {
                choices[13] = 0;
              }

              if (!timed && choices[13] != 0 && choices[11] < 2) {
                choices[11] = difficulty + 1;
              }

              stopSound();
              beginState(17, 0L);
              cursorFlag = -1;
            }

            // The level clock runs only after the tutorial, so its timers do not count down during
            // hints.
            if (playerLock == -1) {
              lastUpdate -= GameCanvas.frameTime;
              elapsed -= GameCanvas.frameTime;
            }

            flags = -1;
            break;
          } else {
            openMainMenu();
            beginState(29, 0L);
          }
          break;
        case 16:
          if (elapsed == 0L) {
            // The box text id is 453 + playerLock, so each tutorial step shows its own message.
            setTextAndShow(453 + playerLock, screenWidth >> 1, screenHeight >> 1, screenWidth >> 1, screenHeight, 0);
            showSoftKeySprites(-1, -1);
            flags = -1;
          }

          if (elapsed > 10L) {
            continueIcon.update(GameCanvas.frameTime);
            if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11)) {
              // Confirming moves to the next tutorial step; after step 2 the tutorial ends (-1).
              ++playerLock;
              if (playerLock > 2) {
                playerLock = -1;
              }

              beginState(15, 0L);
            }

            flags = -1;
          }

          ++elapsed;
          break;
        case 17:
          updateRound();
          flags = -1;
          break;
        case 18:
          ++phase;
          break;
        case 29:
          handleInput();
          // shift timers by the paused time once the pause ends
          if (gameState != 29) {
            lastTime += pauseDuration;
            eventTime += pauseDuration;

            for(int i = 0; i < 5; ++i) {
              animalTimes[i][0] += pauseDuration;
              animalTimes[i][1] += pauseDuration;
              animalTimes[i][2] += pauseDuration;
              animalTimes[i][3] += pauseDuration;
            }
          }
          break;
        case 31:
          runStartPrompt();
          flags = -1;
          break;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      cursorFlag = -1;
    } else if (phase == 9) {
      // With isCheatMode set and no timer running, the level restarts instead of exiting.
      if (!timed && isCheatMode) {
        resetGame();
        beginState(14, 0L);
        phase = 8;
      } else {
        if (choices[11] == 0) {
          choices[11] = 1;
        }

        saveData();
        setExitMenu();
      }
    }
  }

    private static void tick() {
        playerAnimation.draw();
    }

    /**
     * Moves one step towards target and returns true once the next step would overlap it, or when
     * the distance is under one speed unit on both axes. A negative animal index moves barPos
     * instead of a body rect. With avoid set, a blocked step slides along the obstacle using the
     * remembered direction in rect[4] (x) or rect[5] (y).
     */
    private boolean moveTowards(int animal, int[] target, int speed, boolean avoid) {
        drawListDirty = true;
        int[] rect;
        if (animal < 0) {
            rect = barPos;
        } else {
            rect = bodyRects[animal];
        }

        int dx = target[0] - rect[0];
        int dy = target[1] - rect[1];
        // Number of whole steps on each axis, so the per-step move is the distance split evenly.
        // For dx=90, dy=-30, speed=30 this gives 3 and 1, steps=3, and each move is (30,-10).
        int stepsX = dx / speed;
        int stepsY = dy / speed;
        int slideX = 0;
        int reached = 0;
        if (stepsX < 0) {
            stepsX *= -1;
        }

        if (stepsY < 0) {
            stepsY *= -1;
        }

        int steps;
        if (stepsX > stepsY) {
            steps = stepsX;
        } else {
            steps = stepsY;
        }

        int moveX = 0;
        int moveY = 0;
        // Guarding here keeps the divisions by steps below from dividing by zero.
        if (steps == 0) {
            return true;
        }

        // Test the next position against the target, then undo the trial move so the rect is
        // unchanged until shiftAnimal applies the real one.
        rect[0] += dx / steps;
        rect[1] += dy / steps;
        if (rectsOverlap(rect, target)) {
            reached = 1;
        }

        rect[0] -= dx / steps;
        rect[1] -= dy / steps;
        if (reached != 0) {
            return true;
        }

        // A move is being made, so a cached findAnimalAt result may be stale.
        checkDone = false;
        if (avoid) {
            // rect[4] and rect[5] remember the direction to slide along an obstacle
            rect[0] += dx / steps;
            int slideY;
            // The x step alone is blocked: prefer sliding on y, and if no y direction is set,
            // choose one from whether the plain y step is also blocked.
            if (collidesWithAnimal(rect)) {
                rect[0] -= dx / steps;
                slideY = 1;
                if (rect[5] == 0) {
                    rect[1] += dy / steps;
                    if (collidesWithAnimal(rect)) {
                        if (dy <= 0) {
                            rect[5] = 1;
                        } else {
                            rect[5] = -1;
                        }
                    } else if (dy > 0) {
                        rect[5] = 1;
                    } else {
                        rect[5] = -1;
                    }

                    rect[1] -= dy / steps;
                }
            } else {
                // The x step is free, so add the y step to see whether the diagonal is blocked; if
                // so, slide on x in the direction of dx. A free diagonal clears the x slide
                // memory.
                rect[1] += dy / steps;
                if (collidesWithAnimal(rect)) {
                    slideX = 1;
                    if (rect[4] == 0) {
                        if (dx > 0) {
                            rect[4] = 1;
                        } else {
                            rect[4] = -1;
                        }
                    }
                } else {
                    rect[4] = 0;
                }

                // Both trial offsets are undone in reverse so the rect ends exactly where it
                // started.
                rect[1] -= dy / steps;
                rect[0] -= dx / steps;
                slideY = 0;
            }

            // Only reached when the diagonal was free in the first pass; this repeats the check
            // with y applied first, so a y-only block is also detected.
            if (slideX == 0 && slideY == 0) {
                rect[1] += dy / steps;
                if (collidesWithAnimal(rect)) {
                    rect[1] -= dy / steps;
                    slideX = 1;
                    if (rect[4] == 0) {
                        rect[0] += dx / steps;
                        if (collidesWithAnimal(rect)) {
                            if (dx / steps <= 0) {
                                rect[4] = 1;
                            } else {
                                rect[4] = -1;
                            }
                        } else if (dx > 0) {
                            rect[4] = 1;
                        } else {
                            rect[4] = -1;
                        }

                        rect[0] -= dx / steps;
                    }
                } else {
                    rect[0] += dx / steps;
                    if (collidesWithAnimal(rect)) {
                        slideY = 1;
                        if (rect[5] == 0) {
                            if (dy > 0) {
                                rect[5] = 1;
                            } else {
                                rect[5] = -1;
                            }
                        }
                    } else {
                        rect[5] = 0;
                    }

                    rect[0] -= dx / steps;
                    rect[1] -= dy / steps;
                    slideX = 0;
                }
            }

            // Off screen the slide directions are reset to point along the travel direction, so
            // the animal does not keep sliding away from the screen.
            if (isOffScreen(rect)) {
                if (dy > 0) {
                    rect[5] = 1;
                } else {
                    rect[5] = -1;
                }

                if (dx > 0) {
                    rect[4] = 1;
                } else {
                    rect[4] = -1;
                }
            }

            // A slide moves a full speed unit on one axis only; with no slide set, fall back to
            // the sign of the distance.
            if (slideX != 0) {
                if (rect[4] == 0) {
                    if (dx < 0) {
                        moveX = -speed;
                    } else {
                        moveX = speed;
                    }
                } else {
                    moveX = rect[4] * speed;
                }
            } else if (slideY != 0) {
                if (rect[5] == 0) {
                    if (dy < 0) {
                        moveY = -speed;
                    } else {
                        moveY = speed;
                    }
                } else {
                    moveY = rect[5] * speed;
                }
            } else {
                moveX = dx / steps;
                moveY = dy / steps;
            }
        } else {
            moveX = dx / steps;
            moveY = dy / steps;
        }

        // The move is applied to every rect of the animal together, so body, draw and hit rects
        // never drift apart.
        shiftAnimal(animal, moveX, moveY);
        return false;
    }

    /**
     * Index below zero shifts barPos only; otherwise the three per-animal rects move by the same
     * offset.
     */
    private static void shiftAnimal(int animal, int offsetX, int offsetY) {
        if (animal < 0) {
            barPos[0] += offsetX;
            barPos[1] += offsetY;
            return;
        }

        bodyRects[animal][0] += offsetX;
        bodyRects[animal][1] += offsetY;
        diagScores[animal][0] += offsetX;
        diagScores[animal][1] += offsetY;
        hitRects[animal][0] += offsetX;
        hitRects[animal][1] += offsetY;
    }

    /**
     * Returns a new 6-int target at (x,y) with source's size. If that spot collides, it is moved 2
     * pixels per axis per loop towards the screen centre, judged from the original point, until
     * free. If nothing frees it, the loop does not end.
     */
    private int[] buildPath(int[] source, int x, int y) {
        int[] start = new int[6];
        int[] path = new int[6];
        path[0] = x;
        start[0] = x;
        path[1] = y;
        start[1] = y;
        start[2] = path[2] = source[2];
        start[3] = path[3] = source[3];

        // nudge the point towards the screen centre until it is free
        while (collidesWithAnimal(path)) {
            if (start[0] < screenWidth >> 1) {
                path[0] += 2;
            } else {
                path[0] -= 2;
            }

            if (start[1] < screenHeight >> 1) {
                path[1] += 2;
                continue;
            }

            path[1] -= 2;
        }

        return path;
    }

    /**
     * Updates each non-idle animal and places its sprite at the bottom-centre of its draw rect,
     * except state 1, which is pinned to the left or right screen edge.
     */
    private void updateAnimals() throws Exception {
        for (int index = 0; index < 5; ++index) {
            if (animalStates[index][1] != 0) {
                updateAnimal(index);
                if (animalStates[index][1] > 1) {
                    allRabbits[index].setPosition(diagScores[index][0] + (diagScores[index][2] >> 1), diagScores[index][1] + diagScores[index][3]);
                    if (animalStates[index][1] != 6) {
                        allRabbits[index].setTransform(0);
                        // Frame 2 is used when moving right.
                        if (dirX[index] > 0) {
                            allRabbits[index].setTransform(2);
                        }
                    }
                } else if (animalStates[index][1] == 1) {
                    allRabbits[index].setTransform(0);
                    if (diagScores[index][0] < 0) {
                        allRabbits[index].setTransform(2);
                        allRabbits[index].setPosition(0, diagScores[index][1]);
                    } else {
                        allRabbits[index].setPosition(screenWidth, diagScores[index][1]);
                    }
                } else {
                    allRabbits[index].setPosition(diagScores[index][0] + (diagScores[index][2] >> 1), diagScores[index][1] + diagScores[index][3]);
                }

                allRabbits[index].update(GameCanvas.frameTime);
            }
        }
    }

    /**
     * Advances one animal's state machine by one frame.
     */
    private void updateAnimal(int index) throws Exception {
        if (animalStates[index][1] == 0) {
            return;
        }

        int width = 0;
        int height = 0;
        int[] sight = new int[6];
        int margin = 0;
        // Sight margin grows the detection box: 20 px around an eating animal, 30 px when walking
        // or alerted. A 15x15 walker checks a 75x75 box.
        if (animalStates[index][1] == 3) {
            margin = 20;
        } else if (animalStates[index][1] == 2 || animalStates[index][1] == 4) {
            margin = 30;
        }

        sight[0] = diagScores[index][0] - margin;
        sight[1] = diagScores[index][1] - margin;
        sight[2] = diagScores[index][2] + margin * 2;
        sight[3] = diagScores[index][3] + margin * 2;
        // The player is noticed only while not locked, only in states 2 and 3, and only when the
        // animal is fully on screen. The previous state is kept in slot 8 and the time in
        // animalTimes[i][2].
        if (playerLock == -1 && animalStates[index][1] >= 2 && animalStates[index][1] < 4 && isInsideScreen(diagScores[index])) {
            int seesPlayer = 0;
            if (rectsOverlap(barPos, sight)) {
                seesPlayer = 1;
            }

            switch (animalStates[index][0]) {
                case 1:
                    if (seesPlayer != 0) {
                        animalTimes[index][2] = System.currentTimeMillis();
                        animalStates[index][8] = animalStates[index][1];
                        animalStates[index][1] = 4;
                    }
                    break;
                default:
                    System.out.println("................. Update_Animal UNKNOWN");
                    break;
            }
        }

        // Facing is taken from the target relative to the current position; equal coordinates
        // count as -1.
        if (animalCounters[index][0] > diagScores[index][0]) {
            dirX[index] = 1;
        } else {
            dirX[index] = -1;
        }

        if (animalCounters[index][1] > diagScores[index][1]) {
            colTotals[index] = 1;
        } else {
            colTotals[index] = -1;
        }

        int animation = 0;
        switch (animalStates[index][1]) {
            case 0:
                return;
            case 1: {
                // An animal waits 3 seconds at the edge before entering; at difficulty 3 it comes
                // in alerted rather than walking.
                if (System.currentTimeMillis() - animalTimes[index][0] < 3000L) {
                    if (diagScores[index][0] < 0) {
                        allRabbits[index].setAnimation(4, -1);
                        return;
                    }

                    allRabbits[index].setAnimation(4, -1);
                    return;
                }

                allRabbits[index].setTransform(0);
                if (difficulty == 3) {
                    animalStates[index][1] = 4;
                } else {
                    animalStates[index][1] = 2;
                }

                int startX = 0;
                // Snaps the rect to just outside the edge it is on, so it walks in from there.
                if (diagScores[index][0] < 0) {
                    startX = -diagScores[index][2];
                } else if (diagScores[index][0] > screenWidth) {
                    startX = screenWidth;
                }

                initAnimalRect(index, startX, diagScores[index][1]);
                return;
            }
            case 2:
                switch (animalStates[index][0]) {
                    case 1:
                        break;
                    default:
                        System.out.println("................. ANIMAL_STATE_WALK UNKNOWN");
                        break;
                }

                // On arrival, a positive stop count in slot 6 starts eating; with none left the
                // animal is reset.
                if (moveTowards(index, animalCounters[index], animalStates[index][4], true)) {
                    if (animalStates[index][6] > 0) {
                        animalTimes[index][1] = System.currentTimeMillis();
                        animalStates[index][1] = 3;
                    } else {
                        resetAnimal(index);
                    }
                } else if (colTotals[index] == 1) {
                    allRabbits[index].setAnimation(0, -1);
                } else {
                    allRabbits[index].setAnimation(1, -1);
                }

                // With no stops left, leaving the screen ends the animal even before reaching its
                // target.
                if (animalStates[index][6] == 0 && isOffScreen(diagScores[index])) {
                    resetAnimal(index);
                    return;
                }
                break;
            case 3: {
                switch (animalStates[index][0]) {
                    case 1:
                        animation = 2;
                        break;
                    default:
                        System.out.println("................. ANIMAL_STATE_EAT UNKNOWN");
                        break;
                }

                // While the player is locked, animal 0's eating timer keeps restarting, so it does
                // not leave.
                if (playerLock != -1 && index == 0) {
                    animalTimes[index][1] = System.currentTimeMillis();
                }

                // After 3 seconds of eating one stop is used. With stops left, a random free spot
                // on screen is chosen as the next target; otherwise the animal heads off screen.
                // The random loop does not end if no free spot exists.
                if (System.currentTimeMillis() - animalTimes[index][1] > 3000) {
                    --animalStates[index][6];
                    if (animalStates[index][6] > 0) {
                        int[] nextTarget = new int[6];
                        nextTarget[3] = 1;
                        nextTarget[2] = 1;

                        do {
                            nextTarget[0] = random(0, screenWidth - diagScores[index][2]);
                            nextTarget[1] = random(0, screenHeight - diagScores[index][3]);
                        } while (collidesWithAnimal(nextTarget));

                        animalCounters[index] = nextTarget;
                    } else {
                        animalCounters[index] = offscreenTarget(diagScores[index]);
                    }

                    animalStates[index][1] = 2;
                    return;
                }

                if (colTotals[index] == 1) {
                    allRabbits[index].setAnimation(animation, -1);
                    return;
                }

                allRabbits[index].setAnimation(animation + 1, -1);
                return;
            }
            case 4:
                switch (animalStates[index][0]) {
                    case 1:
                        // At difficulty 3 an alerted animal chases barPos at speed 4. Catching it
                        // counts a catch and raises the event once, guarded by eventFlag. At other
                        // levels the animal only pauses for 1 second before running.
                        if (difficulty == 3 && animalStates[index][0] == 1) {
                            animalStates[index][4] = 4;
                            if (diagScores[index][0] - barPos[0] > 0) {
                                dirX[index] = -1;
                            } else {
                                dirX[index] = 1;
                            }

                            animalCounters[index][0] = barPos[0];
                            animalCounters[index][1] = barPos[1];
                            animalCounters[index][2] = barPos[2];
                            animalCounters[index][3] = barPos[3];
                            if (moveTowards(index, animalCounters[index], animalStates[index][4], true)) {
                                if (!eventFlag) {
                                    ++animalSpeeds[index];
                                    ++bgRows[7];
                                    if (hudSlide < 0) {
                                        hudSlide = 0;
                                    }

                                    lastEventTime = System.currentTimeMillis();
                                    rabbitIcon.setAnimation(0, 1);
                                    eventFlag = true;
                                    eventTime = System.currentTimeMillis();
                                }

                                animalStates[index][1] = 5;
                            }
                        } else {
                            switch (animalStates[index][0]) {
                                case 1:
                                    animation = 2;
                                    break;
                                default:
                                    break;
                            }

                            if (System.currentTimeMillis() - animalTimes[index][2] > 1000L) {
                                animalStates[index][1] = 5;
                            }
                        }

                        if (colTotals[index] == 1) {
                            allRabbits[index].setAnimation(animation, -1);
                            return;
                        }

                        allRabbits[index].setAnimation(animation + 1, -1);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                switch (animalStates[index][0]) {
                    case 1:
                        break;
                    default:
                        System.out.println(".............. ANIMAL_STATE_RUN UNKNOWN ......");
                        break;
                }

                // A fleeing animal moves at speed 2 with energy left and 4 without.
                if (energy[index] > 0) {
                    animalStates[index][4] = 2;
                } else {
                    animalStates[index][4] = 4;
                }

                // The escape target is recomputed each frame from the player's current position.
                animalCounters[index] = offscreenTarget(diagScores[index]);
                if (moveTowards(index, animalCounters[index], animalStates[index][4], true)) {
                    resetAnimal(index);
                }

                if (colTotals[index] == 1) {
                    allRabbits[index].setAnimation(0, -1);
                    return;
                }

                allRabbits[index].setAnimation(1, -1);
                return;
            case 6:
                switch (animalStates[index][0]) {
                    case 1:
                        width = 9;
                        height = 5;
                        // A zero time in animalTimes[i][3] means the pose has not started; the
                        // animation plays once, and the time is recorded when the sprite reports
                        // visible.
                        if (animalTimes[index][3] == 0L) {
                            animation = 6;
                            break;
                        }

                        if (chaseIndex == index) {
                            animation = 8;
                            break;
                        }

                        animation = 7;
                        break;
                    default:
                        break;
                }

                if (animalTimes[index][3] == 0L) {
                    if (allRabbits[index].isFinished()) {
                        animalTimes[index][3] = System.currentTimeMillis();
                    } else {
                        allRabbits[index].setAnimation(animation, 1);
                    }

                    diagScores[index][2] = width;
                    diagScores[index][3] = height;
                    // The rect, now the pose size, is pulled back fully on screen. A y correction
                    // returns early, skipping the animation call this frame.
                    if (!isInsideScreen(diagScores[index])) {
                        if (diagScores[index][0] < 0) {
                            diagScores[index][0] = diagScores[index][2];
                        } else if (diagScores[index][0] + diagScores[index][2] > screenWidth) {
                            diagScores[index][0] = screenWidth - diagScores[index][2];
                        }

                        if (diagScores[index][1] < 0) {
                            diagScores[index][1] = 0;
                            return;
                        }

                        if (diagScores[index][1] + diagScores[index][3] > screenHeight) {
                            diagScores[index][1] = screenHeight - diagScores[index][3];
                            return;
                        }
                    }
                    break;
                }

                allRabbits[index].setAnimation(animation, 1);
                return;
            case 7:
                // Slot 4 is raised each call, so this move speeds up every frame. On arrival slot
                // 3 is added to bgRows[8], the animal is parked at -53 and returns to idle.
                if (moveTowards(index, hudBox, animalStates[index][4]++, false)) {
                    bgRows[8] += animalStates[index][3];
                    diagScores[index][0] = -53;
                    diagScores[index][1] = -53;
                    endGame();
                    playSound(1, -1, 1);
                    animalStates[index][1] = 0;
                }
                break;
            default:
                break;
        }
    }

    private static void drawIcon(Graphics graphics) {
        imageBanks[14].drawFrame(graphics, 16, screenWidth >> 1, screenHeight >> 1, 0);
    }

    /**
     * Picks the screen corner 53 px beyond the edge, on the side away from barPos. When either
     * coordinate equals barPos, no branch matches and the target stays at (0,0) with size 1x1.
     */
    private static int[] offscreenTarget(int[] rect) {
        int[] target;
        (target = new int[6])[2] = 1;
        target[3] = 1;
        if (rect[0] < barPos[0] && rect[1] < barPos[1]) {
            target[0] = -53;
            target[1] = -53;
        } else if (rect[0] > barPos[0] && rect[1] > barPos[1]) {
            target[0] = screenWidth + 53;
            target[1] = screenHeight + 53;
        } else if (rect[0] > barPos[0] && rect[1] < barPos[1]) {
            target[0] = screenWidth + 53;
            target[1] = -53;
        } else if (rect[0] < barPos[0] && rect[1] > barPos[1]) {
            target[0] = -53;
            target[1] = screenHeight + 53;
        }

        return target;
    }

    /**
     * Resets an animal and places it just off the left or right edge at a free height. It then
     * walks to a random free spot with 1 to 3 stops. The roll 10..30 never falls below 10, so the
     * cross-screen branch is not taken. The loop runs until a free start is found.
     */
    private void spawnAnimal(int index) {
        drawListDirty = true;
        random(0, 100);
        animalStates[index][0] = 0;
        int kind = -1;
        if (escapedCount == 0) {
            kind = 1;
        }

        initAnimalStat(kind, index);

        int startX;
        int startY;
        do {
            if (random(0, 2) % 2 == 0) {
                startX = -53;
                startY = random(55, screenHeight - 30);
            } else {
                startX = screenWidth + 53;
                startY = random(30, screenHeight - 30);
            }

            initAnimalRect(index, startX, startY);
        } while (collidesWithAnimal(bodyRects[index]));

        int roll = random(10, 30);
        if (roll < 10) {
            animalCounters[index][3] = 1;
            animalCounters[index][2] = 1;
            if (startX < 0) {
                animalCounters[index][0] = screenWidth + 53;
            } else {
                animalCounters[index][0] = -53;
            }

            animalCounters[index][1] = random(0, screenHeight);
            animalStates[index][6] = 1;
        } else if (roll < 30) {
            animalStates[index][6] = random(1, 3);
            int[] spot;
            (spot = new int[6])[3] = 1;
            spot[2] = 1;

            do {
                spot[0] = random(20, screenWidth - diagScores[index][2] - 20);
                spot[1] = random(20, screenHeight - diagScores[index][3] - 20);
            } while (collidesWithAnimal(spot));

            animalCounters[index] = buildPath(bodyRects[index], spot[0], spot[1]);
        } else {
            animalStates[index][6] = 1;
            // When both spots are active, the later one wins.
            for (int spotIndex = 0; spotIndex < 2; ++spotIndex) {
                if (dogStates[spotIndex] == 1) {
                    animalCounters[index] = buildPath(bodyRects[index], scoreGrid[spotIndex][0], scoreGrid[spotIndex][1]);
                }
            }
        }

        animalFrames[index] = -1;
        if (startX > 0) {
            dirX[index] = -1;
        } else {
            dirX[index] = 1;
        }

        // Initial vertical facing comes from the parity of the start y.
        if (startY % 2 == 0) {
            colTotals[index] = -1;
        } else {
            colTotals[index] = 1;
        }
    }

    /**
     * Only animals in states 2 to 5 block, and a rect never blocks itself. barPos blocks only when
     * frameCount is 15.
     */
    private boolean collidesWithAnimal(int[] rect) {
        for (int index = 0; index < 5; ++index) {
            if (animalStates[index][1] > 1 && animalStates[index][1] < 6 && rectsOverlap(bodyRects[index], rect) && rect != bodyRects[index]) {
                return true;
            }
        }

        if (gameState == 15 && rectsOverlap(rect, barPos) && rect != barPos && barPos != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the animal under rect, -1 if only barPos is hit, and -2 for nothing. mode 0 tests
     * draw rects; mode 1 tests hit rects and skips state 6. While checkDone is set, the cached
     * activeAnimal is returned without testing.
     */
    private int findAnimalAt(int[] rect, int mode) {
        if (checkDone) {
            return activeAnimal;
        } else {
            int[] hits = new int[5];
            int hitCount = 0;

            int index;
            for (index = 0; index < 5; ++index) {
                if (animalStates[index][1] >= 2 && animalStates[index][1] <= 6) {
                    if (mode == 0) {
                        if (rectsOverlap(diagScores[index], rect)) {
                            hits[hitCount++] = index;
                        }
                    } else if (mode == 1 && rectsOverlap(hitRects[index], rect) && animalStates[index][1] != 6) {
                        hits[hitCount++] = index;
                    }
                }
            }

            if (hitCount > 0) {
                if (hitCount > 1) {
                    // The lowest body on screen wins, and a moving animal beats one in state 6.
                    // Each later hit is compared only with the current leader.
                    for (index = 1; index < hitCount; ++index) {
                        if (bodyRects[hits[index]][1] > bodyRects[hits[0]][1] || animalStates[hits[0]][1] == 6 && animalStates[hits[index]][1] != 6) {
                            int swap = hits[0];
                            hits[0] = hits[index];
                            hits[index] = swap;
                        }
                    }
                }

                if (activeAnimal != hits[0]) {
                    checkDone = false;
                }

                return hits[0];
            } else {
                return rectsOverlap(barPos, rect) ? -1 : -2;
            }
        }
    }

    /**
     * Walks the segments between the two rect centres and returns true only if every sample
     * passes. midX equals toX, since fromX + (toX - fromX) = toX.
     */
    private boolean overlapsRect(int[] from, int[] to) {
        int fromX = from[0] + (from[2] >> 1);
        int fromY = from[1] + (from[3] >> 1);
        int toX = to[0] + (to[2] >> 1);
        int toY = to[1] + (to[3] >> 1);
        int midX = fromX + (toX - fromX);
        int midY = fromY + (toY - fromY);
        int[] probe = new int[6];

        for (int segment = 0; segment < segments; ++segment) {
            sampleLine(fromX, fromY, midX, midY, toX, toY, segment);
            probe[0] = sampleX;
            probe[1] = sampleY;
            probe[2] = 2;
            probe[3] = 2;
            if (!alwaysTrue()) {
                return false;
            }
        }

        return true;
    }

    private static boolean alwaysTrue() {
        return true;
    }

    private static void clampToScreen(int[] rect) {
        if (rect[0] < 0) {
            rect[0] = 0;
        }

        if (rect[1] < 0) {
            rect[1] = 0;
        }

        // The vertical limit is on the rect's middle, 10 px above the bottom, not on its lower
        // edge.
        if (rect[1] + (rect[3] >> 1) > screenHeight - 10) {
            rect[1] = screenHeight - 10 - (rect[3] >> 1);
        }

        if (rect[0] + rect[2] > screenWidth) {
            rect[0] = screenWidth - rect[2];
        }
    }

    /**
     * Sets the draw rect at (x,y) and copies it into the body rect; kind 1 is 15x15. The hit rect
     * is enlarged by a third and centred: 15 becomes 20, offset by -2.
     */
    private void initAnimalRect(int index, int x, int y) {
        diagScores[index][0] = x;
        diagScores[index][1] = y;
        switch (animalStates[index][0]) {
            case 1:
                diagScores[index][2] = 15;
                diagScores[index][3] = 15;
                bodyRects[index][0] = diagScores[index][0];
                bodyRects[index][1] = diagScores[index][1];
                bodyRects[index][2] = diagScores[index][2];
                bodyRects[index][3] = diagScores[index][3];
                break;
            default:
                System.out.println("........................... Init_Animal_Rect UNKNOWN");
                break;
        }

        hitRects[index][0] = x - diagScores[index][2] / 6;
        hitRects[index][1] = y - diagScores[index][3] / 6;
        hitRects[index][2] = diagScores[index][2] + diagScores[index][2] / 3;
        hitRects[index][3] = diagScores[index][3] + diagScores[index][3] / 3;
    }

    private static boolean isInsideScreen(int[] rect) {
        // Strict comparisons, so a rect touching any screen edge counts as outside.
        return rect[0] > 0 && rect[1] > 0 && rect[0] + rect[2] < screenWidth && rect[1] + rect[3] < screenHeight;
    }

    private static boolean isOffScreen(int[] rect) {
        // True only when the rect lies wholly past one edge; a partly visible rect is not off
        // screen.
        return rect[0] + rect[2] < 0 || rect[1] + rect[3] < 0 || rect[0] > screenWidth || rect[1] > screenHeight;
    }

    /**
     * Aims 5 px up-left of the animal's centre and sets checkDone, so findAnimalAt keeps returning
     * activeAnimal until a move clears it.
     */
    private static void setFocusPoint(int index) {
        focusPoint[0] = diagScores[index][0] + (diagScores[index][2] >> 1) - 5;
        focusPoint[1] = diagScores[index][1] + (diagScores[index][3] >> 1) - 5;
        checkDone = true;
    }

    /**
     * Returns one animal slot to its idle defaults and parks its sprite off screen at (-5, -5);
     * slots 4 and 7 of animalStates are left as they were, with slot 4 set to 3.
     */
    private void resetAnimal(int index) {
        this.animalStates[index][0] = 0;
        this.animalStates[index][1] = 0;
        this.animalStates[index][4] = 3;
        this.animalStates[index][2] = 0;
        this.animalStates[index][3] = 0;
        this.animalStates[index][5] = 0;
        this.animalStates[index][6] = 0;
        this.animalStates[index][8] = 0;
        animalTimes[index][1] = 0L;
        animalTimes[index][2] = 0L;
        animalTimes[index][0] = 0L;
        animalTimes[index][3] = 0L;
        this.animalCounters[index][0] = 0;
        this.animalCounters[index][1] = 0;
        this.animalCounters[index][2] = 1;
        this.animalCounters[index][3] = 1;
        energy[index] = 0;
        animalSpeeds[index] = 0;
        allRabbits[index].setPosition(-5, -5);
        initActor(allRabbits[index]);
    }

    private static void health() {
        int barWidth;
        if (barTimer > 0L) {
            // Bar shrinks as barTimer rises: timer 1 gives 30*6/7 = 25 pixels, timer 7 or more
            // gives zero or less, so only timers 1 to 6 draw a visible fill.
            barWidth = (int) (30L * (7L - barTimer) / 7L);
            GameCanvas.graphics.setColor(0);
            // Black 32x4 frame is drawn first so the 2-pixel red fill sits one pixel inside it.
            GameCanvas.graphics.fillRect(barPos[0], barPos[1], 32, 4);
            GameCanvas.graphics.setColor(16711680);
            GameCanvas.graphics.fillRect(barPos[0] + 1, barPos[1] + 1, barWidth, 2);
        }
    }

    /**
     * Starts the three timers from the same moment and marks the animal active; only status 1 sets
     * up a state, any other status leaves everything but the timers and the active mark unchanged.
     */
    private void initAnimalStat(int status, int index) {
        animalTimes[index][1] = System.currentTimeMillis();
        animalTimes[index][2] = System.currentTimeMillis();
        animalTimes[index][0] = System.currentTimeMillis();
        this.animalStates[index][1] = 1;
        switch (status) {
            case 1: {
                this.animalStates[index][0] = 1;
                this.animalStates[index][4] = 3;
                this.animalStates[index][3] = GameCanvas.random(1, 6);
                return;
            }
            default:
                System.out.println(" .................. initAnimalStat UNKNOWN");
                return;
        }
    }

    /**
     * Endings 0 to 2 just count frames; ending 3 clears lastUpdate once bgRows[7] reaches 5.
     */
    private static void endGame() {
        switch (difficulty) {
            case 0:
            case 1:
            case 2: {
                ++collected;
                return;
            }
            case 3: {
                if (bgRows[7] >= 5) {
                    lastUpdate = 0L;
                }
                return;
            }
            default:
                return;
        }
    }

    private static void runFloatResult() throws Exception {
        int x;

        // Phase 0 rolls the outcome once, phase 1 shows it until a confirm key is pressed, so the
        // roll is never repeated while the result is on screen.
        if (phase == 0) {
            x = GameCanvas.random(0, 100);
            bgRows[9] = 0;
            bgRows[10] = 0;
            // With choices[7] at 60 or less the odds are 75 in 100 for a small gain, otherwise 50
            // in 100 for a larger gain but also a larger loss.
            if (choices[7] <= 60) {
                if (x < 75) {
                    bgRows[9] = GameCanvas.random(5, 10);
                    bgRows[10] = GameCanvas.random(10, 20);
                } else {
                    bgRows[10] = -GameCanvas.random(10, 20);
                }
            } else if (x < 50) {
                bgRows[9] = GameCanvas.random(10, 20);
                bgRows[10] = GameCanvas.random(20, 40);
            } else {
                bgRows[10] = -GameCanvas.random(20, 40);
            }

            // Message 485 is shown for a loss and 484 for a gain, chosen by the sign of
            // bgRows[10].
            setTextAndShow(bgRows[10] < 0 ? 485 : 484, screenWidth >> 1, screenHeight >> 1, 78, screenHeight, 0);
            sprites[24].setPosition(screenWidth >> 1, screenHeight - 40);
            ++phase;
        } else {
            int px;
            if (phase == 1) {
                // After an interruption the world is stepped and redrawn once before the overlay
                // is painted over it.
                if (GameCanvas.fullRedraw) {
                    actorIndex = firstEntity;

                    while (actorIndex != -1) {
                        entities[actorIndex].update();
                        actorIndex = entities[actorIndex].next;
                    }

                    flags |= 1;
                    drawMain();
                }

                GameCanvas.graphics.setColor(5259296);
                GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                imageBanks[9].drawFrame(GameCanvas.graphics, 82, screenWidth >> 1, 69, 0);
                drawText();
                initActor(sprites[24]);
                imageBanks[9].drawFrame(GameCanvas.graphics, 11, 0, screenHeight, 0);
                drawLabel(0, GameCanvas.getText(86), screenWidth >> 1, 41, 3);
                if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(18)) {
                    stats[12] += bgRows[9];
                    balances[6][0] += bgRows[10];
                    // The balance is clamped so a loss never leaves it negative.
                    if (balances[6][0] < 0) {
                        balances[6][0] = 0;
                    }

                    // Countdown values 25 and 6 go to screen 6 instead of the normal next step.
                    if (countdown == 25 || countdown == 6) {
                        setScreen(6, 0);
                        return;
                    }

                    if (stats[5] == 0) {
                        px = 1;
                        advanceStoryPoint(px);
                        return;
                    }

                    setExitMenu();
                }
            }
        }
    }

    private static void runFerryResult() throws Exception {
        int x;

        if (phase == 0) {
            x = GameCanvas.random(0, 100);
            bgRows[9] = 0;
            bgRows[10] = 0;
            // Unlike runFloatResult there is no branch on choices[7]: always 75 in 100 for a gain.
            if (x < 75) {
                bgRows[9] = GameCanvas.random(5, 10);
                bgRows[10] = GameCanvas.random(20, 40);
            } else {
                bgRows[10] = -GameCanvas.random(10, 20);
            }

            setTextAndShow(bgRows[10] < 0 ? 485 : 484, screenWidth >> 1, screenHeight >> 1, 78, screenHeight, 0);
            sprites[24].setPosition(screenWidth >> 1, screenHeight - 40);
            ++phase;
        } else if (phase == 1) {
            GameCanvas.graphics.setColor(5259296);
            GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
            imageBanks[9].drawFrame(GameCanvas.graphics, 82, screenWidth >> 1, 69, 0);
            drawText();
            initActor(sprites[24]);
            imageBanks[9].drawFrame(GameCanvas.graphics, 11, 0, screenHeight, 0);
            drawLabel(0, GameCanvas.getText(35), screenWidth >> 1, 41, 3);
            if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(18)) {
                stats[12] += bgRows[9];
                balances[6][0] += bgRows[10];
                if (balances[6][0] < 0) {
                    balances[6][0] = 0;
                }

                // Sets stats[5] to 2 before advancing, so the round always continues past this
                // event.
                stats[5] = 2;
                setExitMenu();
            }
        }
    }

    private static void enableSound() {
        soundFlags |= 1;
        // Cached sound bytes are dropped on every enable, so each sound is read from the pack
        // again on first use; three slots means ids 0 to 2.
        soundData = new byte[3][];
    }

    private static void disableSound() {
        soundFlags &= ~1;
    }

    private static void loadSound(int soundId) {
        if (soundId >= 0) {
            try {
                // Sound data is only read while the sound system bit is set; any read failure
                // leaves the slot null.
                if ((soundFlags & 1) != 0) {
                    if (soundData[soundId] == null) {
                        GameCanvas.openPack("/3");
                        soundData[soundId] = GameCanvas.readBytes(soundId);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    private static void unloadSound(int soundId) {
        if (soundId >= 0) {
            try {
                if ((soundFlags & 1) != 0) {
                    // The cached bytes are only released when a player exists.
                    if (player != null) {
                        soundData[soundId] = null;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    static void playSound(int channelId, int soundId, int loopCount) {
        if (soundId < 0) {
            return;
        }
        // A player in state 0 counts as playing here, so a new request is ignored rather than
        // cutting off the current sound.
        if (player != null && player.getState() == 0) {
            return;
        }
        stopCurrentSound();

        try {
            // The player is stopped even when sound is off, so disabling never leaves a sound
            // running.
            if (!soundEnabled || (soundFlags & 1) == 0) {
                return;
            }

            // A stopped player is kept by stopCurrentSound, so it is released before it is replaced.
            if (player != null) {
                player.release();
            }
            player = new Sound(soundData[soundId], 1);
            player.setGain(50);
            if (player != null) {
                // loopCount -1 loops without end, 0 plays once, any other value is passed through
                // as the repeat count.
                if (loopCount == -1) {
                    player.play(0);
                } else if (loopCount == 0) {
                    player.play(1);
                } else {
                    player.play(loopCount);
                }

                currentSound = soundId;
            }
        } catch (Exception e) {
            // On any failure currentSound is reset to -1 so the next update tries to start music
            // again.
            currentSound = -1;
        }

    }

    private static boolean isSoundPlaying() {
        try {
            if ((soundFlags & 1) != 0) {
                if (player == null) {
                    return false;
                }

                if (player.getState() == 0) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static void stopCurrentSound() {
        try {
            if ((soundFlags & 1) != 0) {
                if (player != null) {
                    // A player in state 1 is left alone; any other state is stopped and released.
                    if (player.getState() != 1) {
                        player.stop();
                        player.release();
                        player = null;
                        currentSound = -1;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    static void stopSound() {
        stopCurrentSound();
    }

    private static void updateSound() throws Exception {
        if (!soundEnabled) {
            return;
        }
        // Menus 15 to 17 stop the current sound and play nothing new.
        if (eventSubtype == 15 || eventSubtype == 16 || eventSubtype == 17) {
            if (!isSoundPlaying() || currentSound != -1) {
                stopSound();
            }

            return;
        }

        // Sound 1 is looped as background music except when interrupted, in play mode 2 or on
        // screens 12 and 13; it is restarted only when another sound is set or it has ended.
        if (!GameCanvas.fullRedraw && travelState != 2 && curScreen != 12 && curScreen != 13) {
            if (currentSound != 1 || currentSound == 1 && !isSoundPlaying()) {
                playSound(0, 1, -1);
            }
        }
    }

	/**
	 * Per-frame update driven by curScreen. Case 2 can fall through into case 1's update, and case
	 * 19 always falls through into case 18, so the order of those cases matters. After the switch
	 * the cursor is updated except on screens 12, 13 and 15, and animPhase counts down toward
	 * zero.
	 */
	private static void updateState() throws Exception {
		switch (curScreen) {
			case 0 :
				if (choices[42] == 0) {
					activeBar = 3;
				} else if (choices[42] == 2) {
					activeBar = 5;
				}
				actionTable[5][1] = 23;
				actionTable[4][1] = 23;
				choiceSelections[activeBar][2] = -1;
				openChoiceMenu(3, screenWidth >> 1, screenHeight - 42 - 23);
				choiceSelections[3][1] = 3;
				shownBarValue = balances[6][0];
				resetPosition();
				if (loadedRoom == 2) {
					if (storyPoint >= 34) {
						handleAction(4);
					} else {
						setPhase(17);
					}
				} else {
					setPhase(1);
				}
				if (trailEvents != null && storyPoint >= 0 && trailEvents[storyPoint][0][0] == 0 && storyPoints[storyPoint][0] == stats[5]) {
					runEvent();
				}
				break;

			case 2 : {
				moveChoice(activeMenu);
				setSoftKeys(modeFlag == 1 ? 1 : 296, -1);
				if (loadedRoom != 3 && (isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(11))) {
					// Execute the selected menu item
					switch (actionTable[activeMenu][choiceSelections[activeMenu][1]]) {
						case 79 :
							runScript(38, 1);
							break;
						case 80 :
							GameCanvas.openPack("/6");
							mapPoints = (short[][]) GameCanvas.readAsset(60);
							GameCanvas.closePack();
							focusSlot = storyPoint + mapPoints[storyPoint][4];
							findStartIndex();
							// Walks forward to the next row whose column 4 is zero, stopping at
							// the end of mapPoints, then clamps to 35.
							while (++focusSlot < mapPoints.length && mapPoints[focusSlot][4] != 0) {
							}
							if (focusSlot >= 35) {
								focusSlot = 35;
							}
							// Walks back from there to the previous row whose column 4 is zero;
							// when none exists the loop stops at -1.
							while (--focusSlot > -1 && mapPoints[focusSlot][4] != 0) {
							}
							// The loop above cannot go below -1, so this clamp has no effect.
							if (focusSlot < -1) {
								focusSlot = -1;
							}
							setPhase(15);
							break;
						case 81 :
							updateUnitStatus();
							menuCount = 0;
							menuIndex = 0;
							// Two passes: the first counts items of kind 1, 2 or 3 to size
							// menuOrder, the second fills it with their indices. When none match,
							// menuOrder keeps its old array and menuCount stays 0.
							for (int i = 0; i < itemFlags.length; i++) {
								if (itemFlags[i][0] == 1 || itemFlags[i][0] == 2 || itemFlags[i][0] == 3) {
									menuCount++;
								}
							}
							if (menuCount != 0) {
								menuOrder = new int[menuCount];
								menuCount = 0;
								for (int i = 0; i < itemFlags.length; i++) {
									if (itemFlags[i][0] == 1 || itemFlags[i][0] == 2 || itemFlags[i][0] == 3) {
										menuOrder[menuCount] = i;
										menuCount++;
									}
								}
							}
							// Items of kind 1 first, then by descending second value within a kind
							if (menuCount > 0) {
								// Selection-style swap sort in place. Kind 1 entries move ahead of
								// others, and among equal kinds a larger column 1 comes first;
								// entries of kinds 2 and 3 are not ordered against each other.
								for (int i = 0; i < menuOrder.length; i++) {
									for (int j = i + 1; j < menuOrder.length; j++) {
										if (itemFlags[menuOrder[j]][0] == 1 && itemFlags[menuOrder[i]][0] != 1
												|| itemFlags[menuOrder[j]][0] == itemFlags[menuOrder[i]][0]
														&& itemFlags[menuOrder[i]][1] < itemFlags[menuOrder[j]][1]) {
											int swap = menuOrder[i];
											menuOrder[i] = menuOrder[j];
											menuOrder[j] = swap;
										}
									}
								}
							}
							setPhase(18);
							break;
						case 82 :
							// When balances[6][0] has reached stats[3] this opens phase 19 instead
							// of adjusting the three stats.
							if (balances[6][0] >= stats[3]) {
								setPhase(19);
								break;
							}
							adjustStat(0, 25, 16);
							adjustStat(10, 1, 16);
							adjustStat(1, -10, -1);
							break;
						case 83 :
							runScript(20, 1);
							break;
						case 85 :
							runScript(21, 1);
							break;
						case 86 :
							if (choices[7] < 25) {
								showDialog(406, -1);
								break;
							}
							adjustStat(10, 1, 16);
							setScreen(20, 0);
							break;
						case 87 :
							runScript(19, 1);
							break;
						case 88 :
						case 89 :
						case 90 :
							if (loadedRoom != 2 && travelState != 2 && previousState != 2) {
								setState(2, 0);
							}
							break;
						default :
							break;
					}
				}
				if (curScreen != 2 && curScreen != 1) {
					break;
				}
			}
			case 1 :
				updateStats();
				if (travelState != 2 && previousState != 2) {
					if (curScreen == 1 && frame != curScreen) {
						setChoiceMenu(activeBar, screenWidth >> 1, screenHeight - 42 - 23, true, 0, 0);
					}
					if (layoutDirection == -1) {
						menuFlags |= 2;
					}
					if (eventSubtype == -1 && runningScript == -1) {
						// Bit 0x10 is set only when choiceSelections[3][2] already has some bit
						// set, and is cleared whenever an event subtype or runningScript is active.
						if (choiceSelections[3][2] != 0) {
							choiceSelections[3][2] |= 0x10;
						}
					} else {
						choiceSelections[3][2] &= ~0x10;
					}

					if ((travelState != 5 || stateSetupCount != 0) && travelState != 2 && moveChoice(activeBar)) {
						setPhase(6);
						switch (actionTable[activeBar][choiceSelections[activeBar][1]]) {
							case 22 :
							case 23 :
								setPace(0, true);
								break;
							case 24 :
							case 25 :
							case 26 :
								// Maps action codes 24..26 to pace 1..3 using the slot 3
								// selection, e.g. code 25 gives 25 - 24 + 1 = 2.
								setPace(actionTable[3][choiceSelections[3][1]] - 24 + 1, true);
								break;
							default :
								break;
						}
					}
					menuFlags &= ~2;
					if (activeBar == 4) {
						if (activeBar == activeMenu) {
							setTextAndShow(71, screenWidth >> 1, 120, 100, 35, 0);
						} else if (activeMenu == 9) {
							setTextAndShow(72 + choiceSelections[activeMenu][1], screenWidth >> 1, 120, 100, 35, 0);
						}
					}

					if (curScreen != 2) {
						if (choices[4] == 1 || choices[38] == 1 || choices[39] != 0) {
							if ((isKeyPressed(5) || isKeyPressed(11)) && activeBar == 3) {
								choices[39] = 0;
								executeScript(2);
								break;
							}
							if (choices[39] > 0) {
								choices[39]--;
								if (choices[39] == 0) {
									executeScript(4);
								}
							}
						}
						// cycleCounter is decremented every frame here; case 23 only acts once it
						// is at or below zero, and screen 3 sets it to 2, which delays that action
						// for a few frames after leaving screen 3.
						cycleCounter--;
						int action = -1;
						// Acts only when the selected entry's bit in choiceSelections[..][2] is
						// set, e.g. selection 2 tests bit 0x4. Input bit 1 counts as a press only
						// while bit 2 is clear.
						if ((choiceSelections[activeBar][2] & 1 << choiceSelections[activeBar][1]) != 0
								&& (isKeyPressed(1) || isKeyPressed(8) || isKeyPressed(5) || isKeyPressed(11) || (inputFlags & 1) != 0 && (inputFlags & 2) == 0)) {
							if ((inputFlags & 1) != 0) {
								inputFlags &= ~1;
							}

							switch (actionTable[activeBar][choiceSelections[activeBar][1]]) {
								case 22 :
									action = 10;
									flags |= 1;
									break;
								case 23 :
									if (cycleCounter > 0) {
										break;
									}
									if (activeBar == 3) {
										action = 6;
										break;
									}
									if (activeBar != 4 && (activeBar != 5 || storyPoints[storyPoint][1] == 6)) {
										if (activeBar == 5) {
											action = 8;
										}
										break;
									}
									action = 7;
									break;
								case 24 :
									if (activeBar == 5) {
										action = 28;
									}
									break;
								case 27 :
									action = 9;
									break;
								case 28 :
									if (!isKeyPressed(5) && !isKeyPressed(11)) {
										break;
									}
									showEventScene(pointItems[storyPoint][0]);
									break;
								default :
									break;
							}
							if (action != -1) {
								if (action == 6) {
									cursorX2 = 82;
								}
								// Actions 28 and 6, and actions 7 and 10 outside slot 4, are drawn
								// 12 pixels lower.
								if (action != 28 && action != 6 && (action != 7 && action != 10 || activeBar == 4)) {
									setChoiceMenu(action, cursorX2, screenHeight - 42 - 23, true, imageBanks[9].frameWidth(51) + 2, 33);
								} else {
									setChoiceMenu(action, cursorX2, screenHeight - 42 - 23 + 12, true, imageBanks[9].frameWidth(51) + 2, 33);
								}
								setPhase(2);
							}
						}
						// Bit 2 of inputFlags lasts one frame: it blocks bit 1 from triggering
						// above and is then cleared.
						if ((inputFlags & 2) != 0) {
							inputFlags &= ~2;
						}

						if (loadedRoom == 0 && (activeBar == 4 || activeBar == 5)) {
							// These levels use the entries of an earlier level
							int level = storyPoint;
							// Level 11 maps two levels back; the listed levels map one back, e.g.
							// 14 uses 13.
							if (storyPoint == 14 || storyPoint == 16 || storyPoint == 21 || storyPoint == 3 || storyPoint == 10 || storyPoint == 15 || storyPoint == 26
									|| storyPoint == 33) {
								level = storyPoint - 1;
							}
							if (storyPoint == 11) {
								level = storyPoint - 2;
							}

							for (int i = 0; i < itemInfo.length; i++) {
								if (itemInfo[i][3] == level && itemFlags[i][0] == 1) {
									showUnitScene(i);
								}
							}
						}
						if (activeBar == 4 || activeBar == 5) {
							// Entry 1 of slots 4 and 5 becomes action 28 while this level's first
							// pointItems item has kind 0 in itemFlags, otherwise action 23.
							// pointItems[..][0] of -1 means no item.
							if (pointItems[storyPoint][0] != -1 && itemFlags[pointItems[storyPoint][0]][0] == 0) {
								actionTable[activeBar][1] = 28;
							} else {
								actionTable[activeBar][1] = 23;
							}
						}

						setSoftKeys(modeFlag == 1 ? 8 : 303, -1);

						if ((isKeyPressed(18) || fullRedraw) && curScreen != 2 && (actionMode & 4) == 0 && (actionMode & 8) == 0) {
							setPhase(12);
						}
					}
				}
				break;

			case 3 : {
				int selection = 0;
				cycleCounter = 2;
				if (bubbleId != -1) {
					setSoftKeys(modeFlag == 1 ? 1 : 296, -1);
					moveChoice(activeMenu);
					// Halves barY each frame, rounding up, e.g. 9 becomes 4 and 1 becomes 0.
					barY -= barY + 1 >> 1;
					// Grows by 88 per 500 ms of frameTime, so it reaches its cap of 88 after about
					// half a second.
					dialogOffset += 88 * GameCanvas.frameTime / 500;
					if (dialogOffset > 88) {
						dialogOffset = 88;
					}
					if (!isKeyPressed(5) && !isKeyPressed(11) && !isKeyPressed(18)) {
						break;
					}
					if (loadedRoom == 2) {
						switch (actionTable[activeMenu][choiceSelections[activeMenu][1]]) {
							case 94 :
								stats[19] = 0;
								stats[20] = 0;
								setPhase(17);
								runScript(38, 1);
								if (choices[4] == 2) {
									choices[4] = 0;
								}
								return;
							case 95 :
								setPhase(17);
								break;
							default :
								break;
						}
					}
					stateTimer = 0;
					if (loadedRoom == 0) {
					}
					break;
				}
				setSoftKeys(modeFlag == 1 ? 1 : 296, -1);
				if (!isKeyPressed(5) && !isKeyPressed(11) && !isKeyPressed(18)) {
					break;
				}
				stateTimer = 0;
				// stateTimer ends as 1 only if bounces were counted; the counter is then reset.
				if (bounceCount != 0) {
					stateTimer = 1;
				}
				bounceCount = 0;
				break;
			}

			case 6 :
				animPhase = 0;
				setPhase(7);
				break;

			case 7 :
				if (animPhase == 0) {
					setPhase(1);
				}
				break;

			case 10 :
				if (!isKeyPressed(18) && !isKeyPressed(5) && !isKeyPressed(11)) {
					break;
				}
				setPhase(1);
				break;

			case 11 : {
				int finished = 0;
				if (activeBar == 4 || activeBar == 5) {
					if (pointItems[storyPoint][0] != -1 && itemFlags[pointItems[storyPoint][0]][0] == 0) {
						actionTable[activeBar][1] = 28;
					} else {
						actionTable[activeBar][1] = 23;
					}
				}
				// choices[34] acts as a sequence of bits: 1 leads to 2, then 4, and 0x10 becomes
				// 0x20. At 0x20 the sprites are reloaded and the sequence finishes. The branches
				// are checked in that priority order.
				if ((choices[34] & 1) != 0) {
					fadeLevel = -95;
					choices[34] &= ~1;
					choices[34] |= 2;
				} else if ((choices[34] & 2) != 0) {
					choices[34] &= ~2;
					choices[34] |= 4;
				} else if ((choices[34] & 0x10) != 0) {
					choices[34] = 32;
				} else if ((choices[34] & 4) != 0) {
					fadeLevel = 23;
				} else if ((choices[34] & 0x20) != 0) {
					fadeLevel = -95;
					finished = 1;
					setSpriteState(46, 2, 0, 1);
					loadSprites();
					setSpriteState(47, 2, 0, 1);
					loadSprites();
					setSpriteState(48, 2, 0, 1);
					loadSprites();
					setSpriteState(75, 2, 0, 1);
					loadSprites();
				}
				if ((choices[34] & 4) != 0) {
					sprites[11].setAnimation(1, -1);
				}
				sprites[11].setPosition(fadeLevel, 105);
				if (animalTiming[0] > 0 && animalTiming[1] > 0) {
					sprites[12].setPosition(animalTiming[0], animalTiming[1]);
				}
				if (currentTextId == 205) {
					foodFlashTimer = 1000;
					barFlashTimer = 1000;
					flags |= 1;
				}
				if (isKeyPressed(5) || isKeyPressed(11)) {
					if ((choices[34] & 2) == 0 && (choices[34] & 1) == 0) {
						// With bits 8 and 4 both set, a press moves the sequence to 0x10 instead
						// of finishing. The first assignment is overwritten at once.
						if ((choices[34] & 8) != 0 && (choices[34] & 4) != 0) {
							choices[34] = 0;
							choices[34] = 16;
						} else {
							finished = 1;
						}
					} else {
						if ((choices[34] & 2) != 0) {
							choices[34] &= ~2;
						}
						if ((choices[34] & 1) != 0) {
							choices[34] &= ~1;
						}
						choices[34] |= 4;
					}
				}
				showSoftKeySprites(-1, -1);
				// Leaves unless the sequence finished or an exit was requested; an exit request
				// forces the 0x10 step.
				if (finished == 0 && !exitRequested) {
					break;
				}
				if (exitRequested) {
					choices[34] = 16;
					exitRequested = false;
				}
				animalTiming[0] = -1;
				animalTiming[1] = -1;
				stateTimer = 0;
				break;
			}

			case 12 : {
				if (menuState == 0) {
					stopSound();
					flags |= 2;
					menuState++;
				}
				setSoftKeys(modeFlag == 1 ? 1 : 296, -1);
				setChoiceMenu(29, screenWidth >> 1, 70, true, imageBanks[9].frameWidth(74) - 5, 17);
				moveChoice(activeMenu);
				if (!isKeyPressed(5) && !isKeyPressed(11) && !isKeyPressed(18)) {
					break;
				}
				switch (actionTable[activeMenu][choiceSelections[activeMenu][1]]) {
					case 113 :
						stopSound();
						// Phase is set back to frame, which appears to hold the phase that was
						// active before the menu.
						setPhase(frame);
						flags |= 2;
						countdown = 15;
						break;
					case 115 :
					case 116 :
						setChoiceMenu(11, screenWidth >> 1, 70, true, imageBanks[9].frameWidth(74) - 5, 17);
						choiceSelections[activeMenu][1] = 1;
						setPhase(frame);
						setPhase(13);
						break;
					case 119 :
						setScreen(7, 0);
						choiceSelections[activeMenu][1] = 0;
						return;
					case 120 :
						soundEnabled = !soundEnabled;
						stopSound();
						playSound(1, 2, 1);
						break;
					case 121 :
						debugMode = !debugMode;
						break;
					default :
						break;
				}
				break;
			}

			case 13 : {
				if (menuState == 0) {
					flags |= 2;
					menuState++;
				}
				moveChoice(activeMenu);
				if (!isKeyPressed(5) && !isKeyPressed(11) && !isKeyPressed(18)) {
					break;
				}
				switch (actionTable[activeMenu][choiceSelections[activeMenu][1]]) {
					case 94 :
						if (actionTable[29][choiceSelections[29][1]] == 115) {
							setScreen(4, 0);
							break;
						}
						if (actionTable[29][choiceSelections[29][1]] == 116) {
							setScreen(-1, 0);
						}
						break;
					case 95 :
						setPhase(frame);
						setPhase(12);
						setChoiceMenu(29, screenWidth >> 1, 70, true, imageBanks[9].frameWidth(74) - 5, 17);
						choiceSelections[activeMenu][1] = 0;
						break;
					default :
						break;
				}
				break;
			}

			case 15 :
				if (fullRedraw) {
					playSound(0, 1, -1);
				}
				setSoftKeys(-1, modeFlag == 1 ? 2 : 297);
				if (!isKeyPressed(3) && !isKeyPressed(10)) {
					if (!isKeyPressed(4) && !isKeyPressed(12)) {
						if (isKeyPressed(19)) {
							setSoftKeys(modeFlag == 1 ? 8 : 303, -1);
							focusSlot = storyPoint + mapPoints[storyPoint][4];
							setPhase(1);
						}
						break;
					}
					while (--focusSlot > -1 && mapPoints[focusSlot][4] != 0) {
					}
					if (focusSlot < -1) {
						focusSlot = -1;
					}
					break;
				}
				while (++focusSlot < mapPoints.length && mapPoints[focusSlot][4] != 0) {
				}
				// The forward walk clamps to 34 here, while the case 80 walk clamps to 35.
				if (focusSlot >= 34) {
					focusSlot = 34;
				}
				break;

			case 16 :
				if (menuState == 0) {
					int[] lampTypes = new int[6];
					int count = 0;
					// Collects the indices 0..5 of lamp stats 13..18 that are nonzero.
					for (int i = 13; i <= 18; i++) {
						if (stats[i] != 0) {
							lampTypes[count++] = i - 13;
						}
					}
					// Pick up to four different types at random
					for (int i = 0; i < 4; i++) {
						if (i >= count) {
							activeFlags[i] = 0;
						} else {
							int j;
							// Redraws until the value differs from all earlier picks. count is at
							// least i+1 here, so an unused type always exists and the loop ends;
							// slots past count are set to 0.
							do {
								activeFlags[i] = (byte) lampTypes[GameCanvas.random(0, count)];
								for (j = 0; j < i && activeFlags[i] != activeFlags[j]; j++) {
								}
							} while (j != i);
						}
					}
					timer = 10;
					findStartIndex();
					menuState++;
				} else if (menuState == 1 && timer == 0) {
					// The menuState 1 and 2 steps wait for timer to reach 0, so each step is at
					// least 10 ticks apart.
					if (isKeyPressed(5) || isKeyPressed(11) || isKeyPressed(18)) {
						timer = 10;
						menuState++;
					}
				} else if (menuState == 2 && timer == 0) {
					stateTimer = 0;
					executeScript(6);
				}
				setSoftKeys(modeFlag == 1 ? 1 : 296, -1);
				flags |= 1;
				break;

			case 17 : {
				int nextPhase = -1;
				for (int i = 0; i < pointItems[storyPoint].length; i++) {
					// Marks actors sceneSlots[5] and sceneSlots[6] with 0x40 when this level has an
					// item of kind 0 whose itemInfo column 4 lies in 1..6.
					if (pointItems[storyPoint][i] != -1 && itemFlags[pointItems[storyPoint][i]][0] == 0 && itemInfo[pointItems[storyPoint][i]][4] >= 1
							&& itemInfo[pointItems[storyPoint][i]][4] <= 6) {
						entities[sceneSlots[5]].flags |= 0x40;
						entities[sceneSlots[6]].flags |= 0x40;
					}
				}
				updateStats();
				findObjectAtLeader();
				if (entities[sceneSlots[0]].kind == 0) {
					startText("4 , 6 : " + GameCanvas.getText(350), screenWidth >> 1, 125, 100, 35, 1);
				} else {
					if (entities[sceneSlots[0]].kind != 5 && entities[sceneSlots[0]].kind != 6) {
						startText(" 5 : " + GameCanvas.getText(417 + entities[sceneSlots[0]].kind - 1), screenWidth >> 1, 125, 100, 35, 1);
					} else {
						int kind = entities[sceneSlots[0]].kind;
						// Kinds 5 and 6 pick their text from the sub value of the actor at
						// sceneSlots[kind], e.g. sub 1 gives text 426.
						startText(" 5 : " + GameCanvas.getText(426 + (entities[sceneSlots[kind]].sub - 1)), screenWidth >> 1, 125, 100, 35, 1);
					}

					int kind = entities[sceneSlots[0]].kind;
					if (isKeyPressed(5) || isKeyPressed(11)) {
						int index = 0;
						switch (kind) {
							case 1 :
								if ((entities[sceneSlots[kind]].flags & 0x80) != 0) {
									choices[4] = 0;
									runScript(37, 1);
									entities[sceneSlots[kind]].flags &= ~0x80;
								}
								break;
							case 2 :
							case 5 :
							case 6 : {
								// Handling goes by priority: bit 0x80 shows unit scenes, else bit
								// 0x40 shows event scenes, else the scene sequence in phase 11
								// starts. Each consumed bit is cleared.
								if ((entities[sceneSlots[kind]].flags & 0x80) != 0) {
									// These levels use the entries of an earlier level
									int level = storyPoint;
									if (storyPoint == 14 || storyPoint == 16 || storyPoint == 21 || storyPoint == 3 || storyPoint == 10 || storyPoint == 15
											|| storyPoint == 26 || storyPoint == 33) {
										level = storyPoint - 1;
									}
									if (storyPoint == 11) {
										level = storyPoint - 2;
									}

									for (int i = 0; i < itemInfo.length; i++) {
										if (itemInfo[i][3] == level && itemFlags[i][0] == 1 && entities[sceneSlots[kind]].sub == itemInfo[i][5]) {
											showUnitScene(i);
											entities[sceneSlots[kind]].flags &= ~0x80;
										}
									}
									break;
								}
								if ((entities[sceneSlots[kind]].flags & 0x40) != 0) {
									for (int i = 0; i < pointItems[storyPoint].length; i++) {
										byte item = pointItems[storyPoint][i];
										if (item != -1 && entities[sceneSlots[kind]].sub == itemInfo[item][4]) {
											showEventScene(item);
											entities[sceneSlots[kind]].flags &= ~0x40;
										}
									}
									break;
								}
								setPhase(11);
								int spriteIndex = entities[sceneSlots[0]].kind - 2;
								if (kind == 5 || kind == 6) {
									spriteIndex = 3;
								}
								int paletteIndex = 0;
								// Counts levels 0..storyPoint whose storyPoints column 1 is 6,
								// minus one, as an index into fortTexts. This assumes at least
								// one such level exists; otherwise the index is -1.
								for (int i = 0; i <= storyPoint; i++) {
									if (storyPoints[i][1] == 6) {
										paletteIndex++;
									}
								}
								paletteIndex--;
								if (imageBanks[46] == null && spriteIndex == 0) {
									setSpriteState(46, 1, 0, 1);
									loadSprites();
								}
								if (imageBanks[75] == null && spriteIndex >= 1 && spriteIndex <= 6) {
									setSpriteState(75, 1, 0, 1);
									loadSprites();
								}
								if (kind != 5 && kind != 6) {
									setupActor(sprites[11], 46 + spriteIndex, 0, -95, 105);
								} else {
									setupActor(sprites[11], 75, 0, -95, 105);
								}
								setTextAndShow(fortTexts[paletteIndex] + spriteIndex / 3, screenWidth >> 1, 35, 122, 95, 0);
								setState(4, -1);
								playSound(0, 2, 1);
								// 9 sets bits 8 and 1, which starts the phase 11 sequence at its
								// first step.
								choices[34] = 9;
								break;
							}
							case 7 :
								lastMenuItem = entities[sceneSlots[0]].positions[0][0] >> 8;
								setScreen(10, 0);
								break;
							case 8 : {
								// Integer quarters, e.g. stats[1]=30 and stats[2]=100 give 30/25 =
								// 1. A value 1 means the first quarter-range above the bottom.
								// stats[2] or stats[3] below 4 divides by zero.
								int healthLevel = stats[1] / (stats[2] >> 2);
								int restLevel = balances[6][0] / (stats[3] >> 2);
								int textId;
								if (healthLevel == 1 && restLevel == 1) {
									textId = 432;
								} else if (healthLevel == 1) {
									textId = 433;
								} else if (restLevel == 1) {
									textId = 434;
								} else {
									textId = 435;
								}
								showDialog(textId, 11);
								nextPhase = 11;
								choiceSelections[activeMenu][1] = 1;
								choices[4] = 0;
								break;
							}
							default :
								break;
						}
					}
				}
				if (entities[sceneSlots[0]] != null && entities[sceneSlots[0]].state != 12) {
					if (curScreen == 17 && (GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(10) || GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(12))) {
						// Moves 1280 units, which is 5 pixels in 8.8 fixed point. The direction
						// flips with layoutDirection -1 and again with keys 3/10.
						int facing = 1280;
						if (layoutDirection == -1) {
							facing = -1280;
						}
						if (GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(10)) {
							facing *= -1;
						}
						// Moves only while inside 0..2*screenWidth pixels in fixed point, then
						// clamps back into that range.
						if (entities[sceneSlots[0]].positions[0][0] >= 0 && entities[sceneSlots[0]].positions[0][0] <= screenWidth * 2 << 8) {
							entities[sceneSlots[0]].positions[0][0] += facing;
							if (facing < 0 && layoutDirection == -1 || facing >= 0 && layoutDirection == 1) {
								entities[sceneSlots[0]].animator.setAnimation(2);
							} else {
								entities[sceneSlots[0]].animator.setAnimation(0);
							}
							if (entities[sceneSlots[0]].positions[0][0] < 0) {
								entities[sceneSlots[0]].positions[0][0] = 0;
							} else if (entities[sceneSlots[0]].positions[0][0] > screenWidth * 2 << 8) {
								entities[sceneSlots[0]].positions[0][0] = screenWidth * 2 << 8;
							}
						}
						// Keeps the actor centred: scroll is clamped to 0..screenWidth pixels, and
						// coins follows it at both bounds.
						scrollX = entities[sceneSlots[0]].positions[0][0] - (screenWidth >> 1 << 8);
						if (scrollX < 0) {
							scrollX = 0;
							targetScrollX = 0;
						} else if (scrollX > screenWidth << 8) {
							targetScrollX = scrollX = screenWidth << 8;
						}
						scrollSpeedX = 0;
						lastMenuItem = -1;
						entities[sceneSlots[0]].state = 3;
					} else {
						entities[sceneSlots[0]].state = 2;
					}
				}

				if ((isKeyPressed(18) || fullRedraw) && nextPhase == -1 && curScreen != 11) {
					setPhase(12);
				}
				setSoftKeys(modeFlag == 1 ? 8 : 303, -1);
				break;
			}

			case 19 :
				if (menuState == 0) {
					setSoftKeys(-1, modeFlag == 1 ? 2 : 297);
					menuState++;
				}
				if (isKeyPressed(19)) {
					setPhase(1);
					setSoftKeys(modeFlag == 1 ? 8 : 303, -1);
				}
			// Reached by fall-through from 19 as well; both can return to phase 1 on key 19.
			case 18 :
				if (fullRedraw) {
					playSound(0, 1, -1);
				}
				if (menuState == 0) {
					menuIndex = 0;
					statusText = "";
					if (menuCount != 0) {
						startText(GameCanvas.getText(226 + menuOrder[menuIndex]), screenWidth >> 1, 52, 80, 25, 0);
					} else {
						startText(GameCanvas.getText(480), screenWidth >> 1, 52, 80, 25, 0);
					}
					setSoftKeys(-1, modeFlag == 1 ? 2 : 297);
					menuState++;
				}
				if (isKeyPressed(19)) {
					setPhase(1);
					setSoftKeys(modeFlag == 1 ? 8 : 303, -1);
				} else if (menuCount != 0 && (isKeyPressed(3) || isKeyPressed(10) || isKeyPressed(4) || isKeyPressed(12))) {
					if (!isKeyPressed(3) && !isKeyPressed(10)) {
						if (isKeyPressed(4) || isKeyPressed(12)) {
							menuIndex++;
							// Left and right wrap around the list, e.g. right from the last item
							// goes to index 0.
							if (menuIndex > menuCount - 1) {
								menuIndex = 0;
							}
						}
					} else {
						menuIndex--;
						if (menuIndex < 0) {
							menuIndex = menuCount - 1;
						}
					}
					startText(GameCanvas.getText(226 + menuOrder[menuIndex]), screenWidth >> 1, 52, 80, 25, 0);
				}

				if (menuCount != 0) {
					if (itemFlags[menuOrder[menuIndex]][0] == 1) {
						switch (itemInfo[menuOrder[menuIndex]][0]) {
							case 1 :
								statusText = GameCanvas.getText(478);
								break;
							default :
								break;
						}
						break;
					}
					if (itemFlags[menuOrder[menuIndex]][0] == 2) {
						statusText = GameCanvas.getText(477);
						break;
					}
					if (itemFlags[menuOrder[menuIndex]][0] == 3) {
						statusText = GameCanvas.getText(462);
					}
					break;
				}
				statusText = "";
				break;

			default :
				break;
		}
		if (curScreen != 12 && curScreen != 13 && curScreen != 15) {
			updateTravelState();
		}
		if (animPhase > 0) {
			animPhase--;
		}
	}
}
