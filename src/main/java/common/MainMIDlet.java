package common;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import main.GameController;
import main.SoundManager;

/**
 * The start: builds the canvas and the controller, shows the logo splash and runs the frame loop.
 */
public final class MainMIDlet extends MIDlet
{
	public MainCanvas		canvas;
	
	public GameController	controller;
	
	protected final void startApp()
	{
		// A resume after pauseApp keeps the running game.
		if ( canvas != null )
			return;
		
		canvas = new MainCanvas();
		canvas.setFullScreenMode( true );
		
		// The GameState constructor reads the screen size, so setup comes first.
		GameUtils.setup( canvas );
		
		controller = new GameController( this );
		canvas.controller = controller;
		
		Display.getDisplay( this ).setCurrent( canvas );
		
		controller.setState( -1 );
		
		new Thread( canvas ).start();
	}
	
	/** Pausing does what hiding the canvas does. */
	protected final void pauseApp()
	{
		canvas.hideNotify();
	}
	
	protected final void destroyApp( boolean unconditional )
	{
		canvas.running = false;
		SoundManager.release();
	}
	
	public final void exit()
	{
		destroyApp( true );
		notifyDestroyed();
	}
}
