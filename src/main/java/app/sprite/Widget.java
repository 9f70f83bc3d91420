package app.sprite;

import javax.microedition.lcdui.Graphics;

/**
 * A screen element that is updated, handles user input, and paints to the screen.
 */
public interface Widget {
	/**
	 * Called when the widget is entered.
	 */
	public void onEnter();
	
	/**
	 * Respond to a key pressed in the Canvas layer.
	 */
	public void onKey(int keycode);
	
	/**
	 * Sets the widget up on the canvas that shows it, before onEnter.
	 */
	public void init(GameCanvas gc);
	
	/**
	 * Called when the widget is left.
	 */
	public void onExit();
	
	/**
	 * Responds to a pointer event at the given position.
	 */
	public boolean onPointer(int x, int y);
	
	/**
	 * Draw to the Canvas.
	 */
	public void onPaint(Graphics g);
	
	/**
	 * The canvas is hidden: pause.
	 */
	public void onHide();
	
	/**
	 * The canvas is shown again: resume.
	 */
	public void onShow();
}
