public final class GameScreen extends GameCanvas {
  static boolean debugMode;
  static Sprite[] sprites = new Sprite[25];
  static Sprite2[] sprites2 = new Sprite2[79];
  static int phase;
  static int flags;
  static int[] speedTable = {450, 350, 300};
  static int mode;
  static int[] menuOrder;
  static int cursorFlag;
  static int gameSpeed;
  static int animalRevealTimer;
  static int bunnyX;
  static int bunnyY;
  static int bunnyDir;
  static int specialTimer;
  static int specialSpawned;
  static int showResults;
  static int countdown;
  static int resultTimer;
  static int dog;
  static int dogActive;
  static int countdown2;
  static int bonusTimer;
  static int menuIndex;
  static int menuTop;
  static int scrollOffset;
  static int blinkTimer;
  static int soundLevel;
  static int vibraLevel;
  static int[] highScores;
  static int[] choices;
  public static int screenWidth;
  public static int screenHeight;
  static int frameCount;
  static long lastUpdate;
  static long elapsed;
  static long pauseDuration;
  static boolean timerRunning;
  static int difficulty2;
  static int goal;
  static int collected;
  static Sprite currentLevel;
  static int[] bgRows;
  static int[] bgCols;
  static int[] bgHeights;
  static int displayMode;
  static int panelWidth;
  static int panelHeight;
  static String[] modeNames;
  static int helpPage;
  static boolean playing;
  static boolean debugMode2;
  static int[][][] levelConfig;
  static int[] barPos;
  static int[] focusPoint;
  static int[] gridCols;
  static int[][] drawOrder;
  static long barTimer;
  static long lastTime;
  static boolean eventFlag;
  static long eventTime;
  static int moveCount;
  static int undoCount;
  static int hintCount;
  static int winCount;
  static int loseCount;
  static int drawCount;
  static boolean finished;
  static int chaseIndex;
  static int colIndex;
  static int activeAnimal;
  static boolean checkDone;
  static int[][] bodyRects;
  static int[][] diagScores;
  static int[] energy;
  static Sprite hintSprite;
  static Sprite cursorSprite;
  static Sprite playerAnimation;
  static Sprite shotSprite;
  static Sprite[] allRabbits;
  int[][] animalStates;
  static long[][] animalTimes;
  static int playerLock;
  static long totalTicks;
  static boolean dirty2;
  static int cursorX3;

  /**
   * Full redraw of the play field, HUD and overlays. Nothing is drawn unless flags is -1 or the
   * canvas was interrupted; dirty2 is cleared on every call, so a draw-list rebuild requested
   * while no redraw is due is dropped.
   */
  private void render() throws Exception {
    // redraw only when flagged or after an interruption
    if (flags == -1 || GameCanvas.interrupted) {
      GameCanvas.graphics.setColor(0);
      GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
      drawIcon(GameCanvas.graphics);
      // Frames 15 and 16 both show the playing field; frame 16 adds the centred box, countdown and
      // level sprite on top of it.
      if (frameCount != 15 && frameCount != 16) {
        if (frameCount== 29)
          drawPause();
        else if (frameCount== 14) {
          // Returns before the trailing reset, so flags stays -1 and the instructions are redrawn
          // on every call.
          drawInstructions();
          return;
        } else if (frameCount== 17)
          setState(25, 11, 18);
        else if (frameCount== 31)
          drawSubScreen();
      } else {
        // The draw list is rebuilt only after a key press has marked it dirty; otherwise the
        // previous order is reused.
        if (dirty2) {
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

        drawEffects();
        int err = 0;

        if (!cursorSprite.isFinished()) {
          cursorSprite.draw();
        }

        drawOverlay();

        String dstr;
        if (difficulty2 == 0) {
          dstr = "T";
        } else if (difficulty2 < 3) {
          dstr = "N";
        } else {
          dstr = "S";
        }

        // Mode 3 shows both mode names, the seconds left and collected/goal; the other modes show
        // one name plus either the count (mode 1) or the time (mode 2).
        if (displayMode == 3) {
          sprites2[68].drawFrame(GameCanvas.graphics, 8, 41, 0, 0);
          drawSmallText(modeNames[panelWidth], 14, 11, 0);
          drawSmallText(modeNames[panelHeight], 44, 11, 0);
          drawText(0, "LV - " + dstr, 41, 5, 3);
          // lastUpdate counts down in milliseconds and is clamped at 0 for display, e.g. 12345 ms
          // shows as 12.
          int ndelta = lastUpdate < 0L ? 0 : (int)(lastUpdate / 1000L);
          drawDigits(GameCanvas.graphics, "" + ndelta, 21, 18);
          // Two-digit goals need more room, so single-digit goals move 11 pixels left to stay
          // aligned.
          drawSmallText(collected + "/" + goal, 67 + (goal < 10 ? -11 : 0), 18, 8);
        } else {
          sprites2[68].drawFrame(GameCanvas.graphics, 7, 41, 0, 0);
          drawText(0, "LV - " + dstr, 31, 5, 3);
          drawText(0, modeNames[0], 41, 13, 3);
          if (panelWidth != 0) {
            sprites2[68].drawFrame(GameCanvas.graphics, panelWidth, 19, 8, 0);
          }

          if (displayMode == 1) {
            drawSmallText("" + collected, 21, 15, 8);
            drawSmallText("/" + goal, 42 + (goal < 10 ? -11 : 0), 15, 8);
          } else if (displayMode == 2) {
            int ndelta = lastUpdate < 0L ? 0 : (int)(lastUpdate / 1000L);
            drawDigits(GameCanvas.graphics, "" + ndelta, 41, 15);
          }
        }

        if (difficulty2 == 3) {
          drawSurvivalInfo();
        }

        drawHud();
        if (frameCount == 16) {
          sprites2[63].drawFrame(GameCanvas.graphics, 1, screenWidth >> 1, screenHeight >> 1, 0);
          if (elapsed > 0L) {
            drawCountdown();
          }

          if (elapsed > 10L) {
            currentLevel.draw();
          }
        }
      }

      // Clearing flags means the next frame is drawn only if some state sets flags to -1 again.
      flags = 0;
    }

    dirty2 = false;
  }

  /**
   * One tick of the main loop. Phases 0–7 load resources, phase 8 runs the game state held in
   * frameCount, and phase 9 either restarts or saves and exits.
   */
  private void runFrame() throws Exception {
    // loading phases
    if (phase >= 0 && phase <= 7) {
      drawLoadingScreen();
      // Progress runs from 0 to 116 percent as phase goes from 0 to 7, because the divisor is 6
      // and not 7.
      drawProgressBar(phase * 100 / 6, screenHeight - 18);
      if (phase < 7) {
        ++phase;
      } else if (phase == 7 && GameCanvas.isLoadingDone()) {
        ++phase;
      }
    } else if (phase == 8) {
      // readKey is read once per tick and cleared at the end of the tick, so each key press is
      // handled in only one frame.
      cursorFlag = GameCanvas.readKey();

      try {
        render();
        // Update runs after render, so any state change here first shows on the next tick.
        switch(frameCount) {
        case 13:
          if (cursorFlag >= 0) {
            initLevel();
            collected = 0;
            // The goal is read from the first level table for the current difficulty, so
            // difficulty2 must be a valid column index.
            goal = levelConfig[0][6][difficulty2];
          }
          break;
        case 14:
          if (cursorFlag >= 0) {
            changeState(15, 0L);
          }
          break;
        case 15:
          setPendingMenus(mode == 1 ? 8 : 303, -1);
          // Key 18, or an interruption, pauses the game; pauseDuration is later added to every
          // timer.
          if (!GameCanvas.wasKeyPressed(18) && !GameCanvas.interrupted) {
            // During the tutorial (playerLock 0), the next hint box opens after 1.5 seconds.
            if (playerLock == 0 && System.currentTimeMillis() - totalTicks > 1500L) {
              changeState(16, 0L);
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
                dirty2 = true;
              }
            }

            // The cursor is clamped after moving, so hit tests below never use a point outside the
            // screen.
            clampToScreen(focusPoint);
            int hitIndex;
            // hintCount 2 means the cursor is over a live animal, 4 over a caught one (state 6), 3
            // a grace period just after leaving an animal, and 0 nothing.
            chaseIndex = hitIndex = findAnimalAt(focusPoint, 0);
            if (hitIndex >= 0) {
              if (animalStates[hitIndex][1] != 6) {
                hintCount = 2;
              } else {
                hintCount = 4;
              }
            } else if (hintCount == 2) {
              lastTime = System.currentTimeMillis();
              hintCount = 3;
            } else if (hintCount != 3) {
              hintCount = 0;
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

            switch(hintCount) {
              case 2:
                if (isWithinReach(barPos, focusPoint)) {
                  if (playerLock == 1) {
                    changeState(16, 0L);
                  }

                  // A fire press starts a shot only when barTimer has counted down from 7, which
                  // limits how often the player can fire.
                  if ((cursorFlag == 5 || cursorFlag == 11) && moveCount != 4 && barTimer == 0L) {
                    barTimer = 7L;
                    moveCount = 2;
                  }

                  winCount = 0 + wl;
                  break;
                }

                // Out of reach the cursor uses animation 6, which has the smallest size, like band
                // 3.
                winCount = 6;
                break;
              case 3:
                // The grace state falls back to 0 after 337 ms away from an animal.
                if (System.currentTimeMillis() - lastTime > 337L) {
                  hintCount = 0;
                  lastTime = System.currentTimeMillis();
                }

                if ((cursorFlag == 5 || cursorFlag == 11) && moveCount != 4 && barTimer == 0L) {
                  barTimer = 7L;
                  moveCount = 2;
                }

                winCount = 0 + wl;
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
            undoCount = 8;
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

                // Moves the player toward gridCols at undoCount (8) px per step; when it returns
                // true the walk ends.
                if (moveTowards(-1, gridCols, undoCount, true)) {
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

                if (hintCount != 3 && hintCount != 0) {
                  if (hintCount == 2) {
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
                        if (difficulty2 != 3) {
                          drawCount += 5;
                        }

                        if (playerLock == 2) {
                          changeState(16, 0L);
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
                      } while(overlapsRect(r2, diagScores[hitIndex]));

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
                if (moveTowards(-1, diagScores[colIndex], undoCount, true)) {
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
            if (helpPage == 0) {
              if (difficulty2 >= 3) {
                // Survival mode ends after 5 of the tracked events (bgRows[7]); other modes end
                // when the goal is met. helpPage then counts 3 ticks before play stops.
                if (difficulty2 == 3 && bgRows[7] >= 5) {
                  collected = -1;
                  helpPage = 3;
                }
              } else if (collected >= goal) {
                helpPage = 3;
              }
            }

            if (helpPage > 0) {
              --helpPage;
              if (helpPage == 0) {
                helpPage = -1;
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

            if (lastUpdate <= 0L && playing && frameCount == 15) {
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
                if (difficulty2 == 3) {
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
              } else if (difficulty2 != 3) {
                choices[13] = 0;
              }

              if (!timerRunning && choices[13] != 0 && choices[11] < 2) {
                choices[11] = difficulty2 + 1;
              }

              stopSound();
              changeState(17, 0L);
              cursorFlag = -1;
            }

            // The level clock runs only after the tutorial, so its timers do not count down during
            // hints.
            if (playerLock == -1) {
              lastUpdate -= (long)GameCanvas.frameTime;
              elapsed -= (long)GameCanvas.frameTime;
            }

            flags = -1;
            break;
          } else {
            onPause();
            changeState(29, 0L);
          }
          break;
        case 16:
          if (elapsed == 0L) {
            // The box text id is 453 + playerLock, so each tutorial step shows its own message.
            drawTextBox(453 + playerLock, screenWidth >> 1, screenHeight >> 1, screenWidth >> 1, screenHeight, 0);
            setSoftKeys(-1, -1);
            flags = -1;
          }

          if (elapsed > 10L) {
            currentLevel.update(GameCanvas.frameTime);
            if (GameCanvas.wasKeyPressed(5) || GameCanvas.wasKeyPressed(11)) {
              // Confirming moves to the next tutorial step; after step 2 the tutorial ends (-1).
              ++playerLock;
              if (playerLock > 2) {
                playerLock = -1;
              }

              changeState(15, 0L);
            }

            flags = -1;
          }

          ++elapsed;
          break;
        case 17:
          updateResults();
          flags = -1;
          break;
        case 18:
          ++phase;
          break;
        case 29:
          updatePause();
          // shift timers by the paused time once the pause ends
          if (frameCount != 29) {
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
          updateSubScreen();
          flags = -1;
          break;
        }
      } catch (Exception e) {
      }

      cursorFlag = -1;
    } else if (phase == 9) {
      // With debugMode2 set and no timer running, the level restarts instead of exiting.
      if (!timerRunning && debugMode2) {
        initLevel();
        changeState(14, 0L);
        phase = 8;
      } else {
        if (choices[11] == 0) {
          choices[11] = 1;
        }

        saveRecords();
        exitGame();
      }
    }
  }
}
