package app.sprite.util;

import java.util.Vector;

/**
 * A first-in, first-out queue of planned actions.
 */
public final class ActionQueue {
	private final Vector items = new Vector();

	public void enqueue(Object item) {
		items.addElement(item);
	}

	/**
	 * Removes and returns the oldest entry; null when the queue is empty.
	 */
	public Object dequeue() {
		if (items.isEmpty()) {
			return null;
		}
		Object first = items.elementAt(0);
		items.removeElementAt(0);
		return first;
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}
}
