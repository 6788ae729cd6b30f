public final class GameScreen extends GameCanvas {
    static Sprite[] sprites = new Sprite[25];
    static SpriteSheet[] sprites2 = new SpriteSheet[79];
    static int flags;
    static int[] stats = new int[21];
    static int[] counters = new int[21];
    static int[][] balances = new int[9][3];
    static byte[] codes = new byte[34];
    static byte[] buffer = new byte[13];
    static int[] scoreTable;
    static int bonusCoins;
    static int[] valueTable;
    static boolean active;
    static int tick;
    static int menuIndex;
    static int frameCounter;
    static final int[] constTable;
    static int saveSlot;
    static int loadState;
    static int difficulty;
    static int[] animalTiming;
    static int newGameState;
    static int inputLock;
    static int moveIndex;
    static int spawnTimer;
    static int storyIndex;
    static int exitIndex;
    static byte[] byteTable;
    static int varsState;
    static byte[][] choiceSelections;
    static int activeSlot2;
    static int scrollX;
    static int scrollY;
    static int scrollZ;
    static String statusText;
    static Entity[] entities;
    static int firstEntity;
    static int curEntity;
    static int soundId;
    static int errorCode;
    static int gameMode;
    static int doorState;
    static int cheatGold;
    static int[] boxIds;
    static String dialogText;
    static int[] storyPoints;
    static int[] spriteIds;
    static int[] actionTable;
    static int eventSubtype;
    static int pendingTimer;
    static int[] choices;
    static byte[][] bgTiles;
    static short[][] animFrames2;
    static short[][][][] levelBlocks;
    static byte[][] bgPalette;
    static byte[][] fgPalette;
    static short[][] itemFlags;
    static int inputFlags;
    public static final int screenWidth;
    static boolean resolved;

/**
 * Runs one step of script subtype. In mode 0 the caller's eventSubtype, pendingTimer and cursor
 * are saved and put back afterwards, so a condition test can be made in the middle of another
 * running script without disturbing it. Any other mode clears the vars first and leaves the new
 * script as the active one.
 */
private static boolean runScript(int subtype, int mode) throws Exception {
        int savedSubtype = -1;
        int savedPending = -1;
        int savedCursor  = -1;

        if (mode == 0) {
            savedSubtype = eventSubtype;
            savedPending = pendingTimer;
            savedCursor  = cursor;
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
            cursor       = savedCursor;
        }

        return result;
    }

    static int[] speedTable = {450, 350, 300};
    static int cursor;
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
            prepareLevel(0, false);
            choiceSelections[3][1] = 3;
        }
        if ((sprites2[46] == null) && choices[15] == 0) {
            setSpriteState(46, 1, 0, 1); loadSprites(); setupActor(sprites[12], 46, 3, 0, 0);
        }
        if ((sprites2[75] == null) && choices[15] >= 1 && choices[15] <= 6) {
            setSpriteState(75, 1, 0, 1); loadSprites();
        }
        if (choices[15] < 1) {
            setupActor(sprites[11], 46 + choices[15], 0, -95, 105);
        } else {
            setupActor(sprites[11], 75, 0, -95, 105);
        }
        setPhase(11);
        setTextAndShow(choices[35], (int) (screenWidth >> 1), 35, 122, 95, 0);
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
        for (int k = 0; k < levelBlocks[eventSubtype][step].length; k++) {
            cursor = 0;
            short eventType;
            // Each block starts with its eventType word. Bit 2 means the block applies only when
            // the next word equals choiceSelections[charSel][1]. When bit 2 is clear the ||
            // short-circuits, so no extra word is read and cursor stays at 1.
            if ((((eventType = levelBlocks[eventSubtype][step][k][cursor++]) & 2) == 0) || ((short) (levelBlocks[eventSubtype][step][k][cursor++]) == ((int) choiceSelections[charSel][1]))) {
                int[] operands = new int[5];
                // The operand words of each instruction follow its opcode, and bgTiles[op][0]
                // gives how many there are. Only the operand at position bgTiles[op][1] can be
                // per-player or ranged.
                for (int instCtr = 0, nextInst = 0, loopCounter = 0; (cursor < levelBlocks[eventSubtype][step][k].length); ) {
                    operands[0] = levelBlocks[eventSubtype][step][k][cursor++];

                    for (loopCounter = 0; loopCounter < bgTiles[operands[0]][0]; loopCounter++) {
                        if (loopCounter == bgTiles[operands[0]][1]) {
                            int playerIndex = 0, dataLength = 1;
                            // Bit 1 makes the special operand an array indexed by player: it skips
                            // playerIndex entries and consumes dataLength words in total. Example:
                            // with selection row values {3, 1}, entry 1 is read from a 3-wide
                            // slot.
                            if ((eventType & 1) != 0 && operands[0] >= 17) {
                                playerIndex = ((int) choiceSelections[charSel][1]);
                                dataLength = ((int) choiceSelections[charSel][0]);
                            }
                            // Bit 4 doubles the stride because each entry is then a pair (low,
                            // high). A random value is drawn between them, using high+1 as the
                            // upper argument.
                            if ((eventType & 4) != 0 && operands[0] >= 17) {
                                playerIndex = playerIndex * 2;
                                dataLength = dataLength * 2;
                            }
                            operands[1 + loopCounter] = levelBlocks[eventSubtype][step][k][cursor + playerIndex];
                            // The magic operand 123, combined with a VAR write to slots 21..25, is
                            // replaced by the current matching stats value (21 maps to stats[0]).
                            // Its sign is kept, so -123 yields the negated stat.
                            if ((abs((int) operands[1 + loopCounter])) == 123 && operands[0] == 17 && operands[1] >= 21 && operands[1] <= 25) {
                                operands[1 + loopCounter] = sign(operands[1 + loopCounter]) * ((int) stats[operands[1] - 21]);
                            }
                            if ((eventType & 4) != 0 && operands[0] >= 17) {
                                short alpha_value = (short) levelBlocks[eventSubtype][step][k][cursor + playerIndex + 1];
                                operands[1 + loopCounter] = GameCanvas.randomInt(operands[1 + loopCounter], alpha_value + 1);
                            }
                            cursor += dataLength;
                        } else {
                            operands[1 + loopCounter] = levelBlocks[eventSubtype][step][k][cursor++];
                        }

                        // Bits 8, 16, 32... (one per operand) mark that operand as indirect: its
                        // absolute value indexes choices, and its sign is applied to the result.
                        if (operands[0] >= 17 && (eventType & (8 << loopCounter)) != 0) {
                            operands[1 + loopCounter] = sign(operands[1 + loopCounter]) * ((int) choices[(abs(operands[1 + loopCounter]))]);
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
                            if (gameMode == 2)
                                jump = 0;

                            break done;
                        case 1:
                        case 2:
                        case 3:
                        case 4:// TEST
                            // The sentinel -4 compares against the current mode. When operand 1 is
                            // 8, both sides are read from choices.
                            if (operands[1] == -4) { operands[1] = mode; } else if (operands[1] == 8) {
                                operands[1] = ((int) choices[operands[1]]);
                                operands[2] = ((int) choices[operands[2]]);
                            } else {
                                operands[1] = ((int) choices[operands[1]]);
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
                                operands[2] = abs(((int) choices[27]));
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
                            if (cheatGold != operands[1]) {
                                jump = 0;
                            }
                            break done;
                        }
                        case 16:
                        {
                            if (animFrames2[cheatGold][1] != operands[1]) {
                                jump = 0;
                            }
                            break done;
                        }
                        case 17:// VAR
                            if (operands[1] == 0 && (operands[2] == -1 || operands[2] == -6)) {
                                choices[operands[1]] = resolveValue(operands[2]);
                            } else if (operands[1] == 14 && operands[2] == -7) {
                                choices[operands[1]] = ((int) boxIds[4]);
                            } else if (operands[1] == 16 && operands[2] == -8)
                            {
                                choices[operands[1]] = ((int) boxIds[5]);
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
                                    choices[2] = GameCanvas.randomInt(0, 9);
                                    choices[3] = GameCanvas.randomInt(1, 4) * 5;
                                    if (choices[2] == 0) choices[3] = (int) choices[3] << 1;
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
                            // A change to stat 10 charges stat 1 at twice the amount for each peg.
                            // choices[4]==2 adds one peg; for example 3 stats[9] pegs and +5 gives
                            // -40.
                            if (operands[1] == 10) {
                                spawnTimer = 2000;
                                flags |= 1;
                                int pegs = ((int) stats[9]);
                                if (choices[4] == 2) {
                                    pegs += 1;
                                }

                                adjustStat(1, -operands[2] * 2 * pegs, 32);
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
                                moveIndex = operands[2] < 0 ? 5000 : 1000;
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
                                    prepareLevel(stats[8], false);
                                choiceSelections[3][1] = ((byte) (3 - stats[7]));
                            } else
                            if (operands[1] == 1)
                            {
                                prepareLevel(0, false);
                                choiceSelections[3][1] = ((byte) (3 - stats[7]));
                            }
                            break done;
                        case 23:// SCREEN
                            setScreen(operands[1], 0);
                            break done;
                        case 24:
                            entities[codes[operands[1]]].state = ((int) operands[2]);
                            break done;
                        case 25:
                            // Sets the step so that the increment at the next run lands on operand
                            // 1. The value -1 jumps to the last step, which ends the script after
                            // this run.
                            if (operands[1] == -1) {
                                pendingTimer = ((int) levelBlocks[eventSubtype].length - 1);
                                break done;
                            }
                            pendingTimer = (int) operands[1] - 1;

                            break done;
                        case 26:
                            if (operands[1] == -1) {
                                clearLastKey();

                                break done;
                            }
                            // The value -5 reads the room to use from column 2 of the current
                            // level's row.
                            if (operands[1] == -5) {
                                operands[1] = animFrames2[cheatGold][2];
                            }
                            choices[43] = ((int) operands[1]);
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
                            resetFlags();
                            setState(7, 0);

                            break done;
                        case 32:
                            needsScript = 1;

                            break done;
                        case 33:
                            setPhaseAndStep(16, 0);
                            doorState = -1;
                            break done;
                        case 34:
                            choiceSelections[operands[1]][2] = (byte)(((int)choiceSelections[operands[1]][2] & ~operands[2]));
                            break done;
                        case 35:
                            choiceSelections[operands[1]][2] = (byte)(((int)choiceSelections[operands[1]][2] | operands[2]));
                            break done;
                        case 36:
                            if (difficulty == 2) {
                                entities[buffer[0]].state = 12;
                            }
                            break done;
                        case 37:
                            if (operands[1] == 0) {
                                if (menuIndex == 0 && cheatGold >= 1) {
                                    menuIndex = 1;
                                }
                                resetLevel();
                                inputLock = 1;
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

                    if (difficulty == 2) {
                        entities[buffer[operands[1]]].flags |= operands[2];
                    }
                    }
                    if (jump == 0) { break; }

                } // for

                // In mode 0 only the first block that passes its header test is evaluated, and its
                // result is returned.
                if (mode == 0) { return jump != 0; }
            }
        }
        if (liveMenu != 0) refreshView();
        if (needsStage != 0) enterStage();
        // A script op can request mode 3 (run) of the step that follows in the same subtype, since
        // pendingTimer has already advanced.
        if (needsScript != 0) {
            executeScript(3);
        }

        // Once the last step has run, the script is closed and two end notifications are sent:
        // value 0 with mask 16, then value 1 with mask 32.
        if (pendingTimer == ((int) levelBlocks[eventSubtype].length - 1)) {
            eventSubtype = -1;
            if (((int) counters[10] != 0 || (int) counters[1] != 0) && errorCode == 3) {
                setState(8, 0);
            }

            notifyActors(0, 16, 0, 0, 0, 0);
            notifyActors(1, 32, 0, 0, 0, 0);
        }
        if (needsRedraw != 0) {
            loadLevel(true);
            for (int k = 8; k <= 12; k++) {
                entities[(int)codes[k]].updateFrame();
            }
        }

        return true;
    }

    /**
     * Runs a numbered game action on choices, choiceSelections, entities and the current level
     * (cheatGold).
     */
    private static void handleAction(int action) throws Exception {
        if (action == 0) {
            activeSlot2 = 4;
            choiceSelections[activeSlot2][2] = (byte) -1;

            if (cheatGold == 15 || cheatGold == 15) {
                choiceSelections[9][2] = (byte) (((int) choiceSelections[9][2] | 1));
            } else {
                choiceSelections[9][2] = (byte) (((int) choiceSelections[9][2] & ~1));
            }

            if (cheatGold == 0 || cheatGold == 8 || cheatGold == 29 || cheatGold == 27) {
                choiceSelections[9][2] =
                    (byte) (((int) choiceSelections[9][2] | 2));
            } else {
                choiceSelections[9][2] = (byte) (((int) choiceSelections[9][2] & ~2));
            }

            prepareLevel(0, true);
            if (cheatGold == 0) {
                inputFlags = inputFlags | 1;
                inputFlags = inputFlags | 2;
            }
        } else if (action == 9) {
            activeSlot2 = 5;
            choiceSelections[activeSlot2][2] = (byte) -1;
            choiceSelections[5][1] = (byte) 0;
            prepareLevel(0, true);
        } else if (action == 10) {
            setRoom(animFrames2[cheatGold][3]);
        } else if (action == 2) {
            // Walks the entity linked list from firstEntity through next until -1. For kind 1 it
            // copies anim[3][0] into anim[0][0] and anim[2][0].
            curEntity = ((int) firstEntity);

            while (curEntity != -1) {
                if (entities[(int)curEntity].kind == 1) {
                    entities[(int)curEntity].anim[0][0] = entities[(int)curEntity].anim[2][0] =
                    entities[(int)curEntity].anim[3][0];
                }

                curEntity = entities[(int)curEntity].next;
            }

            activeSlot2 = 3;
            choiceSelections[activeSlot2][2] = (byte) -1;
            prepareLevel(0, true);
        } else if (action == 3) {
            // Each selected slot 30..41 sets the preset values of choices[30] and [31] and the
            // selection row's column 1.
            switch (((int) choices[16])) {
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
            insertHighScore((int) go[0]);
            setScreen(18, 0);
        } else if (action == 5) {
            // Chooses room 2 or 4 from column 4 of the level row, then adds 1 when choices[7] is
            // over 25. For example, a column value of 1 with choices[7] of 30 gives room 3.
            int xx = 0;
            if (((int) animFrames2[cheatGold][4]) == 1) {
                xx = 2;
            } else {
                xx = 4;
            }

            if (((int) choices[7]) > 25) {
                xx = xx + 1;
            }

            setRoom(xx);
        } else if (action == 6) {
            setRoom(animFrames2[cheatGold][3]);

            // Clears flags 128 and 64 on the 13 buffered entities before re-marking items. Slots
            // 1, 5 and 6 always get flag 8. Slots 9..12 get it only when their balance row (index
            // minus 8) has column 1 equal to 6.
            for (int i = 0; i < 13; i++) {
                if (entities[(int)buffer[i]] != null) {
                    entities[(int)buffer[i]].flags = entities[(int)buffer[i]].flags & ~128;
                    entities[(int)buffer[i]].flags = entities[(int)buffer[i]].flags & ~64;
                    if (i == 5 || i == 6 || (i == 1)) {
                        entities[(int)buffer[i]].flags = entities[(int)buffer[i]].flags | 8;
                    } else if (i >= 9 && i <= 12) {
                        if (balances[i - 9 + 1][1] == 6) {
                            entities[(int)buffer[i]].flags = entities[(int)buffer[i]].flags | 8;
                        }
                    }
                }
            }
            if (choices[4] == 2) {
                entities[(int)buffer[1]].flags = entities[(int)buffer[1]].flags & ~8;
                entities[(int)buffer[1]].flags = entities[(int)buffer[1]].flags | 128;
            }
            for (int i = 0; i < fgPalette.length; i++) {
                // some levels use the item entries of an earlier level
                int levelIndex = cheatGold;
                if (cheatGold == 14 || cheatGold == 16 || cheatGold == 21 || cheatGold == 3 || cheatGold == 10 || cheatGold == 15 || cheatGold==26 || cheatGold == 33) {
                    levelIndex--;
                }
                if (cheatGold == 11) {
                    levelIndex = levelIndex - 2;
                }
                // Items of this level that are flagged 1 mark a target slot with 128 and their
                // value: type 0 goes to slot 2, odd types 1..5 to slot 5, even types 2..6 to slot
                // 6. Slots 5 and 6 then lose flag 8.
                if (fgPalette[i][3] == (levelIndex) && itemFlags[i][0] == 1) {
                    int index = 0;
                    switch (fgPalette[i][5]) {
                        case 0:
                            index = 2;
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            if (fgPalette[i][5] == 1 || fgPalette[i][5] == 3 || fgPalette[i][5] == 5) {
                                index = 5;
                            } else {
                                index = 6;

                            }
                            break;
                    }
                    entities[(int)buffer[index]].flags = entities[(int)buffer[index]].flags | 128;
                    entities[(int)buffer[index]].value = (int)fgPalette[i][5];
                    if (index == 5 || index == 6) { entities[(int)buffer[index]].flags = entities[(int)buffer[index]].flags & ~8; }
                }
            }

            for (int i = 0; i < bgPalette[cheatGold].length; i++) {
                // The -1 entries of the level's item list are skipped. Listed items flagged 0 mark
                // flag 64, using column 4 of the entry.
                if (bgPalette[cheatGold][i] != -1 && itemFlags[bgPalette[cheatGold][i]][0] == 0) {

                    int index = 0;
                    byte entry2 = bgPalette[cheatGold][i];
                    switch (fgPalette[(int)entry2][4]) {
                        case 0:
                            index = 2;
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            if (fgPalette[entry2][4] == 1 || fgPalette[entry2][4] == 3 || fgPalette[entry2][4] == 5) {
                                index = 5;
                            } else {
                                index = 6;

                            }
                            break;
                    }

                    entities[(int)buffer[index]].flags = entities[(int)buffer[index]].flags | 64;
                    entities[(int)buffer[index]].value = (int)fgPalette[entry2][4];

                    if (index == 5 || index == 6) { entities[(int)buffer[index]].flags = entities[(int)buffer[index]].flags & ~8; }
                }

            }
        } else if (action == 7) {
            if (cheatGold == 0) {
                choices[27] = (int) 10;
                choices[26] = GameCanvas.randomInt(3, 7);
            } else if (cheatGold == 8) {
                choices[27] = (int) 20;
                choices[26] = GameCanvas.randomInt(1, 6);
            } else if (cheatGold == 29 || cheatGold == 27) {
                choices[27] = (int) 25;
                choices[26] = GameCanvas.randomInt(1, 6);
            }
        } else if (action == 8) {
            // Costs 10 from balances[6][0] for machine 1 and 30 for any other nonzero machine.
            // Machine 0, taken from stats[7] and otherwise stats[8], costs nothing.
            int machine = ((int) stats[7]);

            if (machine == 0) {
                machine = ((int) stats[8]);
            }

            if (machine != 0) {
                if (machine == 1) {
                    balances[6][0] -= 10;
                } else {
                    balances[6][0] -= 30;
                }
            }

            moveIndex = 1000;
            flags |= 1;
        } else if (action == 11)
        {
            advanceStoryPoint(1);
        } else if (action == 12)
        {
            loadLevel(true);
            for (int k = 8; k <= 12; k++) {
                entities[codes[k]].updateFrame();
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
            int bufPos = ((int)stats[10]);
            String txt = dialogText;
            loadData();
            if (cheatGold == -1) { setScreen(12, 0); return; }

            markStoryVisited();

            loadExits();
            bonusCoins = 1;
            if (animFrames2[cheatGold][1] == 5 || animFrames2[cheatGold][1] == 7) {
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
                stats[10] = bufPos + ((int)choices[26]);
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
        curEntity = firstEntity;

        while (curEntity != -1) {
            boolean verdict = false;

            switch (filter) {
                case 1:
                    verdict = (entities[(int)curEntity].kind == filterValue)
                        ? false
                        : true;

                    break;
                case 2:
                    verdict = (entities[(int)curEntity].group == filterValue)
                        ? false
                        : true;

                    break;
                case 3:
                    verdict = (entities[(int)curEntity].tag == filterValue)
                        ? false
                        : true;

                    break;
            }

            if (verdict == false) {
                showTextAt(entities[(int)curEntity].index, value, mask);
            }

            curEntity = entities[(int)curEntity].next;
        }
    }


}
