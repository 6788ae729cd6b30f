public final class GameScreen extends GameCanvas
	{
	  static boolean activeFlag;

	  static Sprite[] sprites = new Sprite[25];
	  static Sprite2[] sprites2 = new Sprite2[79];

	  static int uiMode;

	  static int eventType;
	  static int eventSubtype;

	  static int battleType;

	  static int redrawFlags;

	  static int[] stats = new int[21];

	  static int[] counters = new int[21];

	  static int[] speeds = new int[21];

	  static int[][] partyStats = new int[9][3];

	  static byte[] actorOrder = new byte[13];

	  static int scrollX;
	  static int scrollY;
	  static int targetScrollX;
	  static int targetScrollY;
	  static int scrollSpeedX;
	  static int scrollSpeedY;

	  static short[] nameSetA;
	  static short[] nameSetB;

	  static String[] chosenNames = new String[5];
	  static String[] highScoreNames = new String[5];
	  static int[] highScores = new int[5];

	  static short[][] levelMap;

	  static int spareCount;

	  static int[][] frameTable;

	  static int[] savedBars;
	  static int[] auxValues;

	  static int distance;

	  static int spareIndex;

	  static int[] limits = {450, 350, 300};

	  static byte[] activeFlags;

	  static int spareState;

	  static int paceFlags;

	  static int introMode;

	  static int spareMode;

	  static int focusIndex;

	  static int messageCount;
	  static int messageIndex;
	  static int[] messageIds;
	  static String statusText;

	  static int pendingFocus;

	  static boolean spareFlag;

	  static int spareValue;

	  static byte[] monthLengths;

	  int offsetX = 0;
	  int offsetY = 0;

	  static final int[] constants;

	  static int viewMode;

	  static int[] targetCounts;

	  static int transitionStep;
	  static int actionMode;
	  static int actionDelay;

	  static int noticeTimer;
	  static int foodFlashTimer;
	  static int barFlashTimer;
	  static int dateFlashTimer;
	  static int shownBarValue;

	  static byte[] tableData;
	  static byte[] extraData;
	  static byte[] spareData;

	  static byte[][] regionEvents;
	  static byte[][] regionState;

	  static int regionIndex;

	  static int gameMode;

	  static int panelTop;

	  static int currentTextId;

	  static int cursorIndex;

	  static int panelX;
	  static int panelY;

	  static int paceColor;

	  static Actor[] entities;

	  static int travelState;

	  static int hintIndex;

	  static int[][] locationGroups;

	  static int eventState;

	  static int[] choices;

	  static short[][] locationInfo;

	  static int panelHeight;

	  static short[][] messageInfo;

	  static int basePanelTop;
	  static int basePanelY;
	  static int basePanelHeight;

	  public static final int screenWidth;
	  public static final int screenHeight;

	  /**
	 * Draws the current game screen layout based on the active screen mode.
	 */
	private static void drawMain() throws Exception {
		if (actionMode != 0) {
			GameCanvas.graphics.setColor(0);
			// Bits 1 and 2 draw a black sweeping arc, bits 4 and 8 draw two black bands closing
			// from top and bottom, and any other nonzero mode fills the whole screen. In each case
			// transitionStep sets the extent.
			if ((actionMode & 1) == 0 && (actionMode & 2) == 0) {
				if ((actionMode & 4) == 0 && (actionMode & 8) == 0) {
					GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
				} else {
					GameCanvas.graphics.fillRect(0, -(screenHeight >> 1) + transitionStep - 50,
							screenWidth, screenHeight >> 1);
					GameCanvas.graphics.fillRect(0, screenHeight - transitionStep - 50,
							screenWidth, screenHeight >> 1);
				}
			} else {
				GameCanvas.graphics.fillArc((screenWidth >> 1) - 200,
						(screenHeight >> 1) - 250 + 40, 400, 400, 90, transitionStep);
			}

			// Forces the HUD bars to redraw over the transition.
			redrawFlags |= 1;
		}

		if ((redrawFlags & 1) != 0) {
			drawProgressBars(0, stats[1], counters[1], stats[2],
					partyStats[6][0], 1, stats[3]);
		}

		sprites2[9].drawFrame(GameCanvas.graphics, 116, screenWidth >> 1, 0, 0);

		if (battleType == 3) {
			if (cursorIndex != -1) {
				int total = 0;
				int count = 0;
				for (int j = 0; j < 5; j++) {
					// Counts members whose bit is set in choices[29] and who have either of their
					// two bits set in the choices word for the current region state.
					if ((choices[29] & 1 << j) != 0
							&& ((choices[30 + regionState[regionIndex][1]] & 1 << 2 * j) != 0
									|| (choices[30 + regionState[regionIndex][1]] & 1 << 2 * j + 1) != 0)) {
						count++;
					}
				}

				// Grows the panel upward by the height of frame 55 minus 2 pixels, to make room
				// for the extra row.
				if (count != 0 || choices[46] != 0) {
					panelTop = basePanelTop - sprites2[9].frameHeight(55) + 2;
					panelY = basePanelY - sprites2[9].frameHeight(55) + 2;
					panelHeight = basePanelHeight + sprites2[9].frameHeight(55) - 2;
				}
			}

			sprites2[9].drawFrame(GameCanvas.graphics, 3,
					screenWidth >> 1, screenHeight - panelHeight, 0);

			sprites2[9].drawFrame(GameCanvas.graphics, 4,
					screenWidth >> 1, screenHeight, 0);

			drawText();
			if (cursorIndex != -1) {
				drawMessageCursor(0, 0, true);
			}

			if (noticeTimer > 0) {
				drawColumn(74, 85, screenWidth >> 1, 47);

				drawLabel(1, GameCanvas.getText(443), screenWidth >> 1, 47, 3);
			}
		} else {
			if (battleType == 11 && (choices[34] & 4) != 0) {
				sprites2[9].drawFrame(GameCanvas.graphics, 70, panelX, panelY, 0);

				drawText();

				sprites[24].setPosition(120, panelY + 21);
				initActor(sprites[24]);

				initActor(sprites[11]);
			}

			if ((redrawFlags & 2) != 0 && (choices[4] == 1 || choices[38] == 1
					|| choices[39] != 0)) {
				initActor(sprites[16]);
			}

			if (gameMode == 4 && battleType != 11) {
				if (viewMode == 2) {
					sprites2[9].drawFrame(GameCanvas.graphics, 0,
							screenWidth >> 1, screenHeight - 42, 0);
				} else {
					sprites2[9].drawFrame(GameCanvas.graphics, 118,
							screenWidth >> 1, screenHeight - 42, 0);
				}
			} else {
				sprites2[9].drawFrame(GameCanvas.graphics, 115,
						screenWidth >> 1, screenHeight - 42, 0);
			}

			// The first condition is implied by the second, so this draws frame 47 only when
			// viewMode is 2.
			if ((gameMode == 4 || viewMode == 2) && viewMode == 2) {
				sprites2[9].drawFrame(GameCanvas.graphics, 47, screenWidth >> 1,
						screenHeight - 42, 0);
			}

			if (gameMode == 4 && battleType != 11) {
				paceColor = 1;
				drawText();

				// Highlight the river depth when it crosses the landmark's threshold
				if (regionIndex == 9) {
					if (regionEvents[regionIndex][regionState[regionIndex][1]] == 86) {
						// Depth is in tenths: 25 is read as 2.5. It is shown as whole.tenth, and
						// the text turns color 2 past the threshold for the event kind.
						paceColor = choices[7] < 25 ? 2 : 1;
					} else if (regionEvents[regionIndex][regionState[regionIndex][1]] == 87) {
						paceColor = choices[7] > 25 ? 2 : 1;
					}
				}
				drawLabel(paceColor,
						GameCanvas.getText(475) + " : "
								+ choices[7] / 10 + "."
								+ choices[7] % 10 + " "
								+ GameCanvas.getText(482),
						screenWidth >> 1, 132, 17);
			} else {
				if (viewMode == 2 && battleType != 11) {
					drawText();
				}
				sprites2[9].drawFrame(GameCanvas.graphics, 1,
						screenWidth >> 1, screenHeight - 42, 0);
			}

			if (gameMode == 3 || gameMode == 5 || gameMode == 4 && battleType == 11
					|| viewMode == 2) {
				drawScore(stats[5], counters[5], speeds[5], 4, 90,
						screenHeight - 42 + 21, 2);

				drawScore(stats[12], counters[12], speeds[12], 4, 38,
						screenHeight - 42 + 21, 2);
			}

			if (viewMode != 3 && viewMode != 2) {
				if (gameMode == 4 && battleType != 11) {
					drawBattleMenu(screenHeight - 42 - 23);
				} else {
					drawBattleMenu(screenHeight - 42 - 7);
				}

				if (battleType == 2) {
					drawStatusPanel();
				}
			}

			if (battleType == 12 || battleType == 13) {
				GameCanvas.graphics.setColor(0x5F3830);
				GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
				// Resets the clip to the full screen after the fill, so title or end drawing that
				// follows is not cut off.
				GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);

				redrawFlags |= 1;
			}

			if (battleType == 11) {
				if ((choices[34] & 4) != 0 && targetCounts[0] > 0 && targetCounts[1] > 0) {
					initActor(sprites[12]);
				}
			} else if (battleType == 12 && uiMode != 0 || battleType == 13) {
				drawTitle();
			} else if (battleType == 15) {
				drawTravelMenu();
			} else if (battleType == 16) {
				drawStatus(true);
			} else if (battleType == 18) {
				drawEndScreen();
			} else if (battleType == 19) {
				drawPrompt();
			}
		}
		drawMenuText();
	}

	/**
	 * Draws the location selection screen with its marker and description.
	 */
	private static void drawTravelMenu() throws Exception {

		drawMeter(53, 0, -1);

		int selectedIdx = hintIndex;
		int x;
		int y;

		// Determine selection position
		if (hintIndex == -1) {
			x = (screenWidth >> 1) + 30;
			y = 80;
		} else {
			x = (screenWidth >> 1) + levelMap[hintIndex][5];
			y = 53 + levelMap[hintIndex][6];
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
		if (hintIndex == -1) {
			textId = 371;
		} else if (locationInfo[selectedIdx][4] == 22) {
			textId = 372;
		} else {
			textId = locationInfo[selectedIdx][4];
		}

		// Draw message box and text
		drawColumn(74, 93, screenWidth >> 1, 92);

		drawLabel(0, GameCanvas.getText(textId), 53, 92, 3);

		// Draw direction markers
		for (int i = 0; i < locationGroups[2].length - 1; i++) {
			boolean drawMarker = false;

			if (selectedIdx != 23 && selectedIdx != 7) {
				if (selectedIdx == locationGroups[2][i]) {
					sprites[0].setPosition((screenWidth >> 1) - 44, 53);
					sprites[0].setFrame(2);
					drawMarker = true;
				}
			} else {
				sprites[0].setPosition((screenWidth >> 1) + 44, 53);
				sprites[0].setFrame(0);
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

		if (eventType == 7) {
			if (eventSubtype == 6) {
				button = GameCanvas.getText(241);
			} else {
				button = GameCanvas.getText(474);
			}
		} else if (mode == 1 && regionIndex == 3
				&& (regionState[regionIndex][1] == 3 || regionState[regionIndex][1] == 4)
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
			partyStats[6][0] += delta;

			// Party slot 6 value is capped at stats[3], which drawMain passes as the second bar's
			// maximum.
			if (partyStats[6][0] > stats[3]) {
				partyStats[6][0] = stats[3];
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
					redrawFlags |= 4;
				} else if (i == 1) {
					redrawFlags |= 1;
				} else if (i == 10) {
					redrawFlags |= 1;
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
		redrawFlags |= 1;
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
			if (partyStats[i][1] != 6) {
				// Every 50 points of health adds one level, and each level is worth 100 points on
				// top of the 200 per member.
				int healthLevel = partyStats[i][0] / 50;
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
			sprites2[10].drawFrame(GameCanvas.graphics, 0, 64, 67, 0);
			sprites2[10].drawFrame(GameCanvas.graphics, 1, 64, 67, 0);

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
				int starWidth = sprites2[10].frameWidth(23);
				sprites2[10].drawFrame(GameCanvas.graphics, 23,
						64 - 4 * starWidth / 2 + starWidth * i, 126, 0);

				if (i <= rank) {
					sprites2[10].drawFrame(GameCanvas.graphics, 24,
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
		if (pendingFocus != -1) {
			// Coordinates are 8.8 fixed point, so half the screen width is shifted left by 8 to
			// center the leading actor. The result is clamped to 0..screenWidth<<8.
			scrollX = entities[actorOrder[0]].coords[0][0] - (screenWidth >> 1 << 8);

			if (scrollX < 0) {
				scrollX = 0;
				targetScrollX = 0;
			} else if (scrollX > screenWidth << 8) {
				targetScrollX = scrollX = screenWidth << 8;
			}

			scrollSpeedX = 0;
			pendingFocus = -1;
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

		sprites2[9].drawFrame(GameCanvas.graphics, 79, screenWidth >> 1, y, 0);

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

		if (foodFlashTimer - GameCanvas.frameTime > 0 && inc != 0 && eventState != 9) {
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
				&& eventState != 9) {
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

		drawLabel(dateColor, formatDate(viewMode == 0 ? 1 : 0), 80, 2 + y, 20);

		if (dateFlashTimer > 0) {
			dateFlashTimer -= GameCanvas.frameTime;
		}

		// The redraw bit for the bars is cleared only once all three flash timers have run out, so
		// they keep redrawing while any flash is active.
		if (dateFlashTimer <= 0 && barFlashTimer <= 0 && foodFlashTimer <= 0) {
			redrawFlags &= ~1;
		}

		sprites2[9].drawFrame(GameCanvas.graphics, 80, 64, y - 1, 0);
	}

	/**
	 * Renders the two-line prompt screen.
	 */
	private static void drawPrompt() throws Exception {
		sprites2[10].drawFrame(GameCanvas.graphics, 3, screenWidth >> 1, 53, 0);

		drawLabel(1, GameCanvas.getText(82), screenWidth >> 1, 29, 17);

		drawLabel(2, GameCanvas.getText(562), screenWidth >> 1, 57, 17);

		drawLabel(2, GameCanvas.getText(563), screenWidth >> 1, 67, 17);
	}

	/**
	 * Renders the message screen, paging through the current messages.
	 */
	private static void drawEndScreen() throws Exception {
		// Draw sign post graphic
		sprites2[10].drawFrame(GameCanvas.graphics, 3, screenWidth >> 1, 53, 0);

		if (gameMode == 4) {
			drawLabel(1, "YOU MUST CROSS THE RIVER", (screenWidth >> 1) - 1, 112, 17);

			drawLabel(1, "IN ORDER TO CONTINUE", (screenWidth >> 1) - 1, 120, 17);
		}

		drawLabel(1, GameCanvas.getText(479), screenWidth >> 1, 29, 17);

		if (uiMode > 0) {
			drawText();

			// Draw the message, colored by its type
			if (messageCount > 0) {
				int fontType = 0;
				// This compares references, not contents, so a distinct empty string built at
				// runtime still takes the colored path.
				if (statusText != "") {
					if (messageInfo[messageIds[messageIndex]][0] == 1) {
						fontType = 1;
					} else if (messageInfo[messageIds[messageIndex]][0] == 2) {
						fontType = 0;
					} else if (messageInfo[messageIds[messageIndex]][0] == 3) {
						fontType = 2;
					}
				}

				drawLabel(fontType, statusText, screenWidth >> 1, 67, 17);

				// messageCount is already positive here, so this always equals messageCount.
				int tempTotal = messageCount == 0 ? 1 : messageCount;

				drawLabel(0, GameCanvas.getText(481) + " "
						+ (messageIndex + 1) + "/"
						+ tempTotal, screenWidth >> 1, 79, 3);

				if (messageCount > 1) {
					sprites[0].setPosition(100, 79);
					sprites[0].setFrame(0);
					initActor(sprites[0]);

					sprites[0].setPosition(28, 79);
					sprites[0].setFrame(2);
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
		for (int i = 0; i < levelMap.length; i++) {
			if (levelMap[i][0] == -2) {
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
				drawLabel(1, GameCanvas.getText(introMode == 1 ? 25 : 319),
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
		redrawFlags = -1;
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
				partyStats[i][2] = 0;
			} else {
				partyStats[i][2] = 1;
			}

			short[] nameList;
			if (partyStats[i][2] == 0) {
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
		partyStats[6][0] = savedBars[1];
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
		actionDelay = 9;
	}

}
