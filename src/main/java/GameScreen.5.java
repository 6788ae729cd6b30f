/**
 * Screen state is held in statics shared by every draw and save routine. For each menu slot,
 * choiceSelections[slot] holds the row count at [0], the selected index at [1] and a bitmask of
 * enabled rows at [2].
 */
public final class GameScreen extends GameCanvas {
    static boolean soundEnabled;
    static boolean debugMode;
    static Sprite[] sprites = new Sprite[25];
    static Sprite2[] sprites2 = new Sprite2[79];
    static Sprite2 background;
    static int menuState;
    static int battleType;
    static int curScreen;
    static int flags;
    static int[] stats = new int[21];
    static int[][] balances = new int[9][3];
    static byte[] buffer = new byte[13];
    static int ammo;
    static String[] chosenNames = new String[5];
    static String[] highScoreNames = new String[5];
    static int[] highScores = new int[5];
    static String playerName;
    static boolean dirty;
    static int[] speedTable = {450, 350, 300};
    static int bunnyCount;
    static boolean active;
    static boolean paused;
    static int cursorY;
    static int animDelay;
    int offsetX = 0;
    int offsetY = 0;
    static int cheatIndex;
    static int coinCount;
    static int difficulty;
    static int fadeLevel;
    static int moveIndex;
    static byte[] levelData;
    static byte[] bgData;
    static byte[][] actionTable;
    static byte[][] choiceSelections;
    static int activeSlot;
    static int activeSlot2;
    static int menuX;
    static int cursorY4;
    static int cursorX2;
    static int cursorY2;
    static int animPhase;
    static int hopDelay;
    static byte[][] offsets;
    static int bunnyX;
    static int bunnyY;
    static int flagsB;
    static int barY;
    static int firstVisible;
    static int endIndex;
    static int cheatGold;
    static int activeEvent;
    static int[] boxIds;
    static int[] costs;
    static String dialogText;
    static int[] boxList;
    static int historyCount;
    static int[] cooldowns;
    static int[] colIndex2;
    static int[] choices;
    static short[][] animFrames2;
    static short[][] itemFlags;

    public static final int screenWidth;
    // Selection drawing.
    private static void drawMoveList(int x, int y, int side, int topY, int pad, boolean scrolling, int baseY) throws Exception {
        int start;
        int end;
        if (!scrolling) {
            start = 0;
            end = choiceSelections[activeSlot][0];
        } else {
            computeVisibleRange();
            start = firstVisible;
            end = endIndex;
        }
        int rowY = cursorY4;
        for (int row = start; row < end; ++row) {
            // The spacing grows by a third of barY per row. For example, with barY 9, row 4 is
            // offset by 9 + 9*4/3 = 21.
            int rowOffset = barY + barY * row / 3;
            // An enabled row (bit set in the mask) uses colour side. A disabled row uses the other
            // colour, 1 - side.
            int color = (choiceSelections[activeSlot][2] & 1 << row) != 0 ? side : 1 - side;
            // The selected row blinks: it takes the other colour for ticks 4 to 7 of every 8,
            // unless bit 0 of flagsB is set.
            if ((flagsB & 1) == 0 && row == choiceSelections[activeSlot][1] && GameCanvas.tickCount % 8 > 3) {
                color = 1 - side;
            }
            if (actionTable[activeSlot][row] == 34 && curScreen == 0) {
                color = 2;
            }
            // Rows that are neither enabled nor allowed through by bunnyX matching the row count
            // get no label. rowY is pulled back here so the unconditional step below leaves it
            // unchanged, and the remaining rows close up.
            if ((choiceSelections[activeSlot][2] & 1 << row) == 0 && ((choiceSelections[activeSlot][2] & 1 << row) != 0 || bunnyX != choiceSelections[activeSlot][0])) {
                rowY -= bunnyY;
            } else {
                String label = null;
                // When bit 0 of flagsB is set, rows show names instead of text ids. While
                // menuState is 2 the selected row shows the name being edited.
                if ((flagsB & 1) != 0) {
                    if (row == choiceSelections[activeSlot][1] && menuState == 2) {
                        label = playerName;
                    } else {
                        label = chosenNames[row];
                    }
                } else {
                    label = GameCanvas.getText(actionTable[activeSlot][row] & 255);
                }
                if (label != null) {
                    // Toggle entries get ": on/off" appended. Slot 1 and slot 29 read their on/off
                    // words from different text ids, but both reflect the same soundEnabled and
                    // debugMode flags.
                    if ((activeSlot == 1 || (activeSlot == 29 && curScreen == 12)) && (actionTable[activeSlot][row] == 16 || actionTable[activeSlot][row] == 120 || actionTable[activeSlot][row] == 17 || actionTable[activeSlot][row] == 121)) {
                        label = new StringBuffer().append(label).append(": ").toString();
                        if (activeSlot == 1) {
                            if (actionTable[activeSlot][row] == 16) {
                                label = new StringBuffer().append(label).append(soundEnabled ? GameCanvas.getText(6) : GameCanvas.getText(7)).toString();
                            } else {
                                label = new StringBuffer().append(label).append(debugMode ? GameCanvas.getText(6) : GameCanvas.getText(7)).toString();
                            }
                        } else if (activeSlot == 29) {
                            if (actionTable[activeSlot][row] == 120) {
                                label = new StringBuffer().append(label).append(soundEnabled ? GameCanvas.getText(94) : GameCanvas.getText(95)).toString();
                            } else {
                                label = new StringBuffer().append(label).append(debugMode ? GameCanvas.getText(94) : GameCanvas.getText(95)).toString();
                            }
                        }
                    }
                    if (!scrolling) {
                        if (row == choiceSelections[activeSlot][1]) {
                            drawLabel(color, label, menuX + x, baseY, 3);
                        }
                    } else {
                        drawLabel(color, label, menuX + x, rowY + y + rowOffset, 3);
                    }
                    if (row == choiceSelections[activeSlot][1] && (battleType == 3 || battleType == 6 || battleType == 25 || (battleType == 14 && (curScreen == 12 || curScreen == 13)))) {
                        // The arrow sprites sit on either side of the label. The distance is half
                        // the last drawn label's width plus half of frame 114's width, plus 6
                        // pixels of gap.
                        int offset = (Sprite2.lastWidth() >> 1) + (sprites2[9].frameWidth(114) >> 1) + 6;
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
                        if (activeSlot != 0 || actionTable[activeSlot][row] != 34 || !active) {
                            initActor(sprites[21]);
                        }
                    }
                    int shift;
                    // When the selected action is 34, the marker is pushed 9 pixels to the right.
                    if (actionTable[activeSlot][choiceSelections[activeSlot][1]] == 34) {
                        shift = 9;
                    } else {
                        shift = 0;
                    }
                    if (active && activeSlot == 0 && actionTable[activeSlot][row] == 34 && GameCanvas.tickCount % 10 > 3 && (activeSlot == 0 && actionTable[activeSlot][row] == 34) && GameCanvas.tickCount % 10 > 3) {
                        // The marker shows during ticks 4 to 9 of every 10, which makes it blink.
                        int center = (Sprite2.lastWidth() >> 1) + 3;
                        sprites2[9].drawFrame(GameCanvas.graphics, 113, menuX + x + center - 1 + shift, rowY + y + rowOffset, 0);
                    }
                }
            }
            if (row == choiceSelections[activeSlot][1]) {
                cursorX2 = menuX;
                cursorY2 = rowY + rowOffset;
            }
            rowY += bunnyY;
        }
    }

    /**
     * Draws the horizontal icon bar for activeSlot2, centred on the screen. When animPhase is
     * non-zero, icons on the same side as the selection nudge by the offsets table during the hop
     * animation.
     */
    private static void drawBattleMenu(int y) {
        int cellWidth = sprites2[9].frameWidth(39);
        int arrowWidth = sprites2[9].frameWidth(38);
        // Total width is (count-1) cells plus one wider selected cell, and the bar is started half
        // of that left of centre. The last term adds back count-1 pixels. For example, with 3
        // icons, cell 20 and arrow 24: the width is 64, so startX = screenWidth/2 - 32 + 2.
        int startX = (screenWidth >> 1) - ((cellWidth * (choiceSelections[activeSlot2][0] - 1) + arrowWidth) >> 1) - (choiceSelections[activeSlot2][0] - 1) * -1;
        for (int i = 0; i < choiceSelections[activeSlot2][0]; ++i) {
            int slot = i;
            // A bunnyCount of -1 reverses the drawing order. The icons are then also drawn with
            // transform 1 below.
            if (bunnyCount == -1) {
                slot = choiceSelections[activeSlot2][0] - i - 1;
            }
            int offsetIndex = -1;
            // Only icons lying on the same side of the selection as hopDelay are displaced. The
            // distance from the selection, 0 to 2, picks the row of offsets used.
            if (animPhase != 0 && sign(choiceSelections[activeSlot2][1] - hopDelay) == sign(choiceSelections[activeSlot2][1] - slot)) {
                offsetIndex = abs(choiceSelections[activeSlot2][1] - slot);
            }
            int frame;
            int spriteIdx;
            int overlay = -1;
            if (slot == choiceSelections[activeSlot2][1]) {
                // The selected icon uses the sprite 7 frames further on, which is its highlighted
                // variant.
                spriteIdx = actionTable[activeSlot2][slot] + 7;
                // Frames 35 and 28 alternate with 46 and 42 every 700 ms, giving a 1.4 s blink
                // cycle.
                if (spriteIdx == 35 && System.currentTimeMillis() % 1400L < 700L) {
                    frame = 46;
                } else {
                    frame = 38;
                }
                // Disabled entries get an overlay frame, 90 when selected and 89 when not. Battle
                // type 7 never draws overlays.
                if ((choiceSelections[activeSlot2][2] & 1 << i) == 0) {
                    overlay = 90;
                }
            } else {
                spriteIdx = actionTable[activeSlot2][slot];
                if (spriteIdx == 28 && System.currentTimeMillis() % 1400L < 700L) {
                    frame = 42;
                } else {
                    frame = 39;
                }
                if ((choiceSelections[activeSlot2][2] & 1 << i) == 0 && battleType != 7) {
                    overlay = 89;
                }
            }
            int dx;
            int dy;
            int sgn;
            dx = dy = 0;
            if (offsetIndex >= 0 && offsetIndex <= 2) {
                sgn = sign(choiceSelections[activeSlot2][1] - slot);
                // Each offsets row stores x,y pairs per animation phase. Phase p reads columns
                // 2(p-1) and 2(p-1)+1, so phase 1 reads columns 0 and 1.
                dx = sgn * offsets[offsetIndex][animPhase - 1 << 1];
                dy = sgn * offsets[offsetIndex][(animPhase - 1 << 1) + 1];
            }
            // Each icon is centred half its frame width past the running x. The next start is
            // advanced by the same half width again in the last line of the loop.
            int baseX = startX + ((sprites2[9].frameWidth(frame) - 1 >> 1) + 0);
            int iconX = baseX + dx;
            int textX = iconX;
            sprites2[9].drawFrame(GameCanvas.graphics, frame - (slot == choiceSelections[activeSlot2][1] ? animPhase : 0), iconX, y, 0);
            sprites2[9].drawFrame(GameCanvas.graphics, spriteIdx, textX, y, bunnyCount != -1 ? 0 : 1);
            if (battleType != 7 && overlay != -1) {
                sprites2[9].drawFrame(GameCanvas.graphics, overlay, baseX + dy, y, bunnyCount != -1 ? 0 : 1);
            }
            if (slot == choiceSelections[activeSlot2][1]) {
                cursorX2 = baseX + dx;
            }
            startX = baseX + ((sprites2[9].frameWidth(frame) - 1 >> 1) + 0);
        }
        sprites[0].setPosition(cursorX2, y);
        // Side arrows are only shown on screens 1 and 2 when the selection is enabled. The right
        // arrow needs an enabled neighbour to the right, and the left arrow needs one to the left.
        if ((choiceSelections[activeSlot2][2] & 1 << choiceSelections[activeSlot2][1]) != 0 && (curScreen == 1 || curScreen == 2)) {
            if (choiceSelections[activeSlot2][1] != choiceSelections[activeSlot2][0] - 1 && (choiceSelections[activeSlot2][2] & 1 << choiceSelections[activeSlot2][1] + 1) != 0 && curScreen != 12 && curScreen != 13 && sprites[0].sequence != -1) {
                sprites[0].setSequence(0);
                initActor(sprites[0]);
            }
            if (choiceSelections[activeSlot2][1] != 0 && (choiceSelections[activeSlot2][2] & 1 << choiceSelections[activeSlot2][1] - 1) != 0 && curScreen != 12 && curScreen != 13 && sprites[0].sequence != -1) {
                sprites[0].setSequence(2);
                sprites[0].render();
            }
            if (curScreen == 1 && activeSlot2 == activeSlot && (choiceSelections[activeSlot2][2] & 1 << choiceSelections[activeSlot2][1]) != 0 && (actionTable[activeSlot][choiceSelections[activeSlot][1]] == 23 || actionTable[activeSlot][choiceSelections[activeSlot][1]] == 27 || actionTable[activeSlot][choiceSelections[activeSlot][1]] == 22 || (activeSlot == 5 && actionTable[activeSlot][choiceSelections[activeSlot][1]] == 24))) {
                sprites[1].setPosition(cursorX2, y - (arrowWidth >> 1));
                sprites[1].setSequence(0);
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
        for (int i = 0; i < choiceSelections[activeSlot][0]; ++i) {
            if ((choiceSelections[activeSlot][2] & 1 << i) != 0) {
                background.measure(GameCanvas.getText(actionTable[activeSlot][i] & 255));
                if (maxWidth < Sprite2.measuredWidth) {
                    maxWidth = Sprite2.measuredWidth;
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
        int capHeight = sprites2[9].frameWidth(frame);
        int segHeight = sprites2[9].frameWidth(frame + 1);
        int segments = height / segHeight + 1;
        int startY = centerX - (2 * capHeight + segments * segHeight) / 2;
        sprites2[9].drawFrame(GameCanvas.graphics, frame, startY, y, 0);
        int yPos = startY + capHeight;
        for (int k = 0; k < segments; ++k) {
            sprites2[9].drawFrame(GameCanvas.graphics, frame + 1, yPos, y, 0);
            yPos += segHeight;
        }
        sprites2[9].drawFrame(GameCanvas.graphics, frame, yPos + capHeight, y, 1);
    }

    private static void drawRows(int frameA, int frameB, int start, int x, int y, int height) {
        // rowY starts start rows above y, so that passing start = 4 reserves room for header rows.
        int rowY = y - start * bunnyY;
        // On screen 3 with slot 11, and sound not muted, the entries are laid out horizontally, 64
        // pixels apart starting at x 32. Otherwise they are stacked vertically.
        if (!isSoundMuted() && activeSlot == 11 && curScreen == 3) {
            int posX = 32;
            for (int j = 0; j < choiceSelections[activeSlot][0] + start; ++j) {
                if ((choiceSelections[activeSlot][2] & 1 << j + start) != 0 || ((choiceSelections[activeSlot][2] & 1 << j + start) == 0 && bunnyX == choiceSelections[activeSlot][0])) {
                    if (frameA != -1) {
                        drawColumn(frameA, height, posX, y);
                    }
                    if (frameB != -1 && j + start == choiceSelections[activeSlot][1]) {
                        drawColumn(frameB, height, posX, y);
                    }
                    posX += 64;
                }
            }
        } else if (curScreen != 3 || activeSlot == 49 || isSoundMuted()) {
            for (int j = 0; j < choiceSelections[activeSlot][0] + start; ++j) {
                if ((choiceSelections[activeSlot][2] & 1 << j + start) != 0 || ((choiceSelections[activeSlot][2] & 1 << j + start) == 0 && bunnyX == choiceSelections[activeSlot][0])) {
                    // Uses the same spacing formula as drawMoveList, so the bars line up under the
                    // labels.
                    int rowOff = barY + barY * j / 3;
                    if (frameA != -1) {
                        drawColumn(frameA, height, x, rowY + rowOff);
                    }
                    if (frameB != -1 && j + start == choiceSelections[activeSlot][1]) {
                        drawColumn(frameB, height, x, rowY + rowOff);
                    }
                    rowY += bunnyY;
                }
            }
        }
    }

    private static void drawStatusPanel() throws Exception {
        // Slots 42 and 46 draw only the selected row, at the fixed y of 135. Every other slot
        // draws the full list.
        if (activeSlot != 42 && activeSlot != 46) {
            cursorY4 -= 0;
            drawRows(49, 51, 0, cursorX2, cursorY4, measureText());
            drawCursor(cursorX2 - menuX, 0, 1);
            cursorY4 += 0;
            // The extra cursor sprite only appears when bunnyX is greater than 1.
            if (bunnyX > 1) {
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
            if ((choiceSelections[activeSlot][2] & 1 << i + start) != 0 || ((choiceSelections[activeSlot][2] & 1 << i + start) == 0 && bunnyX == choiceSelections[activeSlot][0])) {
                if (frameA != -1) {
                    drawColumn(frameA, height, x, y);
                }
                if (frameB != -1 && i + start == choiceSelections[activeSlot][1]) {
                    drawColumn(frameB, height, x, y);
                }
            }
        }
        drawMoveList(cursorX2 - menuX, 0, 1, 0, 0, false, y);
        if (bunnyX > 1) {
            sprites[2].setPosition(menuX, y);
            initActor(sprites[2]);
        }
    }

    private static void drawMessageCursor(int x, int y, boolean animated) throws Exception {
        // flags is forced to -1 here, so the test on bits 0 and 1 below passes.
        flags = -1;
        if ((flags & 1) != 0 || (flags & 2) != 0) {
            cursorY4 -= 0;
            drawRows(49, 51, 0, cursorX2, cursorY4, measureText());
            drawCursor(x, y, 1);
            cursorY4 += 0;
            if (animated) {
                int count = 0;
                for (int k = 0; k < 5; ++k) {
                    // choices[29] marks which of the 5 kinds are present. The word at 30 +
                    // selected index holds two bits per kind, at 2k and 2k+1. Only kinds with at
                    // least one of those bits set are counted.
                    if ((choices[29] & 1 << k) != 0 && ((choices[30 + choiceSelections[activeSlot][1]] & 1 << 2 * k) != 0 || (choices[30 + choiceSelections[activeSlot][1]] & 1 << 2 * k + 1) != 0)) {
                        ++count;
                    }
                }
                if (count != 0) {
                    sprites2[9].drawFrame(GameCanvas.graphics, 66, screenWidth >> 1, 150, 0);
                    int cellW = sprites2[9].frameWidth(55);
                    // The icon row is centred: the first icon starts half a cell left of centre
                    // for each icon beyond the first.
                    int colX = (screenWidth >> 1) - (cellW >> 1) * (count - 1);
                    for (int j = 0; j < 5; ++j) {
                        if ((choices[29] & 1 << j) != 0) {
                            int kind = -1;
                            // kind becomes 0 for the low bit only, 1 for the high bit only and 2
                            // for both. It picks frames 55–57 and 58–60, with frame 61 + j drawn
                            // between them.
                            if ((choices[30 + choiceSelections[activeSlot][1]] & 1 << 2 * j) != 0) {
                                ++kind;
                            }
                            if ((choices[30 + choiceSelections[activeSlot][1]] & 1 << 2 * j + 1) != 0) {
                                kind += 2;
                            }
                            if (kind >= 0) {
                                sprites2[9].drawFrame(GameCanvas.graphics, 55 + kind, colX, 152, 0);
                                sprites2[9].drawFrame(GameCanvas.graphics, 61 + j, colX, 152, 0);
                                sprites2[9].drawFrame(GameCanvas.graphics, 58 + kind, colX, 152, 0);
                                colX += cellW;
                            }
                        }
                    }
                }
            }
            if ((activeSlot == 11 || curScreen != 3 || activeSlot == 49) && (activeSlot != 11 || curScreen != 3)) {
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
        if (activeSlot == 11) {
            titleId = 293;
        } else {
            titleId = 292;
        }
        int maxWidth = measureText();
        background.measure(GameCanvas.getText(titleId));
        if (Sprite2.measuredWidth > maxWidth) {
            maxWidth = Sprite2.measuredWidth;
        }
        if (curScreen == 12) {
            background.measure(new StringBuffer().append(GameCanvas.getText(120)).append(" : ").append(GameCanvas.getText(94)).toString());
            if (Sprite2.measuredWidth > maxWidth) {
                maxWidth = Sprite2.measuredWidth;
            }
            maxWidth += (sprites2[9].frameWidth(114) << 1) / 2;
        }
        cursorY4 = 70;
        drawRows(74, -1, 4, menuX, cursorY4, maxWidth);
        // The title sits two row heights plus 9 pixels above the box top.
        drawLabel(1, GameCanvas.getText(titleId), screenWidth >> 1, cursorY4 - 2 * bunnyY - 9, 3);
        drawCursor(0, -10, 1);
    }

    /**
     * Writes the 932-byte "OT" record with a fixed layout, which loadData must read at the same
     * offsets. Single bytes hold cheatGold at 3, boxList length at 4 and its entries from 5,
     * historyCount at 41, activeEvent at 42 and ammo at 43. Byte values wrap outside -128..127.
     */
    private static void saveData() {
        int i;
        byte[] data = new byte[932];
        data[3] = (byte)cheatGold;
        data[41] = (byte)historyCount;
        if (boxList != null) {
            data[4] = (byte)boxList.length;
            i = 0;
            while (i < boxList.length) {
                data[5 + i] = (byte)boxList[i];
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
        // From 94 the record holds 9 cooldowns, then 9 colIndex2 ints from 130, 13 shorts of
        // choices from 166, and 21 stats ints from 192 through 275.
        while (i < 9) {
            GameScreen.writeInt(data, 94 + i * 4, cooldowns[i]);
            GameScreen.writeInt(data, 130 + i * 4, colIndex2[i]);
            ++i;
        }
        i = 0;
        while (i < 13) {
            GameCanvas.putShort(data, 166 + i * 2, (short)choices[0 + i]);
            ++i;
        }
        i = 0;
        while (i < 21) {
            GameScreen.writeInt(data, 192 + i * 4, stats[0 + i]);
            ++i;
        }
        // From 276 come 9 balance rows of 3 ints (108 bytes), 15 itemFlags shorts from 384, and 3
        // cost ints from 414 through 425.
        int j = 8;
        while (j <= 16) {
            i = 0;
            while (i < 3) {
                GameScreen.writeInt(data, 276 + (j - 8) * 3 * 4 + i * 4, balances[j - 8][i]);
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
            GameScreen.writeInt(data, 414 + i * 4, costs[i]);
            ++i;
        }
        data[426] = (byte)bunnyCount;
        // The dialog length byte sits at 427 and the text runs from 428. The space up to the
        // scores at 857 allows at most 429 bytes.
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
                GameScreen.writeInt(data, 857 + 14 * i, highScores[i]);
                data[857 + 14 * i + 4] = (byte)highScoreNames[i].length();
                GameCanvas.putBytes(data, 857 + 14 * i + 5, choiceNameBytes);
            }
            catch (Exception exception) {
                // empty catch block
            }
            ++i;
        }
        data[927] = (byte)choices[12];
        data[928] = (byte)(debugMode ? 1 : 0);
        data[929] = (byte)(active ? 1 : 0);
        data[930] = (byte)(paused ? 1 : 0);
        data[931] = (byte)cursorY;
        GameCanvas.saveRecord("OT", data);
    }

    /**
     * Mirrors saveData's layout. With no record it only resets defaults. An existing boxList keeps
     * its length, and the stored count byte is used only when none exists yet.
     */
    private static void loadData() throws Exception {
        byte[] data = GameCanvas.loadRecord("OT");
        if (data == null) {
            GameScreen.resetSave();
            return;
        }
        int i = 0;
        cheatGold = data[3];
        historyCount = data[41];
        if (boxList == null) {
            boxList = new int[data[4]];
        }
        while (i < boxList.length) {
            boxList[i] = data[5 + i];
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
            cooldowns[j] = GameScreen.readInt(data, 94 + j * 4);
            colIndex2[j] = GameScreen.readInt(data, 130 + j * 4);
            ++j;
        }
        j = 0;
        while (j < 13) {
            choices[0 + j] = GameCanvas.getShort(data, 166 + j * 2);
            ++j;
        }
        j = 0;
        while (j < 21) {
            stats[0 + j] = GameScreen.readInt(data, 192 + j * 4);
            ++j;
        }
        int i2 = 8;
        while (i2 <= 16) {
            j = 0;
            while (j < 3) {
                balances[i2 - 8][j] = GameScreen.readInt(data, 276 + (i2 - 8) * 3 * 4 + j * 4);
                ++j;
            }
            ++i2;
        }
        i2 = 0;
        while (i2 < 5) {
            j = 0;
            while (j < 3) {
                itemFlags[i2][j] = GameCanvas.getShort(data, 384 + (3 * i2 + j) * 2);
                ++j;
            }
            ++i2;
        }
        j = 0;
        while (j < 3) {
            costs[j] = GameScreen.readInt(data, 414 + j * 4);
            ++j;
        }
        bunnyCount = data[426];
        byte dialogLen = data[427];
        byte[] dialogBytes = new byte[dialogLen];
        GameCanvas.getBytes(data, 428, dialogBytes);
        dialogText = new String(dialogBytes);
        highScores = new int[5];
        highScoreNames = new String[5];
        byte[] nameBuf2 = new byte[9];
        j = 0;
        while (j < 5) {
            highScores[j] = GameScreen.readInt(data, 857 + 14 * j);
            byte nameLen = data[857 + 14 * j + 4];
            GameCanvas.getBytes(data, 857 + 14 * j + 5, nameBuf2);
            highScoreNames[j] = new String(nameBuf2);
            highScoreNames[j] = highScoreNames[j].substring(0, nameLen);
            ++j;
        }
        choices[12] = data[927];
        debugMode = data[928] == 1;
        active = data[929] == 1;
        paused = data[930] == 1;
        cursorY = data[931];
    }

    private static void resetSave() throws Exception {
        debugMode = true;
        cursorY = 0;
    }

    /**
     * Starts a new game. The stored record is first wiped, and with battle type 6 and action 36
     * every byte except 1 and 928 is cleared, including scores. The state is then rebuilt and
     * saved again.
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
                if (idx == 1 || idx == 928 || idx == 929 || idx >= 857 || idx < 927 || idx == 931) continue;
                data[idx] = 0;
            }
            GameCanvas.saveRecord("OT", data);
        }
        if (keepSaves) {
            highScores = new int[5];
            highScoreNames = new String[5];
            cursorY = 0;
        }
        cheatGold = -1;
        for (int idx = 0; idx < boxIds.length; ++idx) {
            boxIds[idx] = -1;
        }
        historyCount = 0;
        // Slot 0 of the history holds -1, so historyCount starts at 1.
        boxList = new int[animFrames2.length];
        boxList[historyCount++] = -1;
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
        stats[11] = GameScreen.dayOfYear(choiceSelections[46][1] + 2, 0);
        stats[10] = stats[11];
        GameScreen.resetUnitStatus();
        GameScreen.resetSlots();
        for (int idx = 0; idx < 3; ++idx) {
            costs[idx] = 0;
        }
        // Each of the nine balance rows restarts at 198 with its middle value cleared.
        for (int idx = 8; idx <= 16; ++idx) {
            balances[idx - 8][1] = 0;
            balances[idx - 8][0] = 198;
        }
        bunnyCount = 1;
        dialogText = "";
        paused = false;
        GameScreen.saveData();
    }

    /**
     * Returns true only when a record exists and the paused flag is set.
     */
    private static boolean hasSave() {
        byte[] data = GameCanvas.loadRecord("OT");
        if (data != null && paused) {
            return true;
        }
        return false;
    }
}
