package common;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import main.Board;
import main.GameController;

import org.junit.runner.RunWith;

/**
 * The running game for the tests: keys are pressed through its canvas, as the phone's keypad
 * presses them, with the codes of GameController.keyPressed (1 up, 6 down, 2 left, 5 right, 8
 * fire, -11 and -12 the soft keys).
 */
@RunWith( MidletRunner.class )
public abstract class PhoneTest
{
	public static final int		UP			= 1;
	
	public static final int		DOWN		= 6;
	
	public static final int		LEFT		= 2;
	
	public static final int		RIGHT		= 5;
	
	public static final int		FIRE		= 8;
	
	public static final int		LEFT_SOFT	= -11;
	
	public static final int		RIGHT_SOFT	= -12;
	
	/** Set by MidletRunner. */
	public static MainMIDlet	midlet;
	
	protected static GameController game()
	{
		return midlet.controller;
	}
	
	/** Presses and releases a key, then gives the game a frame to show it. */
	protected static void press( int key ) throws InterruptedException
	{
		final int code = key == LEFT_SOFT ? -6 : key == RIGHT_SOFT ? -7 : midlet.canvas.getKeyCode( key );
		
		midlet.canvas.keyPressed( code );
		midlet.canvas.keyReleased( code );
		Thread.sleep( 50 );
	}
	
	protected static void press( int key, int times ) throws InterruptedException
	{
		for ( int i = 0; i < times; ++i )
			press( key );
	}
	
	/** Waits, at most 10 s, until the game is in the state. */
	protected static void waitFor( int state ) throws InterruptedException
	{
		for ( int i = 0; i < 400 && game().state != state; ++i )
			Thread.sleep( 25 );
		
		assertEquals( state, game().state );
	}
	
	/** Ends the wait of a timed screen: it moves on at its next paint. */
	protected static void skipWait() throws InterruptedException
	{
		synchronized ( game() )
		{
			game().stateStartTime = 0;
		}
		
		Thread.sleep( 150 );
	}
	
	/** From the start of a first run, through the sound prompt, to the main menu. */
	protected static void reachMainMenu( boolean sound ) throws InterruptedException
	{
		skipWait();
		waitFor( 133 );
		skipWait();
		waitFor( 131 );
		
		if ( !sound )
			press( DOWN );
		
		press( FIRE );
		waitFor( 26 );
		skipWait();
		waitFor( 27 );
	}
	
	/** Runs the menu item that is the given number of rows below the selected one. */
	protected static void choose( int downs ) throws InterruptedException
	{
		press( DOWN, downs );
		press( FIRE );
	}
	
	/** From the main menu into play in a mode: 0 Normal, 1 Infinite, 2 Challenge. */
	protected static void play( int mode ) throws InterruptedException
	{
		choose( mode );
		waitFor( 10 );
		settle();
	}
	
	/**
	 * Waits until play has handled the queued keys and no cell is clearing or moving. Infinite mode
	 * refills one piece at a time, so there only the keys are waited for.
	 */
	protected static void settle() throws InterruptedException
	{
		for ( int quiet = 0, i = 0; quiet < 4 && i < 300; ++i )
		{
			Thread.sleep( 25 );
			
			synchronized ( game() )
			{
				final boolean idle = game().state != 10
						|| !game().inputLocked && game().session.eventRead == game().session.eventWrite
						&& ( game().renderer.dirtyCount == 0 || GameUtils.gameMode == 1 );
				
				quiet = idle ? quiet + 1 : 0;
			}
		}
	}
	
	/**
	 * Lays out the board from its bottom rows, the rows above them empty: '.' is empty, '0' to '9'
	 * are the types and 'a' the type 10. The cursor goes to the top left.
	 */
	protected static void setBoard( String[] bottomRows )
	{
		final String[] rows = rows( bottomRows ).split( "\n" );
		
		synchronized ( game() )
		{
			final Board board = game().session.board;
			
			for ( int y = 0; y < 10; ++y )
				for ( int x = 0; x < 9; ++x )
				{
					final char c = rows[ y ].charAt( x );
					
					board.cells[ x ][ y ].type = (byte) ( c == '.' ? 16 : Character.digit( c, 11 ) );
					board.cells[ x ][ y ].pending = 0;
					board.cells[ x ][ y ].state = 0;
				}
			
			board.selectedX = 0;
			board.selectedY = 0;
			game().renderer.tilesDrawn = false;
		}
	}
	
	/** The board in the layout of setBoard. */
	protected static String board()
	{
		final StringBuffer out = new StringBuffer();
		
		synchronized ( game() )
		{
			for ( int y = 0; y < 10; ++y )
			{
				for ( int x = 0; x < 9; ++x )
				{
					final int type = game().session.board.cells[ x ][ y ].type;
					
					out.append( type == 16 ? '.' : Character.forDigit( type, 36 ) );
				}
				
				out.append( '\n' );
			}
		}
		
		return out.toString();
	}
	
	/** The ten rows of a board in the layout of board(), from its bottom rows. */
	protected static String rows( String[] bottomRows )
	{
		final StringBuffer out = new StringBuffer();
		
		for ( int i = bottomRows.length; i < 10; ++i )
			out.append( ".........\n" );
		
		for ( int i = 0; i < bottomRows.length; ++i )
			out.append( bottomRows[ i ] ).append( '\n' );
		
		return out.toString();
	}
	
	/** Moves the cursor with the arrow keys and fires. */
	protected static void fireAt( int x, int y ) throws InterruptedException
	{
		final Board board = game().session.board;
		
		press( x > board.selectedX ? RIGHT : LEFT, Math.abs( x - board.selectedX ) );
		press( y > board.selectedY ? DOWN : UP, Math.abs( y - board.selectedY ) );
		settle();
		press( FIRE );
		settle();
	}
	
	/** Plays Normal mode on the two bottom rows, fires at the second piece and waits for its end. */
	protected static void endNormalGame( String row8, String row9 ) throws InterruptedException
	{
		play( 0 );
		setBoard( new String[] { row8, row9 } );
		fireAt( 1, 9 );
		waitFor( 34 );
	}
	
	/** The first record of a record store. */
	protected static byte[] stored( String name ) throws Exception
	{
		final RecordStore store = RecordStore.openRecordStore( name, false );
		
		try
		{
			return store.enumerateRecords( null, null, false ).nextRecord();
		}
		finally
		{
			store.closeRecordStore();
		}
	}
}
