/*
 * Holds one entity type's animations. load reads a sprite sheet and then the per-action frame
 * tables from a stream. After that, duration, frameCount, isHitFrame and speed answer the per-tick
 * questions that Entity.update and Hero ask, and draw places a frame relative to the entity's
 * feet, mirrored for a left-facing entity.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One record of /bin/animation.bin, read by load():
 * a PackedSpriteSheet (see PackedSpriteSheet.load), a byte action count, then per action a byte
 * frame count, a signed byte speed (1/16 pixel per tick toward the facing side) and per frame five
 * bytes: sheet frame, x and y of the frame's top-left corner relative to the entity's position
 * when facing right, duration in ticks, and hit flag (1: an attack lands on this frame).
 */
public final class AnimationSet {
	private PackedSpriteSheet sheet;
	/** Five bytes per frame, per action. */
	private byte[][] frames;
	private byte[] speeds;

	public static final AnimationSet load(final DataInputStream dis) throws Exception {
		final AnimationSet set = new AnimationSet();
		set.sheet = PackedSpriteSheet.load(dis);
		final int actionCount = dis.readByte();
		set.frames = new byte[actionCount][];
		set.speeds = new byte[actionCount];
		for (int i = 0; i < actionCount; ++i) {
			// The frame count is a signed byte and each frame takes five bytes. readFully keeps
			// reading until the whole table is filled, even from a stream that returns short
			// reads.
			set.frames[i] = new byte[dis.readByte() * 5];
			set.speeds[i] = dis.readByte();
			dis.readFully(set.frames[i]);
		}
		return set;
	}

	public final void release() {
		if (sheet != null) {
			sheet.release();
		}
		// After release the set holds no data, so it must be loaded again before any accessor is
		// called.
		sheet = null;
		frames = null;
		speeds = null;
	}

	public final int frameCount(final int action) {
		return frames[action].length / 5;
	}

	public final int duration(final int action, final int frame) {
		return frames[action][frame * 5 + 3];
	}

	/** The speed in 1/256 pixel per tick, as velocityX takes it. */
	public final int speed(final int action) {
		// Example: a stored speed of 48 becomes 768, which updateMovement shifts down by 8 to move
		// 3 pixels per tick.
		return speeds[action] << 4;
	}

	public final boolean isHitFrame(final int action, final int frame) {
		return frames[action][frame * 5 + 4] != 0;
	}

	/** x, y is the entity's position on screen; a flipped frame is mirrored around it. */
	public final void draw(final Graphics g, final int action, final int frame, final int x, final int y, final boolean flipped) {
		final int i = frame * 5;
		final int sheetFrame = frames[action][i];
		// Mirroring keeps the frame the same distance away on the other side. An offset of 2 with
		// a 10 pixel wide frame covers x+2..x+12 facing right and x-12..x-2 flipped.
		final int offsetX = flipped ? -frames[action][i + 1] - sheet.frameWidth(sheetFrame) : frames[action][i + 1];
		sheet.drawFrame(g, sheetFrame, x + offsetX, y + frames[action][i + 2], 20, flipped ? 4 : 0);
	}
}
