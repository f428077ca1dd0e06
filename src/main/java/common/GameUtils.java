/*
 * Static helpers for the game: a bitmap font renderer, word wrapping and scrolling of long text,
 * paged text drawing, a Mersenne Twister random generator, readers for strings, levels and
 * animations, and lookup of translated texts. setup must run before any drawing, because it reads
 * the screen size, seeds the generator, sizes the glyph cell and loads the font sheet that
 * drawText cuts glyphs from. drawWrapped calls wrapText, which fills the shared wrappedLines
 * array, and then draws each visible line through drawText; drawLines also draws its lines through
 * drawText. Every field is static, so all callers share one wrap cache, one paging state and one
 * random sequence.
 */
package common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.FrameAnimation;
import main.GameController;

public final class GameUtils
{
	public static String					version					= "1.1.0";
												
	/**
	 * Row index into Texts.translations; getText sets it back to 0 when it is out of range.
	 */
	public static int						language				= 0;
	
	public static int						defaultLanguage			= 0;
											
	public static int						unusedCounter			= 0;
	
	/**
	 * Lines of the paged text that drawLines reads; each element is cast to String.
	 */
	private static Vector					textLines;
	
	/**
	 * Extra pixels that drawLines adds between lines on top of charHeight.
	 */
	private static int						lineGap;
	
	/**
	 * Number of lines drawLines shows on the page at pageLimit, which has no following start
	 * entry.
	 */
	private static int						scrollOffset;
	
	/**
	 * Pages below this index end where the next page starts; the page at this index ends after
	 * scrollOffset lines.
	 */
	private static int						pageLimit;
	
	/**
	 * Index in textLines of the first line of each page.
	 */
	private static int[]					pageStarts;
	
	/**
	 * While false, drawLines draws nothing; clearText sets it false.
	 */
	private static boolean					pagingReady;
	
	private static int[]					mtState					= new int[ 624 ];
	
	/**
	 * Next state word to hand out; 624 means the state is used up, and 625 means it was never
	 * seeded, so the first nextRandomBits call seeds with 4357.
	 */
	private static int						mtIndex					= 625;
	
	/**
	 * Indexed by the low bit of y, so an even y adds nothing and an odd y XORs in the constant.
	 */
	private static int[]					mtMagic					= { 0, -1727483681 };				// magic word of
																						// Mersenne Twister
	
	public static boolean					soundOn					= true;
	
	public static int						screenWidth;													// screen
																											// width and
																											// height
	
	public static int						screenHeight;
	
	public static int						gameMode				= 0;
	
	/**
	 * Glyph sheet with 5 rows of 28 cells; null if the load in setup fails.
	 */
	private static Image					fontImage;
	
	static
	{
		// Small bold proportional font; the result is not kept.
		Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );
	}
	
	/**
	 * Width in pixels of one glyph cell in the sheet; setup lowers it to 7 (and the height to 14)
	 * on narrow screens.
	 */
	public static int						charWidth				= 9;
	
	public static int						charHeight				= 15;
	
	/**
	 * Added to both charAdvance and lineHeight.
	 */
	public static int						extraSpacing			= 0;
	
	public static int						charAdvance;													// Holds
																											// the
																											// computed
																											// advance
																											// width
	
	// and height of current text.
	public static int						lineHeight;
	
	/**
	 * Bit flags that callers OR together; when both are set, ANCHOR_HCENTER wins over
	 * ANCHOR_RIGHT.
	 */
	public static final int					ANCHOR_HCENTER			= 1;
	
	public static final int					ANCHOR_RIGHT			= 2;
	
	/**
	 * Keeps the caller's clip and intersects each glyph cell with it, instead of replacing the
	 * clip.
	 */
	public static final int					KEEP_CLIP				= 4;
	
	public static final int					ANCHOR_BOTTOM			= 8;
	
	/** Holds the X origins of each characters in the font image. */
	private static int[]					charOffsetX				= new int[ 6 * 5 - 1 ];
	
	/** Holds the Y origins of each characters in the font image. */
	private static int[]					charOffsetY				= new int[ 5 ];
	
	/** Text that has been wrapped. */
	private static String					wrappedText;
	
	/** Holds each line after word wrapping a text string. */
	private static String[]					wrappedLines			= new String[ 30 * 3 ];
	
	private static int						wrappedCount;													// Number
																											// of
																											// lines
																											// held
																											// in
																											// wrappedLines.
																											
	private static StringBuffer				wordBuffer				= new StringBuffer();
	
	/**
	 * In wrapText this collects the characters of the word being read, while wordBuffer collects
	 * the finished words of the current line.
	 */
	private static StringBuffer				lineBuffer				= new StringBuffer();
	
	public static final void setup( Canvas activity )
	{
		screenHeight = activity.getHeight();
		
		screenWidth = activity.getWidth();
		
		// A fixed seed gives the same random sequence on every launch unless it is reseeded.
		seedRandom( 0x1a2 );
		
		// Screens narrower than 176 pixels use the smaller 7x14 glyph cell.
		if ( screenWidth < 176 )
		{
			charWidth = 7;
			charHeight = 14;
			extraSpacing = 0;
		}
		
		charAdvance = charWidth + extraSpacing;
	
		lineHeight = charHeight + extraSpacing;
		
		// Y origin of each glyph row in the sheet; row 3 starts at 45 with a 15-pixel cell.
		charOffsetY[ 0 ] = 0;
		charOffsetY[ 1 ] = charHeight;
		charOffsetY[ 2 ] = charHeight * 2;
		charOffsetY[ 3 ] = charHeight * 3;
		charOffsetY[ 4 ] = charHeight * 4;
		
		fontImage = loadImage( "font.png" );
		
		// Fills the 28 column origins; with a 9-pixel cell column 4 starts at 36.
		for ( int i = 0; i < 28; ++i )
			charOffsetX[ i ] = i * charWidth;
	}
	
	public static final Image loadImage( String name )
	{
		Image out = null;
		
		try
		{
			// The leading slash makes the name an absolute resource path; any failure leaves null
			// as the result.
			out = Image.createImage( "/" + name );
		}
		catch ( Exception e )
		{}
		
		return out;
	}
	
	/********************************** TEXT STRING FUNCTIONS **********************************/
	/** Draw the lines of one page of the paged text. */
	public static final void drawLines( Graphics g,
											int textIndex,
											int startx,
											int starty,
											int color,
											int maxWidth,
											int anchor )
	{
		if ( !pagingReady )
			return;
		
		int i, end;
		
		// The page starts at its entry in pageStarts; end first becomes start plus scrollOffset.
		i = end = pageStarts[ textIndex ];
		
		end += scrollOffset;
		
		int lineNum = 0;
		
		if ( textIndex < pageLimit )
			end = pageStarts[ textIndex + 1 ];
		else if ( end > textLines.size() )
			end = textLines.size();
		
		for ( ; i < end; ++i )
		{
			// Lines stack downward from starty, each charHeight plus lineGap apart.
			int iy = starty + lineNum * ( charHeight + lineGap );
			
			String line = (String) textLines.elementAt( i );
			
			// In the about screen the first line of a page uses plainFont and the others
			// smallFont.
			if ( ( i == pageStarts[ textIndex ] ) && GameController.aboutActive )
				g.setFont( GameController.plainFont );
			else if ( GameController.aboutActive )
				g.setFont( GameController.smallFont );
			
			drawText( g, line, startx, iy, anchor );
			
			++lineNum;
		}
	}
	
	/**
	 * Draw text with no word wrapping.
	 * g - Graphics object to draw on.
	 * textx - X coordinate.
	 * texty - Y coordinate.
	 * anchor - An OR sum of anchor constants.
	 */
	public static final void drawText( Graphics g,
										String text,
										int textx,
										int texty,
										int anchor )
	{
		// Draws each character as one glyph cell from fontImage, moving right by charAdvance each
		// time.
		final int len = text.length();
		
		char item;
		
		int si, sx, sy;
		
		// By default each glyph replaces the clip, so the clip is left on the last glyph cell
		// after return.
		boolean useClip = true;
		
		/** Default anchor is left-top. */
		if ( anchor > 0 )
		{
			/** Keep the caller's clip and only narrow it per character. */
			if ( ( anchor & KEEP_CLIP ) != 0 )
			{
				useClip = false;
			}
			
			// Centring on x: "OK" with a 9-pixel advance starts 9 pixels left of x.
			if ( ( anchor & ANCHOR_HCENTER ) != 0 ) /** Horizontal centered. */
				textx -= len * charAdvance >> 1;
			
			else if ( ( anchor & ANCHOR_RIGHT ) != 0 ) /** Right. */
				textx -= len * charAdvance;
			
			// Moves the top up by one cell, so texty names the bottom edge.
			if ( ( anchor & ANCHOR_BOTTOM ) != 0 ) /** Bottom. */
				texty -= charHeight;
		}
		
		for ( int i = 0; i < len; ++i )
		{
			item = text.charAt( i );
			
			// Each range maps a character to a column sx and row sy of the sheet; 'A' gives column
			// 4 of row 1, drawn from (textx - 36, texty - 15) with the default cell.
			if ( item >= '!' && item < '=' )
			{
				si = item - '!';
				
				sx = si;
				sy = 0;
			}
			else if ( item >= '=' && item < 'Y' )
			{
				si = item - '=';
				
				sx = si;
				sy = 1;
			}
			else if ( item >= 'Y' && item <= 'Z' )
			{
				si = item - 'Y';
				
				sx = si;
				sy = 2;
			}
			else if ( item == '_' ) // _ is also 2/2
			{
				sx = 2;
				sy = 2;
			}
			else if ( item >= 'a' && item < 'z' )
			{
				si = item - 'a' + 3;
				
				sx = si;
				sy = 2;
			}
			else if ( item == 'z' )
			{
				sx = 0;
				sy = 3;
			}
			else if ( item == '\u00a1' )
			{
				sx = 1;
				sy = 3;
			}
			else if ( item >= '\u00bf' && item <= '\u00c4' )
			{
				si = item - '\u00bf' + 2;
				
				sx = si;
				sy = 3;
			}
			else if ( item >= '\u00c7' && item <= '\u00cf' )
			{
				si = item - '\u00c7' + 8;
				
				sx = si;
				sy = 3;
			}
			else if ( item >= '\u00d1' && item <= '\u00d6' )
			{
				si = item - '\u00d1' + 17;
				
				sx = si;
				sy = 3;
			}
			else if ( item >= '\u00d9' && item <= '\u00dc' )
			{
				si = item - '\u00d9' + 23;
				
				sx = si;
				sy = 3;
			}
			else if ( item == '\u00df' )
			{
				sx = 27;
				sy = 3;
			}
			else if ( item >= '\u00e0' && item <= '\u00e4' )
			{
				sx = item - '\u00e0';
				sy = 4;
			}
			else if ( item >= '\u00e7' && item <= '\u00ef' )
			{
				si = item - '\u00e7' + 5;
				
				sx = si;
				sy = 4;
			}
			else if ( item >= '\u00f1' && item <= '\u00f6' )
			{
				si = item - '\u00f1' + 14;
				
				sx = si;
				sy = 4;
			}
			else if ( item >= '\u00f9' && item <= '\u00fc' )
			{
				si = item - '\u00f9' + 20;
				
				sx = si;
				sy = 4;
			}
			else
			{
				// Unmapped characters, including the space, draw nothing but still take one
				// advance.
				sx = -1;
				sy = 0;
			}
			
			if ( sx >= 0 )
			{
				if ( useClip )
				{
					// The clip shows one cell, and the whole sheet is offset so the chosen glyph
					// lands at (textx, texty).
					g.setClip( textx, texty, charWidth, charHeight );
					g.drawImage( fontImage,
						textx - charOffsetX[ sx ],
						texty - charOffsetY[ sy ],
						0 );
				}
				else
				{
					// Saves the caller's clip, intersects it with the cell, draws, then restores
					// it, so glyphs outside the caller's box are cut.
					final int cx = g.getClipX();
					final int cy = g.getClipY();
					final int cw = g.getClipWidth();
					final int ch = g.getClipHeight();
					
					g.clipRect( textx, texty, charWidth, charHeight );
					g.drawImage( fontImage,
						textx - charOffsetX[ sx ],
						texty - charOffsetY[ sy ],
						0 );
					g.setClip( cx, cy, cw, ch );
				}
			}
			
			textx += charAdvance;
		}
	}
	
	/** Split text into lines that fit the given width. */
	public static final void wrapText( String text, int maxLineLength )
	{
		// Both buffers are emptied so that text left over from an earlier call does not leak in.
		wordBuffer.delete( 0, wordBuffer.length() );
		lineBuffer.delete( 0, lineBuffer.length() );
		
		// drawWrapped compares against this to skip re-wrapping the same text.
		wrappedText = text;
		wrappedCount = 0;
		
		// len is the last index, not the length.
		final int len = text.length() - 1;
		// The width count starts one advance in, so a line breaks one character sooner than the
		// width alone allows.
		int lineRun = charAdvance;
		
		char lastChar;
		
		for ( int i = 0, wordRun = 0; i <= len; ++i )
		{
			lastChar = text.charAt( i );
			
			// A newline is never stored; it only ends the word and the line.
			if ( lastChar != '\n' )
			{
				lineRun += charAdvance;
				wordRun += 1;
				lineBuffer.append( lastChar );
			}
			
			// Space, comma, period, colon and the end of text close a word, and the closing
			// character stays in it.
			if ( lastChar == ' ' ||
				lastChar == '\n' ||
				lastChar == ',' ||
				lastChar == '.' ||
				lastChar == ':' ||
				i == len )
			{
				wordBuffer.append( lineBuffer );
				
				lineBuffer.delete( 0, lineBuffer.length() );
				
				wordRun = 0;
			}
			
			// A line is emitted on a newline, when the width is reached, or at the end; only
			// finished words go into it.
			if ( lastChar == '\n' || lineRun >= maxLineLength || i == len )
			{
				// An unfinished word carries over: with a 9-pixel advance and 3 letters pending,
				// the next line starts at 9 + 27 = 36.
				lineRun = charAdvance + ( wordRun * charAdvance );
				
				// Lines go into the fixed 90-slot wrappedLines.
				wrappedLines[ wrappedCount ] = wordBuffer.toString();
				++wrappedCount;
				
				wordBuffer.delete( 0, wordBuffer.length() );
			}
		}
	}
	
	/** Draw text with soft limits on both X and Y plus word wrapping. */
	public static final boolean drawWrapped( Graphics g,
												String text,
												int textx,
												int texty,
												int maxLineLength,
												int maxHeight,
												int yOffset,
												int anchor )
	{
		/* Offset out of range: treat as fully scrolled. */
		if ( yOffset >= ( 1 << 28 ) )
			return true;
			
		/* Re-wrap only when the text changes. */
		if ( !text.equals( wrappedText ) )
			wrapText( text, maxLineLength );
			
		// The box clip is still set after return.
		g.setClip( textx, texty, maxLineLength, maxHeight );
		
		// Under ANCHOR_HCENTER drawText centres on x, so x moves to the centre of the box.
		if ( ( anchor & ANCHOR_HCENTER ) != 0 )
			textx += maxLineLength >> 1;
			
		// KEEP_CLIP makes each glyph narrow the box clip instead of replacing it.
		anchor |= KEEP_CLIP;
		
		// How far the scroll has gone past the bottom of the box.
		final int extraY = yOffset - maxHeight;
		
		// Lines are drawn only between one line above the box and one line below it.
		final int y2 = lineHeight + ( texty + maxHeight );
		final int y3 = texty - lineHeight;
		
		int textCumulatedHeight = wrappedCount * lineHeight;
		
		int lineIndex = 0;
		
		// The first line starts at the bottom of the box and rises as yOffset grows; with texty
		// 50, maxHeight 100 and yOffset 0 it sits at 150.
		for ( int iy = texty + maxHeight - yOffset; iy < y2; iy += lineHeight )
		{
			// Also skips lines more than 10 pixels off the screen.
			if ( iy > y3 && ( lineIndex < wrappedCount ) )
				if ( iy > -10 && iy < screenHeight + 10 )
				{
					drawText( g, wrappedLines[ lineIndex ], textx, iy, anchor );
				}
			
			// Counts every step, so line k is always at the start y plus k line heights, drawn or
			// not.
			++lineIndex;
			
		}
		
		// True once every line has risen above the box: 10 lines of 15 in a 100-pixel box give
		// true from yOffset 251.
		if ( extraY > textCumulatedHeight )
			return true;
		else
			return false;
			
	}
	
	/**
	 * Drops the paged text, so drawLines stops drawing until it is set up again.
	 */
	public static final void clearText()
	{
		pagingReady = false;
		textLines = null;
		pageStarts = null;
	}
	
	/**
	 * Fills the state from a 69069 linear congruential sequence, putting the high 16 bits of two
	 * successive values into each word.
	 */
	public static final void seedRandom( int seed )
	{
		for ( int i = 0; i < 624; ++i )
		{
			mtState[ i ] = seed & 0xFFFF0000;
			
			seed = 69069 * seed + 1;
			
			mtState[ i ] |= ( seed & 0xFFFF0000 ) >>> 16;
			
			seed = 69069 * seed + 1;
		}
		
		// Forces a full regeneration on the next draw.
		mtIndex = 624;
	}
	
	/** Next tempered Mersenne Twister output, regenerating the state when used up. */
	private static final int nextRandomBits()
	{
		// Regenerates all 624 words. The first loop pairs word i with i + 327, the second wraps
		// around to i - 297, and the last word pairs with word 0 and word 326.
		if ( mtIndex >= 624 )
		{
			if ( mtIndex == 625 )
				seedRandom( 4357 );
			
			int i;
			
			for ( i = 0; i < 624 - 327; ++i )
			{
				final int y = ( mtState[ i ] & 0x80000000 ) |
						( mtState[ i + 1 ] & 0x7fffffff );
				mtState[ i ] = mtState[ i + 327 ] ^ ( y >>> 1 ) ^ mtMagic[ y & 1 ];
			}
			
			for ( ; i < 624 - 1; ++i )
			{
				final int y = ( mtState[ i ] & 0x80000000 ) |
						( mtState[ i + 1 ] & 0x7fffffff );
				mtState[ i ] = mtState[ i - 297 ] ^ ( y >>> 1 ) ^ mtMagic[ y & 1 ];
			}
			
			final int y = ( mtState[ i ] & 0x80000000 ) | ( mtState[ 0 ] & 0x7fffffff );
			mtState[ i ] = mtState[ 326 ] ^ ( y >>> 1 ) ^ mtMagic[ y & 1 ];
			
			mtIndex = 0;
		}
		
		// The tempering shifts and masks spread state bits into the output.
		int x = mtState[ mtIndex++ ];
		
		x ^= x >>> 11;
		x ^= ( x << 7 ) & 0x9d2c5680;
		x ^= ( x << 15 ) & 0xefc60000;
		x ^= x >>> 18;
		
		return x;
	}
	
	/**
	 * Returns 0 to range - 1; range 0 throws ArithmeticException.
	 */
	public final static int nextRandom( final int range )
	{
		int rand = nextRandomBits();
		
		return positiveMod( rand, range );
	}
	
	/**
	 * Gives a non-negative remainder: for -7 and 3, -7 % 3 is -1, and (-1 + 3) % 3 is 2.
	 */
	public final static int positiveMod( int number, int divider )
	{
		return ( ( ( number % divider ) + divider ) % divider );
	}
	
	/**
	 * Reads an int length followed by one byte per character, the layout that writeString writes.
	 */
	public static final String readString( DataInputStream data ) throws IOException
	{
		final int len = data.readInt();
		
		final StringBuffer out = new StringBuffer( len );
		
		for ( int i = 0; i < len; ++i )
			out.append( (char) data.readByte() );
		
		return out.toString();
	}
	
	/**
	 * Keeps only the low 8 bits of each character.
	 */
	public static final void writeString( DataOutputStream data, String str ) throws IOException
	{
		final byte buf[] = new byte[ str.length() ];
		
		for ( int i = 0; i < str.length(); ++i )
			buf[ i ] = (byte) str.charAt( i );
		
		data.writeInt( buf.length );
		data.write( buf );
	}
	
	/**
	 * The id is not range-checked; a reset of language to 0 stays in place.
	 */
	public final static String getText( int id )
	{
		if ( language < 0 || language >= Texts.translations.length )
			language = 0;
		
		return Texts.translations[ language ][ id ];
	}
	
	/**
	 * The file holds a short title length, that many 2-byte chars, a short row count, then six
	 * shorts per row. Returns null if the read fails before LevelData exists.
	 */
	public final static LevelData loadLevel( String id )
	{
		LevelData out = null;
		
		try
		{
			StringBuffer str;
			
			// A missing resource gives a null stream, whose first read throws, and the catch turns
			// that into a null result.
			final InputStream levelStream = ( str = new StringBuffer() ).getClass()
					.getResourceAsStream( "/" + id + ".dat" );
			
			DataInputStream file;
			
			final int titleLength = ( file = new DataInputStream( levelStream ) ).readShort();
			
			for ( int i = 0; i < titleLength; ++i ) str.append( file.readChar() );
			
			final short itemCount = file.readShort();
			
			System.gc();
			
			out = new LevelData( str.toString(), itemCount );
			
			int iz = 0;
			
			// The loop counts down, but iz hands addRow the indexes 0, 1, 2 in file order.
			for ( int i = itemCount - 1; i >= 0; --i )
				out.addRow( file.readShort(),
					file.readShort(),
					file.readShort(),
					file.readShort(),
					file.readShort(),
					file.readShort(),
					iz++ );
			
			// A failure after LevelData is created returns it with only the rows read so far.
			file.close();
		}
		catch ( Throwable t )
		{}
		
		return out;
	}
	
	/**
	 * The file holds a short count; each animation then has a short frame count, a short looping
	 * flag, short ticks, and one short per frame. A read failure leaves the array with only the
	 * animations read so far.
	 */
	public final static FrameAnimation[] loadAnimations( String id )
	{
		FrameAnimation out[] = null;
		
		final InputStream animationStream = new StringBuffer().getClass()
				.getResourceAsStream( "/" + id + ".anm" );
		
		// A missing resource gives a null stream, and the first read throws inside the try.
		DataInputStream file = new DataInputStream( animationStream );
		
		try
		{
			final int itemCount = file.readShort();
			
			out = new FrameAnimation[ itemCount ];
			
			for ( int i = 0; i < itemCount; ++i )
			{
				final int animLength = file.readShort();
				final int looping = file.readShort();
				final short ticks = file.readShort();
				
				final int tmp[] = new int[ animLength ];
				
				for ( int j = 0; j < animLength; ++j )
					tmp[ j ] = file.readShort();
					
				final FrameAnimation anim = new FrameAnimation( tmp, ticks );
				
				out[ i ] = anim;
				
				// Any nonzero flag turns looping on; zero leaves the FrameAnimation default.
				if ( looping != 0 )
					anim.setLooping( true );
			}
			
			file.close();
		}
		catch ( Throwable t )
		{}
		
		return out;
	}
	
}
