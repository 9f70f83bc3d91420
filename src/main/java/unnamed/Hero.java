/*
 * Creates the hero unit either by reading it from a stream or from a grade, name, sex and level
 * array, whose first entry becomes the rank and whose last entry becomes the starting item.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Hero extends GameUnit {
	public Hero(DataInputStream in, boolean full) throws IOException {
		super(in, (byte) 0, full);
		// Speed is 4 plus twice the setting, so a setting of 2 gives 8.
		this.speed = (4 + Game.settings[4] * 2);
	}

	public Hero(byte grade, String name, byte sex, short[] bLevels, boolean full) {
		super(grade, name, sex, (byte) 0, (byte) 0, (byte) 0, (byte) 0, full);

		this.tier = 1;
		this.rank = (byte) bLevels[0];

		this.items = new short[10];
		addItem(bLevels[(bLevels.length - 1)]);
		applyBonus(bLevels);
		this.speed = (4 + Game.settings[4] * 2);
	}

	public final void readState(DataInputStream in) throws IOException {
		super.load(in);
	}
}
