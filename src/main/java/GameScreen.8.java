import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas {
    static boolean soundEnabled;
    static boolean debugMode;
    static Sprite[] sprites = new Sprite[25];
    static Sprite2[] sprites2 = new Sprite2[79];
    static Sprite2 font;
    static int phase;
    static int levelId;
    static int countdown;
    static int lastSelection;
    static int[] gameVars = new int[21];
    static int[][] slots = new int[9][3];
    static byte[] actorIndex = new byte[34];
    static int loadIndex;
    static int[] menuItems;
    static int[] scoreTable = {450, 350, 300};
    static byte[] levelData;
    static int menuStyle;
    static int screenMode;
    static int[] workBuffer;
    int offsetX = 0;
    int offsetY = 0;
    static final int[] levelTable;
    static int pendingLoad;
    static int[] keyHistory;
    static int scrollX;
    static int scrollY;
    static int flashState;
    static int flashTimer;
    static byte[] tileData;
    static short[] textOffsets;
    static byte[][] menuActions;
    static byte[][] menuState;
    static int currentMenu;
    static int menuX;
    static int menuY;
    static int menuWidth;
    static int menuHeight;
    static int menuLineHeight;
    static int menuTop;
    static int menuBottom;
    static int scrollOffset;
    static int scrollMax;
    static int textX;
    static int textY;
    static int pendingTopMenu;
    static int pendingMenu;
    static int textWidth;
    static int textColor;
    static int textHeight;
    static int textAnchor;
    static Actor[] actors;
    static int partySize;
    static int eventSection;
    static int[][] sectionData;
    static short[][][] eventMap;
    static int eventIndex;
    static int[] levelFlags;
    static int[] levelScores;
    static int[] progress;
    static short[][] sectionOffsets;
    static int pendingScript;
    public static final int screenWidth;
    public static final int screenHeight;
    static int gameState;
    static long timeLimit;
    static long stateTimer;
    static long menuOpenTime;
    static long pausedDuration;
    static long lastEventTime;
    static boolean timed;
    static int hudSlide;
    static int textVariant;
    static int entities;
    static int difficulty2;
    static int targetCount;
    static int caughtCount;
    static int resultStep;
    static int statCursor;
    static Sprite continueIcon;
    static int[] roundStats;
    static int[] shownStats;
    static int[] resultStatIds;
    static int[] resultTextIds;
    static int spawnCount;
    static int objectiveFlags;
    static int escapedCount;
    static int huntType;
    static boolean statsCopied;
    static int timerTicks;
    static boolean hasTimeLimit;
    static boolean isCheatMode;
    static final int[][][] roundConfig;
    static int returnState;
    static int[] playerBox;
    static int[] targetBox;
    static int[] cursorBox;
    static int[] hudBox;
    static int[][] trailData;
    static long shotTime;
    static boolean shotFired;
    static int shotCount;
    static int bulletsLeft;
    static int moveStep;
    static int bonusScore;
    static int comboCount;
    static boolean reloading;
    static int targetIndex;
    static int hitCount;
    static boolean roundOver;
    static int[][] animalBoxes;
    static int[][] animalStates;
    static int[][] animalTargets;
    static int[] animalTypes;
    static int[] animalFrames;
    static int[] animalSpeeds;
    static int[] animalTimers;
    static int[] animalDirections;
    static Sprite dustSprite;
    static Sprite hitSprite;
    static Sprite bloodSprite;
    static Sprite crosshairSprite;
    static Sprite[] animalSprites;
    int[][] animalStats;
    int[][] animalPaths;
    static long[][] animalTimes;
    static int[][] dogBoxes;
    static int[] dogStates;
    static int tutorialStep;
    static long tutorialStart;
    static boolean needsRedraw;
    static int shakeOffset;
    Sprite rabbitIcon;

    // Sets or clears actor flags, saves or restores its position, or sets its state.
    private static void updateEntity(int index, int action, int value) {
        // Actions: 0 sets flag bits, 1 clears them, 2 copies position row 0 into row 1, 3 copies
        // row 1 back into row 0, 4 sets the state. Any other action value does nothing.
        switch (action) {
            case 0:
                actors[index].flags |= value;
                return;
            case 1:
                actors[index].flags &= ~value;
                return;
            case 2:
                // Only indices 0 to 2 of each position row are copied, so a saved position holds
                // three values.
                for (int j = 0; j <= 2; j++) {
                    actors[index].positions[1][j] = actors[index].positions[0][j];
                }
                break;
            case 3:
                for (int j = 0; j <= 2; j++) {
                    actors[index].positions[0][j] = actors[index].positions[1][j];
                }
                break;
            case 4:
                actors[index].state = value;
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
            if (slots[index - 8][1] != 6) {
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
                slot = GameCanvas.randomRange(9, 13);
            } else if (type == -6) {
                // With type -6, slot 9 is never picked, yet it still counts toward freeCount. If
                // slot 9 is the only free one, this loop never ends.
                slot = GameCanvas.randomRange(10, 13);
            }

            if (slots[slot - 8][1] == 6) {
                slot = -1;
            }
        }

        return slot;
    }

    // Distance from the scroll position to the next event of the current section, or 0xFFFF.
    private static int findNextFrame() {
        // The search starts at eventIndex, so events already passed are not scanned again. The
        // index only moves forward here.
        for (int index = eventIndex; index < eventMap[eventSection].length; index++) {
            // Event x positions are compared against the section offset less gameVars[5]. The
            // first event lying beyond that point is the next one.
            if (eventMap[eventSection][index][0] > sectionOffsets[eventSection][0] - gameVars[5]) {
                // eventIndex is updated as a side effect, so later calls begin their scan from
                // this event.
                eventIndex = index;
                return eventMap[eventSection][index][0] - sectionOffsets[eventSection][0] + gameVars[5];
            }
        }
        // 0xFFFF is a sentinel for "no further event in this section", and it is larger than any
        // real distance.
        return 0xFFFF;
    }

    private static void advancePhysics() throws Exception {
        moveAnimals();
    }

    // Activates pending events that have scrolled into view.
    private static void moveAnimals() throws Exception {
        // step converts an event's map x into screen x for the current section. For example, an
        // offset of 200 with gameVars[5] at 50 gives step -150, so an event at 230 lands at x 80.
        int step = -(sectionOffsets[eventSection][0] - gameVars[5]);
        // At most three sections are scanned, starting from the current one, and never past
        // section 36.
        int endIndex = eventSection + 3 < 36 ? eventSection + 3 : 36;
        for (int animIdx = eventSection; animIdx < endIndex; animIdx++) {
            // Only the current section resumes at eventIndex; each following section is scanned
            // from its first event.
            int startFrame = animIdx == eventSection ? eventIndex : 0;
            int frameIdx;
            for (frameIdx = startFrame; frameIdx < eventMap[animIdx].length; frameIdx++) {
                int x = eventMap[animIdx][frameIdx][0] + step;
                // Events appear to be stored in x order, so the first one past x 130 ends the
                // whole scan, including the later sections.
                if (x > 130) {
                    return;
                }
                // Only events still in state 4 and already on screen (x > 0) are activated. Moving
                // them to state 3 stops them firing a second time.
                if (x > 0 && eventMap[animIdx][frameIdx][1] == 4) {
                    eventMap[animIdx][frameIdx][1] = 3;

                    int animalType = eventMap[animIdx][frameIdx][2];
                    int animalID = mapEventId(animalType, -1);
                    // The stored type is replaced by the mapped id. After this, entry [2] holds an
                    // event id rather than a type, and later code reads it that way.
                    eventMap[animIdx][frameIdx][2] = (short) animalID;
                    tickCooldowns(eventMap[animIdx][frameIdx][2]);
                }
            }
            // For later sections, step is carried forward by the current section's offset so their
            // events line up on screen after it.
            step = animIdx == eventSection ? gameVars[5] : step + sectionOffsets[eventSection][0];
        }
    }

    private static boolean runEvent() throws Exception {
        // Entry [1] of an event is its kind. Kinds 1 and 3 run their stored script, kinds 2 and 4
        // map a type first, and kind 5 resets actors.
        switch (eventMap[eventSection][eventIndex][1]) {
            case 1:
            case 3: {
                short script = eventMap[eventSection][eventIndex][2];
                // A mode 0 call appears to test whether the script can run. If it cannot, a
                // fallback script, mapped from id 16, runs instead and no cooldown is ticked.
                if (!runScript(script, 0)) {
                    runScript(mapEventId(16, -1), 1);
                } else {
                    runScript(script, 1);
                    tickCooldowns(script);
                }
                return true;
            }
            case 2:
            case 4: {
                short type = eventMap[eventSection][eventIndex][2];
                int entity = mapEventId(type, 16);
                runScript(entity, 1);
                tickCooldowns(entity);
                return true;
            }
            case 5:
                // Resets the actors that actorIndex entries 8 through 12 point to.
                for (int i = 8; i <= 12; i++) {
                    actors[actorIndex[i]].reset();
                }

                // A pendingScript of 0 means none is queued. In that case false is returned, so
                // the caller sees that nothing ran.
                if (pendingScript != 0) {
                    runScript(pendingScript, 1);
                    return true;
                }
                return false;
            default:
                System.out.println("Story_EventsMap_TriggerCrtEvent() default !!!!!!!!!!!!!!!!!!!!!!!");
                return false;
        }
    }

    private static boolean checkGoal() {
        // progress[12] selects the goal rule. Modes 0 and 1 count as met only once eventSection is
        // past 1 and slots[6][0] has dropped to 0 or below. Mode 2 counts as met unless
        // slots[6][0] is positive and gameVars[9] is nonzero.
        switch (progress[12]) {
            case 0:
            case 1:
                if (eventSection > 1) {
                    return slots[6][0] <= 0;
                }
                break;
            case 2:
                return !(slots[6][0] > 0 && gameVars[9] != 0);
            default:
                break;
        }
        return false;
    }

    private static void beginState(int state, long timer) {
        gameState = state;
        stateTimer = timer;
        // Setting lastSelection to -1 clears any menu choice left over from the previous state.
        lastSelection = -1;
    }

    private static void initMinigame() {
        textVariant = 0;
        switch (levelId) {
            case 22: {
                entities = 0;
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
        int buttonHeight = sprites2[9].getFrameWidth(74) - 5;

        setSpriteAt(45, screenWidth >> 1, screenHeight >> 1, true, buttonHeight, 3);
        menuState[currentMenu][1] = 0;
        // The current state is saved so the resume action (113) can return to it later.
        returnState = gameState;
    }

    private void handleInput() {
        int pauseMenu = 45;
        setPendingMenus(295, -1);
        processCode(currentMenu);
        if (GameCanvas.isKeyPressed(18) || GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11)) {
            // The action of the highlighted item is read from menuActions at the menu's cursor,
            // which is kept in menuState[menu][1].
            switch (menuActions[currentMenu][menuState[currentMenu][1]]) {
                case 94:
                    // Action 94 confirms whatever was chosen earlier in menu 45. 115 sets
                    // countdown 6 and moves to the next phase, 116 changes screen, and 118 leaves
                    // the round first when levelId is 22.
                    if (menuActions[pauseMenu][menuState[pauseMenu][1]] == 115) {
                        countdown = 6;
                        phase++;
                    } else if (menuActions[pauseMenu][menuState[pauseMenu][1]] == 116) {
                        setScreen(-1, 0);
                    } else if (menuActions[pauseMenu][menuState[pauseMenu][1]] == 118) {
                        try {
                            if (levelId == 22) {
                                exitRound();
                            }
                        } catch (Exception ignored) {
                        }
                        phase++;
                    }
                    break;
                case 113:
                    beginState(returnState, 0L);
                    needsRedraw = true;
                    break;
                case 95:
                    setSpriteAt(pauseMenu, screenWidth >> 1, screenHeight >> 1, true,
                            sprites2[9].getFrameWidth(74) - 5, 3);
                    menuState[currentMenu][1] = 0;
                    break;
                case 116:
                // 115, 116 and 118 open confirmation menu 11 with its cursor starting on item 1,
                // rather than acting straight away.
                case 115:
                    setSpriteAt(11, screenWidth >> 1, screenHeight >> 1, true,
                            sprites2[9].getFrameWidth(74) - 5, 3);
                    menuState[currentMenu][1] = 1;
                    break;
                case 118:
                    setSpriteAt(11, screenWidth >> 1, screenHeight >> 1, true,
                            sprites2[9].getFrameWidth(74) - 5, 3);
                    menuState[currentMenu][1] = 1;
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
        pausedDuration = System.currentTimeMillis() - menuOpenTime;
        lastSelection = -1;
    }

    private static void drawScreen() throws Exception {
        drawTitle();
        drawMenuText();
    }

    private static void clearRoundStats() {
        for (int i = 0; i < 16; i++) {
            roundStats[i] = 0;
            shownStats[i] = 0;
        }
    }

    private static void runStartPrompt() {
        // stateTimer works as a step counter here: at 0 the prompt is built, and at 1 input is
        // awaited.
        if (stateTimer == 0L) {
            startText(GameCanvas.getText(407), (screenWidth >> 1), (screenHeight >> 1) - 7, screenWidth - 43, 54, 1);
            int buttonWidth = sprites2[9].getFrameWidth(51);
            setSpriteAt(11, screenWidth >> 1, (screenHeight >> 1) + 35, true,
                    buttonWidth + 2, 3);
            menuState[currentMenu][1] = 0;
            setPendingMenus(menuStyle == 1 ? 0 : 295, -1);

            stateTimer += 1L;
            return;
        }

        if (stateTimer == 1L) {
            processCode(currentMenu);
            if (GameCanvas.isKeyPressed(18) || GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11)) {
                switch (menuActions[currentMenu][menuState[currentMenu][1]]) {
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
        if (stateTimer > 0L) {
            sprites2[9].drawFrame(GameCanvas.graphics, 82, screenWidth >> 1, 69, 0);
            drawLabel(1, GameCanvas.getText(476), screenWidth >> 1, 40, 3);
            drawText();
            drawStatusPanel();
            drawMenuText();
        }
    }

    private static void resetRound() {
        statsCopied = false;
        // countdown 25 marks a timed round, and in that case the score and slot totals are not
        // taken from the game.
        if (countdown != 25) {
            shownStats[12] = roundStats[12] = gameVars[1];
            shownStats[13] = roundStats[13] = slots[6][0];
        }

        roundStats[15] = 0;
        roundStats[14] = 0;
        progress[13] = 0;
        statCursor = 0;
        resultStep = -1;

        try {
            // Sounds are loaded and then synced together. Any failure is ignored, so the results
            // screen still appears without sound.
            loadSound(-1);
            loadSound(-1);
            GameCanvas.syncSounds();
        } catch (Exception ignored) {
        }

        if (timed) {
            setupActor(sprites[18], 9, 18, 0, 0);
            setupActor(sprites[19], 9, 19, 0, 0);
        }

        flashState = 0;
        flashTimer = 0;

        // In goal mode 2, levels 24 and 20 use the alternate stat and text lists, rows 1 and 3,
        // instead of rows 0 and 2.
        if (progress[12] == 2 && (levelId == 24 || levelId == 20)) {
            resultStatIds = roundConfig[entities][1];
            resultTextIds = roundConfig[entities][3];
        } else {
            resultStatIds = roundConfig[entities][0];
            resultTextIds = roundConfig[entities][2];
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
            while (roundConfig[entities][0][statCursor] < 16) {
                shownStats[roundConfig[entities][0][statCursor]] = roundStats[roundConfig[entities][0][statCursor]];
                statCursor++;
            }

            int bonus = 0;
            if (progress[13] != 0) {
                bonus = roundConfig[entities][4][difficulty2];
            }

            // The bonus from row 4 is added once only, because statsCopied guards it.
            shownStats[12] = roundStats[12] += bonus;
            statsCopied = true;
        }

        if (roundStats[8] != 0) {
            flashState = 1;
        }

        // This runs unconditionally, so the flash set just above never survives.
        flashState = 0;
        flashTimer = 0;

        continueIcon.animate(GameCanvas.frameTime);

        if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11)) {
            // Timed rounds skip writing their results back into the persistent game totals.
            if (countdown != 25) {
                gameVars[13] += roundStats[0];
                gameVars[18] += roundStats[2];

                // Guards against dividing by zero. gameVars[14] is a percentage, for example 30 of
                // 40 gives 75.
                if (gameVars[13] == 0) {
                    gameVars[14] = 0;
                } else {
                    gameVars[14] = 100 * gameVars[18] / gameVars[13];
                }

                adjustStat(12, roundStats[9] * 1, 16);
                gameVars[1] = roundStats[12];
                slots[6][0] = roundStats[13];
            }

            // Untimed rounds on level 22 with difficulty below 3, where fewer targets were caught
            // than needed and progress[13] is not 1, go to state 31 instead of moving on.
            if (!timed && caughtCount < targetCount && levelId == 22 && levelId == 22
                    && difficulty2 < 3 && progress[13] != 1) {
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

        sprites2[9].drawFrame(GameCanvas.graphics, 82, screenWidth >> 1, 69, 0);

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
                drawFormatted(GameCanvas.getText(resultTextIds[i] + difficulty2 + textVariant),
                        15, (screenHeight >> 1) + baseYOffset, 6);
            }
        }

        String[] performanceTexts = new String[]{"BAD", "GOOD", "GREAT"};
        int performanceIndex;
        // progress[13] sets the rating: 0 gives BAD, 1 gives GOOD, and anything else gives GREAT.
        if (progress[13] == 0) {
            performanceIndex = 0;
        } else if (progress[13] == 1) {
            performanceIndex = 1;
        } else {
            performanceIndex = 2;
        }

        drawLabel(2, performanceTexts[performanceIndex], 64, 125, 3);

        continueIcon.draw();
    }

    private static void drawRoundTitle() throws Exception {
        sprites2[9].drawFrame(GameCanvas.graphics, 82, screenWidth >> 1, 69, 0);

        String modeLabel;
        if (levelId == 22 && difficulty2 >= 3) {
            modeLabel = GameCanvas.getText(463);
        } else if (difficulty2 == 0) {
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
        drawFormatted(GameCanvas.getText(modeTextIndex + difficulty2 + textVariant),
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
        String withCount = replaceToken(format, "%n%", String.valueOf(roundConfig[entities][6][difficulty2]));
        String text = replaceToken(withCount, "%t%", String.valueOf(roundConfig[entities][7][difficulty2]));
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
            progress[42] = 0;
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
            playerBox = new int[6];
            targetBox = new int[6];
            cursorBox = new int[6];
            hudBox = new int[6];
            animalBoxes = new int[5][6];
            animalTargets = new int[5][6];
            animalStates = new int[5][6];
            animalTypes = new int[5];
            animalSpeeds = new int[5];
            animalTimes = new long[5][4];
            animalTimers = new int[5];
            animalDirections = new int[5];
            animalFrames = new int[5];
            animalStats = new int[5][9];
            animalPaths = new int[5][6];
            dogBoxes = new int[2][6];
            dogStates = new int[2];
            animalSprites = new Sprite[5];
            crosshairSprite = new Sprite(sprites2[16], 1, 1);
            bloodSprite = new Sprite(sprites2[14], 1, 1);
            hitSprite = new Sprite(sprites2[14], 1, 1);
            dustSprite = new Sprite(sprites2[14], 1, 1);

            return;
        } else if (phase == 6) {
            for (int i = 0; i < 5; i++) {
                animalSprites[i] = new Sprite(sprites2[15], 1, 1);
            }

            // Loads sound ids -1, 0 and 1, then one more -1, matching the unloads done in
            // exitRound.
            for (int i = -1; i < 2; i++) {
                loadSound(i);
            }

            loadSound(-1);
            GameCanvas.syncSounds();

            rabbitIcon = new Sprite(sprites2[68], 0, 0);
            rabbitIcon.setAnimation(0, 1);

            continueIcon = new Sprite(sprites2[9], 64, 155);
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
            animalSprites[i] = null;
            animalBoxes[i] = null;
            animalTargets[i] = null;
            animalStates[i] = null;
        }

        crosshairSprite = null;
        bloodSprite = null;
        hitSprite = null;
        dustSprite = null;
        playerBox = null;
        animalStats = (int[][]) null;
        animalTimers = null;
        animalDirections = null;
        rabbitIcon = null;
        Thread.yield();
    }

    private void resetGame() {
        initMinigame();

        isCheatMode = false;
        hitCount = 0;
        roundOver = false;
        bonusScore = 0;
        comboCount = 0;
        resultStep = 0;
        stateTimer = 0L;

        for (int i = 0; i < 5; i++) {
            resetAnimal(i);
        }

        // Timed rounds keep the difficulty already set. Only untimed rounds take it from
        // progress[11].
        if (!timed) {
            difficulty2 = progress[11];
        }

        caughtCount = 0;
        targetCount = roundConfig[0][6][difficulty2];
        spawnCount = 0;

        tutorialStep = -1;
        escapedCount = 0;

        switch (difficulty2) {
            case 0:
                // Case 0 falls through into case 1, so the tutorial also gets huntType 1 and the
                // counters reset.
                tutorialStep = 0;

                tutorialStart = System.currentTimeMillis();
                initAnimalStat(1, 0);
                animalStats[0][1] = 3;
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
                        .append("............... RABIT HUNTING ONLY FOR SPECIAL OBJECTIVE: ").append(difficulty2).toString());
                break;
            default:
                break;
        }

        objectiveFlags = 0;
        // Objective bits: 1 means a target count is set, and 2 means a time limit is set.
        // Difficulty 4 and above has neither.
        if (difficulty2 < 4) {
            if (targetCount > 0) {
                objectiveFlags++;
            }
            if (roundConfig[0][7][difficulty2] > 0) {
                objectiveFlags += 2;
            }
        }

        playerBox[2] = 18;
        playerBox[3] = 10;
        playerBox[4] = 0;
        playerBox[5] = 0;

        // Spawn positions are redrawn until the player box overlaps no animal. This could spin
        // forever if every spot in the range is blocked.
        do {
            if (difficulty2 == 0) {
            }

            playerBox[0] = GameCanvas.randomRange((screenWidth >> 1) + 20, (screenWidth >> 1) + 60);
            playerBox[1] = GameCanvas.randomRange((screenHeight >> 1) + 20, (screenHeight >> 1) + 60);

        } while (collidesWithAnimal(playerBox));

        shotCount = 0;
        shotFired = false;
        bulletsLeft = 8;
        shotTime = 0L;
        reloading = false;
        targetIndex = -1;
        cursorBox[2] = 1;
        cursorBox[3] = 1;

        if (tutorialStep == 0) {
            targetBox[0] = screenWidth - 30;
            targetBox[1] = screenHeight - 30;
        } else {
            targetBox[0] = screenWidth >> 1;
            targetBox[1] = screenHeight >> 1;
        }

        targetBox[2] = 13;
        targetBox[3] = 13;

        moveStep = 0;
        shakeOffset = 0;
        hudBox[0] = 108;
        hudBox[1] = 2;
        hudBox[2] = 20;
        hudBox[3] = 20;

        clearRoundStats();
        resetRound();
        timeLimit = roundConfig[0][7][difficulty2];
        timerTicks = 0;
        if (timeLimit > 0L) {
            hasTimeLimit = true;
            // The configured limit is in seconds; for example, 60 becomes 60000 ms.
            timeLimit *= 1000L;
        } else {
            hasTimeLimit = false;
        }

        // One trail row per animal, plus one more row.
        trailData = new int[animalStates.length + 1][8];
        needsRedraw = true;
        beginState(14, 0L);
    }

    /**
     * Renders the row of rabbit icons sliding in at the bottom of the screen.
     */
    private void drawRabbitRow() throws Exception {
        int queueCount = 5;
        // Icons up to drawCount appear in the first mood; the rest use the second.
        int drawCount = queueCount - roundStats[7];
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
                this.rabbitIcon.animate(GameCanvas.frameTime);
            } else {
                int mood = rabbitIndex < drawCount ? 0 : 1;
                sprites2[68].drawFrame(GameCanvas.graphics, mood, 35 + (rabbitIndex * 15), screenHeight - 10 + (20 - hudSlide), 0);
            }
        }
    }
}
