package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music and jingles, one at a time, at one volume from 0 to 100; at 0 nothing plays. A phone
 * that cannot play a sound goes on silently and tries no other.
 */
public class GameState {

	public boolean pendingStart;
	private String[] files;
	private int volume;
	private Player player;
	/** The sound the player holds, -1 for none. */
	private int sound = -1;
	private boolean silent;

	public void loadSounds(String[] files, int volume) {
		this.files = files;
		setVolume(volume);
	}

	/** Plays a sound, loops times or for ever at -1, unless it plays already. */
	public void play(int sound, int loops) {
		if (volume == 0 || silent || (this.sound == sound && player.getState() == Player.STARTED)) {
			return;
		}
		if (this.sound != sound || player.getState() == Player.CLOSED) {
			prepare(sound);
		}
		if (player != null) {
			try {
				player.setLoopCount(loops);
				player.start();
			} catch (Exception e) {
				// no sound on this phone
			}
		}
	}

	/** Loads a sound ready to start. */
	public void prepare(int sound) {
		reset();
		if (silent) {
			return;
		}
		this.sound = sound;
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(files[sound]), "audio/midi");
			// a player that could not open its sound is left closed
			if (player.getState() != Player.CLOSED) {
				player.prefetch();
				setVolume(volume);
				return;
			}
		} catch (Exception e) {
		}
		player = null;
		silent = true;
	}

	public void reset() {
		if (player != null) {
			player.close();
			player = null;
		}
		sound = -1;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
		if (volume == 0) {
			reset();
		} else if (player != null) {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
		}
	}
}
