package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;

import app.sprite.GameCanvas;

/**
 * Plays the game from a test: starts the MIDlet, presses keys as a player would, and reads the
 * state that the screens keep to themselves.
 */
final class Play {
	/** Long enough for the game loop (a tick every 50 ms) to take a key and act on it. */
	static final int TICK_WAIT = 250;

	/** A new MIDlet, made the emulator's current one as the emulator does when it starts one. */
	static GameMIDlet midlet() {
		GameMIDlet midlet = new GameMIDlet();
		MIDletBridge.setCurrentMIDlet(midlet);
		return midlet;
	}

	static GameMIDlet start() {
		GameMIDlet midlet = midlet();
		midlet.startApp();
		return midlet;
	}

	static GameCanvas canvas(GameMIDlet midlet) {
		return (GameCanvas) get(midlet, "game");
	}

	/** Stops the game loop of a canvas, so it takes no keys of the next test. */
	static void stop(GameCanvas canvas) {
		if (canvas != null) {
			set(canvas, "running", Boolean.FALSE);
		}
	}

	/** Presses a key, given as a Panel key code (1 up ... 64 right soft key), and waits a little. */
	static void press(GameCanvas canvas, int key) {
		canvas.keyPressed(keyCode(canvas, key));
		pause(TICK_WAIT);
	}

	/** Presses the keys one after another from another thread, for modal dialogs that block. */
	static void pressLater(final GameCanvas canvas, final int[] keys) {
		new Thread() {
			public void run() {
				for (int i = 0; i < keys.length; i++) {
					pause(TICK_WAIT);
					canvas.keyPressed(keyCode(canvas, keys[i]));
				}
			}
		}.start();
	}

	private static int keyCode(GameCanvas canvas, int key) {
		switch (key) {
			case 1: return canvas.getKeyCode(Canvas.UP);
			case 2: return canvas.getKeyCode(Canvas.DOWN);
			case 4: return canvas.getKeyCode(Canvas.LEFT);
			case 8: return canvas.getKeyCode(Canvas.RIGHT);
			case 16: return canvas.getKeyCode(Canvas.FIRE);
			case 32: return -6;
			case 64: return -7;
		}
		return key;
	}

	/** Waits until the title screen shows its carousel. */
	static TitleScreen toCarousel(GameCanvas canvas) {
		TitleScreen title = (TitleScreen) canvas.getCurrent();
		for (int i = 0; i < 100 && ((Byte) get(title, "state")).byteValue() != 1; i++) {
			pause(50);
		}
		press(canvas, 16);
		return title;
	}

	/** Starts the MIDlet and a new story; returns the game once its first tick has run. */
	static Game newStory(GameCanvas canvas) {
		toCarousel(canvas);
		choose(canvas, 1);
		return awaitGame(canvas);
	}

	/** Waits until the canvas has handed over to the game and its first tick has run. */
	static Game awaitGame(GameCanvas canvas) {
		for (int i = 0; i < 100 && !(canvas.getCurrent() instanceof Game); i++) {
			pause(50);
		}
		pause(TICK_WAIT);
		return (Game) canvas.getCurrent();
	}

	/** Presses a direction and waits until the step it starts has ended. */
	static void walk(GameCanvas canvas, GameUnit unit, int key) {
		press(canvas, key);
		for (int i = 0; i < 40 && unit.state == 10; i++) {
			pause(25);
		}
	}

	/** Waits up to ten seconds until the last open panel is of the given class; returns it. */
	static Object awaitPanel(GameCanvas canvas, Class kind) {
		for (int i = 0; i < 200; i++) {
			Object panel = get(canvas, "panels");
			while (panel != null && get(panel, "child") != null) {
				panel = get(panel, "child");
			}
			if (kind.isInstance(panel)) {
				return panel;
			}
			pause(50);
		}
		throw new AssertionError("no " + kind.getName());
	}

	/** Moves the carousel to entry index and chooses it. */
	static void choose(GameCanvas canvas, int index) {
		set(TitleScreen.class, "selectedIndex", new Integer(index));
		press(canvas, 16);
	}

	static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** A field's value; target is the object, or the class for a static field. */
	static Object get(Object target, String name) {
		try {
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object target, String name) {
		for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new IllegalArgumentException(name);
	}
}
