/*
 * Holds the state every actor shares and the per-tick rules over it. spawn copies a scene entry
 * into fields, and activate and update drive the animation clock and the subclass hooks updateAi
 * and updateState. updateMovement applies gravity and tile collision and leaves its results in
 * static fields, which must be read before the next entity moves. release writes the flags back so
 * the entry remembers them. Positions and velocities are fixed point with 8 fraction bits, so posX
 * >> 8 is the map pixel.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The base of every actor: the hero, the enemies and the level exit.
 *
 * A scene entry in MainCanvas.sceneData is a run of shorts starting at sceneOffsets[i]:
 * 0 type (index into MainCanvas.typeKinds: entityType, typeAnimations: animIndex, typeAttributes:
 * attributes), 1 x and 3 y in map pixels (the feet, centred), 2 flags (the low byte of flags),
 * 4..7 the box {left, top, right, bottom} relative to x, y, 8 layer, 9 attack reach (params[2]),
 * 10 params[9] (2 starts asleep), 11 groupIndex, 12 starting action, 13 unused; enemies go on
 * with 14 stats[15], 15 kind (params[0]), 16 health, 17 patrol range, 18 sight distance,
 * 19 dash ticks, 20..22 unused, 23 wake-up distance. getProperty(0x4000 | n) reads word n.
 *
 * A flag argument picks its word by its top bits, 0x80000000 flags, 0x40000000 extraFlags.
 * flags: 0x1 facing left, 0x2 a mark cleared before a checkpoint, 0x4 spawned wherever the camera
 * is, 0x8 drawable, 0x10 clears 0x2 in its entry on leaving the view, 0x20 killed (its entry
 * spawns no more until the checkpoint is restored).
 * extraFlags: 0x40000 attack connected, 0x80000 properties still to load, 0x100000 hit pending,
 * 0x1000000 velocityX follows the action's speed, 0x4000000 the action has played its last frame.
 *
 * Collision ids from MainCanvas.getTile: 1 and 15 (outside the map) are solid, 2 is a hazard,
 * anything else is open.
 */
public class Entity {
	/**
	 * Shared scratch for box results; inRange and hitObj overwrite it on every call, so a result
	 * is only valid until the next such call.
	 */
	public static short[] boundsBuffer = new short[4];
	private static final short[] otherBuffer = new short[4];
	/** The damage an enemy's hit deals the hero. */
	public static int contactDamage = 10;
	/** Results of the last updateMovement. */
	public static boolean onGround, hitWall, groundAhead, hitObstacle, touchedHazard;

	public int posX, posY, velocityX, velocityY, originX;
	public short[] bounds = new short[4];
	public int[] params = new int[10];
	public int[] stats = new int[20];
	public int state, stateTicks, action, frame, lastFrame, frameTicks, animIndex = -1, layer, flags, extraFlags;
	public int type, entityType, groupIndex, invincibleTime, sceneIndex = -1, slotId = -1;
	public boolean active;
	public Entity target;

	public static final short[] getSceneBounds(final int i, final short[] buf) {
		final short[] d = MainCanvas.sceneData;
		final int o = MainCanvas.sceneOffsets[i];
		buf[0] = (short) (d[o + 1] + d[o + 4]);
		buf[1] = (short) (d[o + 3] + d[o + 5]);
		buf[2] = (short) (d[o + 1] + d[o + 6]);
		buf[3] = (short) (d[o + 3] + d[o + 7]);
		return buf;
	}

	public static final void setSceneData(final int i, final int word, final int value) {
		MainCanvas.sceneData[MainCanvas.sceneOffsets[i] + word] = (short) value;
	}

	public final void setData(final int word, final int value) {
		if (sceneIndex >= 0) {
			setSceneData(sceneIndex, word, value);
		}
	}

	public final int getProperty(final int id) {
		if ((id & 0x4000) != 0) {
			return MainCanvas.sceneData[MainCanvas.sceneOffsets[sceneIndex] + (id & 0x3FFF)];
		}
		return id < 4 ? bounds[id] : stats[id];
	}

	public final boolean hasAttribute(final int attribute) {
		return (MainCanvas.typeAttributes[type] & attribute) != 0;
	}

	public final boolean hasFlag(final int flag) {
		// Bit 31 of the argument picks flags, otherwise extraFlags, and the mask drops both
		// selector bits. So 0x80000001 tests bit 0x1 of flags, and 0x44000000 tests 0x4000000 of
		// extraFlags. Any one of the bits is enough.
		return ((flag < 0 ? flags : extraFlags) & flag & 0x3FFFFFFF) != 0;
	}

	public final boolean hasFlags(final int flag) {
		// Unlike hasFlag, every bit in the mask must be set.
		return ((flag < 0 ? flags : extraFlags) & flag & 0x3FFFFFFF) == (flag & 0x3FFFFFFF);
	}

	public final void setFlag(final int flag) {
		if (flag < 0) {
			flags |= flag & 0x3FFFFFFF;
		} else {
			extraFlags |= flag & 0x3FFFFFFF;
		}
	}

	public final void clearFlag(final int flag) {
		if (flag < 0) {
			flags &= ~(flag & 0x3FFFFFFF);
		} else {
			extraFlags &= ~(flag & 0x3FFFFFFF);
		}
	}

	/** Sets the entity up from scene entry sceneIndex; a killed entry is refused unless flag is true. */
	public boolean spawn(final int slot, final int sceneIndex, final boolean flag) {
		final short[] d = MainCanvas.sceneData;
		final int o = MainCanvas.sceneOffsets[sceneIndex];
		// Word 2 holds the flags that release last wrote back, so an entry marked 0x20 is refused
		// here.
		if (!flag && (d[o + 2] & 0x20) != 0) {
			return false;
		}
		this.slotId = slot;
		this.sceneIndex = sceneIndex;
		type = d[o];
		entityType = MainCanvas.typeKinds[type];
		animIndex = MainCanvas.typeAnimations[type];
		flags = d[o + 2] & 0xFF;
		// Replaces every extra flag with just the one for properties still to load.
		extraFlags = 0x80000;
		posX = originX = d[o + 1] << 8;
		posY = d[o + 3] << 8;
		velocityX = velocityY = 0;
		for (int i = 0; i < 4; ++i) {
			bounds[i] = d[o + 4 + i];
		}
		layer = d[o + 8];
		params[2] = d[o + 9];
		params[9] = d[o + 10];
		groupIndex = d[o + 11];
		// setAction also clears the last-frame flag. lastFrame -1 makes frame 0 count as newly
		// entered on the first tick.
		setAction(d[o + 12]);
		lastFrame = -1;
		setState(0);
		invincibleTime = 0;
		target = null;
		active = false;
		return true;
	}

	public final void activate() {
		active = true;
		setFlag(0x80000008);
		updateAi();
	}

	/** Returns false when the entity holds no slot; otherwise keeps its flags in its entry. */
	public final boolean release() {
		if (slotId < 0) {
			return false;
		}
		// Only the low byte fits the entry's flag word; extraFlags are not stored and are rebuilt
		// by the next spawn.
		setData(2, flags & 0xFF);
		slotId = -1;
		active = false;
		return true;
	}

	public final void setActive(final boolean active) {
		this.active = active;
	}

	public void updateAi() {
	}

	public void updateState() {
	}

	public boolean takeHit(final Entity hitter, final int damage) {
		return false;
	}

	public final void update() {
		if (animIndex >= 0) {
			final AnimationSet as = MainCanvas.animations[animIndex];
			// A frame lasts duration ticks: with duration 3, frameTicks goes 1, 2, 3 and the third
			// tick moves on. A duration of 0 or less advances every tick.
			if (++frameTicks >= as.duration(action, frame)) {
				frameTicks = 0;
				if (++frame >= as.frameCount(action)) {
					frame = 0;
					// The action loops back to frame 0, but the flag stays set until the next
					// setAction, so callers can test it on any later tick.
					setFlag(0x44000000);
				}
			}
		}
		// updateState runs after the frame has advanced, so it sees this tick's frame;
		// invincibility counts down last.
		updateState();
		if (invincibleTime > 0) {
			--invincibleTime;
		}
	}

	/** Keeps the frame for the next tick's hit test and returns an entity that went inactive to the pool. */
	public final void postUpdate() {
		// Hero's hit test compares frame with lastFrame, so a hit frame strikes once, on the tick
		// it is entered, however long it lasts.
		lastFrame = frame;
		if (!active && slotId >= 0) {
			MainCanvas.freeEntity(slotId);
		}
	}

	public final void setState(final int state) {
		this.state = state;
		stateTicks = 0;
	}

	public final void setAction(final int action) {
		this.action = action;
		frame = 0;
		frameTicks = 0;
		clearFlag(0x44000000);
	}

	public final void turnAround() {
		flags ^= 1;
		velocityX = -velocityX;
	}

	public final boolean isTarget(final Entity e) {
		return target == e;
	}

	public final void setTarget(final Entity e) {
		target = e;
	}

	/** Faces e. */
	public final void followTarget(final Entity e) {
		// Equal x counts as right.
		face(e.posX < posX ? -1 : 1);
	}

	/** Faces left for a negative dir, otherwise right. */
	public final void face(final int dir) {
		if (dir < 0) {
			setFlag(0x80000001);
		} else {
			clearFlag(0x80000001);
		}
	}

	/** The box in map pixels {left, top, right, bottom}. */
	public final short[] box(final short[] buf) {
		buf[0] = (short) ((posX >> 8) + bounds[0]);
		buf[1] = (short) ((posY >> 8) + bounds[1]);
		buf[2] = (short) ((posX >> 8) + bounds[2]);
		buf[3] = (short) ((posY >> 8) + bounds[3]);
		return buf;
	}

	/** e's box overlaps the strip from this entity's centre to reach pixels past its front edge. */
	public final boolean inRange(final Entity e, final int reach) {
		// Example facing right at pixel 100 with bounds[2] 6 and reach 14: the zone spans x 100 to
		// 120 and keeps the box's own top and bottom.
		final short[] zone = box(boundsBuffer);
		if (hasFlag(0x80000001)) {
			zone[0] -= reach;
			zone[2] = (short) (posX >> 8);
		} else {
			zone[0] = (short) (posX >> 8);
			zone[2] += reach;
		}
		return MainCanvas.rectsOverlap(zone, e.box(otherBuffer));
	}

	public final boolean hitObj(final Entity e) {
		return MainCanvas.rectsOverlap(box(boundsBuffer), e.box(otherBuffer));
	}

	public final void initMotion() {
		velocityX = actionSpeed();
		velocityY = 0;
	}

	/** The current action's speed toward the facing side, in 1/256 pixel per tick. */
	public final int actionSpeed() {
		final int speed = MainCanvas.animations[animIndex].speed(action);
		return hasFlag(0x80000001) ? -speed : speed;
	}

	private static boolean isSolid(final int x, final int y) {
		// Tiles are 16 pixels square, so a pixel coordinate shifted right by 4 is a tile index.
		final int id = MainCanvas.getTile(x >> 4, y >> 4);
		return id == 1 || id == 15;
	}

	/** Whether a tile in the pixel rectangle is solid, or with hazard true, a hazard. */
	private static boolean anyTile(final int x0, final int y0, final int x1, final int y1, final boolean hazard) {
		// Both tile ranges are inclusive, so a rectangle one pixel wide still checks its column.
		for (int ty = y0 >> 4; ty <= y1 >> 4; ++ty) {
			for (int tx = x0 >> 4; tx <= x1 >> 4; ++tx) {
				if (hazard ? MainCanvas.getTile(tx, ty) == 2 : isSolid(tx << 4, ty << 4)) {
					return true;
				}
			}
		}
		return false;
	}

	public static final boolean lineClear(final int x0, final int y0, final int x1, final int y1) {
		final int dx = x1 - x0;
		final int dy = y1 - y0;
		// Samples about every 4 pixels along the longer axis and includes both ends. For example,
		// dx 40 and dy 0 give steps 11 and twelve points from x0 to x1.
		final int steps = (Math.max(Math.abs(dx), Math.abs(dy)) >> 2) + 1;
		for (int i = 0; i <= steps; ++i) {
			if (isSolid(x0 + dx * i / steps, y0 + dy * i / steps)) {
				return false;
			}
		}
		return true;
	}

	/** Gravity, then the move along x and y against solid tiles; sets the static results. */
	public final void updateMovement() {
		if ((extraFlags & 0x1000000) != 0) {
			velocityX = actionSpeed();
		}
		// Gravity adds 128 only while velocityY is below 2048, so a fall tops out at 8 pixels per
		// tick. A jump's -1792 climbs to that cap in steps of exactly 128.
		if (velocityY < 2048) {
			velocityY += 128;
		}
		hitWall = false;
		onGround = false;
		int x = posX + velocityX >> 8;
		int y = posY >> 8;
		// Only the leading column is tested, from the top row to the row above the feet, so the
		// floor under the feet never counts as a wall.
		if (velocityX > 0 && anyTile(x + bounds[2] - 1, y + bounds[1], x + bounds[2] - 1, y + bounds[3] - 1, false)) {
			hitWall = true;
			// Snaps the box's right edge onto the solid tile's left boundary. With bounds[2] 6 and
			// a new x of 92, pixel 97 lies in the tile starting at 96, so posX becomes 90.
			posX = ((x + bounds[2] - 1 >> 4 << 4) - bounds[2]) << 8;
		} else if (velocityX < 0 && anyTile(x + bounds[0], y + bounds[1], x + bounds[0], y + bounds[3] - 1, false)) {
			hitWall = true;
			// The mirror case: the left edge moves to the start of the tile after the solid one.
			posX = ((x + bounds[0] >> 4) + 1 << 4) - bounds[0] << 8;
		} else {
			posX += velocityX;
		}
		x = posX >> 8;
		y = posY + velocityY >> 8;
		// The probe is row y + bounds[3], just under the box. At rest velocityY is 128 here,
		// because gravity was just added, so a standing entity finds its floor again and sets
		// onGround every tick.
		if (velocityY > 0 && anyTile(x + bounds[0], y + bounds[3], x + bounds[2] - 1, y + bounds[3], false)) {
			onGround = true;
			velocityY = 0;
			// Puts the feet on the tile's top boundary: with bounds[3] 0 and y 130, the tile
			// starts at 128 and posY becomes 128.
			posY = (y + bounds[3] >> 4 << 4) - bounds[3] << 8;
		} else if (velocityY < 0 && anyTile(x + bounds[0], y + bounds[1], x + bounds[2] - 1, y + bounds[1], false)) {
			velocityY = 0;
			posY = ((y + bounds[1] >> 4) + 1 << 4) - bounds[1] << 8;
		} else {
			posY += velocityY;
		}
		y = posY >> 8;
		// Includes the row under the feet, so a hazard tile stood on also counts.
		touchedHazard = anyTile(x + bounds[0], y + bounds[1], x + bounds[2] - 1, y + bounds[3], true);
		final int front = hasFlag(0x80000001) ? x + bounds[0] - 1 : x + bounds[2];
		// Checks one pixel past the front edge in the row under the feet. It is false over a
		// ledge, so hitObstacle is true at a ledge as well as at a wall.
		groundAhead = anyTile(front, y + bounds[3], front, y + bounds[3], false);
		hitObstacle = hitWall || !groundAhead;
	}

	public final void draw(final Graphics g) {
		drawSprite(g);
	}

	public void drawSprite(final Graphics g) {
		if (animIndex >= 0) {
			// Subtracting the camera turns map pixels into screen pixels.
			MainCanvas.animations[animIndex].draw(g, action, frame, (posX >> 8) - MainCanvas.cameraX, (posY >> 8) - MainCanvas.cameraY, hasFlag(0x80000001));
		}
	}
}
