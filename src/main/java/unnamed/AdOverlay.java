package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The advert's sound clip (WAV): update() starts it the first time, stop() ends it.
 */
public class AdOverlay {

	private byte[] clip;
	public boolean started;
	private Player player;

	public AdOverlay(byte[] clip) {
		this.clip = clip;
	}

	public void update() {
		if (!started) {
			started = true;
			try {
				player = Manager.createPlayer(new ByteArrayInputStream(clip), "audio/x-wav");
				player.start();
			} catch (Exception e) {
				// no sound on this phone
			}
		}
	}

	public void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
