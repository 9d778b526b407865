package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game started by its start class in the headless MicroEmulator, its clock stopped so that
 * a test plays it frame by frame: the keys pressed, then one update() and paint() a frame.
 */
class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7, STAR = 42, POUND = 35;
	static PuzzleMidlet midlet;
	private static Graphics g;

	/** Starts a run of the program, as far as its first screen. */
	static PuzzleMidlet start() {
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad",
				"game.jad", "unnamed.PuzzleMidlet"});
		midlet = (PuzzleMidlet) MIDletBridge.getCurrentMIDlet();
		midlet.pauseApp();
		g = Image.createImage(midlet.gameCanvas.screenWidth, midlet.gameCanvas.screenHeight).getGraphics();
		return midlet;
	}

	/** Waits for the advert to be read, then answers the sound question with Yes. */
	static void pastAdvert() throws InterruptedException {
		for (int i = 0; i < 200 && !midlet.gameCanvas.adReady; i++) {
			Thread.sleep(20);
			frame();
		}
		press(SOFT_LEFT, SOFT_LEFT);
	}

	/** The main menu, reached through the menu loading and the splash. */
	static void menu() throws InterruptedException {
		if (midlet == null) {
			start();
			pastAdvert();
		}
		midlet.changeScreen((byte) 0, (byte) 3);
		frames(11);
		press(RIGHT);
	}

	/** From the main menu, Play > New game, then the puzzle from the list: its instructions. */
	static void list(int puzzle) {
		press(FIRE, DOWN, FIRE, SOFT_LEFT);
		frames(10);
		for (int i = 0; i < puzzle; i++) {
			press(DOWN);
		}
		press(FIRE);
		until(15);
	}

	/** The main menu, then the puzzle's board. */
	static PuzzleGame play(int puzzle) throws InterruptedException {
		menu();
		list(puzzle);
		press(FIRE);
		until(16);
		return midlet.puzzleGame;
	}

	/** Runs frames until the state is reached, at most 4000. */
	static void until(int state) {
		for (int i = 0; i < 4000 && state() != state; i++) {
			frame();
		}
	}

	static BaseCanvas shown() {
		return midlet.device.screen;
	}

	static byte state() {
		return BaseCanvas.state;
	}

	/** One frame as the clock runs it. */
	static void frame() {
		shown().update();
		if (shown() instanceof GameCanvas) {
			((GameCanvas) shown()).paint(g);
		} else {
			((PuzzleGame) shown()).paint(g);
		}
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	/** Each key in its own frame. */
	static void press(int... keyCodes) {
		for (int i = 0; i < keyCodes.length; i++) {
			shown().keyPressed(keyCodes[i]);
			frame();
		}
	}

	static int digit(int d) {
		return '0' + d;
	}

	static void repeat(int keyCode, int times) {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	/** Places the eight queens of a known answer; the board is solved on the next frame. */
	static void solveQueens(PuzzleGame game) {
		int[] column = {0, 4, 7, 5, 2, 6, 1, 3};
		for (int x = 0; x < 8; x++) {
			repeat(RIGHT, (x - game.queenCursor[0] + 8) % 8);
			repeat(DOWN, (column[x] - game.queenCursor[1] + 8) % 8);
			press(FIRE);
		}
		frame();
	}
}
