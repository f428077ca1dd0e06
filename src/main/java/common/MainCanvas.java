package common;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import main.GameController;

/**
 * The full-screen canvas: it hands paint and keys to the controller and runs the frame loop.
 * Keys reach the controller as game actions (UP 1, DOWN 6, LEFT 2, RIGHT 5, FIRE 8) and the soft
 * keys as -11 (left) and -12 (right).
 */
public final class MainCanvas extends Canvas implements Runnable
{
	private static final int	LEFT_SOFT_KEY	= -6;
	
	private static final int	RIGHT_SOFT_KEY	= -7;
	
	public GameController		controller;
	
	/** Milliseconds since the last frame. */
	public int					frameTime;
	
	public volatile boolean		running			= true;
	
	public final void run()
	{
		long last = System.currentTimeMillis();
		
		while ( running )
		{
			final long now = System.currentTimeMillis();
			
			frameTime = (int) ( now - last );
			last = now;
			
			synchronized ( controller )
			{
				if ( controller.state == 10 )
					controller.session.tick( frameTime );
				
				controller.updateSound();
			}
			
			redraw();
			serviceRepaints();
			
			try
			{
				Thread.sleep( 30 );
			}
			catch ( InterruptedException e )
			{}
		}
	}
	
	public final void redraw()
	{
		repaint();
	}
	
	protected final void paint( Graphics g )
	{
		synchronized ( controller )
		{
			controller.paint( g );
		}
	}
	
	private final int toGameKey( int keyCode )
	{
		if ( keyCode == LEFT_SOFT_KEY )
			return -11;
		
		if ( keyCode == RIGHT_SOFT_KEY )
			return -12;
		
		return getGameAction( keyCode );
	}
	
	protected final void keyPressed( int keyCode )
	{
		final int key = toGameKey( keyCode );
		
		synchronized ( controller )
		{
			controller.keyPressed( key, key );
		}
	}
	
	protected final void keyReleased( int keyCode )
	{
		final int key = toGameKey( keyCode );
		
		synchronized ( controller )
		{
			controller.keyReleased( key, key );
		}
	}
	
	protected final void hideNotify()
	{
		synchronized ( controller )
		{
			controller.showOverlay();
			controller.stopMenuSound();
		}
	}
}
