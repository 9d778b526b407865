package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The phone font, images, random numbers and the text resources.
 */
public class Resources {

	public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private Random random = new Random();

	public Image loadImage(String path) throws IOException {
		return Image.createImage(path);
	}

	/** A number from min to max, both included. */
	public int randomInt(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}

	/** The field-th item of every line, items being separated by spaces. */
	public String[] loadLines(int field, String path) {
		String[] lines = readLines(path);
		String[] items = new String[lines.length];
		for (int i = 0; i < lines.length; i++) {
			items[i] = item(lines[i], field);
		}
		return items;
	}

	/** The field-th item of a line, items being separated by spaces. */
	public static String item(String line, int field) {
		int start = 0;
		for (int j = 0; j < field; j++) {
			start = line.indexOf(' ', start) + 1;
		}
		int end = line.indexOf(' ', start);
		if (end < 0) {
			end = line.length();
		}
		return line.substring(start, end);
	}

	/** The lines of a UTF-8 text resource, without a last empty one. */
	public String[] readLines(String path) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		try {
			InputStream in = getClass().getResourceAsStream(path);
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			int c;
			while ((c = reader.read()) != -1) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
			reader.close();
		} catch (IOException e) {
			throw new RuntimeException(path + ": " + e);
		}
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
		String[] all = new String[lines.size()];
		lines.copyInto(all);
		return all;
	}
}
