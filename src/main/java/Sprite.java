/**
 * Simulates one game object in 8-bit fixed-point 3D space and owns the shared tile map it moves
 * over. update dispatches on kind to a per-kind routine that steps a state machine, sets
 * velocities, then calls move, bounce or slide to apply them axis by axis against bounds, other
 * sprites and solid tiles. The static map is a flat byte array six columns wide, read through
 * tileAt, classified by kindAt and isBlocked, and changed by setTile, which also spawns effects
 * through GameCanvas. Map shuffling copies 60-byte blocks out of mapBackup, so backupMap must run
 * before clearRegion or copyTopToBottom.
 */
public final class Sprite {
	
	/**
	 * Positions are fixed point with 8 fractional bits; the tile fields hold the same positions in
	 * whole units and change only through updateTile.
	 */
	public int posX, posY, posZ, tileX, tileY, tileZ;
	public int width, height, depth;
	/**
	 * Movement box in whole units; an axis is out of bounds when the low edge is below the start
	 * or the high edge reaches start plus size.
	 */
	public int boundX, boundY, boundZ, boundW, boundH, boundD;
	/**
	 * Sprites that move treats as obstacles; empty by default, so no sprite collisions happen
	 * until it is assigned.
	 */
	public Sprite[] others;
	/**
	 * Accelerations are added to velocity only by bounce and slide; the default accZ of -128 pulls
	 * down along Z each tick.
	 */
	public int velX, velY, velZ, accX = 0, accY = 0, accZ = -128;
	/**
	 * Meaning depends on kind: for the player and enemies index 4 is health in 0..1000 and index 1
	 * offsets its per-tick drain; for the chaser index 0 is its Y speed goal.
	 */
	public int[] stats;
	public int kind, variant, state;
	public boolean blocked;
	public int ticks, lifetime;
	public boolean dead;
	public Sprite target;
	public SpriteAnimator animator;
	public static byte[] mapData, mapBackup;
	public static int mapRows;
	
	public Sprite(int i) {
		kind = i;	
		others = new Sprite[0];
		dead = false;
		// configure runs here while variant is still 0, so a player built this way gets the
		// variant 0 stats unless configure is called again after variant is set.
		configure();
	}
	
	public final void configure() {
		switch (kind) {
		case 100: // effect
			// Bounds span x from -48 to 48, matching the six 16-unit map columns that tileAt
			// offsets by 48.
			setBounds(-3*16, -100, 0, 6*16, 100*100, 1000);
			break;
		case 1: // player
			setSize(10, 10, 24);
			setBounds(-3*16, -100, 0, 6*16, 100*100, 1000);
			velY = -70 * 8;
			state = 8;
			stats = new int[8]; // 2: jump force, 4: health, 5: bonus jumps, 7: crystal
			stats[4] = 1000;
			stats[5] = 0;
			stats[6] = 0;
			stats[7] = 0;
			switch (variant) {
			case 0:
				stats[0] = 2;
				stats[1] = 2;
				stats[2] = 2;
				stats[3] = 2;
				break;
			case 1:
				stats[0] = 2;
				stats[1] = 2;
				stats[2] = 3;
				stats[3] = 0;
				break;
			case 2:
				stats[0] = 2;
				stats[1] = 2;
				stats[2] = 1;
				stats[3] = 4;
				break;
			}
			break;
		case 2: // player chaser
			setSize(14, 40, 20);
			setBounds(-3*16, -1000, 0, 6*16, 100*100, 1000);
			velY = -1100;
			state = 1;
			stats = new int[2];
			stats[0] = -1100;
			stats[1] = 0;
			break;
		case 3: // enemy
			setSize(10, 10, 24);
			setBounds(-3*16, -100, 0, 6*16, 100*100, 1000);
			velY = -70 * 8;
			state = 1;
			stats = new int[5];
			stats[4] = 1000;
			stats[0] = 2;
			stats[1] = 2;
			stats[2] = 2;
			stats[3] = 2;
			break;
		case 4: // trail
			setSize(10, 10, 15);
			lifetime = 60;
			setBounds(-3*16, -100, 0, 6*16, 100*100, 1000);
			break;
		}
	}
	
	public final void setPosition(int x, int y, int z) {
		// Takes whole units, so x 5 becomes posX 1280.
		posX = toFixed(x);
		posY = toFixed(y);
		posZ = toFixed(z);
	}
	
	public final void setSize(int w, int h, int d) {
		width = w;
		height = h;
		depth = d;
		updateTile();
	}
	
	public final void setState(int i) {
		state = i;
		// Resetting ticks matters because every state timeout (40, 80 or 10 ticks) counts from the
		// last setState.
		ticks = 0;
	}
	
	public final void setBounds(int x, int y, int z, int w, int h, int d) {
		boundX = x;
		boundY = y;
		boundZ = z;
		boundW = w;
		boundH = h;
		boundD = d;
	}
	
	/* MOVEMENT: collision-checked motion */
	
	public final void move() {
		// Moves one axis at a time so a blocked axis doesn't cancel the others; each step is
		// undone if the sprite leaves its bounds or overlaps a sprite in others, and X and Y steps
		// are also undone when the tile under the centre of the low-Y edge is solid. The Z step
		// ignores tiles.
		boolean hitX, solid, outside = false, hitZ = false, hitY = false;
		int px, py, pz;
		px = posX;
		py = posY;
		pz = posZ;
		posX += velX;
		updateTile();
		outside = (tileX < boundX) || (tileX + width >= boundX + boundW);
		hitX = false;
		for (int i = 0; i < others.length; i++) {
			hitX = hitX || overlaps(this, others[i]);
		}
		solid = isSolid(kindAt(tileX + (width/2), tileY));
		if (outside || solid || hitX) {
			posX = px;
			updateTile();
		}
		posY += velY;
		updateTile();
		outside = (tileY < boundY) || (tileY + height >= boundY + boundH);
		solid = isSolid(kindAt(tileX + (width/2), tileY)); 
		hitY = false;
		for (int i = 0; i < others.length; i++) {
			hitY = hitY || overlaps(this, others[i]);
		}
		if (outside || solid || hitY) {
			posY = py;
			updateTile();
		}
		posZ += velZ;
		updateTile();
		outside = (tileZ < boundZ) || (tileZ + depth >= boundZ + boundD); 
		hitZ = false;
		for (int i = 0; i < others.length; i++) {
			hitZ = hitZ || overlaps(this, others[i]);
		}
		if (outside || hitZ) {
			posZ = pz;
			updateTile();
		}
		// blocked means the Y step was stopped by a solid tile.
		blocked = solid;
		if (kind == 1) {
			// For the player only, push sideways one unit per loop out of a wall that covers one
			// side edge but not the other, so a left edge inside a slope moves right until it
			// clears.
			while (isBlocked(tileX, tileY) && !isBlocked(tileX + width, tileY)) {
				posX += 256;
				updateTile();
			}
			while (isBlocked(tileX + width, tileY) && !isBlocked(tileX, tileY)) {
				posX -= 256;
				updateTile();
			}
		}
	}
	
	/**
	 * Applies acceleration, then moves per axis: an X or Y bound undoes the step and reverses and
	 * halves that velocity (velX 100 becomes -50), while a Z bound undoes it and scales all three
	 * velocities by 3/4, so a falling sprite settles. No tile or sprite checks are made.
	 */
	public final void bounce() {
		boolean outside;
		int px, py, pz;
		px = posX;
		py = posY;
		pz = posZ;
		velX += accX;
		velY += accY;
		velZ += accZ;
		posX += velX;
		updateTile();
		outside = (tileX < boundX) || (tileX + width >= boundX + boundW);
		if (outside) {
			posX = px;
			velX /= -2;
			updateTile();
		}
		posY += velY;
		updateTile();
		outside = (tileY < boundY) || (tileY + height >= boundY + boundH);
		if (outside) {
			posY = py;
			velY /= -2;
			updateTile();
		}
		posZ += velZ;
		updateTile();
		outside = (tileZ < boundZ) || (tileZ + depth >= boundZ + boundD); 
		if (outside) {
			posZ = pz;
			velZ = velZ * 3 / 4;
			velX = velX * 3 / 4;
			velY = velY * 3 / 4;
			updateTile();
		}
		blocked = false;
	}
	
	/**
	 * Works like bounce but tests only the position point against bounds, not the sprite's extent,
	 * and leaves the tile fields unchanged, so callers read position through toTile.
	 */
	public final void slide() {
		boolean outside;
		int px, py, pz;
		px = posX;
		py = posY;
		pz = posZ;
		velX += accX;
		velY += accY;
		velZ += accZ;
		posX += velX;
		outside = (toTile(posX) < boundX) || (toTile(posX) >= boundX + boundW);
		if (outside) {
			posX = px;
			velX /= -2;
		}
		posY += velY;
		outside = (toTile(posY) < boundY) || (toTile(posY) >= boundY + boundH);
		if (outside) {
			posY = py;
			velY /= -2;
		}
		posZ += velZ;
		outside = (toTile(posZ) < boundZ) || (toTile(posZ) >= boundZ + boundD); 
		if (outside) {
			posZ = pz;
			velZ = velZ * 3 / 4;
			velX = velX * 3 / 4;
			velY = velY * 3 / 4;
		}
	}
	
	/* PERSONAGE: common behaviours */
	
	public final void update() {
		switch (kind) {
		case 1:
			updatePlayer();
			break;

		case 2:
			updateChaser();
			break;
			
		case 3:
			updateEnemy();
			break;
			
		case 4:
			updateTrail();
			break;
			
		case 100:
			updateEffect();
			break;
		}
	}
	
	public final void updateTile() {
		// Must follow each change to the pos fields, since move, overlaps and the tile lookups
		// read only the tile fields.
		tileX = toTile(posX);
		tileY = toTile(posY);
		tileZ = toTile(posZ);
	}
	
	/**
	 * Runs one tick: a state step (1 ground movement, 2 and 5 airborne along Z, 4 bonus jump, 6
	 * side-spring run, 7 hit by the chaser, 8 animation only), then health clamping and a reaction
	 * to the tile under the sprite's centre.
	 */
	public final void updatePlayer() {
		boolean jump;
		ticks++;
		switch (state) {
		case 1:
			if (animator.sequence != 0) {
				if (animator.finished) {
					animator.setSequence(0);
				} else {
					animator.advance();
				}
			} else {
				animator.advanceLooping();
			}
			if (GameCanvas.instance.dirX > 0) {
				velX = 8 * 64;
			} else if (GameCanvas.instance.dirX < 0) {
				velX = -8 * 64;
			} else {
				velX = 0;
				if (GameCanvas.instance.dirY < 0) {
					// Example: stats[2] 2 gives velZ 512 + 256 = 768; landing comes in state 2
					// once tileZ drops to 3 or less.
					velZ = (8 * 64) + (2 * 64 * stats[2]);
					setState(2);
					animator.setSequence(1);
				}
			}
			applyGravity();
			move();
			// Health drain per tick is 5 - stats[1], so 3 with the configured stats[1] of 2.
			stats[4] -= 5 - stats[1];
			// actionHeld == 0 means the bonus jump fires only on a fresh press, and each one
			// spends one of stats[5].
			jump = (stats[5] > 0) && (GameCanvas.instance.actionInput > 0) && (GameCanvas.instance.actionHeld == 0);
			if (jump) {
				stats[5]--;
				setState(4);
				animator.setSequence(10);
				velY = -(10 * 125);
				velZ = 64;
			}
			break;
		case 2:
		case 5:
			// State 5 animates at half rate.
			if ((state == 2) || (ticks % 2) == 0) {
				animator.advance();
			}
			velX = 0;
			velZ -= 128;
			move();
			// Landing snaps posZ to 0 so the next jump starts from the floor.
			if (tileZ <= 3) {
				posZ = 0;
				updateTile();
				setState(1);
				animator.setSequence(0);
			}
			break;
		case 4:
			if (animator.sequence == 10) {
				animator.advance();
				if (animator.finished) {
					animator.setSequence(11);
				}
			} else {
				animator.advanceLooping();
			}
			velX = 0;
			applyGravity();
			move();
			if ((ticks % 2) == 0) {
				GameCanvas.spawnSmoke(tileX + (width/2), tileY + (height/2), tileZ + (depth/2), 5);
			}
			// After 40 ticks the bonus jump ends with velZ 0, so state 2 lets it fall back along
			// Z, leaving a trail sprite.
			if (ticks > 40) {
				setState(2);
				animator.setSequence(12);
				velZ = 0;
				GameCanvas.spawnTrail(this);
			}
			break;
		case 6:
			animator.advanceLooping();
			if (GameCanvas.instance.dirX > 0) {
				// Example: stats[0] 2 gives 448 + 64 = 512.
				velX = (7 * 64) + (2 * 16 * stats[0]);
			} else if (GameCanvas.instance.dirX < 0) {
				velX = -(7 * 64) - (2 * 16 * stats[0]);
			} else {
				velX = 0;
			}
			applyGravity();
			move();
			if ((ticks % 2) == 0) {
				GameCanvas.spawnSmoke(tileX + (width/2), tileY + height, tileZ, 5);
			}
			// After 80 ticks the run ends with a launch from Z 5 units at velZ 1500.
			if (ticks > 80) {
				posZ = toFixed(5);
				velZ = 1500;
				setState(2);
				animator.setSequence(7);
				GameCanvas.spawnPuff(tileX + (width/2), tileY + (height/2));
			}
			break;
		case 7:
			if ((ticks % 2) == 0) {
				if ((animator.sequence != 3) && (animator.finished)) {
					animator.setSequence(2);
				} else {
					animator.advance();
				}
			}
			bounce();
			break;
		case 8:
			animator.advanceLooping();
			break;
		}
		// Health is clamped before the tile effects, so a drink can leave it above 1000 until the
		// next tick's clamp.
		if (stats[4] < 0) {
			stats[4] = 0;
		}
		if (stats[4] > 1000) {
			stats[4] = 1000;
		}
		int x = tileX + (width / 2), y = tileY + (height / 2);
		switch (kindAt(x, y)) {
		case 2: // breakable
			if ((state == 4) || (state == 5) || (state == 6)) {
				// no friction
			} else {
				// Example: stats[3] 2 removes 4/18 of the speed, so velX 512 becomes 512 - 113 =
				// 399; variant 1's stats[3] of 0 removes a third.
				velX -= velX * (6 - stats[3]) / 18;
				velY -= velY * (6 - stats[3]) / 18;
			}
			if (tileAt(x, y) == 16) {
				if (state != 7) {
					GameCanvas.spawnSpark(x, y);
				}
			}
			// Breakables, drinks and orbs only react while the sprite is under 32 units up in Z.
			if (tileZ < (2 * 16)) {
				setTile(x, y, (byte) 0);
				GameCanvas.instance.vibrate(50);
			}
			break;
		case 4: // water
			if ((state == 4) || (state == 2) || (state == 5) || (state == 6) || (state == 7)) {
				// no effect
			} else {
				if (velX < -512) {
					velX = -512;
				}
				if (velX > 512) {
					velX = 512;
				}
				if (velY < -512) {
					velY = -512;
				}
				if (animator.sequence == 0) {
					animator.setSequence(9);
					GameCanvas.instance.vibrate(20);
				}
			}
			if (!((state == 4) || (state == 2) || (state == 5) || (state == 7))) {
				switch (tileAt(x, y)) {
				case 23:
					GameCanvas.spawnSparkle(tileX + (width/2), tileY + (height/2));
					break; 
				}
			}
			
			break;
		case 5: // drink
			if (tileZ < (2 * 16)) {
				stats[4] += 200;
				setTile(x, y, (byte) 0);
			}
			break;
		case 6: // orb
			if (tileZ < (2 * 16)) {
				// Bonus jumps are capped at one; an orb is left on the map while one is held.
				if (stats[5] < 1) {
					stats[5]++;
					setTile(x, y, (byte) 0);
				}
			}
			break;
		case 7: // spring top
			if ((state == 1) || (state == 3)) {
				velZ = 4 * 512;
				setState(5);
				animator.setSequence(7);
				GameCanvas.instance.vibrate(50);
			}
			break;
		case 8: // spring side
			if ((state == 1) || (state == 3)) {
				setState(6);
				animator.setSequence(5);
				posZ += toFixed(7);
				velY = -(10 * 125);
				setTile(x, y, (byte) 0);
			}
			break;
		case 11: // pickup
			if ((state == 2) || (state == 5) || (state == 7)) {
				// nothing
			} else {
				stats[6]++;
				setTile(x, y, (byte) 0);
			}
			break;
		case 12: // pickup worth 5
			if ((state == 2) || (state == 5) || (state == 7)) {
				// nothing
			} else {
				stats[6] += 5;
				setTile(x, y, (byte) 0);
			}
			break;
		case 15: // crystal
			// The crystal can be taken only while the current level's flag, at index levelNumber -
			// 1, is 0.
			if ((GameCanvas.instance.flags[GameCanvas.instance.levelNumber - 1] == 0)) {
				if ((state == 2) || (state == 5) || (state == 7)) {
					// nothing
				} else {
					setTile(x, y, (byte) 0);
					stats[7] = 1;
				}
			}
			break;
		}
	}
	
	private void applyGravity() {
		int lim;
		boolean jump;
		// Example: stats[0] 2 and health 1000 give -700 - 100 - 333 = -1133, so more health allows
		// a larger negative Y speed; velY approaches the limit by 15 per tick.
		lim = -10 * 70 - (10 * 5 * stats[0]) - (stats[4] / 3);
		jump = ((state == 2) || (state == 5));
		if (jump) {
			lim = -(10 * 125);
		}
		if (state == 6) {
			lim = -(10 * 125);
		}
		if (state == 4) {
			lim = -(10 * 125);
		}
		// When blocked, velY is left as it is and only Z motion stops. A bonus jump ends here by
		// dropping to state 2.
		if (blocked) {
			velZ = 0;
			if (state == 4) {
				setState(2);
			}
		} else {
			if (velY > lim) {
				velY -= 15;	
			}
			if (velY < lim) {
				velY = lim;
			}
		}
	}
	
	public final void activate() {
		// Starts sequence 8 only from sequence 0, so repeated calls don't restart it.
		if (animator.sequence == 0) {
			animator.setSequence(8);
		}
	}

	/* ENEMIES: special behaviours */
	
	public final void updateEnemy() {
		int dx = 0, dy = 0;
		ticks++;
		// Enemies more than 140 units below the player's Y skip everything but the tick count: no
		// movement, animation or health drain.
		if (toTile(posY) < toTile(GameCanvas.instance.player.posY) - (14 * 10)) {
			return;
		}
		switch (state) {
		case 1:
			// Steers around a blocked tile 8 units ahead by testing 16 units to each side; if both
			// sides are open, dx ends as 1.
			if (isBlocked(tileX + (width / 2), tileY - 8) && !isBlocked(tileX + (width / 2) - 16, tileY - 8)) {
				dx = -1;
			}
			if (isBlocked(tileX + (width / 2), tileY - 8) && !isBlocked(tileX + (width / 2) + 16, tileY - 8)) {
				dx = 1;
			}
			// Water ahead starts a jump along Z.
			if (kindAt(tileX + (width / 2), tileY - 8) == 4) {
				dy = -1;
			}
			// Animation advances on two of every three ticks.
			if ((ticks % 3) != 0) {
				if ((animator.sequence != (variant == 0 ? 13 : 17))) {
					if (animator.finished) {
						animator.setSequence((variant == 0 ? 13 : 17));
					} else {
						animator.advance();
					}
				} else {
					animator.advanceLooping();
				}
			}
			if (dx > 0) {
				velX = 8 * 64;
			} else if (dx < 0) {
				velX = -8 * 64;
			} else {
				velX = 0;
			}
			if (dy < 0) {
				velZ = (10 * 64) + (64 * stats[2]);
				setState(2);
				animator.setSequence((variant == 0 ? 14 : 18));
			}
			applyGravityLite();
			move();
			break;
		case 2:
			animator.advance();
			velX = 0;
			velZ -= 128;
			move();
			if (tileZ <= 3) {
				posZ = 0;
				updateTile();
				setState(1);
				animator.setSequence((variant == 0 ? 13 : 17));
			}
			break;
		case 3:
			if ((ticks % 2) == 0) {
				if ((animator.sequence != (variant == 0 ? 16 : 20)) 
					&& (animator.finished)) {
					animator.setSequence((variant == 0 ? 16 : 20));
				} else {
					animator.advance();
				}
			}
			bounce();
			break;
		}
		// updateTrail can set stats[1] to 15, which makes the drain -10: health then rises 10 per
		// tick up to 1000.
		stats[4] -= 5 - stats[1];
		if (stats[4] < 0) {
			stats[4] = 0;
		}
		if (stats[4] > 1000) {
			stats[4] = 1000;
		}
		int x = tileX + (width / 2), y = tileY + (height / 2);
		switch (kindAt(x, y)) {
		case 2: // breakable
			velX -= velX * (6 - stats[3]) / 20;
			velY -= velY * (6 - stats[3]) / 20;
			if (tileZ < (2 * 16)) {
				setTile(x, y, (byte) 0);
			}
			break;
		case 4: // water
			if ((state == 2) || (state == 3)) {
				// no effect
			} else {
				if (velX < -512) {
					velX = -512;
				}
				if (velX > 512) {
					velX = 512;
				}
				if (velY < -512) {
					velY = -512;
				}
			}
			if ((state == 2) || (state == 3)) {
				// nothing
			} else {
				switch (tileAt(x, y)) {
				case 23:
					GameCanvas.spawnSparkle(tileX + (width/2), tileY + (height/2));
					break; 
				}
			}
			break;
		}
		// Each tick tests one of the first three enemies in rotation; on contact this enemy
		// switches to state 3 and bounces, with a hard knockback only if its velY is -512 or
		// lower.
		target = GameCanvas.instance.enemies[ticks % 3];
		if (overlaps(this, target) && state != 3) {
			setState(3);
			if (velY > -512) {
				animator.setSequence((variant == 0 ? 16 : 20));
			} else {
				velY = -1024;
				velZ = 2 * 1024;
				animator.setSequence((variant == 0 ? 15 : 19));
			}
		}
		// Enemies more than 160 units past the player's Y are flagged dead.
		if (toTile(posY) > toTile(GameCanvas.instance.player.posY) + (16 * 10)) {
			dead = true;
		}
	}
	
	private void applyGravityLite() {
		int lim;
		// Example: stats[0] 2 and health 1000 give -256 - 50 - 333 = -639, a smaller cap than the
		// player's.
		lim = -256 - (25 * stats[0]) - (stats[4] / 3);
		if (blocked) {
			// nothing
		} else {
			if (velY > lim) {
				velY -= 15;	
			}
			if (velY < lim) {
				velY = lim;
			}
		}
	}
	
	/* CHASER: ai with roaming/homing mechanic */
	
	public final void updateChaser() {
		boolean blockedAhead, blockedLeft, blockedRight;
		int x, y;
		ticks++;
		// Once the target is over 800 units greater in Y the speed goal becomes -2200 and stays
		// there, since only a goal above -1100 is pulled back to -1100.
		if (target.tileY > tileY + (5 * 160)) {
			stats[0] = -11 * 200;
		} else if (stats[0] > -11 * 100) {
				stats[0] = -11 * 100;
		}
		if ((ticks % 1) == 0) {
			if (animator.sequence == 0) {
				animator.advanceLooping();
			} else {
				animator.advance();
				if (animator.finished) {
					animator.setSequence(0);
				}
			}
		}
		switch (state) {
		case 1:
			velX = 0;
			// velY steps by 64 toward stats[0] with no clamp, so it can pass the goal by less than
			// 64.
			if (velY > stats[0]) {
				velY -= 64;	
			}
			move();
			// With target less than 45 units lower in Y, steer toward its side. Otherwise steer
			// round obstacles 32 units lower, counting raw tile 15 as blocked. Later setState
			// calls win, and a blocked chaser picks a side at random.
			if ((target.tileY > tileY - 45) && (target.tileY < tileY)) {
				if (target.tileX > tileX + width) {
					setState(3);
				}
				if (target.tileX + target.width < tileX) {
					setState(2);
				}
			} else {
				x = tileX + (width / 2);
				y = tileY - (2 * 16);
				blockedAhead = isBlocked(x, y) || (tileAt(x, y) == 15);
				x = tileX + (width / 2) - 16;
				blockedLeft = isBlocked(x, y) || (tileAt(x, y) == 15);
				x = tileX + (width / 2) + 16;
				blockedRight = isBlocked(x, y) || (tileAt(x, y) == 15);
				if (blockedAhead && (!blockedLeft)) {
					setState(2);
				}
				if (blockedAhead && (!blockedRight)) {
					setState(3);
				}
			}
			if (blocked) {
				if (GameCanvas.instance.nextRandom(2) == 0) {
					setState(2);
				} else {
					setState(3);
				}
			}
			break;
		case 2:
			// Sidesteps last 10 ticks, counted from setState's reset, then return to state 1.
			velX = -700;
			move();
			if (ticks >= 10) {
				setState(1);
			}
			break;
		case 3:
			velX = 700;
			move();
			if (ticks >= 10) {
				setState(1);
			}
			break;
		}
		// Within height + 30 units past the target's Y the target starts sequence 8; within height
		// + 10 the chaser also picks sequence 1 or 2 at random.
		if ((tileY < (target.tileY + target.height + (2 * 15)) && (tileY > target.tileY))) {
			if ((animator.sequence == 0) && (target.state != 7)) {
				target.activate();
			}
		}
		if ((tileY < (target.tileY + target.height + 10) && (tileY > target.tileY))) {
			if ((animator.sequence == 0) && (target.state != 7)) {
				animator.setSequence((GameCanvas.instance.nextRandom(2) == 0) ? 2 : 1);
				target.activate();
			}
		}
		// Catching is suspended while the map is shifted or banner is 2; a catch puts the target
		// in state 7, with a hard knockback only if its velY is -512 or lower.
		if (!(GameCanvas.instance.mapShifted || GameCanvas.instance.banner == 2)) {
			if (overlaps(this, target) && target.state != 7) {
				if (target.state == 6) {
					GameCanvas.spawnPuff(target.tileX + (target.width / 2), target.tileY + (target.height / 2));
				}
				target.setState(7);
				if (target.velY > -512) {
					target.animator.setSequence(3);
				} else {
					target.velY = -1024;
					target.velZ = 2 * 1024;
					target.animator.setSequence(2);
				}
				GameCanvas.instance.playSound(3, 1);
				GameCanvas.instance.vibrate(300);
			}
		}
		// Breaks breakable tiles under both corners of the chaser's low-Y edge.
		if (kindAt(tileX, tileY) == 2) {
			setTile(tileX, tileY, (byte) 0);
		}
		if (kindAt(tileX + width, tileY) == 2) {
			setTile(tileX + width, tileY, (byte) 0);
		}
		if (stats[1] > 0) {
			stats[1]--;
		}
	}
	 
	private void updateEffect() {
		ticks++;
		slide();
		if (ticks > lifetime) {
			dead = true;
		}
		// Variant 3 leaves smoke every tick, variant 4 every other tick.
		if ((variant == 3) || ((variant == 4) && ((ticks % 2) == 0))) {
			GameCanvas.spawnSmoke(toTile(posX), toTile(posY), toTile(posZ), 6);
		}
	}
	
	private void updateTrail() {
		ticks++;
		// The trail drifts one unit toward lower X and grows two units per tick, so over a 60-tick
		// life a 10 by 10 trail reaches about 130.
		posX -= toFixed(1);
		width += 2;
		height += 2;
		updateTile();
		if (ticks > lifetime) {
			dead = true;
		}
		for (int i = 0; i < GameCanvas.instance.enemies.length; i++) {
			// Enemies inside it with velY below -512 are slowed to -512 and get stats[1] = 15,
			// which turns their health drain into a gain.
			if (overlaps(this, GameCanvas.instance.enemies[i])) {
				if (GameCanvas.instance.enemies[i].velY < -512) {
					GameCanvas.instance.enemies[i].velY = -512;
					GameCanvas.instance.enemies[i].stats[1] = 15;
				}
			}
		}
	}
	
	/* UTILITY HELPER: common game engine operations */
	
	public final int toTile(int a) {
		// Arithmetic shift floors, so 300 becomes 1 and -1 stays -1.
		return a >> 8;
	}
	
	public final int toFixed(int a) {
		return a << 8;
	}
	
	/**
	 * Strict comparisons on whole units, so boxes that only touch don't overlap.
	 */
	public static final boolean overlaps(Sprite a, Sprite b) {
		return (a.tileX < b.tileX + b.width) && (a.tileX + a.width > b.tileX) &&
			   (a.tileY < b.tileY + b.height) && (a.tileY + a.height > b.tileY) &&
			   (a.tileZ < b.tileZ + b.depth) && (a.tileZ + a.depth > b.tileZ);
	}
	
	/* TILE MAP: operations on map data */
	
	public final static void loadMap(String name) {
		// Byte 0 is the column count, read unsigned, and row count is (length - 2) / 6; the two
		// header bytes are shifted off so index 0 is the first tile, leaving the last two bytes as
		// they were.
		mapData = GameCanvas.instance.readResource(name);
		int columns = mapData[0] & 255;
		mapRows = (mapData.length - 2) / (3*2);
		System.arraycopy(mapData, 2, mapData, 0, columns * mapRows);
		GameCanvas.instance.pickupTotal = 0;
		// Builds the pickup total: kind 11 adds 1 and kind 12 adds 5; x = i*16 - 48 maps i
		// straight to column i.
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < mapRows; j++) {
				if (kindAt(i * 16 - 3 * 16, j * 16) == 11) {
					GameCanvas.instance.pickupTotal++;
				}
				if (kindAt(i * 16 - 3 * 16, j * 16) == 12) {
					GameCanvas.instance.pickupTotal += 5;
				}
			}
		}
	}
	
	public static final void backupMap() {
		// A fresh array, so later shuffles read an unchanged copy of the loaded map.
		mapBackup = new byte[mapData.length];
		System.arraycopy(mapData, 0, mapBackup, 0, mapData.length);
	}
	
	public static final void clearRegion() {
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 10; j++) {
				// Offset 1140 is block 19 of 60 bytes (6 columns by 10 rows), the one block
				// shuffleMap doesn't overwrite.
				mapData[1140 + (j * 6) + i] = 0;
			}
		}
		shuffleMap();
	}
	
	public static final void copyTopToBottom() {
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 10; j++) {
				// Block 0 is copied before shuffleMap replaces it.
				mapData[1140 + (j * 6) + i] = mapData[0 + (j * 6) + i];
			}
		}
		shuffleMap();
	}
	 
	/**
	 * Fills blocks 0 to 18 with random copies of backup blocks 0 to 19, so a block can repeat;
	 * mapBackup must already be filled by backupMap.
	 */
	private static void shuffleMap() {
		for (int i = 0; i < 19; i++) {
			int block = GameCanvas.instance.nextRandom(20);
			for (int x = 0; x < 6; x++) {
				for (int y = 0; y < 10; y++) {
					mapData[(i * 6 * 10) + (y * 6) + x]
					= mapBackup[(block * 6 * 10) + (y * 6) + x];
				}
			}
		}
	}
	
	public static final byte tileAt(int x, int y) {
		int column, rowStart, index;
		// Row-major with six bytes per 16-unit row and x shifted by 48: x 0, y 32 gives row 2,
		// column 3, index 15. Indices outside the array read as 0.
		rowStart = (y / 16) * 6;
		column = ((x + 3 * 16) / 16);
		index = rowStart + column;
		if (index >= 0 && index < mapData.length) {
			return mapData[index];
		} else {
			return 0;
		}
	}
	
	public static final byte kindAt(int x, int y) {
		// Maps raw tile codes to the kind codes that movement and updates switch on; several raw
		// codes share a kind, and codes not listed are kind 0.
		switch (tileAt(x, y)) {
		case 2:
			return 14;
		case 7:
		case 16:
			return 2;
		case 6:
			return 9;
		case 1:
			return 13;
		case 13:
			return 8;
		case 10:
			return 5;
		case 9:
			return 12;
		case 11:
			return 6;
		case 5:
			return 10;
		case 23:
		case 24:
		case 25:
		case 15:
			return 4; // water top
		case 3:
		case 4:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
			return 1; // solid
		case 12:
			return 7; 
		case 8:
			return 11;
		case 22:
			return 1;
		case 26:
			return 15;
		}
		return 0;
	}
	
	public static final void setTile(int x, int y, byte tile) {
		int column, rowStart, index;
		rowStart = (y / 16) * 6;
		column = ((x + 3 * 16) / 16);
		index = rowStart + column;
		if (index >= 0) {
			if (index >= mapData.length) {
				return;
			}
			// The effect depends on the kind of the tile being replaced, so it must be read before
			// the write.
			switch (kindAt(x, y)) {
			case 2:
				GameCanvas.spawnBurst(x, y);
				break;
			case 11:
				GameCanvas.spawnFlash(x, y, 8);
				break;
			case 12:
				GameCanvas.spawnFlash(x, y, 9);
				break;
			default:
				GameCanvas.spawnFlash(x, y, 1);
				break;
			}
			mapData[index] = tile;
		}
	}
	
	public static final boolean isSolid(byte value) {
	 	// Only kind 1 counts; the sloped kinds are handled by isBlocked.
	 	switch (value) {
	 	case 1:
	 		return true;
	 	}
	 	return false;
	}

	public static final boolean isBlocked(int x, int y) {
		byte mode = kindAt(x, y);
		x += 3 * 16;
		// Kind 1 blocks the whole tile; kinds 10, 14, 13 and 9 block one triangle by comparing
		// offsets within the tile. Example for kind 10: x offset 10, y offset 4 is blocked since
		// 10 > 4.
		switch (mode) {
		case 1:
			return true;
		case 10:
			if (x % 16 > (y % 16)) {
				return true;
			}
			break;
		case 14:
			if (x % 16 < (y % 16)) {
				return true;
			}
			break;
		case 13:
			if (x % 16 > (16 - (y % 16))) {
				return true;
			}
			break;
		case 9:
			if (x % 16 < (16 - (y % 16))) {
				return true;
			}
			break;
		}
		return false;
	}
	
}
