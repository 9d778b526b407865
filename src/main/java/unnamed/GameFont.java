package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in one colour on the phone's own font. Its anchor byte is its own: 8 left, 32 centre,
 * 16 right across; 1 top, 2 bottom, 4 middle down.
 */
public class GameFont {

	private Font font;
	private int colour;

	public GameFont(Font font, int colour) {
		this.font = font;
		this.colour = colour;
	}

	public void drawString(Graphics g, String s, int x, int y, byte anchor) {
		int across = Graphics.LEFT;
		if ((anchor & 32) != 0) {
			across = Graphics.HCENTER;
		} else if ((anchor & 16) != 0) {
			across = Graphics.RIGHT;
		}
		int down = Graphics.TOP;
		if ((anchor & 2) != 0) {
			down = Graphics.BOTTOM;
		} else if ((anchor & 4) != 0) {
			y -= font.getHeight() / 2;
		}
		g.setFont(font);
		g.setColor(colour);
		g.drawString(s, x, y, across | down);
	}

	public int stringWidth(String s) {
		return font.stringWidth(s);
	}
}
