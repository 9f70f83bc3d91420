package app.sprite.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.sprite.GameCanvas;
import app.sprite.Panel;

/**
 * A framed list of rows, each with a label, an optional icon and an optional value, and an
 * optional title row. Up and down move the selection.
 */
public class Menu extends Panel {
	private final GameCanvas canvas;
	private final String title;
	private final String[] labels;
	private final Image[] icons;
	private final int[] values;
	private boolean[] disabled;
	private int selected;
	/** First row in view. */
	private int top;
	private final int rowHeight;
	private final int visibleRows;
	private boolean focused = true;

	public Menu(int x, int y, int width, int height, String title, String[] labels, Image[] icons, int[] values, GameCanvas canvas) {
		this.canvas = canvas;
		this.title = title;
		this.labels = labels;
		this.icons = icons;
		this.values = values;
		this.rowHeight = rowHeight(icons);
		setSize(width, height);
		setPosition(x, y);
		visibleRows = Math.max(1, (height - (getBorderHeight() << 1)) / rowHeight - (title == null ? 0 : 1));
	}

	/**
	 * A menu centred on the screen, rows high counting the title row.
	 */
	public Menu(int width, int rows, String title, String[] labels, Image[] icons, int[] values, GameCanvas canvas) {
		this((GameCanvas.screenWidth - width) >> 1,
			(GameCanvas.screenHeight - rows * rowHeight(icons) - (getBorderHeight() << 1)) >> 1,
			width, rows * rowHeight(icons) + (getBorderHeight() << 1), title, labels, icons, values, canvas);
	}

	private static int rowHeight(Image[] icons) {
		int height = GameCanvas.lineHeight + 1;
		if (icons != null && icons.length > 0 && icons[0] != null) {
			height = Math.max(height, icons[0].getHeight() + 1);
		}
		return height;
	}

	/**
	 * Shows the menu until a row is chosen or back is pressed. Returns the chosen row's value, or
	 * its index when the menu has no values; -1 on back. With rollBack the current screen is saved
	 * on the canvas stack until the menu closes.
	 */
	public static int showModal(boolean rollBack, Menu menu, GameCanvas canvas) {
		canvas.push(menu);
		if (rollBack) {
			canvas.getStack().push(canvas.getCurrent());
		}
		while (true) {
			int key = canvas.readKey();
			if (key == 16 || key == 32) {
				if (!menu.isDisabled(menu.selected)) {
					canvas.closeDialog();
					return menu.getValue();
				}
			} else if (key == 64 || key == 0) {
				canvas.closeDialog();
				return -1;
			} else {
				menu.onKey(key);
			}
		}
	}

	private boolean isDisabled(int row) {
		return disabled != null && row < disabled.length && disabled[row];
	}

	public final int getSelected() {
		return selected;
	}

	/**
	 * The selected row's value, or its index when the menu has no values.
	 */
	public final int getValue() {
		return values == null ? selected : values[selected];
	}

	/**
	 * Replaces the label of the row whose value is value.
	 */
	public final void setLabel(String label, int value) {
		for (int i = 0; i < labels.length; i++) {
			if ((values == null ? i : values[i]) == value) {
				labels[i] = label;
			}
		}
		markDirty(true);
	}

	public final void setFocused(boolean focused) {
		this.focused = focused;
	}

	public final void setSelected(int row) {
		selected = Math.max(0, Math.min(row, labels.length - 1));
		if (selected < top) {
			top = selected;
		} else if (selected >= top + visibleRows) {
			top = selected - visibleRows + 1;
		}
	}

	/**
	 * Rows marked true are drawn grey and can't be chosen.
	 */
	public final void setDisabled(boolean[] disabled) {
		this.disabled = disabled;
	}

	public void onKey(int key) {
		if (key == 1 || key == 2) {
			setSelected(key == 1 ? selected - 1 : selected + 1);
			canvas.requestRepaint();
		}
	}

	public boolean onPointer(int x, int y) {
		return false;
	}

	public void onPaint(Graphics g) {
		if (focused) {
			// The frame grows from its middle first; the rows come once it is whole.
			if (!paintSliding(g)) {
				return;
			}
		} else {
			drawFrame(x, y, width, height, g);
		}
		int rowY = y + borderHeight;
		if (title != null) {
			g.setColor(0x82612f);
			g.drawString(title, x + (width >> 1), rowY, Graphics.HCENTER | Graphics.TOP);
			rowY += rowHeight;
		}
		int rowWidth = width - (borderWidth << 1);
		for (int i = top; i < labels.length && i < top + visibleRows; i++) {
			if (i == selected) {
				g.setColor(0xe3d1b3);
				if (focused) {
					g.fillRect(x + borderWidth, rowY, rowWidth, rowHeight);
				} else {
					g.drawRect(x + borderWidth, rowY, rowWidth - 1, rowHeight - 1);
				}
			}
			int textX = x + borderWidth + 2;
			if (icons != null && i < icons.length && icons[i] != null) {
				g.drawImage(icons[i], textX, rowY, Graphics.TOP | Graphics.LEFT);
				textX += icons[i].getWidth() + 2;
			}
			g.setColor(isDisabled(i) ? 0x999999 : 0x2f0a02);
			g.drawString(labels[i], textX, rowY, Graphics.TOP | Graphics.LEFT);
			rowY += rowHeight;
		}
	}
}
