/*
 * Builds rule files in memory in the byte layout that Rule.readRules reads, loads them through
 * that private method by reflection, and runs groups with Rule.runGroup. All tests share one Game
 * made without the title, so a test that changes view or effect state puts it back. Each rule
 * checked by fires sets flag 100 when it fires, and that flag is cleared before every run, so a
 * true result comes only from that run.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.sprite.GameCanvas;

/**
 * The rule engine through Game: conditions, groups, and the actions' effect on the game's state.
 */
@RunWith(EmulatorRunner.class)
public class RuleTest {
	/**
	 * Bytes for group numbers and small arguments, so write puts one byte for each.
	 */
	private static final byte B0 = 0, B1 = 1, B2 = 2;
	private static GameCanvas canvas;
	private static Game game;

	@BeforeClass
	public static void openGame() {
		canvas = new GameCanvas(Play.midlet());
		Game.pendingChoice = -1;
		game = new Game();
		// Ties the game to the canvas directly, with no title or new story in between.
		game.init(canvas);
	}

	@AfterClass
	public static void closeGame() {
		Play.stop(canvas);
	}

	/** Loads a rule file of two groups: group 0 gets zeroRules, group 1 oneRules. */
	private static void load(Object[][] zeroRules, Object[][] oneRules) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(2);
		writeGroup(out, zeroRules);
		writeGroup(out, oneRules);
		Method read = Rule.class.getDeclaredMethod("readRules", DataInputStream.class, Game.class);
		read.setAccessible(true);
		read.invoke(null, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), game);
	}

	/** A rule is {conditions, actions}: each condition {type, flag, args...}, each action {type, args...}. */
	private static void writeGroup(DataOutputStream out, Object[][] rules) throws IOException {
		out.writeByte(rules.length);
		for (int r = 0; r < rules.length; r++) {
			for (int part = 0; part < 2; part++) {
				Object[] items = (Object[]) rules[r][part];
				out.writeByte(items.length);
				for (int i = 0; i < items.length; i++) {
					Object[] item = (Object[]) items[i];
					for (int j = 0; j < item.length; j++) {
						write(out, item[j]);
					}
				}
			}
		}
	}

	/**
	 * Integer and Byte both take one byte (an Integer keeps only its low 8 bits), Short two, Long
	 * eight, Boolean one, and a String is written by writeUTF with a two-byte length; an int[]
	 * writes only its first element as four bytes, so { 250 } becomes 00 00 00 FA. Any other type
	 * throws ClassCastException.
	 */
	private static void write(DataOutputStream out, Object value) throws IOException {
		if (value instanceof Integer) {
			out.writeByte(((Integer) value).intValue());
		} else if (value instanceof Byte) {
			out.writeByte(((Byte) value).byteValue());
		} else if (value instanceof Short) {
			out.writeShort(((Short) value).shortValue());
		} else if (value instanceof Long) {
			out.writeLong(((Long) value).longValue());
		} else if (value instanceof Boolean) {
			out.writeBoolean(((Boolean) value).booleanValue());
		} else if (value instanceof String) {
			out.writeUTF((String) value);
		} else {
			out.writeInt(((int[]) value)[0]);
		}
	}

	private static Object[] rule(Object[] conditions, Object[] actions) {
		return new Object[] { conditions, actions };
	}

	/**
	 * Action 15 on index 100 with 1 sets flag 100 to 1; action 16 adds, as 5 then + 2 on flag 102
	 * gives 7 below.
	 */
	private static final Object[] MARK = { new Object[] { 15, (byte) 100, B1 } };

	/** Whether a group 1 rule with these conditions fires (it sets global state 100). */
	private static boolean fires(Object[] conditions) throws Exception {
		// Group 0 is left empty, so only this one rule of group 1 runs.
		load(new Object[0][], new Object[][] { rule(conditions, MARK) });
		game.flags[100] = 0;
		Rule.runGroup(B1);
		return game.flags[100] == 1;
	}

	/**
	 * Condition type 1 on flag i: kind 0 holds when the flag is set, kind 1 when it is clear, and
	 * kind 2 puts the test into an OR group, as the first test checks.
	 */
	private static Object[] flag(int i, int kind) {
		return new Object[] { 1, kind, (byte) i };
	}

	@Test
	public void conditionFlagsHoldFailAndOrGroups() throws Exception {
		game.flags[1] = 1;
		game.flags[2] = 0;
		game.flags[3] = 1;
		assertTrue(fires(new Object[] { flag(1, 0) }));
		assertFalse(fires(new Object[] { flag(2, 0) }));
		assertTrue(fires(new Object[] { flag(2, 1) }));
		assertFalse(fires(new Object[] { flag(1, 1) }));
		// Flags 1 and 3 are set and flag 2 is clear, so the OR group holds through flag 1 and flag
		// 3 holds on its own.
		assertTrue("one of the OR group holds", fires(new Object[] { flag(2, 2), flag(1, 2), flag(3, 0) }));
		assertFalse("none of the OR group holds", fires(new Object[] { flag(2, 2), flag(2, 2), flag(3, 0) }));
		// Flag 1 holds, but the trailing OR group holds only flag 2, which is clear, so the rule
		// does not fire.
		assertFalse("an OR group left open at the end decides", fires(new Object[] { flag(1, 0), flag(2, 2) }));
		assertTrue("an empty rule always fires", fires(new Object[0]));
	}

	@Test
	public void groupZeroRunsEveryRuleThatHoldsOtherGroupsOnlyTheFirst() throws Exception {
		Object[] add = { new Object[] { 16, (byte) 101, B1 } };
		Object[][] two = { rule(new Object[0], add), rule(new Object[0], add) };
		// Each rule adds 1 to flag 101: group 0 runs both, 0 + 1 + 1 = 2; group 1 stops after the
		// first, 2 + 1 = 3.
		load(two, two);
		game.flags[101] = 0;
		Rule.runGroup(B0);
		assertEquals(2, game.flags[101]);
		Rule.runGroup(B1);
		assertEquals(3, game.flags[101]);
	}

	@Test
	public void stateActionsChangeWhatTheirConditionsRead() throws Exception {
		int money = game.itemCounts[0];
		// Besides flag 102, these actions add 3 of item 5 and 250 money and name the event
		// festival, which the checks below read back.
		load(new Object[0][], new Object[][] { rule(new Object[0], new Object[] {
			new Object[] { 15, (byte) 102, (byte) 5 }, new Object[] { 16, (byte) 102, B2 },
			new Object[] { 27, (byte) 3, (byte) 9 },
			new Object[] { 9, (byte) 4 }, new Object[] { 10, (byte) 3 },
			new Object[] { 44, (byte) 5, (short) 3 }, new Object[] { 22, new int[] { 250 } },
			new Object[] { 0, "festival" }, new Object[] { 36 }, new Object[] { 38 }, new Object[] { 5, (short) 3, B0 } }) });
		Rule.runGroup(B1);
		assertEquals(7, game.flags[102]);
		// Every condition of a rule must hold for it to fire, so each group of conditions here
		// reads back what the actions left.
		assertTrue(fires(new Object[] { new Object[] { 5, 0, (byte) 102, (byte) 7 }, new Object[] { 17, 0, (byte) 102, (byte) 7 },
			new Object[] { 17, 1, (byte) 102, (byte) 8 } }));
		assertTrue(fires(new Object[] { new Object[] { 7, 0, (byte) 3, (byte) 9 }, new Object[] { 23, 0, (byte) 3, (byte) 8 },
			new Object[] { 24, 0, (byte) 3, (byte) 10 }, new Object[] { 22, 1, (byte) 3, (byte) 9 }, new Object[] { 4, 0, (byte) 3 } }));
		assertEquals("the upgrade stones", 7, game.counters[200]);
		assertTrue(fires(new Object[] { new Object[] { 14, 0, (byte) 200, (short) 7 }, new Object[] { 13, 0, (short) 8, (byte) 200 },
			new Object[] { 3, 0, (byte) 200, (byte) 7 } }));
		assertEquals(3, game.itemCounts[5]);
		assertEquals(money + 250, game.itemCounts[0]);
		assertTrue(fires(new Object[] { new Object[] { 11, 0, (short) 3, (byte) 5 }, new Object[] { 2, 0, "festival" } }));
		assertTrue(game.aiPaused);
		assertTrue(game.wanderDisabled);
		assertEquals(3, ((Integer) Play.get(game, "timer")).intValue());
		// commitState clears both aiPaused and wanderDisabled, so later tests start with them off.
		game.commitState();
		assertFalse(game.aiPaused || game.wanderDisabled);
	}

	@Test
	public void unitActionsAddPlaceLinkMoveAndRemoveUnits() throws Exception {
		GameUnit lead = game.units[0];
		int leadY = lead.tileY;
		// Adds unit 30, names it guard, places it at (6, 9) facing 2, and queues moves for unit 10
		// and the lead, unit 0.
		load(new Object[0][], new Object[][] { rule(new Object[0], new Object[] {
			new Object[] { 17, (byte) 30, Boolean.TRUE, (byte) 22, (byte) 4, (byte) 4 }, new Object[] { 26, (byte) 30, "guard" },
			new Object[] { 45, (byte) 30, (byte) 6, (byte) 9 }, new Object[] { 46, (byte) 30, B2 },
			new Object[] { 21, (short) 30, (byte) 4 }, new Object[] { 43, (byte) 30, (byte) 10 }, new Object[] { 20, (short) 30 },
			new Object[] { 1, (byte) 10, B1, (byte) 2, (byte) 5 }, new Object[] { 1, B0, B1, B2, B0 } }) });
		Rule.runGroup(B1);
		GameUnit guard = GameUnit.findUnit(30);
		assertEquals("guard", guard.name);
		assertTrue(guard.flagged);
		assertSame(guard, GameUnit.unitAt(6, 9));
		assertEquals(2, guard.direction);
		// Condition 9 checks the area of one tile at (6, 9), and condition 15 that unit 30 is
		// present.
		assertTrue(fires(new Object[] { new Object[] { 10, 0, (byte) 30, (byte) 4 }, new Object[] { 19, 0, (byte) 30, (byte) 10 },
			new Object[] { 12, 0, (byte) 30 }, new Object[] { 9, 0, (byte) 30, (byte) 6, (byte) 9, (short) 1, (short) 1 },
			new Object[] { 15, 0, (byte) 30 } }));
		// unit 10 was given two steps down and a pause of five ticks
		GameUnit elder = GameUnit.findUnit(10);
		// Direction 1 is down, as the lead facing 1 after its walk shows.
		assertEquals(new Byte(B1), elder.actions.dequeue());
		assertEquals(new Byte(B1), elder.actions.dequeue());
		assertEquals(new Byte((byte) -1), elder.actions.dequeue());
		assertEquals(new Byte((byte) 5), elder.actions.dequeue());
		// Once unit 30 is removed, the presence test fails and tile (6, 9) is empty.
		game.removeUnit((byte) 30);
		assertFalse(fires(new Object[] { new Object[] { 15, 0, (byte) 30 } }));
		assertNull(GameUnit.unitAt(6, 9));
		// the hero was given two steps down: the game's ticks walk them
		for (int i = 0; i < 100 && lead.queued; i++) {
			// Each onKey(0) runs one tick with no key; 100 ticks bound the wait if the queue never
			// empties.
			game.onKey(0);
		}
		assertEquals(leadY + 2, lead.tileY);
		assertEquals(1, lead.direction);
	}

	@Test
	public void viewAndEffectActionsMoveTheCameraHideNumbersAndPlayEffects() throws Exception {
		load(new Object[0][], new Object[][] { rule(new Object[0], new Object[] {
			new Object[] { 34, B2, B1 }, new Object[] { 11 }, new Object[] { 13, Boolean.FALSE }, new Object[] { 37, "spe_1" } }) });
		// Resets the view first, so x is the camera's rest position before the rule moves it.
		game.resetView();
		int x = game.cameraX;
		Rule.runGroup(B1);
		// Action 34 with (2, 1) moved the camera two tiles to the right.
		assertEquals(x + 2 * TileMap.tileWidth, game.cameraX);
		assertTrue(game.hideFloatTexts);
		assertFalse(game.units[0].enabled);
		assertNotNull(game.effectSprite);
		// Puts the view, effects and units back, since later tests use the same game.
		game.resetView();
		game.restoreEffects();
		game.setEnabled(true);
		assertEquals(x, game.cameraX);
		assertFalse(game.hideFloatTexts);
	}

	@Test
	public void mapActionsSetTilesAndPathsGoAroundRocks() {
		TileMap map = (TileMap) Play.get(game, "map");
		// Setting tile (1, 1) to 0 stores the map's box0Index there.
		Game.setTileValue(B1, B1, B0);
		assertEquals(map.box0Index, TileMap.getTile(1, 1));
		// The path from (2, 2) to (4, 3) has 4 cells, and none of them is the rock at (3, 3).
		Vector path = map.findPath(2, 2, 4, 3);
		assertEquals(4, path.size());
		for (int i = 0; i < path.size(); i++) {
			byte[] cell = (byte[]) path.elementAt(i);
			assertFalse("the rock at (3, 3)", cell[0] == 3 && cell[1] == 3);
		}
		// A path to the rock's own tile is empty.
		assertEquals(0, map.findPath(2, 2, 3, 3).size());
	}
}
