package common;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import main.SoundManager;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class SoundTest extends PhoneTest
{
	/** The Player behind SoundManager's one GameLogic, or null when none was made. */
	private static Player player() throws Exception
	{
		final Field players = SoundManager.class.getDeclaredField( "players" );
		final Field player = GameLogic.class.getDeclaredField( "player" );
		
		players.setAccessible( true );
		player.setAccessible( true );
		
		final Object logic = ( (Object[]) players.get( null ) )[ 0 ];
		
		return logic == null ? null : (Player) player.get( logic );
	}
	
	/** Plays Normal mode until it is over, so that state 34 plays its sound, lose_game. */
	private static void loseGame() throws Exception
	{
		endNormalGame( ".1.......", "01......." );
		Thread.sleep( 200 );
	}
	
	/** Job 12: with sound on, the state's sound is loaded and started. */
	@Test
	public void a_soundOnPlaysTheStatesSound() throws Exception
	{
		reachMainMenu( true );
		loseGame();
		assertNotNull( getClass().getResourceAsStream( "/lose_game.mid" ) );
		assertEquals( 3, SoundManager.current );
		assertEquals( Player.STARTED, player().getState() );
		
		skipWait();
		waitFor( 33 );
		skipWait();
		waitFor( 101 );
		choose( 1 );
		waitFor( 21 );
		press( FIRE );
		waitFor( 27 );
	}
	
	/** Job 12: with sound off nothing is loaded or played. */
	@Test
	public void b_soundOffPlaysNothing() throws Exception
	{
		choose( 4 );
		waitFor( 3 );
		press( FIRE );
		assertFalse( GameUtils.soundOn );
		press( RIGHT_SOFT );
		waitFor( 27 );
		
		final Player before = player();
		
		loseGame();
		assertSame( "no sound was loaded", before, player() );
		assertTrue( "none plays", player().getState() != Player.STARTED );
	}
}
