package common;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image and the frames cut from it. GameUtils.loadLevel fills the frames from the rows of a
 * .dat file; images used whole (logo, backdrops) hold no frames.
 */
public final class LevelData
{
	/** One rectangle of the image and the offset it is drawn at. */
	public static final class Frame
	{
		public short	x;
		
		public short	y;
		
		public short	width;
		
		public short	height;
		
		public short	offsetX;
		
		public short	offsetY;
	}
	
	private Image		image;
	
	private Frame[]		frames;
	
	public LevelData( String imageName, int frameCount )
	{
		image = GameUtils.loadImage( imageName );
		frames = new Frame[ frameCount ];
	}
	
	/** Row layout: x, y, width and height in the image, then the draw offset x and y. */
	public final void addRow( short x, short y, short w, short h, short offsetX, short offsetY, int index )
	{
		final Frame frame = new Frame();
		
		frame.x = x;
		frame.y = y;
		frame.width = w;
		frame.height = h;
		frame.offsetX = offsetX;
		frame.offsetY = offsetY;
		
		frames[ index ] = frame;
	}
	
	public final Frame getFrame( int index )
	{
		return frames[ index ];
	}
	
	public final int getWidth()
	{
		return image.getWidth();
	}
	
	public final int getHeight()
	{
		return image.getHeight();
	}
	
	public final void drawAt( Graphics g, int x, int y )
	{
		g.drawImage( image, x, y, Graphics.TOP | Graphics.LEFT );
	}
	
	public final void draw( Graphics g )
	{
		drawAt( g, 0, 0 );
	}
	
	/** Draws one frame with its left edge at x and, when fromBottom is set, its bottom edge at y. */
	public final void drawFrame( Graphics g, int x, int y, int index, boolean fromBottom )
	{
		final Frame frame = frames[ index ];
		
		if ( fromBottom )
			y -= frame.height;
		
		g.drawRegion( image,
			frame.x,
			frame.y,
			frame.width,
			frame.height,
			Sprite.TRANS_NONE,
			x + frame.offsetX,
			y + frame.offsetY,
			Graphics.TOP | Graphics.LEFT );
	}
}
