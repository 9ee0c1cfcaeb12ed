/*
 * Parses one result set section into field descriptions and rows of decoded strings, then serves
 * values by index or name at a movable cursor. init must run before any other call, since it fills
 * both lists and places the cursor. Reads go through getFieldIndex and isRowPresent, so an unknown
 * name or a cursor off the rows gives null, never an exception.
 */
package cyvanor.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
A table of string values read from an HDA result set section, with a cursor
on the current row.
 */
public class LWResultSet
{
    /**
     * LWFieldInfo entries in column order; the position in this vector equals each entry's
     * m_index.
     */
    protected Vector m_fields     = new Vector();
    /**
     * One String array per row, each as long as the field count read by init.
     */
    protected Vector m_rows       = new Vector();
    /**
     * Zero-based; it may point past the rows, which isRowPresent reports as no row.
     */
    protected int    m_currentRow = 0;

    /**
    Reads the section that LWDataBinder.packageResultSet writes: the field
    count, a line per field ("name", "name type" or "name type maxLen"), then
    the values row by row up to "@end". The cursor is left on the first row.
     */
    public void init( BufferedReader reader )
      throws ParseException, IOException
    {
      // A fresh binder is used only for its readLine and decode, so values are decoded with that
      // binder's default settings.
      LWDataBinder decoder = new LWDataBinder();
      String line = decoder.readLine( reader, false ).trim();
      // A missing or non-numeric count becomes -1 through the fallback and is rejected, as is any
      // negative count.
      int numFields = LWStringUtils.parseInteger( line, -1 );
      if( numFields < 0 )
      {
        throw new ParseException( "Bad field count '" + line + "' in result set.", -1 );
      }

      for( int i = 0; i < numFields; i++ )
      {
        // Space-separated tokens: "dDocName 6 30" gives name dDocName, type 6, fixed length 30;
        // "dDocTitle" alone keeps type 6 and variable length; a non-numeric length becomes 0.
        StringTokenizer st = new StringTokenizer( decoder.readLine( reader, false ), " " );
        LWFieldInfo info = new LWFieldInfo();
        info.m_index = i;
        info.m_name  = st.hasMoreTokens() ? decoder.decode( st.nextToken() ) : "";
        if( st.hasMoreTokens() )
        {
          info.m_type = LWStringUtils.parseInteger( st.nextToken(), 6 );
        }
        if( st.hasMoreTokens() )
        {
          info.m_isFixedLen = true;
          info.m_maxLen     = LWStringUtils.parseInteger( st.nextToken(), 0 );
        }
        m_fields.addElement( info );
      }

      // The line read by the loop test is the row's first value and the rest are read inside, so
      // with 3 fields the lines "1", "ABC", "Title one" form one row.
      while( (line = decoder.readLine( reader, false )).equals( "@end" ) == false )
      {
        String[] row = new String[ numFields ];
        for( int i = 0; i < numFields; i++ )
        {
          if( i > 0 )
          {
            line = decoder.readLine( reader, false );
          }
          row[ i ] = decoder.decode( line );
        }
        m_rows.addElement( row );
      }
      first();
    }

    public int getNumFields()
    {
      return( m_fields.size() );
    }

    /**
    Copies the description of the field at the index into info. Returns false
    when there is no such field.
     */
    public boolean getIndexLWFieldInfo( int index, LWFieldInfo info )
    {
      // getFieldIndex returns -1 for an unknown name, which this check turns into false.
      if( index < 0 || index >= m_fields.size() )
      {
        return( false );
      }
      LWFieldInfo field = (LWFieldInfo)m_fields.elementAt( index );
      // Values are copied into the caller's object, so changing info afterwards leaves the stored
      // description as it was.
      info.m_name       = field.m_name;
      info.m_index      = field.m_index;
      info.m_type       = field.m_type;
      info.m_isFixedLen = field.m_isFixedLen;
      info.m_maxLen     = field.m_maxLen;
      return( true );
    }

    /**
    Copies the description of the named field into info. Returns false when
    there is no such field.
     */
    public boolean getLWFieldInfo( String name, LWFieldInfo info )
    {
      return( getIndexLWFieldInfo( getFieldIndex( name ), info ) );
    }

    protected int getFieldIndex( String name )
    {
      // Linear and case-sensitive; with duplicate names the first one wins.
      for( int i = 0; i < m_fields.size(); i++ )
      {
        if( ((LWFieldInfo)m_fields.elementAt( i )).m_name.equals( name ) )
        {
          return( i );
        }
      }
      return( -1 );
    }

    public boolean first()
    {
      // Returns false on an empty set, which lets a for loop over the rows end at once.
      m_currentRow = 0;
      return( isRowPresent() );
    }

    public boolean next()
    {
      // The cursor moves even past the last row; it stays there, with every read giving null,
      // until first or setCurrentRow moves it back.
      m_currentRow++;
      return( isRowPresent() );
    }

    public boolean isRowPresent()
    {
      return( m_currentRow >= 0 && m_currentRow < m_rows.size() );
    }

    public int getCurrentRow()
    {
      return( m_currentRow );
    }

    public void setCurrentRow( int row )
    {
      // Not range-checked; an out-of-range row simply makes isRowPresent false.
      m_currentRow = row;
    }

    /**
    Returns the value of the field at the index in the current row, or null
    when there is no current row or no such field.
     */
    public String getStringValue( int index )
    {
      if( isRowPresent() == false || index < 0 || index >= m_fields.size() )
      {
        return( null );
      }
      return( ((String[])m_rows.elementAt( m_currentRow ))[ index ] );
    }

    public String getStringValue( String name )
    {
      return( getStringValue( getFieldIndex( name ) ) );
    }

    /**
    Sets the value of the field at the index in the current row.
     */
    public void setStringValue( int index, String value )
    {
      // Writes with no current row or a bad index are dropped without notice.
      if( isRowPresent() && index >= 0 && index < m_fields.size() )
      {
        ((String[])m_rows.elementAt( m_currentRow ))[ index ] = value;
      }
    }
}
