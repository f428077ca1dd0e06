package common;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One sound player. start readies the MIDI file of the given name from the class path root, and
 * play starts it. Any failure, a missing file or a device with no sound, is ignored and leaves the
 * player silent.
 */
public final class GameLogic
{
	private Player	player;
	
	/** loopCount and intervalMs are kept for the callers; looping is chosen by play. */
	public final void start( int loopCount, int intervalMs, String fileName )
	{
		try
		{
			final InputStream in = getClass().getResourceAsStream( "/" + fileName + ".mid" );
			
			player = Manager.createPlayer( in, "audio/midi" );
			player.realize();
			player.prefetch();
		}
		catch ( Exception e )
		{
			player = null;
		}
	}
	
	/** a and b are kept for the callers; loop repeats the sound until stop. */
	public final void play( int a, int b, boolean loop )
	{
		try
		{
			player.setLoopCount( loop ? -1 : 1 );
			player.start();
		}
		catch ( Exception e )
		{}
	}
	
	public final void stop()
	{
		try
		{
			player.stop();
		}
		catch ( Exception e )
		{}
	}
	
	public final void release()
	{
		try
		{
			player.close();
		}
		catch ( Exception e )
		{}
		
		player = null;
	}
}
