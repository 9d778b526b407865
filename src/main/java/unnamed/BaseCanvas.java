package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that both screens extend. What the two screens share is static: the state,
 * the strings, fonts and helpers, the sprites both draw, the options and the saved progress.
 */
public abstract class BaseCanvas extends Canvas {

	// --- shared between the two screens ---
	public static byte state;
	public static byte previousState;
	public static String[][] strings;
	public static GameFont font, altFont;
	public static ListRenderer listRenderer;
	public static Resources resources;
	public static GameState gameState;
	public static SpriteSheet arrowSprite, menuBarSprite, stickSprite, leafSprite, grassSprite, snakeSprite;
	public static byte[] optionFrames;
	public static int[] optionXs;
	/** 0 reads On (strings[0][17]), 1 Off. */
	public static byte vibrationSetting;
	public static byte lastPuzzlePlayed;
	public static byte hasSave;
	/** One entry per puzzle, 1 once it is solved. */
	public static byte[] solvedFlags = new byte[10];

	// --- per screen ---
	public Device device;
	public PuzzleMidlet app;
	public int screenWidth, screenHeight;
	public int keys;
	private int keysPressed;
	public byte subStage;
	public int frameCounter;
	public byte selectedIndex;
	public String[] menuItems;
	public Vector menuList, visibleItems;
	public int scrollPos, scrollMax;
	public int visibleRows, rowHeight;

	// --- menu screen only ---
	public Image shadeImage;
	public int shadeHeight;
	public SpriteSheet cavemenSprite, backgroundSprite;
	public AdRequest adRequest;
	public Vector adItems;

	public BaseCanvas(Device device) {
		this.device = device;
		app = device.midlet;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		if (resources == null) {
			resources = new Resources();
			font = new GameFont(resources.font, 0xFFFFFF);
			altFont = new GameFont(resources.font, 0x203040);
			listRenderer = new ListRenderer();
			gameState = new GameState();
			strings = loadStrings("/strings.txt");
		}
		rowHeight = resources.font.getHeight();
		// Text pages run 20 px a line from y 40 and leave 20 px for the soft keys.
		visibleRows = (screenHeight - 60) / 20;
	}

	public abstract void setState(byte state);

	public abstract void update();

	// groups of lines, one group after each empty line
	private static String[][] loadStrings(String path) {
		String[] lines = resources.readLines(path);
		Vector groups = new Vector();
		Vector group = new Vector();
		for (int i = 0; i <= lines.length; i++) {
			if (i == lines.length || lines[i].length() == 0) {
				String[] g = new String[group.size()];
				group.copyInto(g);
				groups.addElement(g);
				group = new Vector();
			} else {
				group.addElement(lines[i]);
			}
		}
		String[][] all = new String[groups.size()][];
		groups.copyInto(all);
		return all;
	}

	protected synchronized void keyPressed(int keyCode) {
		int bit;
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			bit = 1 << (keyCode - KEY_NUM0);
		} else if (keyCode == -6) {
			bit = 0x8000;
		} else if (keyCode == -7) {
			bit = 0x10000;
		} else if (keyCode == KEY_STAR) {
			bit = 0x20000;
		} else if (keyCode == KEY_POUND) {
			bit = 0x40000;
		} else {
			switch (getGameAction(keyCode)) {
				case UP : bit = 0x400; break;
				case DOWN : bit = 0x800; break;
				case LEFT : bit = 0x1000; break;
				case RIGHT : bit = 0x2000; break;
				case FIRE : bit = 0x4000; break;
				default : bit = 0;
			}
		}
		keysPressed |= bit;
	}

	/** Moves the keys pressed since the last frame into keys. */
	public synchronized void pollInput() {
		keys = keysPressed;
		keysPressed = 0;
	}

	public void drawSoftKeys(Graphics g, String left, String right, boolean useFont) {
		if (left != null) {
			if (useFont) {
				font.drawString(g, left, 2, screenHeight - 2, (byte) 10);
			} else {
				g.drawString(left, 2, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
			}
		}
		if (right != null) {
			if (useFont) {
				font.drawString(g, right, screenWidth - 2, screenHeight - 2, (byte) 18);
			} else {
				g.drawString(right, screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
			}
		}
	}

	/** Centres a bar for each row of the longest menu, then reads back the saved progress. */
	public void initMenu() {
		int rows = Math.max(strings[1].length, Math.max(strings[2].length, strings[6].length));
		optionFrames = new byte[rows];
		optionXs = new int[rows];
		for (int i = 0; i < rows; i++) {
			optionFrames[i] = (byte) i;
			optionXs[i] = (screenWidth - menuBarSprite.getFrameWidth(i)) / 2;
		}
		try {
			RecordStore store = RecordStore.openRecordStore("progress", false);
			byte[] record = store.getRecord(1);
			store.closeRecordStore();
			hasSave = record[0];
			lastPuzzlePlayed = record[1];
			System.arraycopy(record, 2, solvedFlags, 0, solvedFlags.length);
		} catch (Exception e) {
			// nothing saved yet
		}
	}

	/** Writes hasSave, the last puzzle played and the solved flags. */
	public void saveProgress() {
		byte[] record = new byte[2 + solvedFlags.length];
		record[0] = hasSave;
		record[1] = lastPuzzlePlayed;
		System.arraycopy(solvedFlags, 0, record, 2, solvedFlags.length);
		try {
			RecordStore store = RecordStore.openRecordStore("progress", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("progress not saved: " + e);
		}
	}

	/** Readies the level-complete jingle so that play(2, 1) starts it at once. */
	public void loadCompleteJingle() {
		gameState.prepare(2);
	}
}
