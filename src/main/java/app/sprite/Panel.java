/*
 * Base class for framed UI panels that are chained into a singly linked list through child. Key
 * and pointer input always goes to the last panel in the chain. paintAll repaints dirty panels and
 * always repaints the last one. Each panel can run a slide-in animation that redraws its frame at
 * a shrinking inset until it reaches full size. All panels share border tile images, which the
 * static initializer loads once and from which it derives the border sizes.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A generic component capable of painting itself and dispatching/responding to events.
 */
public abstract class Panel {
	/**
	 * These start at 4 and are replaced by the tile image sizes at the end of the static
	 * initializer, so they stay 4 if loading fails part way.
	 */
	protected static int borderWidth;
	protected static int borderHeight;
	private static int tileWidth, tileHeight;
	private static int sideWidth, sideHeight;
	private static int cornerWidth;
	private static Image cornerTopLeft;
	private static Image edgeTop;
	private static Image cornerTopRight;
	private static Image cornerBottomLeft;
	private static Image edgeBottom;
	private static Image cornerBottomRight;
	private static Image edgeLeft;
	private static Image edgeRight;
	protected int width;
	protected int height;
	protected int x;
	protected int y;
	/**
	 * Remaining inset of the slide-in; paintSliding draws the frame shrunk by these and lowers
	 * them by stepX and stepY until both are zero.
	 */
	private int slideX, slideY;
	private int stepX, stepY;
	private ActionListener listener;
	/**
	 * Both are -1 until setKind is called.
	 */
	byte kind, subKind;

	/**
	 * Next panel in the chain; the panel whose child is null receives input and is always painted.
	 */
	Panel child;
	private boolean dirty;

	private int pressedKey;
	private long pressTime;
	private long repeatTime;
	
	public static int getBorderWidth() {
		return Panel.borderWidth;
	}

	public static int getBorderHeight() {
		return Panel.borderHeight;
	}

	public Panel() {
		// Default slide speed of 12 pixels per paintSliding call.
		stepX = stepY = 12;
		// for children that don't use these, make them nothing
		kind = -1; subKind = -1;
	}

	/**
	 * Sets the size and derives the slide-in step sizes from it.
	 */
	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		this.slideX = width>>1;
		this.slideY = height>>1;
		// Scales the step on the shorter axis from how many steps the longer half-size needs, e.g.
		// width 60 and height 240 give slideY 120, 120/12 = 10 steps, so stepX = 60/10 = 6.
		if (height > width) {
			stepX = width/(slideY/stepY);
		}
		if (width > height) {
			stepY = height/(slideX/stepX);
		}
		// Clearing slideX means only the height animates; slideY keeps half the height.
		this.slideX = 0;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final int getWidth2() {
		return this.width;
	}

	public final int getHeight2() {
		return this.height;
	}

	public final int getX() {
		return this.x;
	}

	public final int getY() {
		return this.y;
	}

	public final byte getKind() {
		return this.kind;
	}

	public final byte getSubKind() {
		return this.subKind;
	}

	/**
	 * Tracks the held key; true while the same key is pressed again within 300 ms of its first press.
	 */
	protected final boolean isRepeat(int keycode) {
		// Keycode 0 is treated as a release and forgets the held key.
		if (keycode == 0) {
			if (pressedKey != 0) {
				pressedKey = 0;
			}
		}
		else if (pressedKey != 0 && (pressedKey == keycode)) {
			final long sysTime = System.currentTimeMillis();
			// Measured from the first press only, since pressTime is not renewed here, so the same
			// key held longer returns false.
			if (sysTime-pressTime < 300) {
				return true;
			}
			if (sysTime-repeatTime >= 0) {
				repeatTime = sysTime;
			}
		}
		else {
			pressedKey = keycode;
			pressTime = System.currentTimeMillis();
		}
		return false;
	}

	public final void dispatchKey(int keycode) {
		// Walks to the end of the chain so only the topmost panel handles input.
		Panel panel = this;
		while (panel.child != null) {
			panel = panel.child;
		}
		if (panel.listener == null) {
			panel.onKey(keycode);
		}
		else {
			// With a listener, codes 32, 64 and 16 become select, back and menu, and the listener
			// gets them instead of onKey.
			if (keycode == 32) {
				panel.listener.onSelect(panel);
			}
			else if (keycode == 64) {
				panel.listener.onBack(panel);
			}
			else if (keycode == 16) {
				panel.listener.onMenu(panel);
			}
			else {
				panel.onKey(keycode);
			}
		}
	}

	public final void setListener(ActionListener listener) {
		this.listener = listener;
	}

	public final void setKind(byte kind, byte subKind) {
		this.kind = kind;
		this.subKind = subKind;
	}

	public final void markDirty(boolean redraw) {
		this.dirty = true;
	}

	/**
	 * Adds at end of list.
	 */
	public final void addChild(Panel panel) {
		// Every panel on the path to the end is marked dirty, e.g. A→B with A.addChild(C) marks A
		// and B, then appends C after B.
		this.dirty = true;
		if (this.child != null) {
			this.child.addChild(panel);
		}
		else {
			this.child = panel;
		}
	}

	/**
	 * Paints the dirty panels of the chain and always the last one.
	 */
	public final void paintAll(Graphics g) {
		Panel panel = this;
		while (true) {
			// The last panel is painted even when clean; the dirty flag is cleared only after
			// painting.
			if (panel.dirty || panel.child == null) {
				panel.onPaint(g);
				panel.dirty = false;
			}
			if (panel.child == null) {
				break;
			}
			panel = panel.child;
		}
	}

	// Notifications

	/**
	 * Passes pointer events to the last panel of the chain.
	 */
	public final boolean dispatchPointer(int x, int y) {
		Panel panel = this;
		while (panel.child != null) {
			panel = panel.child;
		}
		return panel.onPointer(x, y);
	}

	public abstract boolean onPointer(int x, int y);

	public abstract void onKey(int keycode);

	public abstract void onPaint(Graphics g);

	/**
	 * Is the slide-in still running?
	 */
	public final boolean isSliding() {
		if (slideX != 0 || slideY != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Panel slides in.
	 * @return true when the slide-in is complete, false when it still needs to draw.
	 */
	public final boolean paintSliding(Graphics g) {
		// Offsetting by half the inset keeps the frame centred, e.g. height 200 and slideY 100
		// draw 100 high at y+50.
		drawFrame(
			x+(slideX>>1),
			y+(slideY>>1),
			width-slideX,
			height-slideY,
			g
		);
		// Returns true only after a frame has been drawn at full size.
		if (slideX == 0 && slideY == 0) {
			return true;
		}
		if (slideX != 0) {
			slideX -= stepX;
			if (slideX < 0) {
				slideX = 0;
			}
		}
		if (slideY != 0) {
			// Clamped at zero, e.g. slideY 100 falls by 12 to 4 and then to 0 after nine steps.
			slideY -= stepY;
			if (slideY < 0) {
				slideY = 0;
			}
		}
		return false;
	}

	/**
	 * Draws a filled box with a tiled border.
	 */
	public static void drawFrame(int x, int y, int width, int height, Graphics g) {
		g.setColor(240, 229, 214);
		g.fillRect(x, y, width, height);
		// The clip cuts off edge tiles that run past the box, since the loops step in whole tiles.
		g.setClip(x, y, width, height);
		for (int i = 0; i < width; i += tileWidth) {
			g.drawImage(edgeTop, x+i, y, Graphics.TOP|Graphics.LEFT);
			g.drawImage(edgeBottom, x+i, y+height-tileHeight, Graphics.TOP|Graphics.LEFT);
		}
		for (int j = 0; j < height; j += sideHeight) {
			g.drawImage(edgeLeft, x, y+j, Graphics.TOP|Graphics.LEFT);
			g.drawImage(edgeRight, x+width-sideWidth, y+j, Graphics.TOP|Graphics.LEFT);
		}
		// Corners are drawn after the edges so that they cover the tile ends.
		g.drawImage(cornerTopLeft, x, y, Graphics.TOP|Graphics.LEFT);
		g.drawImage(cornerTopRight, x+width-cornerWidth, y, Graphics.TOP|Graphics.LEFT);
		g.drawImage(cornerBottomLeft, x, y+height-tileHeight, Graphics.TOP|Graphics.LEFT);
		g.drawImage(cornerBottomRight, x+width-cornerWidth, y+height-tileHeight, Graphics.TOP|Graphics.LEFT);
		// Resets the clip to the full screen rather than to the caller's earlier clip.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	static {
		Panel.borderWidth = 4;
		Panel.borderHeight = 4;
		try {
			cornerTopLeft = Image.createImage("/tl.png");
			// Three corners come from one image: rotating it gives bottom-right, and mirroring
			// top-left and bottom-right gives top-right and bottom-left.
			cornerBottomRight = Image.createImage(cornerTopLeft,
				0, 0, cornerTopLeft.getWidth(), cornerTopLeft.getHeight(),
				Sprite.TRANS_ROT180);
			cornerTopRight = Image.createImage(cornerTopLeft,
				0, 0, cornerTopLeft.getWidth(), cornerTopLeft.getHeight(),
				Sprite.TRANS_MIRROR);
			cornerBottomLeft = Image.createImage(cornerBottomRight,
				0, 0, cornerBottomRight.getWidth(), cornerBottomRight.getHeight(),
				Sprite.TRANS_MIRROR);
			edgeTop = Image.createImage("/t.png");
			edgeBottom = Image.createImage(edgeTop,
				0, 0, edgeTop.getWidth(), edgeTop.getHeight(),
				Sprite.TRANS_ROT180);
			edgeLeft = Image.createImage("/l.png");
			edgeRight = Image.createImage(edgeLeft,
				0, 0, edgeLeft.getWidth(), edgeLeft.getHeight(),
				Sprite.TRANS_ROT180);
			Panel.borderWidth = edgeRight.getWidth();
			Panel.borderHeight = edgeTop.getHeight();
			tileWidth = edgeTop.getWidth();
			tileHeight = edgeTop.getHeight();
			sideWidth = edgeLeft.getWidth();
			sideHeight = edgeLeft.getHeight();
			cornerWidth = cornerTopLeft.getWidth();
		} catch (Exception ex) {
			// On failure the images stay null and the border sizes keep their defaults.
			ex.printStackTrace();
		}
	}
}
