/*
 * Static helpers for escaping values onto single HDA lines, reading loose booleans and numbers
 * with a fallback, building URL-encoded form posts from properties, and copying or closing
 * streams. Both stream readers funnel through pipe. The close helpers swallow every failure, so
 * they can run in cleanup code without masking an earlier error.
 */
package cyvanor.data;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

/**
String, conversion and stream helpers shared by the binder and the connector.
 */
public class LWStringUtils
{
    /**
    Escapes backslash, line feed and carriage return, the inverse of the
    binder's backslash decoding, so that a value stays on one HDA line.
    A null value gives "".
     */
    public static String encode( String in )
    {
      if( in == null )
      {
        return( "" );
      }
      // The 16 extra characters leave room for a few escapes before the buffer must grow; each
      // escape adds one character.
      StringBuffer buf = new StringBuffer( in.length() + 16 );
      for( int i = 0; i < in.length(); i++ )
      {
        char ch = in.charAt( i );
        switch( ch )
        {
        case '\\':
          // Example: c:\dir becomes c:\\dir, and a line feed becomes the two characters backslash
          // and n.
          buf.append( "\\\\" );
          break;
        case '\n':
          buf.append( "\\n" );
          break;
        case '\r':
          buf.append( "\\r" );
          break;
        default:
          buf.append( ch );
          break;
        }
      }
      return( buf.toString() );
    }

    /**
    "1", "true" and "yes" (any case, or their first letter) are true; "0",
    "false" and "no" are false; anything else, null included, gives the
    default.
     */
    public static boolean convertToBool( String value, boolean defaultValue )
    {
      if( value == null || value.length() == 0 )
      {
        return( defaultValue );
      }
      // Only the first character counts, so "Yes" and "yikes" are both true, and "2" gives the
      // default.
      char ch = Character.toLowerCase( value.charAt( 0 ) );
      if( ch == '1' || ch == 't' || ch == 'y' )
      {
        return( true );
      }
      if( ch == '0' || ch == 'f' || ch == 'n' )
      {
        return( false );
      }
      return( defaultValue );
    }

    /**
    Writes the properties as a CGI form post: URL-encoded name=value pairs
    joined by '&'.
     */
    public static String propsToString( Properties props )
    {
      StringBuffer buf = new StringBuffer();
      try
      {
        // Pairs come in the table's enumeration order, not in the order they were put.
        Enumeration e = props.keys();
        while( e.hasMoreElements() )
        {
          String key = (String)e.nextElement();
          if( buf.length() > 0 )
          {
            buf.append( '&' );
          }
          buf.append( URLEncoder.encode( key, "UTF-8" ) );
          buf.append( '=' );
          // Example: key dDocName with value "a&b=c d" gives dDocName=a%26b%3Dc+d.
          buf.append( URLEncoder.encode( props.getProperty( key ), "UTF-8" ) );
        }
      }
      catch( UnsupportedEncodingException e )
      {
        // Every Java platform must support UTF-8, so this branch is not expected to run; if it
        // did, the pairs built so far would be returned.
        e.printStackTrace();
      }
      return( buf.toString() );
    }

    /**
    Closes the streams and then the socket. Nulls are skipped and close
    failures are ignored.
     */
    public static void closeStreams( Socket socket, InputStream in, OutputStream out )
    {
      // Output goes first so it is closed before its socket, and the socket is closed last because
      // closing it also ends both of its streams.
      close( out );
      close( in );
      close( socket );
    }

    public static void closeReaderAndWriter( Reader reader, Writer writer )
    {
      close( writer );
      close( reader );
    }

    protected static void close( Closeable closeable )
    {
      try
      {
        if( closeable != null )
        {
          closeable.close();
        }
      }
      catch( Exception ignore )
      {
      }
    }

    /**
    Reads the stream to its end with the platform's default charset. A null
    stream or a failed read gives what was read so far, "" at least.
     */
    public static String convertStreamToString( InputStream in )
    {
      return( convertStreamToString( in, null ) );
    }

    public static String convertStreamToString( InputStream in, String charset )
    {
      // Collecting into memory keeps the bytes already read, so a failed read can still return
      // them.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try
      {
        if( in != null )
        {
          pipe( in, bytes );
        }
        // An unknown charset name throws UnsupportedEncodingException, an IOException, which the
        // catch turns into the default-charset text.
        return( (charset == null) ? bytes.toString() : bytes.toString( charset ) );
      }
      catch( IOException e )
      {
        e.printStackTrace();
        return( bytes.toString() );
      }
    }

    /**
    Writes the stream, to its end, into the named file.
     */
    public static void saveStreamToFile( InputStream in, String fileName )
      throws IOException
    {
      // The file is created or truncated before any byte is read, so a failed read leaves a
      // partial or empty file; the input stream is left open for the caller.
      FileOutputStream out = new FileOutputStream( fileName );
      try
      {
        pipe( in, out );
      }
      finally
      {
        out.close();
      }
    }

    protected static void pipe( InputStream in, OutputStream out )
      throws IOException
    {
      byte[] buf = new byte[ 8192 ];
      int numRead;
      // Copies in 8 KiB chunks until read returns -1; a stream that never ends keeps this loop
      // running.
      while( (numRead = in.read( buf )) != -1 )
      {
        out.write( buf, 0, numRead );
      }
    }

    public static long parseLong( String value, long defaultValue )
    {
      try
      {
        // Trimming accepts " 12 "; null, blank, non-numeric or out-of-range text all fall back to
        // the default.
        return( Long.parseLong( value.trim() ) );
      }
      catch( Exception e )
      {
        return( defaultValue );
      }
    }

    public static int parseInteger( String value, int defaultValue )
    {
      try
      {
        // Example: "99999999999" overflows an int and gives the default.
        return( Integer.parseInt( value.trim() ) );
      }
      catch( Exception e )
      {
        return( defaultValue );
      }
    }
}
