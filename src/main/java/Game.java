/*
 * Wraps the game as a MIDlet: it builds the canvas, shows it and starts the canvas's own thread,
 * then maps pause, resume and destroy onto the canvas's hidden and finished flags.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet implements Runnable {
	
	public GameCanvas canvas;
	
    public Game() {
		System.gc();
		canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		(new Thread( canvas )).start();
	}

	public final void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
		canvas.hidden = false;
	}

	public final void pauseApp() {
		canvas.hidden = true;
	}

	public final void destroyApp(boolean unconditional) {
		// State is saved before finished is set and the MIDlet reports itself destroyed.
		canvas.saveState();
		canvas.finished = true;
		notifyDestroyed();
	}

	public final void run() {
		canvas.nextFrame();
	}

}
