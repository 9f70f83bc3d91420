/*
 * Loads a binary table of grouped condition/action rules from a resource and runs a chosen group
 * against a Game. load fills the static rules array, and reset empties it. Each rule keeps
 * parallel arrays: condition types, flags and argument vectors, and action types and argument
 * vectors. The element types in those vectors are fixed by the two kind tables, so the evaluators
 * can cast arguments by position. runGroup calls check on rules in file order; check evaluates the
 * conditions and, only when they hold, executes the actions.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Rule {
	/**
	 * Indexed by condition type, each row lists the kinds of that type's arguments in stream
	 * order: 0 byte, 4 short, 6 UTF string, 1 int, 5 long, 2 boolean, 3 char. For example type 9
	 * reads three bytes and then two shorts, and type 18 reads nothing.
	 */
	private static byte[][] conditionArgKinds = { { 0, 0 }, { 0 }, { 6 }, { 0, 0 }, { 0 }, { 0, 0 }, { 0 }, { 0, 0 }, { 0, 0 }, { 0, 0, 0, 4, 4 },
			{ 0, 0 }, { 4, 0 }, { 0 }, { 4, 0 }, { 0, 4 }, { 0 }, { 6, 0 }, { 0, 0 }, {}, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 },
			{ 0 } };

	/**
	 * Uses the same kind encoding, indexed by action type. A kind value that matches no case in
	 * readRules reads nothing and adds no element, so row 38 leaves that action with an empty
	 * argument vector.
	 */
	private static byte[][] actionArgKinds = { { 6 }, { 0, 0, 0, 0 }, { 6, 4, 0, 0, 0, 0, 2, 0 }, { 0, 6, 0, 0 }, {}, { 4, 0 }, {}, { 0, 0 }, { 6, 0 },
			{ 0 }, { 0 }, {}, {}, { 2 }, { 5 }, { 0, 0 }, { 0, 0 }, { 0, 2, 0, 0, 0 }, { 0 }, { 0, 0 }, { 4 }, { 4, 0 }, { 1 }, { 0, 2, 0, 0, 0 },
			{ 6 }, { 6, 0, 4, 0, 0, 0, 2, 0 }, { 0, 6 }, { 0, 0 }, { 0 }, { 0 }, { 0, 0, 6, 6 }, { 4, 0, 0 }, {}, { 0, 4, 0 }, { 0, 0 }, { 0, 0 }, {}, {
					6 }, { 38 }, { 0, 0 }, { 0, 0, 0, 0, 0 }, {}, { 0, 0, 0 }, { 0, 0 }, { 0, 4 }, { 0, 0, 0 }, { 0, 0 }, {} };

	/**
	 * The outer index is the group number given to runGroup, and the inner array holds that
	 * group's rules in file order. It is null before load and after reset.
	 */
	private static Rule[][] rules;

	/**
	 * Every condition and action of this rule is evaluated against this game, which is set once at
	 * construction.
	 */
	private Game target;

	/**
	 * Index k of conditionTypes, conditionFlags and conditionArgs describes the same condition.
	 */
	private byte[] conditionTypes;

	/**
	 * 0 requires the condition to be true, 1 requires it to be false, and 2 adds it to an OR
	 * group.
	 */
	private byte[] conditionFlags;

	private Vector[] conditionArgs;

	/**
	 * Index k of actionTypes and actionArgs describes the same action, and actions run in index
	 * order.
	 */
	private byte[] actionTypes;

	private Vector[] actionArgs;

	private Rule(Game game) {
		target = game;
	}

	public static void load(String fileName, Game game) {
		try {
			// Class.getResourceAsStream on String's class resolves a name without a leading slash
			// relative to the java.lang package. If the resource is not found, the stream is null
			// and the first read throws; that exception is caught below.
			DataInputStream dis = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
			readRules(dis, game);
			dis.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Stream layout: a group count byte. Then, for each group, a rule count byte, and for each
	 * rule a condition count, each condition as type byte, flag byte and arguments. Then an action
	 * count, each action as type byte and arguments. Group and rule counts are read as signed
	 * bytes, so a value above 127 becomes negative and the array allocation throws.
	 */
	private static void readRules(DataInputStream dataInputStream, Game game) throws IOException {
		byte numberOfRules = 0;

		// The table is published before any group is read. If reading fails partway, the earlier
		// groups are filled and the later slots stay null, which runGroup skips.
		rules = new Rule[numberOfRules = dataInputStream.readByte()][];

		for (int i = 0; i < numberOfRules; ++i) {
			byte numberOfRulesInGroup = dataInputStream.readByte();
			rules[i] = new Rule[numberOfRulesInGroup];
			for (int j = 0; j < numberOfRulesInGroup; ++j) {
				// The rule is stored in the table before its fields are read.
				rules[i][j] = new Rule(game);
				Rule rule = rules[i][j];

				int sizeOfConditions = ByteUtil.toUnsigned(dataInputStream.readByte());

				rule.conditionTypes = new byte[sizeOfConditions];
				rule.conditionFlags = new byte[sizeOfConditions];
				rule.conditionArgs = new Vector[sizeOfConditions];
				for (int k = 0; k < sizeOfConditions; ++k) {
					// The vector is created before the type is read, so every condition has a
					// vector, even one of a type such as 18 with no arguments.
					rule.conditionArgs[k] = new Vector();
					// The type byte indexes conditionArgKinds directly. A negative or out-of-range
					// type throws ArrayIndexOutOfBoundsException, which load catches.
					rule.conditionTypes[k] = dataInputStream.readByte();
					rule.conditionFlags[k] = dataInputStream.readByte();
					int numberOfArgs = conditionArgKinds[rule.conditionTypes[k]].length;
					// Arguments must appear in the stream in exactly the row's order. Reading one
					// kind with the wrong width shifts every later field of the file.
					for (int x = 0; x < numberOfArgs; ++x)
						switch (conditionArgKinds[rule.conditionTypes[k]][x]) {
						case 0:
							rule.conditionArgs[k].addElement(new Byte(dataInputStream.readByte()));
							break;
						case 6:
							rule.conditionArgs[k].addElement(dataInputStream.readUTF());
							break;
						case 4:
							rule.conditionArgs[k].addElement(new Short(dataInputStream.readShort()));
							break;
						case 1:
							rule.conditionArgs[k].addElement(new Integer(dataInputStream.readInt()));
							break;
						case 5:
							rule.conditionArgs[k].addElement(new Long(dataInputStream.readLong()));
							break;
						case 2:
							rule.conditionArgs[k].addElement(new Boolean(dataInputStream.readBoolean()));
							break;
						case 3:
							rule.conditionArgs[k].addElement(new Character(dataInputStream.readChar()));
							break;
						}
				}

				// Actions follow all of the same rule's conditions in the stream.
				int numberOfActions = ByteUtil.toUnsigned(dataInputStream.readByte());

				rule.actionTypes = new byte[numberOfActions];
				rule.actionArgs = new Vector[numberOfActions];
				for (int k = 0; k < numberOfActions; ++k) {
					// An empty vector exists for every action, including types such as 4 or 11
					// that take no arguments.
					rule.actionArgs[k] = new Vector();
					rule.actionTypes[k] = dataInputStream.readByte();
					int numberOfArgs = actionArgKinds[rule.actionTypes[k]].length;
					for (int x = 0; x < numberOfArgs; ++x)
						switch (actionArgKinds[rule.actionTypes[k]][x]) {
						case 0:
							rule.actionArgs[k].addElement(new Byte(dataInputStream.readByte()));
							break;
						case 6:
							rule.actionArgs[k].addElement(dataInputStream.readUTF());
							break;
						case 4:
							rule.actionArgs[k].addElement(new Short(dataInputStream.readShort()));
							break;
						case 1:
							rule.actionArgs[k].addElement(new Integer(dataInputStream.readInt()));
							break;
						case 5:
							rule.actionArgs[k].addElement(new Long(dataInputStream.readLong()));
							break;
						case 2:
							rule.actionArgs[k].addElement(new Boolean(dataInputStream.readBoolean()));
							break;
						case 3:
							rule.actionArgs[k].addElement(new Character(dataInputStream.readChar()));
							break;
						}
				}
			}
		}
	}

	/**
	 * After this, runGroup returns at once until load runs again.
	 */
	public static void reset() {
		rules = null;
	}

	/**
	 * group is used directly as an index. A value at or beyond the number of loaded groups, or a
	 * negative byte, throws ArrayIndexOutOfBoundsException.
	 */
	public static void runGroup(byte group) {
		if (rules == null || rules[group] == null) {
			return;
		}

		int numberOfRules = rules[group].length;

		// Group 0 tries every rule, and each rule whose conditions hold runs its actions. Any
		// other group stops at the first rule that fires. For example, in group 3 with rules A, B
		// and C where only B holds, A is checked, B's actions run, and C is never checked.
		if (group == 0) {
			for (int i = 0; i < numberOfRules; ++i) {
				rules[group][i].check();
			}
		} else {
			for (int i = 0; i < numberOfRules; ++i) {
				if (rules[group][i].check()) {
					break;
				}
			}
		}
	}

	/**
	 * The return value tells runGroup whether this rule fired.
	 */
	private boolean check() {
		if (evaluateConditions(conditionTypes, conditionFlags, conditionArgs, target)) {
			executeActions(actionTypes, actionArgs, target);
			return true;
		}
		return false;
	}

	/**
	 * Conditions are evaluated in order and stop at the first one that decides the outcome. Flag 2
	 * conditions form an OR group that holds if any member is true. The next flag 0 or 1
	 * condition, or the end of the list, closes that group. An empty list returns true, so a rule
	 * with no conditions always fires.
	 */
	private static boolean evaluateConditions(byte[] condiTypes, byte[] condiFlags, Vector[] condiArgs, Game game) {
		int curInx = 0;
		boolean result = false;

		boolean inOrGroup = false;
		boolean orGroupHeld = false;

		try {
			int conditionTypesLength = condiTypes.length;

			// Each iteration first computes result for the current type and then applies the flag
			// to it. Arguments are cast to the wrapper types that readRules stored for that type's
			// row.
			for (curInx = 0; curInx < conditionTypesLength; ++curInx) {
				switch (condiTypes[curInx]) {
				case 11:
					// The argument order is short then byte, matching kind row {4, 0}; case 13
					// below uses the same row.
					result = game.checkAmount(((Short) condiArgs[curInx].elementAt(0)).shortValue(), ((Byte) condiArgs[curInx].elementAt(1)).byteValue());
					break;
				case 20:
					result = game.checkSwitchPair(((Byte) condiArgs[curInx].elementAt(0)).byteValue(), ((Byte) condiArgs[curInx].elementAt(1)).byteValue());
					break;
				case 13:
					result = game.checkLimit(((Short) condiArgs[curInx].elementAt(0)).shortValue(), ((Byte) condiArgs[curInx].elementAt(1)).byteValue());
					break;
				case 0:
					result = game.checkState(((Byte) condiArgs[curInx].elementAt(0)).byteValue(), ((Byte) condiArgs[curInx].elementAt(1)).byteValue());
					break;
				case 1:
					result = game.checkFlag(((Byte) condiArgs[curInx].elementAt(0)).byteValue());
					break;
				case 2:
					result = game.checkText((String) condiArgs[curInx].elementAt(0));
					break;
				case 12:
					result = game.checkUnit(((Byte) condiArgs[curInx].elementAt(0)).byteValue());
					break;
				case 3:
					result = game.checkValue(((Byte) condiArgs[curInx].elementAt(0)).byteValue(), ((Byte) condiArgs[curInx].elementAt(1)).byteValue());
					break;
				case 4:
					result = game.checkSwitch(((Byte) condiArgs[curInx].elementAt(0)).byteValue());
					break;
				case 5:
					result = Game.checkGlobalState(((Byte) condiArgs[curInx].elementAt(0)).byteValue(), ((Byte) condiArgs[curInx].elementAt(1)).byteValue());
					break;
				case 6:
					// the argument is read but this condition never holds
					((Byte) condiArgs[curInx].elementAt(0)).byteValue();
					result = false;
					break;
				case 7:
					result = Game.checkGlobalValue(((Byte) condiArgs[curInx].elementAt(0)).byteValue(), ((Byte) condiArgs[curInx].elementAt(1)).byteValue());
					break;
				case 8:
					result = game.checkUnitState(((Byte) condiArgs[curInx].elementAt(0)).byteValue(), ((Byte) condiArgs[curInx].elementAt(1)).byteValue());
					break;
				case 9:
					result = game.checkArea(((Byte) condiArgs[curInx].elementAt(0)).byteValue(), ((Byte) condiArgs[curInx].elementAt(1)).byteValue(),
							((Byte) condiArgs[curInx].elementAt(2)).byteValue(), ((Short) condiArgs[curInx].elementAt(3)).shortValue(),
							((Short) condiArgs[curInx].elementAt(4)).shortValue());
					break;
				case 10:
					result = game.checkUnitValue(((Byte) condiArgs[curInx].elementAt(0)).byteValue(), ((Byte) condiArgs[curInx].elementAt(1)).byteValue());
					break;
				case 14:
					// This is the reverse order, byte then short, matching kind row {0, 4}.
					result = game.checkCount(((Byte) condiArgs[curInx].elementAt(0)).byteValue(), ((Short) condiArgs[curInx].elementAt(1)).shortValue());
					break;
				case 15:
					result = game.checkUnitAlive(((Byte) condiArgs[curInx].elementAt(0)).byteValue());
					break;
				case 16:
					// Both arguments are fetched, but the result comes from checkPool alone.
					condiArgs[curInx].elementAt(0);
					((Byte) condiArgs[curInx].elementAt(1)).byteValue();
					result = game.checkPool();
					break;
				case 17:
					// The second argument is stored as a byte and widened to short for the call.
					result = Game.checkGlobalCount(((Byte) condiArgs[curInx].elementAt(0)).byteValue(), (short) ((Byte) condiArgs[curInx].elementAt(1)).byteValue());
					break;
				case 18:
					// Type 18 has no arguments and is always true, so under flag 0 it passes and
					// under flag 1 it fails the rule.
					result = true;
					break;
				case 19:
					result = game.checkUnitPair(((Byte) condiArgs[curInx].elementAt(0)).byteValue(), ((Byte) condiArgs[curInx].elementAt(1)).byteValue());
					break;
				case 21:
					result = Game.checkVariableEqual((int) ((Byte) condiArgs[curInx].elementAt(0)).byteValue(), (int) ((Byte) condiArgs[curInx].elementAt(1)).byteValue());
					break;
				case 22:
					result = Game.checkVariableNotEqual((int) ((Byte) condiArgs[curInx].elementAt(0)).byteValue(), (int) ((Byte) condiArgs[curInx].elementAt(1)).byteValue());
					break;
				case 23:
					result = Game.checkVariableGreater((int) ((Byte) condiArgs[curInx].elementAt(0)).byteValue(), (int) ((Byte) condiArgs[curInx].elementAt(1)).byteValue());
					break;
				case 24:
					result = Game.checkVariableLess((int) ((Byte) condiArgs[curInx].elementAt(0)).byteValue(), (int) ((Byte) condiArgs[curInx].elementAt(1)).byteValue());
					break;
				case 25:
					result = game.checkIndex((int) ((Byte) condiArgs[curInx].elementAt(0)).byteValue());
					break;
				}

				// Example with flags [2, 2, 0] and results [false, true, true]: the group is held
				// at index 1, and index 2 passes and closes it, so the method returns true. With
				// results [false, false, true] it returns false at index 2.
				switch (condiFlags[curInx]) {
				case 0:
					if (!result) {
						return false;
					}
					// A plain condition after an OR group closes that group. If no member of the
					// group held, the rule fails here even though this condition itself passed.
					if (inOrGroup) {
						if (orGroupHeld) {
							inOrGroup = false;
							orGroupHeld = false;
						} else {
							return false;
						}
					}
					break;

				case 1:
					// Flag 1 inverts the test, so a true result fails the rule. It then closes any
					// open OR group in the same way as flag 0.
					if (result) {
						return false;
					}
					if (inOrGroup) {
						if (orGroupHeld) {
							inOrGroup = false;
							orGroupHeld = false;
						} else {
							return false;
						}
					}
					break;

				case 2:
					// A flag 2 condition never fails the rule immediately; it only records that
					// some member of the group held.
					if (!inOrGroup) {
						inOrGroup = true;
					}
					if (result) {
						orGroupHeld = true;
					}
					break;
				}
			}
		} catch (Exception e) {
			System.out.println("error on conditionType:" + condiTypes[curInx]);
			e.printStackTrace();
		}

		// The list ended while an OR group was still open, so that group's outcome decides the
		// rule.
		if (inOrGroup) {
			return orGroupHeld;
		}

		return true;
	}

	/**
	 * Actions run in order, each dispatched on its type, with arguments cast by position as laid
	 * out in actionArgKinds. An exception stops all remaining actions after the failing type is
	 * printed. The method always returns true, and check ignores the value.
	 */
	private static boolean executeActions(byte[] actiTypes, Vector[] actiArgs, Game game) {
		int curInx = 0;
		try {
			int actionTypesLength = actiTypes.length;

			for (curInx = 0; curInx < actionTypesLength; ++curInx) {
				switch (actiTypes[curInx]) {
				case 45:
					// Type 45 takes three bytes, matching its kind row.
					game.setUnitPosition(((Byte) actiArgs[curInx].elementAt(0)).byteValue(), ((Byte) actiArgs[curInx].elementAt(1)).byteValue(),
							((Byte) actiArgs[curInx].elementAt(2)).byteValue());
					break;
				case 0:
					game.runEvent((String) actiArgs[curInx].elementAt(0));
					break;
				case 26:
					Game.setName(((Byte) actiArgs[curInx].elementAt(0)).byteValue(), (String) actiArgs[curInx].elementAt(1));
					break;
				case 31:
					game.setTargetPosition(((Short) actiArgs[curInx].elementAt(0)).shortValue(), ((Byte) actiArgs[curInx].elementAt(1)).byteValue(),
							((Byte) actiArgs[curInx].elementAt(2)).byteValue());
					break;
				case 27:
					Game.setGlobalValue(((Byte) actiArgs[curInx].elementAt(0)).byteValue(), ((Byte) actiArgs[curInx].elementAt(1)).byteValue());
					break;
				case 24:
					game.loadScene((String) actiArgs[curInx].elementAt(0));
					break;
				case 40:
					game.moveUnitTo(((Byte) actiArgs[curInx].elementAt(0)).byteValue(), ((Byte) actiArgs[curInx].elementAt(1)).byteValue(),
							((Byte) actiArgs[curInx].elementAt(2)).byteValue(), ((Byte) actiArgs[curInx].elementAt(3)).byteValue(),
							((Byte) actiArgs[curInx].elementAt(4)).byteValue());
					break;
				case 14:
					// Kind 5 was read with readLong, so this element is a Long.
					game.setDelay(((Long) actiArgs[curInx].elementAt(0)).longValue());
					break;
				case 11:
					game.clearEffects();
					break;
				case 25:
					// The casts follow row 25, {6, 0, 4, 0, 0, 0, 2, 0}: a string, a byte, a
					// short, three bytes, a boolean and a byte.
					game.showMessage((String) actiArgs[curInx].elementAt(0), ((Byte) actiArgs[curInx].elementAt(1)).byteValue(),
							((Short) actiArgs[curInx].elementAt(2)).shortValue(), ((Byte) actiArgs[curInx].elementAt(3)).byteValue(),
							((Byte) actiArgs[curInx].elementAt(4)).byteValue(), ((Byte) actiArgs[curInx].elementAt(5)).byteValue(),
							((Boolean) actiArgs[curInx].elementAt(6)).booleanValue(), ((Byte) actiArgs[curInx].elementAt(7)).byteValue());
					break;
				case 2:
					// Row 2, {6, 4, 0, 0, 0, 0, 2, 0}, puts the short second here, unlike type 25,
					// where it is third.
					String par1 = (String) actiArgs[curInx].elementAt(0);
					short par2 = ((Short) actiArgs[curInx].elementAt(1)).shortValue();
					byte par3 = ((Byte) actiArgs[curInx].elementAt(2)).byteValue();
					byte par4 = ((Byte) actiArgs[curInx].elementAt(3)).byteValue();
					byte par5 = ((Byte) actiArgs[curInx].elementAt(4)).byteValue();
					byte par6 = ((Byte) actiArgs[curInx].elementAt(5)).byteValue();
					boolean par7 = ((Boolean) actiArgs[curInx].elementAt(6)).booleanValue();
					byte par8 = ((Byte) actiArgs[curInx].elementAt(7)).byteValue();
					Game.showDialog(par1, par2, par3, par4, par5, par6, par8);
					break;
				case 13:
					// Kind 2 was read with readBoolean, so this element is a Boolean.
					game.setEnabled(((Boolean) actiArgs[curInx].elementAt(0)).booleanValue());
					break;
				case 29:
					game.removeUnit(((Byte) actiArgs[curInx].elementAt(0)).byteValue());
					break;
				case 35:
					byte repeatCount = ((Byte) actiArgs[curInx].elementAt(0)).byteValue();
					byte selectType = ((Byte) actiArgs[curInx].elementAt(1)).byteValue();
					break;
				case 6:
					game.resetView();
					break;
				case 28:
					Game.clearGlobalValue(((Byte) actiArgs[curInx].elementAt(0)).byteValue());
					break;
				case 46:
					game.setUnitFacing(((Byte) actiArgs[curInx].elementAt(0)).byteValue(), ((Byte) actiArgs[curInx].elementAt(1)).byteValue());
					break;
				case 34:
					game.moveCamera(((Byte) actiArgs[curInx].elementAt(0)).byteValue(), ((Byte) actiArgs[curInx].elementAt(1)).byteValue());
					break;
				case 41:
					game.commitState();
					break;
				case 7:
					game.setUnitState(((Byte) actiArgs[curInx].elementAt(0)).byteValue(), ((Byte) actiArgs[curInx].elementAt(1)).byteValue());
					break;
				case 42:
					Game.setTileValue(((Byte) actiArgs[curInx].elementAt(0)).byteValue(), ((Byte) actiArgs[curInx].elementAt(1)).byteValue(), ((Byte) actiArgs[curInx]
							.elementAt(2)).byteValue());
					break;
				case 20:
					game.setTarget(((Short) actiArgs[curInx].elementAt(0)).shortValue());
					break;
				case 9:
					game.setCounter((int) ((Byte) actiArgs[curInx].elementAt(0)).byteValue());
					break;
				case 19:
					// The first argument is a unit id, resolved through GameUnit.findUnit before
					// the mode is applied to that unit.
					game.setUnitMode(GameUnit.findUnit(((Byte) actiArgs[curInx].elementAt(0)).byteValue()), ((Byte) actiArgs[curInx].elementAt(1)).byteValue());
					break;
				case 8:
					actiArgs[curInx].elementAt(0);
					byte layoutId = ((Byte) actiArgs[curInx].elementAt(1)).byteValue();
					game.selectPool(layoutId);
					break;
				case 18:
					Game.clearGlobalState(((Byte) actiArgs[curInx].elementAt(0)).byteValue());
					break;
				case 16:
					Game.addGlobalState(((Byte) actiArgs[curInx].elementAt(0)).byteValue(), ((Byte) actiArgs[curInx].elementAt(1)).byteValue());
					break;
				case 15:
					Game.setGlobalState(((Byte) actiArgs[curInx].elementAt(0)).byteValue(), ((Byte) actiArgs[curInx].elementAt(1)).byteValue());
					break;
				case 37:
					game.playEffect((String) actiArgs[curInx].elementAt(0));
					break;
				case 17:
					// Row 17, {0, 2, 0, 0, 0}, puts the boolean second; type 23 below uses the
					// same layout.
					game.addUnit(((Byte) actiArgs[curInx].elementAt(0)).byteValue(), ((Boolean) actiArgs[curInx].elementAt(1)).booleanValue(), ((Byte) actiArgs[curInx]
							.elementAt(2)).byteValue(), ((Byte) actiArgs[curInx].elementAt(3)).byteValue(), ((Byte) actiArgs[curInx].elementAt(4)).byteValue());
					break;
				case 23:
					game.updateUnit(((Byte) actiArgs[curInx].elementAt(0)).byteValue(), ((Boolean) actiArgs[curInx].elementAt(1)).booleanValue(), ((Byte) actiArgs[curInx]
							.elementAt(2)).byteValue(), ((Byte) actiArgs[curInx].elementAt(3)).byteValue(), ((Byte) actiArgs[curInx].elementAt(4)).byteValue());
					break;
				case 12:
					game.restoreEffects();
					break;
				case 1:
					game.moveUnit(((Byte) actiArgs[curInx].elementAt(0)).byteValue(), ((Byte) actiArgs[curInx].elementAt(1)).byteValue(),
							((Byte) actiArgs[curInx].elementAt(2)).byteValue(), ((Byte) actiArgs[curInx].elementAt(3)).byteValue());
					break;
				case 4:
					game.refreshView();
					break;
				case 44:
					// Row 44, {0, 4}, gives a byte and then a short.
					game.setUnitCount(((Byte) actiArgs[curInx].elementAt(0)).byteValue(), ((Short) actiArgs[curInx].elementAt(1)).shortValue());
					break;
				case 10:
					game.addCounter((int) ((Byte) actiArgs[curInx].elementAt(0)).byteValue());
					break;
				case 32:
					game.finishEvent();
					break;
				case 39:
					game.swapUnits(((Byte) actiArgs[curInx].elementAt(0)).byteValue(), ((Byte) actiArgs[curInx].elementAt(1)).byteValue());
					break;
				case 3:
					game.setUnitText(((Byte) actiArgs[curInx].elementAt(0)).byteValue(), (String) actiArgs[curInx].elementAt(1), ((Byte) actiArgs[curInx].elementAt(2))
							.byteValue(), ((Byte) actiArgs[curInx].elementAt(3)).byteValue());
					break;
				case 36:
					game.startEvent();
					break;
				case 5:
					short timerValue = ((Short) actiArgs[curInx].elementAt(0)).shortValue();
					((Byte) actiArgs[curInx].elementAt(1)).byteValue();
					game.setTimer(timerValue);
					break;
				case 33:
					game.setUnitValue(((Byte) actiArgs[curInx].elementAt(0)).byteValue(), ((Short) actiArgs[curInx].elementAt(1)).shortValue(),
							((Byte) actiArgs[curInx].elementAt(2)).byteValue());
					break;
				case 47:
					game.endEvent();
					break;
				case 38:
					game.stopEvent();
					break;
				case 22:
					// Row 22 holds kind 1, read with readInt, so this element is an Integer.
					game.addScore(((Integer) actiArgs[curInx].elementAt(0)).intValue());
					break;
				case 30:
					// Row 30, {0, 0, 6, 6}, gives two bytes followed by two strings.
					game.setUnitTexts(((Byte) actiArgs[curInx].elementAt(0)).byteValue(), ((Byte) actiArgs[curInx].elementAt(1)).byteValue(),
							(String) actiArgs[curInx].elementAt(2), (String) actiArgs[curInx].elementAt(3));
					break;
				case 21:
					game.setTargetMode(((Short) actiArgs[curInx].elementAt(0)).shortValue(), ((Byte) actiArgs[curInx].elementAt(1)).byteValue());
					break;
				case 43:
					game.linkUnits(((Byte) actiArgs[curInx].elementAt(0)).byteValue(), ((Byte) actiArgs[curInx].elementAt(1)).byteValue());
					break;
				}
			}
		} catch (Exception e) {
			// curInx still points at the failing action, so the printed type identifies which
			// action threw.
			System.out.println("error on funType:" + actiTypes[curInx]);
			e.printStackTrace();
		}
		return true;
	}
}
