/*
 * Reads launch settings through the static midlet's getAppProperty, so midlet must be set before
 * any getter runs; PuzzleMidlet.startApp assigns it before building anything else.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Settings read from the JAD.
 */
public class Config {

	public static MIDlet midlet;

	public static String getServerUrl() {
		return midlet.getAppProperty("Ad-Server-URL");
	}

	public static String getGameId() {
		return midlet.getAppProperty("Ad-Game-Id");
	}

	public static String getAppName() {
		return midlet.getAppProperty("MIDlet-Name");
	}

	public static String getAppVersion() {
		return midlet.getAppProperty("MIDlet-Version");
	}
}
