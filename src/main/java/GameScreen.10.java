import javax.microedition.lcdui.Graphics;

/**
 * Game screen that drives up to five animals through a state machine kept in animalStates[i][1]: 0
 * idle, 1 waiting at an edge, 2 walking, 3 eating, 4 alerted or chasing, 5 running off, 6
 * stationary pose, 7 moving to gridRows. Rect arrays use [0]=x, [1]=y, [2]=width, [3]=height.
 */
public final class GameScreen extends GameCanvas {
    static Sprite[] sprites = new Sprite[25];
    static Sprite2[] sprites2 = new Sprite2[79];
    static int[] speedTable = {450, 350, 300};
    static final int[] cheatCode;
    static int[] animalTiming;
    static int bonusCount;
    static int animalPhase;
    static int firstEntity;
    static byte[][] effectData;
    static int[] choices;
    public static final int screenWidth;
    public static final int screenHeight;
    static int frameCount;
    static long lastEventTime;
    static int feedCounter;
    static int difficulty2;
    static int[] rowOffsets;
    static int[] bgCols;
    static int[] bgHeights;
    static int panelX;
    static int[] barPos;
    static int[] focusPoint;
    static int[] gridRows;
    static boolean eventFlag;
    static long eventTime;
    static int chaseIndex;
    static int activeAnimal;
    static boolean checkDone;
    static int[][] hitRects;
    static int[][] bodyRects;
    static int[][] diagScores;
    static int[] energy;
    static int[] targetIndex;
    static int[] catchCounts;
    static int[] dirX;
    static int[] colTotals;
    static Sprite playerAnimation;
    static Sprite[] allRabbits;
    int[][] animalStates;
    int[][] animalCounters;
    static long[][] animalTimes;
    static int[][] scoreGrid;
    static int[] spotActive;
    static int playerLock;
    static boolean dirty2;
    Sprite currentBunny;

    private static void tick() {
        playerAnimation.tick();
    }

    /**
     * Moves one step towards target and returns true once the next step would overlap it, or when
     * the distance is under one speed unit on both axes. A negative animal index moves barPos
     * instead of a body rect. With avoid set, a blocked step slides along the obstacle using the
     * remembered direction in rect[4] (x) or rect[5] (y).
     */
    private boolean moveTowards(int animal, int[] target, int speed, boolean avoid) {
        dirty2 = true;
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
        if (intersects(rect, target)) {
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
                        allRabbits[index].setFrame(0);
                        // Frame 2 is used when moving right.
                        if (dirX[index] > 0) {
                            allRabbits[index].setFrame(2);
                        }
                    }
                } else if (animalStates[index][1] == 1) {
                    allRabbits[index].setFrame(0);
                    if (diagScores[index][0] < 0) {
                        allRabbits[index].setFrame(2);
                        allRabbits[index].setPosition(0, diagScores[index][1]);
                    } else {
                        allRabbits[index].setPosition(screenWidth, diagScores[index][1]);
                    }
                } else {
                    allRabbits[index].setPosition(diagScores[index][0] + (diagScores[index][2] >> 1), diagScores[index][1] + diagScores[index][3]);
                }

                allRabbits[index].setFlip(GameCanvas.mirror);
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
            if (intersects(barPos, sight)) {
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
                // An animal waits 3 seconds at the edge before entering; at difficulty2 3 it comes
                // in alerted rather than walking.
                if (System.currentTimeMillis() - animalTimes[index][0] < 3000L) {
                    if (diagScores[index][0] < 0) {
                        allRabbits[index].setAnimation(4, -1);
                        return;
                    }

                    allRabbits[index].setAnimation(4, -1);
                    return;
                }

                allRabbits[index].setFrame(0);
                if (difficulty2 == 3) {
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
                            nextTarget[0] = randomInt(0, screenWidth - diagScores[index][2]);
                            nextTarget[1] = randomInt(0, screenHeight - diagScores[index][3]);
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
                        // At difficulty2 3 an alerted animal chases barPos at speed 4. Catching it
                        // counts a catch and raises the event once, guarded by eventFlag. At other
                        // levels the animal only pauses for 1 second before running.
                        if (difficulty2 == 3 && animalStates[index][0] == 1) {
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
                                    ++catchCounts[index];
                                    ++rowOffsets[7];
                                    if (feedCounter < 0) {
                                        feedCounter = 0;
                                    }

                                    lastEventTime = System.currentTimeMillis();
                                    currentBunny.setAnimation(0, 1);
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
                    if (allRabbits[index].visible()) {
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
                            diagScores[index][0] = 0 + diagScores[index][2];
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
                // 3 is added to rowOffsets[8], the animal is parked at -53 and returns to idle.
                if (moveTowards(index, gridRows, animalStates[index][4]++, false)) {
                    rowOffsets[8] += animalStates[index][3];
                    diagScores[index][0] = -53;
                    diagScores[index][1] = -53;
                    advancePhase();
                    playSound(1, -1, 1);
                    animalStates[index][1] = 0;
                }
                break;
            default:
                break;
        }
    }

    private static void drawIcon(Graphics graphics) {
        sprites2[14].draw(graphics, 16, screenWidth >> 1, screenHeight >> 1, 0);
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
        dirty2 = true;
        randomInt(0, 100);
        animalStates[index][0] = 0;
        int kind = -1;
        if (panelX == 0) {
            kind = 1;
        }

        initAnimalStat(kind, index);

        int startX;
        int startY;
        do {
            if (randomInt(0, 2) % 2 == 0) {
                startX = -53;
                startY = randomInt(55, screenHeight - 30);
            } else {
                startX = screenWidth + 53;
                startY = randomInt(30, screenHeight - 30);
            }

            initAnimalRect(index, startX, startY);
        } while (collidesWithAnimal(bodyRects[index]));

        int roll = randomInt(10, 30);
        if (roll < 10) {
            animalCounters[index][3] = 1;
            animalCounters[index][2] = 1;
            if (startX < 0) {
                animalCounters[index][0] = screenWidth + 53;
            } else {
                animalCounters[index][0] = -53;
            }

            animalCounters[index][1] = randomInt(0, screenHeight);
            animalStates[index][6] = 1;
        } else if (roll < 30) {
            animalStates[index][6] = randomInt(1, 3);
            int[] spot;
            (spot = new int[6])[3] = 1;
            spot[2] = 1;

            do {
                spot[0] = randomInt(20, screenWidth - diagScores[index][2] - 20);
                spot[1] = randomInt(20, screenHeight - diagScores[index][3] - 20);
            } while (collidesWithAnimal(spot));

            animalCounters[index] = buildPath(bodyRects[index], spot[0], spot[1]);
        } else {
            animalStates[index][6] = 1;
            // When both spots are active, the later one wins.
            for (int spotIndex = 0; spotIndex < 2; ++spotIndex) {
                if (spotActive[spotIndex] == 1) {
                    animalCounters[index] = buildPath(bodyRects[index], scoreGrid[spotIndex][0], scoreGrid[spotIndex][1]);
                }
            }
        }

        targetIndex[index] = -1;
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
            if (animalStates[index][1] > 1 && animalStates[index][1] < 6 && intersects(bodyRects[index], rect) && rect != bodyRects[index]) {
                return true;
            }
        }

        if (frameCount == 15 && intersects(rect, barPos) && rect != barPos && barPos != null) {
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
                        if (intersects(diagScores[index], rect)) {
                            hits[hitCount++] = index;
                        }
                    } else if (mode == 1 && intersects(hitRects[index], rect) && animalStates[index][1] != 6) {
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
                return intersects(barPos, rect) ? -1 : -2;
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
}
