/*
 * Drives the menus through real key presses and checks the state, cursor and record store changes
 * each one causes. Every test starts on the main menu, and some reach the pause menu through a new
 * game. The exit tests change the more-games screen's static data, which later tests then see.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Jobs 2, 9, 10, 11 and 14: the menus and the screens they open. */
public class MenuTest extends GameHarness {
	@Before
	public void toMainMenu() throws Exception {
		start();
		MainCanvas.setGameState(1);
		frames(1);
	}

	@Test
	public void mainMenuWrapsBothWaysAndConfirms() {
		MainCanvas.menuSel[0] = 0;
		// Five items, 0 to 4: LEFT from the first wraps to the last and RIGHT wraps back.
		press(LEFT);
		assertEquals(4, MainCanvas.menuSel[0]);
		press(RIGHT);
		assertEquals(0, MainCanvas.menuSel[0]);
		press(RIGHT);
		press(RIGHT);
		// The left soft key confirms like SELECT, and item 2 opens state 2.
		press(LEFT_SOFT);
		assertEquals(2, MainCanvas.currentState);
	}

	@Test
	public void pauseMenuChoosesResumesAndShowsHelp() {
		newGame();
		press(LEFT_SOFT);
		assertEquals(7, MainCanvas.currentState);
		// Two downs and two ups return to the first item, which resumes play.
		press(DOWN);
		press(DOWN);
		press(UP);
		press(UP);
		press(SELECT);
		assertEquals(5, MainCanvas.currentState);
		// Losing visibility pauses the game.
		CMIDlet.canvas.hideNotify();
		assertEquals(7, MainCanvas.currentState);
		press(RIGHT_SOFT);
		assertEquals(5, MainCanvas.currentState);
		press(LEFT_SOFT);
		// UP from the first item wraps to one that opens help. Help opened from pause returns to
		// pause, not to the main menu.
		press(UP);
		press(SELECT);
		assertEquals(2, MainCanvas.currentState);
		press(RIGHT_SOFT);
		assertEquals(7, MainCanvas.currentState);
		press(UP);
		press(SELECT);
		assertEquals(1, MainCanvas.currentState);
	}

	@Test
	public void helpScrollsAndGoesBack() {
		choose(2);
		assertEquals(2, MainCanvas.currentState);
		// Holding DOWN scrolls the text upward, giving a negative scrollY. A non-black strip near
		// the bottom shows that text is still drawn there.
		hold(DOWN, 200);
		final int scrolled = MainCanvas.scrollY;
		assertTrue(scrolled < -20);
		assertFalse(uniform(4, 80, 120, 20, 0));
		hold(UP, 2);
		assertTrue(MainCanvas.scrollY > scrolled);
		press(RIGHT_SOFT);
		assertEquals(1, MainCanvas.currentState);
	}

	@Test
	public void aboutShowsTheTextScrollsAndGoesBack() {
		choose(3);
		assertEquals(3, MainCanvas.currentState);
		hold(DOWN, 20);
		// The built-in text fits, so it does not scroll.
		assertEquals(0, MainCanvas.scrollY);
		assertFalse(uniform(4, 20, 120, 30, 0));
		press(RIGHT_SOFT);
		assertEquals(1, MainCanvas.currentState);
		// Nine lines joined by '|' are long enough to scroll.
		GameLogic.aboutTexts = new String[] { "1|2|3|4|5|6|7|8|9" };
		choose(3);
		hold(DOWN, 200);
		assertTrue(MainCanvas.scrollY < 0);
		assertFalse(uniform(4, 80, 120, 20, 0));
		// Set back to null so later tests see it unchanged.
		GameLogic.aboutTexts = null;
	}

	@Test
	public void exitShowsMoreGamesStoresTheChoiceAndExits() throws Exception {
		choose(4);
		assertEquals(10, MainCanvas.currentState);
		assertEquals(2, MoreGameScreen.itemCount);
		press(DOWN);
		assertEquals(1, MoreGameScreen.selectedIndex);
		// The hint shows the selected description wrapped to 118 pixels.
		assertArrayEquals(MoreGameScreen.wrapText(MoreGameScreen.descriptions[1], MoreGameScreen.boldFont, 118), MoreGameScreen.hintLines);
		press(DOWN);
		assertEquals(0, MoreGameScreen.selectedIndex);
		press(UP);
		assertEquals(1, MoreGameScreen.selectedIndex);
		// An empty description wraps to null, so no hint lines are kept.
		MoreGameScreen.descriptions[0] = "";
		press(DOWN);
		assertEquals(0, MoreGameScreen.selectedIndex);
		assertNull(MoreGameScreen.hintLines);
		press(LEFT_SOFT);
		final RecordStore store = RecordStore.openRecordStore("klRMS-moregame", false);
		assertEquals(1, store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())[0]);
		store.closeRecordStore();
		// The helper cleared running when it stopped the loop, so it is set again to see the exit
		// clear it.
		MainCanvas.running = true;
		press(RIGHT_SOFT);
		assertFalse(MainCanvas.running);
	}

	@Test
	public void exitWithoutRecommendedGamesExitsAtOnce() {
		// Without recommendations the exit goes straight out and leaves the menu state as it was.
		MoreGameScreen.recommend = false;
		MainCanvas.running = true;
		choose(4);
		assertFalse(MainCanvas.running);
		assertEquals(1, MainCanvas.currentState);
	}
}
