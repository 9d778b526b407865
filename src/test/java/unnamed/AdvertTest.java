/*
 * Checks the advert on the menu screen twice, once against a local AdServer on port 18080 and once
 * with no server: each test runs frames until adReady, then checks the image, text and clip fields
 * and that the left soft key leaves to state 1.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import adserver.AdServer;

public class AdvertTest {

	@Test
	public void advertFromTheServerIsShownAndLeavingItStopsItsClip() throws Exception {
		HttpServer server = AdServer.start(18080);
		try {
			start();
			pastAdvertWait();
			GameCanvas menu = midlet.gameCanvas;
			// The test expects the image to be 20 px narrower than the screen and a third of the
			// screen's height.
			assertEquals(menu.screenWidth - 20, menu.adImage.getWidth());
			assertEquals(menu.screenHeight / 3, menu.adImage.getHeight());
			assertEquals("Advert for " + Config.getGameId(), menu.adText);
			AdOverlay clip = menu.adOverlay;
			assertTrue(clip.started);
			press(SOFT_LEFT);
			assertEquals(1, state());
			assertNull(menu.adOverlay);
		} finally {
			// A delay of 0 closes the server at once, so the port is free again for the next run.
			server.stop(0);
		}
	}

	@Test
	public void withNoServerTheAdvertScreenIsReadyEmptyAndCanBeLeft() throws Exception {
		start();
		pastAdvertWait();
		GameCanvas menu = midlet.gameCanvas;
		assertNull(menu.adImage);
		assertEquals("", menu.adText);
		assertNull(menu.adOverlay);
		press(SOFT_LEFT);
		assertEquals(1, state());
	}

	private static void pastAdvertWait() throws InterruptedException {
		// AdRequest fetches on its own thread, so this allows up to 200 rounds of a 20 ms sleep
		// and a frame, about 4 s, before failing.
		for (int i = 0; i < 200 && !midlet.gameCanvas.adReady; i++) {
			Thread.sleep(20);
			frame();
		}
		assertTrue(midlet.gameCanvas.adReady);
	}
}
