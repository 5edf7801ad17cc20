/*
 * startLevel raises running; render paints the prompt; a closing key in update clears it, unloads
 * the level and sets game state 1.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the distribution platform's billing and recommendation SDK. Its purchase prompt
 * always ends unpaid: purchased[0] is set only by a test's own assignment.
 */
public class GameLogic {
	public static boolean running;
	public static boolean[] purchased = new boolean[1];
	public static String recommendLink = "http://www.studio.example/games";
	/** null keeps the game's own about text. */
	public static String[] aboutTexts;

	public GameLogic() {
	}

	/** Opens the purchase prompt, which then takes over the frame. */
	public static void startLevel(int a, int b, boolean c) {
		running = true;
	}

	public static void render(Graphics g, int w, int h) {
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		g.setColor(0xFFFFFF);
		g.drawRect(2, 2, w - 5, h - 5);
		g.drawString("需购买完整版", w / 2, h / 2 - 14, 17);
		g.drawString("才能继续游戏", w / 2, h / 2 + 2, 17);
		g.drawString("确定", 4, h - 4, 36);
		g.drawString("取消", w - 4, h - 4, 40);
	}

	/** Select (16384), left soft (4096) or right soft (8192) ends the prompt unpaid. */
	public static void update(int key) {
		if ((key & (16384 | 4096 | 8192)) != 0) {
			running = false;
			MainCanvas.unloadLevel(true);
			MainCanvas.setGameState(1);
		}
	}

	/** A plain border around the more-games list. */
	public static void renderFrame(Graphics g, int w, int h) {
		g.setColor(0xFFFFFF);
		g.drawRect(0, 0, w - 1, h - 1);
	}
}
