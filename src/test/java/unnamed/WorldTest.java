/*
 * Drives the game end to end from a new story on an emulated device, checking the first scene's
 * units, the hero's walking against rocks and map edges, the camera, wandering units, talks that
 * give items and money, and the door into the second scene. Each test first calls newStory, which
 * saves the speed option and starts the game before opening the new story. stopGame then stops
 * that same canvas after each test. Unit ids 10 and 11 are the elder and the villager.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.sprite.GameCanvas;
import app.sprite.widget.MessageBox;

/**
 * The game world, played from the title's new story.
 */
@RunWith(EmulatorRunner.class)
public class WorldTest {
	/**
	 * Set by newStory, so it stays null if a test fails before starting the game.
	 */
	private GameCanvas canvas;

	@After
	public void stopGame() {
		Play.stop(canvas);
	}

	private Game newStory(int speed) {
		// Slot 4 holds the speed option; it is saved before Play.start so the started game reads
		// it, and speed 2 gives the hero a speed of 8.
		Game.settings[4] = (byte) speed;
		Game.saveSettings();
		canvas = Play.canvas(Play.start());
		return Play.newStory(canvas);
	}

	@Test
	public void newStoryShowsTheLoadingScreenThenTheFirstScene() {
		Game game = newStory(1);
		assertTrue("the loading screen was drawn", game.loadingStep >= 0);
		assertNull("and reached its end", game.loadingResource);
		assertEquals("scene0", Play.get(game, "sceneName"));
		GameUnit lead = game.units[0];
		assertEquals(2, game.unitCount);
		// The hero starts on tile (2, 2), the second of the two units being the elder at (5, 3).
		assertSame(lead, GameUnit.unitAt(2, 2));
		assertEquals("老者", GameUnit.findUnit(10).name);
		assertTrue(GameUnit.findUnit(11) instanceof Minion);
	}

	@Test
	public void theHeroTurnsThenWalksTheCameraFollowsAndRocksAndEdgesStopIt() {
		Game game = newStory(2);
		game.stopEvent();
		GameUnit lead = game.units[0];
		assertEquals("the speed option sets the pace", 8, lead.speed);
		// Walking with 2 turns the hero to direction 1 on the first call and moves it down on the
		// second.
		Play.walk(canvas, lead, 2);
		assertEquals(1, lead.direction);
		assertEquals(2, lead.tileY);
		Play.walk(canvas, lead, 2);
		assertEquals(3, lead.tileY);
		// a rock at (3, 3)
		Play.walk(canvas, lead, 8);
		// Walking with 8 goes toward larger x, so the rock stops both tries and tileX stays 2.
		Play.walk(canvas, lead, 8);
		assertEquals(2, lead.tileX);
		// Four tries with 4 from x 2 reach 0 after two steps, and the edge stops the other two.
		for (int i = 0; i < 4; i++) {
			Play.walk(canvas, lead, 4);
		}
		assertEquals("the map's edge", 0, lead.tileX);
		assertEquals(0, game.cameraY);
		for (int i = 0; i < 7; i++) {
			Play.walk(canvas, lead, 2);
		}
		assertEquals(9, lead.tileY);
		assertTrue("the camera follows", game.cameraY > 0);
	}

	@Test
	public void theOtherUnitsWanderAroundTheirHomeTile() throws InterruptedException {
		// A fixed seed makes the wander rolls repeat from run to run.
		Play.set(GameUnit.class, "rng", new Random(7));
		Game game = newStory(1);
		GameUnit elder = GameUnit.findUnit(10);
		boolean moved = false;
		for (int i = 0; i < 40; i++) {
			Play.pause(100);
			moved |= elder.tileX != 5 || elder.tileY != 3;
			// Sampled 40 times, 100 ms apart, the elder never strays more than five tiles from (5,
			// 3) on either axis.
			assertTrue(Math.abs(elder.tileX - 5) <= 5 && Math.abs(elder.tileY - 3) <= 5);
		}
		assertTrue(moved);
		// at home on the map's first column, only a walk right fits: the direction is rolled again
		// (the game's loop is paused, and this test runs the ticks with rolls that go elsewhere first)
		Play.set(canvas, "hidden", Boolean.TRUE);
		Play.pause(Play.TICK_WAIT);
		game.setUnitPosition((byte) 10, (byte) 0, (byte) 3);
		game.setTargetPosition((short) 10, (byte) 0, (byte) 3);
		game.moveUnit((byte) 10, (byte) 0, (byte) 0, (byte) 0);
		Play.set(GameUnit.class, "rng", new Random(1));
		Thread ticks = new Thread() {
			public void run() {
				for (int i = 0; i < 200; i++) {
					GameUnit.updateUnits();
				}
			}
		};
		ticks.start();
		// A bounded wait lets an endless reroll fail the assertion below instead of hanging the
		// run.
		ticks.join(5000);
		assertFalse("the ticks end", ticks.isAlive());
		assertTrue(elder.tileX > 0);
	}

	@Test
	public void fireFacingAUnitTurnsItToTheHeroAndItsTalkGivesAnItemAndMoney() {
		Game game = newStory(1);
		game.stopEvent();
		game.setUnitPosition((byte) 10, (byte) 2, (byte) 3);
		// a walk of no steps drops the rest of a wander planned before the event stopped it
		game.moveUnit((byte) 10, (byte) 0, (byte) 0, (byte) 0);
		game.setUnitFacing((byte) 0, (byte) 1);
		int money = game.itemCounts[0];
		Play.press(canvas, 16);
		assertTrue(Play.get(canvas, "panels") instanceof MessageBox);
		assertEquals("the elder faces up, to the hero", 0, GameUnit.findUnit(10).direction);
		Play.press(canvas, 16);
		assertNull(Play.get(canvas, "panels"));
		assertEquals(1, game.itemCounts[1]);
		assertEquals(money + 100, game.itemCounts[0]);
		// the gift is given once; the next talk only says goodbye
		Play.press(canvas, 16);
		Play.press(canvas, 16);
		assertEquals(money + 100, game.itemCounts[0]);
	}

	@Test
	public void aTalkSendsAUnitAlongAPathAndTheDoorLeadsToTheSecondSceneWhoseRulesRun() {
		Game game = newStory(1);
		game.stopEvent();
		// The elder is sent away so the tile below the hero holds only the villager.
		game.setUnitPosition((byte) 10, (byte) 12, (byte) 1);
		game.setUnitPosition((byte) 11, (byte) 2, (byte) 3);
		game.moveUnit((byte) 11, (byte) 0, (byte) 0, (byte) 0);
		game.setUnitFacing((byte) 0, (byte) 1);
		Play.press(canvas, 16);
		Play.press(canvas, 16);
		GameUnit villager = GameUnit.findUnit(11);
		// Polls for at most 15 seconds and stops as soon as the villager reaches (10, 9).
		for (int i = 0; i < 150 && (villager.tileX != 10 || villager.tileY != 9); i++) {
			Play.pause(100);
		}
		assertEquals(10, villager.tileX);
		assertEquals(9, villager.tileY);

		GameUnit lead = game.units[0];
		// Facing 3 matches the way a walk with 8 moves, so the walk goes right, toward the door.
		game.setUnitPosition((byte) 0, (byte) 12, (byte) 5);
		game.setUnitFacing((byte) 0, (byte) 3);
		Play.walk(canvas, lead, 8);
		Play.pause(800);
		assertEquals("scene1", Play.get(game, "sceneName"));
		assertEquals(1, lead.tileX);
		assertEquals(5, lead.tileY);
		game.stopEvent();
		// Unit 20 is put on the tile to the hero's right, (2, 5), which the fire press then
		// reaches.
		game.setUnitPosition((byte) 20, (byte) 2, (byte) 5);
		Play.press(canvas, 16);
		assertTrue(Play.get(canvas, "panels") instanceof MessageBox);
		Play.press(canvas, 16);
	}
}
