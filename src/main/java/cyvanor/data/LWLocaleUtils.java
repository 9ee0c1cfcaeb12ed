/*
 * Turns each JDBC-style timestamp held as a string in a binder into the date format held by
 * LocaleLoader. The work happens in place, on the binder's local properties and on every cell of
 * every result set. localizeBinder reads the shared format once per call and passes one parser and
 * one formatter to localizeDate for each value. Values that are not whole timestamps pass through
 * unchanged.
 */
package cyvanor.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
Rewrites the dates that the server sends into the user's date format, once
LocaleLoader has loaded it.
 */
public class LWLocaleUtils
{
    /** The one form the server sends dates in, the JDBC timestamp: {ts 'yyyy-MM-dd HH:mm:ss'}, fraction optional. */
    protected static final Pattern TIMESTAMP =
      Pattern.compile( "\\{ts '(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})(\\.\\d*)?'\\}" );

    /**
    Localizes every date value in the local data and in every result set row,
    and leaves each result set's cursor on its first row.
     */
    public static void localizeBinder( LWDataBinder binder )
    {
      String format = LocaleLoader.getDateFormat();
      // With no format loaded, the binder is left untouched, values and cursors alike.
      if( format == null )
      {
        return;
      }
      // The parser sees only the seconds part captured by the pattern, so {ts '2026-12-16
      // 09:05:00.123'} parses as 2026-12-16 09:05:00 and, with dd.MM.yyyy HH:mm, becomes
      // 16.12.2026 09:05.
      SimpleDateFormat in  = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
      SimpleDateFormat out = new SimpleDateFormat( format );

      Properties props = binder.getLocalData();
      Enumeration e = props.keys();
      while( e.hasMoreElements() )
      {
        Object key = e.nextElement();
        Object value = props.get( key );
        if( value instanceof String )
        {
          props.put( key, localizeDate( (String)value, in, out ) );
        }
      }

      e = binder.getResultSetList();
      while( e.hasMoreElements() )
      {
        LWResultSet rset = binder.getResultSet( (String)e.nextElement() );
        // Every row is visited, which moves the cursor; it is put back on the first row once the
        // set is done.
        for( rset.first(); rset.isRowPresent(); rset.next() )
        {
          for( int i = 0; i < rset.getNumFields(); i++ )
          {
            rset.setStringValue( i, localizeDate( rset.getStringValue( i ), in, out ) );
          }
        }
        rset.first();
      }
    }

    protected static String localizeDate( String value, SimpleDateFormat in, SimpleDateFormat out )
    {
      // A null value, or one with text around the timestamp, fails the whole-string match and is
      // returned as is; a match that still fails to parse is returned unchanged too.
      Matcher m = (value == null) ? null : TIMESTAMP.matcher( value );
      if( m == null || m.matches() == false )
      {
        return( value );
      }
      try
      {
        return( out.format( in.parse( m.group( 1 ) ) ) );
      }
      catch( ParseException e )
      {
        return( value );
      }
    }
}
