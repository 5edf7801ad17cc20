/*
 * Walks a freshly started game through the logo, the menu, Continue with no save, Continue after
 * New Game, and resuming after a restart. All tests share one game started once in startMidlet, so
 * NAME_ASCENDING with the a_ to d_ prefixes fixes their order, and each test begins where the
 * previous one stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1, 8 and 15, in the order a player meets them on a fresh phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameHarness {
	@BeforeClass
	public static void startMidlet() throws Exception {
		start();
	}

	@Test
	public void a_startShowsLogoThenMenuAndWritesZeroRecord() throws Exception {
		assertEquals(0, MainCanvas.currentState);
		frames(1);
		assertEquals(0xFF9000, pixel(2, 2));
		assertEquals(0xFFFFFF, pixel(64, 64));
		assertTrue(framesUntil(1, 40) <= 22);
		frames(1);
		assertEquals(0x283C78, pixel(64, 20));
		assertEquals(0, storedLevel());
	}

	@Test
	public void b_continueBeforeAnyGameShowsNoSaveForOneFrame() {
		press(RIGHT);
		CMIDlet.canvas.keyPressed(SELECT);
		CMIDlet.canvas.keyReleased(SELECT);
		frames(1);
		assertEquals(1, MainCanvas.currentState);
		// The box is not plain menu colour on the first frame after Continue with no save, but it
		// is on the next, while the state stays 1.
		assertFalse(uniform(40, 64, 48, 14, 0x283C78));
		frames(1);
		assertTrue(uniform(40, 64, 48, 14, 0x283C78));
		assertEquals(1, MainCanvas.currentState);
	}

	@Test
	public void c_continueOnceAGameWasBegunLoadsTheStoredLevel() {
		newGame();
		press(LEFT_SOFT);
		press(DOWN);
		press(SELECT);
		assertEquals(1, MainCanvas.currentState);
		choose(1);
		assertEquals(4, MainCanvas.currentState);
		framesUntil(5, 200);
		assertEquals(0, MainCanvas.currentScene);
	}

	@Test
	public void d_theReachedLevelIsResumedAfterAStartAgain() throws Exception {
		placeHero(740, 128);
		framesUntil(4, 100);
		framesUntil(5, 200);
		press(SELECT);
		assertEquals(1, MainCanvas.currentState);
		// restart() must keep the stored level: the later Continue reaches scene 1, not the scene
		// 0 that test c loaded, and running shows that the level began.
		restart();
		assertEquals(0, MainCanvas.currentState);
		framesUntil(1, 40);
		choose(1);
		framesUntil(5, 200);
		assertEquals(1, MainCanvas.currentScene);
		assertTrue(GameLogic.running);
	}
}
