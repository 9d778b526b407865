package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames cut from one image. The .sqa file names the image (beside it) on its first line, then
 * gives one frame a line: x y width height.
 */
public class SpriteSheet {

	private Image image;
	private int[][] frames;

	public SpriteSheet(String path) throws IOException {
		String[] lines = BaseCanvas.resources.readLines("/" + path);
		image = Image.createImage("/" + path.substring(0, path.lastIndexOf('/') + 1) + lines[0]);
		frames = new int[lines.length - 1][4];
		for (int i = 0; i < frames.length; i++) {
			for (int j = 0; j < 4; j++) {
				frames[i][j] = Integer.parseInt(Resources.item(lines[i + 1], j));
			}
		}
	}

	public void draw(Graphics g, int frame, int x, int y, int anchor) {
		int[] f = frames[frame];
		g.drawRegion(image, f[0], f[1], f[2], f[3], Sprite.TRANS_NONE, x, y, anchor);
	}

	public int getFrameWidth(int frame) {
		return frames[frame][2];
	}

	public int getFrameHeight(int frame) {
		return frames[frame][3];
	}
}
