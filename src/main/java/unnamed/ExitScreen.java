package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * What the menu screen shows in state 127, while the midlet closes.
 */
public class ExitScreen {

	public static void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
	}
}
