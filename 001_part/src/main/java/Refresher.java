/*
 * Keeps the shown canvas redrawn: start replaces any running timer with one that fires every 500
 * ms, and each tick repaints only if the current screen is a Canvas.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

/** Repaints the current canvas twice a second while it is shown. */
public final class Refresher extends TimerTask {
	private static Timer timer;

	public static void start() {
		// Stopping first leaves at most one timer running.
		stop();
		timer = new Timer();
		timer.schedule(new Refresher(), 500, 500);
	}

	public static void stop() {
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
	}

	public void run() {
		Displayable d = MainController.pageView.display.getCurrent();
		if (d instanceof Canvas) {
			((Canvas) d).repaint();
		}
	}
}
