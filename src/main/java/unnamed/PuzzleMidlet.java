package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The start class: builds the Device and both screens, and switches between them.
 */
public class PuzzleMidlet extends MIDlet {

	public Device device;
	public GameCanvas gameCanvas;
	public PuzzleGame puzzleGame;

	protected void startApp() {
		if (device == null) {
			Config.midlet = this;
			device = new Device(this);
			gameCanvas = new GameCanvas(device);
			puzzleGame = new PuzzleGame(device);
			changeScreen((byte) 0, (byte) 0);
		}
		device.start();
	}

	protected void pauseApp() {
		device.stop();
	}

	protected void destroyApp(boolean unconditional) {
		device.stop();
		BaseCanvas.gameState.reset();
	}

	/** Screen 0 is the menu screen, 1 the puzzle screen; it opens in the given state. */
	public void changeScreen(byte screen, byte state) {
		BaseCanvas next;
		if (screen == 0) {
			next = gameCanvas;
		} else {
			next = puzzleGame;
		}
		next.setState(state);
		device.show(next);
	}

	public void exitMidlet(boolean unconditional) {
		changeScreen((byte) 0, (byte) 127);
		destroyApp(unconditional);
		notifyDestroyed();
	}
}
