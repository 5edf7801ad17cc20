/*
 * Static helpers that the JUnit classes inherit. They start the host once, step frames by calling
 * paint directly, inject key presses, read pixels of a 128 by 128 off-screen image, and read or
 * set game state such as the menu cursor, the stored level, spawned entities and the hero's
 * position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Starts the real CMIDlet in MicroEmulator's Headless host, stops the game's own frame loop and
 * paints each frame into an image itself, so a test steps the game frame by frame.
 */
public class GameHarness {
	/**
	 * Negative device key codes handed straight to keyPressed; digit keys are passed by the
	 * callers as character codes.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	public static Image screen;
	private static Graphics graphics;

	public static void start() throws Exception {
		// screen stays set once made, so every class after the first reuses the running MIDlet.
		if (screen != null) {
			return;
		}
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "CMIDlet" });
		// Paint calls must be the only thing stepping the game, so the game's own loop is told to
		// stop. The sleep gives its thread time to notice.
		stopLoop();
		screen = Image.createImage(128, 128);
		graphics = screen.getGraphics();
	}

	/** A later start of the MIDlet: a new canvas, as the host makes when the game is started again. */
	public static void restart() throws Exception {
		CMIDlet.canvas = null;
		CMIDlet.instance.startApp();
		stopLoop();
	}

	private static void stopLoop() throws InterruptedException {
		MainCanvas.running = false;
		Thread.sleep(150);
	}

	public static void frames(final int n) {
		for (int i = 0; i < n; ++i) {
			// Each paint call advances the game by exactly one frame.
			CMIDlet.canvas.paint(graphics);
		}
	}

	/** Runs frames until the game reaches state, at most limit frames; returns the frames taken. */
	public static int framesUntil(final int state, final int limit) {
		int n = 0;
		// Returns limit when the state never arrives, so callers can check the count.
		while (MainCanvas.currentState != state && n < limit) {
			frames(1);
			++n;
		}
		return n;
	}

	public static void press(final int keyCode) {
		CMIDlet.canvas.keyPressed(keyCode);
		CMIDlet.canvas.keyReleased(keyCode);
		// Two frames after the release let the queued key be handled and its effect drawn.
		frames(2);
	}

	public static void hold(final int keyCode, final int frames) {
		CMIDlet.canvas.keyPressed(keyCode);
		frames(frames);
		CMIDlet.canvas.keyReleased(keyCode);
		// One more frame after the release lets the release take effect.
		frames(1);
	}

	public static int pixel(final int x, final int y) {
		final int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masks off alpha so callers can compare plain RGB values.
		return rgb[0] & 0xFFFFFF;
	}

	/** Whether every pixel in the rectangle has the colour. */
	public static boolean uniform(final int x, final int y, final int w, final int h, final int color) {
		final int[] rgb = new int[w * h];
		screen.getRGB(rgb, 0, w, x, y, w, h);
		for (int i = 0; i < rgb.length; ++i) {
			if ((rgb[i] & 0xFFFFFF) != color) {
				return false;
			}
		}
		return true;
	}

	/** From the main menu, moves the cursor to item and confirms it. */
	public static void choose(final int item) {
		// Relies on the menu wrapping; an item the cursor never reaches would loop here forever.
		while (MainCanvas.menuSel[0] != item) {
			press(RIGHT);
		}
		press(SELECT);
	}

	/** Starts a new game from the main menu and plays until level 1 runs and its opening transition is over. */
	public static void newGame() {
		MainCanvas.setGameState(1);
		choose(0);
		framesUntil(5, 200);
		frames(12);
	}

	public static int storedLevel() throws Exception {
		final RecordStore store = RecordStore.openRecordStore("dh_r", false);
		try {
			// Reads the first byte of the first record. The false argument means a missing store
			// throws instead of being created.
			return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())[0];
		} finally {
			store.closeRecordStore();
		}
	}

	/** The live entity that came from scene entry i, or null. */
	public static Entity spawned(final int i) {
		// entitySlots maps a scene entry to its pool slot, with -1 when nothing is spawned from
		// it.
		return MainCanvas.entitySlots[i] < 0 ? null : MainCanvas.entities[MainCanvas.entitySlots[i]];
	}

	/** Puts the hero at a map pixel position, as if it had walked there. */
	public static void placeHero(final int x, final int y) {
		// Only position changes; velocity and camera are left for the next frame to update.
		MainCanvas.hero.posX = x << 8;
		MainCanvas.hero.posY = y << 8;
	}
}
