/*
 * Follows start-up by state number after given frame counts and key presses, and checks that
 * pollInput turns each pressed key into its own bit in canvas.keys for a single poll.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void advertLeadsThroughSoundQuestionLogoAndLoadingToSplashAndMenu() throws Exception {
		start();
		assertEquals(0, state());
		pastAdvert();
		assertEquals(2, state());
		// After the sound question, 41 frames reach state 3 and 11 more reach state 4.
		frames(41);
		assertEquals(3, state());
		frames(11);
		assertEquals(4, state());
		// STAR leaves state 4 unchanged, while the digit 7 key moves on to state 5.
		press(STAR);
		assertEquals(4, state());
		press(digit(7));
		assertEquals(5, state());
	}

	@Test
	public void eachKeyGivesItsOwnBitForOneFrame() throws Exception {
		menu();
		BaseCanvas canvas = shown();
		// Digit n gives bit 1 << n, so 5 gives 0x20; the other keys take bits 10 to 18.
		int[][] keyBits = {{digit(0), 0x1}, {digit(2), 0x4}, {digit(5), 0x20}, {digit(9), 0x200},
				{UP, 0x400}, {DOWN, 0x800}, {LEFT, 0x1000}, {RIGHT, 0x2000}, {FIRE, 0x4000},
				{SOFT_LEFT, 0x8000}, {SOFT_RIGHT, 0x10000}, {STAR, 0x20000}, {POUND, 0x40000}};
		for (int i = 0; i < keyBits.length; i++) {
			canvas.keyPressed(keyBits[i][0]);
			canvas.pollInput();
			assertEquals(keyBits[i][1], canvas.keys);
		}
		// Two presses before one poll combine: UP 0x400 plus digit 8's 0x100 give 0x500, and the
		// next poll with no press gives 0.
		canvas.keyPressed(UP);
		canvas.keyPressed(digit(8));
		canvas.pollInput();
		assertEquals(0x500, canvas.keys);
		canvas.pollInput();
		assertEquals(0, canvas.keys);
	}
}
