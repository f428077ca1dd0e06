package common;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import main.SoundManager;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class StartTest extends PhoneTest
{
	/** Job 1: logo for 2.5 s, the wait, the sound prompt of a first run, title, main menu. */
	@Test
	public void a_startShowsLogoSoundPromptTitleAndMainMenu() throws Exception
	{
		final long start = System.currentTimeMillis();
		
		assertEquals( -1, game().state );
		waitFor( 133 );
		assertTrue( "the logo shows for its 2.5 s", System.currentTimeMillis() - start > 1500 );
		
		skipWait();
		waitFor( 131 );
		assertEquals( GameUtils.getText( 38 ), game().screen.title );
		
		press( FIRE );
		waitFor( 26 );
		assertTrue( GameUtils.soundOn );
		assertEquals( 1, stored( "apd_cfg" )[ 0 ] );
		
		skipWait();
		waitFor( 27 );
		
		// Down selects the next item, Infinite mode, and fire runs it.
		play( 1 );
		assertEquals( 1, GameUtils.gameMode );
	}
	
	/** Job 11: hiding the canvas over a menu stops the sound and shows the pause text. */
	@Test
	public void b_hiddenCanvasShowsContinueUntilAKey() throws Exception
	{
		press( RIGHT_SOFT );
		waitFor( 9 );
		press( DOWN, 2 );
		press( FIRE );
		press( FIRE );
		waitFor( 21 );
		press( FIRE );
		waitFor( 27 );
		Thread.sleep( 300 );
		
		final Display display = Display.getDisplay( midlet );
		
		display.setCurrent( new Canvas()
		{
			protected void paint( Graphics g )
			{}
		} );
		Thread.sleep( 300 );
		assertTrue( game().showingOverlay );
		assertEquals( -1, SoundManager.current );
		
		display.setCurrent( midlet.canvas );
		Thread.sleep( 300 );
		press( DOWN );
		assertFalse( game().showingOverlay );
		assertEquals( "the key only dismisses the text", 0, game().screen.selectedIndex );
	}
	
	/** Job 10: exit asks first; No returns to the menu and Yes ends the MIDlet. */
	@Test
	public void c_exitAsksThenQuits() throws Exception
	{
		press( RIGHT_SOFT );
		waitFor( 25 );
		assertEquals( GameUtils.getText( 46 ), game().screen.title );
		choose( 1 );
		waitFor( 27 );
		assertTrue( midlet.canvas.running );
		
		press( RIGHT_SOFT );
		waitFor( 25 );
		press( FIRE );
		
		for ( int i = 0; i < 100 && midlet.canvas.running; ++i )
			Thread.sleep( 50 );
		
		assertFalse( midlet.canvas.running );
	}
}
