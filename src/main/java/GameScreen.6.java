import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas
{
	static Sprite[] sprites = new Sprite[25];
	static Sprite2[] sprites2 = new Sprite2[79];
	static Sprite2 background;
	static int dataPos;
	static int frame;
	static int[] stats = new int[21];
	static int[] counters = new int[21];
	static int balances [][] = new int[9][3];
	static byte actorSlots[] = new byte[34];
	static byte[] buffer = new byte[13];
	static int ammo;
	static String chosenNames [] = new String[5];
	static String playerName;
	static int currentLevel;
	static int frameTable[][];
	static int speedTable[]      = {0x1c2, 0x15e, 0x12c};
	static byte animIndices[];
	static int bunnyCount;
	static int[] menuOrder;
	static boolean paused;
	static byte[] compressedData;
	static final int cheatCode[];
	static int difficulty;
	static int inputFlags;
	static int actionMode;
	static int actionDelay;
	static int cycleCounter;
	static int bounceCount;
	static int speedModifier;
	static int fallingMeter;
	static int moveIndex;
	static int spawnTimer;
	static int scriptCount;
	static int bridge;
	static byte carrotData[];
	static int bonusActiveTimer;
	static short[] bonusValues;
	static byte[] bgData;
	static int bonusCooldown;
	static byte choiceSelections[][];
	static int spInd;
	static int activeSlot2;
	static int dialogY;
	static int pointer;
	static int orgPointer;
	static int dialogTimer;
	static int pendingTopMenu; // -1: none; -2: drawn from sprite 3; otherwise a text id
	static int enemyCount;     // -1: none; -2: drawn from sprite 4; otherwise a text id
	static int y2;
	static int currentTextId;
	static int bubbleId;
	static String currentText;
	static String textToDraw;
	static short[] lineWidths;
	static int x2;
	static int y4;
	static int y3;
	static int currentTextWidth;
	static int w2;
	static int textPalette;
	static Actor[] entities;
	static Actor[] if_head;
	static int firstEntity;
	static int if_next;
	static int inx;
	static int currentTrack;
	static int heroCount;
	static int if_nextNext;
	static int armorType;
	static int actionPending;
	static int errorCode;
	static int difficulty3;
	static int doorState;
	static int channelMask;
	static int channelLevel;
	static int lastWolf;
	static int activeEvent;
	static int[] boxIds;
	static int[] costs;
	static int l2;
	static String longString;
	static int[][] hitBoxes2;
	static byte[][] damageTable;
	static byte[] lastReceivedData;
	static short[] levelBounds;
	static int[] boxList;
	static int historyCount;
	static short[] bonusTable;
	static short[][][] animFrames;
	static int nameIndex;
	static int[] cooldowns;
	static int[] colIndex2;
	static int[] delays;
	static int eventSubtype;
	static int choices[];
	static short[][] animFrames2;
	static byte fontGlyphs[][];
	static int dialogHeight;
	static int cursorX;
	static byte[][] unitData;
	static short itemFlags[][];
	static int fallbackState;
	static int bubbleX;
	static int bubbleY;
	static int anchorY;
	public static final int screenWidth;
	public static final int screenHeight;
	static int difficulty2b;
	static int bgRows[];
	/**
	 * Writes t big-endian into b[i..i+3]; the caller must leave four bytes from i. Example:
	 * 0x01020304 gives 01 02 03 04.
	 */
	private static void writeInt(byte b[], int i, int t)
	{
		b[i++] = (byte)(0xff & (t >> 24));
		b[i++] = (byte)(0xff & (t >> 16));
		b[i++] = (byte)(0xff & (t >> 8));
		b[i]   = (byte)(0xff & (t));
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
	private static void drawMenuText() throws Exception
	{
		// Ids of -1 or less draw nothing here, except -2, which draws the menu from sprite 3
		// prepared by showMenus.
		if (pendingTopMenu > -1)
		{
			drawLabel(1, GameCanvas.getString(pendingTopMenu), 2, screenHeight, 0x24);
		}
		else if (pendingTopMenu == -2)
		{
			initActor(sprites[3]);
		}
		if (enemyCount > -1)
		{
			drawLabel(1, GameCanvas.getString(enemyCount), screenWidth - 2, screenHeight, 0x28);
		}
		else if (enemyCount == -2)
		{
			initActor(sprites[4]);
		}
	}
	static void setPendingMenus(int tm, int em)
	{
		pendingTopMenu = tm;
		enemyCount     = em;
	}
	/**
	 * An argument of -1 clears that side. Any other value becomes an animation of sprite 3 or 4
	 * and marks the side as -2 so drawMenuText draws the sprite.
	 */
	private static void showMenus(int tm, int w)
	{
		if (tm != -1)
		{
			sprites[3].setAnimation(tm, -1);
			pendingTopMenu = -2;
		}
		else
		{
			pendingTopMenu = -1;
		}
		if (w != -1)
		{
			sprites[4].setAnimation(w, -1);
			sprites[4].setFlags(2);
			enemyCount = -2;
		}
		else
		{
			enemyCount = -1;
		}
	}
	private static void showTextAt(int i, int y)
	{
		setTextAndShow(i, x2, y4, y3, currentTextWidth, y);
	}
	private static void setTextAndShow(int id, int x, int y, int maxWidth, int timer, int arg)
    {
		currentTextId = id;
		startText(GameCanvas.getString(currentTextId), x, y, maxWidth, timer, arg);
    }
	private static void startText(String text, int x, int y, int maxWidth, int timer, int arg)
	{
		currentText = text;
		formatText();
		y2 = 0;
		// A timer of -1 sizes the box from the wrapped text below. Until then the screen width is
		// only a placeholder.
		if (timer == -1)
		{
			currentTextWidth = screenWidth;
		}
		else
		{
			currentTextWidth = timer;
		}
		x2 = x;
		y4 = y;
		y3 = maxWidth;
		// lineWidths[0] holds the number of wrapped lines, as advanceText compares y2 against it.
		lineWidths = background.wrapText(currentText, y3);
		int scrollLimit = background.lineHeight + background.lineSpacing;
		if (timer == -1)
		{
			// Example: 3 lines with lineHeight 10 and lineSpacing 2 give a height of 36.
			currentTextWidth = lineWidths[0] * scrollLimit;
		}
		// w2 is the number of lines shown per page. The height divided by the line pitch gives 3
		// in the example above.
		w2 = currentTextWidth / scrollLimit;
		textPalette = arg;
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
		int indexOfPercent    = 0, indexOfPercent2 = 1;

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
					// The value is in hundredths. 1205 prints as 12.5 because the fraction has no
					// zero padding, so 1250 also prints as 12.50.
					int whole    = frameTable[currentLevel][1] / 100;
					int fraction = frameTable[currentLevel][1] % 100;
					textToDraw += "" + whole + "." + fraction;
					break;
				}
			case 'u':
				textToDraw += formatValue(bgRows[9]);
				break;
			case 'p':
				textToDraw += GameCanvas.getString(128 + choices[2]);
				break;
			case 'v':
				textToDraw += ((MIDlet)GloftOTGR.instance).getAppProperty("MIDlet-Version");
				break;
			case 'i':
				// choices[0] is an actor slot from 8 to 12, so choices[0] - 8 indexes balances.
				// The string ids are offset by the gate's state.
				textToDraw += GameCanvas.getString(195 + (balances[choices[0] - 8][1]) - 1);
				break;
			case 'j':
				textToDraw += GameCanvas.getString(200 + (balances[choices[0] - 8][1]) - 7);
				break;
			case 'b':
				// choices[7] is in tenths. 37 prints as 3.7.
				textToDraw += "" + (choices[7] / 10) + "." + (choices[7] % 10);
				break;
			case 'l':
				textToDraw += GameCanvas.getString(choices[5]);
				break;
			case 'e':
				textToDraw += longString;
				break;
			case 'd':
				textToDraw += choices[26];
				break;
			case 'k':
				// A text id in choices[44] takes priority over the typed player name. A missing,
				// empty or NUL-started name prints as a single space.
				if (choices[44] != -1)
				{
					textToDraw += GameCanvas.getString(choices[44]);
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
		if (y2 == -1)
		{
			return;
		}
		background.setPalette(textPalette);
		background.drawWrapped(GameCanvas.graphics, currentText, lineWidths, x2 - 1, y4, y2, w2, 3);
	}
	private static int advanceText(boolean nullItOnComplete)
	{
		// A y2 of -1 means no text is active, and the call returns -1 at once.
		if (y2 == -1)
		{
			return -1;
		}
		if (GameCanvas.isKeyPressed(18) || GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11))
		{
			// Confirm keys flip to the next page. Once the page start passes the line count, the
			// text ends and y2 becomes -1.
			y2 += w2;
			if (y2 >= lineWidths[0])
			{
				if (nullItOnComplete)
				{
					currentTextId = -1;
				}
				y2 = -1;
				return -1;
			}
		}
		return 0;
	}
	// Inserts the actor into the depth-sorted linked list of entities
	static void addSprite(Actor actor)
	{
		// entities is filled in order of insertion and linked by prev and next indices sorted by
		// ascending depth. firstEntity is the head and currentTrack is the tail. Equal depths go
		// after the existing ones.
		if (heroCount == 0)
		{
			actor.next = -1;
			actor.prev = -1;
		}
		else
		{
			inx = firstEntity;
			while (inx != -1 && entities[inx].depth <= actor.depth)
			{
				inx = entities[inx].next;
			}
			if (inx != -1)
			{
				actor.prev = entities[inx].prev;
				actor.next = inx;
				// The new actor takes index heroCount. This line stores heroCount + 1 as the
				// predecessor's next, unlike entities[inx].prev below.
				entities[entities[inx].prev].next = heroCount + 1;
				entities[inx].prev = heroCount;
			}
			else
			{
				// The actor has the greatest depth, so it is appended after the current tail.
				actor.prev = currentTrack;
				actor.next = inx;
				entities[currentTrack].next = heroCount;
			}
		}
		if (actor.prev == -1)
		{
			firstEntity = heroCount;
		}
		if (actor.next == -1)
		{
			currentTrack = heroCount;
		}
		entities[heroCount++] = actor;
	}
	/**
	 * Only the count and storage are reset. firstEntity and currentTrack keep their stale values
	 * until the next addSprite.
	 */
	private static void clearSpriteQueue()
	{
		for (int i = 0; i < entities.length; i++)
		{
			entities[i] = null;
		}
		if_nextNext        = 0;
		heroCount = 0;
		Thread.yield();
	}
	private static void backupSpriteQueue()
	{
		// The first 200 entries are parked in if_head so a second scene can use entities. Both
		// arrays must hold at least 200 entries.
		for (int i = 0; i < 200; i++)
		{
			if_head[i] = entities[i];
			entities[i] = null;
		}
		if_next = firstEntity;
		if_nextNext        = heroCount;
		firstEntity = 0;
		heroCount = 0;
	}
	private static void restoreSpriteQueue()
	{
		// Clearing first drops whatever the temporary scene added before the parked queue comes
		// back.
		clearSpriteQueue();
		for (int i = 0; i < 200; i++)
		{
			entities[i]   = if_head[i];
			if_head[i] = null;
		}
		firstEntity = if_next;
		heroCount  = if_nextNext;
		if_next    = 0;
		if_nextNext        = 0;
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
			int a = unitData[i][3];
			// These story points are shifted forward before comparison with lastWolf. The item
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
			if (itemFlags[i][0] == 1 && (lastWolf > a || (unitData[i][0] == 2 && itemFlags[i][2] > unitData[i][2])))
			{
				itemFlags[i][0] = 3;
			}
		}
	}
	private static void showUnitScene(int unitId) throws Exception
	{
		choices[8] = itemFlags[unitId][2];
		choices[9] = unitData[unitId][2];
		runScript(23 + (unitId << 1), 1);
	}
	private static int getStageIndex()
	{
		return getStageForPoint(lastWolf);
	}
	private static int getStageForPoint(int point)
	{
		// hitBoxes2[2] holds two ascending thresholds. A point equal to the upper threshold still
		// maps to the middle stage.
		if (point < hitBoxes2[2][0])
		{
			return hitBoxes2[0][0];
		}
		else if (point <= hitBoxes2[2][1])
		{
			return hitBoxes2[0][1];
		}
		else
		{
			return hitBoxes2[0][2];
		}
	}
	private static void markStoryVisited()
	{
		int stageIndex = getStageIndex();
		int div        = hitBoxes2[1][stageIndex];
		// Sets the bit for this story point, shifted down by the stage's base offset. lastWolf
		// must stay below 32 for the shift.
		costs[stageIndex] |= (1 << lastWolf) >> div;
		l2     = -2;
	}
	private static void updateBattleState() throws Exception
	{
		if (channelMask == 0 && (errorCode == 1 || errorCode == 3 || errorCode == 2))
		{
			if (difficulty != 2)
			{
				setPhase(1);
			}
			else
			{
				setPhase(17);
			}
		}
		if (errorCode == 3 && doorState == 0x12 && actionPending == 1)
		{
			enterScript(15);
			actionPending = 0;
			doorState  = 0x190;
		}
		// Positive doorState counts down each tick. A value of 0 or less runs the state handler,
		// and -1 waits with no limit.
		if (doorState != -1 && doorState <= 0)
		{
			switch (errorCode)
			{
			case 7:
				// The first case's break sits inside the if, so both paths end the same way.
				if (actionDelay > 0 && ((actionMode & 8) != 0 || (actionMode & 2) != 0))
				{
					setState(difficulty3, channelLevel);
					executeScript(8);
					break;
				}
				break;
			case 4:
				if (eventSubtype == -1)
				{
					setState(difficulty3, channelLevel);
				}
				else
				{
					executeScript(7);
				}
				break;
			case 0:
				if (lastWolf == -1)
				{
					handleAction(11);
					setPace(0, true);
					break;
				}
				setState(1, 0);
				break;
			case 8:
				if (channelMask == 0)
				{
					setPace(0, false);
					setPhase(1);
					choiceSelections[activeSlot2][2] = 0;
					// Raising channelMask makes the setup run only on the first tick of the state.
					// Later ticks only poll the counters.
					channelMask++;
				}
				if (counters[10] == 0 && counters[1] == 0)
				{
					setState(difficulty3, channelLevel);
					if (errorCode != 4)
					{
						if (errorCode == 1)
						{
							setPace(0, false);
						}
						else if (errorCode == 3)
						{
							setPace(stats[8], false);
						}
					}
					else
					{
						setPace(0, false);
						difficulty3 = 1;
					}
					if (channelMask == 0 && (errorCode == 1 || errorCode == 3 || errorCode == 2))
					{
						setPhase(1);
					}
					else
					{
						setPhase(frame);
					}
					choiceSelections[activeSlot2][2] = -1;
					choiceSelections[3][1]           = (byte)(3 - stats[7]);
				}
				break;
			case 1:
				if (difficulty3 == 2)
				{
					setState(5, 0);
					difficulty3 = 2;
					break;
				}
				if (channelMask == 0)
				{
					channelMask++;
				}
				break;
			case 3:
				if (channelMask == 0)
				{
					channelMask++;
					doorState = 0x19;
				}
				else
				{
					setState(5, 0);
				}
				break;
			case 5:
				if (channelMask == 0)
				{
					executeScript(4);
					if (difficulty3 == 2 || difficulty3 == 3 || difficulty3 == 1)
					{
						int attackCount = 1;
						if (difficulty3 == 2)
						{
							attackCount = choiceSelections[10][1] + 1;
						}
						for (int i = 0; i < attackCount; i++)
						{
							performAttack();
						}
						if (difficulty3 == 2 && stats[1] > 0)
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
					channelMask++;
				}
				// The state ends only when all counters and pending events are idle. Otherwise the
				// slot's selection is cleared to 0 and the state waits.
				if (counters[5] == 0 && counters[1] == 0 && counters[10] == 0 && eventSubtype == -1 && bridge == -1)
				{
					choiceSelections[activeSlot2][2] = -1;
					if (difficulty3 != 2 && difficulty3 != 1)
					{
						if (difficulty3 == 3)
						{
							if (hasActiveFlags())
							{
								runScript(36, 1);
							}
							else if (stats[5] == 0)
							{
								advanceStoryPoint(0);
							}
							else if (animFrames[lastWolf][nameIndex][0] ==
							         animFrames2[lastWolf][0] - stats[5])
							{
								if (!checkHitBoxes())
								{
									setState(difficulty3, 0);
								}
							}
							else
							{
								for (int i = 8; i <= 12; i++)
								{
									entities[actorSlots[i]].restore();
								}
								if (fallbackState !=
								    0)
								{
									runScript(fallbackState, 1);
								}
								else
								{
									setState(difficulty3, 0);
								}
							}
							updateAnimation();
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
				choiceSelections[activeSlot2][2] = 0;
				break;
			case 2:
				if (channelMask == 0)
				{
					enterScript(16);
					stopSound();
					doorState = 35;
					choiceSelections[activeSlot2][2] = 0;
					channelMask++;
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
		else if (doorState > 0)
		{
			if (errorCode != 3 || bridge == -1)
			{
				doorState--;
			}
		}
	}
	private static void setState(int newState, int newTimer)
	{
		// The previous timer and state are kept so a later setState(difficulty3, channelLevel) can
		// resume them. difficulty3 is updated only on a real change, so re-entering the same state
		// keeps the older one.
		channelLevel = doorState;
		if (errorCode != newState)
		{
			difficulty3 = errorCode;
		}
		errorCode = newState;
		doorState = newTimer;
		channelMask        = 0;
	}
	private static void performAttack()
	{
		int attackPower = stats[9];
		if (choices[4] == 2)
		{
			attackPower++;
		}
		if (difficulty3 == 2 || difficulty3 == 1)
		{
			int recoilDamage = -2 * attackPower;
			adjustStat(10, 1, 16);
			adjustStat(1, recoilDamage, 16);
		}
		else
		{
			if (stats[7] == 0)
			{
				stats[7] = stats[8];
			}
			int whichTable = 0;
			// balances[6][0] picks a damage row, with thresholds at 83 and 166.
			if (balances[6][0] < 166 / 2)
			{
				whichTable = 0;
			}
			else if (balances[6][0] < 166)
			{
				whichTable = 1;
			}
			else
			{
				whichTable = 2;
			}
			byte maxDamage = 0;
			if (stats[7] != 0)
			{
				maxDamage = damageTable[whichTable][stats[7] - 1];
			}
			int carrotCount = countCarrots();
			int dryness     = 0;
			// Damage is limited by the remaining stats[5], by the carrot count and by the table
			// maximum. The armor cuts apply only when the table maximum is the limit.
			if (stats[5] <= maxDamage && stats[5] <= carrotCount)
			{
				dryness = -stats[5];
			}
			else if (carrotCount <= maxDamage)
			{
				dryness = -carrotCount;
			}
			else
			{
				dryness = -maxDamage;
				if (armorType == 3)
				{
					dryness /= 2;
				}
				else if (armorType == 5)
				{
					dryness /= 4;
				}
			}
			int recoilDamage = -stats[7] * attackPower;
			adjustStat(5, dryness, 16);
			adjustStat(10, 1, 16);
			adjustStat(1, recoilDamage, 16);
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
		bubbleId          = speech;
		int bubbleHeight = sprites2[9].getFrameHeight(51);
		int padding = 0;
		if (speech != -1)
		{
			yOffset = (sprites2[9].getFrameHeight(55) >> 1) + 2;
			drawBubble(speech, screenWidth >> 1, screenHeight, true, bubbleHeight, 17);
			dialogY -= yOffset;
			dialogTimer = 0;
			cursorX         = 0;
			padding             = 4;
		}
		else
		{
			yOffset = (sprites2[9].getFrameHeight(55) >> 1) - 2;
		}
		int limiter = yOffset + (bubbleHeight >> 1);
		setTextAndShow(dialog, screenWidth >> 1, screenHeight, 0x80, -1, 0);
		dialogHeight = limiter + currentTextWidth - padding;
		if (dialogHeight < 0x2a)
		{
			dialogHeight = 0x2a;
		}
		// The shift binds as (limiter + dialogHeight + padding) >> 1, which centers the box above
		// the anchor.
		y4 -= (limiter + (dialogHeight + padding) >> 1) + 2;
		setPhase(3);
		setPace(0, false);
		choiceSelections[3][1] = 3;
		setState(4, -1);
		bubbleX   = dialogY;
		bubbleY   = y4;
		anchorY = dialogHeight;
	}
	private static void loadExits()
	{
		dataPos = 6;
		for (int i = 0; i < 9; i++)
		{
			// Bit i of column 5 tells whether exit i exists. The present exits are packed from
			// column 6 on in bit order.
			if ((animFrames2[lastWolf][5] & (1 << i)) != 0)
			{
				boxIds[i] = animFrames2[lastWolf][dataPos++];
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
					lastWolf = boxIds[1];
				}
				else if (choiceSelections[boxIds[5]][1] == 1)
				{
					lastWolf = boxIds[2];
				}
				else
				{
					lastWolf = boxIds[3];
				}
			}
			else if (boxIds[1] > 0)
			{
				lastWolf = boxIds[1];
			}
			else
			{
				lastWolf++;
			}
			if (lastWolf >= 36)
			{
				System.out.println("*** END OF GAME!!! - storyMapPoint=" + lastWolf);
				handleAction(4);
				return;
			}
			loadExits();
			difficulty2b = -1;
			// This branch is unreachable because difficulty2b was just set to -1.
			if (difficulty2b > -1)
			{
				setScreen(24, 0);
			}
			else if (errorCode != 0)
			{
				choices[42] = 0;
				setScreen(13, 0);
			}
			markStoryVisited();
			choices[19] = lastWolf;
			boxList[historyCount++] = lastWolf;
			bunnyCount          = 1;
			stats[5]          = animFrames2[lastWolf][0];
			if (boxIds[0] != -1)
			{
				setActiveEvent(boxIds[0]);
			}
			choices[5]   = animFrames2[lastWolf][4];
			actionPending = 1;
			nameIndex          = 0;
			initStoryPoint();
			return;
		}
		if (animFrames2[lastWolf][1] == 5)
		{
			int offset;
			if (lastWolf == 0)
			{
				offset = 0;
			}
			else if (lastWolf == 8)
			{
				offset = 1;
			}
			else
			{
				offset = 2;
			}
			// levelBounds holds four entries per offset group: maximum at +0 and +1, minimum at +2
			// and +3. The upper bound of random is exclusive, hence the +1.
			choices[6] = GameCanvas.random(levelBounds[offset * 4 + 2], levelBounds[offset * 4] + 1);
			choices[7] = GameCanvas.random(levelBounds[offset * 4 + 3], levelBounds[offset * 4 + 1] + 1);
			choices[20]   = balances[6][0];
			runScript(15, 1);
			return;
		}
		if (animFrames2[lastWolf][1] == 6)
		{
			ammo++;
			runScript(16, 1);
			return;
		}
		if (animFrames2[lastWolf][1] == 7)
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
			cooldowns[i] = fontGlyphs[i][0];
			colIndex2[i] = 0;
		}
		eventSubtype = -1;
	}
	private static int pickSlot(int wildRand, int fallbackRand) throws Exception
	{
		int index = -1;
		sortSlotsByPriority();

		int powerRand = 1;
		int i;
		do
		{
			for (i = 8; i >= 0; i--)
			{
				index = delays[i];
				// Each round divides the range of rand by a growing powerRand, so the chance grows
				// with every round. From round 10 fallbackRand replaces the mask if one was given.
				// If no slot ever qualifies, the loop does not end.
				int rand = GameCanvas.random(0, 101 / powerRand);
				if ((bonusTable[index] & wildRand) != 0 && wildRand >= bonusTable[index] && runScript(index, 0) && rand < cooldowns[index])
				{
					break;
				}
			}
			if (fallbackRand != -1 && powerRand == 10)
			{
				wildRand = fallbackRand;
			}
			powerRand++;
		}
		while (i == -1);
		return index;
	}
	private static void sortSlotsByPriority()
	{
		if (delays == null)
		{
			delays = new int[9];
			for (int i = 0; i < 9; i++)
			{
				delays[i] = i;
			}
		}
		// This insertion sort orders the slot indices by ascending cooldowns value. pickSlot scans
		// from the end, so the highest value is tried first.
		for (int i = 1; i < 9; i++)
		{
			int id    = delays[i];
			int value = cooldowns[id];
			int j     = i;
			for (; j > 0 && cooldowns[delays[j - 1]] > value; j--)
			{
				int temp = delays[j];
				delays[j]     = delays[j - 1];
				delays[j - 1] = temp;
			}
		}
	}
	private static void tickCooldowns(int usedSlot)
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
					if (colIndex2[i] > 0)
					{
						colIndex2[i]--;
					}
					else
					{
						cooldowns[i] += fontGlyphs[i][1];
					}
				}
			}
			colIndex2[usedSlot] = fontGlyphs[usedSlot][2];
			cooldowns[usedSlot] = fontGlyphs[usedSlot][0];
		}
	}

}
