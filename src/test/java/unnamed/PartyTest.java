/*
 * Plays the map's game menu end to end: each test clears the saved-game settings, starts the real
 * MIDlet, begins a new story and then presses keys as a player would. Screens are awaited with
 * Play.awaitPanel until the expected class is the top panel, and the game's arrays and unit stats
 * are checked after each step. The save test restarts the MIDlet in the middle, so it replaces the
 * canvas that the @After method stops.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.sprite.GameCanvas;
import app.sprite.ui.Menu;
import app.sprite.widget.MessageBox;

/**
 * The game menu of the map, the party screens, the shop and saved games.
 */
@RunWith(EmulatorRunner.class)
public class PartyTest {
	/** Game menu rows: equipment, skills, shop, save, title. */
	private static final int EQUIPMENT = 0, SKILLS = 1, SHOP = 2, SAVE = 3;
	/** Longer than Panel.isRepeat's 300 ms, so a screen takes the same key again. */
	private static final int REPEAT_WAIT = 320;
	private GameCanvas canvas;
	private Game game;

	@Before
	public void newStory() {
		// settings[1] turns to 1 once slot 0 is saved, as the save test checks; zeroing 1 to 3 and
		// saving starts every test with no saved game.
		Game.settings[1] = Game.settings[2] = Game.settings[3] = 0;
		Game.saveSettings();
		canvas = Play.canvas(Play.start());
		game = Play.newStory(canvas);
	}

	@After
	public void stopGame() {
		Play.stop(canvas);
	}

	/** Opens the game menu with the left soft key and chooses a row. */
	private Object open(int row, Class screen) {
		Play.press(canvas, 32);
		Play.awaitPanel(canvas, Menu.class);
		for (int i = 0; i < row; i++) {
			Play.press(canvas, 2);
		}
		Play.press(canvas, 16);
		return Play.awaitPanel(canvas, screen);
	}

	private void press(int key) {
		// Play.press already waited 250 ms after the last key, so 70 ms more makes 320 ms since
		// that key, past the repeat limit.
		Play.pause(REPEAT_WAIT - Play.TICK_WAIT);
		Play.press(canvas, key);
	}

	@Test
	public void theGameMenuOpensEachScreenBackClosesItAndTitleLeaves() {
		open(EQUIPMENT, EquipScreen.class);
		Play.press(canvas, 64);
		assertNull(Play.get(canvas, "panels"));
		open(SKILLS, InventoryPanel.class);
		Play.press(canvas, 64);
		open(SHOP, ShopScreen.class);
		Play.press(canvas, 64);
		assertNull(Play.get(canvas, "panels"));
		// down to the last row, the title; this thread takes the tick that leaves, so what it
		// throws fails the test
		Play.set(canvas, "hidden", Boolean.TRUE);
		Play.pause(Play.TICK_WAIT);
		// Four downs move from equipment to the fifth row, title, and fire picks it; the keys are
		// queued first because they must arrive while onKey below is running.
		Play.pressLater(canvas, new int[] { 2, 2, 2, 2, 16 });
		game.onKey(32);
		Play.set(canvas, "hidden", Boolean.FALSE);
		assertTrue(canvas.getCurrent() instanceof TitleScreen);
	}

	@Test
	public void equippingMovesItemsBetweenBagAndHeroAndRefusesWhatItCannotWear() {
		game.itemCounts[1] = 1;
		game.itemCounts[8] = 1;
		GameUnit lead = game.units[0];
		int attack = lead.getDefense();
		EquipScreen screen = (EquipScreen) open(EQUIPMENT, EquipScreen.class);
		assertNull(Play.get(screen, "addedValues"));
		// The left soft key opens the item options and fire on their first row equips item 1 into
		// the lead's first slot.
		Play.press(canvas, 32);
		Play.awaitPanel(canvas, Menu.class);
		Play.press(canvas, 16);
		// Index 2 of addedValues shows the attack bonus of item 1 with a plus sign.
		assertEquals("the sword's bonus is shown", "+" + Item.findItem(1).getAttackBonus(), ((String[]) Play.get(screen, "addedValues"))[2]);
		assertEquals(1, game.equipment[0]);
		assertEquals(0, game.itemCounts[1]);
		assertEquals(attack + Item.findItem(1).getAttackBonus(), lead.getDefense());
		press(32);
		Play.awaitPanel(canvas, Menu.class);
		// The second options row unequips, putting item 1 back in the bag.
		Play.press(canvas, 2);
		Play.press(canvas, 16);
		assertEquals("unequipped", 0, game.equipment[0]);
		assertEquals(1, game.itemCounts[1]);
		assertEquals(attack, lead.getDefense());
		// the skirt asks for a woman of level 3
		press(2);
		press(32);
		Play.awaitPanel(canvas, Menu.class);
		Play.press(canvas, 16);
		// The lead cannot wear the skirt, so a message box opens instead, and fire closes it.
		Play.awaitPanel(canvas, MessageBox.class);
		Play.press(canvas, 16);
		// Refused: slot 1 stays empty and the skirt stays in the bag.
		assertEquals(0, game.equipment[1]);
		assertEquals(1, game.itemCounts[8]);
	}

	@Test
	public void canEquipAsksForLevelAndGender() {
		Item skirt = Item.findItem(8);
		GameUnit man = game.units[0];
		GameUnit woman = game.units[1];
		assertFalse(skirt.canEquip(woman));
		woman.tier = 3;
		assertTrue(skirt.canEquip(woman));
		man.tier = 3;
		assertFalse(skirt.canEquip(man));
		assertTrue(Item.findItem(1).canEquip(man));
	}

	@Test
	public void skillsShowDetailsAndUpgradeOnlyWithEnoughStones() {
		// Counter 200 holds the upgrade stones; two are too few for the upgrade below.
		game.counters[200] = 2;
		open(SKILLS, InventoryPanel.class);
		// The first options row shows the skill's details in a message box, which fire closes.
		Play.press(canvas, 32);
		Play.awaitPanel(canvas, Menu.class);
		Play.press(canvas, 16);
		Play.awaitPanel(canvas, MessageBox.class);
		Play.press(canvas, 16);
		press(32);
		Menu options = (Menu) Play.awaitPanel(canvas, Menu.class);
		Play.press(canvas, 2);
		Play.press(canvas, 16);
		// The upgrade row is disabled, so fire leaves the same options menu open.
		assertSame("too few stones: the upgrade can't be chosen", options, Play.awaitPanel(canvas, Menu.class));
		Play.press(canvas, 64);
		assertEquals(1, game.units[0].items[0]);
		// With 5 stones the upgrade goes through and costs 3, leaving 2.
		game.counters[200] = 5;
		press(32);
		Play.awaitPanel(canvas, Menu.class);
		Play.press(canvas, 2);
		Play.press(canvas, 16);
		Play.awaitPanel(canvas, MessageBox.class);
		Play.press(canvas, 16);
		assertEquals(2, game.counters[200]);
		assertEquals("the next level's skill", 2, game.units[0].items[0]);
	}

	@Test
	public void theShopBuysAndSellsAndItsMoneyOfferStaysUnpaid() {
		game.itemCounts[0] = 500;
		open(SHOP, ShopScreen.class);
		// The left soft key on the shop's first row makes the money offer; the money,
		// itemCounts[0], stays 500.
		Play.press(canvas, 32);
		assertEquals("the billing stand-in answers unpaid", 500, game.itemCounts[0]);
		press(2);
		Play.press(canvas, 32);
		Play.awaitPanel(canvas, Menu.class);
		// five swords cost 600: that row can't be chosen
		Play.press(canvas, 2);
		Play.press(canvas, 16);
		assertEquals(500, game.itemCounts[0]);
		// Up goes back to the one-sword row, and fire buys it for 120: 500 - 120 = 380.
		Play.press(canvas, 1);
		Play.press(canvas, 16);
		assertEquals(380, game.itemCounts[0]);
		assertEquals(1, game.itemCounts[1]);
		game.itemCounts[1] = 3;
		// Right moves to the other side of the shop, and the fourth options row sells all three
		// swords.
		press(8);
		press(32);
		Play.awaitPanel(canvas, Menu.class);
		for (int i = 0; i < 3; i++) {
			Play.press(canvas, 2);
		}
		Play.press(canvas, 16);
		assertEquals("all three at half price", 380 + 3 * 60, game.itemCounts[0]);
		assertEquals(0, game.itemCounts[1]);
	}

	@Test
	public void aSavedGameComesBackFromTheTitleAfterARestart() {
		GameUnit lead = game.units[0];
		game.itemCounts[1] = 1;
		game.equip(0, 1);
		game.itemCounts[0] = 777;
		// With the game's event stopped, the lead can be placed at tile (4, 5) before saving.
		game.stopEvent();
		game.setUnitPosition((byte) 0, (byte) 4, (byte) 5);
		lead.tier = 2;
		open(SAVE, Menu.class);
		// Fire picks the first slot; the message box that follows is closed with fire.
		Play.press(canvas, 16);
		Play.awaitPanel(canvas, MessageBox.class);
		Play.press(canvas, 16);
		assertEquals(1, Game.settings[1]);
		assertTrue(Game.slotLabels[0].startsWith(lead.name));

		Play.stop(canvas);
		// The flag is cleared in memory, so loading the slot below relies on the settings that the
		// restart reads back from the store.
		Game.settings[1] = 0;
		canvas = Play.canvas(Play.start());
		Play.toCarousel(canvas);
		// Carousel entry 0 opens the slot menu, and fire loads slot 0 into a new Game object.
		Play.choose(canvas, 0);
		Play.awaitPanel(canvas, Menu.class);
		Play.press(canvas, 16);
		Game loaded = Play.awaitGame(canvas);
		assertNotSame(game, loaded);
		assertEquals("scene0", Play.get(loaded, "sceneName"));
		GameUnit hero = loaded.units[0];
		assertSame(hero, GameUnit.unitAt(4, 5));
		assertEquals(2, hero.tier);
		assertEquals(2, loaded.unitCount);
		assertEquals(777, loaded.itemCounts[0]);
		assertEquals(1, loaded.equipment[0]);
		assertEquals(1, loaded.flags[0]);
	}
}
