/*
 * Drives the game through the Phone key and screen helpers and checks the volume held in
 * BaseCanvas.gameState and the flag in BaseCanvas.vibrationSetting. Both tests begin at menu().
 * The second test changes the settings in the menu options screen, then in the options screen
 * reached during play, and expects each screen to see the other's changes.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

public class SoundTest {

	@Test
	public void soundQuestionYesIsFullVolumeAndNoIsSilence() throws Exception {
		menu();
		// Reopens the sound question so each soft key can be tried in turn.
		midlet.changeScreen((byte) 0, (byte) 1);
		press(SOFT_RIGHT);
		assertEquals(2, state());
		assertEquals(0, BaseCanvas.gameState.getVolume());
		midlet.changeScreen((byte) 0, (byte) 1);
		press(SOFT_LEFT);
		assertEquals(2, state());
		assertEquals(100, BaseCanvas.gameState.getVolume());
	}

	@Test
	public void volumeAndVibrationAreOneSettingInBothOptionScreens() throws Exception {
		menu();
		GameState sound = BaseCanvas.gameState;
		press(DOWN, DOWN, FIRE);
		assertEquals(8, state());
		// Presses FIRE until the volume reads 90, at most 11 times, so the test does not rely on
		// the starting volume; the presses after it expect the steps 90, 100, 0, 10.
		for (int i = 0; i < 11 && sound.getVolume() != 90; i++) {
			press(FIRE);
		}
		press(FIRE);
		assertEquals(100, sound.getVolume());
		press(FIRE);
		assertEquals(0, sound.getVolume());
		press(FIRE);
		assertEquals(10, sound.getVolume());
		byte vibration = BaseCanvas.vibrationSetting;
		press(DOWN, FIRE);
		// The test expects FIRE on the next row to flip vibration, so 1 - vibration is the other
		// value.
		assertEquals(1 - vibration, BaseCanvas.vibrationSetting);

		// Volume set to 10 in the menu must still read 10 in the screen reached during play (state
		// 18).
		play(3);
		press(SOFT_LEFT, DOWN, FIRE);
		assertEquals(18, state());
		assertEquals(10, sound.getVolume());
		press(FIRE);
		assertEquals(20, sound.getVolume());
		press(DOWN, FIRE);
		assertEquals(vibration, BaseCanvas.vibrationSetting);
		press(SOFT_RIGHT);
		assertEquals(17, state());

		menu();
		press(DOWN, DOWN, FIRE);
		assertEquals(20, sound.getVolume());
		assertEquals(vibration, BaseCanvas.vibrationSetting);
	}
}
