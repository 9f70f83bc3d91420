package app.sprite;

import java.util.Hashtable;

/**
 * Holds the images that GameCanvas.loadImage has loaded, by path.
 */
public final class ResourceCache {
	private static Hashtable images = new Hashtable();

	static Object get(String path) {
		return images.get(path);
	}

	static void put(String path, Object resource) {
		images.put(path, resource);
	}

	/**
	 * Drops every cached image, so their memory can be reclaimed.
	 */
	public static void clear() {
		images.clear();
	}
}
