/*
 * Drives battles through the running game as a player would. Each test starts the story, puts the
 * lead hero beside two bandits on the first scene and presses fire, so the battle begins. Helpers
 * wait for the action menu (turn), pick an action by key (choose), or force a win by setting the
 * bandits' life to 1 and the hero's force to 99 (win). Tests read state directly, or through
 * Play.get on named fields. The game loop keeps running between presses, so checks poll with
 * pauses until a panel appears or a value changes.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.sprite.GameCanvas;
import app.sprite.ui.Menu;
import app.sprite.widget.MessageBox;

/**
 * Battles, started by the bandits of the mountain path and fought through the action menu.
 */
@RunWith(EmulatorRunner.class)
public class BattleTest {
	/**
	 * Keys pressed by choose. ATTACK equals the fire key, and 64 is pressed as back in the shop
	 * test.
	 */
	private static final int ATTACK = 16, ITEM = 1, SHOP = 4, REST = 8, ESCAPE = 2;
	private GameCanvas canvas;
	private Game game;

	@Before
	public void meetTheBandits() {
		// Saved before Play.start, so the started game reads this setting.
		Game.settings[4] = 1;
		Game.saveSettings();
		canvas = Play.canvas(Play.start());
		game = Play.newStory(canvas);
		// Cleared so the winning test can see the rules set it to 1.
		game.flags[6] = 0;
		game.loadScene("scene1");
		game.stopEvent();
		// Hero 0 stands at (9,4) facing 3, with bandit 31 on the next tile at (10,4). Fire acts on
		// that bandit, opens a message box, and the second fire closes it.
		game.setUnitPosition((byte) 0, (byte) 9, (byte) 4);
		game.setUnitFacing((byte) 0, (byte) 3);
		game.setUnitPosition((byte) 31, (byte) 10, (byte) 4);
		game.setUnitPosition((byte) 32, (byte) 10, (byte) 5);
		Play.press(canvas, 16);
		Play.awaitPanel(canvas, MessageBox.class);
		Play.press(canvas, 16);
	}

	@After
	public void stopGame() {
		Play.stop(canvas);
	}

	/** Waits for a hero's turn: the action menu opens for it. */
	private GameUnit turn() {
		Play.awaitPanel(canvas, ActionMenu.class);
		return game.activeUnit;
	}

	/** Chooses an action: the key that selects it, then fire. */
	private void choose(int key) {
		// Attack is picked with no key, so only fire is pressed. Other actions press their key
		// first.
		if (key != ATTACK) {
			Play.press(canvas, key);
		}
		Play.press(canvas, 16);
	}

	@Test
	public void actingOnABanditStartsABattleWhereTheChargeGivesAHeroTheActionMenu() {
		assertNotNull("the battle layout", game.background);
		GameUnit[] enemies = (GameUnit[]) Play.get(game, "enemies");
		assertEquals(2, enemies.length);
		assertSame(game.units[0], GameUnit.findUnit(0));
		GameUnit hero = turn();
		assertEquals(0, hero.team);
		assertEquals(20, hero.state);
		assertNotNull("the overlay shows the hero's life", hero.hpText);
	}

	@Test
	public void anAttackCostsInnerForceDamagesAndStopsTheEnemysCharge() {
		// The second hero has no life, so the lead hero is the one that acts.
		game.units[1].curHp = 0;
		GameUnit hero = turn();
		int force = hero.curAtk;
		choose(ATTACK);
		Play.awaitPanel(canvas, Menu.class);
		Play.press(canvas, 16);
		assertEquals(force - SkillData.byId((short) 1).amount, hero.curAtk);
		GameUnit[] enemies = (GameUnit[]) Play.get(game, "enemies");
		// Polls for up to 100 × 20 ms until either bandit's life drops below its starting 40.
		for (int i = 0; i < 100 && enemies[0].curHp == 40 && enemies[1].curHp == 40; i++) {
			Play.pause(20);
		}
		GameUnit hit = enemies[0].curHp < 40 ? enemies[0] : enemies[1];
		// Damage is 20 plus the hero's defense. With defense 5, the life is 40 − 25 = 15.
		assertEquals(40 - (20 + hero.getDefense()), hit.curHp);
		assertEquals("a rising number", 1, hit.floatTexts.size());
		for (int i = 0; i < 40 && hit.effectId == 0; i++) {
			Play.pause(50);
		}
		assertEquals("the skill's status effect", 2, hit.effectId);
	}

	@Test
	public void anAttackBeyondTheInnerForceIsRefused() {
		GameUnit hero = turn();
		// Force 2 is below the skill's cost, so a message box replaces the attack and the force
		// stays 2.
		hero.curAtk = 2;
		choose(ATTACK);
		Play.awaitPanel(canvas, Menu.class);
		Play.press(canvas, 16);
		Play.awaitPanel(canvas, MessageBox.class);
		assertEquals(2, hero.curAtk);
		Play.press(canvas, 16);
		assertSame("the hero's turn goes on", hero, turn());
	}

	@Test
	public void anItemHealsTheHeroAndRestGathersInnerForce() {
		game.itemCounts[7] = 2;
		GameUnit hero = turn();
		hero.curHp = 5;
		choose(ITEM);
		Play.awaitPanel(canvas, Menu.class);
		Play.press(canvas, 16);
		assertEquals(1, game.itemCounts[7]);
		// An item of kind 7 adds 50 life, capped at the most life. From 5 life with a most life of
		// 40, the result is 40.
		assertEquals(Math.min(55, hero.getMaxHp()), hero.curHp);
		hero = turn();
		hero.curAtk = 0;
		choose(REST);
		// Rest sets force to a quarter of the attack. An attack of 30 gives 30 >> 2 = 7.
		assertEquals(hero.getAttack() >> 2, hero.curAtk);
	}

	@Test
	public void theShopOpensFromTheBattleAndBackReturnsToTheTurn() {
		GameUnit hero = turn();
		choose(SHOP);
		Play.awaitPanel(canvas, ShopScreen.class);
		Play.press(canvas, 64);
		assertSame(hero, turn());
	}

	@Test
	public void escapingLeavesTheBattleForTheMapWhereItBegan() {
		// A fixed seed makes each escape roll the same on every run. At most 6 tries are made.
		Play.set(GameUnit.class, "rng", new Random(2));
		turn();
		for (int i = 0; i < 6 && game.background != null; i++) {
			choose(ESCAPE);
			Play.awaitPanel(canvas, MessageBox.class);
			Play.press(canvas, 16);
			Play.pause(300);
			if (game.background != null) {
				turn();
			}
		}
		assertNull(game.background);
		assertSame(game.units[0], GameUnit.unitAt(9, 4));
		// Column 9 times 24 pixels per tile gives 216.
		assertEquals(9 * 24, game.units[0].pixelX);
		assertNotNull("the bandits stay", GameUnit.findUnit(31));
	}

	/** Beats both bandits, which give exp experience together; the second hero has fallen. */
	private void win(int exp) {
		GameUnit[] enemies = (GameUnit[]) Play.get(game, "enemies");
		enemies[0].curHp = 1;
		enemies[1].curHp = 1;
		// The experience is split between the bandits: 9 gives 4 and 5, and 10 gives 5 and 5.
		enemies[0].exp = (short) (exp / 2);
		enemies[1].exp = (short) (exp - exp / 2);
		game.units[1].curHp = 0;
		while (game.background != null) {
			GameUnit hero = turn();
			hero.curAtk = 99;
			choose(ATTACK);
			Play.awaitPanel(canvas, Menu.class);
			Play.press(canvas, 16);
			// Waits up to 4 s for a message box, which is closed, or for the next action menu.
			for (int i = 0; i < 40 && !(Play.get(canvas, "panels") instanceof MessageBox) && !(Play.get(canvas, "panels") instanceof ActionMenu); i++) {
				Play.pause(100);
			}
			if (Play.get(canvas, "panels") instanceof MessageBox) {
				Play.press(canvas, 16);
			}
		}
	}

	@Test
	public void winningGivesExperienceLevelsUpAndTheBanditsLeave() {
		win(10);
		GameUnit lead = game.units[0];
		assertEquals("10 points are exactly the first level's need", 2, lead.tier);
		assertEquals(0, lead.exp);
		assertEquals("a fallen hero gains nothing", 1, game.units[1].tier);
		assertNull(GameUnit.findUnit(31));
		assertTrue(game.checkPool());
		// Gives the rules time to run after the battle ends.
		Play.pause(300);
		assertEquals("the rules remember the win", 1, game.flags[6]);
	}

	@Test
	public void onePointShortOfTheNeedKeepsTheLevel() {
		win(9);
		assertEquals(1, game.units[0].tier);
		assertEquals(9, game.units[0].exp);
	}

	@Test
	public void healingStopsAtMostLifeAndTheChargeFollowsTheStatusEffects() {
		// the loop stops, so nothing but the test charges
		Play.stop(canvas);
		// Waits one tick so a tick already underway finishes before the test changes state.
		Play.pause(Play.TICK_WAIT);
		GameUnit hero = game.units[0];
		hero.curHp = (short) (hero.getMaxHp() - 5);
		assertEquals(5, hero.healHp(50));
		assertEquals(hero.getMaxHp(), hero.curHp);
		int rate = hero.getMagic();
		int[] effects = { 0, 5, 2 };
		// Effect 0 charges at the magic rate, 5 doubles it, and 2 stops it. A rate of 3 gives 3, 6
		// and 0.
		int[] gains = { rate, 2 * rate, 0 };
		for (int i = 0; i < effects.length; i++) {
			hero.rage = 0;
			hero.state = 0;
			hero.effectId = (byte) effects[i];
			GameUnit.regenCharge();
			assertEquals(gains[i], hero.rage);
		}
		// a status effect ends after its time
		SkillData skill = SkillData.byId((short) 1);
		long time = skill.delayMs;
		// A zero delay lets the next updateUnits end the effect. The delay is restored because the
		// skill data is shared.
		skill.delayMs = 0;
		hero.behavior = skill;
		hero.playEffect((byte) 2);
		skill.delayMs = time;
		assertEquals(2, hero.effectId);
		GameUnit.updateUnits();
		assertEquals(0, hero.effectId);
		// With the effect ended, one charge adds the rate and reaches 800, which sets state 20,
		// the same state the action menu opens with.
		hero.rage = (short) (800 - rate);
		GameUnit.regenCharge();
		assertEquals(20, hero.state);
		hero.state = 60;
		assertEquals("the dead heal nothing", 0, hero.healHp(50));
	}

	@Test
	public void banditsAttackOnTheirOwnAndLosingEndsAtTheTitle() {
		for (int i = 0; i < game.unitCount; i++) {
			// the heroes never charge; the bandits do
			game.units[i].baseMagic = 0;
			game.units[i].curHp = 5;
		}
		Play.awaitPanel(canvas, MessageBox.class);
		// With 5 life each, the bandits' attacks bring both heroes to zero.
		assertEquals(0, game.units[0].curHp + game.units[1].curHp);
		Play.press(canvas, 16);
		Play.pause(300);
		assertTrue(canvas.getCurrent() instanceof TitleScreen);
	}
}
