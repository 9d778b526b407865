/*
 * Plays whole runs through Phone to check the saved progress and the end screens: Continue with
 * nothing saved, New game clearing and saving, solved, failed and all-solved results, pause, and
 * exit followed by a fresh start that reads the record back. Tests set BaseCanvas's static
 * progress fields directly, and with the file-backed record store the saved record outlives a run,
 * so each test sets the fields it relies on.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ProgressTest {

	@Test
	public void continueWithNoSaveShowsTheMessageUntilBack() throws Exception {
		menu();
		// With hasSave at 0, Play then Continue stays in state 6 and shows the no-save message as
		// subStage 1.
		BaseCanvas.hasSave = 0;
		GameCanvas menu = midlet.gameCanvas;
		press(FIRE, FIRE);
		assertEquals(6, state());
		assertEquals(1, menu.subStage);
		// While the message shows, DOWN does not move the selection; the first right soft key
		// closes the message and the second goes back to the menu.
		press(DOWN);
		assertEquals(0, menu.selectedIndex);
		press(SOFT_RIGHT);
		assertEquals(6, state());
		assertEquals(0, menu.subStage);
		press(SOFT_RIGHT);
		assertEquals(5, state());
	}

	@Test
	public void newGameWarnsThenClearsSolvedPuzzlesSavesAndOpensTheFirstPuzzle() throws Exception {
		menu();
		BaseCanvas.solvedFlags[4] = 1;
		BaseCanvas.lastPuzzlePlayed = 4;
		// With a puzzle marked solved, New game first opens the warning, state 12; the right soft
		// key backs out to 6.
		press(FIRE, DOWN, FIRE);
		assertEquals(12, state());
		press(SOFT_RIGHT);
		assertEquals(6, state());
		press(DOWN, FIRE, SOFT_LEFT);
		assertEquals(11, state());
		frames(10);
		assertEquals(0, midlet.gameCanvas.selectedIndex);
		assertArrayEquals(new byte[10], BaseCanvas.solvedFlags);
		RecordStore store = RecordStore.openRecordStore("progress", false);
		// The layout follows saveProgress: hasSave 1, last puzzle 0, then ten cleared solved
		// flags.
		assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, store.getRecord(1));
		store.closeRecordStore();
	}

	@Test
	public void solvedPuzzleLeadsToTheListOrTheMenuAndContinueReturnsToIt() throws Exception {
		// Puzzle 9 is the queens board that Phone.solveQueens fills; state 19 is the
		// level-complete scene, and it sets the puzzle's solved flag.
		PuzzleGame game = play(9);
		solveQueens(game);
		assertEquals(19, state());
		assertEquals(1, BaseCanvas.solvedFlags[9]);
		frames(10);
		// The left soft key goes back to the list, state 11, with the just-solved puzzle selected;
		// the second round takes the right key to the menu instead.
		press(SOFT_LEFT);
		assertSame(midlet.gameCanvas, shown());
		assertEquals(11, state());
		frames(10);
		assertEquals(9, midlet.gameCanvas.selectedIndex);

		press(FIRE);
		until(15);
		press(FIRE);
		until(16);
		solveQueens(game);
		frames(10);
		press(SOFT_RIGHT);
		assertBackAtTheMenu();
		// Continue from the menu opens the list again on the last puzzle played, 9.
		press(FIRE, FIRE);
		assertEquals(11, state());
		frames(10);
		assertEquals(9, midlet.gameCanvas.selectedIndex);
	}

	@Test
	public void allTenSolvedEndOnTheGameCompleteScreenThenTheMenu() throws Exception {
		PuzzleGame game = play(9);
		// With puzzles 0 to 8 marked solved, solving 9 completes all ten, so the left key leads to
		// the game-complete state 21 rather than the list.
		for (int i = 0; i < 9; i++) {
			BaseCanvas.solvedFlags[i] = 1;
		}
		solveQueens(game);
		frames(10);
		press(SOFT_LEFT);
		assertEquals(21, state());
		frames(10);
		press(FIRE);
		assertBackAtTheMenu();
	}

	@Test
	public void failedPuzzleRetriesTheSameOneOrLeavesToTheMenu() throws Exception {
		PuzzleGame game = play(2);
		// failPattern's wrong pick fails the pattern puzzle to state 20; the left key retries
		// puzzle 2 with its pattern shown again, and the right key goes to the menu.
		failPattern(game);
		assertEquals(20, state());
		frames(10);
		press(SOFT_LEFT);
		until(16);
		assertEquals(2, PuzzleGame.puzzleType);
		assertTrue(game.showPattern);
		failPattern(game);
		frames(10);
		press(SOFT_RIGHT);
		assertBackAtTheMenu();
	}

	/** The main menu, its graphics loaded again and drawn. */
	private static void assertBackAtTheMenu() {
		assertEquals(5, state());
		assertSame(midlet.gameCanvas, shown());
		frames(11);
		assertEquals(0, midlet.gameCanvas.subStage);
	}

	private static void failPattern(PuzzleGame game) {
		press(FIRE);
		// The cursor goes to one square past the first target, mod 6, so the first pick is wrong;
		// for example target 5 from square 2 is (5 + 1 - 2 + 6) % 6 = 4 RIGHT presses, ending on
		// square 0.
		repeat(RIGHT, (game.patternTarget[0] + 1 - game.patternSel + 6) % 6);
		press(FIRE);
	}

	@Test
	public void pauseResumesTheSamePuzzleOpensOptionsAndQuitsAfterAsking() throws Exception {
		PuzzleGame game = play(1);
		int row = 0;
		// Finds the first row whose first cell has no clue ("0"), so the typed 5 lands in an
		// editable cell and can be checked after pausing and resuming.
		while (!game.sudokuClues[row][0].equals("0")) {
			row++;
		}
		repeat(DOWN, row);
		press(digit(5));
		press(SOFT_LEFT);
		assertEquals(17, state());
		press(FIRE);
		assertEquals(16, state());
		assertEquals("5", game.sudokuBoard[row][0]);
		press(SOFT_LEFT, DOWN, FIRE);
		assertEquals(18, state());
		press(SOFT_RIGHT);
		assertEquals(17, state());
		// On the pause menu, DOWN twice and FIRE open the quit question as subStage 1; the right
		// soft key cancels it, and FIRE then the left soft key confirm it.
		press(DOWN, DOWN, FIRE);
		assertEquals(1, game.subStage);
		press(SOFT_RIGHT);
		assertEquals(0, game.subStage);
		press(FIRE, SOFT_LEFT);
		assertBackAtTheMenu();
	}

	@Test
	public void exitAsksThenSavesClosesAndTheNextRunReadsTheProgressBack() throws Exception {
		PuzzleGame game = play(9);
		solveQueens(game);
		frames(10);
		press(SOFT_LEFT);
		frames(10);
		press(SOFT_RIGHT, SOFT_RIGHT);
		assertEquals(5, state());
		press(UP, FIRE);
		assertEquals(10, state());
		press(SOFT_RIGHT);
		assertEquals(5, state());
		press(UP, FIRE, SOFT_LEFT);
		// State 127 is the closing screen; the bridge no longer returns this midlet, which shows
		// it was destroyed.
		assertEquals(127, state());
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());

		// what a new process starts with
		BaseCanvas.hasSave = 0;
		BaseCanvas.lastPuzzlePlayed = 0;
		BaseCanvas.solvedFlags = new byte[10];
		start();
		pastAdvert();
		// These frames carry the fresh run to state 4; the checks that follow show initMenu read
		// back the record saved on exit.
		frames(41 + 11);
		assertEquals(4, state());
		assertEquals(1, BaseCanvas.hasSave);
		assertEquals(1, BaseCanvas.solvedFlags[9]);
		press(RIGHT, FIRE, FIRE);
		assertEquals(11, state());
		frames(10);
		assertEquals(9, midlet.gameCanvas.selectedIndex);
	}
}
