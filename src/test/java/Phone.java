import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator's headless phone, holds its own frames back, and drives
 * frames and keys on the phone's event thread, as the canvas thread and the keypad do.
 */
public final class Phone {
	static Game game;
	static GameCanvas canvas;

	/** A fresh run of level 1 with runner 0 in the ready banner, no level's crystal found. */
	static void reset() throws Exception {
		if (canvas == null) {
			Headless.main(new String[] {"--appclassloader", "system", "Game"});
			canvas = GameCanvas.instance;
			game = canvas.midlet;
			game.pauseApp();
		}
		onEventThread(new Runnable() {
			public void run() {
				canvas.flags = new byte[2];
				canvas.levelNumber = 1;
				canvas.newRun(0);
			}
		});
	}

	static void frames(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			onEventThread(game);
		}
	}

	static void press(final int gameAction) throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				canvas.keyPressed(canvas.getKeyCode(gameAction));
			}
		});
	}

	static void release(final int gameAction) throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				canvas.keyReleased(canvas.getKeyCode(gameAction));
			}
		});
	}

	/** Presses a key, runs frames while it is held, then releases it. */
	static void hold(int gameAction, int frameCount) throws Exception {
		press(gameAction);
		frames(frameCount);
		release(gameAction);
	}

	static int colourAt(Image image, int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xffffff;
	}

	static void onEventThread(final Runnable task) throws Exception {
		final Throwable[] thrown = new Throwable[1];
		final boolean[] done = new boolean[1];
		Display.getDisplay(game).callSerially(new Runnable() {
			public void run() {
				try {
					task.run();
				} catch (Throwable t) {
					thrown[0] = t;
				}
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			while (!done[0]) {
				done.wait();
			}
		}
		if (thrown[0] != null) {
			throw new Exception(thrown[0]);
		}
	}
}
