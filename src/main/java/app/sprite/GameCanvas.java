package app.sprite;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * The game's screen. Its loop hands a key to the current widget every tick, or to the last panel
 * of the chain of dialogs drawn over it, and shows the soft keys the screen or dialog offers.
 */
public class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {
	public static int screenWidth;
	public static int screenHeight;
	public static int fontHeight;
	public static int lineHeight;
	public static int lineGap = 2;
	/** Milliseconds between two ticks of the loop. */
	private static final int TICK_MS = 50;
	/** Soft key labels, by the kind a screen (switchTo) or a panel (Panel.setKind) gives. */
	private static final String[] SOFT_KEY_LABELS = { "\u786e\u5b9a", "\u8fd4\u56de", "\u83dc\u5355" };
	private static final Font font = Font.getDefaultFont();
	/** The last key pressed and not yet handed on, as a Panel key code; 0 for none. */
	private static int pendingKey;
	private static int ticks;

	/** Set by the repaint request: the screen under the dialogs is drawn whole again. */
	public boolean fullRepaint;
	private final MIDlet midlet;
	private WidgetFactory factory;
	private Widget widget;
	/** Head of the chain of panels drawn over the widget; null when none is open. */
	private Panel panels;
	private final Stack stack = new Stack();
	private Graphics graphics;
	private byte leftSoftKey = -1, rightSoftKey = -1;
	private boolean hidden;
	private volatile boolean running = true;

	static {
		fontHeight = font.getHeight();
		lineHeight = fontHeight;
	}

	public GameCanvas(MIDlet midlet) {
		super(false);
		this.midlet = midlet;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		new Thread(this).start();
	}

	public final void setFactory(WidgetFactory factory) {
		this.factory = factory;
	}

	/**
	 * Leaves the current widget and enters a new one of the given kind.
	 */
	public final void setWidget(byte kind) {
		Widget next = factory.create(kind);
		if (widget != null) {
			widget.onExit();
		}
		panels = null;
		resetInput();
		next.init(this);
		next.onEnter();
		widget = next;
		fullRepaint = true;
	}

	public final Widget getCurrent() {
		return widget;
	}

	public final Stack getStack() {
		return stack;
	}

	public final MIDlet getMidlet() {
		return midlet;
	}

	public Graphics getGraphics() {
		if (graphics == null) {
			graphics = super.getGraphics();
			graphics.setFont(font);
		}
		return graphics;
	}

	/**
	 * Sets the soft keys the current screen offers, each a label index or -1 for none.
	 */
	public final void switchTo(byte leftKey, byte rightKey) {
		leftSoftKey = leftKey;
		rightSoftKey = rightKey;
		fullRepaint = true;
	}

	/**
	 * Clears the screen and the keys before a new screen is drawn.
	 */
	public final void prepare() {
		resetInput();
		Graphics g = getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		fullRepaint = true;
	}

	/**
	 * Asks for the whole screen to be drawn again on the next tick.
	 */
	public final void requestRepaint() {
		fullRepaint = true;
	}

	/**
	 * Opens a panel over the screen; it gets the keys until closeDialog.
	 */
	public final void push(Panel panel) {
		if (panels == null) {
			panels = panel;
			panel.markDirty(true);
		} else {
			panels.addChild(panel);
		}
		fullRepaint = true;
	}

	/**
	 * Closes the last panel of the chain and returns to the screen saved by a rollBack, if any.
	 */
	public final void closeDialog() {
		if (panels != null) {
			if (panels.child == null) {
				panels = null;
			} else {
				Panel before = panels;
				while (before.child.child != null) {
					before = before.child;
				}
				before.child = null;
			}
		}
		if (!stack.isEmpty()) {
			stack.pop();
		}
		fullRepaint = true;
	}

	/**
	 * Blocks until a key is pressed, drawing the open panels meanwhile; used by modal dialogs.
	 */
	public final int readKey() {
		while (running) {
			paintPanels();
			int key = takeKey();
			if (key != 0) {
				return key;
			}
			sleep(20);
		}
		return 0;
	}

	/**
	 * Scrolls text up the screen, a step each delay milliseconds, until it has passed or a key is
	 * pressed.
	 */
	public final void showText(String text, long delay) {
		Vector lines = new Vector();
		wrapText(lines, text, screenWidth - 8);
		int step = lineHeight + lineGap;
		resetInput();
		for (int top = screenHeight; top + lines.size() * step > 0 && running; top -= 2) {
			Graphics g = getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			for (int i = 0; i < lines.size(); i++) {
				drawText((String) lines.elementAt(i), screenWidth >> 1, top + i * step, 0xFFFFFF, 0, Graphics.HCENTER | Graphics.TOP, g);
			}
			flushGraphics();
			sleep((int) delay);
			if (takeKey() != 0) {
				break;
			}
		}
		fullRepaint = true;
	}

	public final void exitGame() {
		running = false;
		midlet.notifyDestroyed();
	}

	/**
	 * The canvas is hidden (the MIDlet paused): the widget pauses through onHide().
	 */
	public void hideNotify() {
		hidden = true;
		if (widget != null) {
			widget.onHide();
		}
	}

	/**
	 * The canvas is shown again: the widget resumes through onShow().
	 */
	public void showNotify() {
		graphics = null;
		hidden = false;
		if (widget != null) {
			widget.onShow();
		}
		fullRepaint = true;
	}

	/**
	 * The game loop: one tick every TICK_MS milliseconds.
	 */
	public final void run() {
		while (running) {
			long start = System.currentTimeMillis();
			if (!hidden && widget != null) {
				try {
					tick();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			sleep((int) Math.max(1, TICK_MS - (System.currentTimeMillis() - start)));
		}
	}

	private void tick() {
		ticks++;
		int key = takeKey();
		if (panels == null) {
			// The widget draws itself as it handles the key.
			widget.onKey(key);
		} else {
			panels.dispatchKey(key);
		}
		paintPanels();
	}

	private void paintPanels() {
		Graphics g = getGraphics();
		if (panels != null) {
			if (fullRepaint && widget != null) {
				widget.onPaint(g);
				for (Panel p = panels; p != null; p = p.child) {
					p.markDirty(true);
				}
			}
			panels.paintAll(g);
		}
		fullRepaint = false;
		Panel last = panels;
		while (last != null && last.child != null) {
			last = last.child;
		}
		drawSoftKey(last == null ? leftSoftKey : last.getKind(), 2, Graphics.LEFT, g);
		drawSoftKey(last == null ? rightSoftKey : last.getSubKind(), screenWidth - 2, Graphics.RIGHT, g);
		flushGraphics();
	}

	private static void drawSoftKey(int kind, int x, int anchor, Graphics g) {
		if (kind >= 0 && kind < SOFT_KEY_LABELS.length) {
			drawText(SOFT_KEY_LABELS[kind], x, screenHeight - 1, 0xFFFFFF, 0, Graphics.BOTTOM | anchor, g);
		}
	}

	public void keyPressed(int keyCode) {
		int key;
		if (keyCode == -6) {
			key = 32;
		} else if (keyCode == -7) {
			key = 64;
		} else {
			int action = 0;
			try {
				action = getGameAction(keyCode);
			} catch (IllegalArgumentException e) {
			}
			switch (action) {
				case UP: key = 1; break;
				case DOWN: key = 2; break;
				case LEFT: key = 4; break;
				case RIGHT: key = 8; break;
				case FIRE: key = 16; break;
				default: key = keyCode > 0 ? keyCode : 0;
			}
			// The digits 2, 8, 4, 6 move and 5 confirms, as the help text tells; other digits
			// pass their char codes.
			int digit = "28465".indexOf((char) keyCode);
			if (action == 0 && keyCode > 0 && digit >= 0) {
				key = 1 << digit;
			}
		}
		synchronized (GameCanvas.class) {
			pendingKey = key;
		}
	}

	public void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	public void pointerPressed(int x, int y) {
		if (panels != null) {
			panels.dispatchPointer(x, y);
		} else if (widget != null) {
			widget.onPointer(x, y);
		}
	}

	private static synchronized int takeKey() {
		int key = pendingKey;
		pendingKey = 0;
		return key;
	}

	/**
	 * Forgets a key pressed and not yet handed on.
	 */
	public static void resetInput() {
		takeKey();
	}

	/**
	 * True in the first half of each period of ticks.
	 */
	public static boolean blinkOn(int period) {
		return ticks % period < (period >> 1);
	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Loads an image once and keeps it in the ResourceCache; null when it can't be read.
	 */
	public static Image loadImage(String path) {
		Image image = (Image) ResourceCache.get(path);
		if (image == null) {
			try {
				image = Image.createImage(path);
				ResourceCache.put(path, image);
			} catch (Exception e) {
				System.out.println("image " + path + ": " + e);
			}
		}
		return image;
	}

	public static Image[] loadFrames(String path, int width, int height) {
		return splitImage(loadImage(path), width, height);
	}

	/**
	 * Cuts an image into pieces of width x height, row by row.
	 */
	public static Image[] splitImage(Image image, int width, int height) {
		int columns = image.getWidth() / width;
		Image[] pieces = new Image[columns * (image.getHeight() / height)];
		for (int i = 0; i < pieces.length; i++) {
			pieces[i] = Image.createImage(image, (i % columns) * width, (i / columns) * height, width, height, Sprite.TRANS_NONE);
		}
		return pieces;
	}

	/**
	 * Draws text in color with a one-pixel outline in outlineColor.
	 */
	public static void drawText(String text, int x, int y, int color, int outlineColor, int anchor, Graphics g) {
		g.setFont(font);
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	public static int textWidth(String text) {
		return font.stringWidth(text);
	}

	/**
	 * Adds the lines of text to lines, broken at each newline and wherever a line would grow
	 * wider than width. A colour mark of MessageBox ("#b", "#r", "#") takes no room.
	 */
	public static void wrapText(Vector lines, String text, int width) {
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
				continue;
			}
			if (c == '#') {
				line.append(c);
				if (i + 1 < text.length() && (text.charAt(i + 1) == 'b' || text.charAt(i + 1) == 'r')) {
					line.append(text.charAt(++i));
				}
				continue;
			}
			int charWidth = font.charWidth(c);
			if (lineWidth + charWidth > width && lineWidth > 0) {
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
			}
			line.append(c);
			lineWidth += charWidth;
		}
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
	}
}
