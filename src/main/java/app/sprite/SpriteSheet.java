package app.sprite;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A simple animation sprite; just plays through the frames in order.
 * Can be drawn flipped.
 */
public final class SpriteSheet {
	/**
	 * Group names whose sheets went into the shared tables; only loads with a null target are
	 * recorded.
	 */
	private static Hashtable loaded;
	private static Hashtable sheets;
	private static Hashtable imageCache;
	private static Hashtable dataCache;
	private Image[] images;
	private byte[][] frameData;
	private byte[][][] sequences;
	private byte[][] offsets;
	private int transform;
	public byte current;
	public byte frameCount;

	/**
	 * Used when copying sheets.
	 */
	SpriteSheet() {
		this.transform = 0;
	}

	/**
	 * Creates an empty sheet with room for the given number of frames.
	 */
	private SpriteSheet(String file, byte frames) {
		this.transform = 0;
		this.frameCount = frames;
		this.sequences = new byte[frames][][];
		this.offsets = new byte[frames][];
	}

	/**
	 * Shares the image data references but duplicates the bounding boxes.
	 * @return a new sprite sheet object
	 */
	private static SpriteSheet copy(SpriteSheet spriteSheet) {
		// Images, frame records and sequences stay shared, but offsets are deep-copied so that
		// mirroring the copy leaves the source's borders alone. The copy keeps transform 0 until
		// mirror sets it.
		if (spriteSheet == null) {
			return null;
		}
		final SpriteSheet newSpriteSheet = new SpriteSheet();
		newSpriteSheet.images = spriteSheet.images;
		newSpriteSheet.frameData = spriteSheet.frameData;
		newSpriteSheet.sequences = spriteSheet.sequences;
		newSpriteSheet.offsets = new byte[spriteSheet.offsets.length][];
		for (int i = 0; i < newSpriteSheet.offsets.length; i++) {
			newSpriteSheet.offsets[i] = new byte[spriteSheet.offsets[i].length];
			System.arraycopy(spriteSheet.offsets[i], 0, newSpriteSheet.offsets[i], 0, spriteSheet.offsets[i].length); 
		}
		newSpriteSheet.frameCount = spriteSheet.frameCount;
		return newSpriteSheet;
	}

	/**
	 * Return something cached. Useful for making identical copies of objects.
	 * @param copy return a shallow copy instead of the cached sheet
	 */
	public static SpriteSheet getSheet(String index, boolean copy) {
		final SpriteSheet sheet = (SpriteSheet)sheets.get(index);
		if (copy) {
			if (sheet == null) {
				return null;
			}
			// This copy shares even the offsets arrays and keeps the transform, so mirroring it
			// would change the cached sheet's borders too.
			final SpriteSheet newSpriteSheet = new SpriteSheet();
			newSpriteSheet.images = sheet.images;
			newSpriteSheet.frameData = sheet.frameData;
			newSpriteSheet.sequences = sheet.sequences;
			newSpriteSheet.offsets = sheet.offsets;
			newSpriteSheet.frameCount = sheet.frameCount;
			newSpriteSheet.transform = sheet.transform;
			return newSpriteSheet;
		}
		return sheet;
	}

	/**
	 * Returns the cached sheet under the given name, creating and caching
	 * a flipped copy of the given sheet if there is none.
	 */
	public static SpriteSheet registerFlipped(String index, SpriteSheet spriteSheet, int size, boolean repeats) {
		SpriteSheet sheet = (SpriteSheet)sheets.get(index);
		if (sheet == null) {
			// When nothing is cached under index, spriteSheet must be non-null.
			sheet = copy(spriteSheet);
			sheet.mirror(Sprite.TRANS_MIRROR);
			sheets.put(index, sheet);
		}
		return sheet;
	}

	/**
	 * Returns a copy of a sprite sheet, with all sequences having been flipped.
	 * @param spriteSheet the sprite sheet to flip
	 */
	public static SpriteSheet flipped(SpriteSheet spriteSheet, int size) {
		final SpriteSheet sheet = copy(spriteSheet);
		sheet.mirror(Sprite.TRANS_MIRROR);
		return sheet;
	}

	/**
	 * Load spritesheets from the data file.
	 * @param group that data is in
	 * @param target hash table to read to (can be null)
	 */
	public static SpriteSheet load(String group, Hashtable target, boolean copy) {
		try {
			// A group is loaded once; later calls only look up the sheet named like the group.
			if (loaded.containsKey(group)) {
				return getSheet(group, copy);
			}
			final DataInputStream data = new DataInputStream(
				"".getClass().getResourceAsStream("/sprite/"+group+".dat"));
			readSheet(data, target);
			data.close();
			// With a target the sheets land in that table, so the lookup below finds only a sheet
			// already in the shared table.
			if (target == null) {
				loaded.put(group, "");
			}
			return getSheet(group, copy);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Loads data files to sprite sheets and returns them in a table, rather than host them.
	 * @param group that data is in
	 */
	public static Hashtable loadTable(String group) {
		try {
			final Hashtable table = new Hashtable();
			final DataInputStream data = new DataInputStream(
				"".getClass().getResourceAsStream("/sprite/"+group+".dat"));
			readSheet(data, table);
			data.close();
			return table;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Purge the internal cache of sprites and images.
	 */
	public static void clearCache() {
		// Sheets handed out uncopied lose their arrays here and can no longer be drawn. Copies
		// keep their own references.
		loaded.clear();
		imageCache.clear();
		dataCache.clear();
		final Enumeration elements = sheets.elements();
		while (elements.hasMoreElements()) {
			final SpriteSheet sheet = (SpriteSheet)elements.nextElement();
			sheet.offsets = null;
			sheet.frameData = null;
			sheet.images = null;
			sheet.sequences = null;
		}
		sheets.clear();
		// get rid of dead sprites now
		System.gc();
	}

	/**
	 * Cycle to the next frame.
	 */
	public final void nextFrame() {
		// Wraps to 0 on reaching frameCount, e.g. with 4 frames 3 goes to 0.
		current = ++current == frameCount ? (byte)0 : current;
	}

	/**
	 * Increment the frame number, no wrap.
	 */
	public final void incrementFrame() {
		// The caller must keep current below frameCount before drawing.
		current++;
	}

	/**
	 * Get the sprite border for a particular frame.
	 */
	public final int getLeft(int frame) {
		// Each offsets row is [left, right, top, bottom].
		return offsets[frame][0];
	}

	public final int getRight(int frame) {
		return offsets[frame][1];
	}

	public final int getTop(int frame) {
		return offsets[frame][2];
	}

	public final int getBottom(int frame) {
		return offsets[frame][3];
	}

	/**
	 * Mirrors the borders horizontally; the sheet is drawn mirrored afterwards.
	 */
	private void mirror(int transform) {
		// Left becomes minus right and right becomes minus left, e.g. -3..5 becomes -5..3.
		if (transform == Sprite.TRANS_MIRROR) {
			for (int i = 0; i < offsets.length; i++) {
				final byte tempCol = offsets[i][0];
				final byte rightCol = offsets[i][1];
				offsets[i][0] = (byte)-rightCol;
				offsets[i][1] = (byte)-tempCol;
			}
		}
		// Set whatever the argument was.
		this.transform = Sprite.TRANS_MIRROR;
	}

	/**
	 * Draw the sprite to the graphics context.
	 * @param x x coordinate to draw to on the graphics object
	 * @param y y coordinate to draw to
	 * @param g graphics object to draw to
	 */
	public final void draw(int x, int y, Graphics g) {
		drawSequence(current, x, y, g);
	}

	/**
	 * Same as draw, but draws the given frame instead of the current one.
	 */
	public final void drawSequence(int s, int x, int y, Graphics g) {
		// Each entry is [image index, record offset low byte, record offset high byte, x offset, y
		// offset].
		final byte[][] pieces = sequences[s];
		for (int i = 0, k = pieces.length; i < k; i++) {
			final byte imgIndex = pieces[i][0];
			int cutIndex = (pieces[i][1]&0xFF) | (pieces[i][2]&0xFF)<<8;
			// image extent
			cutIndex++; // skip the first byte of the entry
			final byte[] imgData = frameData[imgIndex];
			final int imgHeight = unsign(imgData[cutIndex++]);
			final int imgWidth = unsign(imgData[cutIndex++]);
			final int cutX = unsign(imgData[cutIndex++]);
			final int cutY = unsign(imgData[cutIndex]);
			// piece location
			final int putX = x+(transform == Sprite.TRANS_MIRROR ?
				-(imgWidth+(pieces[i][3])) : pieces[i][3]);
			final int putY = y+pieces[i][4];
			g.drawRegion(images[imgIndex],
				cutX, cutY, imgWidth, imgHeight,
				transform, putX, putY,
				Graphics.TOP|Graphics.LEFT);
		}
	}

	/**
	 * Converts a signed byte value to the range 0..255.
	 */
	private static int unsign(int signed) {
		// For example -1 becomes 255.
		if (signed < 0) {
			return signed+0x100;
		}
		return signed;
	}

	/**
	 * Build a SpriteSheet from the data in the DataInputStream.
	 */
	private static void readSheet(DataInputStream data, Hashtable target) {
		try {
			// cached stock of unique frames
			final byte imageCount = data.readByte();
			final Image[] images = new Image[imageCount];
			final byte[][] frameData = new byte[imageCount][];

			// The file gives each image's slot, so images may come in any order.
			for (int i = 0; i < imageCount; i++) {
				final byte imageIndex = data.readByte();
				final String fileframe = data.readUTF();
				if (dataCache.containsKey(fileframe)) {
					frameData[imageIndex] = (byte[])dataCache.get(fileframe);
					images[imageIndex] = (Image)imageCache.get(fileframe);
				}
				else {
					// A .frg file holds a record count, 5 bytes per record, then the encoded image
					// in the remaining bytes.
					final DataInputStream fgdata = new DataInputStream(
						data.getClass().getResourceAsStream("/sprite/"+fileframe+".frg"));
					frameData[imageIndex] = new byte[fgdata.readByte()*5];
					fgdata.read(frameData[imageIndex]);
					final byte[] stream = new byte[fgdata.available()];
					fgdata.read(stream);
					fgdata.close();
					images[imageIndex] = Image.createImage(stream, 0, stream.length);
					// Loads into a target table read the shared caches but never add to them.
					if (target == null) {
						dataCache.put(fileframe, frameData[imageIndex]);
						if (images[imageIndex] != null) {
							imageCache.put(fileframe, images[imageIndex]);
						}
					}
				}
			}

			// cached stock of unique sequences
			final int sequenceCount = unsign(data.readByte());
			final byte[][][] sequences = new byte[sequenceCount][][];
			// Rows are shared by every sheet built from this file that names the same index.
			final byte[][] offsets = new byte[sequenceCount][4];
			for (int i = 0; i < sequenceCount; i++) {
				final int index = unsign(data.readByte());
				offsets[index][0] = data.readByte();
				offsets[index][1] = data.readByte();
				offsets[index][2] = data.readByte();
				offsets[index][3] = data.readByte();
				final int pieceCount = unsign(data.readByte());
				sequences[index] = new byte[pieceCount][5];
				for (int j = 0; j < pieceCount; j++) {
					sequences[index][j][0]= data.readByte();
					// precalculate image ptr
					final short preCalc = (short)(data.readByte()*5);
					sequences[index][j][1] = (byte)preCalc;
					sequences[index][j][2] = (byte)(preCalc>>8);
					sequences[index][j][3] = data.readByte();
					sequences[index][j][4] = data.readByte();
				}
			}

			// sprite sheet objects
			final byte sheetCount = data.readByte();
			for (int i = 0; i < sheetCount; i++) {
				final String spriteSheetName = data.readUTF();
				final byte frameCount = data.readByte();
				final SpriteSheet spriteSheet = new SpriteSheet(spriteSheetName, frameCount);
				for (int j = 0; j < frameCount; j++) {
					final int index = unsign(data.readByte());
					spriteSheet.sequences[j] = sequences[index];
					spriteSheet.offsets[j] = offsets[index];
				}
				spriteSheet.images = images;
				spriteSheet.frameData = frameData;
				if (target == null) {
					sheets.put(spriteSheetName, spriteSheet);
				}
				else {
					target.put(spriteSheetName, spriteSheet);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	static {
		loaded = new Hashtable();
		sheets = new Hashtable();
		imageCache = new Hashtable();
		dataCache = new Hashtable();
	}
}
