/*
 * The tests drive the running game with key presses and wait for controller state numbers. They
 * check that the sound and language settings are stored and read back, that the help and credits
 * screens scroll and can be paused, the pause-menu commands, and the text wrapping done by
 * drawWrapped. The methods run in name order because each begins on the screen where the one
 * before it stopped: b_help, for example, leaves the credits with the right soft key.
 */
package common;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.Board;
import main.GameController;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MenuTest extends PhoneTest
{
	/**
	 * getDeclaredField with setAccessible can read the controller's scrollOffset even when it is
	 * not public.
	 */
	private static int scrollOffset() throws Exception
	{
		final Field field = GameController.class.getDeclaredField( "scrollOffset" );
		
		field.setAccessible( true );
		return field.getInt( game() );
	}
	
	/** Job 8: the sound toggle and the language are stored and read again; About scrolls. */
	@Test
	public void a_settings() throws Exception
	{
		// Sound starts on, so the first fire on the settings screen turns it off.
		reachMainMenu( true );
		choose( 4 );
		waitFor( 3 );
		
		press( FIRE );
		assertFalse( GameUtils.soundOn );
		// Byte 0 of the settings record holds the sound flag and byte 1 the language, as the two
		// checks show.
		assertEquals( 0, stored( "apd_cfg" )[ 0 ] );
		press( FIRE );
		assertTrue( "the toggle now offers the other setting", GameUtils.soundOn );
		
		choose( 1 );
		waitFor( 13 );
		choose( 2 );
		waitFor( 3 );
		assertEquals( 2, GameUtils.language );
		assertEquals( 2, stored( "apd_cfg" )[ 1 ] );
		assertEquals( Texts.translations[ 2 ][ 30 ], game().screen.title );
		
		// Locks the controller, as the frame loop does, so loadSettings does not run in the middle
		// of a frame. Setting both values to something else first shows that the load really
		// restores them.
		synchronized ( game() )
		{
			GameUtils.language = 0;
			GameUtils.soundOn = false;
			game().loadSettings();
		}
		
		assertEquals( 2, GameUtils.language );
		assertTrue( GameUtils.soundOn );
		
		choose( 2 );
		waitFor( 4 );
		// Gives the frame loop time to move the credits.
		Thread.sleep( 500 );
		assertTrue( "the credits scroll", scrollOffset() > 0 );
		press( RIGHT_SOFT );
		waitFor( 3 );
	}
	
	/** Job 9: help scrolls, fire pauses and resumes it, the right soft key skips to the menu. */
	@Test
	public void b_help() throws Exception
	{
		press( RIGHT_SOFT );
		waitFor( 27 );
		choose( 5 );
		waitFor( 64 );
		Thread.sleep( 300 );
		
		final int scrolled = scrollOffset();
		
		assertTrue( scrolled > 0 );
		press( FIRE );
		
		// Taken just after the fire press; equal values 300 ms later show that the scrolling has
		// stopped.
		final int paused = scrollOffset();
		
		Thread.sleep( 300 );
		assertEquals( paused, scrollOffset() );
		press( FIRE );
		Thread.sleep( 300 );
		assertTrue( scrollOffset() > paused );
		
		press( RIGHT_SOFT );
		waitFor( 27 );
	}
	
	/** Job 5: the pause menu continues, restarts, shows the controls and exits after asking. */
	@Test
	public void c_pauseMenu() throws Exception
	{
		play( 0 );
		
		final Board board = game().session.board;
		
		press( RIGHT_SOFT );
		waitFor( 9 );
		assertEquals( GameUtils.getText( 34 ), game().screen.title );
		press( FIRE );
		waitFor( 10 );
		assertSame( "continue keeps the board", board, game().session.board );
		
		press( RIGHT_SOFT );
		waitFor( 9 );
		choose( 1 );
		waitFor( 10 );
		settle();
		assertNotSame( "restart lays a new board", board, game().session.board );
		
		press( RIGHT_SOFT );
		waitFor( 9 );
		choose( 4 );
		waitFor( 60 );
		press( RIGHT_SOFT );
		waitFor( 9 );
		
		choose( 2 );
		assertEquals( GameUtils.getText( 46 ), game().screen.title );
		press( FIRE );
		waitFor( 21 );
		press( FIRE );
		waitFor( 27 );
	}
	
	/** Job 9: a text is wrapped anew for itself, even at the length of the text before it. */
	@Test
	public void d_wrappedTextFollowsItsText() throws Exception
	{
		// A 176 by 208 off-screen image is used as the drawing target.
		final Graphics g = Image.createImage( 176, 208 ).getGraphics();
		
		synchronized ( game() )
		{
			// The first call wraps a three-line text. The second call's true result shows its own
			// one-line text was wrapped at offset 130, not the three lines kept from before.
			GameUtils.drawWrapped( g, "three\nshort\nlines", 0, 0, 176, 100, 0, 0 );
			assertTrue( "its one line has scrolled past",
				GameUtils.drawWrapped( g, "one line of text.", 0, 0, 176, 100, 130, 0 ) );
		}
	}
}
