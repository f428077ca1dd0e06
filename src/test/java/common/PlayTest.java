package common;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class PlayTest extends PhoneTest
{
	/**
	 * Job 2: a group clears and scores, a lone piece doesn't, pieces fall and an empty column
	 * closes up; with no group left the game ends and reaches the score check.
	 */
	@Test
	public void a_normalModeClearsGroupsUntilNoneIsLeft() throws Exception
	{
		reachMainMenu( false );
		play( 0 );
		setBoard( new String[] { "..1......", "240......", "230......" } );
		
		fireAt( 1, 9 );
		assertEquals( "a lone piece stays", 0, game().session.score );
		
		fireAt( 2, 9 );
		assertEquals( 20, game().session.score );
		assertEquals( "the piece above falls into the gap", rows( new String[] { "24.......", "231......" } ), board() );
		
		fireAt( 0, 9 );
		assertEquals( "the empty column closes up for 750", 20 + 20 + 750, game().session.score );
		assertEquals( rows( new String[] { "4........", "31......." } ), board() );
		
		waitFor( 34 );
		skipWait();
		waitFor( 33 );
		skipWait();
		waitFor( 20 );
	}
	
	/** Job 3: the clock runs from 30 s, the goal adds time, empty cells refill, time out ends it. */
	@Test
	public void b_infiniteModeRunsOnTheClock() throws Exception
	{
		press( LEFT_SOFT );
		waitFor( 101 );
		choose( 1 );
		waitFor( 21 );
		press( FIRE );
		waitFor( 27 );
		play( 1 );
		
		final int start = game().session.timeRemaining;
		
		assertTrue( start <= 30000 && start > 25000 );
		Thread.sleep( 500 );
		assertTrue( "the clock counts down", game().session.timeRemaining < start );
		assertEquals( 5, game().session.bonusTarget );
		
		setBoard( new String[] {
			"012121212", "021212121", "012121212", "021212121", "012121212",
			"021212121", "012121212", "021212121", "012121212", "021212121" } );
		final int before = game().session.timeRemaining;
		final long firedAt = System.currentTimeMillis();
		
		fireAt( 0, 0 );
		assertEquals( 10 * 5, game().session.score );
		assertTrue( "reaching the goal adds time",
			game().session.timeRemaining > before + 15000 - ( System.currentTimeMillis() - firedAt ) );
		assertEquals( "the next goal", 8, game().session.bonusTarget );
		
		Thread.sleep( 2500 );
		assertTrue( "pieces drop into the empty column", board().charAt( 9 * 10 ) != '.' );
		
		synchronized ( game() )
		{
			game().session.timeRemaining = 200;
		}
		
		waitFor( 34 );
	}
}
