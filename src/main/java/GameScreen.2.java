import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas {
	static boolean started;
	static Sprite[] sprites = new Sprite[25];
	static Sprite2[] banks = new Sprite2[79];
	static byte[] bankState = new byte[79];
	static byte[] bankAnims = new byte[79];
	static Sprite2 font;
	static byte[] fontMap;
	static int step;
	static int subStep;
	static int readPos;
	static int screen;
	static int previousScreen;
	static int gameState;
	static int nextState;
	static int redrawFlags;
	static int[] stats = new int[21];
	static int[][] party = new int[9][3];
	static byte[] slots = new byte[13];
	static int cameraX;
	static int cameraY;
	static int cameraTargetX;
	static int cameraTargetY;
	static int frameCount;
	static int timer;
	static int menuCursor;
	static short[] tileFlags;
	static short[] tileAnims;
	static short[][] tileSets;
	static int mapWidth;
	static int mapHeight;
	static int[] mapState;
	static int[] timeLimits = { 450, 350, 300 };
	static int scrollSpeed;
	static int textPack;
	static int entryMode;
	static int meterBase;
	static int meterOffset;
	static int[] counters;
	static short[][] paths;
	static boolean soundPrompt;
	static boolean dataSaved;
	static byte[] stageTable;
	static int itemLevel;
	static int bossPhase;
	static int pendingScript;
	int visibleCount = 0;
	int shownCount = 0;
	boolean[] visible;
	static final int[] cheatCode;
	static int cheatIndex;
	static boolean cheatMode;
	static int pendingLoads;
	static int levelId;
	static int levelPart;
	static int fadeAmount;
	static int fadeMode;
	static int shakeX;
	static int shakeY;
	static int shakeTime;
	static int flashTime;
	static int flashColor;
	static int messageTimer;
	static int activeScript;
	static byte[] messageBuffer;
	static byte[][] tileMaps;
	static byte[][] objectMaps;
	static int cursorX;
	static byte[][] dialogData;
	static int transition;
	static int lastMenu;
	static String messageText;
	static Actor[] actors;
	static int firstActor;
	static int actorIndex;
	static int backupQueued;
	static int restoreQueued;
	static int questStep;
	static int difficulty;
	static int mode;
	static int nextMode;
	static int pendingEvent;
	static int meterLevel;
	static byte[][] enemyData;
	static byte[][] itemData;
	static byte[][] shopData;
	static byte[] priceTable;
	static short[] soundTable;
	static int[] highlights;
	static short[] frameTable;
	static short[][][] animations;
	static short[] offsetTable;
	static int[] inventory;
	static int[] equipment;
	static int[] abilities;
	static int queuedEvent;
	static int queuedEventArg;
	static int[] flags;
	static byte[][] spawnData;
	static short[][] routeData;
	static short[][][][] levelLayouts;
	static byte[][] triggerData;
	static byte[][] doorData;
	static byte[][] chestData;
	static boolean pendingWarp;
	public static final int SCREEN_WIDTH;
	public static final int SCREEN_HEIGHT;
	static int[] scores;

	private static void loadAssets(int tier) throws Exception {
		switch (tier) {
		case 0:
			{
				GameCanvas.openPack("/6");
				levelLayouts = new short[41][][][];
				for (int i = 0; i < 41; i++)
					levelLayouts[i] = (short[][][]) GameCanvas.readAsset(i);

				tileMaps = (byte[][]) GameCanvas.readAsset(58);
				objectMaps = (byte[][]) GameCanvas.readAsset(59);

				enemyData = (byte[][]) GameCanvas.readAsset(41);
				itemData = (byte[][]) GameCanvas.readAsset(42);
				shopData = (byte[][]) GameCanvas.readAsset(43);
				priceTable = (byte[]) GameCanvas.readAsset(44);
				dialogData = (byte[][]) GameCanvas.readAsset(45);
				spawnData = (byte[][]) GameCanvas.readAsset(46);
				routeData = (short[][]) GameCanvas.readAsset(47);
				triggerData = (byte[][]) GameCanvas.readAsset(48);
				soundTable = (short[]) GameCanvas.readAsset(51);
				chestData = (byte[][]) GameCanvas.readAsset(50);
				doorData = (byte[][]) GameCanvas.readAsset(49);

				tileSets = (short[][]) GameCanvas.readAsset(60);
				GameCanvas.readAsset(61);
				tileFlags = (short[]) GameCanvas.readAsset(62);
				tileAnims = (short[]) GameCanvas.readAsset(63);
				frameTable = (short[]) GameCanvas.readAsset(64);
				offsetTable = (short[]) GameCanvas.readAsset(66);
				paths = (short[][]) GameCanvas.readAsset(69);
				stageTable = (byte[]) GameCanvas.readAsset(70);
				GameCanvas.closePack();
				return;
			}
		case 1:
		case 2:
			setSpriteState(9, 1, 0, 1);
			setSpriteState(10, 1, 0, 1);
			setSpriteState(43, 1, 0, 1);
			return;
		case 3:
			setupActor(sprites[0], 9, 5, 0, 0);
			setupActor(sprites[1], 9, 6, 0, 0);
			setupActor(sprites[2], 9, 4, 0, 0);
			setupActor(sprites[3], 9, 1, 0, SCREEN_HEIGHT);
			setupActor(sprites[4], 9, 2, SCREEN_WIDTH, SCREEN_HEIGHT);
			for (int i = 6; i <= 10; i++)
				setupActor(sprites[i], 9, 13, 0, 0);
			setupActor(sprites[13], 10, 0, 0, 0);
			setupActor(sprites[14], 10, 6, 0, 0);
			setupActor(sprites[15], 9, 9, 0, SCREEN_HEIGHT);
			setupActor(sprites[16], 9, 10, 60, 40);
			setupActor(sprites[24], 9, 20, 0, 0);
			setupActor(sprites[18], 9, 18, 0, 0);
			setupActor(sprites[19], 9, 19, 0, 0);
			break;
		case 4:
			for (int i = -1; i <= -1; i++)
				loadSound(-1);
			loadSound(2);
			loadSound(1);
			loadSound(-1);
			loadSound(-1);
			GameCanvas.closePack();
			return;
		case 5:
			GameCanvas.openPack("/6");
			animations = (short[][][]) GameCanvas.readAsset(65);
			GameCanvas.closePack();
			return;
		case 6:
			break;
		case 7:
			for (int i = -1; i <= -1; i++)
				unloadSound(-1);
			unloadSound(2);
			unloadSound(1);
			unloadSound(-1);
			unloadSound(-1);
			Thread.yield();
		default:
			return;
		}
		setupActor(sprites[20], 9, 22, 0, 0);
		setupActor(sprites[21], 9, 23, 0, 0);
		setupActor(sprites[22], 9, 25, 0, 0);
		setupActor(sprites[23], 9, 24, 0, 0);
	}

	private void updateGame() throws Exception {
		if (step == 0 || GameCanvas.quitRequested) {
			// On the first step, or when a quit is requested, every redraw bit is set, which
			// forces a full repaint.
			redrawFlags |= 0xffffffff;
			step++;
		}
		if (gameState != 12 && gameState != 13 && gameState != 15 && gameState != 18
				&& gameState != 12)
			if (gameState != 16 || subStep == 2)
				redrawFlags |= 2;

		// Bit 2 means the world updates this frame. Input, scripts, actors and scrolling advance
		// only then, and never while quitting.
		if (gameState != 12 && (redrawFlags & 2) != 0 && !GameCanvas.quitRequested) {
			handleCheat();
			updateState();
			// updateState may switch screens, and in that case the rest of the frame is skipped.
			if (screen != 14) {
				return;
			}
			boolean scriptsRunning = true;
			if (!GameCanvas.quitRequested && previousScreen != 7)
				scriptsRunning = runScripts();
			// When all scripts have finished, script 8 chains into script 9. Any other script ends
			// the scripted state, and script 15 also queues mode 6.
			if (!scriptsRunning) {
				if (activeScript == 8)
					enterScript(9);
				else {
					if (activeScript == 15)
						nextMode = 6;
					clearState();
					if (flags[42] != 2 && mode != 4) {
						startEvent(4);
					}
				}
			}
			actorIndex = firstActor;
			while (actorIndex != -1) {
				actors[actorIndex].update();
				actorIndex = actors[actorIndex].next;
			}
			stepScroll();
			updateSound();
		}

		updateWorld();

		if (screen != 14) {
			return;
		}
		// flags[42] values 2 and 3 start event 5 and reset the flag to 0. Otherwise a queued warp
		// starts event 4 once.
		if (flags[42] != 3 && flags[42] != 2) {
			if (pendingWarp) {
				pendingWarp = false;
				startEvent(4);
			}
		} else {
			startEvent(5);
			flags[42] = 0;
		}
		if (pendingScript != 0) {
			runScript(pendingScript, 1);
			pendingScript = 0;
		}
		// Without bit 1 the top 11 pixels, likely the status bar, are clipped out and left
		// unredrawn.
		if ((redrawFlags & 1) == 0)
			GameCanvas.graphics.setClip(0, 11, SCREEN_WIDTH, SCREEN_HEIGHT - 11);
		if ((redrawFlags & 2) != 0) {
			actorIndex = firstActor;
			while (actorIndex != -1) {
				actors[actorIndex].draw();
				actorIndex = actors[actorIndex].next;
			}
		}
		drawMain();
		GameCanvas.graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		// transition overlay
		if (fadeMode != 0) {
			GameCanvas.graphics.setColor(0);
			if ((fadeMode & 1) != 0 || (fadeMode & 2) != 0) {
				GameCanvas.graphics.fillArc((SCREEN_WIDTH >> 1) - 200, (SCREEN_HEIGHT >> 1) - 250 + 40, 400, 400, 90, fadeAmount);
			} else {
				if ((fadeMode & 4) != 0 || (fadeMode & 8) != 0) {
					GameCanvas.graphics.fillRect(0, -(SCREEN_HEIGHT >> 1) + fadeAmount, SCREEN_WIDTH, SCREEN_HEIGHT >> 1);
					GameCanvas.graphics.fillRect(0, SCREEN_HEIGHT - fadeAmount, SCREEN_WIDTH, SCREEN_HEIGHT >> 1);
				} else
					GameCanvas.graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			}
			redrawFlags |= 1;
		}

		// -3 clears bit 2, so the world update must be re-armed every frame.
		redrawFlags &= -3;
	}

	private void updateIntro() throws Exception {
		if (step == 0) {
			stopSound();
			visible = new boolean[5];
			visibleCount = 0;
			shownCount = 0;
			// Party members whose field 1 equals 6 are hidden. Only indexes 2 to 4 count toward
			// visibleCount, which caps how many type-5 actors are drawn.
			for (int j = 0; j < 5; j++) {
				visible[j] = party[j][1] != 6;
			}
			for (int j = 2; j < 5; j++) {
				if (visible[j])
					visibleCount++;
			}
			clearSpriteQueue();
			loadLevel(4, false);
		} else if (step == 1)
			loadSprites();
		else if (step == 2) {
			loadSound(-1);
			GameCanvas.closePack();
		} else if (step == 3) {
			if (flags[12] == 1)
				itemLevel = 2;
			saveData();
			initPlayfield();
			subStep = 0;
			redrawFlags = -1;
		}
		if (step <= 3) {
			step++;
		}

		// Steps 4 and below only load. Step 4 spends one idle frame before the scripts start at
		// step 5.
		if (step < 5) {
			if (step == 4) {
				step++;
			}
			return;
		}
		if (step == 5) {
			playSound(0, -1, 1);
			enterScript(0);
			actorIndex = firstActor;
			while (actorIndex != -1) {
				actors[actorIndex].update();
				actors[actorIndex].draw();
				actorIndex = actors[actorIndex].next;
			}
			runScripts();
			step++;
			return;
		}
		if (step == 6) {
			if (!runScripts()) {
				stopCurrentSound();
				unloadSound(-1);
				setScreen(19, 0);
			}

			actorIndex = firstActor;
			shownCount = 0;
			while (actorIndex != -1) {
				if ((actors[actorIndex].type == 4 && !visible[1])
						|| (actors[actorIndex].type == 3 && !visible[0])) {
					actorIndex = actors[actorIndex].next;
					continue;
				}
				// The post-increment means the first visibleCount type-5 actors are shown. For
				// example, with visibleCount 2, the third one is skipped.
				if (actors[actorIndex].type == 5 && shownCount++ >= visibleCount) {
					actorIndex = actors[actorIndex].next;
					continue;
				}
				actors[actorIndex].update();
				actors[actorIndex].draw();
				actorIndex = actors[actorIndex].next;
			}
		}
	}

	private static void handleCheat() {
		int keyCode;
		// readKey returns -1 when no key is pressed, which leaves progress in the sequence
		// unchanged. Any other wrong key restarts the sequence.
		if ((keyCode = GameCanvas.readKey()) == cheatCode[cheatIndex]) {
			cheatIndex++;
			if (cheatIndex == cheatCode.length) {
				cheatIndex = 0;
				cheatMode = true;
			}
		} else if (keyCode != -1) {
			cheatIndex = 0;
		}
		if (cheatMode && GameCanvas.isKeyDown(16)) {
			stats[5] = 5;
			stats[12] = 9999;
			stats[1] = 300;
			for (int j = 0; j < party.length; j++)
				party[j][0] = 250;
		}
		if (cheatMode && GameCanvas.isKeyDown(17) && activeScript == -1) {
			stats[5] = 0;
			pendingEvent = 34;
		}
		if (cheatMode)
			System.out.println("cheat mode");
	}

	private static void runLoadingStep() throws Exception {
		try {
			if (step == 0) {
				lastMenu = -1;
				stopSound();
				clearSpriteQueue();
			} else if (step == 1) {
				if (!dataSaved) {
					dataSaved = true;
					saveData();
				}
				setMenu(2);
				clearSelection();
			} else if (step == 2) {
				loadLevel(0, false);
				loadAssets(1);
				loadSprites();
			} else if (step == 3) {
				loadAssets(4);
				loadAssets(5);
				setState(0, 0);
			} else if (step == 4)
				loadAssets(3);
			// The progress bar runs 0, 25, 50, 75, 100 over steps 0 to 4. The switch to screen 14
			// waits until GameCanvas.isFinished().
			drawLoading(step * 100 / 4, 140);
			step++;
			if (step > 4 && GameCanvas.isFinished()) {
				transition = -1;
				setScreen(14, 0);
				setPhase(0);
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static void runMenuStep() throws Exception {
		if (step == 0) {
			lastMenu = -1;
			stopSound();
			resetSprites();
			clearState();
		} else if (step == 1) {
			setMenu(2);
			clearSelection();
		} else if (step == 2) {
			boolean reloaded = false;
			// With flags[42] 0 the saved actor queue is restored and then reset in place. In that
			// case loadLevel keeps it instead of rebuilding the actors from level data.
			if (restoreQueued != 0 && flags[42] == 0) {
				restoreSpriteQueue();
				reloaded = true;
			} else if (backupQueued != 0 && flags[42] != 0) {
				backupSpriteQueue();
			} else
				clearSpriteQueue();
			if (reloaded) {
				actorIndex = firstActor;
				while (actorIndex != -1) {
					actors[actorIndex].reset();
					actorIndex = actors[actorIndex].next;
				}
			}
			loadLevel(flags[42], reloaded);
			if (flags[42] == 0)
				loadAssets(1);
			else
				loadAssets(2);
		} else if (step == 3) {
			loadSprites();
			actorIndex = firstActor;
			while (actorIndex != -1) {
				// After the banks reload, actors still point at the old bank objects, so their
				// images are rebound here.
				if (actors[actorIndex].body != null)
					actors[actorIndex].body.image = banks[actors[actorIndex].type];
				if (actors[actorIndex].shadow != null)
					actors[actorIndex].shadow.image = banks[43];
				actorIndex = actors[actorIndex].next;
			}
		} else if (step == 4) {
			loadAssets(4);
			loadAssets(5);
		} else if (step == 5) {
			loadAssets(3);
		} else if (step == 6) {
			if (flags[42] == 0) {
				postEvent(4, 7, 0, 0, 1, 2);
				if (entryMode == 1) {
					pendingScript = 40;
				} else if (previousScreen >= 21 && previousScreen <= 24) {
					handleAction(2);
					pendingWarp = true;
				} else
					pendingScript = 18;
				resetCursor();
				refreshStatus();
			} else if (flags[42] == 2 && queuedEvent == -1) {
				queuedEvent = 16;
				queuedEventArg = 3;
			}
			entryMode = 0;
			setState(0, 0);
			setPhase(0);
		}
		// The progress bar covers steps 0 to 6, so each step adds about 16%.
		drawLoading(step * 100 / 6, 140);
		step++;
		if (step > 6 && GameCanvas.isFinished()) {
			transition = -1;
			setScreen(14, 0);
		}
	}

	private static void runTitleStep() throws Exception {
		// step*100/2 exceeds 100 on step 3 (150).
		if (step < 4)
			drawLoading(step * 100 / 2, 140);
		if (step == 0) {
			setPendingMenus(1, -1);
			setMenu(1);
			if (Platform.isSoundEnabled()) {
				setTextAndShow(225, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, SCREEN_WIDTH - 10, SCREEN_HEIGHT, 1);
				soundPrompt = false;
				saveData();
			} else
				setTextAndShow(224, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, SCREEN_WIDTH - 10, SCREEN_HEIGHT, 1);
		}
		if (step >= 4) {
			if (GameCanvas.isKeyDown(18)) {
				if (Platform.isSoundEnabled()) {
					setScreen(26, 0);
					soundPrompt = false;
					saveData();
				} else
					setScreen(4, 0);
			}
			GameCanvas.graphics.setColor(0);
			GameCanvas.graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			drawPrompt();
			drawMenuText();
			return;
		}
		step++;
	}

	private static void drawMeter(int y, int offset, int direction) throws Exception {
		int level;
		// When moving down (-1) the level shown is one below meterLevel, but never below
		// meterBase. meterLevel -2 selects the current stage plus offset instead.
		if ((level = meterLevel) > meterBase && direction == -1)
			level--;
		int c = meterLevel == -2 ? getStageIndex() + offset : getStageForLevel(level);

		if (c >= 2) {
			c = 2;
		}

		banks[10].draw(GameCanvas.graphics, 2, SCREEN_WIDTH >> 1, y, 0);
		// Each tier c uses three frames: i-1 is the background, i holds the segment points, and
		// i+1 is the overlay. For example, c 1 gives frames 7, 8 and 9.
		int i = 5 + c * 3;
		banks[10].draw(GameCanvas.graphics, i - 1, 64, y, 0);

		// Each segment is five points joined by four lines.
		int rows = banks[10].getPointCount(i) / 5;
		GameCanvas.graphics.setColor(0xff0000);
		for (int j = 0; j < rows; j++) {
			for (int k2 = 0; k2 < 4; k2++) {
				// segment 9 is skipped on the last tier
				if (j == 9 && c == 2)
					j++;

				int x1 = banks[10].getPointX(i, j * 5 + k2);
				int y1 = banks[10].getPointY(i, j * 5 + k2);
				int x2 = banks[10].getPointX(i, j * 5 + k2 + 1);
				int y2 = banks[10].getPointY(i, j * 5 + k2 + 1);

				GameCanvas.graphics.drawLine(x1 + 64, y1 + y, x2 + 64, y2 + y);
			}
		}

		GameCanvas.graphics.setColor(0x00ff00);
		int from, to;
		if (c == 0) {
			from = 0;
			to = 7;
		} else if (c == 1) {
			from = 7;
			to = 23;
		} else {
			from = 23;
			to = 36;
		}

		// The first three highlight entries are always checked. After those, a zero entry ends the
		// list. Entries are global segment numbers, made relative to the tier's range [from, to).
		for (int j = 0; j < highlights.length && (j <= 2 || highlights[j] != 0); j++) {
			if (highlights[j] >= 0 && (highlights[j] >= from && highlights[j] < to)) {
				for (int k2 = 0; k2 < 4; k2++) {
					int x1 = banks[10].getPointX(i, (highlights[j] - from) * 5 + k2);
					int y1 = banks[10].getPointY(i, (highlights[j] - from) * 5 + k2);
					int x2 = banks[10].getPointX(i, (highlights[j] - from) * 5 + k2 + 1);
					int y2 = banks[10].getPointY(i, (highlights[j] - from) * 5 + k2 + 1);
					GameCanvas.graphics.drawLine(x1 + 64, y1 + y, x2 + 64, y2 + y);
				}
			}
		}

		banks[10].draw(GameCanvas.graphics, i + 1, 64, y, 0);
	}

	/**
	 * This spins until pendingLoads is -1. loadSprites itself never changes pendingLoads, so
	 * something else must set it or the loop never ends.
	 */
	private static void waitForSprites() {
		do {
			loadSprites();
		} while (pendingLoads != -1);
	}

	// bankState: low two bits 1 = load, 2 = unload; bankAnims: low nibble loaded, high nibble requested
	static void loadSprites() {
		// Two passes over the banks: unloads first, so memory is freed before new banks load. A
		// bank is handled here only when its low two bits equal 2 (unload).
		for (int i = 0; i < 79; i++) {
			if ((bankState[i] & 3) != 2)
				continue;

			// Animation slot j has a request bit at j+4 and a loaded bit at j. A loaded slot is
			// reset with setFrame(j, -1), and then both bits are cleared.
			for (int j = 0; j < 4; j++) {
				if ((bankAnims[i] & 1 << j + 4) == 0)
					continue;

				if ((bankAnims[i] & 1 << j) != 0)
					banks[i].setFrame(j, -1);

				bankAnims[i] &= ~(1 << j);
				bankAnims[i] &= ~(1 << j + 4);
			}

			// If no slot is still loaded, the whole bank is released and its state is zeroed,
			// which also drops the loaded flag (bit 4). Otherwise only the command bits are
			// cleared, and the bank stays resident.
			if ((bankAnims[i] & 0xf) == 0) {
				banks[i].release();
				banks[i] = null;
				bankState[i] = 0;

				Thread.yield();
			} else
				bankState[i] &= ~3;
		}

		// Only banks that are marked load and not yet created are read from pack "/4". The pack is
		// opened once per such bank and closed once after the loop.
		for (int i = 0; i < 79; i++) {
			if ((bankState[i] & 3) != 1 || banks[i] != null)
				continue;

			GameCanvas.openPack("/4");
			if (banks[i] == null)
				banks[i] = new Sprite2();
			if (banks[i].data == null)
				banks[i].load(GameCanvas.readBytes(i), 0);
		}
		GameCanvas.closePack();

		// Second pass over load requests. Each slot that is requested but not loaded is set up,
		// with setLayer only when bit 32 is set. The slot is then marked loaded and its request is
		// cleared.
		for (int i = 0; i < 79; i++) {
			if ((bankState[i] & 3) != 1)
				continue;

			for (int j = 0; j < 4; j++) {
				if ((bankAnims[i] & 1 << j + 4) == 0)
					continue;

				if ((bankAnims[i] & 1 << j) == 0) {
					banks[i].setAnimState(j, 0, -1, -1);
					if ((bankState[i] & 32) != 0)
						banks[i].setLayer(j);
				}

				bankAnims[i] |= 1 << j;
				bankAnims[i] &= ~(1 << j + 4);
			}

			// Bit 64 skips the bank reset.
			if ((bankState[i] & 64) == 0) {
				banks[i].reset();
				Thread.yield();
			}

			// The command bits are cleared and bit 4 marks the bank as resident, so a later load
			// with no new slots returns early in setSpriteState. A repaint is forced after each
			// bank, so the screen keeps updating during long loads.
			bankState[i] &= ~3;
			bankState[i] |= 4;
			((Canvas) GloftOTGR.view).repaint();
			((Canvas) GloftOTGR.view).serviceRepaints();
		}
	}

	private static void resetSprites() {
		for (int i = 0; i < 79; i++)
			setSpriteState(i, 2, 0, 15);
	}

	/**
	 * command 1 loads and command 2 unloads. anim is a 4-bit mask of slots.
	 */
	static void setSpriteState(int i, int command, int ppid, int anim) {
		// A load is ignored only when the bank is already resident and every requested slot is
		// already loaded. For example, loaded 0b0011 with anim 0b0010 is ignored, but anim 0b0100
		// goes through.
		if (command == 1) {
			boolean loadFlag = (~(bankAnims[i] & 0xf) & anim) != 0;
			if ((bankState[i] & 4) != 0 && !loadFlag)
				return;
		} else if (command == 2) {
			// An unload of a bank that is not resident does nothing.
			if ((bankState[i] & 4) == 0)
				return;
		}

		bankState[i] &= ~3;
		// The resident bit 4 is kept across the new command. ppid is ORed in as given, so it must
		// not touch bits 0..2 unless that is intended.
		bankState[i] = (byte) (command | (bankState[i] & 4) | ppid);
		// This replaces the whole request nibble and clears the low nibble. loadSprites re-marks
		// the loaded bits for requested slots, but only on a load.
		bankAnims[i] = (byte) (anim << 4);
	}

	static void setupActor(Sprite s, int img, int anim, int x, int y) {
		s.setImage(banks[img]);
		s.setFrame(anim, -1);
		s.setPosition(x, y);
	}

	private static void initActor(Sprite s) {
		s.bind(GameCanvas.bank);
		s.refresh();
	}

	private static void setMenu(int i) {
		if (textPack != i) {
			textPack = i;
			GameCanvas.openPackAt("/EN", i);
		}
	}

	private static void loadLevel(int i, boolean keepState) {
		levelId = i;
		// This maps the difficulty rating to a band. For example, a rating of 7 gives (7+1)/4 = 2.
		difficulty = (difficultyOf(stats[10]) + 1) / 4;
		GameCanvas.openPack("/7");

		if (!keepState) {
			clearSpriteQueue();
			// Actor data for level i is at entry i and level data at entry 11+i, so there are at
			// most 11 levels. The Actor constructor reads from readPos until the resource is used
			// up.
			byte[] resource = GameCanvas.readBytes(0 + i);
			readPos = 0;
			while (readPos < resource.length)
				new Actor(resource);
		}
		byte[] entry;
		loadLevelData((entry = GameCanvas.readBytes(11 + i)));
		GameCanvas.closePack();
	}

	private static void initFont() throws Exception {
		font = new Sprite2();

		GameCanvas.openPack("/2");
		fontMap = (byte[]) GameCanvas.readAsset(0);
		font.load(GameCanvas.readBytes(0 + 1), 0);
		GameCanvas.closePack();

		font.setCharMap(fontMap);
		font.endFrame = -1;
		font.frameIndex = 0;
	}

	private static void drawText(Graphics g, int mod4, String text, int ax, int ay,
			int anchor) throws Exception {
		font.setLayer(mod4);
		font.drawString(g, text, ax, ay + 1, anchor);
	}

	private static void drawLabel(int i, String label, int x, int y, int anchor)
			throws Exception {
		drawText(GameCanvas.graphics, i, label, x, y, anchor);
	}

	private static void drawScore(int total, int delta, int rollDigit, int digits, int x, int y,
			int spacing) {
		// delta carries 8 fractional bits. value is the start point of the roll, and fraction is
		// how far it has moved within the current step. For example, total 120 with delta 0x180
		// gives value 119 and fraction 128, which is halfway.
		int value = total - (delta >> 8);
		int fraction = delta % 256;

		int w = banks[9].getCharWidth(12);
		int h = banks[9].getCharHeight(12);

		for (int i = 0, limit = 0; i < digits; i++) {
			// Digits are drawn right to left, least significant first. Each one is clipped to a
			// single cell, so the rolling pair stays inside it.
			int charX = x + (digits - 1 - i) * (w + spacing);
			int charY = y;
			int v1 = value % 10;
			int v2 = (value - sign(delta)) % 10;
			value /= 10;
			int offset = 0;

			GameCanvas.graphics.setClip(charX, charY, w, h);

			if (rollDigit >= 0 && limit == i) {
				offset = h * abs(fraction) / 256;
				banks[9].draw(GameCanvas.graphics, 12 + v2, charX, charY + h - offset, 0);
			}
			banks[9].draw(GameCanvas.graphics, 12 + v1, charX, charY - offset, 0);

			// Higher digits roll only while the lower digit wraps, a difference greater than 1 as
			// in 9 to 0. Otherwise rolling stops at this digit.
			limit += abs(v1 - v2) > 1 ? 1 : 0;
		}

		GameCanvas.graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}
}
