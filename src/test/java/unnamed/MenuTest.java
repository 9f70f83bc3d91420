/*
 * Drives Menu.showModal on a bare GameCanvas and round-trips the game's settings through the
 * record store. The modal call blocks the test thread until the menu ends, so a second thread is
 * started first to press the keys through Play.pressLater.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.sprite.GameCanvas;
import app.sprite.ui.Menu;
import app.storage.RecordStoreUtil;

/**
 * The modal menu call and the settings record, on a canvas that shows no widget.
 */
@RunWith(EmulatorRunner.class)
public class MenuTest {
	private static final String[] ROWS = { "a", "b", "c" };
	private GameCanvas canvas;

	@Before
	public void openCanvas() {
		canvas = new GameCanvas(Play.midlet());
	}

	@After
	public void closeCanvas() {
		Play.stop(canvas);
	}

	/**
	 * pressLater waits 250 ms before each key, so every key lands after showModal has put the menu
	 * up.
	 */
	private int choose(Menu menu, int[] keys) {
		Play.pressLater(canvas, keys);
		return Menu.showModal(false, menu, canvas);
	}

	@Test
	public void modalReturnsTheIndexTheValueOrMinusOneOnBack() {
		assertEquals(1, choose(new Menu(120, 3, null, ROWS, null, null, canvas), new int[] { 2, 16 }));
		// Two downs reach row 2 and the left soft key accepts it; with a values array the call
		// returns that row's value, -2, not the index 2.
		assertEquals(-2, choose(new Menu(120, 3, null, ROWS, null, new int[] { 7, 9, -2 }, canvas), new int[] { 2, 2, 32 }));
		assertEquals(-1, choose(new Menu(120, 3, "t", ROWS, null, null, canvas), new int[] { 2, 64 }));
		assertNull(Play.get(canvas, "panels"));
	}

	@Test
	public void aDisabledRowCannotBeChosen() {
		Menu menu = new Menu(120, 3, null, ROWS, null, null, canvas);
		menu.setDisabled(new boolean[] { true, false, false });
		// Fire and the left soft key on the disabled first row do not end the call; only a down
		// and then fire returns 1.
		assertEquals(1, choose(menu, new int[] { 16, 32, 2, 16 }));
	}

	@Test
	public void settingsAndSlotLabelsRoundTripThroughRecordOne() {
		Game.settings = new byte[] { 0, 1, 0, 1, 2 };
		Game.slotLabels = new String[] { "x", GameStrings.empty_slot, "z" };
		Game.saveSettings();
		Game.settings = new byte[] { 1, 0, 0, 0, 1 };
		Game.slotLabels = new String[3];
		// Reads record 1 back from the store, so the check rests on what saveSettings wrote, not
		// on the values left in memory.
		RecordStoreUtil.openStore(Game.STORE, 1, null);
		Game.restore(RecordStoreUtil.loadRecord(1));
		RecordStoreUtil.closeStore();
		assertArrayEquals(new byte[] { 0, 1, 0, 1, 2 }, Game.settings);
		assertArrayEquals(new String[] { "x", GameStrings.empty_slot, "z" }, Game.slotLabels);
		// A new store's empty record keeps the settings as they are.
		Game.restore(new byte[] { 0, 0 });
		assertEquals(2, Game.getSpeed());
	}
}
