package common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import main.HighScoreEntry;

/**
 * One high-score table, best first, kept as one record of an RMS record store: a count, then
 * that many rows in the layout of HighScoreEntry.write.
 */
public final class ScoreStore
{
	public int					count;
	
	public HighScoreEntry[]		entries;
	
	public ScoreStore( HighScoreEntry template, int capacity, String recordStoreName )
	{
		entries = new HighScoreEntry[ capacity ];
		
		try
		{
			final RecordStore rs = RecordStore.openRecordStore( recordStoreName, true );
			
			final RecordEnumeration re = rs.enumerateRecords( null, null, false );
			
			// A new store has no record, and the table stays empty.
			if ( re.hasNextElement() )
			{
				final DataInputStream data = new DataInputStream( new ByteArrayInputStream( re.nextRecord() ) );
				
				final int stored = data.readInt();
				
				for ( int i = 0; i < stored && count < capacity; ++i )
				{
					final HighScoreEntry entry = template.createEmpty();
					
					entry.read( data );
					
					entries[ count++ ] = entry;
				}
			}
			
			re.destroy();
			rs.closeRecordStore();
		}
		catch ( Exception e )
		{}
	}
	
	/** Puts the entry below every row that scores higher; a full table drops its lowest row. */
	public final void insert( HighScoreEntry entry )
	{
		int at = 0;
		
		while ( at < count && !entry.isScoreHigherThan( entries[ at ] ) )
			++at;
		
		if ( at >= entries.length )
			return;
		
		if ( count < entries.length )
			++count;
		
		for ( int i = count - 1; i > at; --i )
			entries[ i ] = entries[ i - 1 ];
		
		entries[ at ] = entry;
	}
	
	public final void save( String recordStoreName )
	{
		try
		{
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			
			final DataOutputStream data = new DataOutputStream( bytes );
			
			data.writeInt( count );
			
			for ( int i = 0; i < count; ++i )
				entries[ i ].write( data );
			
			final byte[] buf = bytes.toByteArray();
			
			final RecordStore rs = RecordStore.openRecordStore( recordStoreName, true );
			
			final RecordEnumeration re = rs.enumerateRecords( null, null, false );
			
			if ( re.hasNextElement() )
				rs.setRecord( re.nextRecordId(), buf, 0, buf.length );
			else
				rs.addRecord( buf, 0, buf.length );
			
			re.destroy();
			rs.closeRecordStore();
		}
		catch ( Exception e )
		{}
	}
}
