/*
 * Menu rows are held as boxed text ids, with GAP for empty rows. handleCommand moves selectedIndex
 * among the selectable items, uses rowOf to turn it into a row, and moves scroll so that row stays
 * in the window of rowsShown rows. paint draws, from titleY down, the title, the logo when asked,
 * the frame and the rows in that window, then the soft-key labels. clear empties the items, resets
 * the layout, or both; the constructor does both. The controller sets the public layout fields
 * after clear and before the next paint.
 */
package common;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameController;

/**
 * Every menu screen: a title, a list of text items with one selected, and the two soft-key
 * labels. It draws over the backdrop that the controller has drawn. selectedIndex counts the
 * selectable items only, so gaps are never selected.
 */
public final class MenuCanvas
{
	/**
	 * An item whose text id is -1 is treated as an empty row and never counted or selected.
	 */
	private static final int		GAP					= -1;
	
	private GameController			controller;
	
	/** Text ids of the rows, GAP for an empty row. */
	private Vector					items				= new Vector();
	
	/** First row shown. */
	private int						scroll;
	
	private String					leftCommand;
	
	private String					rightCommand;
	
	private Image					logo;
	
	public String					title;
	
	public int						selectedIndex;
	
	public boolean					framed;
	
	public boolean					showLogo;
	
	public boolean					centerItems;
	
	/**
	 * rowsShown uses rowLimit instead only when it is positive and smaller: visibleItems 5 with
	 * rowLimit 3 shows 3 rows, and rowLimit 0 shows 5.
	 */
	public int						visibleItems;
	
	public int						rowLimit;
	
	public int						leftMargin;
	
	public int						indent;
	
	public int						lineSpacing;
	
	public Font						selectedFont;
	
	public Font						itemFont;
	
	public Font						titleFont;
	
	public int						titleX;
	
	public int						titleY;
	
	/**
	 * Added to screenHeight to give the bottom edge of the labels; -2 keeps them 2 pixels above
	 * the screen bottom.
	 */
	public int						softKeyOffset;
	
	public int						leftSoftKeyX;
	
	public int						rightSoftKeyMargin;
	
	public MenuCanvas( GameController controller )
	{
		this.controller = controller;
		
		clear( true, true );
	}
	
	/**
	 * Dropping the items keeps the layout, so a screen can be rebuilt with the same look.
	 * Resetting the layout keeps the items.
	 */
	public final void clear( boolean dropItems, boolean resetLayout )
	{
		if ( dropItems )
		{
			items.removeAllElements();
			title = "";
			leftCommand = "";
			rightCommand = "";
			selectedIndex = 0;
			scroll = 0;
		}
		
		if ( resetLayout )
		{
			framed = false;
			showLogo = false;
			centerItems = false;
			visibleItems = 5;
			rowLimit = 0;
			leftMargin = 4;
			indent = 4;
			lineSpacing = 2;
			selectedFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
			itemFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
			titleFont = selectedFont;
			titleX = 4;
			titleY = 4;
			softKeyOffset = -2;
			leftSoftKeyX = 2;
			rightSoftKeyMargin = 2;
		}
	}
	
	public final void addItem( int textId )
	{
		items.addElement( new Integer( textId ) );
	}
	
	/** n is kept for the callers; every gap is one empty row. */
	public final void addGap( int n )
	{
		items.addElement( new Integer( GAP ) );
	}
	
	/** The values are kept for the callers: the sound toggle flips through replaceItem. */
	public final void addToggle( int textId, short a, short b, boolean c, Object d, Object e )
	{
		addItem( textId );
	}
	
	public final void replaceItem( int textId )
	{
		// rowOf skips gaps, so the element replaced is the selected item's own row.
		items.setElementAt( new Integer( textId ), rowOf( selectedIndex ) );
	}
	
	public final void setLeftCommand( String label )
	{
		leftCommand = label;
	}
	
	public final void setRightCommand( String label )
	{
		rightCommand = label;
	}
	
	public final void resetScroll()
	{
		scroll = 0;
	}
	
	public final void refresh()
	{
		controller.midlet.canvas.redraw();
	}
	
	/** 255 selects the previous item and 254 the next, wrapping round; 253 runs the selected one. */
	public final void handleCommand( int code )
	{
		final int count = selectableCount();
		
		// With no selectable item, every code is ignored, 253 included.
		if ( count == 0 )
			return;
		
		// Adding count keeps the left operand of % from going negative: with count 3 and
		// selectedIndex 0, code 255 gives (0 + 3 - 1) % 3 = 2, the last item.
		if ( code == 255 )
			selectedIndex = ( selectedIndex + count - 1 ) % count;
		else if ( code == 254 )
			selectedIndex = ( selectedIndex + 1 ) % count;
		else if ( code == 253 )
		{
			final int textId = idAt( rowOf( selectedIndex ) );
			
			controller.onMenuAction( GameUtils.getText( textId ), new Integer( textId ) );
			// Running an item returns before the scroll step, so the scroll does not change.
			return;
		}
		
		final int row = rowOf( selectedIndex );
		final int rows = rowsShown();
		
		// The window moves only as far as needed: with 5 rows shown, scroll 0 and the selection on
		// row 6, scroll becomes 2, showing rows 2 to 6.
		if ( row < scroll )
			scroll = row;
		else if ( row >= scroll + rows )
			scroll = row - rows + 1;
		
		// A gap just above the first item is shown with it.
		if ( selectedIndex == 0 )
			scroll = 0;
	}
	
	public final void paint( Graphics g )
	{
		final int width = GameUtils.screenWidth;
		
		int y = titleY;
		
		// Resets the clip to the whole screen, so whatever clip was set before does not cut the
		// menu.
		g.setClip( 0, 0, width, GameUtils.screenHeight );
		
		if ( title != null && title.length() > 0 )
		{
			g.setFont( titleFont );
			g.setColor( 0xFFFFFF );
			g.drawString( title, width >> 1, y, Graphics.HCENTER | Graphics.TOP );
			y += titleFont.getHeight() + lineSpacing;
		}
		
		if ( showLogo )
		{
			// Loaded on the first paint that shows it, then kept for later paints.
			if ( logo == null )
				logo = GameUtils.loadImage( "gflogo.png" );
			
			g.drawImage( logo, width >> 1, y, Graphics.HCENTER | Graphics.TOP );
			y += logo.getHeight() + lineSpacing;
		}
		
		// Every row takes the selected font's height, so rows stay evenly spaced when the
		// selection moves.
		final int rowHeight = selectedFont.getHeight() + lineSpacing;
		final int rows = rowsShown();
		final int selectedRow = rowOf( selectedIndex );
		
		if ( framed )
		{
			g.setColor( 0x69F6FF );
			// Drawn 2 pixels above and to the left of the first row; its height covers all rows
			// shown, whether or not they hold items.
			g.drawRect( leftMargin - 2, y - 2, width - 2 * leftMargin + 3, rows * rowHeight + 3 );
		}
		
		// A gap's continue still runs the y step, so each gap takes one row's height.
		for ( int row = scroll; row < items.size() && row < scroll + rows; ++row, y += rowHeight )
		{
			final int textId = idAt( row );
			
			if ( textId == GAP )
				continue;
			
			if ( row == selectedRow )
			{
				g.setColor( 0x004060 );
				g.fillRect( leftMargin, y, width - 2 * leftMargin, rowHeight );
				g.setColor( 0xFFFF00 );
				g.setFont( selectedFont );
			}
			else
			{
				g.setColor( 0xFFFFFF );
				g.setFont( itemFont );
			}
			
			// Items are drawn either centred on the screen or starting at indent. leftMargin only
			// places the highlight bar and the frame.
			if ( centerItems )
				g.drawString( GameUtils.getText( textId ), width >> 1, y, Graphics.HCENTER | Graphics.TOP );
			else
				g.drawString( GameUtils.getText( textId ), indent, y, Graphics.LEFT | Graphics.TOP );
		}
		
		paintSoftkeys( g );
	}
	
	public final void paintSoftkeys( Graphics g )
	{
		final int y = GameUtils.screenHeight + softKeyOffset;
		
		g.setFont( itemFont );
		g.setColor( 0xFFFFFF );
		g.drawString( leftCommand, leftSoftKeyX, y, Graphics.LEFT | Graphics.BOTTOM );
		g.drawString( rightCommand, GameUtils.screenWidth - rightSoftKeyMargin, y, Graphics.RIGHT | Graphics.BOTTOM );
	}
	
	private final int rowsShown()
	{
		if ( rowLimit > 0 && rowLimit < visibleItems )
			return rowLimit;
		
		return visibleItems;
	}
	
	private final int idAt( int row )
	{
		return ( (Integer) items.elementAt( row ) ).intValue();
	}
	
	private final int selectableCount()
	{
		int count = 0;
		
		for ( int row = 0; row < items.size(); ++row )
			if ( idAt( row ) != GAP )
				++count;
		
		return count;
	}
	
	/** Row of the n-th selectable item. */
	private final int rowOf( int n )
	{
		for ( int row = 0; row < items.size(); ++row )
			if ( idAt( row ) != GAP && n-- == 0 )
				return row;
		
		return 0;
	}
}
