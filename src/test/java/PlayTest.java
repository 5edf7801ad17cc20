/*
 * Plays the levels through key presses and direct placement of the hero, then checks states,
 * positions, health, saves and painted pixels. Every test starts from the main menu with the first
 * gate unpaid. Placing the hero near an enemy, a hazard or an exit and stepping frames stands in
 * for walking there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Jobs 3 to 7, 12 and 13: playing the levels. */
public class PlayTest extends GameHarness {
	/**
	 * The painted colours of ground tiles and of the health bar.
	 */
	private static final int GROUND = 0x996633, HEALTH = 0xFFE500;

	@Before
	public void toMainMenu() throws Exception {
		start();
		// Reset each time so that the gate treats the player as unpaid unless a test pays.
		GameLogic.purchased[0] = false;
		MainCanvas.setGameState(1);
	}

	@Test
	public void newGameLoadsLevelOneWithTheHeroAtItsStart() throws Exception {
		choose(0);
		assertEquals(4, MainCanvas.currentState);
		assertEquals(0, storedLevel());
		frames(20);
		// While loading, the screen's left edge is grey.
		assertEquals(0x808080, pixel(2, 120));
		framesUntil(5, 100);
		assertEquals(0, MainCanvas.currentScene);
		assertEquals(48, MainCanvas.mapWidth);
		assertEquals(24, MainCanvas.hero.posX >> 8);
		assertEquals(128, MainCanvas.hero.posY >> 8);
		assertEquals(MainCanvas.hero.stats[1], MainCanvas.hero.stats[0]);
		frames(1);
		// On the first playing frame the transition still covers the left edge; twelve frames
		// later it is gone.
		assertEquals(0, pixel(2, 120));
		assertEquals(GROUND, pixel(124, 120));
		frames(12);
		assertEquals(GROUND, pixel(2, 120));
		assertEquals(HEALTH, pixel(100, 7));
	}

	@Test
	public void heroWalksRunsJumpsCrouchesAttacksAndRolls() {
		newGame();
		final Hero hero = MainCanvas.hero;
		CMIDlet.canvas.keyPressed(DOWN);
		frames(2);
		assertEquals(4, hero.action);
		CMIDlet.canvas.keyReleased(DOWN);
		// Character keys go through keyPressed as their codes.
		press('5');
		assertEquals(5, hero.action);
		frames(12);
		press('9');
		assertEquals(6, hero.action);
		assertTrue(hero.velocityX > 0);
		frames(12);
		press(LEFT);
		assertTrue(hero.hasFlag(0x80000001));
		press(RIGHT);
		// A second press within four frames is a double tap, so the hero runs.
		CMIDlet.canvas.keyPressed(RIGHT);
		frames(4);
		assertEquals(2, hero.action);
		// 768 is 3 pixels per tick: a stored speed of 48 shifted left by 4.
		assertEquals(3 * 256, hero.velocityX);
		hold(RIGHT, 80);
		assertEquals(186, hero.posX >> 8);
		assertTrue(MainCanvas.cameraX > 100);
		CMIDlet.canvas.keyPressed(RIGHT);
		// A jump while running right keeps its speed in the air and lands back on the floor row at
		// 128.
		press(UP);
		frames(6);
		assertTrue(hero.posY >> 8 < 100);
		frames(20);
		CMIDlet.canvas.keyReleased(RIGHT);
		frames(1);
		assertTrue(hero.posX >> 8 > 200);
		assertEquals(128, hero.posY >> 8);
	}

	@Test
	public void enemiesWakeAttackAndDieFromTheHerosHits() {
		newGame();
		assertNull(spawned(1));
		placeHero(200, 128);
		frames(25);
		final Entity enemy = spawned(1);
		assertNotNull(enemy);
		assertEquals(12, enemy.state);
		assertEquals(HEALTH, pixel(100, 7));
		placeHero(240, 128);
		// Waits until the first enemy hit lowers health from its full 60.
		for (int i = 0; i < 100 && MainCanvas.hero.stats[0] == 60; ++i) {
			frames(1);
		}
		// One hit costs contactDamage, 10.
		assertEquals(50, MainCanvas.hero.stats[0]);
		frames(1);
		// The bar no longer reaches x 100, so that pixel is black.
		assertEquals(0, pixel(100, 7));
		for (int i = 0; i < 30 && enemy.state != 4; ++i) {
			// Turns toward the enemy and attacks until its state becomes 4; 25 frames later its
			// slot is free.
			press(enemy.posX < MainCanvas.hero.posX ? LEFT : RIGHT);
			press(SELECT);
			frames(12);
		}
		assertEquals(4, enemy.state);
		frames(25);
		assertNull(spawned(1));
		assertFalse(enemy.active);
	}

	@Test
	public void levelExitLoadsTheNextLevelAndTheGateSendsAnUnpaidPlayerToTheMenu() throws Exception {
		newGame();
		placeHero(740, 128);
		// Reaching the exit loads scene 1 and stores level 1.
		framesUntil(4, 100);
		assertEquals(1, MainCanvas.currentScene);
		assertEquals(1, storedLevel());
		framesUntil(5, 100);
		assertTrue(GameLogic.running);
		frames(1);
		// The gate paints white across the screen.
		assertEquals(0xFFFFFF, pixel(2, 60));
		// An unpaid player who confirms the gate is sent to the main menu.
		press(SELECT);
		assertFalse(GameLogic.running);
		assertFalse(GameLogic.purchased[0]);
		assertEquals(1, MainCanvas.currentState);
		// A paid player continuing from the menu resumes at scene 1 without the gate.
		GameLogic.purchased[0] = true;
		choose(1);
		framesUntil(5, 100);
		assertEquals(1, MainCanvas.currentScene);
		assertFalse(GameLogic.running);
	}

	@Test
	public void heroDeathOffersToContinueFromTheCheckpoint() {
		newGame();
		placeHero(344, 100);
		// Death needs more than 20 frames to play before the continue prompt.
		assertTrue(framesUntil(9, 100) > 20);
		frames(1);
		assertFalse(uniform(30, 50, 68, 14, 0));
		press(LEFT_SOFT);
		assertEquals(5, MainCanvas.currentState);
		assertEquals(24, MainCanvas.hero.posX >> 8);
		// Continuing restores the checkpoint: the start position and full health.
		assertEquals(60, MainCanvas.hero.stats[0]);
		MainCanvas.hero.applyHit(1, 60);
		framesUntil(9, 100);
		press(RIGHT_SOFT);
		assertEquals(1, MainCanvas.currentState);
	}

	@Test
	public void theLastExitWinsAndResetsTheSave() throws Exception {
		GameLogic.purchased[0] = true;
		newGame();
		for (int scene = 1; scene <= 3; ++scene) {
			placeHero(740, 128);
			framesUntil(4, 100);
			framesUntil(5, 200);
			assertEquals(scene, MainCanvas.currentScene);
		}
		placeHero(740, 128);
		// After the fourth exit, 100 frames pass; the save goes back to level 0 and text is drawn.
		framesUntil(100, 100);
		assertEquals(0, storedLevel());
		frames(1);
		assertFalse(uniform(30, 50, 68, 14, 0));
		// The win screen returns to the main menu after exactly 19 more frames.
		assertEquals(19, framesUntil(1, 40));
	}
}
