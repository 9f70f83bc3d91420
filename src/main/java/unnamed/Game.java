package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import app.sprite.ActionListener;
import app.sprite.GameCanvas;
import app.sprite.Panel;
import app.sprite.SpriteSheet;
import app.sprite.Widget;
import app.sprite.ui.Menu;
import app.storage.RecordStoreUtil;

/**
 * The game world widget: the party on the scenes' maps, their rules, battles, the game menu and
 * the saved games; and the settings kept in record 1 of the store.
 */
public final class Game implements Widget, ActionListener {
	/** The record store of the settings and the saved games. */
	static final String STORE = "z3f006";
	/** [0] bit 0 sound, [1..3] save-slot flags, [4] move speed 0..2. */
	static byte[] settings = { 1, 0, 0, 0, 1 };
	/** The labels of the three save slots. */
	static String[] slotLabels = { GameStrings.empty_slot, GameStrings.empty_slot, GameStrings.empty_slot };
	/** The save slot to load when the game opens; -1 starts a new game. */
	static byte pendingChoice = -1;
	private static String musicPath;
	private static int musicLoops;

	GameCanvas controller;
	int screenWidth, screenHeight;

	/**
	 * Reads the settings and slot labels written by saveSettings; a record that holds fewer (a new
	 * store's empty record) keeps the defaults.
	 */
	static void restore(byte[] data) {
		if (data == null || data.length < settings.length) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			in.readFully(settings);
			for (int i = 0; i < slotLabels.length; i++) {
				slotLabels[i] = in.readUTF();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the settings and slot labels to record 1.
	 */
	static void saveSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.write(settings);
			for (int i = 0; i < slotLabels.length; i++) {
				out.writeUTF(slotLabels[i]);
			}
			RecordStoreUtil.openStore(STORE, 1, null);
			RecordStoreUtil.saveRecord(bytes.toByteArray(), 1);
			RecordStoreUtil.closeStore();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the music of the screen that opens: track plays loops times while sound is on.
	 */
	static void setup(byte track, byte loops) {
		musicPath = "/music/" + track + ".mid";
		musicLoops = loops;
		if (isSoundOn()) {
			SoundPlayer.play(musicPath, musicLoops);
		}
	}

	/**
	 * Stops the music of the screen that closes and gives the collector delay milliseconds.
	 */
	static void shutdown(byte delay) {
		SoundPlayer.stopAndClose();
		sleep(delay);
	}

	static byte getSpeed() {
		return settings[4];
	}

	static void setSpeed(byte speed) {
		settings[4] = speed;
		saveSettings();
	}

	static boolean isSoundOn() {
		return (settings[0] & 1) != 0;
	}

	/**
	 * Turns the sound on (1) or off (0) and saves it; unless silent, the music follows at once.
	 */
	static void setSound(byte on, boolean silent) {
		settings[0] = (byte) ((settings[0] & ~1) | (on & 1));
		saveSettings();
		if (silent) {
			return;
		}
		if (on == 0) {
			SoundPlayer.stopAndClose();
		} else if (musicPath != null) {
			SoundPlayer.play(musicPath, musicLoops);
		}
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * A text of the game menus by id.
	 */
	static String getText(byte id) {
		return GameStrings.MainMenuStrings[id];
	}

	/** The first scene of a new game. */
	private static final String FIRST_SCENE = "scene0";
	/** The shop's first row: money bought for real money (ShopScreen). */
	private static final int MONEY_OFFER = 9;
	/** The least time the loading screen shows. */
	private static final int LOADING_MS = 500;
	/** The game that is playing, for the rules' static calls. */
	private static Game current;
	/** The rules' global values (variables). */
	static int[] variables = new int[256];

	int viewWidth, viewHeight, cameraX, cameraY;
	/** The party; units[0] leads and walks the map. */
	GameUnit[] units = new GameUnit[4];
	int unitCount;
	GameUnit activeUnit;
	/** Six equipped item ids a unit, at unitId * 6 + slot. */
	short[] equipment = new short[24];
	/** Owned count by item id; [0] is the money. */
	int[] itemCounts = new int[256];
	/** The rules' counters; [200] is the upgrade stones. */
	int[] counters = new int[256];
	/** The rules' global states. */
	byte[] flags = new byte[256];
	TileMap background;
	private TileMap map;
	private String sceneName;
	/** The event the rules named last (runEvent). */
	private String eventName;
	/** The layout of the last battle (selectPool), and whether the party won it. */
	private int pool;
	private boolean poolWon;
	/** Ticks left before the every-tick rules run again. */
	private int timer;
	boolean aiPaused, wanderDisabled, heroStepped, hideFloatTexts;
	Image primaryTextStyle, secondaryTextStyle, failImage;
	SpriteSheet effectSprite;
	int loadingTipCount, loadingStep;
	long loadingTime;
	Object loadingResource;

	// ---- The battle: background is its layout while one is fought. ----
	/** Stat gains of a level up, as Hero's bLevels (GameUnit.applyBonus reads [1..5]). */
	private static final short[] LEVEL_GAIN = { 0, 1, 1, 1, 1, 1 };
	private GameUnit[] enemies;
	/** The map units the party fights, removed from the map when it wins. */
	private Vector foes;
	private ActionMenu actionMenu;
	/** The skill whose effect is playing, its caster and where it plays. */
	private SkillData casting;
	private GameUnit caster;
	private int castX, castY;
	// the map as the battle found it
	private Hashtable mapUnits;
	private short[][] mapTiles;
	private int mapCameraX, mapCameraY, leadX, leadY;
	private boolean mapAiPaused;

	void addItemCount(int id, int count) {
		itemCounts[id] += count;
	}

	Item getEquipped(int unitId, int slot) {
		return Item.findItem(equipment[unitId * 6 + slot]);
	}

	/**
	 * The party's owned items of an equipment slot (1..6); any hero may try any of them, and
	 * Item.canEquip decides.
	 */
	Vector listItems(GameUnit unit, byte slot) {
		Vector items = new Vector();
		for (int id = 1; id < itemCounts.length; id++) {
			Item item = Item.findItem(id);
			if (item != null && item.slot == slot && itemCounts[id] > 0) {
				items.addElement(item);
			}
		}
		return items;
	}

	/**
	 * Unit unitId puts the item on, from the bag; what its slot held goes back to the bag.
	 */
	void equip(int unitId, int itemId) {
		Item item = Item.findItem(itemId);
		unequip(unitId, item.slot);
		itemCounts[itemId]--;
		equipment[unitId * 6 + item.slot - 1] = (short) itemId;
	}

	/**
	 * Unit unitId takes off what its slot (1..6) holds, into the bag.
	 */
	void unequip(int unitId, byte slot) {
		int index = unitId * 6 + slot - 1;
		if (equipment[index] != 0) {
			itemCounts[equipment[index]]++;
			equipment[index] = 0;
		}
	}

	/**
	 * Draws text from a digit strip of 11 glyphs of width x height, '0' to '9' and then any other
	 * character; returns the x after the last glyph.
	 */
	int drawNumber(String text, Image strip, int x, int y, int width, int height, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= text.length() * width >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= text.length() * width;
		}
		Graphics g = controller.getGraphics();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int glyph = c >= '0' && c <= '9' ? c - '0' : 10;
			g.drawRegion(strip, glyph * width, 0, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			x += width;
		}
		return x;
	}

	/**
	 * Draws the loading screen: a tip and a bar of done out of total.
	 */
	void showLoading(int tip, int done, int total) {
		Graphics g = controller.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int barWidth = screenWidth - 40;
		int y = screenHeight >> 1;
		g.setColor(0xe3d1b3);
		g.drawRect(20, y, barWidth, 8);
		g.fillRect(20, y, barWidth * done / Math.max(1, total), 8);
		GameCanvas.drawText(GameStrings.tip_title, screenWidth >> 1, y + 16, 0xe3d1b3, 0, Graphics.HCENTER | Graphics.TOP, g);
		Vector lines = new Vector();
		GameCanvas.wrapText(lines, GameStrings.attributes[tip], screenWidth - 20);
		for (int i = 0; i < lines.size(); i++) {
			GameCanvas.drawText((String) lines.elementAt(i), screenWidth >> 1, y + 16 + (i + 1) * (GameCanvas.lineHeight + 2),
				0xFFFFFF, 0, Graphics.HCENTER | Graphics.TOP, g);
		}
		controller.flushGraphics();
		loadingStep++;
	}

	/**
	 * Opens a scene: its map (the loading screen shows meanwhile), the lead hero on it, its rules,
	 * and the units its opening rules (group 2) place.
	 */
	void loadScene(String name) {
		sceneName = name;
		loadingResource = name;
		long start = System.currentTimeMillis();
		if (map != null) {
			map.release();
		}
		map = new TileMap(name, this);
		map.updateViewSize(screenWidth, screenHeight);
		// The loading thread clears loadingResource once it has drawn the whole bar.
		for (int i = 0; i < 100 && loadingResource != null; i++) {
			sleep(10);
		}
		// A small map loads at once: the screen stays a moment, so the player sees it.
		sleep((int) Math.max(0, LOADING_MS - (System.currentTimeMillis() - start)));
		GameUnit.initGrid(map);
		GameUnit lead = units[0];
		lead.tileX = Math.min(lead.tileX, map.columns - 1);
		lead.tileY = Math.min(lead.tileY, map.rows - 1);
		lead.nextInChain = null;
		GameUnit.addUnit(lead);
		place(lead, lead.tileX, lead.tileY);
		Rule.load("/map/" + name + ".rule", this);
		Rule.runGroup((byte) 2);
		centerCamera();
		controller.requestRepaint();
	}

	/**
	 * The party of a new game: 张三丰 leads, 郭襄 follows; the last number of each is a skill.
	 */
	private void newParty() {
		units[unitCount++] = new Hero((byte) 0, GameStrings.member_names[0], (byte) 0, new short[] { 0, 4, 5, 4, 4, 20, 1 }, true);
		units[unitCount++] = new Hero((byte) 2, GameStrings.member_names[2], (byte) 2, new short[] { 1, 3, 4, 5, 5, 25, 3 }, true);
	}

	/**
	 * Puts the camera on the lead hero, as far as the map reaches.
	 */
	private void centerCamera() {
		GameUnit lead = units[0];
		int x = Math.max(0, Math.min(lead.pixelX + TileMap.halfTileWidth - (screenWidth >> 1), map.pixelWidth - screenWidth));
		int y = Math.max(0, Math.min(lead.pixelY + TileMap.halfTileHeight - (screenHeight >> 1), map.pixelHeight - screenHeight));
		map.centerOn(x, y);
		// How far the hero stands off the middle of the screen, where the camera can't follow.
		lead.offsetY = lead.pixelX + TileMap.halfTileWidth - x - (screenWidth >> 1);
		lead.offsetX = lead.pixelY + TileMap.halfTileHeight - y - (screenHeight >> 1);
	}

	/**
	 * Moves a unit on the map to a tile, standing.
	 */
	private void place(GameUnit unit, int x, int y) {
		GameUnit.moveUnit(unit, x, y);
		unit.state = 0;
		unit.moveProgress = 0;
		unit.updatePixelPos();
	}

	/**
	 * The unit id on the map, else the party member id; null when neither is.
	 */
	private GameUnit unit(int id) {
		GameUnit unit = GameUnit.units == null ? null : GameUnit.findUnit(id);
		for (int i = 0; unit == null && i < unitCount; i++) {
			if (units[i].unitId == id) {
				unit = units[i];
			}
		}
		return unit;
	}

	/**
	 * Shows text in a message box until a key closes it.
	 */
	private void say(String text) {
		SkillData.showDialogTimed(text, 3, (byte) 0, (byte) -1, (byte) 0, controller, false);
	}

	/**
	 * Unit id says text: its name heads the message.
	 */
	private void speak(int id, String text) {
		GameUnit unit = unit(id);
		say(unit == null ? text : unit.name + "\uff1a" + text);
	}

	/**
	 * Queues a walk of unit along steps directions, after what it already has to do is dropped;
	 * the unit walks it whole, a hero too, and then faces its last step.
	 */
	private static void queueWalk(GameUnit unit, byte[] steps, byte wait) {
		unit.queued = true;
		unit.queuedDir = steps.length > 0 ? steps[steps.length - 1] : unit.direction;
		while (!unit.actions.isEmpty()) {
			unit.actions.dequeue();
		}
		for (int i = 0; i < steps.length; i++) {
			unit.actions.enqueue(new Byte(steps[i]));
		}
		if (wait > 0) {
			unit.actions.enqueue(new Byte((byte) -1));
			unit.actions.enqueue(new Byte(wait));
		}
	}

	// ---- Rule conditions ----

	boolean checkState(byte i, byte value) {
		return checkGlobalState(i, value);
	}

	boolean checkFlag(byte i) {
		return flags[i & 0xFF] != 0;
	}

	/** The event the rules named last is name. */
	boolean checkText(String name) {
		return name.equals(eventName);
	}

	boolean checkValue(byte i, byte value) {
		return counters[i & 0xFF] == value;
	}

	/** Variable i is set. */
	boolean checkSwitch(byte i) {
		return variables[i & 0xFF] != 0;
	}

	static boolean checkGlobalState(byte i, byte value) {
		return current.flags[i & 0xFF] == value;
	}

	static boolean checkGlobalValue(byte i, byte value) {
		return variables[i & 0xFF] == value;
	}

	boolean checkUnitState(byte id, byte state) {
		GameUnit unit = unit(id);
		return unit != null && unit.state == state;
	}

	/** Unit id stands in the width x height tiles from (x, y). */
	boolean checkArea(byte id, byte x, byte y, short width, short height) {
		GameUnit unit = unit(id);
		return unit != null && unit.tileX >= x && unit.tileX < x + width && unit.tileY >= y && unit.tileY < y + height;
	}

	/** Unit id's mode (setUnitMode) is value. */
	boolean checkUnitValue(byte id, byte value) {
		GameUnit unit = unit(id);
		return unit != null && unit.tag == value;
	}

	/** The party owns at least count of item. */
	boolean checkAmount(short count, byte item) {
		return itemCounts[item & 0xFF] >= count;
	}

	/** The lead hero acts on unit id. */
	boolean checkUnit(byte id) {
		GameUnit target = units[0].target;
		return target != null && target.unitId == id;
	}

	/** Counter i is below limit. */
	boolean checkLimit(short limit, byte i) {
		return counters[i & 0xFF] < limit;
	}

	boolean checkCount(byte i, short count) {
		return counters[i & 0xFF] >= count;
	}

	boolean checkUnitAlive(byte id) {
		GameUnit unit = unit(id);
		return unit != null && unit.alive && unit.state != 60;
	}

	/** The party won the last battle. */
	boolean checkPool() {
		return poolWon;
	}

	static boolean checkGlobalCount(byte i, short count) {
		return current.flags[i & 0xFF] >= count;
	}

	/** Unit a's target (linkUnits) is unit b. */
	boolean checkUnitPair(byte a, byte b) {
		GameUnit unit = unit(a);
		return unit != null && unit.target != null && unit.target.unitId == b;
	}

	boolean checkSwitchPair(byte i, byte j) {
		return flags[i & 0xFF] == flags[j & 0xFF];
	}

	static boolean checkVariableEqual(int i, int value) {
		return variables[i & 0xFF] == value;
	}

	static boolean checkVariableNotEqual(int i, int value) {
		return variables[i & 0xFF] != value;
	}

	static boolean checkVariableGreater(int i, int value) {
		return variables[i & 0xFF] > value;
	}

	static boolean checkVariableLess(int i, int value) {
		return variables[i & 0xFF] < value;
	}

	/** The last battle was fought on layout i. */
	boolean checkIndex(int i) {
		return pool == i;
	}

	// ---- Rule actions ----

	/** Names the running event, for checkText. */
	void runEvent(String name) {
		eventName = name;
	}

	/** Unit id walks steps tiles in direction (0 up, 1 down, 2 left, 3 right), then waits wait ticks. */
	void moveUnit(byte id, byte direction, byte steps, byte wait) {
		byte[] walk = new byte[steps];
		for (int i = 0; i < steps; i++) {
			walk[i] = direction;
		}
		queueWalk(unit(id), walk, wait);
	}

	/** Unit id walks a path around blocking tiles to (x, y); with stay it wanders there after. */
	void moveUnitTo(byte id, byte x, byte y, byte stay, byte wait) {
		GameUnit unit = unit(id);
		Vector path = map.findPath(unit.tileX, unit.tileY, x, y);
		byte[] walk = new byte[Math.max(0, path.size() - 1)];
		for (int i = 0; i < walk.length; i++) {
			byte[] from = (byte[]) path.elementAt(i);
			byte[] to = (byte[]) path.elementAt(i + 1);
			walk[i] = (byte) (to[0] < from[0] ? 2 : to[0] > from[0] ? 3 : to[1] < from[1] ? 0 : 1);
		}
		queueWalk(unit, walk, wait);
		if (stay != 0) {
			unit.homeX = x;
			unit.homeY = y;
		}
	}

	/** A message box of rows lines with the soft keys ok and no, until one is pressed. */
	static void showDialog(String text, short rows, byte ok, byte no, byte at, byte unused1, byte unused2) {
		SkillData.showDialogTimed(text, rows > 0 ? rows : 3, ok, no, at, current.controller, false);
	}

	/** Unit id says text; the other arguments are the original's display options, not used here. */
	void showMessage(String text, byte id, short face, byte a, byte b, byte c, boolean d, byte e) {
		speak(id, text);
	}

	void setUnitText(byte id, String text, byte a, byte b) {
		speak(id, text);
	}

	/** Unit a says textA, then unit b answers textB. */
	void setUnitTexts(byte a, byte b, String textA, String textB) {
		speak(a, textA);
		speak(b, textB);
	}

	void refreshView() {
		controller.requestRepaint();
	}

	/** The every-tick rules wait ticks ticks. */
	void setTimer(short ticks) {
		timer = ticks;
	}

	/** The camera goes back to the lead hero. */
	void resetView() {
		centerCamera();
	}

	void moveCamera(byte columns, byte rows) {
		map.centerOn(Math.max(0, Math.min(cameraX + columns * TileMap.tileWidth, map.pixelWidth - screenWidth)),
			Math.max(0, Math.min(cameraY + rows * TileMap.tileHeight, map.pixelHeight - screenHeight)));
	}

	void setUnitState(byte id, byte state) {
		unit(id).state = state;
	}

	/** Starts a battle on layout id against the hostile units within two tiles of the lead hero. */
	void selectPool(byte id) {
		startBattle(id);
	}

	/** Sets the upgrade stones. */
	void setCounter(int value) {
		counters[200] = value;
	}

	void addCounter(int value) {
		counters[200] += value;
	}

	/** Hides the rising numbers. */
	void clearEffects() {
		hideFloatTexts = true;
	}

	void restoreEffects() {
		hideFloatTexts = false;
	}

	/** Shows or hides the lead hero. */
	void setEnabled(boolean enabled) {
		units[0].enabled = enabled;
	}

	/** The script pauses ms milliseconds. */
	void setDelay(long ms) {
		sleep((int) ms);
	}

	static void setGlobalState(byte i, byte value) {
		current.flags[i & 0xFF] = value;
	}

	static void addGlobalState(byte i, byte value) {
		current.flags[i & 0xFF] += value;
	}

	static void clearGlobalState(byte i) {
		current.flags[i & 0xFF] = 0;
	}

	static void setGlobalValue(byte i, byte value) {
		variables[i & 0xFF] = value;
	}

	static void clearGlobalValue(byte i) {
		variables[i & 0xFF] = 0;
	}

	static void setName(byte id, String name) {
		current.unit(id).name = name;
	}

	/** A non-hero unit id of sprite type at (x, y), facing down; hostile ones fight. */
	void addUnit(byte id, boolean hostile, byte type, byte x, byte y) {
		Minion minion = new Minion(id, "", type, x, y, (byte) 1);
		minion.flagged = hostile;
		GameUnit.addUnit(minion);
	}

	void updateUnit(byte id, boolean hostile, byte type, byte x, byte y) {
		GameUnit unit = unit(id);
		unit.flagged = hostile;
		if (unit.type != type) {
			unit.type = type;
			unit.reloadAnimations();
		}
		place(unit, x, y);
	}

	void removeUnit(byte id) {
		GameUnit.removeById(id);
	}

	/** Unit id's mode, for checkUnitValue. */
	void setUnitMode(GameUnit unit, byte mode) {
		unit.tag = mode;
	}

	/** The lead hero acts on unit id, for checkUnit. */
	void setTarget(short id) {
		units[0].target = unit(id);
	}

	void setTargetMode(short id, byte mode) {
		setUnitMode(unit(id), mode);
	}

	/** The tile unit id wanders around. */
	void setTargetPosition(short id, byte x, byte y) {
		GameUnit unit = unit(id);
		unit.homeX = x;
		unit.homeY = y;
	}

	void setUnitPosition(byte id, byte x, byte y) {
		GameUnit unit = unit(id);
		place(unit, x, y);
		if (unit == units[0]) {
			centerCamera();
		}
	}

	void setUnitFacing(byte id, byte direction) {
		unit(id).setDirection(direction);
	}

	/**
	 * Sets a value of unit id: kind 0 its life (and most life), 1 its inner force, 2 its experience
	 * (an enemy's is what beating it gives), 3 its attack, 4 its charge rate.
	 */
	void setUnitValue(byte id, short value, byte kind) {
		GameUnit unit = unit(id);
		if (kind == 0) {
			unit.curHp = unit.baseHp = value;
		} else if (kind == 1) {
			unit.curAtk = value;
		} else if (kind == 2) {
			unit.exp = value;
		} else if (kind == 3) {
			unit.baseDef = value;
		} else {
			unit.baseMagic = value;
		}
	}

	/** Unit a's target is unit b, for checkUnitPair. */
	void linkUnits(byte a, byte b) {
		unit(a).target = unit(b);
	}

	/** Units a and b change places. */
	void swapUnits(byte a, byte b) {
		GameUnit first = unit(a);
		GameUnit second = unit(b);
		int x = first.tileX;
		int y = first.tileY;
		place(first, second.tileX, second.tileY);
		place(second, x, y);
	}

	/** The party owns count of item. */
	void setUnitCount(byte item, short count) {
		itemCounts[item & 0xFF] = count;
	}

	/** Adds money. */
	void addScore(int money) {
		itemCounts[0] += money;
	}

	/** Sets the tile at (column, row): 0 a closed box, 1 an open box, else that tile image. */
	static void setTileValue(byte column, byte row, byte value) {
		TileMap map = current.map;
		map.setTile(column, row, value == 0 ? map.box0Index : value == 1 ? map.box1Index : value);
	}

	/** Plays the effect sheet name of the special effects over the lead hero. */
	void playEffect(String name) {
		SpriteSheet.load("special_effect", null, false);
		effectSprite = SpriteSheet.getSheet(name, false);
		effectSprite.current = 0;
		GameUnit lead = units[0];
		lead.setEffectPos(lead.pixelX - cameraX + TileMap.halfTileWidth, lead.pixelY - cameraY);
		lead.startEffectLoop();
	}

	/** A scripted event starts: the keys move nobody and the units stand. */
	void startEvent() {
		aiPaused = true;
	}

	void endEvent() {
		aiPaused = false;
	}

	/** The units stop wandering. */
	void stopEvent() {
		wanderDisabled = true;
	}

	void finishEvent() {
		wanderDisabled = false;
	}

	/** Ends every hold the rules keep on play: the event, the wandering stop and the timer. */
	void commitState() {
		aiPaused = false;
		wanderDisabled = false;
		timer = 0;
	}

	// ---- The game menu, the party screens and the saves ----

	/** The game menu's entries: their labels in GameStrings.game_menu. */
	private static final int[] GAME_MENU = { 2, 3, 5, 6, 9 };

	/**
	 * The game menu of the map: equipment, skills, the shop, save, and back to the title.
	 */
	private void openGameMenu() {
		String[] labels = new String[GAME_MENU.length];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = GameStrings.game_menu[GAME_MENU[i]];
		}
		Menu menu = new Menu(screenWidth >> 1, labels.length, null, labels, null, GAME_MENU, controller);
		menu.setKind((byte) 0, (byte) 1);
		int choice = Menu.showModal(false, menu, controller);
		Panel screen = null;
		if (choice == 2) {
			screen = new EquipScreen(this, controller, viewWidth, viewHeight);
		} else if (choice == 3) {
			screen = new InventoryPanel(this, controller, viewWidth, viewHeight);
		} else if (choice == 5) {
			openShop();
		} else if (choice == 6) {
			chooseSlot();
		} else if (choice == 9) {
			controller.setWidget((byte) 1);
		}
		if (screen != null) {
			screen.setKind((byte) 0, (byte) 1);
			screen.setListener(this);
			controller.push(screen);
		}
	}

	/**
	 * The player picks one of the three save slots; a used one is overwritten only when confirmed.
	 */
	private void chooseSlot() {
		Menu menu = new Menu(screenWidth, slotLabels.length + 1, GameStrings.game_menu[6], slotLabels, null, null, controller);
		menu.setKind((byte) 0, (byte) 1);
		int slot = Menu.showModal(false, menu, controller);
		if (slot < 0 || settings[slot + 1] != 0 && !SkillData.showDialog(GameStrings.overwrite_prompt, (byte) 0, (byte) 1, controller, false)) {
			return;
		}
		save(slot);
		say(GameStrings.saved_prompt);
	}

	/**
	 * Writes the game to slot (0..2), record slot + 2 of the store: the scene, the party (its
	 * places in it), the bag, the equipment and the rules' state; the slot's flag and label go to
	 * record 1.
	 */
	void save(int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(sceneName);
			out.writeByte(unitCount);
			for (int i = 0; i < unitCount; i++) {
				units[i].save(out);
			}
			for (int i = 0; i < itemCounts.length; i++) {
				out.writeInt(itemCounts[i]);
				out.writeInt(counters[i]);
				out.writeInt(variables[i]);
			}
			out.write(flags);
			for (int i = 0; i < equipment.length; i++) {
				out.writeShort(equipment[i]);
			}
			RecordStoreUtil.openStore(STORE, 1, null);
			RecordStoreUtil.saveRecord(bytes.toByteArray(), slot + 2);
			RecordStoreUtil.closeStore();
		} catch (IOException e) {
			e.printStackTrace();
		}
		settings[slot + 1] = 1;
		slotLabels[slot] = units[0].name + " " + units[0].tier + GameStrings.level_suffix;
		saveSettings();
	}

	/**
	 * Reads the game of slot (0..2) back, as save wrote it, and opens its scene.
	 */
	private void load(int slot) throws IOException {
		RecordStoreUtil.openStore(STORE, 1, null);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStoreUtil.loadRecord(slot + 2)));
		RecordStoreUtil.closeStore();
		String scene = in.readUTF();
		unitCount = in.readByte();
		for (int i = 0; i < unitCount; i++) {
			units[i] = new Hero(in, true);
		}
		for (int i = 0; i < itemCounts.length; i++) {
			itemCounts[i] = in.readInt();
			counters[i] = in.readInt();
			variables[i] = in.readInt();
		}
		in.readFully(flags);
		for (int i = 0; i < equipment.length; i++) {
			equipment[i] = in.readShort();
		}
		loadScene(scene);
	}

	// ---- The battle ----

	/**
	 * Starts a battle on layout id against the hostile units within two tiles of the lead hero:
	 * they line up on the left of the layout, the party on the right.
	 */
	void startBattle(byte id) {
		GameUnit lead = units[0];
		foes = new Vector();
		for (Enumeration e = GameUnit.units.elements(); e.hasMoreElements();) {
			GameUnit unit = (GameUnit) e.nextElement();
			if (unit.flagged && Math.abs(unit.tileX - lead.tileX) <= 2 && Math.abs(unit.tileY - lead.tileY) <= 2) {
				foes.addElement(unit);
			}
		}
		if (foes.isEmpty()) {
			return;
		}
		pool = id;
		poolWon = false;
		mapUnits = GameUnit.units;
		mapTiles = TileMap.tiles;
		mapCameraX = cameraX;
		mapCameraY = cameraY;
		leadX = lead.tileX;
		leadY = lead.tileY;
		mapAiPaused = aiPaused;
		aiPaused = true;
		background = new TileMap(id);
		GameUnit.initGrid(background);
		cameraX = cameraY = 0;
		enemies = new GameUnit[foes.size()];
		for (int i = 0; i < enemies.length; i++) {
			GameUnit foe = (GameUnit) foes.elementAt(i);
			GameUnit enemy = new Minion(foe.unitId, foe.name, foe.type, (byte) 2, (byte) (3 + 2 * i), (byte) 3);
			enemy.curHp = enemy.baseHp = foe.baseHp;
			enemy.baseDef = foe.baseDef;
			enemy.baseMagic = foe.baseMagic;
			enemy.exp = foe.exp;
			enemies[i] = enemy;
			GameUnit.addUnit(enemy);
		}
		for (int i = 0; i < unitCount; i++) {
			GameUnit hero = units[i];
			hero.nextInChain = null;
			hero.tileX = 8;
			hero.tileY = 3 + 2 * i;
			hero.rage = 0;
			hero.resetToIdle();
			hero.setDirection(2);
			hero.updatePixelPos();
			GameUnit.addUnit(hero);
		}
		controller.requestRepaint();
	}

	/**
	 * A tick of the battle: the units animate, a playing skill effect goes on, else the charge runs
	 * and a unit whose charge is full acts: a hero through the action menu, an enemy on its own.
	 */
	private void battleTick() {
		GameUnit.updateUnits();
		if (casting != null) {
			playCast();
			return;
		}
		for (Enumeration e = GameUnit.units.elements(); e.hasMoreElements();) {
			if (((GameUnit) e.nextElement()).state == 50) {
				// a hit plays out before anyone charges or acts
				return;
			}
		}
		if (standing(units, unitCount) == 0) {
			say(GameStrings.battle_over);
			background = null;
			controller.setWidget((byte) 1);
			return;
		}
		if (standing(enemies, enemies.length) == 0) {
			win();
			return;
		}
		GameUnit.regenCharge();
		for (Enumeration e = GameUnit.units.elements(); e.hasMoreElements();) {
			GameUnit unit = (GameUnit) e.nextElement();
			if (unit.state != 20 || unit.curHp <= 0) {
				continue;
			}
			if (unit.team == 0) {
				activeUnit = unit;
				actionMenu = new ActionMenu(this, controller);
				actionMenu.setListener(this);
				controller.push(actionMenu);
			} else {
				enemyAttack(unit);
			}
			return;
		}
	}

	private static int standing(GameUnit[] side, int count) {
		int standing = 0;
		for (int i = 0; i < count; i++) {
			if (side[i].curHp > 0) {
				standing++;
			}
		}
		return standing;
	}

	/** A random standing unit of a side. */
	private static GameUnit anyStanding(GameUnit[] side, int count) {
		int pick = Math.abs(GameUnit.rng.nextInt()) % standing(side, count);
		for (int i = 0; i < count; i++) {
			if (side[i].curHp > 0 && pick-- == 0) {
				return side[i];
			}
		}
		return null;
	}

	private void enemyAttack(GameUnit enemy) {
		GameUnit hero = anyStanding(units, unitCount);
		int damage = Math.max(1, enemy.getDefense() - hero.getLuck());
		hero.curHp = (short) Math.max(0, hero.curHp - damage);
		hero.addFloatTextWithBehavior(damage, null, false);
		enemy.stopCharging();
		enemy.playAttack();
	}

	/**
	 * The action chosen in the action menu (GameStrings.MainMenuStrings 27..31).
	 */
	private void act(byte action) {
		controller.closeDialog();
		actionMenu = null;
		GameUnit hero = activeUnit;
		if (action == 27) {
			attack(hero);
		} else if (action == 28) {
			useItem(hero);
		} else if (action == 29) {
			openShop();
		} else if (action == 30) {
			// resting gathers a quarter of the inner force
			hero.addFloatText(hero.boostAtk(hero.getAttack() >> 2), true);
			hero.stopCharging();
		} else if (Math.abs(GameUnit.rng.nextInt()) % 2 == 0) {
			say(GameStrings.escaped_prompt);
			endBattle();
		} else {
			say(GameStrings.noescaped_prompt);
			hero.stopCharging();
		}
	}

	/**
	 * The hero chooses one of its skills; it pays the inner force and its effect plays.
	 */
	private void attack(GameUnit hero) {
		Vector skills = new Vector();
		for (int i = 0; i < hero.items.length; i++) {
			if (SkillData.byId(hero.items[i]) != null) {
				skills.addElement(SkillData.byId(hero.items[i]));
			}
		}
		String[] titles = new String[skills.size()];
		int[] ids = new int[skills.size()];
		for (int i = 0; i < titles.length; i++) {
			SkillData skill = (SkillData) skills.elementAt(i);
			titles[i] = skill.title + " " + skill.amount;
			ids[i] = skill.skillId;
		}
		int id = choose(GameStrings.MainMenuStrings[27], titles, ids);
		if (id < 0) {
			// back: the action menu opens again
			return;
		}
		SkillData skill = SkillData.byId((short) id);
		if (hero.curAtk < skill.amount) {
			say(hero.name + " " + GameStrings.mp_cost + skill.amount);
			return;
		}
		hero.curAtk -= skill.amount;
		hero.stopCharging();
		hero.playSkill();
		cast(skill, hero);
	}

	/**
	 * Starts the effect of a skill: on the first standing unit it aims at, or the middle of their
	 * side for a group skill. Heals aim at the party, other skills at the enemies.
	 */
	void cast(SkillData skill, GameUnit hero) {
		GameUnit[] side = skill.variant == 1 ? units : enemies;
		int count = skill.variant == 1 ? unitCount : enemies.length;
		GameUnit aim = skill.variant == 1 ? hero : anyStanding(side, count);
		castX = aim.pixelX;
		castY = aim.pixelY;
		if (skill.category != 0) {
			castX = castY = 0;
			for (int i = 0; i < count; i++) {
				castX += side[i].pixelX / count;
				castY += side[i].pixelY / count;
			}
		}
		casting = skill;
		caster = hero;
		skill.loadEffectSprite();
		if (skill.sprite == null) {
			resolveCast();
		} else {
			skill.sprite.current = 0;
		}
	}

	private void playCast() {
		casting.animate();
		if (casting.sprite.current == casting.sprite.frameCount - 1) {
			resolveCast();
		}
	}

	/**
	 * The units the effect covers take the damage or the healing, and its status effect.
	 */
	private void resolveCast() {
		SkillData skill = casting;
		casting = null;
		boolean heal = skill.variant == 1;
		GameUnit[] side = heal ? units : enemies;
		int count = heal ? unitCount : enemies.length;
		for (int i = 0; i < count; i++) {
			GameUnit unit = side[i];
			if (unit.curHp <= 0 || skill.sprite != null && !skill.hits(castX, castY, unit)) {
				continue;
			}
			if (heal) {
				unit.addFloatText(unit.healHp(skill.power), true);
				if (skill.effectId != 0) {
					unit.behavior = skill;
					unit.playEffect((byte) skill.effectId);
				}
			} else {
				int damage = Math.max(1, skill.power + caster.getDefense() - unit.getLuck());
				unit.curHp = (short) Math.max(0, unit.curHp - damage);
				unit.addFloatTextWithBehavior(damage, skill, skill.effectId != 0);
			}
		}
	}

	/**
	 * A list under title to choose from, four rows in view; returns the chosen row's id, -1 on back.
	 */
	private int choose(String title, String[] labels, int[] ids) {
		Menu menu = new Menu(screenWidth - 40, Math.min(labels.length, 4) + 1, title, labels, null, ids, controller);
		menu.setKind((byte) 0, (byte) 1);
		return Menu.showModal(false, menu, controller);
	}

	/**
	 * The hero uses one of the party's healing items.
	 */
	private void useItem(GameUnit hero) {
		Vector owned = new Vector();
		for (int id = 1; id < itemCounts.length; id++) {
			Item item = Item.findItem(id);
			if (item != null && item.slot == 0 && item.extra > 0 && itemCounts[id] > 0) {
				owned.addElement(item);
			}
		}
		if (owned.isEmpty()) {
			say(GameStrings.no_items);
			return;
		}
		String[] names = new String[owned.size()];
		int[] ids = new int[owned.size()];
		for (int i = 0; i < names.length; i++) {
			Item item = (Item) owned.elementAt(i);
			names[i] = item.name + " " + itemCounts[item.id];
			ids[i] = item.id;
		}
		int id = choose(GameStrings.MainMenuStrings[28], names, ids);
		if (id < 0) {
			return;
		}
		itemCounts[id]--;
		hero.addFloatText(hero.healHp(Item.findItem(id).extra), true);
		hero.stopCharging();
	}

	/**
	 * The shop: its wares are every item with a price, the money offer first; the party sells
	 * what it owns.
	 */
	void openShop() {
		Vector wares = new Vector();
		Vector owned = new Vector();
		Item offer = Item.findItem(MONEY_OFFER);
		wares.addElement(offer);
		for (int id = 1; id < itemCounts.length; id++) {
			Item item = Item.findItem(id);
			if (item != null && item != offer && item.price > 0) {
				wares.addElement(item);
				if (itemCounts[id] > 0) {
					owned.addElement(item);
				}
			}
		}
		Item[] buy = new Item[wares.size()];
		wares.copyInto(buy);
		Item[] sell = null;
		if (!owned.isEmpty()) {
			sell = new Item[owned.size()];
			owned.copyInto(sell);
		}
		ShopScreen shop = new ShopScreen(this, controller);
		shop.setItems(buy, sell);
		shop.setListener(this);
		controller.push(shop);
	}

	/**
	 * Every standing hero gains the enemies' experience, and levels up while it has enough.
	 */
	private void win() {
		int gained = 0;
		for (int i = 0; i < enemies.length; i++) {
			gained += enemies[i].exp;
		}
		StringBuffer text = new StringBuffer(GameStrings.battle_won).append('\n')
			.append(GameStrings.exp_gained).append(gained).append(GameStrings.points_unit);
		for (int i = 0; i < unitCount; i++) {
			GameUnit hero = units[i];
			if (hero.curHp <= 0) {
				continue;
			}
			hero.exp += gained;
			while (hero.exp >= hero.getXpNeeded()) {
				hero.exp -= hero.getXpNeeded();
				hero.tier++;
				hero.applyBonus(LEVEL_GAIN);
				text.append('\n').append(hero.name).append(GameStrings.level_up_to).append((int) hero.tier).append(GameStrings.level_suffix);
			}
		}
		poolWon = true;
		SkillData.showDialogTimed(text.toString(), 4, (byte) 0, (byte) -1, (byte) 0, controller, false);
		endBattle();
	}

	/**
	 * Back on the map where the battle began; beaten enemies leave it.
	 */
	private void endBattle() {
		background = null;
		// the battle layout set the shared tile size: the map's comes back from its own measures
		TileMap.tileWidth = map.pixelWidth / map.columns;
		TileMap.tileHeight = map.pixelHeight / map.rows;
		TileMap.halfTileWidth = TileMap.tileWidth >> 1;
		TileMap.halfTileHeight = TileMap.tileHeight >> 1;
		TileMap.tiles = mapTiles;
		GameUnit lead = units[0];
		lead.tileX = leadX;
		lead.tileY = leadY;
		GameUnit.initGrid(map);
		for (Enumeration e = mapUnits.elements(); e.hasMoreElements();) {
			GameUnit unit = (GameUnit) e.nextElement();
			if (!(poolWon && foes.contains(unit))) {
				unit.nextInChain = null;
				GameUnit.addUnit(unit);
			}
		}
		for (int i = 0; i < unitCount; i++) {
			units[i].rage = 0;
			units[i].effectId = 0;
			units[i].resetToIdle();
		}
		lead.updatePixelPos();
		lead.setDirection(lead.direction);
		map.centerOn(mapCameraX, mapCameraY);
		aiPaused = mapAiPaused;
		enemies = null;
		controller.requestRepaint();
	}

	/**
	 * The party's life and inner force, at the foot of the battle.
	 */
	void paintOverlay(Graphics g) {
		int rowHeight = GameCanvas.lineHeight + 4;
		int top = screenHeight - unitCount * rowHeight - (Panel.getBorderHeight() << 1);
		Panel.drawFrame(0, top, screenWidth, screenHeight - top, g);
		for (int i = 0; i < unitCount; i++) {
			GameUnit hero = units[i];
			hero.updateStatsText();
			int y = top + Panel.getBorderHeight() + i * rowHeight;
			g.setColor(0x2f0a02);
			g.drawString(hero.name, 6, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(hero.hpText, 54, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(hero.atkText, 114, y, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xcc2222);
			g.fillRect(54, y + GameCanvas.lineHeight, hero.hpPercent, 2);
			g.setColor(0x2244cc);
			g.fillRect(114, y + GameCanvas.lineHeight, hero.atkPercent, 2);
		}
	}

	private void paintBattle(Graphics g) {
		background.paintBackground(g);
		if (casting != null) {
			casting.sprite.draw(castX + TileMap.halfTileWidth, castY + TileMap.tileHeight, g);
		}
		paintOverlay(g);
	}

	public void onSelect(Panel panel) {
		if (panel == actionMenu) {
			act(actionMenu.selectedAction());
		} else if (panel instanceof ShopScreen) {
			((ShopScreen) panel).select();
		} else if (panel instanceof EquipScreen) {
			((EquipScreen) panel).equipSelected();
		} else if (panel instanceof InventoryPanel) {
			((InventoryPanel) panel).useSelected();
		}
		controller.requestRepaint();
	}

	public void onMenu(Panel panel) {
		onSelect(panel);
	}

	/** Back closes a party screen or the shop; the action menu stays until the hero acts. */
	public void onBack(Panel panel) {
		if (panel != actionMenu) {
			controller.closeDialog();
		}
	}

	public void init(GameCanvas canvas) {
		current = this;
		controller = canvas;
		screenWidth = viewWidth = GameCanvas.screenWidth;
		screenHeight = viewHeight = GameCanvas.screenHeight;
		loadingTipCount = GameStrings.attributes.length;
		primaryTextStyle = GameCanvas.loadImage("/num1.png");
		secondaryTextStyle = GameCanvas.loadImage("/num2.png");
		Item.loadItems();
		SkillData.loadTable();
		GameUnit.setWorld(this);
		if (pendingChoice == -1) {
			newParty();
			loadScene(FIRST_SCENE);
		} else {
			try {
				load(pendingChoice);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void onEnter() {
		controller.switchTo((byte) 2, (byte) 2);
	}

	/**
	 * A tick: the lead hero moves or acts on the key, the units and the every-tick rules run, the
	 * map animates and the scene is drawn.
	 */
	public void onKey(int key) {
		if (background != null) {
			battleTick();
			if (background != null) {
				paintBattle(controller.getGraphics());
			}
			return;
		}
		GameUnit lead = units[0];
		if (lead.state == 10) {
			// the camera follows a step under way
			lead.moveAuto();
		} else if (!aiPaused && (key == 32 || key == 64)) {
			openGameMenu();
			if (controller.getCurrent() != this) {
				// back to the title: this game's units are released
				return;
			}
		} else if (!aiPaused && (key == 1 || key == 2 || key == 4 || key == 8 || key == 16)) {
			if (key == 16) {
				lead.target = null;
			}
			lead.moveByKey(key);
		}
		if (background == null) {
			GameUnit.updateUnits();
			if (timer > 0) {
				timer--;
			} else {
				Rule.runGroup((byte) 0);
			}
			map.updateAnimation();
			if (effectSprite != null) {
				units[0].tickEffect(effectSprite);
			}
		}
		onPaint(controller.getGraphics());
	}

	public void onExit() {
		Rule.reset();
		GameUnit.releaseGameUnits();
		map.release();
	}

	public boolean onPointer(int x, int y) {
		return false;
	}

	public void onPaint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (background != null) {
			paintBattle(g);
		} else {
			map.paintTiles(g);
		}
	}

	public void onHide() {
		SoundPlayer.pause();
	}

	public void onShow() {
		if (isSoundOn()) {
			SoundPlayer.resume();
		}
	}
}
