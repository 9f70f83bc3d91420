package app.sprite.widget;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.sprite.GameCanvas;
import app.sprite.Panel;

/**
 * A framed text box, scrolled with up and down. In the text, "#b" and "#r" start blue and red
 * and a "#" that starts neither returns to the normal colour.
 */
public class MessageBox extends Panel {
	private static final int TEXT_COLOR = 0x2f0a02;
	private final GameCanvas canvas;
	/** The wrapped lines, colour marks kept. */
	private final Vector lines = new Vector();
	private int rows;
	private int scroll;

	public MessageBox(GameCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Sets the text and the number of lines shown at a time.
	 */
	public final void setText(String text, int rows) {
		this.rows = rows;
		int width = GameCanvas.screenWidth - 8;
		setSize(width, rows * (GameCanvas.lineHeight + 1) + (getBorderHeight() << 1));
		setPosition((GameCanvas.screenWidth - width) >> 1, y);
		lines.removeAllElements();
		scroll = 0;
		GameCanvas.wrapText(lines, text, width - (getBorderWidth() << 1) - 4);
	}

	public void onKey(int key) {
		if (key == 1 && scroll > 0) {
			scroll--;
		} else if (key == 2 && scroll + rows < lines.size()) {
			scroll++;
		} else {
			return;
		}
		canvas.requestRepaint();
	}

	public boolean onPointer(int x, int y) {
		return false;
	}

	public void onPaint(Graphics g) {
		if (!paintSliding(g)) {
			return;
		}
		Font font = Font.getDefaultFont();
		int color = TEXT_COLOR;
		int lineY = y + borderHeight;
		for (int i = 0; i < lines.size() && i < scroll + rows; i++) {
			String line = (String) lines.elementAt(i);
			int textX = x + borderWidth + 2;
			int start = 0;
			for (int j = 0; j <= line.length(); j++) {
				if (j < line.length() && line.charAt(j) != '#') {
					continue;
				}
				if (i >= scroll && j > start) {
					g.setColor(color);
					g.drawSubstring(line, start, j - start, textX, lineY, Graphics.TOP | Graphics.LEFT);
					textX += font.substringWidth(line, start, j - start);
				}
				if (j < line.length()) {
					char next = j + 1 < line.length() ? line.charAt(j + 1) : 0;
					color = next == 'b' ? 0x0000ff : next == 'r' ? 0xff0000 : TEXT_COLOR;
					if (color != TEXT_COLOR) {
						j++;
					}
				}
				start = j + 1;
			}
			if (i >= scroll) {
				lineY += GameCanvas.lineHeight + 1;
			}
		}
		// Small arrows tell that the text goes on above or below.
		int arrowX = x + width - borderWidth - 8;
		g.setColor(TEXT_COLOR);
		if (scroll > 0) {
			g.fillTriangle(arrowX, y + borderHeight + 6, arrowX + 6, y + borderHeight + 6, arrowX + 3, y + borderHeight);
		}
		if (scroll + rows < lines.size()) {
			int bottom = y + height - borderHeight;
			g.fillTriangle(arrowX, bottom - 6, arrowX + 6, bottom - 6, arrowX + 3, bottom);
		}
	}
}
