/*
 * Runs a 128 by 128 full-screen game as one canvas driven by a numbered state machine. A thread
 * repaints about every 40 ms, and each paint takes one queued key state and then runs the update
 * and draw steps of the current state: logo, main menu, help, about, loading, play, pause menu,
 * continue prompt, a GameLogic-driven screen, or win screen. setGameState performs the leave and
 * enter actions of each switch and resets the per-state counters. Loading reads config.bin,
 * map.bin, animation.bin and scenes.bin under /bin in steps spread over progress 0 to 100. During
 * play, scene entries whose bounds reach the camera get an Entity from a fixed pool of 80 slots
 * kept in linked active and free lists. Nearly all state is static and shared with the other game
 * classes.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends FullCanvas implements Runnable {
	/**
	 * When true, loadMap calls prepareFrames(true) on every sprite sheet it loads.
	 */
	public static boolean debugMode = false;
	public static long targetFps = 30;
	/**
	 * The Graphics of the current paint call, kept so static helpers such as drawLines,
	 * drawTransition and drawSidePanels can draw without taking a parameter.
	 */
	public static Graphics screenGraphics;
	/**
	 * The repaint loop in run continues while this is true; exitGame clears it.
	 */
	public static boolean running;
	/**
	 * setGameState writes previousState first, then nextState for the enter actions, and
	 * currentState last.
	 */
	public static int currentState;
	public static int previousState;
	public static int nextState;
	/**
	 * enterMenu sets both scene indexes to -1; changeScene moves currentScene into previousScene
	 * before the new value is stored, and both are passed to the animation load and unload code.
	 */
	public static int previousScene;
	public static int currentScene;
	public static Image logoImage;
	/**
	 * Counts paint frames and is reset to 0 by every setGameState; the logo state compares it to
	 * 20, and play increments it too.
	 */
	public static int logoTimer;
	public static int level;
	public static Image[] backgroundImages = new Image[1];
	/**
	 * Incremented once per paint while currentState is 5.
	 */
	public static int playTicks;
	public static Hero hero;
	/**
	 * Scene entry index that loadLevelState hands to allocEntity for the hero.
	 */
	public static int heroSceneIndex = 0;
	public static AnimationSet[] animations;
	public static byte[] typeAttributes;
	/**
	 * Number of scene entries; entry i occupies sceneData from sceneOffsets[i] up to
	 * sceneOffsets[i + 1], both filled by loadScene.
	 */
	public static int sceneCount;
	public static short[] sceneData;
	public static short[] sceneOffsets;
	/**
	 * typeKinds, typeAnimations and typeAttributes are parallel arrays with three bytes per type,
	 * read from config.bin.
	 */
	public static byte[] typeKinds;
	public static byte[] typeAnimations;
	/**
	 * For each scene entry, the pool slot spawned for it, or -1 when it has none.
	 */
	public static short[] entitySlots;
	/**
	 * For each scene entry, the cell mask of its bounds from buildCellMask, used as a quick test
	 * before the exact rectangle check in updateEntities.
	 */
	public static long[] entityMasks;
	/**
	 * listNext and listPrev link the pool slots into two doubly linked lists, the active list from
	 * listHead and the free list from freeHead; -1 ends a list and every slot is in exactly one of
	 * them.
	 */
	public static int[] listNext;
	public static int[] listPrev;
	public static int listHead;
	public static int freeHead;
	/**
	 * drawNext links the layer-sorted draw list built by renderEntities; drawHead is its cursor
	 * and also holds the saved next slot during the update loop in updateEntities.
	 */
	public static int[] drawNext;
	public static int drawHead;
	public static Entity[] entities;
	public static byte lastMenuSel;
	public static int stateTicks;
	/**
	 * Only read by updateCamera when scene flags 1 and 2 are both clear; it chooses which target
	 * axis is pulled back by one pixel.
	 */
	public static byte scrollDir;
	/**
	 * When 1, backupState and restoreState also copy the first 18 hero stats.
	 */
	public static byte mapMode;
	/**
	 * Cursor array in the initCursor layout for the main menu.
	 */
	public static byte[] menuSel;
	public static String[] menuItems;
	/**
	 * Set when Continue is chosen with no saved record; drawMainMenu shows a message for one frame
	 * and clears it.
	 */
	public static boolean noRecordFlag;
	private static final String[] helpTexts;
	private static final String[] buttonLabels;
	private static String[] aboutTexts;
	/**
	 * 0 makes finishLevel rebuild the level state after loading; 1 only switches to play.
	 */
	public static byte sceneStage;
	private static byte[] pauseSel;
	private static final String[] pauseItems;
	/**
	 * Counted down by drawWinScreen each frame; at zero the level is unloaded and the menu
	 * returns.
	 */
	public static int winTicks;
	/**
	 * The popup fields hold one popup at a time; startPopup fills them and drawPopup steps and
	 * draws it each frame while popupActive is true.
	 */
	private static int popupEndModeA;
	private static int popupEndModeB;
	private static int popupFillFromEnd;
	private static int popupBoxH;
	private static int popupBoxW;
	private static int popupFillH;
	private static int popupFillW;
	private static boolean popupScreenSpace;
	private static int popupBoxX;
	private static int popupBoxY;
	private static int popupStepX;
	private static int popupStepY;
	private static int popupFillColor;
	private static boolean popupActive;
	/**
	 * The point the camera tries to center on, in map pixels.
	 */
	public static int cameraTargetX;
	public static int cameraTargetY;
	/**
	 * Top-left corner of the 128 by 128 view in map pixels; cameraBounds holds the same view as
	 * {left, top, right, bottom}.
	 */
	public static int cameraX;
	public static int cameraY;
	public static short[] cameraBounds;
	public static final int[] angleTable;
	/**
	 * Runs from 0 to 100 during the loading state; updateLoadStep loads resources at 0, 14, 59 and
	 * 89.
	 */
	private static int loadProgress;
	public static int mapCount;
	/**
	 * Byte offsets into scenes.bin, one per map plus one extra value.
	 */
	public static int[] mapOffsets;
	public static int animCount;
	public static int typeCount;
	/**
	 * Two longs per map, each a bitset of the animation sets that map needs; loadAnimations and
	 * unloadAnimations read them.
	 */
	public static long[] animationMasks;
	/**
	 * Int read from the scene header; hasFlag tests its bits 1 and 2.
	 */
	public static int sceneFlags;
	/**
	 * Copy of sceneData taken by backupState and put back by restoreState.
	 */
	public static short[] sceneDataBackup;
	/**
	 * Slots 0 to 17 hold hero stats and slots 18 to 24 hold progressStats[0] to [6].
	 */
	public static int[] stateBackup;
	/**
	 * One byte kept in the record store; the Continue entry loads it and enters that scene index.
	 */
	public static int saveValue;
	/**
	 * Queue of lines for drawLines, five ints per line, so at most 6 lines fit.
	 */
	public static int[] lineBuffer;
	public static int lineCount;
	/**
	 * menuAnim runs from 0 to 8 and sets the height of the panels drawSidePanels draws;
	 * menuAnimDir picks whether it counts down, up, or is held at 0.
	 */
	public static int menuAnim;
	public static int menuAnimDir;
	/**
	 * Refreshed at the start of every paint to the hudCounters array itself, so it sees every
	 * later setHudValue in the same frame.
	 */
	public static int[] statusValues;
	/**
	 * Nineteen HUD counters written only through setHudValue and cleared by clearHudValues.
	 */
	private static int[] hudCounters;
	public static int[] progressStats;
	/**
	 * addCooldown only starts these when they are zero.
	 */
	public static int cooldownA;
	public static int cooldownB;
	/**
	 * True when the record store had no record at the last access; Continue is refused while it is
	 * set.
	 */
	public static boolean newGame;
	public static Random rng;
	public static int scrollY;
	/**
	 * Key state for the current frame, taken from the queue by updateKeys.
	 */
	public static int keysDown;
	/**
	 * Bits that are down this frame but were not down the frame before.
	 */
	public static int keysPressed;
	/**
	 * Bits pressed a second time within a few frames; kept for one frame only.
	 */
	public static int keysDoubleTapped;
	/**
	 * Last new-press mask, compared by updateKeys to spot a double tap.
	 */
	public static int prevKeys;
	/**
	 * Frames since the last new press that did not complete a double tap.
	 */
	public static int repeatTimer;
	/**
	 * Live key bitmask kept up to date by keyPressed and keyReleased, independent of the frame
	 * rate.
	 */
	public static int keysHeld;
	/**
	 * Ring buffer of six key states, so press and release events that arrive within one frame are
	 * each seen on a separate frame.
	 */
	private static int[] keyQueue;
	private static int keyQueueTail;
	private static int keyQueueHead;
	/**
	 * Map size in pixels, mapWidth times tileW by mapHeight times tileH.
	 */
	public static int mapPixelWidth;
	public static int mapPixelHeight;
	/**
	 * Map size in tiles, read as unsigned bytes, so each is 0 to 255.
	 */
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * groundTiles, overlayTiles and collisionTiles hold one byte per map cell in row-major order,
	 * index row * mapWidth + column.
	 */
	public static byte[] groundTiles;
	public static byte[] overlayTiles;
	public static byte[] collisionTiles;
	/**
	 * The A sheets draw groundTiles and the B sheets draw overlayTiles.
	 */
	private static byte spriteCountA;
	private static PackedSpriteSheet[] spritesA;
	/**
	 * Pairs per entry: the sheet index and the frame index within that sheet.
	 */
	private static byte[] spriteIndexA;
	/**
	 * Pairs per tile value: the spriteIndex entry, and a value passed as the last argument of
	 * drawFrame.
	 */
	private static byte[] spriteSubA;
	private static byte spriteCountB;
	private static PackedSpriteSheet[] spritesB;
	private static byte[] spriteIndexB;
	private static byte[] spriteSubB;
	public static byte tileW;
	public static byte tileH;
	/**
	 * drawTiles draws a 9 by 9 block of tiles; with the 16-pixel steps drawMap uses, 144 pixels
	 * cover the 128-pixel view at any sub-tile offset up to 15.
	 */
	public static int viewCols;
	public static int viewRows;
	/**
	 * When true, drawMap skips the tiles and only the entities are drawn.
	 */
	public static boolean hideMap;
	/**
	 * High nibble of the last in-range collision byte read by getTile.
	 */
	public static int lastTileFlags;
	/**
	 * pausedByHide and resumeNeeded record what hideNotify did so showNotify can clear it.
	 */
	public boolean pausedByHide;
	public boolean resumeNeeded;
	
	static {
		// The pool arrays are sized 80, the same count initEntityLinks links.
		MainCanvas.entities = new Entity[80];
		MainCanvas.listNext = new int[80];
		MainCanvas.listPrev = new int[80];
		MainCanvas.drawNext = new int[80];
		MainCanvas.lastMenuSel = -1;
		MainCanvas.scrollDir = 1;
		MainCanvas.menuItems = new String[] { "\u65b0\u6e38\u620f", "\u7ee7\u7eed", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa" };
		MainCanvas.menuSel = new byte[3];
		// Mode 0, so the main menu cursor moves with the left and right keys.
		initCursor(MainCanvas.menuSel, MainCanvas.menuItems.length, 0);
		helpTexts = new String[] { "\u5e2e\u52a9",
				"\u3000\u3000\u3000\u4e3b\u83dc\u5355\u64cd\u4f5c\uff1a|2\uff0c4\uff0c6\uff0c8\u952e\u79fb\u52a8\u9009\u9879\uff0c5\u952e\u5b9e\u73b0\u786e\u5b9a|\u6e38\u620f\u64cd\u4f5c\uff1a|4\u30016\u952e\uff1a\u5de6\u53f3\u79fb\u52a8\uff0c\u53cc\u51fb4\u62166\u952e\uff1a\u8dd1\u52a8\uff0c2\u952e\uff1a\u8df3\u8dc3\uff0c8\u952e\uff1a\u8e72\u4e0b\uff0c5\u952e\uff1a\u653b\u51fb\uff0c7\u30019\u952e\uff1a\u6eda\u52a8\u95ea\u907f\uff0c     |\u6e38\u620f\u4e2d\u5de6\u8f6f\u952e\uff1a\u8c03\u51fa\u6e38\u620f\u83dc\u5355\uff0c\u83dc\u5355\u4e2d\u5de6\u8f6f\u952e\uff1a\u786e\u8ba4\uff0c\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de\uff1b" };
		buttonLabels = new String[] { "\u786e\u5b9a", "\u8fd4\u56de", "\u53d6\u6d88" };
		MainCanvas.aboutTexts = new String[] { "\u5173\u4e8e",
				"\u67d0\u6e38\u620f\u5de5\u4f5c\u5ba4|www.studio.example|000-00000000|service@studio.example" };
		pauseItems = new String[] { "\u7ee7\u7eed\u6e38\u620f", "\u56de\u4e3b\u83dc\u5355", "\u67e5\u770b\u5e2e\u52a9" };
		pauseSel = new byte[3];
		// Mode 1, so the pause menu cursor moves with the up and down keys.
		initCursor(MainCanvas.pauseSel, MainCanvas.pauseItems.length, 1);
		MainCanvas.cameraTargetX = 64;
		MainCanvas.cameraTargetY = 64;
		MainCanvas.cameraBounds = new short[4];
		angleTable = new int[] { 0, 90, 180, 270,
				8192, 16384, 8282, 8462 };
		// backupState copies sceneData into this array, so a scene needs 4000 shorts or fewer.
		MainCanvas.sceneDataBackup = new short[4000];
		MainCanvas.stateBackup = new int[25];
		MainCanvas.saveValue = 0;
		MainCanvas.lineBuffer = new int[30];
		MainCanvas.hudCounters = new int[19];
		MainCanvas.progressStats = new int[14];
		MainCanvas.rng = new Random();
		MainCanvas.scrollY = 0;
		// With one slot kept empty, the queue holds at most five states.
		MainCanvas.keyQueue = new int[6];
		MainCanvas.viewCols = 9;
		MainCanvas.viewRows = 9;
		MainCanvas.hideMap = false;
	}
	
	/** Cursor layout: [0] selection, [1] item count, [2] 0 = left/right keys, 1 = up/down keys. */
	public static final void initCursor(final byte[] cursor, final int count, final int mode) {
		cursor[0] = 0;
		cursor[1] = (byte) count;
		cursor[2] = (byte) mode;
	}
	
	/**
	 * Moves the cursor with bit 4 and 8 (left and right, mode 0) or bit 1 and 2 (up and down, mode
	 * 1), wrapping at both ends: with 5 items, 0 moved back becomes 4 and 4 moved forward becomes
	 * 0. Returns -1 for the bits of key 5 or code 6, -2 for code 7, otherwise 0; the cursor moves
	 * even in a frame that also returns an action.
	 */
	private static int pollMenuAction(final byte[] cursor) {
		int action = 0;
		if ((cursor[2] == 0 && isKeyPressed(4)) || (cursor[2] == 1 && isKeyPressed(1))) {
			--cursor[0];
			cursor[0] = ((cursor[0] < 0) ? ((byte) (cursor[1] - 1)) : cursor[0]);
		}
		if ((cursor[2] == 0 && isKeyPressed(8)) || (cursor[2] == 1 && isKeyPressed(2))) {
			++cursor[0];
			cursor[0] = ((cursor[0] > cursor[1] - 1) ? 0 : cursor[0]);
		}
		if (isKeyPressed(20480)) {
			action = -1;
		} else if (isKeyPressed(8192)) {
			action = -2;
		}
		return action;
	}
	
	/**
	 * Tests one or more bits of the current scene's flags.
	 */
	public static final boolean hasFlag(final byte flag) {
		return (MainCanvas.sceneFlags & flag) != 0x0;
	}
	
	public MainCanvas() {
		this.pausedByHide = false;
		this.resumeNeeded = false;
		MainCanvas.running = true;
		nextState = -1;
		currentState = -1;
		previousState = -1;
		// The config must load first; loading reads mapOffsets and animationMasks.
		loadConfig();
		// Entering state 0 loads the logo and reads the saved record; when no record exists it
		// writes a fresh one holding 0.
		setGameState(0);
		new GameLogic();
		new MoreGameScreen();
		// The repaint thread starts last, so its first paint sees the state set up above.
		new Thread(this).start();
	}
	
	/**
	 * Only when scene flag 1 is set: every slot gets a new Enemy and slot 0 gets the Hero, which
	 * is created once and then kept. Otherwise the pool is left as it is.
	 */
	public static final void resetEntityPool() {
		if (hasFlag((byte) 1)) {
			for (int i = 0; i < MainCanvas.entities.length; ++i) {
				MainCanvas.entities[i] = new Enemy();
			}
			if (MainCanvas.hero == null) {
				MainCanvas.hero = new Hero();
			}
			MainCanvas.entities[0] = MainCanvas.hero;
		}
	}
	
	private static void loadLogo() {
		MainCanvas.logoImage = loadImage("logo", false);
	}
	
	private static void unloadLogo() {
		MainCanvas.logoImage = null;
	}
	
	private static void updateLogo() {
		// The post-increment compares the old value, so with logoTimer reset to 0 the switch to
		// the menu happens on the 22nd update.
		if (MainCanvas.logoTimer++ > 20) {
			setGameState(1);
		}
	}
	
	private static void drawLogo(final Graphics graphics) {
		fillScreen(graphics, 16748544);
		// Anchor 3 centers the logo on the screen center.
		graphics.drawImage(MainCanvas.logoImage, 64, 64, 3);
	}
	
	private static void enterMenu() {
		// Both scenes become -1, so the next changeScene records -1 as previousScene and
		// unloadAnimations then treats it as an empty mask.
		MainCanvas.currentScene = -1;
		previousScene = -1;
		resetKeys();
		loadImages(0);
	}
	
	private static void leaveMenu() {
		// Image set 1 only clears the background images and loads none.
		loadImages(1);
	}
	
	private static void updateMenuState() {
		updateMainMenu();
	}
	
	private static final void updateMainMenu() {
		// Only the confirm result (-1) acts here; back (-2) is ignored in the main menu.
		switch (pollMenuAction(MainCanvas.menuSel)) {
			case -1: {
				switch (MainCanvas.menuSel[0]) {
					case 0: {
						// A new game stores save value 0, writes it, and loads scene 0.
						resetSaveState();
						saveProgress();
						enterScene(0);
						break;
					}
					case 1: {
						// Continue needs an existing record; it reads saveValue and enters that
						// scene index.
						if (!MainCanvas.newGame) {
							loadProgress();
							enterScene(MainCanvas.saveValue);
							break;
						}
						MainCanvas.noRecordFlag = true;
						break;
					}
					case 2: {
						setGameState(2);
						break;
					}
					case 3: {
						setGameState(3);
						break;
					}
					case 4: {
						// When MoreGameScreen.recommend is set, the exit entry opens state 10
						// instead of quitting.
						if (MoreGameScreen.recommend) {
							MoreGameScreen.backOnCancel = false;
							setGameState(10);
							break;
						}
						exitGame();
						break;
					}
					case 5: {
						openPlatformUrl();
						break;
					}
				}
				break;
			}
		}
	}
	
	private static void openPlatformUrl() {
		// platformRequest runs on its own thread so the paint thread keeps going; when it returns
		// true the MIDlet is destroyed, and any exception is dropped.
		new Thread() {
			@Override
			public final void run() {
				try {
					if (CMIDlet.instance.platformRequest(GameLogic.recommendLink)) {
						CMIDlet.instance.notifyDestroyed();
					}
				} catch (Exception ex) {}
			}
		}.start();
	}
	
	private static void drawMainMenu(final Graphics graphics) {
		fillScreen(graphics, 0);
		// Each row is {unused, x, y, width, height}; only the first row is used here.
		final int[][] array = {
				{ -1, 24, 95, 80, 20 }, { -1, 106, 98, 14, 13 }, { -1, 8, 99, 14, 13 }
		};
		graphics.drawImage(MainCanvas.backgroundImages[0], 0, 0, 0);
		graphics.setColor(16777215);
		if (MainCanvas.noRecordFlag) {
			MainCanvas.screenGraphics.setClip(0, 0, 128, 128);
			MainCanvas.screenGraphics.setColor(16777215);
			MainCanvas.screenGraphics.drawString("\u65e0\u5b58\u6863", 64, 64, 17);
			MainCanvas.noRecordFlag = false;
		}
		// Anchor 17 is top and horizontal center, so the selected item is drawn at (64, 95), the
		// top center of the first row.
		drawAnchoredText(graphics, new StringBuffer().append("<< ").append(MainCanvas.menuItems[MainCanvas.menuSel[0]]).append(" >>").toString(), array[0],
						17);
	}
	
	private static void updateHelpState() {
		// Back returns to the menu when help was opened from it (state 1), otherwise to the pause
		// menu (state 7).
		switch (pollMenuInput()) {
			case -2: {
				if (previousState == 1) {
					setGameState(1);
					break;
				}
				setGameState(7);
				break;
			}
		}
	}
	
	private static void drawHelpMenu(final Graphics graphics) {
		fillScreen(graphics, 0);
		final int[][] array = {
				{ -1, 77, 8, 46, 18 }, { -1, 4, 20, 120, 80 }, { -1, 41, 0, 46, 18 }, { -1, 84, 99, 40, 18 }, { -1, 4, 100, 40, 18 }
		};
		drawOutlinedText(graphics, MainCanvas.helpTexts[0], array[2], 0, 4258048, 17);
		drawOutlinedText(graphics, MainCanvas.buttonLabels[1], array[3], 0, 10657143, 17);
		graphics.setColor(4258048);
		final int bottom = drawWrappedText(graphics, MainCanvas.helpTexts[1], MainCanvas.scrollY, array[1], 20, 0);
		// Example: text ending at y 150 gives overflow 50 below the text box, so scrolling down
		// stops once scrollY reaches -50 or below.
		final int overflow = bottom - (array[1][2] + array[1][4]);
		// Scrolling is applied after drawing, so the moved text shows on the next frame; each held
		// frame moves it 5 pixels.
		if (isKeyDown(2)) {
			if (MainCanvas.scrollY > -overflow) {
				MainCanvas.scrollY -= 5;
			}
		} else if (isKeyDown(1) && MainCanvas.scrollY < 0) {
			MainCanvas.scrollY += 5;
		}
	}
	
	private static void refreshAboutText() {
		// Replaces the about body with GameLogic's first text when GameLogic has one.
		if (GameLogic.aboutTexts != null && GameLogic.aboutTexts.length > 0) {
			MainCanvas.aboutTexts[1] = GameLogic.aboutTexts[0];
		}
	}
	
	private static void updateAboutState() {
		switch (pollMenuInput()) {
			case -2: {
				setGameState(1);
				break;
			}
		}
	}
	
	private static void drawAboutMenu(final Graphics graphics) {
		fillScreen(graphics, 0);
		final int[][] array = {
				{ -1, 77, 8, 46, 18 }, { -1, 4, 20, 120, 80 }, { -1, 41, 0, 46, 18 }, { -1, 84, 99, 40, 18 }, { -1, 4, 100, 40, 18 }
		};
		drawOutlinedText(graphics, "\u5173\u4e8e", array[2], 0, 4258048, 17);
		drawOutlinedText(graphics, MainCanvas.buttonLabels[1], array[3], 0, 10657143, 17);
		graphics.setColor(4258048);
		// Scrolls the same way as the help text, within the same box.
		final int bottom = drawWrappedText(graphics, MainCanvas.aboutTexts[1], MainCanvas.scrollY, array[1], 20, 0);
		final int overflow = bottom - (array[1][2] + array[1][4]);
		if (isKeyDown(2)) {
			if (MainCanvas.scrollY > -overflow) {
				MainCanvas.scrollY -= 5;
			}
		} else if (isKeyDown(1) && MainCanvas.scrollY < 0) {
			MainCanvas.scrollY += 5;
		}
	}
	
	private static void resetLoadProgress() {
		MainCanvas.loadProgress = 0;
	}
	
	private static void updateLoading() {
		// Advances the loading schedule one step per frame; at 100, finishLevel switches to play.
		final int step = updateLoadStep();
		if (step >= 100) {
			finishLevel();
			// After scene 1 loads while GameLogic.purchased[0] is false, GameLogic.startLevel is
			// called as well.
			if (MainCanvas.currentScene == 1 && !GameLogic.purchased[0]) {
				GameLogic.startLevel(3, 0, true);
			}
		}
	}
	
	private static void drawLoading(final Graphics graphics) {
		fillScreen(graphics, 0);
		drawLoadingBar(graphics);
	}
	
	private static void drawLoadingBar(final Graphics graphics) {
		// The bar width scales progress to the screen width: progress 50 gives 64 pixels.
		fillPolygonRect(graphics, 0, 116, MainCanvas.loadProgress * 128 / 100, 10, -2130706433);
		graphics.setColor(16777215);
		graphics.drawString(new StringBuffer().append("<< \u8f7d\u5165\u4e2d...").append(MainCanvas.loadProgress).append(" >>").toString(), 64, 126, 33);
	}
	
	private static void onEnterGame() {
		resetKeys();
	}
	
	private static void updatePlay() {
		++MainCanvas.logoTimer;
		updateEntities();
		// The bit for code 6 opens the pause menu, state 7.
		if (isKeyPressed(4096)) {
			setGameState(7);
		}
	}
	
	public static final void renderGame(final Graphics graphics) {
		fillScreen(graphics, 0);
		renderWorld(graphics);
		drawLines();
		drawHud(graphics);
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(0);
		graphics.drawRect(4, 4, 101, 6);
		graphics.setColor(16770304);
		// The bar width is hero.stats[0] as a percentage of stats[1]: 30 of 60 gives 50 pixels
		// inside the 101-pixel frame.
		graphics.fillRect(5, 5, MainCanvas.hero.stats[0] * 100 / MainCanvas.hero.stats[1], 5);
	}
	
	public static final void renderEntities(final Graphics graphics) {
		// Build a draw list sorted by layer through drawNext.
		int head = -1;
		// Insertion sort by layer along the active list: an entity goes before the first one whose
		// layer is not lower, so equal layers end up with the later-visited one first. Example:
		// layers visited 2, 0, 1 give the draw order 0, 1, 2.
		for (int i = MainCanvas.listHead; i >= 0; i = MainCanvas.listNext[i]) {
			final int drawOrder = MainCanvas.entities[i].layer;
			// Only entities with a layer of 0 or more that pass hasFlags with this mask are drawn.
			if (drawOrder >= 0 && (MainCanvas.entities[i].hasFlags(-2147483640))) {
				int cur = head;
				int prev = -1;
				while (cur >= 0 && MainCanvas.entities[cur].layer < drawOrder) {
					prev = cur;
					cur = MainCanvas.drawNext[cur];
				}
				if (prev < 0) {
					head = i;
				} else {
					MainCanvas.drawNext[prev] = i;
				}
				MainCanvas.drawNext[i] = cur;
			}
		}
		// Lower layers are drawn first, so higher layers cover them.
		for (drawHead = head; drawHead >= 0; drawHead = MainCanvas.drawNext[drawHead]) {
			MainCanvas.entities[drawHead].draw(graphics);
		}
	}
	
	private void renderFrame(final Graphics graphics) {
		renderGame(graphics);
	}
	
	public static final void renderWorld(final Graphics graphics) {
		// The map is drawn before the entities so they appear on top of it.
		drawMap(MainCanvas.screenGraphics, MainCanvas.cameraX, MainCanvas.cameraY);
		renderEntities(graphics);
	}
	
	public static final void unloadMap() {
		unloadTiles();
	}
	
	private static void onEnterPauseMenu() {
		resetKeys();
	}
	
	private static final void updatePause() {
		// Confirm resumes play, returns to the menu after unloading everything, or opens help;
		// help's back key then returns here because previousState is 7. Back resumes play.
		switch (pollMenuAction(MainCanvas.pauseSel)) {
			case -1: {
				switch (MainCanvas.pauseSel[0]) {
					case 0: {
						setGameState(5);
						break;
					}
					case 1: {
						unloadLevel(true);
						setGameState(1);
						break;
					}
					case 2: {
						setGameState(2);
						break;
					}
				}
				break;
			}
			case -2: {
				setGameState(5);
				break;
			}
		}
	}
	
	public static final void drawWinScreen(final Graphics graphics) {
		fillScreen(graphics, 0);
		graphics.setColor(16777215);
		graphics.drawString("\u606d\u559c\u901a\u5173\uff01", 64, 64, 33);
		// The countdown runs inside the draw step; at 0 or below the level and its animations are
		// released and the menu images reloaded.
		if (--MainCanvas.winTicks <= 0) {
			unloadLevel(true);
			loadImages(0);
			setGameState(1);
		}
	}
	
	private static final void drawPauseMenu(final Graphics graphics) {
		fillScreen(graphics, 0);
		// The play frame is drawn under the menu and then covered by a filled polygon in an ARGB
		// color.
		renderGame(graphics);
		final int[][] array = {
				{ -1, 0, 6, 138, 116 }, { -1, 44, 23, 40, 20 }, { -1, 24, 45, 80, 20 }, { -1, 24, 66, 80, 20 }, { -1, 24, 88, 80, 20 }
		};
		fillPolygonRect(graphics, array[0][1], array[0][2], array[0][3], array[0][4], 1431534086);
		drawOutlinedText(graphics, "\u6682\u505c", array[1], 0, 4258048, 17);
		for (int i = 0; i < MainCanvas.pauseItems.length; ++i) {
			graphics.setColor(16777215);
			// The selected entry is drawn in the highlight color, the others in white.
			if (i == MainCanvas.pauseSel[0]) {
				graphics.setColor(4258048);
			}
			drawAnchoredText(graphics, MainCanvas.pauseItems[i], array[2 + i], 17);
		}
	}
	
	private static void onEnterPause() {
		resetKeys();
		// State 8 loads the menu images and drops the map; paint draws nothing for it.
		loadImages(0);
		unloadMap();
	}
	
	private static void onEnterContinuePrompt() {
		System.out.println("game continue");
		resetKeys();
	}
	
	private static final void updateContinuePrompt() {
		// Confirm restores the backed-up scene data and stats and then rebuilds the entities from
		// them; cancel releases the level and returns to the menu.
		if (isKeyPressed(20480)) {
			setGameState(5);
			restoreState();
			loadLevelState();
		} else if (isKeyPressed(8192)) {
			unloadLevel(true);
			System.gc();
			loadImages(0);
			setGameState(1);
		}
	}
	
	private static final void drawContinuePrompt(final Graphics graphics) {
		fillScreen(graphics, 0);
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(16777215);
		graphics.drawString("\u7ee7\u7eed\u6e38\u620f\uff1f", 64, 64, 33);
		graphics.drawString("\u786e\u5b9a", 0, 128, 36);
		graphics.drawString("\u53d6\u6d88", 128, 128, 40);
	}
	
	public static final void loadLevelState() {
		// The map and scene data must already be loaded: bounds and cell masks come from sceneData
		// and the map's pixel size.
		resetEntityPool();
		initEntityLinks();
		for (int i = 0; i < MainCanvas.sceneCount; ++i) {
			MainCanvas.entitySlots[i] = -1;
			Entity.getSceneBounds(i, Entity.boundsBuffer);
			MainCanvas.entityMasks[i] = buildCellMask(Entity.boundsBuffer);
		}
		// Clearing the HUD first means only the value set below is active when play starts.
		clearHudValues();
		// The hero is allocated for scene entry heroSceneIndex with the true flag; as the first
		// allocation after initEntityLinks it always takes slot 0.
		allocEntity(MainCanvas.heroSceneIndex, true);
		MainCanvas.hero.activate();
		// Sets HUD index 2 to 1, so drawHud runs the reverse bar transition until drawTransition
		// clears it after 11 frames.
		setHudValue(1, 2);
		MainCanvas.hero.onSceneLoaded();
		// Snaps the camera to its target instead of easing toward it.
		updateCamera(false);
		System.gc();
	}
	
	public static final void enterScene(final int scene) {
		// Stage 0 makes finishLevel rebuild the entities once loading ends.
		MainCanvas.sceneStage = 0;
		changeScene(scene);
	}
	
	public static final void finishLevel() {
		MainCanvas.newGame = false;
		switch (MainCanvas.sceneStage) {
			case 0: {
				loadLevelState();
				setGameState(5);
				break;
			}
			case 1: {
				setGameState(5);
				break;
			}
		}
		// The snapshot is taken once the new level is in place, so the continue prompt restores
		// the level as it was at its start.
		backupState();
		resetKeys();
		updateCamera(false);
	}
	
	private static void changeScene(final int sceneIndex) {
		previousScene = MainCanvas.currentScene;
		MainCanvas.currentScene = sceneIndex;
		// Entering state 4 resets loadProgress to 0, so the next frames run the whole loading
		// schedule.
		setGameState(4);
	}
	
	private static void fillScreen(final Graphics graphics, final int color) {
		graphics.setColor(color);
		graphics.setClip(0, 0, 128, 128);
		graphics.fillRect(0, 0, 128, 128);
	}
	
	public static final void exitGame() {
		MainCanvas.running = false;
		CMIDlet.instance.notifyDestroyed();
	}
	
	public static final void startPopup(final boolean screenSpace, final int boxX, final int boxY, final int stepX, final int stepY, final int boxH, final int boxW, final int fillH,
					final int fillW, final int fillColor, final int endModeA, final int endModeB, final int fillFromEnd) {
		// Only one popup can run; a second request while one is active is refused with a console
		// message.
		if (MainCanvas.popupActive) {
			System.out.println("-------------\u5df2\u7ecf\u6709\u4e00\u4e2a\u69fd\u5b58\u5728\uff01--------------");
			return;
		}
		MainCanvas.popupScreenSpace = screenSpace;
		MainCanvas.popupBoxX = boxX;
		MainCanvas.popupBoxY = boxY;
		MainCanvas.popupStepX = stepX;
		MainCanvas.popupStepY = stepY;
		MainCanvas.popupBoxH = boxH;
		MainCanvas.popupBoxW = boxW;
		MainCanvas.popupFillH = fillH;
		MainCanvas.popupFillW = fillW;
		MainCanvas.popupFillColor = fillColor;
		MainCanvas.popupActive = true;
		MainCanvas.popupEndModeA = endModeA;
		MainCanvas.popupEndModeB = endModeB;
		MainCanvas.popupFillFromEnd = fillFromEnd;
	}
	
	private static void drawPopup(final Graphics graphics) {
		if (!MainCanvas.popupActive) {
			return;
		}
		// The popup steps before it is drawn, so even its first frame shows one step of growth.
		updatePopup();
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(0);
		// With popupScreenSpace the box is in screen space; otherwise it is in map space, offset by
		// the camera.
		graphics.drawRect(MainCanvas.popupScreenSpace ? MainCanvas.popupBoxX : (MainCanvas.popupBoxX - MainCanvas.cameraX),
						MainCanvas.popupScreenSpace ? MainCanvas.popupBoxY : (MainCanvas.popupBoxY - MainCanvas.cameraY), MainCanvas.popupBoxW, MainCanvas.popupBoxH);
		graphics.setColor(MainCanvas.popupFillColor);
		int fillX;
		int fillY;
		// A popup that fills from the start grows from the top-left corner inset by one pixel; one
		// that fills from the end is anchored at the bottom-right corner.
		if (MainCanvas.popupFillFromEnd == 0) {
			fillX = MainCanvas.popupBoxX + 1;
			fillY = MainCanvas.popupBoxY + 1;
		} else {
			fillX = MainCanvas.popupBoxX + MainCanvas.popupBoxW - MainCanvas.popupFillW;
			fillY = MainCanvas.popupBoxY + MainCanvas.popupBoxH - MainCanvas.popupFillH;
		}
		graphics.fillRect(MainCanvas.popupScreenSpace ? fillX : (fillX - MainCanvas.cameraX), MainCanvas.popupScreenSpace ? fillY : (fillY - MainCanvas.cameraY), MainCanvas.popupFillW,
						MainCanvas.popupFillH);
	}
	
	private static void updatePopup() {
		// The fill grows by the steps when popupFillFromEnd is 0 and shrinks otherwise; both sizes
		// are then clamped between 0 and one less than the box size.
		if (MainCanvas.popupFillFromEnd == 0) {
			MainCanvas.popupFillH += MainCanvas.popupStepY;
			MainCanvas.popupFillW += MainCanvas.popupStepX;
		} else {
			MainCanvas.popupFillH -= MainCanvas.popupStepY;
			MainCanvas.popupFillW -= MainCanvas.popupStepX;
		}
		// popupEndModeA chooses which limit ends the popup: 3 height full, 2 height empty, 1 width
		// full, 0 width empty. Example: box width 50, step 10, fill width 0 growing; after five
		// frames it reaches 50, is clamped to 49, and with mode 1 the popup ends. drawPopup still
		// draws that last frame because it checked popupActive before the step.
		if (MainCanvas.popupFillH > MainCanvas.popupBoxH - 1) {
			MainCanvas.popupFillH = MainCanvas.popupBoxH - 1;
			if (MainCanvas.popupEndModeA == 3) {
				MainCanvas.popupActive = false;
			}
		} else if (MainCanvas.popupFillH < 0) {
			MainCanvas.popupFillH = 0;
			if (MainCanvas.popupEndModeA == 2) {
				MainCanvas.popupActive = false;
			}
		}
		if (MainCanvas.popupFillW >= MainCanvas.popupBoxW - 1) {
			MainCanvas.popupFillW = MainCanvas.popupBoxW - 1;
			if (MainCanvas.popupEndModeA == 1) {
				MainCanvas.popupActive = false;
			}
			if (MainCanvas.popupEndModeB == 1) {
				return;
			}
		} else if (MainCanvas.popupFillW <= 0) {
			MainCanvas.popupFillW = 0;
			if (MainCanvas.popupEndModeA == 0) {
				MainCanvas.popupActive = false;
			}
		}
	}
	
	@Override
	public final void paint(final Graphics graphics) {
		MainCanvas.screenGraphics = graphics;
		DirectUtils.getDirectGraphics(graphics);
		// statusValues is the HUD array itself, so drawHud reads the values set during this
		// frame's update.
		MainCanvas.statusValues = getHudValues();
		++MainCanvas.stateTicks;
		// While GameLogic.running is true, GameLogic draws the whole frame and no state below
		// updates; keyPressed then updates keys itself.
		if (GameLogic.running) {
			GameLogic.render(graphics, 128, 128);
			return;
		}
		graphics.setFont(UiFonts.font);
		// Takes exactly one queued key state per frame before any state logic runs.
		updateKeys();
		if (MainCanvas.currentState == 5) {
			++MainCanvas.playTicks;
		}
		// Each case updates first and draws only if the update left the state unchanged; after a
		// switch the new state is first drawn on the next frame, after its own update.
		switch (MainCanvas.currentState) {
			case 0: {
				updateLogo();
				if (0 == MainCanvas.currentState) {
					drawLogo(graphics);
					return;
				}
				break;
			}
			case 1: {
				updateMenuState();
				if (1 == MainCanvas.currentState) {
					drawMainMenu(graphics);
					return;
				}
				break;
			}
			case 2: {
				updateHelpState();
				if (2 == MainCanvas.currentState) {
					drawHelpMenu(graphics);
					return;
				}
				break;
			}
			case 3: {
				updateAboutState();
				if (3 == MainCanvas.currentState) {
					drawAboutMenu(graphics);
					return;
				}
				break;
			}
			case 4: {
				updateLoading();
				if (4 == MainCanvas.currentState) {
					drawLoading(graphics);
					return;
				}
				break;
			}
			case 5: {
				updatePlay();
				if (5 == MainCanvas.currentState) {
					fillScreen(graphics, 0);
					renderFrame(graphics);
					return;
				}
				break;
			}
			case 7: {
				updatePause();
				if (7 == MainCanvas.currentState) {
					drawPauseMenu(graphics);
					return;
				}
				break;
			}
			case 8: {
				// State 8 draws nothing and has no update.
				if (8 == MainCanvas.currentState) {
					return;
				}
				break;
			}
			case 9: {
				updateContinuePrompt();
				if (9 == MainCanvas.currentState) {
					drawContinuePrompt(graphics);
					break;
				}
				break;
			}
			case 10: {
				MoreGameScreen.refreshHints();
				if (10 == MainCanvas.currentState) {
					MoreGameScreen.paint(graphics);
					return;
				}
				break;
			}
			case 100: {
				// The win screen counts down and changes state inside its draw step.
				drawWinScreen(graphics);
				break;
			}
		}
	}
	
	public static final void setGameState(final int state) {
		MainCanvas.previousState = MainCanvas.currentState;
		// Only states 0 and 1 have leave actions: the logo image is dropped and the menu's
		// background is cleared.
		switch (MainCanvas.previousState) {
			case 0: {
				unloadLogo();
				break;
			}
			case 1: {
				leaveMenu();
				break;
			}
		}
		MainCanvas.nextState = state;
		// Enter actions run while currentState still holds the old state.
		switch (MainCanvas.nextState) {
			case 0: {
				loadLogo();
				loadProgress();
				// newGame was just set by loadProgress; with no record a fresh one holding 0 is
				// written.
				if (MainCanvas.newGame) {
					resetSaveState();
					saveProgress();
					break;
				}
				break;
			}
			case 1: {
				enterMenu();
				break;
			}
			case 3: {
				refreshAboutText();
				break;
			}
			case 4: {
				resetLoadProgress();
				break;
			}
			case 5: {
				onEnterGame();
				break;
			}
			case 7: {
				onEnterPauseMenu();
				break;
			}
			case 8: {
				onEnterPause();
				break;
			}
			case 9: {
				onEnterContinuePrompt();
				break;
			}
			case 10: {
				MoreGameScreen.parseEntries();
				break;
			}
		}
		MainCanvas.currentState = state;
		// The frame counters and help scroll start at 0 in every new state, so timed steps and
		// scrolling start over.
		MainCanvas.logoTimer = 0;
		MainCanvas.stateTicks = 0;
		MainCanvas.scrollY = 0;
	}
	
	@Override
	public final void run() {
		while (MainCanvas.running) {
			this.repaint();
			// serviceRepaints waits until paint is done, so with the 40 ms sleep the loop runs at
			// most 25 frames per second.
			this.serviceRepaints();
			try {
				Thread.sleep(40L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	final public static void updateEntities() {
		// Entries are checked against the camera's cells first and only then against its exact
		// rectangle.
		final long mask = buildCellMask(MainCanvas.cameraBounds);
		for (int i = MainCanvas.sceneCount - 1; i >= 0; --i) {
			// sceneOffsets are short indexes into sceneData; word 2 of each entry holds its
			// flags. Bit 0x4 keeps the entry spawned wherever the camera is.
			final int entryFlags = MainCanvas.sceneData[2 + MainCanvas.sceneOffsets[i]];
			final boolean forceVisible = (entryFlags & 0x4) == 0x4;
			// An entry is in view when flag 0x4 is set, or when its cell mask shares a bit with
			// the camera's and its bounds overlap the camera rectangle.
			final boolean inView = forceVisible || ((MainCanvas.entityMasks[i] & mask) != 0x0L && rectsOverlap(MainCanvas.cameraBounds, Entity.getSceneBounds(i, Entity.boundsBuffer)));
			final short slot = MainCanvas.entitySlots[i];
			if (inView) {
				if (slot < 0) {
					// When the pool is full or spawn refuses, nothing is recorded and the entry is
					// tried again next frame.
					final Entity entity = allocEntity(i, false);
					if (entity != null) {
						try {
							entity.activate();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				// An entry that leaves the view gives its slot back to the free list.
				if (slot >= 0) {
					freeEntity(slot);
				}
				// When an out-of-view entry has both bits 0x10 and 0x2, bit 0x2 is cleared in its
				// sceneData word.
				if ((entryFlags & 0x12) == 0x12) {
					Entity.setSceneData(i, 2, entryFlags & 0xFFFFFFFD);
				}
			}
		}
		int slotIndex = MainCanvas.listHead;
		while (slotIndex >= 0) {
			// The next slot is saved before update runs, because update or postUpdate may free
			// this slot and relink listNext.
			MainCanvas.drawHead = MainCanvas.listNext[slotIndex];
			final Entity entity = MainCanvas.entities[slotIndex];
			entity.update();
			entity.postUpdate();
			slotIndex = MainCanvas.drawHead;
		}
		// The camera eases toward its target once every entity has updated.
		updateCamera(true);
	}
	
	public static final Entity allocEntity(final int slotIndex, final boolean flag) {
		short slot;
		// The free head is the slot used; with an empty free list the result is null and nothing
		// changes.
		if ((slot = (short) MainCanvas.freeHead) < 0) {
			return null;
		}
		// spawn decides whether the slot takes the entry; only on success is the slot moved from
		// the free list to the front of the active list.
		if (MainCanvas.entities[slot].spawn(slot, slotIndex, flag)) {
			// A negative entry index allocates without tying the slot to a scene entry.
			if (slotIndex >= 0) {
				MainCanvas.entitySlots[slotIndex] = slot;
			}
			MainCanvas.freeHead = MainCanvas.listNext[slot];
			if (MainCanvas.freeHead >= 0) {
				MainCanvas.listPrev[MainCanvas.freeHead] = -1;
			}
			MainCanvas.listNext[slot] = MainCanvas.listHead;
			if (MainCanvas.listHead >= 0) {
				MainCanvas.listPrev[MainCanvas.listHead] = slot;
			}
			MainCanvas.listHead = slot;
			return MainCanvas.entities[slot];
		}
		return null;
	}
	
	public static final Entity freeEntity(final int slotIndex) {
		// The owning entry is read before release is called; when release returns false the lists
		// stay unchanged and null is returned.
		final int owner = MainCanvas.entities[slotIndex].sceneIndex;
		if (MainCanvas.entities[slotIndex].release()) {
			if (owner >= 0) {
				MainCanvas.entitySlots[owner] = -1;
			}
			// Unlinks the slot from the active list, moving listHead when it was first, then
			// pushes it onto the front of the free list.
			if (MainCanvas.listPrev[slotIndex] >= 0) {
				MainCanvas.listNext[MainCanvas.listPrev[slotIndex]] = MainCanvas.listNext[slotIndex];
			} else {
				MainCanvas.listHead = MainCanvas.listNext[slotIndex];
			}
			if (MainCanvas.listNext[slotIndex] >= 0) {
				MainCanvas.listPrev[MainCanvas.listNext[slotIndex]] = MainCanvas.listPrev[slotIndex];
			}
			MainCanvas.listPrev[slotIndex] = -1;
			MainCanvas.listNext[slotIndex] = MainCanvas.freeHead;
			if (MainCanvas.freeHead >= 0) {
				MainCanvas.listPrev[MainCanvas.freeHead] = slotIndex;
			}
			MainCanvas.freeHead = slotIndex;
			return MainCanvas.entities[slotIndex];
		}
		return null;
	}
	
	// All 80 slots start in the free list; the active list is empty.
	private static void initEntityLinks() {
		// Every pool entry must already hold an Entity, since each gets slotId -1 here.
		for (int i = 0; i < 80; ++i) {
			MainCanvas.listNext[i] = i + 1;
			MainCanvas.listPrev[i] = i - 1;
			MainCanvas.entities[i].slotId = -1;
		}
		MainCanvas.listPrev[0] = -1;
		MainCanvas.listNext[79] = -1;
		MainCanvas.listHead = -1;
		MainCanvas.freeHead = 0;
	}
	
	/** Sets one bit per 256-pixel map cell covered by the rectangle {left, top, right, bottom}. */
	public static final long buildCellMask(final short[] bounds) {
		long mask = 0L;
		// Shifting by 8 gives 256-pixel cells; maxCellX and maxCellY are the last cell indexes,
		// and the bounds are clamped into 0 to those values.
		final int maxCellX = MainCanvas.mapPixelWidth - 1 >> 8;
		final int maxCellY = MainCanvas.mapPixelHeight - 1 >> 8;
		int right;
		if ((right = bounds[2] >> 8) > maxCellX) {
			right = maxCellX;
		}
		int bottom;
		if ((bottom = bounds[3] >> 8) > maxCellY) {
			bottom = maxCellY;
		}
		int top;
		if ((top = bounds[1] >> 8) < 0) {
			top = 0;
		}
		int left;
		if ((left = bounds[0] >> 8) < 0) {
			left = 0;
		}
		final int rowWidth = maxCellX + 1;
		// The bit index is row * rowWidth + column. Example: a map 1024 pixels wide gives maxCellX
		// 3 and rowWidth 4; bounds {300, 0, 600, 100} cover columns 1..2 of row 0, so the mask is
		// 0b110 = 6. Java takes long shift counts modulo 64, so index 64 and up lands on low bits
		// again.
		long rowBits = 1L << top * rowWidth;
		for (; top <= bottom; ++top) {
			for (int x = left; x <= right; ++x) {
				mask |= (rowBits << x);
			}
			rowBits <<= rowWidth;
		}
		return mask;
	}
	
	public static final void updateCamera(final boolean smooth) {
		int x;
		// The camera's top-left is the target minus half the view, clamped to 0 and to
		// mapPixelWidth - 129. Example: map width 512 and target x 500 give 436, which is clamped
		// to 383.
		if ((x = MainCanvas.cameraTargetX - 64) < 0) {
			x = 0;
		}
		if (x >= MainCanvas.mapPixelWidth - 128) {
			x = MainCanvas.mapPixelWidth - 128 - 1;
		}
		int y;
		if ((y = MainCanvas.cameraTargetY - 64) < 0) {
			y = 0;
		}
		if (y >= MainCanvas.mapPixelHeight - 128) {
			y = MainCanvas.mapPixelHeight - 128 - 1;
		}
		// Scene flags 1 or 2 let the camera ease; otherwise it always snaps.
		if (hasFlag((byte) 1) || hasFlag((byte) 2)) {
			if (smooth) {
				// Limit the step to 30 pixels along the major axis, then move half of it.
				int dx = x - MainCanvas.cameraX;
				int dy = y - MainCanvas.cameraY;
				final int adx = (dx >= 0) ? dx : (-dx);
				final int ady = (dy >= 0) ? dy : (-dy);
				if (adx > ady) {
					if (adx > 30) {
						// Example: dx 100 and dy 20 give slope 20 * 256 / 100 = 51, so dx becomes
						// 30 and dy 30 * 51 >> 8 = 5, and the camera moves 15 and 2 pixels. With
						// equal distances on both axes there is no limit.
						final int slope = (dy << 8) / dx;
						final int sign = (dx > 0) ? 1 : (-1);
						dx = sign * 30;
						dy = dx * slope >> 8;
					}
				} else if (adx < ady) {
					if (ady > 30) {
						final int slope = (dx << 8) / dy;
						final int sign = (dy > 0) ? 1 : (-1);
						dy = sign * 30;
						dx = dy * slope >> 8;
					}
				}
				MainCanvas.cameraX += dx / 2;
				MainCanvas.cameraY += dy / 2;
			} else {
				MainCanvas.cameraX = x;
				MainCanvas.cameraY = y;
				// A snap also resets the target to the clamped view center, so a later smooth move
				// starts from there.
				MainCanvas.cameraTargetX = x + 64;
				MainCanvas.cameraTargetY = y + 64;
			}
		} else {
			MainCanvas.cameraX = x;
			MainCanvas.cameraY = y;
			// The target is pulled back one pixel on the y axis when scrollDir is 1, otherwise on
			// the x axis.
			if (MainCanvas.scrollDir == 1) {
				MainCanvas.cameraTargetX = x + 64;
				MainCanvas.cameraTargetY = y + 64 - 1;
			} else {
				MainCanvas.cameraTargetX = x + 64 - 1;
				MainCanvas.cameraTargetY = y + 64;
			}
		}
		// The bounds are stored as shorts for buildCellMask and rectsOverlap.
		MainCanvas.cameraBounds[0] = (short) MainCanvas.cameraX;
		MainCanvas.cameraBounds[1] = (short) MainCanvas.cameraY;
		MainCanvas.cameraBounds[2] = (short) (MainCanvas.cameraX + 128);
		MainCanvas.cameraBounds[3] = (short) (MainCanvas.cameraY + 128);
	}
	
	public static final void setCameraTarget(final int x, final int y) {
		MainCanvas.cameraTargetX = x;
		MainCanvas.cameraTargetY = y;
	}
	
	// Loads one resource group at fixed progress points and counts up in between.
	private static int updateLoadStep() {
		// Resources load at fixed points: the old level is released at 0, the map loads at 14,
		// animations at 59 and scene data at 89, and progress counts up one per frame in between.
		// Example: loading runs for 100 frames, 4 seconds at 25 frames per second.
		if (MainCanvas.loadProgress < 1) {
			unloadLevel(true);
			MainCanvas.loadProgress = 1;
		} else if (MainCanvas.loadProgress < 14) {
			++MainCanvas.loadProgress;
		} else if (MainCanvas.loadProgress < 15) {
			loadMap(MainCanvas.currentScene);
			MainCanvas.loadProgress = 15;
		} else if (MainCanvas.loadProgress < 59) {
			++MainCanvas.loadProgress;
		} else if (MainCanvas.loadProgress < 60) {
			loadAnimations(MainCanvas.currentScene, MainCanvas.previousScene);
			MainCanvas.loadProgress = 60;
		} else if (MainCanvas.loadProgress < 89) {
			++MainCanvas.loadProgress;
		} else if (MainCanvas.loadProgress < 90) {
			loadScene(MainCanvas.currentScene);
			MainCanvas.loadProgress = 90;
		} else if (MainCanvas.loadProgress < 100) {
			++MainCanvas.loadProgress;
		}
		return MainCanvas.loadProgress;
	}
	
	public static final void unloadLevel(final boolean all) {
		// Scene data, entity slot arrays and tiles are always released; all animations go only
		// when all is true.
		MainCanvas.sceneData = null;
		MainCanvas.sceneOffsets = null;
		MainCanvas.entitySlots = null;
		MainCanvas.entityMasks = null;
		unloadTiles();
		if (all) {
			for (int i = 0; i < MainCanvas.animCount; ++i) {
				if (MainCanvas.animations[i] != null) {
					MainCanvas.animations[i].release();
					MainCanvas.animations[i] = null;
				}
			}
		} else if (MainCanvas.animationMasks != null) {
			unloadAnimations(MainCanvas.currentScene, MainCanvas.previousScene);
		}
		System.gc();
	}
	
	public static final void loadConfig() {
		final InputStream input = "".getClass().getResourceAsStream("/bin/config.bin");
		try {
			final DataInputStream dis = new DataInputStream(input);
			// config.bin layout: byte map count, count+1 int offsets, byte animation count, two
			// longs per map, byte type count, then three bytes per type. readByte is signed, so
			// counts above 127 come out negative.
			MainCanvas.mapCount = dis.readByte();
			MainCanvas.mapOffsets = new int[MainCanvas.mapCount + 1];
			for (int i = 0; i < MainCanvas.mapOffsets.length; ++i) {
				MainCanvas.mapOffsets[i] = dis.readInt();
			}
			MainCanvas.animCount = dis.readByte();
			// The animations array is created only on the first call, so later calls keep the sets
			// already loaded.
			if (MainCanvas.animations == null) {
				MainCanvas.animations = new AnimationSet[MainCanvas.animCount];
			}
			MainCanvas.animationMasks = new long[MainCanvas.mapCount << 1];
			for (int i = 0; i < MainCanvas.animationMasks.length; ++i) {
				MainCanvas.animationMasks[i] = dis.readLong();
			}
			MainCanvas.typeCount = dis.readByte();
			MainCanvas.typeKinds = new byte[MainCanvas.typeCount];
			MainCanvas.typeAnimations = new byte[MainCanvas.typeCount];
			MainCanvas.typeAttributes = new byte[MainCanvas.typeCount];
			for (int i = 0; i < MainCanvas.typeCount; ++i) {
				MainCanvas.typeKinds[i] = dis.readByte();
				MainCanvas.typeAnimations[i] = dis.readByte();
				MainCanvas.typeAttributes[i] = dis.readByte();
			}
			dis.close();
		} catch (Exception e) {
			System.out.println("/bin/config.binis  failing Load");
			e.printStackTrace();
		}
	}
	
	private static void loadScene(final int sceneIndex) {
		final InputStream input = "".getClass().getResourceAsStream("/bin/scenes.bin");
		try {
			final DataInputStream dis = new DataInputStream(input);
			// The header skips a short, reads the scene flags, and skips another short before the
			// entry count.
			dis.skip(MainCanvas.mapOffsets[sceneIndex]);
			dis.readShort();
			MainCanvas.sceneFlags = dis.readInt();
			dis.readShort();
			MainCanvas.sceneCount = dis.readShort();
			MainCanvas.entitySlots = new short[MainCanvas.sceneCount];
			final int[] offsets = new int[MainCanvas.sceneCount + 1];
			MainCanvas.sceneOffsets = new short[MainCanvas.sceneCount + 1];
			MainCanvas.entityMasks = new long[MainCanvas.sceneCount];
			// The offsets are byte positions within the entry data; halving turns them into short
			// indexes. Example: offsets {0, 12, 30} give sceneOffsets {0, 6, 15} and a sceneData
			// of 15 shorts.
			for (int i = 0; i < offsets.length; ++i) {
				offsets[i] = dis.readInt();
				MainCanvas.sceneOffsets[i] = (short) (offsets[i] >> 1);
			}
			MainCanvas.sceneData = new short[offsets[MainCanvas.sceneCount] >> 1];
			for (int i = 0; i < MainCanvas.sceneData.length; ++i) {
				MainCanvas.sceneData[i] = dis.readShort();
			}
			dis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static final void loadAnimations(final int fromScene, final int toScene) {
		// Every animation the scene marks is loaded unless already present. Each map has two
		// longs: the first covers indices 0..63, the second 64 and up.
		final long andHi = MainCanvas.animationMasks[fromScene << 1];
		final long andLo = MainCanvas.animationMasks[(fromScene << 1) + 1];
		// A map with both masks zero needs no animations and the file is not opened.
		if (andHi == 0L && andLo == 0L) {
			return;
		}
		final InputStream input = "".getClass().getResourceAsStream("/bin/animation.bin");
		try {
			final DataInputStream dis = new DataInputStream(input);
			// The file's own table gives a byte offset for each set, so sets that are not loaded
			// are skipped by their byte length and the stream stays aligned.
			final short animCount = dis.readShort();
			final int[] offsets = new int[animCount + 1];
			for (int i = 0; i < offsets.length; ++i) {
				offsets[i] = dis.readInt();
			}
			for (int i = 0; i < MainCanvas.animCount; ++i) {
				// Bit (63 - i) of the high word, or of the low word from index 64 on.
				if ((((i < 64) ? andHi : andLo) & 1L << 63 - ((i < 64) ? i : (i - 64))) != 0L) {
					// Sets already in memory are kept, so loading stays the same when scenes share
					// animations.
					if (MainCanvas.animations[i] == null) {
						MainCanvas.animations[i] = new AnimationSet();
						MainCanvas.animations[i] = AnimationSet.load(dis);
						System.out.println(new StringBuffer().append("DEBUG >>\u3000\tread animation[").append(i).append("].").toString());
						continue;
					}
				}
				dis.skip(offsets[i + 1] - offsets[i]);
			}
			dis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static final void unloadAnimations(final int fromScene, final int toScene) {
		// The sets released are those in the toScene masks but not in the fromScene masks. Called
		// with (currentScene, previousScene), it drops what the previous scene used and the
		// current one does not. Example: previous bits {1, 2} and current {2, 3} give diff {1, 3},
		// and masking with previous leaves {1}. A toScene of -1 releases nothing.
		final long diffHi = (((toScene == -1) ? 0L : MainCanvas.animationMasks[toScene << 1]) ^ MainCanvas.animationMasks[fromScene << 1]);
		final long diffLo = (((toScene == -1) ? 0L : MainCanvas.animationMasks[(toScene << 1) + 1]) ^ MainCanvas.animationMasks[(fromScene << 1) + 1]);
		final long unloadHi = diffHi & ((toScene == -1) ? 0L : MainCanvas.animationMasks[toScene << 1]);
		final long unloadLo = diffLo & ((toScene == -1) ? 0L : MainCanvas.animationMasks[(toScene << 1) + 1]);
		for (int i = 0; i < MainCanvas.animCount; ++i) {
			if ((((i < 64) ? unloadHi : unloadLo) & 1L << 63 - ((i < 64) ? i : (i - 64))) != 0L) {
				// Each selected set must still be loaded here, since release is called on it
				// directly.
				MainCanvas.animations[i].release();
				MainCanvas.animations[i] = null;
				System.out.println(new StringBuffer().append("DEBUG >>\u3000\tread animation[").append(i).append("].").toString());
			}
		}
	}
	
	public static final void backupState() {
		// With mapMode 1, slots 0 to 17 take hero stats; slots 18 to 24 always take
		// progressStats[0] to [6].
		for (int i = 0; i < MainCanvas.stateBackup.length; ++i) {
			if (i < 18) {
				if (MainCanvas.mapMode == 1) {
					MainCanvas.stateBackup[i] = MainCanvas.hero.stats[i];
				}
			} else {
				MainCanvas.stateBackup[i] = MainCanvas.progressStats[i - 18];
			}
		}
		// Each active entity clears a flag and writes its masked flags with setData before
		// sceneData is copied below.
		for (int slotIndex = MainCanvas.listHead; slotIndex >= 0; slotIndex = MainCanvas.listNext[slotIndex]) {
			MainCanvas.entities[slotIndex].clearFlag(-2147483646);
			MainCanvas.entities[slotIndex].setData(2, MainCanvas.entities[slotIndex].flags & 0x300000FF);
		}
		// sceneData must fit in sceneDataBackup (4000 shorts), or arraycopy throws.
		System.arraycopy(MainCanvas.sceneData, 0, MainCanvas.sceneDataBackup, 0, MainCanvas.sceneData.length);
	}
	
	public static final void restoreState() {
		// Empties the active list; the caller rebuilds the entities with loadLevelState afterward.
		initEntityLinks();
		// Copies sceneData.length shorts back, so the level's scene data must still be loaded with
		// the same size.
		System.arraycopy(MainCanvas.sceneDataBackup, 0, MainCanvas.sceneData, 0, MainCanvas.sceneData.length);
		for (int i = 0; i < MainCanvas.stateBackup.length; ++i) {
			if (i < 18) {
				if (MainCanvas.mapMode == 1) {
					MainCanvas.hero.stats[i] = MainCanvas.stateBackup[i];
				}
			} else {
				MainCanvas.progressStats[i - 18] = MainCanvas.stateBackup[i];
			}
		}
	}
	
	public final void hideNotify() {
		// Hiding during the menu only sets a flag; hiding during play opens the pause menu.
		if (MainCanvas.currentState == 1) {
			this.pausedByHide = true;
			return;
		}
		if (MainCanvas.currentState == 5) {
			this.resumeNeeded = true;
			setGameState(7);
		}
	}
	
	public final void showNotify() {
		// Both flags are only cleared here; the game stays in whatever state hideNotify chose.
		if (this.pausedByHide) {
			this.pausedByHide = false;
			return;
		}
		if (this.resumeNeeded) {
			this.resumeNeeded = false;
		}
	}
	
	public final void keyPressed(final int keyCode) {
		final int key = mapKeyCode(keyCode);
		// The full held mask is queued, not the single key, so each queued state is a complete
		// snapshot; when the queue is full that state is dropped.
		MainCanvas.keysHeld |= key;
		queueKey(MainCanvas.keysHeld);
		// paint skips updateKeys in GameLogic mode, so keys are updated here and GameLogic gets
		// the mapped key right away.
		if (GameLogic.running) {
			updateKeys();
			GameLogic.update(key);
		}
	}
	
	public final void keyReleased(final int keyCode) {
		MainCanvas.keysHeld &= ~mapKeyCode(keyCode);
		queueKey(MainCanvas.keysHeld);
	}
	
	// Each queued line takes five ints: color, x1, y1, x2, y2 in map coordinates.
	public static final void drawLines() {
		while (MainCanvas.lineCount > 0) {
			// Lines are drawn newest first and the queue is empty after each frame; coordinates
			// are moved into screen space by the camera.
			--MainCanvas.lineCount;
			MainCanvas.screenGraphics.setClip(0, 0, 128, 128);
			MainCanvas.screenGraphics.setColor(MainCanvas.lineBuffer[MainCanvas.lineCount * 5]);
			MainCanvas.screenGraphics.drawLine(MainCanvas.lineBuffer[MainCanvas.lineCount * 5 + 1] - MainCanvas.cameraX,
							MainCanvas.lineBuffer[MainCanvas.lineCount * 5 + 2] - MainCanvas.cameraY, MainCanvas.lineBuffer[MainCanvas.lineCount * 5 + 3] - MainCanvas.cameraX,
							MainCanvas.lineBuffer[MainCanvas.lineCount * 5 + 4] - MainCanvas.cameraY);
		}
	}
	
	private static boolean drawTransition(final boolean reverse) {
		// For the first 11 frames of a state, six black bars at x = 0, 20, ..., 100 are drawn and
		// keys are cleared. Forward width grows as 2 * stateTicks, reaching 20 and covering the
		// screen at tick 10; reverse starts at 22 and shrinks.
		if (MainCanvas.stateTicks >= 0 && MainCanvas.stateTicks < 11) {
			resetKeys();
			MainCanvas.screenGraphics.setClip(0, 0, 128, 128);
			MainCanvas.screenGraphics.clipRect(0, 0, 128, 128);
			MainCanvas.screenGraphics.setColor(0);
			final int width = reverse ? (11 - MainCanvas.stateTicks) : MainCanvas.stateTicks;
			for (int i = 0; i < 6; ++i) {
				MainCanvas.screenGraphics.fillRect(i * 20, 0, width * 2, 128);
			}
			return true;
		}
		// After the transition, HUD indexes 3 and 2 are set to 0 so drawHud stops calling it.
		setHudValue(0, 3);
		setHudValue(0, 2);
		return false;
	}
	
	public static final void drawSidePanels() {
		// Direction 1 counts down from the 8 setHudValue sets, stopping at 0; direction -1 counts
		// up by 2, with the value used clamped to 8; any other direction holds 0.
		if (MainCanvas.menuAnimDir == 1) {
			--MainCanvas.menuAnim;
			if (MainCanvas.menuAnim < 0) {
				MainCanvas.menuAnim = 0;
				MainCanvas.menuAnimDir = 0;
			}
		} else if (MainCanvas.menuAnimDir == -1) {
			MainCanvas.menuAnim += 2;
		} else {
			MainCanvas.menuAnim = 0;
		}
		final int anim = (MainCanvas.menuAnim > 8) ? 8 : MainCanvas.menuAnim;
		// At 0 the panels are 25 and 12 pixels tall; at 8 they are 65 and 65, which together cover
		// the whole 128-pixel screen.
		final int topH = 25 + anim * 40 / 8;
		final int bottomH = 12 + anim * 53 / 8;
		MainCanvas.screenGraphics.setClip(0, 0, 128, 128);
		MainCanvas.screenGraphics.setColor(0);
		MainCanvas.screenGraphics.fillRect(0, 0, 128, topH);
		MainCanvas.screenGraphics.fillRect(0, 128 - bottomH, 128, bottomH);
		// The two-color edge lines are drawn only while the panels are not fully closed.
		if (anim != 8) {
			MainCanvas.screenGraphics.setColor(4276545);
			MainCanvas.screenGraphics.drawLine(0, topH, 128, topH);
			MainCanvas.screenGraphics.drawLine(0, 128 - bottomH - 1, 128, 128 - bottomH - 1);
			MainCanvas.screenGraphics.setColor(6974058);
			MainCanvas.screenGraphics.drawLine(0, topH + 1, 128, topH + 1);
			MainCanvas.screenGraphics.drawLine(0, 128 - bottomH - 2, 128, 128 - bottomH - 2);
		}
	}
	
	public static final void drawHud(final Graphics graphics) {
		// HUD index 2 runs the reverse transition and index 3 the forward one; indexes 8 and 9 run
		// the panels.
		if (MainCanvas.statusValues[2] > 0) {
			drawTransition(true);
		}
		if (MainCanvas.statusValues[3] > 0) {
			drawTransition(false);
		}
		if (MainCanvas.statusValues[8] > 0 || MainCanvas.statusValues[9] > 0) {
			drawSidePanels();
		}
		drawPopup(graphics);
	}
	
	public static final void setHudValue(final int value, final int index) {
		// Indexes outside 0 to 18 are ignored; the argument order is value first, then index.
		if (index < 0 || index >= 19) {
			return;
		}
		// Only positive values start a side effect: index 8 starts the panels counting down from
		// 8, index 9 starts them counting up, and index 0 calls addCooldown.
		if (value > 0) {
			if (index == 8) {
				MainCanvas.menuAnimDir = 1;
				MainCanvas.menuAnim = 8;
			} else if (index == 9) {
				MainCanvas.menuAnimDir = -1;
			} else if (index == 0) {
				addCooldown();
			}
		}
		MainCanvas.hudCounters[index] = value;
	}
	
	public static final int[] getHudValues() {
		return MainCanvas.hudCounters;
	}
	
	public static final void clearHudValues() {
		for (int i = 0; i < MainCanvas.hudCounters.length; ++i) {
			MainCanvas.hudCounters[i] = 0;
		}
	}
	
	public static final void addCooldown() {
		// Each counter is started only when it is zero, so repeated calls do not extend a running
		// one; starting cooldownA also adds one to progressStats[4], and it is 150 at level 1 or
		// above, otherwise 100.
		if (MainCanvas.cooldownA == 0) {
			++MainCanvas.progressStats[4];
			MainCanvas.cooldownA = ((MainCanvas.level >= 1) ? 150 : 100);
		}
		if (MainCanvas.cooldownB == 0) {
			MainCanvas.cooldownB = 20;
		}
	}
	
	/** Writes saveValue to the record store when write is true, otherwise reads it back. */
	public static final void accessRecordStore(final boolean write) {
		RecordStore store = null;
		int recordId = 0;
		if (!write) {
			// Reading starts from 0, so a missing record or a failure leaves saveValue at 0.
			MainCanvas.saveValue = 0;
		}
		try {
			RecordEnumeration enumeration = null;
			store = RecordStore.openRecordStore("dh_r", true);
			enumeration = store.enumerateRecords(null, null, false);
			// newGame reflects whether a record existed before this call wrote anything.
			if (enumeration.hasNextElement()) {
				MainCanvas.newGame = false;
			} else {
				MainCanvas.newGame = true;
			}
			if (write) {
				final byte[] recordData = new byte[1];
				// Only the low byte is stored and it is read back signed: 200 comes back as -56.
				recordData[0] = (byte) MainCanvas.saveValue;
				if (enumeration.hasNextElement()) {
					// A write replaces the first enumerated record or adds one when the store is
					// empty.
					store.setRecord(enumeration.nextRecordId(), recordData, 0, 1);
				} else {
					store.addRecord(recordData, 0, 1);
				}
			} else if (enumeration.hasNextElement()) {
				final byte[] record = store.getRecord(enumeration.nextRecordId());
				MainCanvas.saveValue = record[0];
			}
			enumeration.destroy();
		} catch (Exception ex) {}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex2) {}
	}
	
	public static final void resetSaveState() {
		MainCanvas.saveValue = 0;
		MainCanvas.currentScene = 0;
	}
	
	public static final void saveProgress() {
		accessRecordStore(true);
	}
	
	public static final void loadProgress() {
		accessRecordStore(false);
	}
	
	public static final void offsetRect(final short[] rect, final int dx, final int dy) {
		rect[0] += dx;
		rect[2] += dx;
		rect[1] += dy;
		rect[3] += dy;
	}
	
	public static final boolean rectsOverlap(final short[] rect, final short[] other) {
		// Rectangles with equal left and right never overlap, and touching edges do not count: {0,
		// 0, 10, 10} and {10, 0, 20, 10} give 10 > 10, which is false.
		return rect[0] != rect[2] && other[0] != other[2] && rect[0] < other[2] && rect[2] > other[0] && rect[1] < other[3] && rect[3] > other[1];
	}
	
	public static final int approxDistance(final int dx, final int dy) {
		final int ax = (dx >= 0) ? dx : (-dx);
		final int ay = (dy >= 0) ? dy : (-dy);
		final int min = (ax > ay) ? ay : ax;
		// Subtracts 1/2 + 1/4 - 1/8 of the shorter side from the sum of both. Example: dx 30 and
		// dy 40 give 70 - 15 - 7 + 3 = 51, against an exact 50.
		return ax + ay - (min >> 1) - (min >> 2) + (min >> 3);
	}
	
	public static final Image loadImage(final String name, final boolean fromJar) {
		Image image = null;
		try {
			// Loads /bin/<name>.png and returns null if it cannot be created.
			image = Image.createImage(new StringBuffer().append("/bin/").append(name).append(".png").toString());
		} catch (Exception ex) {}
		return image;
	}
	
	public static final int randomRange(final int min, final int max) {
		// Both ends are included: min 3 and max 5 take the remainder modulo 3 and add 3.
		return Math.abs(MainCanvas.rng.nextInt()) % (max - min + 1) + min;
	}
	
	public static final void fillPolygonRect(final Graphics graphics, final int x, final int y, final int w, final int h, final int color) {
		final int[] xs = { x, x + w, x + w, x };
		final int[] ys = new int[] { y, y, y + h, y + h };
		// Drawn through DirectGraphics.fillPolygon, whose color argument is ARGB, so the alpha
		// byte takes effect.
		DirectUtils.getDirectGraphics(graphics).fillPolygon(xs, 0, ys, 0, 4, color);
	}
	
	public static final void loadImages(final int imageSet) {
		try {
			// Images are always cleared first; set 0 loads the menu background and any other value
			// leaves none loaded.
			clearImages();
			if (imageSet == 0) {
				MainCanvas.backgroundImages[0] = Image.createImage("/bin/fenmian.png");
			}
		} catch (Exception e) {
			System.out.println("loadImages():ERROR!");
		}
	}
	
	private static final void clearImages() {
		for (int i = 0; i < MainCanvas.backgroundImages.length; ++i) {
			MainCanvas.backgroundImages[i] = null;
		}
	}
	
	// r is {unused, x, y, width, height}; align is a Graphics anchor combination.
	private static int[] getAnchorPoint(final int[] r, final int align) {
		// Returns the point on the rectangle that matches the anchor, so drawString with the same
		// anchor lands inside it. Example: anchor 17 on {-1, 24, 95, 80, 20} gives (64, 95).
		// Anchor 65 uses the vertical center plus UiFonts.centerOffset; an unlisted anchor gives
		// (0, 0).
		final int[] point = new int[2];
		switch (align) {
			case 3: {
				point[0] = r[1] + (r[3] >> 1);
				point[1] = r[2] + (r[4] >> 1);
				break;
			}
			case 6: {
				point[0] = r[1];
				point[1] = r[2] + (r[4] >> 1);
				break;
			}
			case 10: {
				point[0] = r[1] + r[3];
				point[1] = r[2] + (r[4] >> 1);
				break;
			}
			case 17: {
				point[0] = r[1] + (r[3] >> 1);
				point[1] = r[2];
				break;
			}
			case 20: {
				point[0] = r[1];
				point[1] = r[2];
				break;
			}
			case 24: {
				point[0] = r[1] + r[3];
				point[1] = r[2];
				break;
			}
			case 33: {
				point[0] = r[1] + (r[3] >> 1);
				point[1] = r[2] + r[4];
				break;
			}
			case 36: {
				point[0] = r[1];
				point[1] = r[2] + r[4];
				break;
			}
			case 40: {
				point[0] = r[1] + r[3];
				point[1] = r[2] + r[4];
				break;
			}
			case 65: {
				point[0] = r[1] + (r[3] >> 1);
				point[1] = r[2] + (r[4] >> 1) + UiFonts.centerOffset;
				break;
			}
		}
		return point;
	}
	
	public static final void drawAnchoredText(final Graphics graphics, final String text, final int[] r, final int align) {
		if (text != null) {
			final int[] point = getAnchorPoint(r, align);
			graphics.drawString(text, point[0], point[1], align);
		}
	}
	
	public static final void drawOutlinedText(final Graphics graphics, final String text, final int[] r, final int outlineColor, final int textColor, final int align) {
		final int[] point = getAnchorPoint(r, align);
		graphics.setColor(outlineColor);
		// Four copies moved by one pixel in the outline color form the outline, and the text is
		// drawn over them last.
		graphics.drawString(text, point[0] - 1, point[1], align);
		graphics.drawString(text, point[0] + 1, point[1], align);
		graphics.drawString(text, point[0], point[1] - 1, align);
		graphics.drawString(text, point[0], point[1] + 1, align);
		graphics.setColor(textColor);
		graphics.drawString(text, point[0], point[1], align);
	}
	
	/** Draws text wrapped to r's width, breaking also at '|' and '&'; returns the y below the last line. */
	public static final int drawWrappedText(final Graphics graphics, final String text, final int yOffset, final int[] r, final int align, final int outlined) {
		int lineStart = 0;
		String line = null;
		int lineWidth = 0;
		int x = r[1];
		int y = r[2];
		final int maxWidth = r[3];
		int bottom = 0;
		for (int i = 0; i < text.length(); ++i) {
			// The width includes the current character, so on overflow i steps back and that
			// character starts the next line. Example: width 120 with 12-pixel characters puts 10
			// on a line; the 11th reaches 132.
			lineWidth += graphics.getFont().charWidth(text.charAt(i));
			// The '|' and '&' characters end a line and are not drawn.
			if (text.charAt(i) == '|' || text.charAt(i) == '&') {
				line = text.substring(lineStart, i);
				lineStart = i + 1;
				lineWidth = 0;
			} else if (lineWidth > maxWidth) {
				--i;
				line = text.substring(lineStart, i + 1);
				lineWidth = 0;
				lineStart = i + 1;
			} else if (i == text.length() - 1) {
				line = text.substring(lineStart, i + 1);
				lineWidth = 0;
			}
			if (line != null) {
				// Each line is clipped to the box, so scrolled lines outside it are hidden; only
				// anchors 17 and 20 draw, but every line advances y.
				graphics.setClip(r[1], r[2], r[3], r[4]);
				switch (align) {
					case 17: {
						x = r[1] + r[3] / 2;
						if (outlined == 0) {
							graphics.drawString(line, x, y + yOffset, align);
						} else {
							drawOutlinedText(graphics, line, new int[] { 0, x, y + yOffset, 0, 0 }, 0, 16777215, align);
						}
						break;
					}
					case 20: {
						if (outlined == 0) {
							graphics.drawString(line, x, y + yOffset, align);
						} else {
							drawOutlinedText(graphics, line, new int[] { 0, x, y + yOffset, 0, 0 }, 0, 16777215, align);
						}
						break;
					}
				}
				// Each line moves down by the font line height plus 2; the value returned leaves
				// out yOffset.
				bottom = (y += UiFonts.lineHeight + 2);
				line = null;
				graphics.setClip(0, 0, 128, 128);
			}
		}
		return bottom;
	}
	
	private static int pollMenuInput() {
		// Same confirm and back bits as pollMenuAction, without cursor movement.
		if (isKeyPressed(20480)) {
			return -1;
		}
		if (isKeyPressed(8192)) {
			return -2;
		}
		return 0;
	}
	
	public static final void resetKeys() {
		keysDown = 0;
		keysPressed = 0;
		keysDoubleTapped = 0;
		prevKeys = 0;
		repeatTimer = 0;
		keysHeld = 0;
		// Clearing the queue drops key events not yet taken, so a new state does not see presses
		// from the old one.
		for (int i = 0; i < 6; ++i) {
			MainCanvas.keyQueue[i] = 0;
		}
		keyQueueHead = 0;
		keyQueueTail = 0;
	}
	
	// Ring buffer of key states; one slot stays empty to tell full from empty.
	public static final boolean queueKey(final int key) {
		// Returns false and drops the state when the queue is full.
		if ((MainCanvas.keyQueueTail + 1) % 6 == MainCanvas.keyQueueHead) {
			return false;
		}
		MainCanvas.keyQueue[MainCanvas.keyQueueTail] = key;
		MainCanvas.keyQueueTail = (MainCanvas.keyQueueTail + 1) % 6;
		return true;
	}
	
	public static final int dequeueKey() {
		// An empty queue returns the live keysHeld, so a held key stays down on later frames.
		if (MainCanvas.keyQueueTail == MainCanvas.keyQueueHead) {
			return MainCanvas.keysHeld;
		}
		final int key = MainCanvas.keyQueue[MainCanvas.keyQueueHead];
		MainCanvas.keyQueueHead = (MainCanvas.keyQueueHead + 1) % 6;
		return key;
	}
	
	// keysPressed holds new presses; keysDoubleTapped is set when the same key is pressed again within four frames.
	public static final void updateKeys() {
		final int held = dequeueKey();
		// Example: keysDown 4 and a new state 12 give keysPressed 8.
		MainCanvas.keysPressed = (~MainCanvas.keysDown & held);
		MainCanvas.keysDown = held;
		++MainCanvas.repeatTimer;
		if (MainCanvas.keysPressed != 0) {
			// Example: a key pressed at frame 0 and again within three frames sets keysDoubleTapped.
			// Clearing prevKeys makes a third press start over.
			if (MainCanvas.prevKeys != 0 && MainCanvas.repeatTimer < 4 && MainCanvas.prevKeys == MainCanvas.keysPressed) {
				MainCanvas.keysDoubleTapped = MainCanvas.keysPressed;
				MainCanvas.prevKeys = 0;
				return;
			}
			MainCanvas.repeatTimer = 0;
			MainCanvas.keysDoubleTapped = 0;
			MainCanvas.prevKeys = MainCanvas.keysPressed;
		} else if (MainCanvas.keysDoubleTapped != 0) {
			MainCanvas.keysDoubleTapped = 0;
		}
	}
	
	public static final boolean isKeyDown(final int key) {
		return (MainCanvas.keysDown & key) != 0x0;
	}
	
	public static final boolean anyKeyPressed() {
		return MainCanvas.keysPressed != 0;
	}
	
	public static final boolean isKeyDoubleTapped(final int key) {
		return (MainCanvas.keysDoubleTapped & key) != 0x0;
	}
	
	public static final boolean isKeyPressed(final int key) {
		// True only in the frame the bit changed from up to down.
		return (MainCanvas.keysPressed & key) != 0x0;
	}
	
	public static final int mapKeyCode(int keyCode) {
		// Negative device codes are negated first, so codes -1 to -7 fall on the cases 1 to 7; the
		// KEY_NUM constants are positive and do not clash with them.
		if (keyCode < 0) {
			keyCode = -keyCode;
		}
		switch (keyCode) {
			case -1: {
				return 32768;
			}
			case 1:
			// Codes 1 to 4 share the direction bits of keys 2, 8, 4 and 6: 1, 2, 4 and 8.
			case KEY_NUM2: {
				return 1;
			}
			case 2:
			case KEY_NUM8: {
				return 2;
			}
			case 3:
			case KEY_NUM4: {
				return 4;
			}
			case 4:
			case KEY_NUM6: {
				return 8;
			}
			case 5:
			case KEY_NUM5: {
				return 16384;
			}
			case 6: {
				return 4096;
			}
			case 7: {
				return 8192;
			}
			case KEY_STAR: {
				return 1024;
			}
			case KEY_POUND: {
				return 2048;
			}
			case KEY_NUM0: {
				return 16;
			}
			case KEY_NUM1: {
				return 32;
			}
			case KEY_NUM3: {
				return 64;
			}
			case KEY_NUM7: {
				return 256;
			}
			case KEY_NUM9: {
				return 512;
			}
			// Any unmapped code gives 0 and so sets no key.
			default: {
				return 0;
			}
		}
	}
	
	public static final void loadMap(final int mapIndex) {
		final InputStream input = "".getClass().getResourceAsStream("/bin/map.bin");
		try {
			final DataInputStream dis = new DataInputStream(input);
			// The first offset table is read only to step past it; the second gives the byte
			// offset of each map's block.
			final byte mapTypes = dis.readByte();
			final int[] mapDefOffsets = new int[mapTypes + 1];
			for (int i = 0; i < mapDefOffsets.length; ++i) {
				mapDefOffsets[i] = dis.readInt();
			}
			final byte mapTypeCount = dis.readByte();
			final int[] mapInstanceOffsets = new int[mapTypeCount + 1];
			for (int i = 0; i < mapInstanceOffsets.length; ++i) {
				mapInstanceOffsets[i] = dis.readInt();
			}
			dis.skip(mapInstanceOffsets[mapIndex]);
			// The map block holds unsigned width and height, tile size, the two tileset indexes,
			// then three layers of width times height bytes.
			MainCanvas.mapWidth = (short) (dis.readByte() & 0xFF);
			MainCanvas.mapHeight = (short) (dis.readByte() & 0xFF);
			MainCanvas.tileW = dis.readByte();
			MainCanvas.tileH = dis.readByte();
			MainCanvas.mapPixelWidth = (short) (MainCanvas.mapWidth * MainCanvas.tileW);
			MainCanvas.mapPixelHeight = (short) (MainCanvas.mapHeight * MainCanvas.tileH);
			final byte tilesetA = dis.readByte();
			final byte tilesetB = dis.readByte();
			MainCanvas.groundTiles = new byte[MainCanvas.mapWidth * MainCanvas.mapHeight];
			dis.readFully(MainCanvas.groundTiles);
			MainCanvas.overlayTiles = new byte[MainCanvas.mapWidth * MainCanvas.mapHeight];
			dis.readFully(MainCanvas.overlayTiles);
			MainCanvas.collisionTiles = new byte[MainCanvas.mapWidth * MainCanvas.mapHeight];
			dis.readFully(MainCanvas.collisionTiles);
			// Translate stored collision codes to the values used at run time.
			for (int j = 0; j < MainCanvas.collisionTiles.length; ++j) {
				if (MainCanvas.collisionTiles[j] == 6) {
					MainCanvas.collisionTiles[j] = 6;
				} else if (MainCanvas.collisionTiles[j] == 5) {
					MainCanvas.collisionTiles[j] = 5;
				} else if (MainCanvas.collisionTiles[j] == 4) {
					MainCanvas.collisionTiles[j] = 4;
				} else if (MainCanvas.collisionTiles[j] == 20) {
					// Values 20, 21 and 22 become bytes 0x86, 0x85 and 0x84, so getTile returns 6,
					// 5 and 4 with 0x80 in lastTileFlags; 12 becomes 10, and other values stay as
					// they are.
					MainCanvas.collisionTiles[j] = -122;
				} else if (MainCanvas.collisionTiles[j] == 21) {
					MainCanvas.collisionTiles[j] = -123;
				} else if (MainCanvas.collisionTiles[j] == 22) {
					MainCanvas.collisionTiles[j] = -124;
				} else if (MainCanvas.collisionTiles[j] == 0) {
					MainCanvas.collisionTiles[j] = 0;
				} else if (MainCanvas.collisionTiles[j] == 12) {
					MainCanvas.collisionTiles[j] = 10;
				} else if (MainCanvas.collisionTiles[j] == 7) {
					MainCanvas.collisionTiles[j] = 7;
				} else if (MainCanvas.collisionTiles[j] == 5) {
					MainCanvas.collisionTiles[j] = 7;
				}
			}
			// Skipping from the end of this block to the end of the last one assumes the bytes
			// read above fill exactly this map's block; the tileset sections follow.
			dis.skip(mapInstanceOffsets[mapTypeCount] - mapInstanceOffsets[mapIndex + 1]);
			final byte spriteGroupCountA = dis.readByte();
			final int[] spriteOffsetsA = new int[spriteGroupCountA + 1];
			for (int j = 0; j < spriteOffsetsA.length; ++j) {
				spriteOffsetsA[j] = dis.readInt();
			}
			// Jumps to the chosen tileset, reads its sheets and its two pair tables (count times 2
			// bytes each), then skips the remaining tilesets so set B starts aligned.
			dis.skip(spriteOffsetsA[tilesetA]);
			MainCanvas.spriteCountA = dis.readByte();
			MainCanvas.spritesA = new PackedSpriteSheet[MainCanvas.spriteCountA];
			for (int j = 0; j < MainCanvas.spriteCountA; ++j) {
				MainCanvas.spritesA[j] = PackedSpriteSheet.load(dis);
				if (MainCanvas.debugMode) {
					MainCanvas.spritesA[j].prepareFrames(true);
				}
			}
			MainCanvas.spriteIndexA = new byte[(dis.readByte() & 0xFF) << 1];
			dis.readFully(MainCanvas.spriteIndexA);
			MainCanvas.spriteSubA = new byte[(dis.readByte() & 0xFF) << 1];
			dis.readFully(MainCanvas.spriteSubA);
			dis.skip(spriteOffsetsA[spriteGroupCountA] - spriteOffsetsA[tilesetA + 1]);
			final byte spriteGroupCountB = dis.readByte();
			final int[] spriteOffsetsB = new int[spriteGroupCountB + 1];
			for (int j = 0; j < spriteOffsetsB.length; ++j) {
				spriteOffsetsB[j] = dis.readInt();
			}
			// The overlay tileset B is read the same way as set A.
			dis.skip(spriteOffsetsB[tilesetB]);
			MainCanvas.spriteCountB = dis.readByte();
			MainCanvas.spritesB = new PackedSpriteSheet[MainCanvas.spriteCountB];
			for (int j = 0; j < MainCanvas.spriteCountB; ++j) {
				MainCanvas.spritesB[j] = PackedSpriteSheet.load(dis);
				if (MainCanvas.debugMode) {
					MainCanvas.spritesB[j].prepareFrames(true);
				}
			}
			MainCanvas.spriteIndexB = new byte[(dis.readByte() & 0xFF) << 1];
			dis.readFully(MainCanvas.spriteIndexB);
			MainCanvas.spriteSubB = new byte[(dis.readByte() & 0xFF) << 1];
			dis.readFully(MainCanvas.spriteSubB);
			dis.skip(spriteOffsetsB[spriteGroupCountB] - spriteOffsetsB[tilesetB + 1]);
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static final void unloadTiles() {
		// A width and height of 0 make every getTile call fall outside the map, and with no
		// collision data it returns 0.
		MainCanvas.mapWidth = 0;
		MainCanvas.mapHeight = 0;
		MainCanvas.groundTiles = null;
		MainCanvas.overlayTiles = null;
		MainCanvas.collisionTiles = null;
		for (int i = 0; i < MainCanvas.spriteCountA; ++i) {
			MainCanvas.spritesA[i] = null;
		}
		MainCanvas.spritesA = null;
		MainCanvas.spriteIndexA = null;
		MainCanvas.spriteSubA = null;
		MainCanvas.spriteCountA = 0;
		for (int i = 0; i < MainCanvas.spriteCountB; ++i) {
			MainCanvas.spritesB[i] = null;
		}
		MainCanvas.spritesB = null;
		MainCanvas.spriteIndexB = null;
		MainCanvas.spriteSubB = null;
		MainCanvas.spriteCountB = 0;
		System.gc();
	}
	
	private static void drawTiles(final Graphics graphics, final int originX, final int originY, final int offsetX, final int offsetY) {
		int row = originY;
		// Draws viewRows by viewCols tiles starting at the origin tile, moved up and left by the
		// sub-tile offset; rows and columns outside the map are skipped.
		final int rowEnd = originY + MainCanvas.viewRows;
		final int colStart = originX;
		final int colEnd = originX + MainCanvas.viewCols;
		while (row < rowEnd) {
			if (row >= 0) {
				if (row >= MainCanvas.mapHeight) {
					break;
				}
				for (int col = colStart; col < colEnd; ++col) {
					if (col >= 0) {
						if (col >= MainCanvas.mapWidth) {
							break;
						}
						final int px = (col - originX) * MainCanvas.tileW - offsetX;
						final int py = (row - originY) * MainCanvas.tileH - offsetY;
						int groundIndex;
						// A byte of -1 marks an empty cell; other values are masked to 0 to 254
						// and looked up in two steps: spriteSub gives an entry and the drawFrame
						// argument, and spriteIndex gives the sheet and frame of that entry.
						if ((groundIndex = MainCanvas.groundTiles[row * MainCanvas.mapWidth + col]) != -1) {
							groundIndex &= 0xFF;
						}
						if (groundIndex > -1) {
							final byte gA = MainCanvas.spriteSubA[groundIndex << 1];
							final byte gB = MainCanvas.spriteSubA[(groundIndex << 1) + 1];
							int gi = gA << 1;
							final byte gSprite = MainCanvas.spriteIndexA[gi++];
							final byte gFrame = MainCanvas.spriteIndexA[gi];
							MainCanvas.spritesA[gSprite].drawFrame(graphics, gFrame, px, py, 20, gB);
						}
						int overlayIndex;
						// The overlay layer is drawn after the ground layer in the same cell, so
						// it appears on top.
						if ((overlayIndex = MainCanvas.overlayTiles[row * MainCanvas.mapWidth + col]) != -1) {
							overlayIndex &= 0xFF;
						}
						if (overlayIndex > -1) {
							final byte oA = MainCanvas.spriteSubB[overlayIndex << 1];
							final byte oB = MainCanvas.spriteSubB[(overlayIndex << 1) + 1];
							int oi = oA << 1;
							final byte oSprite = MainCanvas.spriteIndexB[oi++];
							final byte oFrame = MainCanvas.spriteIndexB[oi];
							MainCanvas.spritesB[oSprite].drawFrame(graphics, oFrame, px, py, 20, oB);
						}
					}
				}
			}
			++row;
		}
	}
	
	public static final void drawMap(final Graphics graphics, final int cameraX, final int cameraY) {
		// Uses 16-pixel steps. Example: cameraX 37 gives tile column 2 and offset 5, so columns 2
		// to 10 are drawn starting at x = -5.
		final short tileY = (short) (cameraY / 16);
		final short tileX = (short) (cameraX / 16);
		final byte offY = (byte) (cameraY % 16);
		final byte offX = (byte) (cameraX % 16);
		if (!MainCanvas.hideMap) {
			drawTiles(graphics, tileX, tileY, offX, offY);
		}
	}
	
	public static final int getTile(final int x, final int y) {
		if (x >= 0 && x < MainCanvas.mapWidth && y >= 0 && y < MainCanvas.mapHeight) {
			final byte tile = MainCanvas.collisionTiles[MainCanvas.mapWidth * y + x];
			// lastTileFlags is updated only for in-range cells; the returned type drops the top
			// bit.
			MainCanvas.lastTileFlags = (tile & 0xF0);
			return tile & 0x7F;
		}
		// Outside the map the result is 15 when a map is loaded and 0 when none is.
		if (MainCanvas.collisionTiles == null) {
			return 0;
		}
		return 15;
	}
	
	public static final void drawSoftKeys(final Graphics graphics, final String left, final String right, final int color, final int height) {
		graphics.setClip(0, 0, 128, 128);
		if (left != null) {
			graphics.setColor(color);
			// The left label is drawn at the bottom-left and the right label at the bottom-right,
			// both one pixel above the font height from the bottom edge.
			graphics.drawString(left, 0, 128 - graphics.getFont().getHeight() - 1, 20);
		}
		if (right != null) {
			graphics.setColor(color);
			graphics.drawString(right, 128, 128 - graphics.getFont().getHeight() - 1, 24);
		}
	}
}
