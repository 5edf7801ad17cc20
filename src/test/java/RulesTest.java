/*
 * Checks the rules the gameplay tests rest on by calling game methods directly: the key queue,
 * saves, the entity pool, the camera clamp, cell masks, enemy sight and patrols, invincibility,
 * sprite decoding, animation record sizes and text wrapping. The MIDlet starts once for the class.
 * Level-based tests begin with a new game and place the hero where an enemy or wall is.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: input, saves, the entity pool, camera, sight, movement, sprites, text. */
public class RulesTest extends GameHarness {
	@BeforeClass
	public static void startMidlet() throws Exception {
		start();
	}

	@Test
	public void keyQueueDropsWhenFullAndDoubleTapNeedsTheSameKeyWithinFourFrames() {
		MainCanvas.resetKeys();
		// The queue holds five keys; a sixth is refused until the queue is reset.
		for (int i = 0; i < 5; ++i) {
			assertTrue(MainCanvas.queueKey(i));
		}
		assertFalse(MainCanvas.queueKey(9));
		MainCanvas.resetKeys();
		// Only frame 2 taps: key 8 comes two frames after frame 0. A third press at frame 4 does
		// not tap again, frame 9 comes five frames after the last 8, and at frame 13 key 4 came in
		// between.
		final int[] presses = { 8, 0, 8, 0, 8, 0, 0, 0, 0, 8, 0, 4, 0, 8 };
		final boolean[] tapped = { false, false, true, false, false, false, false, false, false, false, false, false, false, false };
		for (int i = 0; i < presses.length; ++i) {
			MainCanvas.queueKey(presses[i]);
			MainCanvas.updateKeys();
			assertEquals("frame " + i, tapped[i], MainCanvas.isKeyDoubleTapped(8));
		}
	}

	@Test
	public void recordStoreReadsBackTheSavedLevel() {
		// saveValue round-trips through the record store, and a stored save means newGame is
		// false.
		MainCanvas.saveValue = 3;
		MainCanvas.saveProgress();
		MainCanvas.saveValue = 0;
		MainCanvas.loadProgress();
		assertEquals(3, MainCanvas.saveValue);
		assertFalse(MainCanvas.newGame);
	}

	@Test
	public void aFreedSlotIsReusedFirstAndReleasesOnce() {
		newGame();
		final Entity entity = MainCanvas.allocEntity(1, false);
		final int slot = entity.slotId;
		assertEquals(slot, MainCanvas.entitySlots[1]);
		// Freeing returns the entity once; a second free of the same slot gives null.
		assertNotNull(MainCanvas.freeEntity(slot));
		assertEquals(-1, MainCanvas.entitySlots[1]);
		assertNull(MainCanvas.freeEntity(slot));
		// The freed slot is the next one handed out.
		assertEquals(slot, MainCanvas.allocEntity(2, false).slotId);
	}

	@Test
	public void aKilledEnemyStaysDeadUntilTheCheckpointIsRestored() {
		newGame();
		placeHero(200, 128);
		frames(25);
		final Entity enemy = spawned(1);
		// Three damage kills it at once.
		assertTrue(enemy.takeHit(MainCanvas.hero, 3));
		frames(30);
		assertNull(spawned(1));
		// Walking away and back does not bring a killed entry back.
		placeHero(24, 128);
		frames(30);
		placeHero(200, 128);
		frames(30);
		assertNull(spawned(1));
		MainCanvas.hero.applyHit(1, 60);
		framesUntil(9, 100);
		// Continuing after death restores the checkpoint, and with it the killed entry.
		press(SELECT);
		placeHero(200, 128);
		frames(25);
		assertNotNull(spawned(1));
	}

	@Test
	public void cameraStaysInsideTheMap() {
		newGame();
		MainCanvas.setCameraTarget(5000, 5000);
		MainCanvas.updateCamera(false);
		// The camera's largest value is the map size in pixels minus 129: 768 - 129 = 639 across,
		// and 160 - 129 = 31 down for this map.
		assertEquals(48 * 16 - 129, MainCanvas.cameraX);
		assertEquals(10 * 16 - 129, MainCanvas.cameraY);
		MainCanvas.setCameraTarget(-50, 10);
		MainCanvas.updateCamera(false);
		assertEquals(0, MainCanvas.cameraX);
		assertEquals(0, MainCanvas.cameraY);
	}

	@Test
	public void cellMaskSetsOneBitPerCoveredCell() {
		MainCanvas.mapPixelWidth = 1024;
		MainCanvas.mapPixelHeight = 1024;
		// The expected masks fit a grid of 256 pixel cells numbered row by row. x 300 to 600
		// covers columns 1 and 2, giving 6.
		assertEquals(6L, MainCanvas.buildCellMask(new short[] { 300, 0, 600, 100 }));
		// Negative x falls in column 0, and y up to 300 adds row 1, which is bit 4 with four
		// columns.
		assertEquals(1L | 1L << 4, MainCanvas.buildCellMask(new short[] { -20, 0, 10, 300 }));
		MainCanvas.mapPixelWidth = 256;
		// At width 256 there is one column, so row 2 is bit 2.
		assertEquals(1L << 2, MainCanvas.buildCellMask(new short[] { 0, 600, 10, 700 }));
	}

	@Test
	public void enemySightNeedsFacingDistanceAndAClearLine() {
		newGame();
		placeHero(470, 128);
		frames(30);
		// This enemy faces left when it spawns, so the hero at 400 is ahead of it and at 300 is
		// too far for 64.
		final Enemy enemy = (Enemy) spawned(2);
		placeHero(400, 128);
		assertTrue(enemy.canSeePlayer(64));
		placeHero(300, 128);
		assertFalse(enemy.canSeePlayer(64));
		enemy.clearFlag(0x80000001);
		placeHero(400, 128);
		assertFalse(enemy.canSeePlayer(64));
		placeHero(470, 128);
		assertTrue(enemy.canSeePlayer(200));
		placeHero(520, 128);
		// The hero at 520 lies beyond the wall that the patrol test finds near 473, so even a long
		// sight distance fails.
		assertFalse(enemy.canSeePlayer(200));
	}

	@Test
	public void patrollingEnemyTurnsAtAWallAndAtALedge() {
		newGame();
		placeHero(440, 128);
		frames(30);
		final Entity enemy = spawned(2);
		// Starts a right-facing patrol next to the wall; within 8 frames it has turned without
		// passing x 473.
		enemy.posX = enemy.originX = 470 << 8;
		enemy.clearFlag(0x80000001);
		enemy.setState(1);
		enemy.setAction(5);
		frames(8);
		assertTrue(enemy.hasFlag(0x80000001));
		assertTrue(enemy.posX >> 8 <= 473);
		enemy.posX = enemy.originX = 378 << 8;
		enemy.setFlag(0x80000001);
		enemy.setState(1);
		enemy.setAction(5);
		frames(10);
		assertFalse(enemy.hasFlag(0x80000001));
		// Going left from 378 it turns at the ledge and stays on the floor row.
		assertTrue(enemy.posX >> 8 >= 374);
		assertEquals(128, enemy.posY >> 8);
	}

	@Test
	public void aRollOrARecentHitKeepsTheHeroFromHarm() {
		newGame();
		final Hero hero = MainCanvas.hero;
		// The second hit in the same tick falls inside the first one's 20 ticks of protection.
		hero.applyHit(1, 10);
		hero.applyHit(1, 10);
		assertEquals(50, hero.stats[0]);
		frames(25);
		hero.applyHit(1, 10);
		assertEquals(40, hero.stats[0]);
		frames(25);
		// A roll gives its own invincibility, so the hit during it does nothing.
		press('7');
		hero.applyHit(1, 10);
		assertEquals(40, hero.stats[0]);
	}

	@Test
	public void spriteSheetDecodesRunsWithTheChosenPalette() throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(1);
		out.writeShort(3);
		out.writeShort(2);
		out.writeByte(2);
		// Each image has two palettes, with half its colours in each.
		final int[][] colors = { { 0, 0x1111, 0x2222, 0, 0x3333, 0x4444 }, { 0x5555, 0x6666, 0x7777, 0x8888 } };
		for (int image = 0; image < 2; ++image) {
			out.writeByte(2);
			out.writeShort(colors[image].length / 2);
			out.writeByte(2);
			for (int i = 0; i < colors[image].length; ++i) {
				out.writeShort(colors[image][i]);
			}
			out.writeInt(0);
			out.writeInt(2);
			// A run byte holds a length less one above a two-bit palette index, so 1 << 2 | 1
			// gives two pixels of index 1.
			out.writeByte(1 << 2 | 1);
			// Image 0 ends with four pixels of index 2 and image 1 with four of index 0.
			out.writeByte(3 << 2 | 2 - image * 2);
		}
		// The stream hands over one byte per read, as a resource stream may.
		final PackedSpriteSheet sheet = PackedSpriteSheet.load(new DataInputStream(new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
			// Forcing one byte per read makes the loader cope with short reads.
			public int read(final byte[] b, final int off, final int len) throws IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		}));
		assertArrayEquals(new short[] { 0x1111, 0x1111, 0x2222, 0x2222, 0x2222, 0x2222 }, sheet.decodeFrame(0, 6));
		sheet.selectImage(0, 1);
		assertArrayEquals(new short[] { 0x3333, 0x3333, 0x4444, 0x4444, 0x4444, 0x4444 }, sheet.decodeFrame(0, 6));
		sheet.selectImage(1, 1);
		// Image 1 with its second palette maps index 1 to 0x8888 and index 0 to 0x7777.
		assertArrayEquals(new short[] { (short) 0x8888, (short) 0x8888, 0x7777, 0x7777, 0x7777, 0x7777 }, sheet.decodeFrame(0, 6));
	}

	@Test
	public void animationRecordsAreReadExactly() throws Exception {
		final DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/bin/animation.bin"));
		final int count = dis.readShort();
		final int[] offsets = new int[count + 1];
		for (int i = 0; i <= count; ++i) {
			offsets[i] = dis.readInt();
		}
		for (int i = 0; i < count; ++i) {
			// The file starts with a count and count + 1 offsets. Each record must consume exactly
			// the bytes between its offset and the next.
			final int before = dis.available();
			assertNotNull(AnimationSet.load(dis));
			assertEquals(offsets[i + 1] - offsets[i], before - dis.available());
		}
	}

	@Test
	public void wrapTextBreaksAtMarkersAndAtTheWidth() {
		// A trailing marker adds no empty line.
		assertArrayEquals(new String[] { "ab", "cd" }, MoreGameScreen.wrapText("ab|cd|", MoreGameScreen.smallFont, 200));
		// A width that fits exactly "ab" forces the break.
		assertArrayEquals(new String[] { "ab", "cd" }, MoreGameScreen.wrapText("abcd", MoreGameScreen.smallFont, MoreGameScreen.smallFont.stringWidth("ab")));
		// Empty text wraps to null, not to an empty array.
		assertNull(MoreGameScreen.wrapText("", MoreGameScreen.smallFont, 200));
	}
}
