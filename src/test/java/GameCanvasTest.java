/*
 * Runs the canvas through Phone, which performs every frame and key on the event thread. Each test
 * starts from a reset level-1 run. start clears the whole course, and place writes a tile into the
 * runner's own column. The tests then advance frames and check the banner, player state, stats,
 * map bytes and effects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class GameCanvasTest {
	GameCanvas canvas;

	@Before
	public void setUp() throws Exception {
		Phone.reset();
		canvas = Phone.canvas;
	}

	/** Starts the run on an empty course. */
	void start() throws Exception {
		Arrays.fill(Sprite.mapData, (byte) 0);
		Phone.hold(Canvas.FIRE, 0);
	}

	/** Puts a tile in the runner's column, rows ahead of the row of its centre. */
	int place(int rowsAhead, int tile) {
		Sprite player = canvas.player;
		// There are six bytes per 16-unit row, and column 3 covers x 0..15. With the player's
		// centre at 3150, the row is 196, so one row ahead is index 195 * 6 + 3 = 1173.
		int index = ((player.tileY + player.height / 2) / 16 - rowsAhead) * 6 + 3;
		Sprite.mapData[index] = (byte) tile;
		return index;
	}

	@Test
	public void readyBannerChoosesTheRunnerAndTheLevel() throws Exception {
		int firstLevelPickups = canvas.pickupTotal;
		Phone.hold(Canvas.RIGHT, 0);
		assertEquals(1, canvas.player.variant);
		assertEquals(3, canvas.player.stats[2]);
		assertEquals(1, canvas.player.animator.pak.paletteIndex);
		Phone.hold(Canvas.DOWN, 0);
		assertEquals(2, canvas.levelNumber);
		// Level 2's map holds a different pickup total.
		assertTrue(firstLevelPickups != canvas.pickupTotal);
		assertEquals(1, canvas.player.variant);
		assertEquals(0, canvas.banner);
	}

	@Test
	public void fireStartsARunThatTheArrowsSteer() throws Exception {
		Sprite player = canvas.player;
		start();
		assertEquals(1, canvas.banner);
		assertEquals(1, player.state);
		int y = player.posY;
		Phone.frames(5);
		// Running ahead lowers y.
		assertTrue(player.posY < y);
		int x = player.posX;
		Phone.hold(Canvas.LEFT, 3);
		assertTrue(player.posX < x);
		Phone.hold(Canvas.UP, 1);
		// UP starts state 2, which ends within 30 frames with the runner back at height 0.
		assertEquals(2, player.state);
		Phone.frames(30);
		assertEquals(1, player.state);
		assertEquals(0, player.tileZ);
	}

	@Test
	public void tilesAheadAreTakenOrStopTheRunner() throws Exception {
		Sprite player = canvas.player;
		start();
		player.stats[4] = 500;
		// Tiles 8, 10 and 11 sit one, two and three rows ahead.
		int pickup = place(1, 8), drink = place(2, 10), orb = place(3, 11);
		Phone.frames(25);
		assertEquals(1, player.stats[6]);
		// This expects 3 HP lost per frame over 25 frames, plus 200 from tile 10, which gives 625.
		assertEquals(500 - 25 * 3 + 200, player.stats[4]);
		assertEquals(1, player.stats[5]);
		assertEquals(0, Sprite.mapData[pickup] | Sprite.mapData[drink] | Sprite.mapData[orb]);
		// The wall row's index / 6 * 16 + 16 is the y of the row's lower edge, and the runner must
		// stop within 8 units of it.
		int wall = place(2, 3) / 6 * 16 + 16;
		Phone.frames(25);
		assertTrue(player.blocked);
		assertTrue(player.tileY >= wall && player.tileY < wall + 8);
	}

	@Test
	public void reachingBlockZeroShiftsTheCourseAndEverySprite() throws Exception {
		Sprite player = canvas.player;
		start();
		// Marks column 0 of rows 0..9 so the top ten rows can be recognised after the shift. They
		// reappear at 1140, which is row 190, and 190 * 16 = 3040.
		for (int i = 0; i < 60; i += 6) {
			Sprite.mapData[i] = 3;
		}
		byte[] top = new byte[60];
		System.arraycopy(Sprite.mapData, 0, top, 0, 60);
		// A value of 150 is below the 160 threshold, so the next frame shifts.
		player.posY = player.toFixed(150);
		player.updateTile();
		int chaserY = canvas.enemies[0].tileY;
		GameCanvas.spawnPuff(0, 150);
		Phone.frames(1);
		assertTrue(canvas.mapShifted);
		assertTrue(player.tileY > 3180 && player.tileY <= 3190);
		assertTrue(canvas.enemies[0].tileY > chaserY + 3000);
		assertTrue(((Sprite) canvas.effects.elementAt(0)).posY > player.toFixed(3000));
		byte[] bottom = new byte[60];
		System.arraycopy(Sprite.mapData, 1140, bottom, 0, 60);
		assertTrue(Arrays.equals(top, bottom));
		Phone.frames(1);
		// The shifted runner is far from block 0, so the next frame leaves the course in place.
		assertTrue(!canvas.mapShifted);
	}

	@Test
	public void aCaughtRunWithTheCrystalSavesItAndAnotherWaits() throws Exception {
		Sprite player = canvas.player;
		start();
		player.stats[7] = 1;
		Sprite chaser = canvas.enemies[1];
		// Placing a chaser on the runner catches it in one frame.
		chaser.posX = player.posX;
		chaser.posY = player.posY;
		chaser.updateTile();
		Phone.frames(1);
		assertEquals(7, player.state);
		assertEquals(2, canvas.banner);
		// Ticks must exceed 50, so the run survives 50 frames and ends on the 51st. The new player
		// waits in state 8.
		Phone.frames(50);
		assertEquals(2, canvas.banner);
		Phone.frames(1);
		assertEquals(0, canvas.banner);
		assertEquals(1, canvas.flags[0]);
		RecordStore store = RecordStore.openRecordStore("flags", false);
		assertEquals(1, store.getRecord(1)[0]);
		store.closeRecordStore();
		assertNotSame(player, canvas.player);
		assertEquals(8, canvas.player.state);
	}

	@Test
	public void aRunnerLeftBehindIsReplacedAhead() throws Exception {
		Sprite player = canvas.player;
		start();
		Sprite runner = canvas.enemies[4];
		runner.posX = player.posX;
		// Placing the runner 170 units behind leaves it dead after one frame, and its slot gets a
		// runner 180 ahead.
		runner.posY = player.posY + player.toFixed(170);
		runner.updateTile();
		Phone.frames(1);
		assertNotSame(runner, canvas.enemies[4]);
		assertEquals(3, canvas.enemies[4].kind);
		assertTrue(canvas.enemies[4].tileY < player.tileY - 160);
		assertSame(player.others, canvas.enemies);
	}

	Sprite effect(int kind, int variant) {
		for (int i = 0; i < canvas.effects.size(); i++) {
			Sprite effect = (Sprite) canvas.effects.elementAt(i);
			if (effect.kind == kind && effect.variant == variant) {
				return effect;
			}
		}
		return null;
	}

	/** Runs frames until the tile at index is taken, at most 30. */
	void runOver(int index) throws Exception {
		// Stops early once the byte clears, and fails if 30 frames pass first.
		for (int i = 0; i < 30 && Sprite.mapData[index] != 0; i++) {
			Phone.frames(1);
		}
		assertEquals(0, Sprite.mapData[index]);
	}

	@Test
	public void brokenBlocksAndPickupsLeaveEffectsThatEnd() throws Exception {
		start();
		// Tile 7 throws burst pieces 3 and 4, then smoke variant 6 appears a frame later. Every
		// effect is gone 30 frames after pickup 8 leaves variant 8.
		runOver(place(1, 7));
		assertNotNull(effect(100, 3));
		assertNotNull(effect(100, 4));
		Phone.frames(1);
		assertNotNull(effect(100, 6));
		runOver(place(1, 8));
		assertNotNull(effect(100, 8));
		Phone.frames(30);
		assertEquals(0, canvas.effects.size());
	}

	@Test
	public void aBonusJumpLeavesATrailThatSlowsAChaser() throws Exception {
		Sprite player = canvas.player;
		start();
		// With FIRE held through the pickup, the runner stores the bonus jump but stays in state
		// 1. Releasing FIRE and pressing it again then gives state 4 for 41 frames.
		Phone.press(Canvas.FIRE);
		runOver(place(1, 11));
		Phone.frames(1);
		assertEquals(1, player.stats[5]);
		assertEquals(1, player.state);
		Phone.release(Canvas.FIRE);
		Phone.frames(1);
		Phone.hold(Canvas.FIRE, 1);
		assertEquals(4, player.state);
		Phone.frames(40);
		assertEquals(4, player.state);
		Phone.frames(1);
		assertEquals(2, player.state);
		Sprite trail = effect(4, 0);
		assertNotNull(trail);
		assertTrue(Math.abs(trail.tileY - player.tileY) < 16);
		Sprite chaser = canvas.enemies[0];
		chaser.posX = trail.posX;
		chaser.posY = trail.posY;
		chaser.updateTile();
		chaser.velY = -1100;
		Phone.frames(1);
		// Landing on the trail while at -1100 leaves the chaser at -512 with stats[1] of 15.
		assertEquals(-512, chaser.velY);
		assertEquals(15, chaser.stats[1]);
	}
}
