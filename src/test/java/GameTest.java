/*
 * Checks the layout of the first ready screen, then that startApp lets the canvas thread run
 * frames while pauseApp stops them, then that flags saved by one canvas are read by the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class GameTest {

	@Before
	public void setUp() throws Exception {
		Phone.reset();
	}

	@Test
	public void startsWithTheCourseAndTheRunnerUnderTheReadyBanner() throws Exception {
		GameCanvas canvas = Phone.canvas;
		assertSame(canvas, Display.getDisplay(Phone.game).getCurrent());
		assertEquals(0, canvas.banner);
		assertEquals(8, canvas.player.state);
		Image screen = Image.createImage(canvas.screenWidth, canvas.screenHeight);
		canvas.paint(screen.getGraphics());
		// The runner stands two thirds down the screen, the course's ground beside it.
		assertEquals(0xd02020, Phone.colourAt(screen, canvas.screenWidth / 2, canvas.screenHeight * 2 / 3));
		assertEquals(0xc8b48c, Phone.colourAt(screen, canvas.screenWidth / 2 - 40, canvas.screenHeight * 2 / 3));
	}

	@Test
	public void pauseStopsTheFramesAndStartLetsThemRun() throws Exception {
		Sprite player = Phone.canvas.player;
		Phone.game.startApp();
		// 300 ms spans several 50 ms frames.
		Thread.sleep(300);
		assertTrue(player.ticks > 0);
		Phone.game.pauseApp();
		// Waits for frames already queued to finish before reading ticks.
		Thread.sleep(100);
		int ticks = player.ticks;
		Thread.sleep(300);
		assertEquals(ticks, player.ticks);
	}

	@Test
	public void savedFlagsAreReadBackByTheNextCanvas() throws Exception {
		Phone.canvas.flags[1] = 1;
		Phone.canvas.saveState();
		GameCanvas next = new GameCanvas(Phone.game);
		// The second constructor replaced the static instance, and later tests need Phone's canvas
		// back.
		GameCanvas.instance = Phone.canvas;
		assertEquals(0, next.flags[0]);
		assertEquals(1, next.flags[1]);
	}
}
