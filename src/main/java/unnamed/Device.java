package unnamed;

import javax.microedition.lcdui.Display;

/**
 * The phone side: the midlet, its Display, the vibrator and the frame clock, which runs the
 * shown screen's update() and repaints it every 60 ms.
 */
public class Device implements Runnable {

	public PuzzleMidlet midlet;
	public Display display;
	public BaseCanvas screen;
	private Thread clock;

	public Device(PuzzleMidlet midlet) {
		this.midlet = midlet;
		display = Display.getDisplay(midlet);
	}

	public void show(BaseCanvas next) {
		screen = next;
		display.setCurrent(next);
	}

	/** Vibrates only while the on/off option reads On. */
	public void vibrate(int ms) {
		if (BaseCanvas.vibrationSetting == 0) {
			display.vibrate(ms);
		}
	}

	public synchronized void start() {
		if (clock == null) {
			clock = new Thread(this);
			clock.start();
		}
	}

	/** Stops the clock; from another thread, waits until its last frame is done. */
	public void stop() {
		Thread last;
		synchronized (this) {
			last = clock;
			clock = null;
		}
		if (last != null && last != Thread.currentThread()) {
			try {
				last.join();
			} catch (InterruptedException e) {
			}
		}
	}

	public void run() {
		while (clock == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			screen.update();
			screen.repaint();
			screen.serviceRepaints();
			long left = 60 - (System.currentTimeMillis() - start);
			if (left > 0) {
				try {
					Thread.sleep(left);
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
