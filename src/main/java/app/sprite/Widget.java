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
	 * Receives events from the canvas.
	 */
	public void handleEvent(GameCanvas gc);
	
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
	 * Continue updates.
	 */
	public void update();
	
	/**
	 * Releases the widget.
	 */
	public void onDestroy();
}
