/*
 * Starts the real MIDlet and drives the title screen: the splash, the curtain and prompt, the
 * carousel and each of its entries, with TitleScreen's static selectedIndex set directly to pick
 * an entry. Options are saved to the record store and read back by a later start; the canvas of
 * each test is stopped afterwards.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

import app.sprite.GameCanvas;
import app.sprite.Panel;
import app.sprite.ui.Menu;
import app.sprite.widget.MessageBox;

/**
 * The start and the title screen, played through the MIDlet.
 */
@RunWith(EmulatorRunner.class)
public class TitleTest {
	/** Carousel entries: the title shows the label of action menuActions[i + 1] at i. */
	private static final int CREDITS = 4, QUIT = 5;
	private GameCanvas canvas;

	@After
	public void stopGame() {
		Play.stop(canvas);
	}

	private GameMIDlet start() {
		GameMIDlet midlet = Play.start();
		canvas = Play.canvas(midlet);
		return midlet;
	}

	private Panel dialog() {
		return (Panel) Play.get(canvas, "panels");
	}

	@Test
	public void splashStagesThenCurtainPromptAndCarousel() throws Exception {
		SplashCanvas.stage = 0;
		final GameMIDlet midlet = Play.midlet();
		// startApp does not return until the splash is over, so it runs on another thread while
		// the test looks at the splash.
		Thread starting = new Thread() {
			public void run() {
				midlet.startApp();
			}
		};
		starting.start();
		// After 800 ms the splash is still at stage 0 and on the display; after startApp returns
		// the stage is 1.
		Play.pause(800);
		assertEquals(0, SplashCanvas.stage);
		assertTrue(Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas);
		starting.join();
		assertEquals(1, SplashCanvas.stage);
		canvas = Play.canvas(midlet);
		TitleScreen title = (TitleScreen) canvas.getCurrent();
		// No key leaves the curtain; once it is open, any key leaves the prompt.
		Play.press(canvas, 16);
		// State 0 is the curtain; toCarousel waits for state 1, the prompt, and presses fire to
		// reach 2.
		assertEquals(0, ((Byte) Play.get(title, "state")).byteValue());
		Play.toCarousel(canvas);
		assertEquals(2, ((Byte) Play.get(title, "state")).byteValue());
	}

	@Test
	public void carouselWrapsAtBothEnds() {
		start();
		Play.toCarousel(canvas);
		Play.set(TitleScreen.class, "selectedIndex", new Integer(0));
		// Left from entry 0 wraps to 5, and right from 5 wraps back to 0.
		Play.press(canvas, 4);
		assertEquals(5, ((Integer) Play.get(TitleScreen.class, "selectedIndex")).intValue());
		Play.press(canvas, 8);
		assertEquals(0, ((Integer) Play.get(TitleScreen.class, "selectedIndex")).intValue());
		Play.press(canvas, 8);
		assertEquals(1, ((Integer) Play.get(TitleScreen.class, "selectedIndex")).intValue());
	}

	@Test
	public void optionsToggleSoundCycleSpeedAndSurviveARestart() {
		// Sound on and speed 0 are saved first, so the options below start from known values.
		Game.settings[0] = 1;
		Game.settings[4] = 0;
		Game.saveSettings();
		start();
		Play.toCarousel(canvas);
		Play.choose(canvas, 2);
		Menu options = (Menu) dialog();
		// The test keeps the labels array from before the presses, so the menu must change that
		// same array in place.
		String[] labels = (String[]) Play.get(options, "labels");
		Play.press(canvas, 16);
		assertFalse(Game.isSoundOn());
		assertEquals(GameStrings.sound_false, labels[0]);
		// Fire on row 1 steps the speed slow, mid, fast and back to slow (0); the left soft key
		// then steps it to mid (1).
		Play.press(canvas, 2);
		Play.press(canvas, 16);
		assertEquals(GameStrings.game_speed_mid, labels[1]);
		Play.press(canvas, 16);
		assertEquals(GameStrings.game_speed_fast, labels[1]);
		Play.press(canvas, 16);
		assertEquals(0, Game.getSpeed());
		assertEquals(GameStrings.game_speed_slow, labels[1]);
		Play.press(canvas, 32);
		assertEquals(1, Game.getSpeed());
		assertEquals(GameStrings.game_speed_mid, labels[1]);
		Play.press(canvas, 64);
		assertNull(dialog());

		// A restart reads the choice back from record 1 of the store.
		Play.stop(canvas);
		// The values in memory are put back to the old ones, so sound off and speed 1 after start
		// can only come from the store.
		Game.settings[0] = 1;
		Game.settings[4] = 0;
		start();
		assertFalse(Game.isSoundOn());
		assertEquals(1, Game.getSpeed());
	}

	@Test
	public void titleMusicFollowsTheSoundOptionAndPauseResumeReachTheWidget() {
		Game.settings[0] = 1;
		Game.saveSettings();
		GameMIDlet midlet = start();
		TitleScreen title = Play.toCarousel(canvas);
		// Where the machine has no MIDI device, SoundPlayer logs the failure and the title goes on.
		assertEquals("/music/0.mid", Play.get(Game.class, "musicPath"));
		// The music file is on the class path, even where no MIDI device can play it.
		assertNotNull("".getClass().getResourceAsStream("/music/0.mid"));
		midlet.pauseApp();
		assertTrue(((Boolean) Play.get(title, "paused")).booleanValue());
		midlet.startApp();
		assertFalse(((Boolean) Play.get(title, "paused")).booleanValue());
		// Turning sound off leaves SoundPlayer with no player.
		Game.setSound((byte) 0, false);
		assertNull(Play.get(SoundPlayer.class, "player"));
	}

	@Test
	public void helpScrollsAndClosesWithASoftKey() {
		start();
		Play.toCarousel(canvas);
		// Entry 3 is the help; each down adds 1 to its scroll and each up takes 1 away.
		Play.choose(canvas, 3);
		MessageBox help = (MessageBox) dialog();
		Play.press(canvas, 2);
		Play.press(canvas, 2);
		assertEquals(2, ((Integer) Play.get(help, "scroll")).intValue());
		Play.press(canvas, 1);
		assertEquals(1, ((Integer) Play.get(help, "scroll")).intValue());
		// The help offers no left soft key: fire leaves it open.
		Play.press(canvas, 16);
		assertSame(help, dialog());
		Play.press(canvas, 64);
		assertNull(dialog());
		assertTrue(canvas.getCurrent() instanceof TitleScreen);
	}

	@Test
	public void quitAsksFirstNoStaysYesEnds() {
		GameMIDlet midlet = start();
		Play.toCarousel(canvas);
		Play.choose(canvas, QUIT);
		assertTrue(dialog() instanceof MessageBox);
		// The right soft key answers no: the dialog closes and the MIDlet stays current.
		Play.press(canvas, 64);
		assertNull(dialog());
		assertSame(midlet, MIDletBridge.getCurrentMIDlet());
		Play.choose(canvas, QUIT);
		// The left soft key answers yes and stops the canvas loop.
		Play.press(canvas, 32);
		assertFalse(((Boolean) Play.get(canvas, "running")).booleanValue());
	}

	@Test
	public void creditsRollUntilAKeyThenTheTitleReturns() {
		start();
		TitleScreen title = Play.toCarousel(canvas);
		Play.choose(canvas, CREDITS);
		int tick = ((Integer) Play.get(title, "frameTick")).intValue();
		Play.pause(300);
		// The title's frameTick stays still for 300 ms while the credits roll, and moves again
		// after fire.
		assertEquals("the title waits while the credits roll", tick, ((Integer) Play.get(title, "frameTick")).intValue());
		Play.press(canvas, 16);
		Play.pause(300);
		assertNotEquals(tick, ((Integer) Play.get(title, "frameTick")).intValue());
		assertSame(title, canvas.getCurrent());
	}

	@Test
	public void newStoryAndOldMemoriesWithoutASaveOpenTheGame() {
		Game.settings[1] = Game.settings[2] = Game.settings[3] = 0;
		Game.saveSettings();
		for (int entry = 0; entry < 2; entry++) {
			start();
			Play.toCarousel(canvas);
			// Both entries, new story and old memories with no save, must open a game and set
			// pendingChoice from 5 back to -1.
			Game.pendingChoice = 5;
			Play.choose(canvas, entry);
			assertNotNull(Play.awaitGame(canvas));
			assertEquals(-1, Game.pendingChoice);
			Play.stop(canvas);
		}
	}
}
