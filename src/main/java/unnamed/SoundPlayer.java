package unnamed;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The SoundPlayer class handles MIDI sounds using the MMAPI. 
 */
public final class SoundPlayer implements PlayerListener
{
	/** MIDI player */
	private static Player player = null;

	/** Volume control instance */
	private static VolumeControl volume;

	/** Instance of PlayerListener */
	private static PlayerListener listener;

	/**
	 * @inheritDoc
	 */
	public final void playerUpdate(Player player, String event, Object eventData)
	{
	}

	/**
	 * Plays background music.
	 * @param srouce Resource path of the MIDI file
	 * @param loopCount Loop count of the player
	 */
	public static void play(String srouce, int loopCount)
	{
		// Only one player exists at a time, so the previous one is faded and closed first.
		if (player != null)
		{
			stopAndClose();
		}
		try
		{
			Thread.sleep(50);
			// The resource is resolved through the String class, so the path must be absolute,
			// such as "/x.mid".
			InputStream s = "".getClass().getResourceAsStream(srouce);
			player = Manager.createPlayer(s, "audio/midi");

			if (listener == null)
			{
				listener = new SoundPlayer();
			}
			player.addPlayerListener(listener);
			player.setLoopCount(loopCount);
			player.start();
			// get the volume control for the player
			volume = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
		}
		catch (Exception err)
		{
			System.out.println("sound id:" + srouce);
			err.printStackTrace();
		}
	}

	/**
	 * Fades out, stops and closes music.
	 */
	public static void stopAndClose()
	{
		try
		{
			if (player != null)
			{
				// Volume levels run from 0 to 100, so a step of 100 reaches 0 in one pass: 80
				// becomes 0 after a single 5 ms sleep.
				// a device without volume control has no fade
				int vol = volume == null ? 0 : volume.getLevel();
				while (vol > 0)
				{
					vol -= 100;
					if (vol < 0) vol = 0;
					volume.setLevel(vol);
					try
					{
						Thread.sleep(5);
					}
					catch (Exception err)
					{
						err.printStackTrace();
					}
				}

				// The listener is removed before close, so no events arrive for a closed player.
				player.removePlayerListener(listener);
				player.close();
				player = null;
			}
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}

	/**
	 * Pauses the music.
	 */
	public static void pause()
	{
		try
		{
			if (player != null)
			{
				// stop keeps the player and its position, so resume continues from there.
				player.stop();
			}
		}
		catch (Exception err)
		{
		}
	}

	/**
	 * Resumes the music.
	 */
	public static void resume()
	{
		try
		{
			if (player != null)
			{
				player.start();
			}
		}
		catch (Exception err)
		{}
	}



}
