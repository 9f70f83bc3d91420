/*
 * Holds a grid of tile values, draws the visible part of it with the units standing on it, and
 * finds routes across it. The world-map constructor reads a binary map resource on the calling
 * thread while run, on a second thread, polls the same stream to report loading progress. The
 * battle constructor instead sets a fixed 15 by 15 grid of 16-pixel tiles over a background image.
 * The tile grid and tile sizes are static, so each new map replaces them for every instance. A
 * tile with its top bit set blocks findPath, and painting masks that bit off.
 */
package unnamed;

import app.sprite.GameCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap implements Runnable {
	static int tileWidth = 24;
	static int tileHeight = 24;
	static int halfTileWidth = tileWidth >> 1;
	static int halfTileHeight = tileHeight >> 1;
	// How far above a unit's head a status effect sprite is drawn.
	static int overheadOffset = 8;

	String mapName = "";
	int columns;
	int rows;
	static short[][] tiles;

	private Image[] tileImages;
	private Image[][] animFrames;
	/**
	 * Per animation: current frame, frame count, and the tileImages slot that the frame is written
	 * into.
	 */
	private short[][] animData;

	private Game game;
	private int cameraCol;
	private int cameraRow;

	private int viewCols = 8;
	private int viewRows = 8;
	private int screenWidth;
	private int screenHeight;
	int pixelWidth;
	int pixelHeight;

	private DataInputStream input;

	/**
	 * Tile values for the two box images, with the top bit set so that findPath treats them as
	 * blocked.
	 */
	short box1Index = -1;
	short box0Index = -1;

	private Image background;

	/**
	 * When 0, paintBackground draws the background image before the units.
	 */
	private byte mode;
	private int offsetX;
	private int offsetY;
	private long lastAnimTime;

	/**
	 * Leaves game null, so updateViewSize, centerOn and run cannot be used on a battle map; the
	 * grid starts as all zeros, which findPath treats as passable.
	 */
	TileMap(byte id) {
		this.background = GameCanvas.loadImage("/battle/" + id + ".png");
		tileWidth = 16;
		tileHeight = 16;
		halfTileWidth = tileWidth >> 1;
		halfTileHeight = tileHeight >> 1;
		this.columns = 15;
		this.rows = 15;
		this.viewCols = this.columns;
		this.viewRows = this.rows;
		tiles = new short[this.rows][this.columns];
		this.pixelWidth = this.columns * tileWidth;
		this.pixelHeight = this.rows * tileHeight;

		this.mode = 0;

	}

	TileMap(String name, Game host) {
		try {
			this.game = host;
			this.screenWidth = this.game.screenWidth;
			this.screenHeight = this.game.screenHeight;

			tileWidth = 24;
			tileHeight = 24;

			halfTileWidth = tileWidth >> 1;
			halfTileHeight = tileHeight >> 1;

			System.out.println("开始加载地图!");
			this.input = new DataInputStream(host.getClass().getResourceAsStream("/map/" + name + ".me"));

			// the loading progress is reported by run() while the map is read
			new Thread(this).start();

			// readMap closes the stream and clears input when it is done, which also ends the
			// polling loop in run.
			readMap();

			Image box0 = GameCanvas.loadImage("/map/box0.png");
			Image box1 = GameCanvas.loadImage("/map/box1.png");

			// readMap reserves the last two image slots for the boxes: with 40 images in the file
			// the array has 42 slots, box0 goes to slot 40 and box0Index becomes 40 | 0x8000, a
			// negative short.
			setTileImage(this.tileImages.length - 2, box0);
			this.box0Index = (short) ((this.tileImages.length - 2) | 0x8000);

			setTileImage(this.tileImages.length - 1, box1);
			this.box1Index = (short) ((this.tileImages.length - 1) | 0x8000);

			this.pixelWidth = this.columns * tileWidth;
			this.pixelHeight = this.rows * tileHeight;

			System.out.println("地图加载完毕:" + this.columns + " x " + this.rows);
		} catch (IOException ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Does nothing if the array is missing or the index is past its end.
	 */
	private void setTileImage(int index, Image image) {
		if ((this.tileImages == null) || (index >= this.tileImages.length)) {
			return;
		}

		this.tileImages[index] = image;
	}

	public final void setTile(int col, int row, int tile) {
		if ((col >= 0) && (col < this.columns) && (row >= 0) && (row < this.rows)) {
			tiles[row][col] = (short) tile;
		}
	}

	/**
	 * Unlike setTile, this does no bounds check and reads the shared static grid.
	 */
	public static short getTile(int col, int row) {
		return tiles[row][col];
	}

	/**
	 * Adds two spare columns and rows for partly visible tiles: a width of 176 gives 7 + 2 = 9
	 * columns, and a height of 208 gives 8 + 1 + 2 = 11 rows, less one when the game screen is 208
	 * high.
	 */
	public final void updateViewSize(int width, int height) {
		this.viewCols = (width / tileWidth + 2);
		this.viewRows = (height / tileHeight + (height % tileHeight == 0 ? 0 : 1) + 2);
		if (this.game.screenHeight == 208)
			this.viewRows -= 1;
	}

	/**
	 * Clears the static grid too, so getTile and painting fail on any map until a new one is
	 * built.
	 */
	public final void release() {
		this.background = null;
		this.tileImages = null;
		tiles = null;
		this.animFrames = null;
		this.animData = null;
		System.gc();
	}

	/**
	 * With pixelX 50 and 24-pixel tiles, cameraCol is 2 and offsetX is 48 - 50 = -2, so the first
	 * visible column is drawn 2 pixels left of the screen edge.
	 */
	public final void centerOn(int pixelX, int pixelY) {
		this.cameraCol = (pixelX / tileWidth);
		this.cameraRow = (pixelY / tileHeight);
		this.offsetX = (this.cameraCol * tileWidth - pixelX);
		this.offsetY = (this.cameraRow * tileHeight - pixelY);
		this.game.cameraX = pixelX;
		this.game.cameraY = pixelY;
	}

	/**
	 * True when a screen-wide window starting at coord lies within the map: with a 480-pixel map
	 * and a 176-pixel screen, 0 to 304 pass.
	 */
	public final boolean isInsideX(int coord) {
		return ((coord < 0) || (coord + this.screenWidth > this.pixelWidth)) ? false : true;
	}

	public final boolean isInsideY(int coord) {
		return ((coord < 0) || (coord + this.screenHeight > this.pixelHeight)) ? false : true;
	}

	/**
	 * Every 500 ms, writes each animation's current frame into its target slot, so every tile that
	 * uses that slot changes, then advances the frame and wraps to 0 at the frame count. readMap
	 * copied the frames out first, so overwriting the slot loses none of them.
	 */
	public final void updateAnimation() {
		long currentTime;
		if ((this.animFrames != null) && ((currentTime = System.currentTimeMillis()) - this.lastAnimTime >= 500L)) {
			int count = this.animFrames.length;
			for (int i = 0; i < count; i++) {
				short frame = this.animData[i][0];
				this.tileImages[this.animData[i][2]] = this.animFrames[i][frame];
				if ((frame = (short) (frame + 1)) >= this.animData[i][1])
					frame = 0;
				this.animData[i][0] = frame;
			}
			this.lastAnimTime = currentTime;
		}
	}

	public final void paintTiles(Graphics g) {
		// Clamps the view to the map edge; rows and columns with a negative index are skipped
		// below, but drawY and drawX still advance past them.
		int endRow = Math.min(this.cameraRow + this.viewRows, this.rows);
		int endCol = Math.min(this.cameraCol + this.viewCols, this.columns);

		// Tiles are anchored at their bottom left, so y starts at the bottom edge of the first row
		// and images taller than a tile extend upward.
		int drawY = this.offsetY + tileHeight;
		int r = this.cameraRow;
		while (r < endRow) {
			if (r >= 0) {
				for (int col = this.cameraCol; col < endCol; col++) {
					if (col >= 0) {
						int drawX = this.offsetX + (col - this.cameraCol) * tileWidth;
						int tile = tiles[r][col];
						// Masks off the blocking bit; the value 1000 marks a cell with no image.
						if ((tile &= 32767) != 1000)
							g.drawImage(this.tileImages[tile], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
					}
				}
				// Units in a row are drawn after that row's tiles, so tall tiles in later rows can
				// overlap them.
				for (int c = this.cameraCol; c < endCol; c++) {
					if (c < 0)
						continue;
					GameUnit unit;
					if (((unit = GameUnit.grid[r][c]) != null) && (unit.enabled)) {
						unit.draw(g);
						// Resets the clip to the full screen after each unit, so any clip set
						// during the draw does not cut off later drawing.
						g.setClip(0, 0, this.screenWidth, this.screenHeight);
					}
				}
			}
			r++;
			drawY += tileHeight;
		}

		// tall tiles in the rows below the view still reach into it
		for (r = endRow; (r < endRow + 3) && (r < this.rows); r++) {
			for (int col = this.cameraCol; col < endCol; col++) {
				if (col >= 0) {
					int drawX = this.offsetX + (col - this.cameraCol) * tileWidth;
					int tile = tiles[r][col];
					// Only images taller than 24 pixels can reach above their own row, so shorter
					// ones are skipped here.
					if ((tile &= 32767) != 1000)
						if (this.tileImages[tile].getHeight() > 24)
							g.drawImage(this.tileImages[tile], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			for (int c = this.cameraCol; c < endCol; c++) {
				if (c < 0)
					continue;
				GameUnit unit;
				if (((unit = GameUnit.grid[r][c]) != null) && (unit.enabled)) {
					unit.draw(g);
					g.setClip(0, 0, this.screenWidth, this.screenHeight);
				}
			}
			drawY += tileHeight;
		}
	}

	final void setMode(byte mode) {
		this.mode = mode;
	}

	final void paintBackground(Graphics g) {
		if (this.mode == 0)
			g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
		for (int r = 0; r < this.rows; r++)
			for (int c = 0; c < this.columns; c++) {
				GameUnit unit;
				if ((unit = GameUnit.grid[r][c]) != null)
					unit.draw(g);
			}
	}

	/**
	 * Runs A* from the start cell to the end cell over the four orthogonal neighbours. It returns
	 * a Vector of byte[]{x, y} from start to end inclusive, or an empty Vector if the end is
	 * unreachable. Nodes sit in Hashtables keyed by (x << 16) + y. offset is the cost so far (10
	 * per step), size is the Manhattan estimate times 10, and extent is their sum. The start
	 * cell's own tile is never checked.
	 */
	public final Vector findPath(int startX, int startY, int endX, int endY) {
		Hashtable openNodes = new Hashtable();

		Hashtable closedNodes = new Hashtable();

		Vector path = new Vector();

		boolean found = false;

		addNode(new Span(this, startX, startY, 0, (Math.abs(endX - startX) + Math.abs(endY - startY)) * 10), openNodes);

		// Read in pairs as a row delta then a column delta: left, up, down, right.
		byte[] index = { 0, -1, -1, 0, 1, 0, 0, 1 };

		while (openNodes.size() > 0) {
			Span node = pickLowestNode(openNodes);
			openNodes.remove(new Integer((node.x << 16) + node.y));

			addNode(node, closedNodes);

			// The goal is tested after the node moves to closed, so the path can be traced from
			// the closed table.
			if ((node.x == endX) && (node.y == endY)) {
				found = true;
				break;
			}

			for (int adjacency = 0; adjacency < 8; adjacency += 2) {
				int row;
				if (((row = node.y + index[adjacency]) < 0) || (row >= this.rows)) {
					continue;
				}
				int column;
				if ((((column = node.x + index[(adjacency + 1)]) == node.x) && (row == node.y)) || (column < 0) || (column >= this.columns)) {
					continue;
				}
				// Tiles with the top bit set are negative and block movement.
				if (tiles[row][column] < 0) {
					continue;
				}
				if (getNode(column, row, closedNodes) != null)
					continue;
				Span open;
				if ((open = getNode(column, row, openNodes)) == null) {
					int weight = (Math.abs(endX - column) + Math.abs(endY - row)) * 10;
					if ((column != node.x) && (row != node.y))
						open = new Span(this, column, row, node.offset + 14, weight);
					else
						open = new Span(this, column, row, node.offset + 10, weight);
					open.next = node;
					addNode(open, openNodes);
				} else {
					// A cheaper route to a node that is already open replaces its parent and cost.
					int offset;
					if ((open.x == node.x) || (open.y == node.y))
						offset = node.offset + 10;
					else
						offset = node.offset + 14;
					if (open.offset <= offset)
						continue;
					open.offset = offset;
					open.next = node;
					open.extent = (open.offset + open.size);
				}
			}

		}

		Vector tempPath = new Vector();

		if (found) {
			Span endNode;
			// Walks next links back from the goal, so the list runs end first and is reversed
			// below; coordinates are narrowed to bytes, so values above 127 come back negative.
			for (endNode = getNode(endX, endY, closedNodes); endNode != null; endNode = endNode.next) {
				tempPath.addElement(new byte[] { (byte) endNode.x, (byte) endNode.y });
			}
		}

		for (int i = tempPath.size() - 1; i >= 0; i--) {
			path.addElement(tempPath.elementAt(i));
		}

		return path;
	}

	private static void addNode(Span n, Hashtable list) {
		list.put(new Integer((n.x << 16) + n.y), n);
	}

	private static Span getNode(int x, int y, Hashtable list) {
		return (Span) list.get(new Integer((x << 16) + y));
	}

	/**
	 * Scans linearly for the smallest extent; with >=, a tie goes to the node enumerated later,
	 * and Hashtable enumeration order is unspecified.
	 */
	private static Span pickLowestNode(Hashtable list) {
		Span keep = null;
		Enumeration elements = list.elements();

		while (elements.hasMoreElements()) {
			Span comp = (Span) elements.nextElement();
			if (keep == null)
				keep = comp;
			else if (keep.extent >= comp.extent) {
				keep = comp;
			}
		}
		return keep;
	}

	/**
	 * Reports progress as the bytes consumed out of the bytes available at the start: with 1000
	 * available and 400 left, it shows 600 of 1000. Polls every 10 ms until the stream is drained
	 * or readMap clears input, then reports completion and drops game.loadingResource.
	 */
	public final void run() {
		try {
			Random random = new Random();
			// Picks one loading tip for the whole load; a tip count of 0 throws
			// ArithmeticException, which the catch below prints.
			int randomly = Math.abs(random.nextInt() % this.game.loadingTipCount);
			int available = 1;
			if (this.input != null)
				available = this.input.available();
			int ava;
			this.game.loadingTime = 0;
			this.game.loadingStep = -1;
			while ((this.input != null) && (this.input.available() != 0)) {
				ava = available - this.input.available();
				this.game.showLoading(randomly, ava, available);

				Game.sleep(10);
			}

			this.game.showLoading(randomly, available, available);
			this.game.loadingResource = null;
			System.gc();

			Game.sleep(10);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a skipped byte, then columns and rows each stored minus one as unsigned bytes (0xFF
	 * gives 256), then two skipped bytes. Next come the sheet count, the total image count, each
	 * sheet's split and size bytes and name, and the animation table. Last come rows times columns
	 * shorts in row-major order.
	 */
	private void readMap() throws IOException {
		this.input.readByte();
		this.columns = (ByteUtil.toUnsigned(this.input.readByte()) + 1);
		this.rows = (ByteUtil.toUnsigned(this.input.readByte()) + 1);

		this.input.readByte();
		this.input.readByte();

		int tileImageCount = ByteUtil.toUnsigned(this.input.readByte());

		int totalImageCount = ByteUtil.toUnsigned(this.input.readByte());

		int imageOffset = 0;

		this.tileImages = new Image[totalImageCount + 2];

		for (int i = 0; i < tileImageCount; i++) {
			int split = ByteUtil.toUnsigned(this.input.readByte());
			int size = ByteUtil.toUnsigned(this.input.readByte());
			Image[] textImgs = GameCanvas
					.splitImage(GameCanvas.loadImage("/map/" + this.input.readUTF() + ".png"), split, size);

			// Sheets fill tileImages in file order, so a tile value is its image's position across
			// all sheets.
			System.arraycopy(textImgs, 0, this.tileImages, imageOffset, textImgs.length);
			imageOffset += textImgs.length;
		}

		byte animated;
		// A signed byte, so a count of zero or one above 127 means no animations are read.
		if ((animated = this.input.readByte()) > 0) {
			this.animFrames = new Image[animated][];
			this.animData = new short[animated][3];

			for (int i = 0; i < animated; i++) {
				short index = this.input.readShort();
				short size = this.input.readShort();
				this.animData[i][0] = 0;
				this.animData[i][1] = size;
				this.animData[i][2] = index;

				this.animFrames[i] = new Image[size];
				for (int j = 0; j < size; j++) {
					// An animation's frames are consecutive images starting at its target slot;
					// the references are kept here before updateAnimation overwrites that slot.
					this.animFrames[i][j] = this.tileImages[index + j];
				}
			}

		}

		tiles = new short[this.rows][this.columns];
		for (int i = 0; i < this.rows; i++) {
			for (int j = 0; j < this.columns; j++)
				tiles[i][j] = this.input.readShort();
		}

		this.input.close();
		this.input = null;
	}
}
