import com.nokia.mid.sound.Sound;

public final class GameScreen extends GameCanvas {
    static boolean soundEnabled;
    static Sprite[] sprites = new Sprite[25];
    static Sprite2[] sprites2 = new Sprite2[79];
    static int phase;
    static int countdown;
    static int curScreen;
    static int flags;
    static int[] stats = new int[21];
    static int[][] balances = new int[9][3];
    static int selectedIndex;
    static int[] speedTable = {450, 350, 300};
    static int[] markers;
    static int frameIndex;
    static int actionDelay;
    static int waitTicks;
    static Actor[] entities;
    static int firstEntity;
    static int pendingCount;
    static int curEntity;
    static int menuCursor;
    static int menuTop;
    static int menuCount;
    static int menuPage;
    static int playMode;
    static int[] itemIds;
    static short[] tileMap;
    static int[] orderList;
    static int activeMenu;
    static int[] choices;

    public static final int screenWidth;
    public static final int screenHeight;
    static long lastUpdate;
    static int endingType;
    static int endCounter;
    static int[] bgRows;
    static int[] bgHeights;
    static int[] bgWidths;
    static int[] barPos;
    static long barTimer;
    static int[] targetX;
    static int[] targetY;
    static Sprite[] allEnemies;
    int[][] animalState;
    int[][] animalFlags;
    static long[][] animalTimes;
    static Sound player;
    // bit 0: sound system enabled
    static int soundFlags;
    static byte[][] soundData;
    static int currentSound;

    /**
     * Returns one animal slot to its idle defaults and parks its sprite off screen at (-5, -5);
     * slots 4 and 7 of animalState are left as they were, with slot 4 set to 3.
     */
    private void resetAnimal(int index) {
        this.animalState[index][0] = 0;
        this.animalState[index][1] = 0;
        this.animalState[index][4] = 3;
        this.animalState[index][2] = 0;
        this.animalState[index][3] = 0;
        this.animalState[index][5] = 0;
        this.animalState[index][6] = 0;
        this.animalState[index][8] = 0;
        animalTimes[index][1] = 0L;
        animalTimes[index][2] = 0L;
        animalTimes[index][0] = 0L;
        animalTimes[index][3] = 0L;
        this.animalFlags[index][0] = 0;
        this.animalFlags[index][1] = 0;
        this.animalFlags[index][2] = 1;
        this.animalFlags[index][3] = 1;
        targetX[index] = 0;
        targetY[index] = 0;
        allEnemies[index].setPosition(-5, -5);
        initActor(allEnemies[index]);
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
        this.animalState[index][1] = 1;
        switch (status) {
            case 1: {
                this.animalState[index][0] = 1;
                this.animalState[index][4] = 3;
                this.animalState[index][3] = GameCanvas.random(1, 6);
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
        switch (endingType) {
            case 0:
            case 1:
            case 2: {
                ++endCounter;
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

    private static void act48() throws Exception {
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
                if (GameCanvas.interrupted) {
                    curEntity = firstEntity;

                    while (curEntity != -1) {
                        entities[curEntity].update();
                        curEntity = entities[curEntity].next;
                    }

                    flags |= 1;
                    drawMain();
                }

                GameCanvas.graphics.setColor(5259296);
                GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                sprites2[9].drawFrame(GameCanvas.graphics, 82, screenWidth >> 1, 69, 0);
                drawText();
                initActor(sprites[24]);
                sprites2[9].drawFrame(GameCanvas.graphics, 11, 0, screenHeight, 0);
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

                    advanceRound();
                }
            }
        }
    }

    private static void act7() throws Exception {
        int x;

        if (phase == 0) {
            x = GameCanvas.random(0, 100);
            bgRows[9] = 0;
            bgRows[10] = 0;
            // Unlike act48 there is no branch on choices[7]: always 75 in 100 for a gain.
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
            sprites2[9].drawFrame(GameCanvas.graphics, 82, screenWidth >> 1, 69, 0);
            drawText();
            initActor(sprites[24]);
            sprites2[9].drawFrame(GameCanvas.graphics, 11, 0, screenHeight, 0);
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
                advanceRound();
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
                        soundData[soundId] = GameCanvas.readEntry(soundId);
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
        if (activeMenu == 15 || activeMenu == 16 || activeMenu == 17) {
            if (!isSoundPlaying() || currentSound != -1) {
                stopSound();
            }

            return;
        }

        // Sound 1 is looped as background music except when interrupted, in play mode 2 or on
        // screens 12 and 13; it is restarted only when another sound is set or it has ended.
        if (!GameCanvas.interrupted && playMode != 2 && curScreen != 12 && curScreen != 13) {
            if (currentSound != 1 || currentSound == 1 && !isSoundPlaying()) {
                playSound(0, 1, -1);
            }
        }
    }
}
