/**
 * The player's character. Its actions in its AnimationSet: 0 idle, 1 walk, 2 run, 3 jump or fall,
 * 4 crouch, 5 attack, 6 roll, 7 hurt, 8 death.
 */
public final class Hero extends Entity {
	public Entity leftTarget, rightTarget;
	private boolean running;
	private boolean grounded;

	public final boolean spawn(final int slot, final int sceneIndex, final boolean flag) {
		if (!super.spawn(slot, sceneIndex, flag)) {
			return false;
		}
		// stats[0] is current health and stats[1] full health; both start from entry word 16.
		stats[0] = stats[1] = getProperty(0x4000 | 16);
		return true;
	}

	public final void onSceneLoaded() {
		leftTarget = null;
		rightTarget = null;
		running = false;
		MainCanvas.setCameraTarget(posX >> 8, (posY >> 8) - 16);
	}

	/** A hit counts unless invincibleTime runs, as during a roll or just after another hit. */
	public final void applyHit(final int kind, final int damage) {
		// A dying hero ignores hits. A hit that counts gives 20 ticks of protection, so another
		// hit in the same tick changes nothing.
		if (invincibleTime > 0 || action == 8) {
			return;
		}
		stats[0] -= damage;
		play(7);
		invincibleTime = 20;
	}

	private void play(final int action) {
		// Restarts an action only when it changes, so a held key does not keep resetting frame 0.
		if (this.action != action) {
			setAction(action);
		}
	}

	private int speedOf(final int action) {
		return MainCanvas.animations[animIndex].speed(action);
	}

	public final void updateState() {
		if (action == 8) {
			// The continue prompt follows once the death action has played.
			if (hasFlag(0x44000000)) {
				MainCanvas.setGameState(9);
			}
			return;
		}
		if (leftTarget != null && !leftTarget.active) {
			leftTarget = null;
		}
		if (rightTarget != null && !rightTarget.active) {
			rightTarget = null;
		}
		final int dir = MainCanvas.isKeyDown(4) ? -1 : (MainCanvas.isKeyDown(8) ? 1 : 0);
		// A double tap latches running until no direction is held.
		if (MainCanvas.isKeyDoubleTapped(12)) {
			running = true;
		} else if (dir == 0) {
			running = false;
		}
		// Attack, roll and hurt block new input until their last frame has played.
		final boolean busy = (action == 5 || action == 6 || action == 7) && !hasFlag(0x44000000);
		// grounded is the previous tick's onGround, because updateMovement runs later in this
		// method.
		if (!busy && grounded) {
			if (dir != 0) {
				face(dir);
			}
			if (MainCanvas.isKeyPressed(16384)) {
				play(5);
			} else if (MainCanvas.isKeyPressed(768)) {
				face(MainCanvas.isKeyPressed(256) ? -1 : 1);
				play(6);
				invincibleTime = 12;
			} else if (MainCanvas.isKeyPressed(1)) {
				play(3);
				// -1792 is 7 pixels per tick upward before gravity.
				velocityY = -1792;
			} else if (MainCanvas.isKeyDown(2)) {
				play(4);
			} else {
				play(dir == 0 ? 0 : (running ? 2 : 1));
			}
		}
		if (action == 3) {
			// velocityX is only set while grounded, so in the air it keeps its value from takeoff.
			if (grounded) {
				velocityX = dir * speedOf(running ? 2 : 1);
			}
		} else {
			velocityX = actionSpeed();
		}
		// Comparing frame with lastFrame lets a hit frame strike only once.
		if (action == 5 && frame != lastFrame && MainCanvas.animations[animIndex].isHitFrame(action, frame)) {
			final Entity target = hasFlag(0x80000001) ? leftTarget : rightTarget;
			if (target != null && inRange(target, 14)) {
				target.takeHit(this, 1);
			}
		}
		updateMovement();
		grounded = onGround;
		// Health at or below zero, or touching a hazard, starts the death action. From then on
		// only the first branch of this method runs.
		if (stats[0] <= 0 || touchedHazard) {
			play(8);
			velocityX = 0;
		} else if (!grounded && !busy) {
			play(3);
		}
		MainCanvas.setCameraTarget(posX >> 8, (posY >> 8) - 16);
	}
}
