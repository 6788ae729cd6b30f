public final class GameScreen extends GameCanvas {

    static boolean soundEnabled;
    static boolean debugMode;
    static Sprite[] sprites = new Sprite[25];
    static Sprite2[] sprites2 = new Sprite2[79];
    static Sprite2 background;
    static int menuState;
    /**
     * The slide only starts its next phase when updateSlide sees slideCounter reach 0, so the
     * counter has to be loaded with 9 together with a 1 or 4 flag.
     */
    static int battleType;
    static int curScreen;
    static int[] stats = new int[21];
    static int[][] balances = new int[9][3];
    static byte[] codes = new byte[34];
    static byte[] extraCodes = new byte[13];
    static int scrollX;
    static int level;
    static int coins;
    static int bonus;
    static int bonus2;
    static int combo;
    static int ammo;
    static String[] chosenNames = new String[5];
    static String playerName;
    static boolean dirty;
    static int[] speedTable = {450, 350, 300};
    static boolean active;
    static boolean paused;
    static int adjustMenuOffset;
    static int animDelay;
    static int animFrame;
    static int animTimer;
    static boolean cheatActive;
    static int difficulty;
    static int slideOffset;
    static int slideFlags;
    static int slideCounter;
    static int scriptCount;
    static int bridge;
    static byte[] carrotData;
    static byte gameFlag;
    static short[][] scriptOffsets;
    static short[] hitBoxes;
    static short[] dropTable;
    static int bonusTimer;
    static byte[] mapBytes;
    static byte[] levelData;
    static short[] bonusTable;
    static byte[] bitmapBytes;
    static byte[] bgData;
    static int activeMask;
    static byte[][] actionTable;
    static byte[][] choiceSelections;
    static int activeSlot;
    static int activeSlot2;
    static int menuX;
    static int cursorY4;
    static int cursorX2;
    static int cursorY2;
    static int hopDelay;
    static int bunnyX;
    static int bunnyY;
    static int bunnyDir;
    static int flagsB;
    static int barY;
    static int speedLevel;
    static int firstVisible;
    static int endIndex;
    static Entity[] entities;
    static int firstEntity;
    static int curEntity;
    public static final int screenWidth;
    public static final int screenHeight;

    // Steps the slide transition: flags 1/4 slide in, then switch to 2/8 to slide out
    private static void updateSlide() {
        if (slideCounter > 0) {
            slideCounter--;
            if ((slideFlags & 1) != 0) {
                // Slides in horizontally over 9 steps: counter 9 gives 0, counter 0 gives -360, so
                // each step moves 40 pixels.
                slideOffset = -(360 - 360 * slideCounter / 9);
                return;
            }
            if ((slideFlags & 2) != 0) {
                // Slides out horizontally: counter 9 gives 360, counter 0 gives 0, the same
                // distance as the slide in.
                slideOffset = 360 * slideCounter / 9;
                return;
            }
            if ((slideFlags & 4) != 0) {
                // Slides in vertically over half the screen height; with a height of 320, counter
                // 9 gives 0 and counter 0 gives 160.
                slideOffset = (screenHeight >> 1) - (screenHeight >> 1) * slideCounter / 9;
                return;
            }
            if ((slideFlags & 8) != 0) {
                slideOffset = (screenHeight >> 1) * slideCounter / 9;
                return;
            }
        } else if (slideCounter == 0) {
            // When an in-phase (1 or 4) ends, the matching out-phase (8 or 2) starts with another
            // 9 steps; when an out-phase ends, the flags are cleared.
            if ((slideFlags & 4) != 0 || (slideFlags & 1) != 0) {
                if ((slideFlags & 4) != 0) {
                    slideFlags = 8;
                } else {
                    slideFlags = 2;
                }
                slideCounter = 9;
                return;
            }
            // A counter of 0 with any other flags stops the transition; a negative counter leaves
            // the state as it is.
            slideFlags = 0;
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

        carrotData = data;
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
        mapBytes = new byte[maxActions];
        levelData = new byte[maxActions];
        bonusTable = new short[maxActions];
        bitmapBytes = new byte[maxActions];
        hitBoxes = new short[maxActions];
        dropTable = new short[maxActions];
        bgData = new byte[maxActions];
        activeMask = 0;
    }

    private static void startScript(int scriptID) {
        bridge = scriptID;
        // Clearing bit 2 here means updateScripts does not skip the first tick after a start.
        gameFlag &= ~2;

        for (int i = 0; i < scriptOffsets[bridge].length; i++) {
            initScriptState(i);
        }

        // Script ids above 31 wrap around in the int shift, so this mask only separates ids 0 to
        // 31.
        activeMask |= 1 << scriptID;
    }

    private static boolean updateScripts() {
        if (bridge == -1) {
            return true;
        }

        // A set bit 2 skips one whole tick and is cleared, so the next tick runs again.
        if ((gameFlag & 2) != 0) {
            gameFlag &= ~2;
            return true;
        }

        // bonusTimer is reset to a large value so stepScript can lower it to the smallest
        // remaining countdown of this tick.
        bonusTimer = 65535;
        boolean anyRunning = false;

        for (int i = 0; i < scriptOffsets[bridge].length; i++) {
            if (stepScript(i)) {
                anyRunning = true;
            }
        }

        // Returns false once no action has branches left; a cleared script (bridge -1) returns
        // true.
        return anyRunning;
    }

    private static void clearScript() {
        if (bridge == -1) {
            return;
        }

        // Bit 1 is set only when a script was actually running.
        gameFlag |= 1;
        bridge = -1;
    }

    private static void initScriptState(int actionIndex) {
        int offset = scriptOffsets[bridge][actionIndex];
        mapBytes[actionIndex] = carrotData[offset++];
        levelData[actionIndex] = carrotData[offset++];

        if (mapBytes[actionIndex] == 2) {
            short entityID = GameCanvas.readShort(carrotData, offset);
            offset += 2;
            // Walks the linked entity list from firstEntity; if no entity has the id, bonusTable
            // keeps its earlier value.
            curEntity = firstEntity;

            while (curEntity != -1) {
                if (entities[curEntity].id == entityID) {
                    bonusTable[actionIndex] = (short) entities[curEntity].index;
                    break;
                }
                curEntity = entities[curEntity].next;
            }
        } else {
            bonusTable[actionIndex] = -1;
        }

        if (mapBytes[actionIndex] == 3) {
            bitmapBytes[actionIndex] = carrotData[offset++];
        } else {
            bitmapBytes[actionIndex] = -1;
        }

        dropTable[actionIndex] = 0;
        // This byte is the number of branches left for the action; hitBoxes then points at the
        // first branch.
        bgData[actionIndex] = carrotData[offset++];
        hitBoxes[actionIndex] = (short) offset;
    }

    private static boolean stepScript(int index) {
        // An action with no branches left is finished and does not count as running.
        if (bgData[index] == 0) {
            return false;
        }

        // Reaching 0 finishes the current branch: state 0 applies the next branch's start values
        // and moves the pointer on, then state 1 reads the following branch to set targets and
        // per-tick steps.
        dropTable[index]--;
        if (dropTable[index] <= 0) {
            runScriptOp(index, 0);

            // If that was the last branch, the action stops here without running state 1.
            if (bgData[index] == 0) {
                return false;
            }

            runScriptOp(index, 1);
        }

        if (dropTable[index] < bonusTimer) {
            bonusTimer = dropTable[index];
        }

        return true;
    }

    private static void runScriptOp(int index, int state) {
        int pc = hitBoxes[index];
        // Every branch starts with a 2-byte duration and a 1-byte command count; operand sizes
        // must agree with loadScripts.
        short duration = GameCanvas.readShort(carrotData, pc);
        pc += 2;

        if (state == 0) {
            dropTable[index] = (short) duration;
        } else {
            // In state 1, dropTable holds the duration just set by state 0, so the countdown
            // becomes the difference of the two durations; the steps below divide by it, so it
            // must not be 0.
            dropTable[index] = (short) (duration - dropTable[index]);
        }

        int cmdCount = carrotData[pc++] & 0xFF;

        for (int i = 0; i < cmdCount; i++) {
            int cmd = carrotData[pc++] & 0xFF;

            switch (cmd) {
                case 23:
                case 24: {
                    int flags = carrotData[pc++];
                    if (state == 0) {
                        if (cmd == 23) {
                            entities[bonusTable[index]].flags |= flags;
                        } else {
                            entities[bonusTable[index]].flags &= ~flags;
                        }
                    }
                    break;
                }
                case 11:
                case 12: {
                    int y = GameCanvas.readShort(carrotData, pc);
                    pc += 2;
                    int x = GameCanvas.readShort(carrotData, pc);
                    pc += 2;

                    if (cmd == 12) {
                        // Command 12 gives a centre point, so half the screen is subtracted to get
                        // the top-left corner.
                        y -= screenWidth >> 1;
                        x -= screenHeight >> 1;
                    }

                    if (state == 0) {
                        // Positions are kept in 24.8 fixed point; a value of 3 is stored as 768.
                        scrollX = y << 8;
                        level = x << 8;
                    } else {
                        coins = y << 8;
                        bonus = x << 8;
                        // The per-tick step is the remaining distance divided by the countdown,
                        // for example (2560 - 512) / 8 = 256, which is one whole unit per tick.
                        bonus2 = (coins - scrollX) / dropTable[index];
                        combo = (bonus - level) / dropTable[index];
                    }
                    break;
                }
                case 22: {
                    int soundId = carrotData[pc++];
                    // The operand byte is always read, even in state 1, so pc stays in line with
                    // the byte stream.
                    if (state != 0) {
                        break;
                    }

                    if (difficulty == 4 && entities[bonusTable[index]].ownerIndex >= 0
                            && entities[bonusTable[index]].type > 1
                            && balances[entities[bonusTable[index]].type][2] == 1) {
                        // On difficulty 4 some owned entities use the animation two slots further
                        // on.
                        soundId += 2;
                    }

                    boolean noSound = (entities[bonusTable[index]].animator == null
                            || entities[bonusTable[index]].animator.animation == null
                            || entities[bonusTable[index]].animator.animation.frames == null)
                            && entities[bonusTable[index]].canLoadAnimation();

                    if (noSound) {
                        // The animation is loaded on demand only when there are no frames yet and
                        // the entity allows it.
                        entities[bonusTable[index]].loadAnimation(entities[bonusTable[index]].animationId);
                    }

                    try {
                        int total = entities[bonusTable[index]].animator.animation.getFrameCount(soundId);
                        int value = entities[bonusTable[index]].animator.animation.getFrame(soundId, total - 1);

                        // A last frame value of 0 plays the animation once; any other value plays
                        // it in a loop.
                        if (value == 0) {
                            entities[bonusTable[index]].animator.play(soundId, 1);
                        } else {
                            entities[bonusTable[index]].animator.play(soundId, -1);
                        }
                    } catch (Exception ignore) {

                    }
                    break;
                }
                case 21: {
                    short y = GameCanvas.readShort(carrotData, pc);
                    pc += 2;
                    short x = GameCanvas.readShort(carrotData, pc);
                    pc += 2;

                    if (state == 0) {
                        // State 0 places the entity at the point right away, setting both the
                        // current and the target positions.
                        entities[bonusTable[index]].positions[0][0] = entities[bonusTable[index]].positions[2][0] = y << 8;
                        entities[bonusTable[index]].positions[0][1] = entities[bonusTable[index]].positions[2][1] = x << 8;
                    } else {
                        entities[bonusTable[index]].positions[2][0] = y << 8;
                        entities[bonusTable[index]].positions[2][1] = x << 8;
                        // State 1 sets only the target and works out the per-tick velocity over
                        // the remaining countdown, in 24.8 fixed point.
                        entities[bonusTable[index]].velocityX = (entities[bonusTable[index]].positions[2][0]
                                - entities[bonusTable[index]].positions[0][0]) / dropTable[index];
                        entities[bonusTable[index]].velocityY = (entities[bonusTable[index]].positions[2][1]
                                - entities[bonusTable[index]].positions[0][1]) / dropTable[index];
                    }
                    break;
                }
                case 106: {
                    int value = carrotData[pc++];
                    if (state == 0) {
                        if (value == 0) {
                            choiceSelections[activeSlot2][2] = 0;
                        } else {
                            // A value of -1 sets every bit of the enable mask, enabling every
                            // choice of the active menu.
                            choiceSelections[activeSlot2][2] = -1;
                        }
                    }
                    break;
                }
                case 107: {
                    int soundId = carrotData[pc++];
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
                    short arg = GameCanvas.readShort(carrotData, pc);
                    pc += 2;

                    int type = 0;
                    // Only commands 101 and 102 carry an extra type byte; 103 and 104 have just
                    // the 2-byte argument.
                    if (cmd <= 102) {
                        type = carrotData[pc++];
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
            hitBoxes[index] = (short) pc;
            bgData[index]--;
        }
    }

    private static void openChoiceMenu(int menuID, int x, int y) {
        setChoiceMenu(menuID, x, y, true, background.charHeight
                + background.lineSpacing + 1, 3);
    }

    private static void setChoiceMenu(int menuID, int x, int y, boolean flag,
                                      int height, int direction) {
        // The menu is rebuilt only when its id or position changes, so the cursor stays put while
        // the same menu is redrawn.
        if (menuID != activeSlot || menuX != x || cursorY4 != y) {
            activeSlot = menuID;
            menuX = x;
            cursorY4 = y;
            barY = 0;
            bunnyY = height;
            // Entries are stored as [count, selected index, enable bitmask, option flags].
            bunnyX = choiceSelections[activeSlot][0];

            if (flag) {
                // bunnyX ends up as the number of enabled entries, and a disabled selection is
                // moved onto an enabled entry.
                for (int i = 0; i < choiceSelections[activeSlot][0]; i++) {
                    if ((choiceSelections[activeSlot][2] & 1 << i) == 0) {
                        bunnyX--;
                    } else if ((choiceSelections[activeSlot][2]
                            & 1 << choiceSelections[activeSlot][1]) == 0) {
                        choiceSelections[activeSlot][1] = (byte) i;
                    }
                }
            }

            hopDelay = choiceSelections[activeSlot][1];
            bunnyDir = direction;
            applyMenuOffset();
            flagsB = 0;
        }
    }

    private static void applyMenuOffset() {
        if ((bunnyDir & 2) != 0) {
            // Direction bit 2 centres the list vertically on y; bit 32 puts its bottom at y.
            cursorY4 -= bunnyX * bunnyY / 2;
        } else if ((bunnyDir & 32) != 0) {
            cursorY4 -= bunnyX * bunnyY;
        }
    }

    private static boolean moveChoice(int menuID) {
        if (GameCanvas.forceDefaultChoices) {
            // Forced defaults set a fixed selection in these four menus before any input is read.
            if (menuID == 49 || menuID == 11) {
                choiceSelections[menuID][1] = 1;
            } else if (menuID == 45 || menuID == 29) {
                choiceSelections[menuID][1] = 0;
            }
        }

        if (activeSlot == 11 && curScreen == 3 && !isSpecialLevel()) {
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
        if ((flagsB & 2) != 0) {
            offset *= -1;
        }

        if (offset != 0) {
            hopDelay = choiceSelections[menuID][1];
            int cur = hopDelay;

            do {
                // Adding the count before the modulo keeps the index non-negative when stepping
                // back from 0; disabled entries are skipped.
                cur = (cur + offset + choiceSelections[menuID][0])
                        % choiceSelections[menuID][0];
            } while ((choiceSelections[menuID][2] & 1 << cur) == 0);

            // Option bit 2 turns off wrap-around: a move that wraps past either end is refused and
            // the selection stays where it was.
            if ((choiceSelections[menuID][3] & 2) != 0
                    && (cur - hopDelay)
                    / abs(cur - hopDelay) != offset) {
                return false;
            }

            choiceSelections[menuID][1] = (byte) cur;
            return true;
        }

        return false;
    }

    private static void drawChoices(int offsetX, int offsetY, int colorIndex)
            throws Exception {
        if (isSpecialLevel() || activeSlot == 11 || curScreen != 3 || activeSlot == 49) {
            int y = cursorY4;
            int x = 32;

            for (int i = 0; i < choiceSelections[activeSlot][0]; i++) {
                // barY adds extra spacing that grows by a third for each row.
                int lineSpacing = barY + barY * i / 3;
                int color;

                if ((choiceSelections[activeSlot][2] & 1 << i) != 0) {
                    color = colorIndex;
                } else {
                    color = 1 - colorIndex;
                }

                if ((flagsB & 1) == 0 && i == choiceSelections[activeSlot][1]
                        && GameCanvas.frameCount % 8 > 3) {
                    color = 1 - colorIndex;
                }

                if (actionTable[activeSlot][i] == 34 && color == colorIndex) {
                    color = 2;
                }

                // Disabled entries take no space while the menu hides disabled rows, meaning fewer
                // enabled entries than its count.
                if ((choiceSelections[activeSlot][2] & 1 << i) == 0
                        && ((choiceSelections[activeSlot][2] & 1 << i) != 0
                        || bunnyX != choiceSelections[activeSlot][0])) {
                    y -= bunnyY;
                } else {
                    String text;

                    if ((flagsB & 1) != 0) {
                        if (i != choiceSelections[activeSlot][1]
                                || menuState != 2) {
                            text = chosenNames[i];
                        } else {
                            text = playerName;
                        }
                    } else {
                        text = GameCanvas.getString(
                                actionTable[activeSlot][i] & 255);
                    }

                    if (text != null) {
                        if ((activeSlot == 1 || activeSlot == 29 && curScreen == 12
                                || activeSlot == 45)
                                && (actionTable[activeSlot][i] == 16
                                || actionTable[activeSlot][i] == 120
                                || actionTable[activeSlot][i] == 17
                                || actionTable[activeSlot][i] == 121)) {
                            // Toggle entries show their current on or off state after the label.
                            text += ": ";
                            if (activeSlot == 1) {
                                if (actionTable[activeSlot][i] == 16) {
                                    text += soundEnabled ? GameCanvas.getString(6) : GameCanvas.getString(7);
                                } else {
                                    text += debugMode ? GameCanvas.getString(6) : GameCanvas.getString(7);
                                }
                            } else if (activeSlot == 29 || activeSlot == 45) {
                                if (actionTable[activeSlot][i] == 120) {
                                    text += soundEnabled ? GameCanvas.getString(94)
                                            : GameCanvas.getString(95);
                                } else {
                                    text += debugMode ? GameCanvas.getString(94)
                                            : GameCanvas.getString(95);
                                }
                            }
                        }

                        if (activeSlot == 11 && curScreen == 3
                                && !isSpecialLevel()) {
                            drawLabel(color, text, x, cursorY4, 3);
                            x += 64;
                        } else {
                            drawLabel(color, text, menuX + offsetX, y + offsetY
                                    + lineSpacing, 3);
                        }

                        if (i == choiceSelections[activeSlot][1]
                                && (battleType == 3 || battleType == 6
                                || battleType == 25
                                || battleType == 14 && (curScreen == 12
                                || curScreen == 13))) {
                            int spacing = (Sprite2.textWidth() >> 1)
                                    + (sprites2[9].charWidth(114) >> 1) + 6;
                            sprites[20].setPosition(menuX + offsetX - spacing,
                                    y + offsetY + lineSpacing);
                            sprites[21].setPosition(menuX + offsetX + spacing - 1,
                                    y + offsetY + lineSpacing);

                            if (activeSlot != 29) {
                                initActor(sprites[20]);
                                initActor(sprites[21]);
                            }
                        }

                        if (active && activeSlot == 0
                                && actionTable[activeSlot][i] == 34
                                && GameCanvas.frameCount % 10 > 3) {
                            int spacing = (Sprite2.textWidth() >> 1) + 3;
                            sprites2[9].drawChar(GameCanvas.graphics, 'q', menuX + offsetX + spacing - 1,
                                    y + offsetY + lineSpacing, 0);
                        }
                    }
                }

                if (i == choiceSelections[activeSlot][1]) {
                    cursorX2 = menuX;
                    cursorY2 = y + lineSpacing;
                }

                y += bunnyY;
            }
        } else {
            drawSelectionRows(-1, 51, 0, cursorX2, cursorY4, measureText());
        }
    }

    private static boolean isSpecialLevel() {
        return battleType >= 20 && battleType <= 24;
    }

    /**
     * Works out the scrolled window [firstVisible, endIndex) of speedLevel rows so that it holds
     * the selection and leaves out hidden disabled rows.
     */
    private static void computeVisibleRange() {
        int startIndex = 0;
        int count = 0;
        int endIndexVal;

        // Once the selection is past the first page, the window ends just after the selected row.
        if (choiceSelections[activeSlot][1] >= speedLevel) {
            startIndex = choiceSelections[activeSlot][1] - speedLevel + 1;
            endIndexVal = choiceSelections[activeSlot][1] + 1;
        } else {
            endIndexVal = 0 + speedLevel;
        }

        if ((choiceSelections[activeSlot][2] & 1 << startIndex) == 0
                && ((choiceSelections[activeSlot][2] & 1 << startIndex) != 0
                || bunnyX != choiceSelections[activeSlot][0])
                && startIndex == 0) {
            startIndex++;
            endIndexVal++;

            for (int i = startIndex + 1; i < endIndexVal; i++) {
                if ((choiceSelections[activeSlot][2] & 1 << i) == 0
                        && ((choiceSelections[activeSlot][2] & 1 << i) != 0
                        || bunnyX != choiceSelections[activeSlot][0])) {
                    endIndexVal++;
                }
            }
        } else {
            if ((choiceSelections[activeSlot][2] & 1 << startIndex) == 0
                    && ((choiceSelections[activeSlot][2] & 1 << startIndex) != 0
                    || bunnyX != choiceSelections[activeSlot][0])
                    && startIndex != 0) {
                for (int i = startIndex; i < endIndexVal; i++) {
                    if ((choiceSelections[activeSlot][2] & 1 << i) == 0
                            && ((choiceSelections[activeSlot][2] & 1 << i) != 0
                            || bunnyX != choiceSelections[activeSlot][0])) {
                        startIndex--;
                    }
                }
            } else {
                for (int i = startIndex + 1; i < endIndexVal; i++) {
                    if ((choiceSelections[activeSlot][2] & 1 << i) == 0
                            && ((choiceSelections[activeSlot][2] & 1 << i) != 0
                            || bunnyX != choiceSelections[activeSlot][0])) {
                        startIndex--;
                        if ((choiceSelections[activeSlot][2] & 1 << startIndex) == 0
                                && ((choiceSelections[activeSlot][2] & 1 << startIndex) != 0
                                || bunnyX != choiceSelections[activeSlot][0])
                                && endIndexVal == choiceSelections[activeSlot][0]) {
                            startIndex--;
                        }
                        if (startIndex < 0) {
                            startIndex++;
                            endIndexVal++;
                        }
                    }
                }
            }
            if ((choiceSelections[activeSlot][2] & 1 << startIndex) == 0
                    && ((choiceSelections[activeSlot][2] & 1 << startIndex) != 0
                    || bunnyX != choiceSelections[activeSlot][0])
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
        if (endIndexVal > choiceSelections[activeSlot][0]) {
            endIndexVal = choiceSelections[activeSlot][0];
        }

        firstVisible = startIndex;
        endIndex = endIndexVal;
    }
}
