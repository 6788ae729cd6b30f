public final class GameLogic extends GameBase {
	static boolean prev_sound_1;
	static boolean prev_sound_2;
	static Sprite[] sprites = new Sprite[25];
	static Sprite2[] sprites2 = new Sprite2[79];
	static int menuState;
	static int timer;
	static int waitTimer;
	static int curScreen;
	static int frame;
	static int flags;
	static int[] stats = new int[21];
	static int[][] balances = new int[9][3];
	static byte[] codes = new byte[34];
	static byte[] buffer = new byte[13];
	static int scrollX;
	static int coins;
	static int bonus2;
	static boolean exitRequested;
	static short[][] levelMap;
	static int currentLevel;
	static int elapsedDays;
	static int[] speedTable = {450, 350, 300};
	static byte[] activeFlags;
	static int bunnyCount;
	static int modeFlag;
	static int focusIndex;
	static int menuCount;
	static int menuIndex;
	static int[] menuOrder;
	static String statusText;
	static int lastMenuItem;
	static int cursorY;
	static final int[] cheatCode;
	static int difficulty;
	static int[] animalTiming;
	static int fadeLevel;
	static int actionMode;
	static int cycleCounter;
	static int bounceCount;
	static int fallingMeter;
	static int moveIndex;
	static int spawnTimer;
	static int lane;
	static int bridge;
	static byte[][] actionTable;
	static byte[][] choiceSelections;
	static int activeSlot;
	static int activeSlot2;
	static int cursorX2;
	static int animPhase;
	static int flagsB;
	static int barY;
	static int currentTextId;
	static int bubbleId;
	static String formattedText;
	static Actor[] entities;
	static int errorCode;
	static int difficulty3;
	static int doorState;
	static int channelMask;
	static int cheatGold;
	static int[] boxIds;
	static int[] costs;
	static int focusSlot;
	static int[][] hitBoxes2;
	static short[][][] animFrames;
	static short[] paletteTable;
	static int[] cooldowns;
	static int[] colIndex2;
	static int[] delays;
	static int eventSubtype;
	static int[] choices;
	static short[][] animFrames2;
	static int dialogOffset;
	static byte[][] bgPalette;
	static byte[][] fgPalette;
	static short[][] itemFlags;
	static int inputFlags;
	public static final int screenWidth;
	public static final int screenHeight;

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
					activeSlot2 = 3;
				} else if (choices[42] == 2) {
					activeSlot2 = 5;
				}
				actionTable[5][1] = 23;
				actionTable[4][1] = 23;
				choiceSelections[activeSlot2][2] = -1;
				selectMenu(3, screenWidth >> 1, screenHeight - 42 - 23);
				choiceSelections[3][1] = 3;
				lane = balances[6][0];
				resetPosition();
				if (difficulty == 2) {
					if (cheatGold >= 34) {
						enterPhase(4);
					} else {
						setPhase(17);
					}
				} else {
					setPhase(1);
				}
				if (animFrames != null && animFrames[cheatGold][0][0] == 0 && animFrames2[cheatGold][0] == stats[5]) {
					resetHitBoxes();
				}
				break;

			case 2 : {
				isSlotReady(activeSlot);
				setPendingMenus(modeFlag == 1 ? 1 : 296, -1);
				if (difficulty != 3 && (isHeld(18) || isHeld(5) || isHeld(11))) {
					// Execute the selected menu item
					switch (actionTable[activeSlot][choiceSelections[activeSlot][1]]) {
						case 79 :
							runScript(38, 1);
							break;
						case 80 :
							GameBase.openResource("/6");
							levelMap = (short[][]) GameBase.readResource(60);
							GameBase.closeResource();
							focusSlot = cheatGold + levelMap[cheatGold][4];
							findStartIndex();
							// Walks forward to the next row whose column 4 is zero, stopping at
							// the end of levelMap, then clamps to 35.
							while (++focusSlot < levelMap.length && levelMap[focusSlot][4] != 0) {
							}
							if (focusSlot >= 35) {
								focusSlot = 35;
							}
							// Walks back from there to the previous row whose column 4 is zero;
							// when none exists the loop stops at -1.
							while (--focusSlot > -1 && levelMap[focusSlot][4] != 0) {
							}
							// The loop above cannot go below -1, so this clamp has no effect.
							if (focusSlot < -1) {
								focusSlot = -1;
							}
							setPhase(15);
							break;
						case 81 :
							refreshItems();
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
								speakAction(406, -1);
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
							if (difficulty != 2 && errorCode != 2 && difficulty3 != 2) {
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
				if (errorCode != 2 && difficulty3 != 2) {
					if (curScreen == 1 && frame != curScreen) {
						showAction(activeSlot2, screenWidth >> 1, screenHeight - 42 - 23, true, 0, 0);
					}
					if (bunnyCount == -1) {
						flagsB |= 2;
					}
					if (eventSubtype == -1 && bridge == -1) {
						// Bit 0x10 is set only when choiceSelections[3][2] already has some bit
						// set, and is cleared whenever an event subtype or bridge is active.
						if (choiceSelections[3][2] != 0) {
							choiceSelections[3][2] |= 0x10;
						}
					} else {
						choiceSelections[3][2] &= ~0x10;
					}

					if ((errorCode != 5 || channelMask != 0) && errorCode != 2 && isSlotReady(activeSlot2)) {
						setPhase(6);
						switch (actionTable[activeSlot2][choiceSelections[activeSlot2][1]]) {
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
					flagsB &= ~2;
					if (activeSlot2 == 4) {
						if (activeSlot2 == activeSlot) {
							setTextAndShow(71, screenWidth >> 1, 120, 100, 35, 0);
						} else if (activeSlot == 9) {
							setTextAndShow(72 + choiceSelections[activeSlot][1], screenWidth >> 1, 120, 100, 35, 0);
						}
					}

					if (curScreen != 2) {
						if (choices[4] == 1 || choices[38] == 1 || choices[39] != 0) {
							if ((isHeld(5) || isHeld(11)) && activeSlot2 == 3) {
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
						if ((choiceSelections[activeSlot2][2] & 1 << choiceSelections[activeSlot2][1]) != 0
								&& (isHeld(1) || isHeld(8) || isHeld(5) || isHeld(11) || (inputFlags & 1) != 0 && (inputFlags & 2) == 0)) {
							if ((inputFlags & 1) != 0) {
								inputFlags &= ~1;
							}

							switch (actionTable[activeSlot2][choiceSelections[activeSlot2][1]]) {
								case 22 :
									action = 10;
									flags |= 1;
									break;
								case 23 :
									if (cycleCounter > 0) {
										break;
									}
									if (activeSlot2 == 3) {
										action = 6;
										break;
									}
									if (activeSlot2 != 4 && (activeSlot2 != 5 || animFrames2[cheatGold][1] == 6)) {
										if (activeSlot2 == 5) {
											action = 8;
										}
										break;
									}
									action = 7;
									break;
								case 24 :
									if (activeSlot2 == 5) {
										action = 28;
									}
									break;
								case 27 :
									action = 9;
									break;
								case 28 :
									if (!isHeld(5) && !isHeld(11)) {
										break;
									}
									showEventScene(bgPalette[cheatGold][0]);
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
								if (action != 28 && action != 6 && (action != 7 && action != 10 || activeSlot2 == 4)) {
									showAction(action, cursorX2, screenHeight - 42 - 23, true, sprites2[9].getOffset(51) + 2, 33);
								} else {
									showAction(action, cursorX2, screenHeight - 42 - 23 + 12, true, sprites2[9].getOffset(51) + 2, 33);
								}
								setPhase(2);
							}
						}
						// Bit 2 of inputFlags lasts one frame: it blocks bit 1 from triggering
						// above and is then cleared.
						if ((inputFlags & 2) != 0) {
							inputFlags &= ~2;
						}

						if (difficulty == 0 && (activeSlot2 == 4 || activeSlot2 == 5)) {
							// These levels use the entries of an earlier level
							int level = cheatGold;
							// Level 11 maps two levels back; the listed levels map one back, e.g.
							// 14 uses 13.
							if (cheatGold == 14 || cheatGold == 16 || cheatGold == 21 || cheatGold == 3 || cheatGold == 10 || cheatGold == 15 || cheatGold == 26
									|| cheatGold == 33) {
								level = cheatGold - 1;
							}
							if (cheatGold == 11) {
								level = cheatGold - 2;
							}

							for (int i = 0; i < fgPalette.length; i++) {
								if (fgPalette[i][3] == level && itemFlags[i][0] == 1) {
									showUnitScene(i);
								}
							}
						}
						if (activeSlot2 == 4 || activeSlot2 == 5) {
							// Entry 1 of slots 4 and 5 becomes action 28 while this level's first
							// bgPalette item has kind 0 in itemFlags, otherwise action 23.
							// bgPalette[..][0] of -1 means no item.
							if (bgPalette[cheatGold][0] != -1 && itemFlags[bgPalette[cheatGold][0]][0] == 0) {
								actionTable[activeSlot2][1] = 28;
							} else {
								actionTable[activeSlot2][1] = 23;
							}
						}

						setPendingMenus(modeFlag == 1 ? 8 : 303, -1);

						if ((isHeld(18) || confirmPressed) && curScreen != 2 && (actionMode & 4) == 0 && (actionMode & 8) == 0) {
							setPhase(12);
						}
					}
				}
				break;

			case 3 : {
				int selection = 0;
				cycleCounter = 2;
				if (bubbleId != -1) {
					setPendingMenus(modeFlag == 1 ? 1 : 296, -1);
					isSlotReady(activeSlot);
					// Halves barY each frame, rounding up, e.g. 9 becomes 4 and 1 becomes 0.
					barY -= barY + 1 >> 1;
					// Grows by 88 per 500 ms of frameTime, so it reaches its cap of 88 after about
					// half a second.
					dialogOffset += 88 * GameBase.frameTime / 500;
					if (dialogOffset > 88) {
						dialogOffset = 88;
					}
					if (!isHeld(5) && !isHeld(11) && !isHeld(18)) {
						break;
					}
					if (difficulty == 2) {
						switch (actionTable[activeSlot][choiceSelections[activeSlot][1]]) {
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
					doorState = 0;
					if (difficulty == 0) {
					}
					break;
				}
				setPendingMenus(modeFlag == 1 ? 1 : 296, -1);
				if (!isHeld(5) && !isHeld(11) && !isHeld(18)) {
					break;
				}
				doorState = 0;
				// doorState ends as 1 only if bounces were counted; the counter is then reset.
				if (bounceCount != 0) {
					doorState = 1;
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
				if (!isHeld(18) && !isHeld(5) && !isHeld(11)) {
					break;
				}
				setPhase(1);
				break;

			case 11 : {
				int finished = 0;
				if (activeSlot2 == 4 || activeSlot2 == 5) {
					if (bgPalette[cheatGold][0] != -1 && itemFlags[bgPalette[cheatGold][0]][0] == 0) {
						actionTable[activeSlot2][1] = 28;
					} else {
						actionTable[activeSlot2][1] = 23;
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
					sprites[11].animate(1, -1);
				}
				sprites[11].setPosition(fadeLevel, 105);
				if (animalTiming[0] > 0 && animalTiming[1] > 0) {
					sprites[12].setPosition(animalTiming[0], animalTiming[1]);
				}
				if (currentTextId == 205) {
					fallingMeter = 1000;
					moveIndex = 1000;
					flags |= 1;
				}
				if (isHeld(5) || isHeld(11)) {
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
				updateScene(-1, -1);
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
				doorState = 0;
				break;
			}

			case 12 : {
				if (menuState == 0) {
					resetMenu();
					flags |= 2;
					menuState++;
				}
				setPendingMenus(modeFlag == 1 ? 1 : 296, -1);
				showAction(29, screenWidth >> 1, 70, true, sprites2[9].getOffset(74) - 5, 17);
				isSlotReady(activeSlot);
				if (!isHeld(5) && !isHeld(11) && !isHeld(18)) {
					break;
				}
				switch (actionTable[activeSlot][choiceSelections[activeSlot][1]]) {
					case 113 :
						resetMenu();
						// Phase is set back to frame, which appears to hold the phase that was
						// active before the menu.
						setPhase(frame);
						flags |= 2;
						waitTimer = 15;
						break;
					case 115 :
					case 116 :
						showAction(11, screenWidth >> 1, 70, true, sprites2[9].getOffset(74) - 5, 17);
						choiceSelections[activeSlot][1] = 1;
						setPhase(frame);
						setPhase(13);
						break;
					case 119 :
						setScreen(7, 0);
						choiceSelections[activeSlot][1] = 0;
						return;
					case 120 :
						prev_sound_1 = !prev_sound_1;
						resetMenu();
						playSound(1, 2, 1);
						break;
					case 121 :
						prev_sound_2 = !prev_sound_2;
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
				isSlotReady(activeSlot);
				if (!isHeld(5) && !isHeld(11) && !isHeld(18)) {
					break;
				}
				switch (actionTable[activeSlot][choiceSelections[activeSlot][1]]) {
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
						showAction(29, screenWidth >> 1, 70, true, sprites2[9].getOffset(74) - 5, 17);
						choiceSelections[activeSlot][1] = 0;
						break;
					default :
						break;
				}
				break;
			}

			case 15 :
				if (confirmPressed) {
					playSound(0, 1, -1);
				}
				setPendingMenus(-1, modeFlag == 1 ? 2 : 297);
				if (!isHeld(3) && !isHeld(10)) {
					if (!isHeld(4) && !isHeld(12)) {
						if (isHeld(19)) {
							setPendingMenus(modeFlag == 1 ? 8 : 303, -1);
							focusSlot = cheatGold + levelMap[cheatGold][4];
							setPhase(1);
						}
						break;
					}
					while (--focusSlot > -1 && levelMap[focusSlot][4] != 0) {
					}
					if (focusSlot < -1) {
						focusSlot = -1;
					}
					break;
				}
				while (++focusSlot < levelMap.length && levelMap[focusSlot][4] != 0) {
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
								activeFlags[i] = (byte) lampTypes[GameBase.randomInt(0, count)];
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
					if (isHeld(5) || isHeld(11) || isHeld(18)) {
						timer = 10;
						menuState++;
					}
				} else if (menuState == 2 && timer == 0) {
					doorState = 0;
					executeScript(6);
				}
				setPendingMenus(modeFlag == 1 ? 1 : 296, -1);
				flags |= 1;
				break;

			case 17 : {
				int nextPhase = -1;
				for (int i = 0; i < bgPalette[cheatGold].length; i++) {
					// Marks actors buffer[5] and buffer[6] with 0x40 when this level has an item
					// of kind 0 whose fgPalette column 4 lies in 1..6.
					if (bgPalette[cheatGold][i] != -1 && itemFlags[bgPalette[cheatGold][i]][0] == 0 && fgPalette[bgPalette[cheatGold][i]][4] >= 1
							&& fgPalette[bgPalette[cheatGold][i]][4] <= 6) {
						entities[buffer[5]].state |= 0x40;
						entities[buffer[6]].state |= 0x40;
					}
				}
				updateStats();
				if (entities[buffer[0]].kind == 0) {
					showText("4 , 6 : " + GameBase.getText(350), screenWidth >> 1, 125, 100, 35, 1);
				} else {
					if (entities[buffer[0]].kind != 5 && entities[buffer[0]].kind != 6) {
						showText(" 5 : " + GameBase.getText(417 + entities[buffer[0]].kind - 1), screenWidth >> 1, 125, 100, 35, 1);
					} else {
						int kind = entities[buffer[0]].kind;
						// Kinds 5 and 6 pick their text from the sub value of the actor at
						// buffer[kind], e.g. sub 1 gives text 426.
						showText(" 5 : " + GameBase.getText(426 + (entities[buffer[kind]].sub - 1)), screenWidth >> 1, 125, 100, 35, 1);
					}

					int kind = entities[buffer[0]].kind;
					if (isHeld(5) || isHeld(11)) {
						int index = 0;
						switch (kind) {
							case 1 :
								if ((entities[buffer[kind]].state & 0x80) != 0) {
									choices[4] = 0;
									runScript(37, 1);
									entities[buffer[kind]].state &= ~0x80;
								}
								break;
							case 2 :
							case 5 :
							case 6 : {
								// Handling goes by priority: bit 0x80 shows unit scenes, else bit
								// 0x40 shows event scenes, else the scene sequence in phase 11
								// starts. Each consumed bit is cleared.
								if ((entities[buffer[kind]].state & 0x80) != 0) {
									// These levels use the entries of an earlier level
									int level = cheatGold;
									if (cheatGold == 14 || cheatGold == 16 || cheatGold == 21 || cheatGold == 3 || cheatGold == 10 || cheatGold == 15
											|| cheatGold == 26 || cheatGold == 33) {
										level = cheatGold - 1;
									}
									if (cheatGold == 11) {
										level = cheatGold - 2;
									}

									for (int i = 0; i < fgPalette.length; i++) {
										if (fgPalette[i][3] == level && itemFlags[i][0] == 1 && entities[buffer[kind]].sub == fgPalette[i][5]) {
											showUnitScene(i);
											entities[buffer[kind]].state &= ~0x80;
										}
									}
									break;
								}
								if ((entities[buffer[kind]].state & 0x40) != 0) {
									for (int i = 0; i < bgPalette[cheatGold].length; i++) {
										byte item = bgPalette[cheatGold][i];
										if (item != -1 && entities[buffer[kind]].sub == fgPalette[item][4]) {
											showEventScene(item);
											entities[buffer[kind]].state &= ~0x40;
										}
									}
									break;
								}
								setPhase(11);
								int spriteIndex = entities[buffer[0]].kind - 2;
								if (kind == 5 || kind == 6) {
									spriteIndex = 3;
								}
								int paletteIndex = 0;
								// Counts levels 0..cheatGold whose animFrames2 column 1 is 6,
								// minus one, as an index into paletteTable. This assumes at least
								// one such level exists; otherwise the index is -1.
								for (int i = 0; i <= cheatGold; i++) {
									if (animFrames2[i][1] == 6) {
										paletteIndex++;
									}
								}
								paletteIndex--;
								if (sprites2[46] == null && spriteIndex == 0) {
									setSpriteState(46, 1, 0, 1);
									loadSprites();
								}
								if (sprites2[75] == null && spriteIndex >= 1 && spriteIndex <= 6) {
									setSpriteState(75, 1, 0, 1);
									loadSprites();
								}
								if (kind != 5 && kind != 6) {
									setupActor(sprites[11], 46 + spriteIndex, 0, -95, 105);
								} else {
									setupActor(sprites[11], 75, 0, -95, 105);
								}
								setTextAndShow(paletteTable[paletteIndex] + spriteIndex / 3, screenWidth >> 1, 35, 122, 95, 0);
								setState(4, -1);
								playSound(0, 2, 1);
								// 9 sets bits 8 and 1, which starts the phase 11 sequence at its
								// first step.
								choices[34] = 9;
								break;
							}
							case 7 :
								lastMenuItem = entities[buffer[0]].positions[0][0] >> 8;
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
								speakAction(textId, 11);
								nextPhase = 11;
								choiceSelections[activeSlot][1] = 1;
								choices[4] = 0;
								break;
							}
							default :
								break;
						}
					}
				}
				if (entities[buffer[0]] != null && entities[buffer[0]].drawMode != 12) {
					if (curScreen == 17 && (GameBase.isKeyDown(3) || GameBase.isKeyDown(10) || GameBase.isKeyDown(4) || GameBase.isKeyDown(12))) {
						// Moves 1280 units, which is 5 pixels in 8.8 fixed point. The direction
						// flips with bunnyCount -1 and again with keys 3/10.
						int facing = 1280;
						if (bunnyCount == -1) {
							facing = -1280;
						}
						if (GameBase.isKeyDown(3) || GameBase.isKeyDown(10)) {
							facing *= -1;
						}
						// Moves only while inside 0..2*screenWidth pixels in fixed point, then
						// clamps back into that range.
						if (entities[buffer[0]].positions[0][0] >= 0 && entities[buffer[0]].positions[0][0] <= screenWidth * 2 << 8) {
							entities[buffer[0]].positions[0][0] += facing;
							if (facing < 0 && bunnyCount == -1 || facing >= 0 && bunnyCount == 1) {
								entities[buffer[0]].anim.setAnim(2);
							} else {
								entities[buffer[0]].anim.setAnim(0);
							}
							if (entities[buffer[0]].positions[0][0] < 0) {
								entities[buffer[0]].positions[0][0] = 0;
							} else if (entities[buffer[0]].positions[0][0] > screenWidth * 2 << 8) {
								entities[buffer[0]].positions[0][0] = screenWidth * 2 << 8;
							}
						}
						// Keeps the actor centred: scroll is clamped to 0..screenWidth pixels, and
						// coins follows it at both bounds.
						scrollX = entities[buffer[0]].positions[0][0] - (screenWidth >> 1 << 8);
						if (scrollX < 0) {
							scrollX = 0;
							coins = 0;
						} else if (scrollX > screenWidth << 8) {
							coins = scrollX = screenWidth << 8;
						}
						bonus2 = 0;
						lastMenuItem = -1;
						entities[buffer[0]].drawMode = 3;
					} else {
						entities[buffer[0]].drawMode = 2;
					}
				}

				if ((isHeld(18) || confirmPressed) && nextPhase == -1 && curScreen != 11) {
					setPhase(12);
				}
				setPendingMenus(modeFlag == 1 ? 8 : 303, -1);
				break;
			}

			case 19 :
				if (menuState == 0) {
					setPendingMenus(-1, modeFlag == 1 ? 2 : 297);
					menuState++;
				}
				if (isHeld(19)) {
					setPhase(1);
					setPendingMenus(modeFlag == 1 ? 8 : 303, -1);
				}
			// Reached by fall-through from 19 as well; both can return to phase 1 on key 19.
			case 18 :
				if (confirmPressed) {
					playSound(0, 1, -1);
				}
				if (menuState == 0) {
					menuIndex = 0;
					statusText = "";
					if (menuCount != 0) {
						showText(GameBase.getText(226 + menuOrder[menuIndex]), screenWidth >> 1, 52, 80, 25, 0);
					} else {
						showText(GameBase.getText(480), screenWidth >> 1, 52, 80, 25, 0);
					}
					setPendingMenus(-1, modeFlag == 1 ? 2 : 297);
					menuState++;
				}
				if (isHeld(19)) {
					setPhase(1);
					setPendingMenus(modeFlag == 1 ? 8 : 303, -1);
				} else if (menuCount != 0 && (isHeld(3) || isHeld(10) || isHeld(4) || isHeld(12))) {
					if (!isHeld(3) && !isHeld(10)) {
						if (isHeld(4) || isHeld(12)) {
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
					showText(GameBase.getText(226 + menuOrder[menuIndex]), screenWidth >> 1, 52, 80, 25, 0);
				}

				if (menuCount != 0) {
					if (itemFlags[menuOrder[menuIndex]][0] == 1) {
						switch (fgPalette[menuOrder[menuIndex]][0]) {
							case 1 :
								statusText = GameBase.getText(478);
								break;
							default :
								break;
						}
						break;
					}
					if (itemFlags[menuOrder[menuIndex]][0] == 2) {
						statusText = GameBase.getText(477);
						break;
					}
					if (itemFlags[menuOrder[menuIndex]][0] == 3) {
						statusText = GameBase.getText(462);
					}
					break;
				}
				statusText = "";
				break;

			default :
				break;
		}
		if (curScreen != 12 && curScreen != 13 && curScreen != 15) {
			updateCursor();
		}
		if (animPhase > 0) {
			animPhase--;
		}
	}
}
