/*
 * Runs the game on a full-screen Canvas. The run method wakes every 50 ms and, unless hidden,
 * schedules the midlet on the display's event thread through callSerially. nextFrame advances the
 * player, the six sprites in enemies and the effects vector, then repaints. Key handlers write
 * dirX, dirY and actionInput; while banner is 0 they also choose the runner variant and the level,
 * and FIRE starts the run. The static spawn methods reach the current canvas through instance, so
 * the constructor must run before any of them. Per-level flags are read from the "flags" record
 * store at construction and written back by saveState when a caught run ends.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's screen: input, one frame of the run, drawing, resources and the saved flags. A run
 * waits in the ready banner (banner 0), runs (1) until a chaser throws the runner (2), then a new
 * run of the same level waits.
 */
public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Set by each constructor call, so the most recently built canvas receives every effect the
	 * static spawners create.
	 */
	public static GameCanvas instance;
	public Game midlet;
	/**
	 * Both hidden and finished are read by run: hidden only skips scheduling a frame, while
	 * finished ends the loop. mapShifted is recomputed in every running frame and stays true for
	 * only that one frame.
	 */
	public boolean hidden, finished, mapShifted;
	public int screenWidth, screenHeight;
	/**
	 * setInput keeps dirX and dirY at -1, 0 or 1 and actionInput at 0 or 1. actionHeld takes
	 * actionInput's value at the end of every nextFrame, so during sprite updates it still holds
	 * FIRE's state from the previous frame.
	 */
	public int dirX, dirY, actionInput, actionHeld;
	/** One per level: 1 once that level's crystal was carried to the end of a run. */
	public byte[] flags = new byte[2];
	/**
	 * One-based: it builds the map name "/m" + levelNumber + ".bin" and indexes flags at
	 * levelNumber - 1.
	 */
	public int levelNumber = 1;
	/**
	 * Shown in the HUD as the total after the pickup count.
	 */
	public int pickupTotal;
	public int banner;
	public Sprite player;
	/** 0 to 2 the chasers, 3 to 5 the runners. */
	public Sprite[] enemies;
	/**
	 * Holds Sprite objects: the spawners add them and nextFrame removes them once dead.
	 */
	public Vector effects = new Vector();
	/** The runners' pak in each of its three palettes. */
	public PakReader[] runnerPaks = new PakReader[3];
	public PakReader chaserPak, effectPak, tilePak;
	public SpriteAnimator tileAnimator;
	public Random random = new Random();

	/**
	 * Record 1 is read because saveState creates the store's first record with addRecord and then
	 * keeps overwriting record 1. When the store has no records, the default two zero flags stay.
	 * Any exception is printed and the remaining set-up steps are skipped.
	 */
	public GameCanvas(Game midlet) {
		instance = this;
		this.midlet = midlet;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		try {
			RecordStore store = RecordStore.openRecordStore("flags", true);
			if (store.getNumRecords() > 0) {
				// The stored array replaces the default outright, so its length sets flags.length
				// and with it how many levels UP and DOWN cycle through.
				flags = store.getRecord(1);
			}
			store.closeRecordStore();
			for (int i = 0; i < 3; i++) {
				runnerPaks[i] = new PakReader(0, 0, i);
			}
			chaserPak = new PakReader(0, 1);
			effectPak = new PakReader(0, 2);
			tilePak = new PakReader(0, 3);
			tileAnimator = new SpriteAnimator(tilePak);
			newRun(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lays out a run of levelNumber in the ready banner: the runner standing in the cleared block
	 * 19, three chasers 300 units behind and three runners ahead.
	 */
	void newRun(int variant) {
		// For level 2 this loads "/m2.bin".
		Sprite.loadMap(new StringBuffer().append("/m").append(levelNumber).append(".bin").toString());
		Sprite.backupMap();
		Sprite.clearRegion();
		player = new Sprite(1);
		setRunner(variant);
		player.setPosition(-5, 3140, 0);
		player.updateTile();
		enemies = new Sprite[6];
		for (int i = 0; i < 3; i++) {
			enemies[i] = new Sprite(2);
			enemies[i].target = player;
			enemies[i].animator = new SpriteAnimator(chaserPak);
			// The chasers stand at x = -40, -7 and 26, spread across the course.
			enemies[i].setPosition(-40 + 33 * i, player.tileY + 300, 0);
			enemies[i].updateTile();
			// Runners fill slots 3 to 5 at 150, 250 and 350 units ahead of the player.
			enemies[i + 3] = newRunner(150 + 100 * i);
		}
		// The player shares the array itself, so the slot replacements made in nextFrame reach it
		// without being assigned again.
		player.others = enemies;
		effects.removeAllElements();
		banner = 0;
	}

	/** The player's stats and palette for runner variant 0 to 2. */
	private void setRunner(int variant) {
		// The variant is stored before configure runs, and the animator takes that variant's
		// palette pak.
		player.variant = variant;
		player.configure();
		player.animator = new SpriteAnimator(runnerPaks[variant]);
	}

	/**
	 * The variant is 0 or 1 and picks sequence 13 or 17 from the palette-0 pak. x comes from 0..85
	 * minus 48, so it falls in -48..37.
	 */
	private Sprite newRunner(int ahead) {
		Sprite runner = new Sprite(3);
		runner.variant = nextRandom(2);
		runner.animator = new SpriteAnimator(runnerPaks[0]);
		runner.animator.setSequence(runner.variant == 0 ? 13 : 17);
		runner.setPosition(nextRandom(86) - 48, player.tileY - ahead, 0);
		runner.updateTile();
		return runner;
	}

	/**
	 * The 50 ms sleep also happens while hidden, and an interrupt only shortens one sleep.
	 */
	public void run() {
		while (!finished) {
			if (!hidden) {
				Display.getDisplay(midlet).callSerially(midlet);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * One frame, on the event thread.
	 */
	public void nextFrame() {
		// In the ready banner only the player updates: nothing else moves and the course never
		// shifts.
		if (banner == 0) {
			player.update();
		} else {
			// Once the runner reaches block 0, block 0 becomes block 19 and everything moves with it.
			mapShifted = player.tileY < 160;
			if (mapShifted) {
				Sprite.copyTopToBottom();
				// Every sprite moves by 3040 units (19 blocks of 160), so their distances from one
				// another stay the same. For example, a runner at 150 ends up near 3190.
				shift(player);
				for (int i = 0; i < enemies.length; i++) {
					shift(enemies[i]);
				}
				for (int i = 0; i < effects.size(); i++) {
					shift((Sprite) effects.elementAt(i));
				}
			}
			player.update();
			for (int i = 0; i < enemies.length; i++) {
				enemies[i].update();
				// Any slot, chaser or runner, whose sprite is dead gets a fresh runner 180 units
				// ahead, so the array always holds six sprites.
				if (enemies[i].dead) {
					enemies[i] = newRunner(180);
				}
			}
			// Backwards, so effects spawned meanwhile wait for the next frame.
			for (int i = effects.size() - 1; i >= 0; i--) {
				Sprite effect = (Sprite) effects.elementAt(i);
				effect.update();
				if (effect.dead) {
					// Removing at i shifts only later elements, and the backward loop has already
					// visited those.
					effects.removeElementAt(i);
				}
			}
			// Player state 7 turns the running banner into the caught banner. The caught banner
			// then lasts until the player's ticks exceed 50.
			if (banner == 1 && player.state == 7) {
				banner = 2;
			} else if (banner == 2 && player.ticks > 50) {
				// A crystal carried to the end of a run sets that level's flag. A later run
				// without the crystal never clears it.
				if (player.stats[7] == 1) {
					flags[levelNumber - 1] = 1;
				}
				saveState();
				// The next run keeps both the level and the chosen runner.
				newRun(player.variant);
			}
		}
		actionHeld = actionInput;
		repaint();
	}

	private void shift(Sprite s) {
		// The offset is 19 blocks of 160, which turns block 0 into block 19.
		s.posY += s.toFixed(3040);
		s.updateTile();
	}

	protected void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		// The input is recorded first, so dirX and dirY already reflect this key in the choices
		// below.
		setInput(action, 1);
		if (banner != 0) {
			return;
		}
		if (action == LEFT || action == RIGHT) {
			// Cycles the variant through 0, 1 and 2: LEFT from 0 gives (0 - 1 + 3) % 3 = 2, and
			// RIGHT from 2 gives (2 + 1 + 3) % 3 = 0.
			setRunner((player.variant + dirX + 3) % 3);
		} else if (action == UP || action == DOWN) {
			// With two flags, DOWN from level 1 gives (1 + 1 + 1) % 2 + 1 = 2, and DOWN from level
			// 2 gives (2 + 1 + 1) % 2 + 1 = 1.
			levelNumber = (levelNumber + dirY + 1) % flags.length + 1;
			newRun(player.variant);
		} else if (action == FIRE) {
			player.setState(1);
			banner = 1;
		}
	}

	protected void keyReleased(int keyCode) {
		setInput(getGameAction(keyCode), 0);
	}

	private void setInput(int action, int pressed) {
		if (action == LEFT) {
			dirX = -pressed;
		} else if (action == RIGHT) {
			dirX = pressed;
		} else if (action == UP) {
			dirY = -pressed;
		} else if (action == DOWN) {
			dirY = pressed;
		} else if (action == FIRE) {
			actionInput = pressed;
		}
	}

	protected void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// The player is drawn two thirds down the screen. With a height of 240 and tileY 3140, top
		// is 2980, and the first row drawn is y 2976 at offset -4.
		int top = player.tileY - screenHeight * 2 / 3;
		for (int y = top >> 4 << 4; y < top + screenHeight; y += 16) {
			// The six 16-unit columns cover map x from -48 to 47 and are centred on the screen.
			for (int c = 0; c < 6; c++) {
				tileAnimator.setSequence(Sprite.tileAt(16 * c - 48, y));
				tileAnimator.offsetX = screenWidth / 2 - 48 + 16 * c;
				tileAnimator.offsetY = y - top;
				tileAnimator.draw(g);
			}
		}
		drawSprite(g, player, top);
		for (int i = 0; i < enemies.length; i++) {
			drawSprite(g, enemies[i], top);
		}
		for (int i = 0; i < effects.size(); i++) {
			drawSprite(g, (Sprite) effects.elementAt(i), top);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		// HP shows stats[4] divided by 10, so 500 reads as 50, followed by pickups taken out of
		// pickupTotal.
		StringBuffer hud = new StringBuffer().append("HP ").append(player.stats[4] / 10).append("  ").append(player.stats[6]).append('/').append(pickupTotal);
		if (player.stats[5] > 0) {
			hud.append("  Jump");
		}
		if (player.stats[7] == 1) {
			hud.append("  Crystal");
		}
		g.drawString(hud.toString(), 2, 2, Graphics.TOP | Graphics.LEFT);
		if (banner == 0) {
			drawBanner(g, new StringBuffer().append("Level ").append(levelNumber).append("  Runner ").append(player.variant + 1).toString(), 0);
			drawBanner(g, flags[levelNumber - 1] == 1 ? "Crystal found" : "Crystal not found", 1);
		} else if (banner == 2) {
			drawBanner(g, "Caught", 0);
		}
	}

	private void drawSprite(Graphics g, Sprite s, int top) {
		s.animator.offsetX = screenWidth / 2 + s.toTile(s.posX);
		// Height posZ is subtracted, so a raised sprite is drawn higher on the screen.
		s.animator.offsetY = s.toTile(s.posY) - top - s.toTile(s.posZ);
		s.animator.draw(g);
	}

	private void drawBanner(Graphics g, String text, int line) {
		int height = g.getFont().getHeight();
		int y = screenHeight / 3 + line * height;
		g.setColor(0);
		g.fillRect(0, y, screenWidth, height);
		g.setColor(0xffffff);
		g.drawString(text, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
	}

	public void saveState() {
		try {
			RecordStore store = RecordStore.openRecordStore("flags", true);
			// The first save creates record 1, which the constructor reads. If saving fails, the
			// exception is printed and the flags stay only in memory.
			if (store.getNumRecords() == 0) {
				store.addRecord(flags, 0, flags.length);
			} else {
				store.setRecord(1, flags, 0, flags.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public byte[] readResource(String name) {
		try {
			InputStream in = getClass().getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Copies 1024-byte chunks until read returns -1 at the end of the stream. An
			// IOException yields null.
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public Image loadImage(String name) throws IOException {
		return Image.createImage(new StringBuffer().append(name).append(".png").toString());
	}

	public int nextRandom(int n) {
		// Returns a value from 0 to n - 1.
		return random.nextInt(n);
	}

	public void vibrate(int ms) {
		Display.getDisplay(midlet).vibrate(ms);
	}

	/**
	 * Plays "/s" + id + ".wav"; a phone may have no sound, so a failure is only passed over.
	 */
	public void playSound(int id, int loops) {
		try {
			Player sound = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/s").append(id).append(".wav").toString()), "audio/x-wav");
			// Per the MIDP Player contract, a loop count of -1 repeats without end.
			sound.setLoopCount(loops);
			sound.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Every effect lives 8 frames, animated from the effects pak with sequence = variant.
	 */
	private static Sprite spawnEffect(int x, int y, int z, int variant) {
		// Kind 100 marks an effect, and the variant doubles as the animation sequence.
		Sprite effect = new Sprite(100);
		effect.variant = variant;
		effect.lifetime = 8;
		effect.setPosition(x, y, z);
		effect.animator = new SpriteAnimator(instance.effectPak);
		effect.animator.setSequence(variant);
		instance.effects.addElement(effect);
		return effect;
	}

	public static void spawnSmoke(int x, int y, int z, int variant) {
		spawnEffect(x, y, z, variant);
	}

	public static void spawnPuff(int x, int y) {
		spawnEffect(x, y, 0, 2);
	}

	public static void spawnSpark(int x, int y) {
		spawnEffect(x, y, 0, 7);
	}

	public static void spawnSparkle(int x, int y) {
		spawnEffect(x, y, 0, 10);
	}

	public static void spawnFlash(int x, int y, int variant) {
		spawnEffect(x, y, 0, variant);
	}

	/**
	 * Two pieces thrown up and to a random side; updateEffect trails smoke behind them.
	 */
	public static void spawnBurst(int x, int y) {
		for (int variant = 3; variant <= 4; variant++) {
			Sprite piece = spawnEffect(x, y, 0, variant);
			// The two pieces rise at 1024 and drift sideways at a random speed between -512 and
			// 511.
			piece.velZ = 1024;
			piece.velX = instance.nextRandom(1024) - 512;
		}
	}

	public static void spawnTrail(Sprite s) {
		// A kind-4 sprite placed at the source's tile coordinates. Unlike spawnEffect, this sets
		// no lifetime and no sequence.
		Sprite trail = new Sprite(4);
		trail.setPosition(s.tileX, s.tileY, s.tileZ);
		trail.updateTile();
		trail.animator = new SpriteAnimator(instance.effectPak);
		instance.effects.addElement(trail);
	}
}
