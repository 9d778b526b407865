package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps text into lines and draws a run of them.
 */
public class ListRenderer {

	/** Words wrapped to the width; '^' forces a break. */
	public Vector wrapText(GameFont font, String text, int width) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int start = 0;
		while (start <= text.length()) {
			int end = start;
			while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '^') {
				end++;
			}
			String word = text.substring(start, end);
			if (word.length() > 0) {
				if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width) {
					lines.addElement(line.toString());
					line.setLength(0);
				}
				if (line.length() > 0) {
					line.append(' ');
				}
				line.append(word);
			}
			if (end == text.length() || text.charAt(end) == '^') {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			start = end + 1;
		}
		return lines;
	}

	/** Draws up to rows lines from first on, rowHeight apart from y down. */
	public void draw(Graphics g, GameFont font, Vector lines, int rows, int rowHeight, int x, int y,
			byte anchor, int first) {
		for (int i = 0; i < rows && first + i < lines.size(); i++) {
			font.drawString(g, (String) lines.elementAt(first + i), x, y + i * rowHeight, anchor);
		}
	}
}
