package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.sprite.GameCanvas;
import app.sprite.SpriteSheet;
import app.sprite.Widget;
import app.storage.RecordStoreUtil;

/**
 * The game world widget, and the settings and save slots kept in record 1 of the store.
 */
public final class Game implements Widget {
	/** The record store of the settings and the saved games. */
	static final String STORE = "z3f006";
	/** [0] bit 0 sound, [1..3] save-slot flags, [4] move speed 0..2. */
	static byte[] settings = { 1, 0, 0, 0, 1 };
	/** The labels of the three save slots. */
	static String[] itemNames = { GameStrings.empty_slot, GameStrings.empty_slot, GameStrings.empty_slot };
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
			for (int i = 0; i < itemNames.length; i++) {
				itemNames[i] = in.readUTF();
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
			for (int i = 0; i < itemNames.length; i++) {
				out.writeUTF(itemNames[i]);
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

	// ---- The world, the battle and the party screens: the next issues write these. ----
	int viewWidth, viewHeight, cameraX, cameraY;
	GameUnit[] units;
	int unitCount;
	GameUnit activeUnit;
	/** Six equipped item ids a unit, at unitId * 6 + slot. */
	short[] equipment;
	/** Owned count by item id; [0] is the money. */
	int[] itemCounts;
	/** [200] is the upgrade stones. */
	int[] counters;
	byte[] flags;
	TileMap background;
	boolean aiPaused, wanderDisabled, heroStepped, hideFloatTexts;
	Image primaryTextStyle, secondaryTextStyle, failImage;
	SpriteSheet effectSprite;
	int loadingTipCount, loadingStep;
	long loadingTime;
	Object loadingResource;

	private static RuntimeException unwritten() {
		return new IllegalStateException("not written yet");
	}

	void addCounter(int a0) { throw unwritten(); }
	static void addGlobalState(byte a0, byte a1) { throw unwritten(); }
	void addItemCount(int a0, int a1) { throw unwritten(); }
	void addScore(int a0) { throw unwritten(); }
	void addUnit(byte a0, boolean a1, byte a2, byte a3, byte a4) { throw unwritten(); }
	boolean checkAmount(short a0, byte a1) { throw unwritten(); }
	boolean checkArea(byte a0, byte a1, byte a2, short a3, short a4) { throw unwritten(); }
	boolean checkCount(byte a0, short a1) { throw unwritten(); }
	boolean checkFlag(byte a0) { throw unwritten(); }
	static boolean checkGlobalCount(byte a0, short a1) { throw unwritten(); }
	static boolean checkGlobalState(byte a0, byte a1) { throw unwritten(); }
	static boolean checkGlobalValue(byte a0, byte a1) { throw unwritten(); }
	boolean checkIndex(int a0) { throw unwritten(); }
	boolean checkLimit(short a0, byte a1) { throw unwritten(); }
	boolean checkPool() { throw unwritten(); }
	boolean checkState(byte a0, byte a1) { throw unwritten(); }
	boolean checkSwitch(byte a0) { throw unwritten(); }
	boolean checkSwitchPair(byte a0, byte a1) { throw unwritten(); }
	boolean checkText(String a0) { throw unwritten(); }
	boolean checkUnit(byte a0) { throw unwritten(); }
	boolean checkUnitAlive(byte a0) { throw unwritten(); }
	boolean checkUnitPair(byte a0, byte a1) { throw unwritten(); }
	boolean checkUnitState(byte a0, byte a1) { throw unwritten(); }
	boolean checkUnitValue(byte a0, byte a1) { throw unwritten(); }
	boolean checkValue(byte a0, byte a1) { throw unwritten(); }
	static boolean checkVariableEqual(int a0, int a1) { throw unwritten(); }
	static boolean checkVariableGreater(int a0, int a1) { throw unwritten(); }
	static boolean checkVariableLess(int a0, int a1) { throw unwritten(); }
	static boolean checkVariableNotEqual(int a0, int a1) { throw unwritten(); }
	void clearEffects() { throw unwritten(); }
	static void clearGlobalState(byte a0) { throw unwritten(); }
	static void clearGlobalValue(byte a0) { throw unwritten(); }
	void commitState() { throw unwritten(); }
	int drawFloatText(String a0, Image a1, int a2, int a3, int a4, int a5, int a6) { throw unwritten(); }
	int drawNumber(String a0, Image a1, int a2, int a3, int a4, int a5, int a6) { throw unwritten(); }
	void endEvent() { throw unwritten(); }
	void equip(int a0, int a1) { throw unwritten(); }
	void finishEvent() { throw unwritten(); }
	Item getEquipped(int a0, int a1) { throw unwritten(); }
	void linkUnits(byte a0, byte a1) { throw unwritten(); }
	Vector listItems(GameUnit a0, byte a1) { throw unwritten(); }
	void loadScene(String a0) { throw unwritten(); }
	void moveCamera(byte a0, byte a1) { throw unwritten(); }
	void moveUnit(byte a0, byte a1, byte a2, byte a3) { throw unwritten(); }
	void moveUnitTo(byte a0, byte a1, byte a2, byte a3, byte a4) { throw unwritten(); }
	void paintOverlay(Graphics a0) { throw unwritten(); }
	void playEffect(String a0) { throw unwritten(); }
	void refreshView() { throw unwritten(); }
	void removeUnit(byte a0) { throw unwritten(); }
	void resetView() { throw unwritten(); }
	void restoreEffects() { throw unwritten(); }
	void runEvent(String a0) { throw unwritten(); }
	void selectPool(byte a0) { throw unwritten(); }
	void setCounter(int a0) { throw unwritten(); }
	void setDelay(long a0) { throw unwritten(); }
	void setEnabled(boolean a0) { throw unwritten(); }
	static void setGlobalState(byte a0, byte a1) { throw unwritten(); }
	static void setGlobalValue(byte a0, byte a1) { throw unwritten(); }
	static void setName(byte a0, String a1) { throw unwritten(); }
	void setTarget(short a0) { throw unwritten(); }
	void setTargetMode(short a0, byte a1) { throw unwritten(); }
	void setTargetPosition(short a0, byte a1, byte a2) { throw unwritten(); }
	static void setTileValue(byte a0, byte a1, byte a2) { throw unwritten(); }
	void setTimer(short a0) { throw unwritten(); }
	void setUnitCount(byte a0, short a1) { throw unwritten(); }
	void setUnitFacing(byte a0, byte a1) { throw unwritten(); }
	void setUnitMode(GameUnit a0, byte a1) { throw unwritten(); }
	void setUnitPosition(byte a0, byte a1, byte a2) { throw unwritten(); }
	void setUnitState(byte a0, byte a1) { throw unwritten(); }
	void setUnitText(byte a0, String a1, byte a2, byte a3) { throw unwritten(); }
	void setUnitTexts(byte a0, byte a1, String a2, String a3) { throw unwritten(); }
	void setUnitValue(byte a0, short a1, byte a2) { throw unwritten(); }
	static void showDialog(String a0, short a1, byte a2, byte a3, byte a4, byte a5, byte a6) { throw unwritten(); }
	void showLoading(int a0, int a1, int a2) { throw unwritten(); }
	void showMessage(String a0, byte a1, short a2, byte a3, byte a4, byte a5, boolean a6, byte a7) { throw unwritten(); }
	void startEvent() { throw unwritten(); }
	void stopEvent() { throw unwritten(); }
	void swapUnits(byte a0, byte a1) { throw unwritten(); }
	void unequip(int a0, byte a1) { throw unwritten(); }
	void updateUnit(byte a0, boolean a1, byte a2, byte a3, byte a4) { throw unwritten(); }

	public void handleEvent(GameCanvas canvas) {
		controller = canvas;
		screenWidth = GameCanvas.screenWidth;
		screenHeight = GameCanvas.screenHeight;
	}

	public void onEnter() {
		controller.switchTo((byte) -1, (byte) -1);
	}

	public void onKey(int keycode) {
		onPaint(controller.getGraphics());
	}

	public void onExit() {
	}

	public boolean onPointer(int x, int y) {
		return false;
	}

	public void onPaint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public void update() {
	}

	public void onDestroy() {
	}
}
