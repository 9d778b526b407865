/*
 * Plays each of the ten puzzles to the solved state 19 with the keys a player would use, reading
 * the game's public fields to choose each key, and checks the puzzle data files for sound answers.
 * Most tests start with Phone.play, which goes from the main menu to the chosen board;
 * assertSolved then waits for state 19 and checks that puzzle's solved flag. The helpers at the
 * end type numbers, spell words, load grid files and compare grids.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.Vector;

import org.junit.Test;

/** Each puzzle played by its keys to its level-complete scene, and the data it reads. */
public class PuzzlesTest {

	@Test
	public void countingTakesThreeLevelsOfTenRightCounts() throws Exception {
		PuzzleGame game = play(0);
		// A wrong count comes first: the right soft key submits it and countCorrect stays 0.
		// Typing 1 then POUND leaves the input empty.
		type(game.countTarget + 1);
		press(SOFT_RIGHT);
		assertEquals(0, game.countCorrect);
		press(digit(1), POUND);
		assertEquals("", game.countInput.toString());
		// Thirty right counts take three levels: countLevel is round / 10, so round 23 is level 2,
		// and the target equals the number of cells in the 4 x 7 grid that hold the level's value.
		for (int round = 0; round < 30; round++) {
			assertEquals(round / 10, game.countLevel);
			int shown = 0;
			for (int r = 0; r < 4; r++) {
				for (int c = 0; c < 7; c++) {
					shown += game.countGrid[r][c] == game.countLevel ? 1 : 0;
				}
			}
			assertEquals(shown, game.countTarget);
			type(game.countTarget);
			press(SOFT_RIGHT);
		}
		assertSolved(0);
	}

	@Test
	public void everySudokuFilledInWithItsSolutionIsSolvedAndCluesStay() throws Exception {
		int seen = 0;
		// Plays puzzle 1 again until all nine boards have appeared, bit n of seen standing for
		// board n; 0x1ff is bits 0 to 8, and 200 plays is the cap.
		for (int tries = 0; tries < 200 && seen != 0x1ff; tries++) {
			PuzzleGame game = play(1);
			if ((seen & 1 << game.sudokuNo) != 0) {
				continue;
			}
			seen |= 1 << game.sudokuNo;
			int clue = 0;
			// Finds a clue in row 0 and types 9 over it; the board keeps the clue, so clues cannot
			// be overwritten.
			while (game.sudokuClues[0][clue].equals("0")) {
				clue++;
			}
			repeat(RIGHT, clue);
			press(digit(9));
			assertEquals(game.sudokuClues[0][clue], game.sudokuBoard[0][clue]);
			for (int r = 0; r < 9; r++) {
				for (int c = 0; c < 9; c++) {
					// The cell is read at cursorCol rather than c, so the filling follows wherever
					// the cursor actually is.
					if (game.sudokuClues[r][game.cursorCol].equals("0")) {
						press(digit(Integer.parseInt(game.sudokuSolution[r][game.cursorCol])));
					}
					press(RIGHT);
				}
				press(DOWN);
			}
			assertSolved(1);
		}
		assertEquals(0x1ff, seen);
	}

	@Test
	public void everySudokuSolutionIsValid() throws Exception {
		menu();
		for (int n = 0; n < 9; n++) {
			int[][] solution = load("/puzzles/sudoku/solution" + n + ".txt", 9);
			for (int i = 0; i < 9; i++) {
				int row = 0, column = 0, box = 0;
				for (int j = 0; j < 9; j++) {
					// Sets bit v for each value v in the row, column and box; 0x3fe is bits 1 to
					// 9, so each must hold every value from 1 to 9. Box i spans rows i / 3 * 3
					// onward and columns i % 3 * 3 onward; for example box 5 is rows 3 to 5 and
					// columns 6 to 8.
					row |= 1 << solution[i][j];
					column |= 1 << solution[j][i];
					box |= 1 << solution[i / 3 * 3 + j / 3][i % 3 * 3 + j % 3];
				}
				assertEquals(0x3fe, row & column & box);
			}
		}
	}

	@Test
	public void patternRepeatedForTenLevelsIsSolved() throws Exception {
		PuzzleGame game = play(2);
		for (int level = 0; level < 10; level++) {
			// Level n's target length comes from patternLengths; FIRE starts the input, then each
			// square is reached with RIGHT presses, wrapping over 6 squares.
			assertEquals(game.patternLengths[level], game.patternTarget.length);
			byte[] target = game.patternTarget;
			press(FIRE);
			for (int i = 0; i < target.length; i++) {
				repeat(RIGHT, (target[i] - game.patternSel + 6) % 6);
				press(FIRE);
			}
		}
		assertSolved(2);
	}

	@Test
	public void wordConfrontClearsAPuzzleAfterTenWordsAndCountsAWordOnce() throws Exception {
		PuzzleGame game = play(3);
		for (int puzzle = 0; puzzle < 2; puzzle++) {
			assertEquals(puzzle, game.puzzleNo);
			// Two puzzles of ten words each; the tenth word moves on to the next puzzle, so
			// wordsFound is checked only after the first nine.
			String[] words = game.wordConfrontWords;
			for (int i = 0; i < 10; i++) {
				spell(game, words[i]);
				press(SOFT_RIGHT);
				if (i < 9) {
					assertEquals(i + 1, game.wordsFound);
				}
				if (i == 0) {
					// Spelling the first word again gives lastResult 3 and leaves wordsFound at 1,
					// so a word counts once.
					spell(game, words[0]);
					press(SOFT_RIGHT);
					assertEquals(3, game.lastResult);
					assertEquals(1, game.wordsFound);
				}
			}
			assertEquals(puzzle + 1, game.puzzleNo);
		}
		assertSolved(3);
	}

	@Test
	public void everyWordConfrontPuzzleHasTenWordsFromItsLetters() throws Exception {
		menu();
		for (int n = 0; n < 14; n++) {
			// The first item of each line is a word. The first word, 6 to 9 letters long, supplies
			// the letters every word must use, each no more often than it appears there; blanking
			// a used letter with a space keeps it from counting twice.
			String[] words = BaseCanvas.resources.loadLines(0, "/puzzles/wordConfront/puzzle" + n + ".txt");
			assertTrue(words.length >= 10);
			assertTrue(words[0].length() >= 6 && words[0].length() <= 9);
			for (int i = 0; i < words.length; i++) {
				StringBuffer letters = new StringBuffer(words[0]);
				for (int j = 0; j < words[i].length(); j++) {
					int at = letters.toString().indexOf(words[i].charAt(j));
					assertTrue(words[i], at >= 0);
					letters.setCharAt(at, ' ');
				}
				for (int j = 0; j < i; j++) {
					assertNotEquals(words[j], words[i]);
				}
			}
		}
	}

	@Test
	public void pictureTilesSwappedHomeAreSolvedAndNothingIsHeldBeforeTheScramble() throws Exception {
		PuzzleGame game = play(4);
		// FIRE before the scramble must leave nothing held; the right soft key then starts play.
		press(FIRE);
		assertFalse(game.tileHeld);
		press(SOFT_RIGHT);
		for (int home = 0; home < 25; home++) {
			int at = 0;
			// Finds the cell holding tile home, picks it, moves to home and presses FIRE twice
			// there, after which nothing is held.
			while (game.tileGrid[at / 5][at % 5] != home) {
				at++;
			}
			if (at != home) {
				moveTo(game, at);
				press(FIRE);
				moveTo(game, home);
				press(FIRE);
				press(FIRE);
				assertFalse(game.tileHeld);
			}
		}
		assertSolved(4);
	}

	private static void moveTo(PuzzleGame game, int cell) {
		// cursorPos holds the column, then the row. Moves wrap over 5; for example column 3 to 1
		// is (1 - 3 + 5) % 5 = 3 RIGHT presses.
		repeat(RIGHT, (cell % 5 - game.cursorPos[0] + 5) % 5);
		repeat(DOWN, (cell / 5 - game.cursorPos[1] + 5) % 5);
	}

	@Test
	public void unScrambleTakesTenDifferentWordsPutBackInOrder() throws Exception {
		PuzzleGame game = play(5);
		String[] words = game.words[0];
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < i; j++) {
				assertNotEquals(words[j], words[i]);
			}
		}
		// POUND after FIRE clears the typed word.
		press(FIRE, POUND);
		assertEquals(0, game.typedWord.length());
		for (int i = 0; i < 10; i++) {
			assertEquals(i, game.wordIndex);
			String word = words[i].toUpperCase();
			for (int j = 0; j < word.length(); j++) {
				// For each letter, presses RIGHT until the cursor is on an unused jumbled letter
				// that matches it, at most 20 presses.
				for (int k = 0; k < 20 && !(game.letterFree[game.cursorIndex]
						&& game.jumbledWord.charAt(game.cursorIndex) == word.charAt(j)); k++) {
					press(RIGHT);
				}
				press(FIRE);
			}
			press(SOFT_RIGHT);
		}
		assertSolved(5);
	}

	@Test
	public void towersMovedDiskByDiskAreSolvedAndABiggerDiskStaysHeld() throws Exception {
		PuzzleGame game = play(6);
		// via is the lowest peg number that is neither the source nor the target.
		int from = game.towerSource, to = game.towerTarget, via = 0;
		while (via == from || via == to) {
			via++;
		}
		// Moves the top disk to the target, then tries to drop the next, bigger disk onto it; the
		// game keeps that disk held, so the test puts it back and returns the small disk.
		move(game, from, to);
		toPeg(game, from);
		press(FIRE);
		toPeg(game, to);
		press(FIRE);
		assertTrue(game.diskHeld);
		toPeg(game, from);
		press(FIRE);
		move(game, to, from);
		// The recursive solution moves four disks in 2^4 - 1 = 15 moves.
		hanoi(game, 4, from, to, via);
		assertSolved(6);
	}

	private static void hanoi(PuzzleGame game, int disks, int from, int to, int via) {
		if (disks > 0) {
			hanoi(game, disks - 1, from, via, to);
			move(game, from, to);
			hanoi(game, disks - 1, via, to, from);
		}
	}

	private static void move(PuzzleGame game, int from, int to) {
		toPeg(game, from);
		press(FIRE);
		toPeg(game, to);
		press(FIRE);
	}

	private static void toPeg(PuzzleGame game, int peg) {
		// Pegs are reached with RIGHT presses that wrap over 4 cursor places.
		repeat(RIGHT, (peg - game.towerCursor + 4) % 4);
	}

	@Test
	public void mathTakesTenRightAnswers() throws Exception {
		PuzzleGame game = play(7);
		// A wrong answer first, which leaves mathCorrect at 0, then ten right ones.
		type(game.mathExpected + 1);
		press(SOFT_RIGHT);
		assertEquals(0, game.mathCorrect);
		for (int i = 0; i < 10; i++) {
			type(game.mathExpected);
			press(SOFT_RIGHT);
		}
		assertSolved(7);
	}

	@Test
	public void everyTacoyakiBoardIsTurnedAllLightByItsKeys() throws Exception {
		for (int n = 0; n < 6; n++) {
			PuzzleGame game = play(8);
			int[][] board = load("/puzzles/tacoyaki/puzzle" + n + ".txt", 5);
			// Presses the right soft key until the shown grid equals board n from the file, at
			// most 300 times.
			for (int i = 0; i < 300 && !same(board, game.tacoGrid); i++) {
				press(SOFT_RIGHT);
			}
			assertTrue(same(board, game.tacoGrid));
			Vector presses = presses(board);
			assertFalse(presses.isEmpty());
			for (int i = 0; i < presses.size(); i++) {
				int cell = ((Integer) presses.elementAt(i)).intValue();
				repeat(DOWN, (cell / 5 - game.tacoRow + 5) % 5);
				repeat(RIGHT, (cell % 5 - game.tacoCol + 5) % 5);
				press(FIRE);
				frames(5);
			}
			assertSolved(8);
		}
	}

	/** The cells to press: every first-row choice, then each row clears the row above. */
	private static Vector presses(int[][] board) {
		// Tries all 32 first-row patterns, bit c standing for column c. Each later row presses
		// under every 0 in the row above, because a press flips the cell and its four neighbours;
		// a pattern that leaves the last row all 1 solves the board, and no match gives an empty
		// Vector.
		for (int first = 0; first < 32; first++) {
			int[][] grid = new int[5][];
			for (int r = 0; r < 5; r++) {
				grid[r] = (int[]) board[r].clone();
			}
			Vector presses = new Vector();
			for (int r = 0; r < 5; r++) {
				for (int c = 0; c < 5; c++) {
					if (r == 0 ? (first >> c & 1) == 1 : grid[r - 1][c] == 0) {
						presses.addElement(Integer.valueOf(r * 5 + c));
						int[][] flips = {{0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}};
						for (int f = 0; f < 5; f++) {
							int y = r + flips[f][0], x = c + flips[f][1];
							if (y >= 0 && y < 5 && x >= 0 && x < 5) {
								grid[y][x] = 1 - grid[y][x];
							}
						}
					}
				}
			}
			if (same(new int[][] {{1, 1, 1, 1, 1}}, new int[][] {grid[4]})) {
				return presses;
			}
		}
		return new Vector();
	}

	@Test
	public void queensTakeOnlyFreeSquaresAndEightSolveTheBoard() throws Exception {
		PuzzleGame game = play(9);
		// FIRE places a queen; RIGHT then FIRE on the next square, which it attacks, is refused,
		// so queenCount stays 1, and the right soft key then empties the board.
		press(FIRE, RIGHT, FIRE);
		assertEquals(1, game.queenCount);
		press(SOFT_RIGHT);
		assertEquals(0, game.queenCount);
		solveQueens(game);
		assertSolved(9);
	}

	@Test
	public void timedPuzzlesFailWhenTheirTimeRunsOut() throws Exception {
		// Each listed puzzle, left untouched, must reach the failed state 20 within until's 4000
		// frames; puzzle 4 first needs the right soft key to start.
		int[] timed = {0, 2, 3, 4, 5, 6, 7};
		for (int i = 0; i < timed.length; i++) {
			play(timed[i]);
			if (timed[i] == 4) {
				press(SOFT_RIGHT);
			}
			until(20);
			assertEquals(20, state());
			frames(10);
		}
	}

	private static void assertSolved(int puzzle) {
		until(19);
		assertEquals(19, state());
		assertEquals(1, BaseCanvas.solvedFlags[puzzle]);
		frames(11);
	}

	private static void type(int number) {
		String digits = String.valueOf(number);
		for (int i = 0; i < digits.length(); i++) {
			// digit turns 0 to 9 into the key codes '0' to '9'.
			press(digit(digits.charAt(i) - '0'));
		}
	}

	private static void spell(PuzzleGame game, String word) {
		for (int j = 0; j < word.length(); j++) {
			int at = 0;
			// Takes the first unused scrambled letter that matches. Letters sit in rows of five,
			// so index at is column at % 5 and row at / 5; for example index 7 is column 2,
			// reached from row 0 with one DOWN.
			while (game.letterPicked[at] == 1 || game.scrambledLetters.charAt(at) != Character.toUpperCase(word.charAt(j))) {
				at++;
			}
			if (game.gridRow != 0) {
				press(UP);
			}
			repeat(RIGHT, (at % 5 - game.gridCol + 5) % 5);
			if (at >= 5) {
				press(DOWN);
			}
			press(FIRE);
		}
	}

	/** A grid file read the way the game reads it: [i] is the i-th item of every line. */
	private static int[][] load(String path, int size) {
		int[][] grid = new int[size][size];
		for (int i = 0; i < size; i++) {
			// grid[i][j] is item i of line j; for example grid[2][0] is the third item on the
			// first line.
			String[] items = BaseCanvas.resources.loadLines(i, path);
			for (int j = 0; j < size; j++) {
				grid[i][j] = Integer.parseInt(items[j]);
			}
		}
		return grid;
	}

	private static boolean same(int[][] a, int[][] b) {
		// Compares only over a's shape, so b may be larger; presses uses this to check the last
		// row alone.
		for (int i = 0; i < a.length; i++) {
			for (int j = 0; j < a[i].length; j++) {
				if (a[i][j] != b[i][j]) {
					return false;
				}
			}
		}
		return true;
	}
}
