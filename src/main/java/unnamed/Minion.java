package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A unit that is not a hero: it wanders around its home tile and talks when a hero acts on it.
 */
public final class Minion extends GameUnit {
	public Minion(int id, String name, byte type, byte x, byte y, byte direction) {
		super(id, name, type, x, y, direction, (byte) 1, true);
	}

	final void readState(DataInputStream in) throws IOException {
		super.load(in);
	}

	/**
	 * Faces the hero, who faces heroDirection (0 up, 1 down, 2 left, 3 right).
	 */
	final void turnTo(int heroDirection) {
		setDirection(heroDirection ^ 1);
	}
}
