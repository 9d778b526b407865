/*
 * Drives the menu screen through Phone key presses: main-menu movement and the screen each row
 * opens, help pages wrapped and scrolled, the About text, and each puzzle's instructions and
 * board. Every test starts from Phone.menu(), which starts the midlet only on the first call and
 * otherwise reuses the running one.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.Vector;

import org.junit.Test;

public class MenuTest {

	@Test
	public void mainMenuMovesWithWrapAndFireOpensTheRowsScreen() throws Exception {
		menu();
		GameCanvas menu = midlet.gameCanvas;
		assertArrayEquals(new String[] {"Play", "Help", "Options", "About", "Exit"}, menu.menuItems);
		// From row 0, UP wraps to the last row, 4, and key 8 moves down and wraps back to 0.
		press(UP);
		assertEquals(4, menu.selectedIndex);
		press(digit(8));
		assertEquals(0, menu.selectedIndex);
		// Row r opens state 6 + r, so Play is 6 and Exit is 10. The right soft key returns to
		// state 5 on row 0, so row + 1 DOWN presses reach the next row.
		for (int row = 0; row < 5; row++) {
			press(FIRE);
			assertEquals(6 + row, state());
			press(SOFT_RIGHT);
			assertEquals(5, state());
			assertEquals(0, menu.selectedIndex);
			for (int i = 0; i <= row; i++) {
				press(DOWN);
			}
		}
	}

	@Test
	public void helpPagesWrapToTheWidthAndScrollOnlyWhileLongerThanTheRows() throws Exception {
		menu();
		press(DOWN, FIRE);
		assertEquals(7, state());
		GameCanvas help = midlet.gameCanvas;
		boolean scrolled = false;
		for (int page = 0; page < 10; page++) {
			assertEquals(page, help.selectedIndex);
			assertFitsTheWidth(help.menuList);
			for (int i = 0; i < help.menuList.size(); i++) {
				press(DOWN);
			}
			// Scrolling stops once the last line is in view; for example 12 lines on 5 rows leave
			// scrollPos at 7, and a page that fits stays at 0.
			int hidden = Math.max(0, help.menuList.size() - help.visibleRows);
			assertEquals("page " + page + " of " + help.menuList.size(), hidden, help.scrollPos);
			assertEquals(help.menuList.lastElement(), help.visibleItems.lastElement());
			scrolled |= hidden > 0;
			press(UP);
			assertEquals(Math.max(0, hidden - 1), help.scrollPos);
			// RIGHT turns to the next of ten pages, so after page 9 it wraps to 0, and LEFT from 0
			// wraps to 9.
			press(RIGHT);
		}
		assertTrue(scrolled);
		assertEquals(0, help.selectedIndex);
		press(LEFT);
		assertEquals(9, help.selectedIndex);
	}

	@Test
	public void aboutShowsNameVersionAndCreditsWithForcedBreaks() throws Exception {
		menu();
		press(UP, UP, FIRE);
		assertEquals(9, state());
		Vector lines = midlet.gameCanvas.menuList;
		assertEquals(Config.getAppName(), lines.elementAt(0));
		assertEquals("v " + Config.getAppVersion(), lines.elementAt(1));
		assertEquals("", lines.elementAt(2));
		assertTrue(lines.size() > 4);
		assertFitsTheWidth(lines);
		press(DOWN);
		assertEquals(0, midlet.gameCanvas.scrollPos);
	}

	@Test
	public void everyPuzzleOpensOntoItsInstructionsThenLoadsAndDrawsItsBoard() throws Exception {
		for (int puzzle = 0; puzzle < 10; puzzle++) {
			menu();
			list(puzzle);
			assertEquals(15, state());
			assertEquals(puzzle, PuzzleGame.puzzleType);
			// Only the first 12 characters are compared, since the first shown line is the wrapped
			// start of the instruction text.
			assertEquals(BaseCanvas.strings[4][1 + puzzle].substring(0, 12),
					((String) midlet.puzzleGame.visibleItems.elementAt(0)).substring(0, 12));
			press(FIRE);
			// The 11 frames give the board time to load before state 16 is checked; 5 more frames
			// draw it.
			frames(11);
			assertEquals(16, state());
			frames(5);
		}
	}

	private static void assertFitsTheWidth(Vector lines) {
		for (int i = 0; i < lines.size(); i++) {
			assertTrue((String) lines.elementAt(i), BaseCanvas.font.stringWidth((String) lines.elementAt(i)) <= 176 - 30);
		}
	}
}
