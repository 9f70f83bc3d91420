/*
 * Starts the game: on the first startApp it shows the splash screen in two timed phases, frees the
 * splash resources, restores saved state from record 1 of a record store, then creates the
 * GameCanvas with this object as its widget factory and shows screen 1. Later startApp calls only
 * resume the canvas, and pauseApp hides it. showScreen switches the canvas widget and makes the
 * canvas current, and create maps screen ids to new widgets.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.sprite.GameCanvas;
import app.sprite.ResourceCache;
import app.sprite.Widget;
import app.sprite.WidgetFactory;
import app.storage.RecordStoreUtil;

/**
 * GameMIDlet shows the splash screen, loads the saved settings and opens the
 * title screen.
 */
public class GameMIDlet extends MIDlet implements WidgetFactory
{
	private GameCanvas game;
	private Display display;
	

	protected void startApp()
	{
		try
		{

			// A null canvas means this is the first start; otherwise the canvas is only resumed.
			if (game == null)
			{
				display = Display.getDisplay(this);

				SplashCanvas splash = new SplashCanvas();
				display.setCurrent(splash);
				
				// Blocks for the given milliseconds, repainting the splash every 100 ms; two calls
				// give about 3 s in total.
				run(1500, splash);	
				//start initing levels
				SplashCanvas.stage = 1;
				
				run(1500, splash);
				
				//release resource
				ResourceCache.clear();
				splash.logoImage = null;
				splash.titleImage = null;
				System.gc();
				try
				{
					Thread.sleep(200);
				}
				catch (Exception err)
				{
				}
				System.gc();

				// The store is opened just long enough to read record 1 for Game.restore, and
				// closed before the canvas is built.
				RecordStoreUtil.openStore("z3f006", 1, null);
				Game.restore(RecordStoreUtil.loadRecord(1));
				RecordStoreUtil.closeStore();
				game = new GameCanvas(this);
				game.setFactory(this);
				showScreen((byte) 1);
			}
			else
			{
				game.showNotify();
			}
		}//try
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}

	protected void pauseApp()
	{
		// game stays null when the start failed
		if (game != null)
		{
			game.hideNotify();
		}
	}

	protected void destroyApp(boolean unconditional)
	{

	}

	public final void showScreen(byte screen)
	{
		game.setWidget(screen);
		if (display.getCurrent() != game)
		{
			display.setCurrent(game);
		}
	}

	private void run(int time, SplashCanvas splash)
	{
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start < time)
		{
			try
			{
				splash.repaint();
				Thread.sleep(100);
			}
			catch (Exception err)
			{
				err.printStackTrace();
			}
		}//while 
	}

	/**
	 * @inheritDoc
	 */
	public final Widget create(byte viewType)
	{
		// Id 1 gives the title screen and 4 the game; any other id gives null.
		switch (viewType)
		{
			case 1:
				return new TitleScreen();
			case 4:
				return new Game();
		}
		return null;
	}


}
