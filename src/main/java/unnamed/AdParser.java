package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads an advert: records of a type byte (1 image, 2 text, 3 sound clip), a four-byte length
 * and that many bytes, up to the end of the stream.
 */
public class AdParser {

	public Vector parse(InputStream in) {
		Vector items = new Vector();
		DataInputStream data = new DataInputStream(in);
		try {
			while (true) {
				int type = data.readUnsignedByte();
				byte[] bytes = new byte[data.readInt()];
				data.readFully(bytes);
				if (type == 1) {
					items.addElement(Image.createImage(bytes, 0, bytes.length));
				} else if (type == 2) {
					items.addElement(new String(bytes, "UTF-8"));
				} else if (type == 3) {
					items.addElement(new AdOverlay(bytes));
				}
			}
		} catch (EOFException e) {
			// end of the advert
		} catch (Exception e) {
			System.out.println("advert cut short: " + e);
		}
		return items;
	}
}
