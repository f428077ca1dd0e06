package common;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ChallengeTest extends PhoneTest
{
	/** The board a level file lays out: 90 bytes, column after column, one above the type. */
	private String level( int n ) throws Exception
	{
		final byte[] data = new byte[ 90 ];
		
		new DataInputStream( getClass().getResourceAsStream( "/cl" + n + ".lvl" ) ).readFully( data );
		
		final StringBuffer out = new StringBuffer();
		
		for ( int y = 0; y < 10; ++y )
		{
			for ( int x = 0; x < 9; ++x )
				out.append( data[ x * 10 + y ] == 16 ? '.' : Character.forDigit( data[ x * 10 + y ] - 1, 10 ) );
			
			out.append( '\n' );
		}
		
		return out.toString();
	}
	
	/** Job 4: level 1 from its file, cleared to the last piece, WELL DONE, then level 2 with the total. */
	@Test
	public void a_clearedLevelLeadsToTheNext() throws Exception
	{
		reachMainMenu( false );
		play( 2 );
		assertEquals( 1, game().session.level );
		assertEquals( level( 1 ), board() );
		
		for ( int i = 0; i < 9 && game().state == 10; ++i )
			fireAt( 0, 9 );
		
		waitFor( 35 );
		assertEquals( 0, game().session.countOccupied() );
		
		final int total = game().session.score;
		
		skipWait();
		waitFor( 30 );
		press( FIRE );
		waitFor( 31 );
		press( FIRE );
		waitFor( 10 );
		settle();
		assertEquals( 2, game().session.level );
		assertEquals( level( 2 ), board() );
		assertEquals( "the total carries over", total, game().session.score );
	}
	
	/** The special pieces clear alone: the bomb its neighbours, the others a column or row of five. */
	@Test
	public void b_specialPiecesBlast() throws Exception
	{
		setBoard( new String[] { "..121....", "00343....", "00464...." } );
		fireAt( 3, 9 );
		assertEquals( rows( new String[] { "00.......", "00121...." } ), board() );
		
		setBoard( new String[] { "..1......", "..2......", "..3......", "004......", "007......" } );
		fireAt( 2, 9 );
		assertEquals( rows( new String[] { "001......", "002......" } ), board() );
		
		setBoard( new String[] { "00.4.....", "00128314." } );
		fireAt( 4, 9 );
		assertEquals( rows( new String[] { "00.......", "0044....." } ), board() );
	}
	
	/** Job 4: pieces left with no group end the challenge: GAME OVER, then "Try again?". */
	@Test
	public void c_piecesLeftEndTheGame() throws Exception
	{
		setBoard( new String[] { "1........", "120......" } );
		fireAt( 0, 9 );
		waitFor( 34 );
		skipWait();
		waitFor( 33 );
		skipWait();
		waitFor( 101 );
	}
}
