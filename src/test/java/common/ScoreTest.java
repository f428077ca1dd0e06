package common;

import static org.junit.Assert.*;

import main.HighScoreEntry;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ScoreTest extends PhoneTest
{
	private static String scores( String recordStore )
	{
		final ScoreStore store = new ScoreStore( new HighScoreEntry(), 5, recordStore );
		final StringBuffer out = new StringBuffer();
		
		for ( int i = 0; i < store.count; ++i )
			out.append( store.entries[ i ].getName() ).append( ' ' ).append( store.entries[ i ].getScore() ).append( ';' );
		
		return out.toString();
	}
	
	/** Plays a Normal game on the two bottom rows until it ends and reaches the score check. */
	private static void playGame( String row8, String row9 ) throws Exception
	{
		endNormalGame( row8, row9 );
		skipWait();
		waitFor( 33 );
		skipWait();
	}
	
	/**
	 * Job 6: a score above the fifth row leads to name entry and is saved in its place, and the
	 * full table drops its lowest row.
	 */
	@Test
	public void a_highScoreIsEntered() throws Exception
	{
		reachMainMenu( false );
		playGame( ".1.......", "312......" );
		waitFor( 20 );
		assertEquals( 770, game().session.score );
		
		press( DOWN );
		press( RIGHT );
		press( DOWN, 2 );
		press( UP );
		press( RIGHT );
		press( UP );
		press( LEFT_SOFT );
		waitFor( 101 );
		assertEquals( "ACE 1500;BOLT 1200;COMET 900;AA9     770;DASH 600;", scores( "apd_clear" ) );
		
		choose( 1 );
		waitFor( 21 );
		assertEquals( "AA9    ", game().highScores[ 3 ].getName() );
		press( FIRE );
		waitFor( 27 );
	}
	
	/** Job 6: a score below the fifth row goes straight to "Try again?". */
	@Test
	public void b_lowScoreSkipsEntry() throws Exception
	{
		playGame( ".1.......", "01......." );
		waitFor( 101 );
		assertEquals( 20, game().session.score );
		assertEquals( "ACE 1500;BOLT 1200;COMET 900;AA9     770;DASH 600;", scores( "apd_clear" ) );
		choose( 1 );
		waitFor( 21 );
		press( FIRE );
		waitFor( 27 );
	}
	
	/** Job 7: each mode's table starts with the five default rows. */
	@Test
	public void c_eachModeHasItsOwnTable() throws Exception
	{
		choose( 3 );
		assertEquals( GameUtils.getText( 49 ), game().screen.title );
		choose( 1 );
		waitFor( 21 );
		assertEquals( 5, game().scoreCount );
		assertEquals( "EMBER", game().highScores[ 4 ].getName() );
		assertEquals( "ACE 1500;BOLT 1200;COMET 900;DASH 600;EMBER 300;", scores( "apd_clear2" ) );
		press( FIRE );
		waitFor( 27 );
	}
}
