package cyvanor.data;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

/** 
<b>Content Server Java Data Object.</b><br>
This is the main Content Server cross platform data object. It has
inbuilt parsing, encoding, and decoding functions. It can serialize
itself into a serialized flat file format or regular CGI form-post
format for maximum flexibility.

Each of the formats is interchangeable as well. All formats
transmit essentially the same data.

Note: The default encoding/decoding behavior is to decode and encode.
In other words, it is assumned that the HDA object is "raw text". It
a slower way of handling binary data and it will only correctly handle
data that has an equal number of slashes. The setEncodeFlags() method
may be used to change the decoding.

	<p>
LWDataBinder is used to marshal and unmarshal data to and from an easy to use hashtable.
LWDataBinder is used to : <br>
<ol><li> Read a stream and create an internal representation of the stream data. This is data
retrieved from a remote server. <br>
<li> Create a stream from LWDataBinders internal data structure. This is data to be stored or
sent back to a remote server.  <br>
</ol>

  </p>
 */
public class LWDataBinder implements Serializable 
{     
    /** Header strings */
    public static final String DATA_TYPES[] = { "Properties", 
                                                "OptionList", 
                                                "ResultSet", 
                                                "end" 
                                              };
    protected Properties m_localData    = null;
    protected Hashtable m_resultSets  = null;
    protected Hashtable m_optionLists = null;
    protected boolean   m_isJava      = true;
    protected boolean   m_isCgi       = false;

    protected BufferedInputStream m_fileInStream  = null;
    protected long                m_downloadedFileLength = -1;

    protected String    m_encoding    = null;

    /**
     * These values, 0, 1 and 3, are what parseFormat returns.
     */
    public int UNKNOWN_FORMAT  = 0;
    public int HDA_FORMAT      = 1;
    public int DOWNLOAD_FORMAT = 3;

    protected char[] m_tmpCharArray = null;
    protected byte[] m_tempByteBuf = new byte[1024];

    /**
    Sets the decoding flags.
    param cgiFlag When true, CGI (URL) decoding is used.
    param javaFlag When true, stream lines are decoded.
     */
    public void setEncodeFlags( boolean cgiFlag, boolean javaFlag )
    {
      // m_isCgi selects URL decoding over backslash decoding in decode().
      m_isCgi  = cgiFlag;
      m_isJava = javaFlag;
    }

    public LWDataBinder()
    {
      m_localData     = new Properties();
      m_resultSets    = new Hashtable();
      m_optionLists   = new Hashtable();
    }


    /**
     * Multipart state such as files, boundary and streams is not cleared.
     */
    public void clear()
    {
      m_localData.clear();
      m_resultSets.clear();
      m_optionLists.clear();
    }

    public Properties getLocalData()
    {
      return( m_localData );
    }

    public void setLocalData( Properties props )
    {
      // Keeps the caller's Properties object itself, so later putLocal calls write into it.
      m_localData = props;
    }

    public Vector getOptionList( String name )
    {
      return( (Vector)m_optionLists.get( name ) );
    }

    public Enumeration getOptionListList()
    {
      return m_optionLists.keys();
    }

  /**
  Get either a value from the local data or from a result set. If there
  are multiple values for the same string in the result set (from a
  different table), this code will return the first value.
  */
    public String get( String name )
    {
      // Local data wins over result sets. Only sets positioned on a row are checked, and Hashtable
      // enumeration order decides which set counts as first.
      String value = m_localData.getProperty( name );
      if( value == null )
      {
        Enumeration e = m_resultSets.elements();
        while( e.hasMoreElements() )
        {
          LWResultSet rset = (LWResultSet)e.nextElement();
          LWFieldInfo info = new LWFieldInfo();
          if( rset.isRowPresent() && rset.getLWFieldInfo( name, info ) )
          {
            value = rset.getStringValue( info.m_index );
            if( value == null )
            {
              // A field present but holding null reads as "". A name found nowhere returns null.
              value = "";
            }
            break;
          }
        }
      }
      return( value );
    }

  /**
  Get a value from the local data parameters only.
   */
    public String getLocal( String name )
    {
      return( m_localData.getProperty( name ) );
    }

    public void putLocal( String name, String value )
    {
      m_localData.put( name, value );
    }


    /**
    Returns this LWDataBinder in String format. The format is the one used
    by the server.
     */
    public String toString()
    {
      StringWriter sw = new StringWriter( 4096 );
      try
      {
        send( sw );
      }
      catch( IOException e )
      {
        e.printStackTrace();
      }
      return( sw.toString() );
    }


    public void merge( LWDataBinder source )
    {
      // Entries from the source overwrite entries with the same key. The clones are shallow, so
      // result sets and option vectors are then shared by both binders.
      mergeData( m_localData, (Properties)(source.m_localData.clone()) );
      mergeData( m_resultSets, (Hashtable)(source.m_resultSets.clone()) );
      mergeData( m_optionLists, (Hashtable)(source.m_optionLists.clone()) );
    }

    public boolean mergeData( Hashtable out, Hashtable in )
    {
      boolean success = true;
      try
      {
        Enumeration e = in.keys();
        while( e.hasMoreElements() )
        {
          // A non-String key throws here and stops the copy, leaving earlier keys already copied
          // and returning false.
          String key = (String)e.nextElement();
          Object value = in.get( key );
          out.put( key, value );
        }
      }
      catch( Exception e )
      {
        e.printStackTrace();
        success = false;
      }
      return( success );
    }

    /**
    Get Data from a String.
     */
    public boolean receive( String hdaData )
      throws ParseException, IOException
    {
      BufferedReader reader = new BufferedReader(new StringReader(hdaData));
      return( receive( reader, false ) );
    }
    
    public boolean receive( BufferedReader reader )
      throws ParseException, IOException
    {
      return( receive( reader, false ) );
    }
    /**
    Parses the stream passed in into local data. You must parse the header to
    know if you are getting a regular file stream or an hda connection.
     */
    public boolean receive( BufferedReader reader, boolean isHeaderOnly )
      throws ParseException, IOException
    {
      String [] types = DATA_TYPES;
      String line     = null;
      String name     = "";
      
      // Only a null here ends parsing normally. Inside a section, readLine is called with suppress
      // false, so a truncated section throws ParseException.
      while( (line = readLine( reader, true )) != null )
      {
        // Empty and one-character lines are ignored between sections.
        if( line.length() <= 1 )
        {
          continue;
        }
        int type = -1;
        
        // Determine which of several types of data this is.
        for( int i = 0; i < types.length; i++ )
        {
          if( line.charAt( 0 ) != '@' )
          {
            int loc = line.indexOf( "<?hda" );
            if( loc == 0 )
            {
              // We have returned the first lines of a whole file download.
              type = 4;
              break;
            }
            loc = line.indexOf( "Content-" );
            if( loc == 0 )
            {
              // We have returned the first lines of a whole file download.
              type = 4;
              break;
            }
            loc = line.indexOf( "StatusCode" );
            if( loc < 0 )
            {
              loc = line.indexOf( "StatusMessage" );
            }
            if( loc >= 0 )
            {
              parseNameValue( line.substring( loc ), "=" );
              type = 4;
              break;
            }
          }
          else if( line.startsWith( "@" + types[ i ] ) )
          {
            type = i;
            int index = line.indexOf( " " );
            if( index >= 0 )
            {
              name = line.substring( index ).trim();
            }
            break;
          }
        }
        boolean isResultSet = false;
        // Case numbers are indexes into DATA_TYPES, so reordering that array changes which parser
        // each header reaches. A type of 4 marks a download header or a status line and is skipped.
        switch( type )
        {
        case  0:  // Properties string
          parseProperties( name, reader );
          break;
        case  1:        
          parseOptionList( name, reader );
          break;
        case  2:
          parseResultSet( name, reader );
          isResultSet = true;
          break;
        case  3: // end message
          break;
        case  4: // more to come
          break;
        default:
          readToEnd( reader );
          break;
        }
        
        if( isHeaderOnly && isResultSet )
        {
          break;
        }
      }
      
      return( true );
    }

    protected boolean parseProperties( String name, BufferedReader reader )
      throws IOException, ParseException
    {
      Properties props = null;
      // An "Environment" section is parsed into a throwaway table and never reaches local data.
      // Every other section name merges into m_localData.
      if( name.equals( "Environment" ) )
      {
        props = new Properties();
      }
      else
      {
        props = m_localData;
      }
      if( readProperties( reader, props, "@end", true ) == false )
      {
        return( false );
      }
      return( true );
    }

    protected boolean readProperties( BufferedReader reader, 
                                      Properties     props,
                                      String         endMark,
                                      boolean        isJava )
      throws IOException, ParseException
    {
      String line = "";
      while( (line = readLine( reader, false )).equals( endMark ) == false )
      {
        if( isJava == true )
        {
          line = decode( line );
        }
        // Splits at the first '=', so values may contain '='. A line without '=' returns false
        // with the rest of the section left unread.
        int index = line.indexOf( '=' );
        if( index < 0 )
        {
          return( false );
        }
        String name   = line.substring( 0, index );
        String value  = line.substring( index+1 );
        props.put( name, value );
      }
      return( true );
    }

  /**
  Parse a string with a delimiter between name and value and put the
  pair into the local data.
   */
    protected boolean parseNameValue( String envPair, String delimiter )
    {
      String key = null;
      String value = null;
      int index = envPair.indexOf( delimiter );
      if( index < 0 )
      {
        key   = envPair;
        value = "";
      }
      else
      {
        key   = envPair.substring( 0, index );
        if( (index + 1) == envPair.length() )
        {
          value = "";
        }
        else
        {
          value = envPair.substring( index + 1 );
        }
      }
      m_localData.put( key, value );
      return( true );
    }

    /**
    Swallow everything until the till "@end" statement.
     */
    public void readToEnd( BufferedReader reader )
      throws ParseException, IOException
    {
      String line = "";
      // Needs an exact "@end" line, while parseOptionList stops at any line starting with "@end".
      // Ending the input first throws ParseException.
      do
      {
        line = readLine( reader, false );
      }while( line.equals( "@end" ) == false );
    }

  /**
  Read an option list from the stream.
   */
    protected void parseOptionList( String name, BufferedReader reader )
      throws IOException, ParseException
    {
      Vector options = new Vector();
      String line    = null;
      while( ((line = readLine( reader, false )) != null) && 
             line.startsWith( "@end" ) == false )
      {
        // Options are trimmed, and a list read under an existing name replaces the old one.
        String value = line.trim();
        options.addElement( value );
      }
      m_optionLists.put( name, options );
    }

    /**
    Read a line of data from the stream.
     */
    protected String readLine( BufferedReader reader, boolean suppress )
      throws ParseException, IOException
    {
      String line = reader.readLine();
      if( line == null && (suppress == false) )
      {
        throw new ParseException( "Input terminated before being able to read line.",
                                  -1 );
      }
      return( line );
    }

  /**
  Reads a result set from the stream and stores it under the given name.
   */
    protected void parseResultSet( String rName, BufferedReader reader )
        throws ParseException, IOException
    {    
      LWResultSet rSet = new LWResultSet();
      rSet.init( reader );
      m_resultSets.put( rName, rSet );
    }

    public Enumeration getResultSetList()
    {
      return m_resultSets.keys();
    }
    
    public LWResultSet getResultSet( String name )
    {
      return( (LWResultSet)m_resultSets.get( name ) );
    }

    public LWResultSet addResultSet( String name, LWResultSet rset )
    {
      return( (LWResultSet)m_resultSets.put( name, rset ) );
    }

    public LWResultSet removeResultSet( String name )
    {
      return( (LWResultSet)m_resultSets.remove( name ) );
    }

    /**
    Sends the local data, result sets and option lists to the writer.
    param writer Writer that receives the sections.
     */
    public void send( Writer writer )
      throws IOException
    {
      packageProperties( writer, m_localData, "LocalData" );

      // Package from a clone of the table.
      Hashtable tempRsets = (Hashtable)m_resultSets.clone();
      Enumeration e = tempRsets.keys();
      while( e.hasMoreElements() )
      {
        String key = (String)e.nextElement();
        LWResultSet rset = (LWResultSet)tempRsets.get( key );
        packageResultSet( writer, rset, key );
      }

      // Package from a clone of the table.
      Hashtable tempOptLists = (Hashtable)m_optionLists.clone();
      e = tempOptLists.keys();
      while( e.hasMoreElements() )
      {
        String key = (String)e.nextElement();
        Vector options = (Vector)tempOptLists.get( key );
        packageOptionList( writer, options, key );
      }

      if( writer != null )
      {
        try
        {
          writer.flush();
        }
        catch( IOException e2 )
        {
          e2.printStackTrace();
        }
      }
   }

    protected void packageProperties( Writer writer, Properties props, String name )
      throws IOException
    {
      // Empty local data writes no section at all.
      if( props.size() == 0 )
      {
        return;
      }

      String str = "";
      str += "@Properties " + LWStringUtils.encode( name ) + "\n";

      try
      {
        Enumeration e = props.keys();
        while( e.hasMoreElements() )
        {
          String key   = (String)e.nextElement();
          String value = props.getProperty( key );

          // Key and value are encoded together, matching receive, which decodes the whole line
          // before splitting at '='.
          String nameValue = key + "=" + value;
          str += LWStringUtils.encode( nameValue ) + "\n";
        }
      }
      catch( Exception e )
      {
        e.printStackTrace();
      }

      str += "@end\n";
      writer.write( str );
    }

    protected void packageResultSet( Writer    writer, 
                                     LWResultSet aSet,
                                     String    name )
        throws IOException
    {
      StringBuffer  strBuf  = new StringBuffer( "@ResultSet " +
                                                LWStringUtils.encode(name) +
                                                "\n" );
      char[] typeInfo = new char[] { ' ', '-', ' ' };
      try
      {
        int numOfFields = aSet.getNumFields();

        // Write the header section first
        // first field is the number of fields
        strBuf.append( Integer.toString( numOfFields ) );
        strBuf.append( '\n' );

        // Each field is written as its encoded name followed by " type\n" or " type maxLen\n" for
        // fixed length. For example, a fixed type 2 field with length 30 gives "name 2 30\n". A
        // non-fixed type 6 field is written as the name alone.
        for( int i = 0; i < numOfFields; i++ )
        {
          LWFieldInfo info = new LWFieldInfo();
          aSet.getIndexLWFieldInfo( i, info );
          
          strBuf.append( LWStringUtils.encode( info.m_name ) );
          if( (!info.m_isFixedLen) && (info.m_type == 6) )
          {
              strBuf.append( '\n' );
              continue;
          }

          // A single digit character, so only types 0 to 9 come out as one digit.
          char ch = (char)('0' + info.m_type);
          typeInfo[ 1 ] = ch;
          if( info.m_isFixedLen == false )
          {
              typeInfo[ 2 ] = '\n';
          }
          else
          {
              typeInfo[ 2 ] = ' ';
          }

          strBuf.append( typeInfo );
          if( info.m_isFixedLen )
          {
              strBuf.append( Integer.toString( info.m_maxLen ) );
              strBuf.append( '\n' );
          }
        }

        // This walks the result set's own cursor, which ends past the last row. After sending,
        // get() skips this set until the cursor is moved back onto a row.
        aSet.first();

        // Write the data section of the table
        while( aSet.isRowPresent() )
        {
          for( int i = 0; i < numOfFields; i++ )
          {
            String value = aSet.getStringValue( i );
            value = LWStringUtils.encode( value );
            strBuf.append( value );
            strBuf.append( '\n' );
          }
          aSet.next();
        }
      }
      catch( Exception e )
      {
        e.printStackTrace();
      }

      strBuf.append( "@end\n" );
      writer.write( strBuf.toString() );
    }

    protected void packageOptionList( Writer writer, Vector options, String name )
      throws IOException
    {
      String str = "";
      str += "@OptionList " + LWStringUtils.encode( name ) + "\n";

      try
      {
        int num = options.size();
        for( int i = 0; i < num; i++ )
        {
          String option = (String)options.elementAt( i );
          option = LWStringUtils.encode( option );
          str += option + "\n";
        }
      }
      catch( Exception e )
      {
        e.printStackTrace();
      }

      str += "@end\n";
      writer.write( str );
    }


    /***************************************************************************
     * The following implements the multipart HTTP post code.
     */

    protected Vector m_files    = new Vector();
    protected String m_breakStr = null;
    protected String m_boundary = null;
    protected String m_postStr  = null;
    private   Hashtable m_filesBytes = new Hashtable();

    /** 
     * Stores in v[0] the byte vector of the file path pointed at by the
     * "primaryFile" key and returns the byte count of its last chunk.
     */ 
    public int getPrimaryFileByteVector( Vector[] v )
    {
      return getFileByteVector(v, "primaryFile");
    }

    /** 
     * Stores in v[0] the byte vector of the file path pointed at by the
     * "alternateFile" key and returns the byte count of its last chunk.
     */ 
    public int getAlternateFileByteVector( Vector[] v )
    {
      return getFileByteVector(v, "alternateFile");
    }

    /** 
     * Stores in v[0] the byte vector of the file path pointed at by the
     * "lookupName" key and returns the byte count of its last chunk.
     */ 
    public int getFileByteVector( Vector[] v, String lookupName )
    {
      String name = m_localData.getProperty( lookupName );
      int retVal = 0;
      // The vector is keyed by the full path that was given to clientAddFile. An unregistered path
      // leaves v[0] null and returns 0.
      v[0] = (Vector) m_filesBytes.get( name );
      if ( v[0] != null )
      {
        // The leading count is removed from a copy, so the stored vector keeps it for later calls.
        v[0] = (Vector) v[0].clone();
        Integer i = (Integer) v[0].remove( 0 );
        retVal = i.intValue(); // byte length
      }
      return retVal;
    }
   
    /**
     * Adds a file the idc bean that has to be sent out in a multipart post.
     * This method should be called from the client side.
     * @param filePath The path of the file on the client.
     */
    public void clientAddFile( String filePath ) 
    {
      FileInputStream in = null;
      // Layout: element 0 is the byte count of the last chunk, followed by 64 KiB arrays. For
      // example, a 150000-byte file read in full chunks gives three arrays and a count of 18928.
      Vector fileBytes = new Vector();
      Integer lastCount = new Integer(0);
      fileBytes.add(lastCount);
      BufferedInputStream bin = null;
      try 
      {
        in = new FileInputStream(filePath);
        bin = new BufferedInputStream(in, 128 * 1024);
        int count = 0;
        while ( bin.available() > 0 ) 
        {
          byte[] bArray = new byte[64 * 1024];
          count = bin.read( bArray );
          fileBytes.add(bArray);
        }
        fileBytes.setElementAt( new Integer(count), 0 );
        // Stored only once the file was read, so a path that could not be read stays unregistered.
        // Files added here do not make isMultiPart true.
        m_filesBytes.put( filePath, fileBytes );
      }
      catch(FileNotFoundException fnf)
      {  
        fnf.printStackTrace();
      }
      catch(IOException e)
      {
        e.printStackTrace();
      }
      finally 
      {
        closeStreams( bin, null ); 
      }
    }

    /**
     * Adds a file the idc bean that has to be sent out in a multipart post.
     * This method should be called from the server side.
     * @param key The key to use for associating a file.
     * @param filePath The path of the file.
     */
    public void serverAddFile( String key, String filePath ) 
    {
      LWFileInfo fi = new LWFileInfo( key, filePath );
      m_files.add( fi );
    }

    /**
     * Adds a file the idc bean that has to be sent out in a multipart post.
     * @param key The key to use for associating a file.
     * @param filePath The file path to use to place the file in the data.
     * @param inputStream The input stream to use
     * @param fileByteLength The size of the file to be read from the inputStream.
     * A 0 or negative value means the whole inputStream is read.
     */
    public void serverAddFile( String      key, 
                               String      filePath, 
                               InputStream inputStream,
                               long        fileByteLength ) 
    {
      LWFileInfo fi = new LWFileInfo( key, filePath, inputStream, fileByteLength );
      m_files.add( fi );
    }

    /**
     * Returns true if there are multiparts, false otherwise.
     */
    public boolean isMultiPart()
    {
      return( m_files == null || m_files.size() == 0 ) ? false : true;
    }

    /**
     * Sends as a multipart post.
     */
    public void sendMultiPartPost( BufferedOutputStream out )
      throws IOException, ParseException
    {
      // prepareMultiPartPost must run first, since m_postStr, m_breakStr and each part header are
      // built there. The trailing break string ends the post.
      out.write( getBytes( m_postStr ) );
      sendFiles( out );
      out.write( getBytes( m_breakStr ) );
    }
    
    /**
     * Sends a JSP bean as a multipart post.
     */
    public void sendJspMultiPartPost( BufferedOutputStream out )
      throws IOException
    {
      // Needs setFileInStream first. The input is copied until read returns 0 or less, and it is
      // not closed here.
      BufferedInputStream input = getFileInStream();

      byte[] bytes = new byte[8192];

      int numRead;

      while ( (numRead = input.read( bytes )) > 0 )
      {
        out.write( bytes, 0, numRead );
      }
      
      out.flush();
    }
    
    /**
     * Prepares everything for a multipart post.
     * @param omitBoundaryString When true, the boundary string will be omitted.
     */
    public void prepareMultiPartPost( boolean omitBoundaryString )
    {
      // The boundary must exist before the other two steps, since both embed m_breakStr.
      prepareBoundary();
      createPostStr( omitBoundaryString );
      createFilePostInfo();
    }

    /**
     * Generates a boundary string and sets up the break string.
     */
    protected void prepareBoundary()
    {
      Random gen = new Random();
      
      // A new random boundary on every call. The long may be negative, so a '-' can follow the
      // dashes.
      m_boundary  = "----------------" + String.valueOf( gen.nextLong() );
      m_breakStr  = "--" + m_boundary + "\r\n";
    }

    /**
     * Creates the regular HDA buffer upto the point the file transfer begins in a multipart post.
     * @param omitBoundaryString When true, the boundary string will be omitted.
     */
    protected void createPostStr( boolean omitBoundaryString )
    {
      StringBuffer buff = new StringBuffer();
      if ( !omitBoundaryString )
      {
        buff.append("JavaBoundary=" + m_boundary + "\r\n" );
      }

      String name;
      String value;
      Enumeration enumeration = m_localData.keys();
      while( enumeration.hasMoreElements() )
      {
        name = (String)enumeration.nextElement();
        value = m_localData.getProperty( name );
        buff.append( m_breakStr );
        buff.append( "name=\"" );
        buff.append( name );
        buff.append( "\"\r\n\r\n" );
        // Values are written raw, without the encoding used by send.
        buff.append( value );
        buff.append( "\r\n" );
      }

      m_postStr = buff.toString();
    }

    /**
     * Creates the additional file info.
     */
    protected void createFilePostInfo()
    {
      if ( m_files == null || m_files.isEmpty() )
      {
         return;
      }

      int size = m_files.size();
      String filename;
      String fileStr;
      LWFileInfo fileInfo;
      for ( int i = 0; i < size; ++i )
      {
        fileInfo = (LWFileInfo)m_files.elementAt( i );
        if ( fileInfo != null )
        {
          filename = fileInfo.m_filePath;
          fileStr = m_breakStr;
          fileStr += "name=\"";
          fileStr += fileInfo.m_key;
          fileStr += "\"; filename=\"";
          fileStr += filename;
          fileStr += "\"\r\n";
          // Every file part is labelled text/plain whatever its content.
          fileStr += "Content-Type: text/plain";
          fileStr += "\r\n\r\n";
          fileInfo.m_filePostStr = fileStr;
        }
      }
    }

    /**
     * Counts number of bytes total to be sent out.
     */
    public long countBytes()
    {
      if ( isJspMultiPart() )
      {
        // For a JSP post, the "Content-length" local value is the whole count, or -1 if it does
        // not parse. When it is missing, the normal count below is used.
        String ct =  getLocal( "Content-length" );
        if ( ct != null )
        {
          return LWStringUtils.parseInteger( ct, -1 );
        }
      }

      long count = 0;
      if ( m_files != null )
      {  
        int size = m_files.size();
        LWFileInfo fileInfo;
        for ( int i = 0; i < size; ++i )
        {
          fileInfo = (LWFileInfo)m_files.elementAt( i );
          if ( fileInfo != null )
          {
            // A given byte length is what is sent, from a stream or a file. A stream without one
            // is sent whole and cannot be counted here.
            if ( fileInfo.m_fileByteLength > 0 )
            {
              count += fileInfo.m_fileByteLength;
            }
            else if ( fileInfo.m_inputStream == null )
            {
              String filename = fileInfo.m_filename;
              if( filename != null && filename.length() != 0 )
              {
                File aFile = new File( filename );
                if( aFile != null )
                {
                  count += aFile.length();
                }
              }
            }
            if( fileInfo.m_filePostStr != null )
            {
              // The extra 2 bytes match the "\r\r" written after each file part.
              count += fileInfo.m_filePostStr.getBytes().length + 2;
            }
          }
        }
      }

      if( m_postStr != null )
      {
        count += m_postStr.getBytes().length;
      }
      if( m_breakStr != null )
      {
        // The break string is counted once, matching the single terminator written by
        // sendMultiPartPost.
        count += ( m_breakStr.getBytes().length + 3 );
      }

      return count;
    }
    
    /**
     * Writes out the files to attach to the string stream.
     */
    protected void sendFiles( BufferedWriter writer )
      throws ParseException
    {
      if ( m_files == null ) 
      {
        return;
      }

      try
      {
        int size = m_files.size();
        LWFileInfo fileInfo;
        for ( int i = 0; i < size; ++i )
        {
          fileInfo = (LWFileInfo)m_files.elementAt( i );
          if ( fileInfo != null )
          {
             writer.write( fileInfo.m_filePostStr );
             sendFile( writer, fileInfo );
             writer.write( "\r\r" );
          }
        }
      }
      catch( IOException e )
      {
        e.printStackTrace();
        // I/O failures are reported as ParseException with offset -1.
        throw new ParseException( "File error. " + e.getMessage(), -1 );
      }
    }

    /**
     * Writes out a file to attach to the string stream.
     * @param writer The writer to use to write out the file information.
     * @param info The file to write out.
     */
    protected boolean sendFile( BufferedWriter writer, LWFileInfo info ) 
      throws IOException
    {
      BufferedReader bread = null;

      // Without a path or stream nothing is sent and true is returned. A missing file returns
      // false.
      if( info.m_inputStream == null )
      {
        if ( info.m_filePath == null || info.m_filePath.equals("") )
        {
          return true;
        }
  
        // Verify existence of file.
        File file = new File( info.m_filePath );
        if( file.exists() == false )
        {
          // OK, then we can't proceed.
          return( false );
        }
        FileReader fread = new FileReader( info.m_filePath );
        bread = new BufferedReader( fread );
      }
      else
      {
        bread = new BufferedReader( new InputStreamReader( info.m_inputStream ) );
      }

      try
      {
        // Characters are copied as they are, line breaks included.
        char[] buf = new char[ 8192 ];
        int numRead;
        while( (numRead = bread.read( buf )) != -1 )
        {
          writer.write( buf, 0, numRead );
        }
      }
      finally
      {
        LWStringUtils.closeReaderAndWriter( bread, null );
      }

      return( true );
    }

    /**
     * Writes out the files to attach to the output stream.
     */
    protected void sendFiles( BufferedOutputStream out ) 
      throws ParseException
    {
      if ( m_files == null ) 
      {
        return;
      }

      try
      {
        int size = m_files.size();
        LWFileInfo fileInfo;
        for ( int i = 0; i < size; ++i )
        {
          fileInfo = (LWFileInfo)m_files.elementAt( i );
          if ( fileInfo != null )
          {
             out.write( getBytes( fileInfo.m_filePostStr ) );
             sendFile( out, fileInfo );
             out.write( getBytes( "\r\r" ) );
          }
        }
      }
      catch( IOException e )
      {
        e.printStackTrace();
        throw new ParseException( "File error. " + e.getMessage(), -1 );
      }
    }

    /**
     * Writes out a file to attach to the output stream.
     * @param output The output stream to use to write out the file information.
     * @param info The file to write out.
     */
    protected boolean sendFile( BufferedOutputStream output, LWFileInfo info ) 
      throws IOException
    {
      BufferedInputStream bin = null;

      if( info.m_inputStream == null )
      {
        if ( info.m_filePath == null || info.m_filePath.equals("") )
        {
          return true;
        }
  
        // Verify existence of file.
        File file = new File( info.m_filePath );
        if( file.exists() == false )
        {
          // OK, then we can't proceed.
          return( false );
        }
        FileInputStream in = new FileInputStream( info.m_filePath );
        bin = new BufferedInputStream( in );
      }
      else
      {
        bin = new BufferedInputStream( info.m_inputStream );
      }
      try
      {
         pipeBytes( output, bin, info.m_fileByteLength );
      }
      finally
      {
        // A stream passed to serverAddFile is closed here as well, so it is used up after one
        // send.
        closeStreams( bin, null );
      }
      return( true );
    }

    /**
     * Pipes bytes out.
     * @param bout The binary output stream.
     * @param bin The binary input stream.
     * @param byteLength Number of bytes to pipe; 0 or less pipes the whole stream.
     */ 
    protected void pipeBytes( BufferedOutputStream bout,
                              BufferedInputStream  bin, 
                              long                 byteLength )
      throws IOException
    {
      int c;
      long sendLen = 0;
      while ((c = bin.read()) != -1) 
      {
        bout.write(c);
        sendLen++;
        // A positive byteLength caps the copy. 0 or less copies to end of stream.
        if ( byteLength > 0 && 
             sendLen == byteLength )
        {
          break;
        }
      }
  
      bout.flush();
    }

    public String getBoundary()
    {
      return m_boundary;
    }

    public void closeStreams( InputStream in, OutputStream out ) 
    {
    	try 
    	{
        // The output is closed before the input. Close failures are ignored and null streams are
        // skipped.
        if( out != null ) 
    	  {
          out.close();
        }
    	} 
      catch( Exception ignore ) 
    	{
    	}
    	
    	try 
    	{
        if( in != null ) 
    	  {
        	in.close();
        }
    	} 
      catch( Exception ignore ) 
    	{
      }
    }


    /**
     * Saves the stream to a file, skipping a leading IDCFILE header
     * in the first block if present.
     */
    public void saveFile( InputStream bis, 
                          String      outFileName,
                          int         size ) throws IOException
    {
      FileOutputStream outStream = null;
     
      try
      {
        outStream = new FileOutputStream( outFileName );

        int numRead = 0;
        int arraySize = 10240;
        byte[] buff = new byte[arraySize];
        boolean firstTime = true;
        while ( (numRead = bis.read( buff, 0, arraySize )) != -1 )
        {
          int offset = 0;
          // The 24-byte header is skipped only when the first read returns at least 24 bytes and
          // they contain "IDCFILE". For example, a first read of 10240 bytes carrying the marker
          // writes 10216 bytes.
          if ( firstTime && (numRead >= 24) )
          {
            String t = new String( buff, 0, 24 );
            if ( t.indexOf( "IDCFILE" ) >= 0 )
            {
              offset = 24;
            }
          }
          outStream.write( buff, offset, numRead - offset );
          firstTime =false;
        }
      }
      finally 
	    {
        closeStreams( null, outStream );  
      }
    }

    public int parseFormat( BufferedInputStream bis )
    {
      String line  = null;
      String fileInfo = null;      
      int    formatType = UNKNOWN_FORMAT;
      try
      {
        // Header lines are read until the blank line that ends them. Lines starting with '@' or
        // "<?hda" mean HDA data has begun, and that line has already been consumed from the
        // stream.
        while( (line = readStreamLineEx( bis )) != null )
        {
          if ( line.length() == 0 )
          {
            // The mark allows a reset when the next 24 bytes hold no "IDCFILE" marker, so the body
            // is then read from its start. When the marker is present, the 24 bytes stay consumed.
            bis.mark(100);
            int arraySize = 100;
            byte[] inByte = new byte[arraySize];
            bis.read( inByte, 0, 24 );
            
            fileInfo = new String( inByte, 0, 24 );
            int index = fileInfo.indexOf( "IDCFILE" );
            if ( index < 0 )
            {
              fileInfo = null; 
              bis.reset();
            }
            else
            {     
              // Takes the text after the seven-letter marker, leaving off the last of the 24
              // characters. If it does not parse, m_downloadedFileLength is set to -1.
              fileInfo = fileInfo.substring( index + 7, fileInfo.length() - 1 );
              m_downloadedFileLength = 
                LWStringUtils.parseLong( fileInfo, -1 );
            }
            break;
          }
          else if ( line.charAt( 0 ) == '@' )
          {
            formatType = HDA_FORMAT;
            break;
          }
          else if ( line.indexOf( "<?hda" ) == 0 )
          {
            formatType = HDA_FORMAT;
            break;
          }
          else if ( line.startsWith( "file.encoding" ) )
          {
            continue;
          }

          // m_isJava only controls the decoding of these header lines. readProperties is always
          // passed true by parseProperties.
          if( m_isJava == true )
          {
            line = decode( line );
          }

          int index = line.indexOf( ':' );
          if( index >= 0 )
          {
            String name      = line.substring( 0, index );
            // Only the value is trimmed, so a name keeps any spaces it had before the colon.
            String value     = line.substring( index+1 ).trim();
            putLocal( name, value );
          }
        }
      }
      catch( Exception e )
      {
        e.printStackTrace();
      }
      // Without a marker the stream is treated as HDA. With one, the marker text is stored under
      // "IDCFILE" and DOWNLOAD_FORMAT is returned.
      if ( formatType == UNKNOWN_FORMAT )
      {
        if ( fileInfo == null )
        {
          formatType = HDA_FORMAT;
        }
        else
        {
          putLocal("IDCFILE", fileInfo);
          formatType = DOWNLOAD_FORMAT;
        }
      }
     return formatType; 
    }

    /**
    Decodes a string, using CGI (URL) decoding when m_isCgi is set and
    backslash escapes otherwise.

    returns string (never null)
     */
    public String decode( String in )
    {
      int length = in.length();
      if( length == 0 )
        return "";

      // The scratch array is an instance field, grown only when too short, so all decode calls on
      // one binder share it.
      if( m_tmpCharArray == null || m_tmpCharArray.length < length )
        m_tmpCharArray = new char[ length ];

      char[] chars = m_tmpCharArray;
      in.getChars( 0, length, chars, 0 );

      int i=0, j=0;
      char ch;
      boolean isMutated = false;
    
      if( m_isCgi == true )
      {
        // Phase 1: scanning
        while( i < length )
        {
          ch = chars[ i ];
          if ( ch == '+' || ch == '%' )
          {
              isMutated = true;
              break;
          }
          i++;
        }
        // Decoding is done in place. j never passes i because every escape turns several
        // characters into one, and the unchanged prefix before i stays where it is.
        j = i;

        // phase II: decoding
        while (i < length) 
        {
          ch = chars[i++];
          switch (ch) 
          {
          case '+':
            ch = ' ';
            break;
          case '%':
            if (i+1 < length) 
            {
              ch = (char)Integer.parseInt( in.substring(i, i+2), 16 );
              i += 2;
            } 
            else
            {
              System.out.println( "Error decoding string. The string is badly formatted." );
            }
          default:
            break;
          }
          chars[j++] = ch;
        }
      }
      else
      {
        // Phase 1: scanning
        while( i < length )
        {
          ch = chars[ i ];
          if ( ch == '\\' )
          {
              isMutated = true;
              break;
          }
          i++;
        }
        j = i;
                
        // phase II: decoding
        while (i < length) 
        {
          ch = chars[i];
          if( ch == '\\' && i + 1 < length )
          {
            i++;
            ch = chars[i];
                          
            switch( ch )
            {
            case 'r':
              ch = '\r';
              break;
            case 'n':
              ch = '\n';
              break;
            default:
              break;
            }
          }
          i++;
          chars[j++] = ch;
        }
      }

      // When nothing needed decoding, the original string is returned without a copy.
      String outStr = (isMutated == true) ? 
        (new String( chars, 0, j )) : in;
        
      return( outStr );
    }

    /**
    Reads one line from the stream, without the trailing line break,
    and leaves the stream positioned after that line.
     */
    public String readStreamLineEx( BufferedInputStream inStream )
      throws IOException
    {
      int curCount       = 0;
      int bufSize        = 0;
      int skipAmount     = 0;
      boolean foundIt = false;
      boolean foundCR = false;

      while( foundIt == false )
      {
        // The mark is reset before every read, so it only ever has to cover the current 256-byte
        // chunk. That is well inside the 512-byte limit, and the newline is always found in the
        // last chunk read.
        inStream.mark( 512 );
        // Grows the buffer by doubling when the next 256-byte read would not fit with a spare
        // byte. For example, a 1024-byte buffer with curCount 768 becomes 2048 bytes with its
        // contents kept.
        if( (curCount + 256) >= m_tempByteBuf.length )
        {
          int tempBufSize = m_tempByteBuf.length;
          byte[] tempBuf = new byte[ tempBufSize ];
          System.arraycopy( m_tempByteBuf, 0, tempBuf, 0, tempBufSize );

          m_tempByteBuf = new byte[ tempBufSize * 2 ];
          System.arraycopy( tempBuf, 0, m_tempByteBuf, 0, tempBufSize );
        }

        int readCount = inStream.read( m_tempByteBuf, curCount, 256 );
        // End of stream always throws, even after a partial line, so a final line without a line
        // break is never returned.
        if( readCount < 0 )
        {
          throw new IOException( "Stream terminated before being able to read HTTP protocol line." );
        }

        int newCount = curCount + readCount;
        for( int i = curCount; (i < newCount && foundIt == false); i++ )
        {
          // Bytes are cast straight to char when looking for the line break, and the finished line
          // is built with the platform default charset. A line may span several 256-byte reads
          // because earlier chunks stay in the buffer.
          char ch = (char)(m_tempByteBuf[ i ]);
          if( ch == '\n' )
          {
            bufSize     = i;
            skipAmount  = i - curCount + 1;

            // foundCR is kept across reads, so a CR that ends one chunk still drops from the line
            // when the LF starts the next chunk.
            if( foundCR == true )
            {
              bufSize--;
            }
            foundIt = true;
          }
          foundCR = (ch == '\r');
        }

        curCount = newCount;
      }

      // Goes back to the start of the last chunk and skips just past the newline, leaving the
      // stream at the first byte of the next line.
      inStream.reset();
      inStream.skip( skipAmount );
      return( new String( m_tempByteBuf, 0, bufSize ) );
    }

    protected byte[] getBytes( String str ) throws UnsupportedEncodingException
    {
      if ( m_encoding == null )
      {
        // Uses the platform default charset until setFileEncoding is given a non-null name. After
        // that, it cannot be reset to the default.
        return str.getBytes();
      }
      return str.getBytes( m_encoding );
    }

    public BufferedInputStream getFileInStream()
    {
      return m_fileInStream;
    }

    public long getDownloadedFileLength()
    {
      return m_downloadedFileLength;
    }

    public void setFileInStream( BufferedInputStream in )
    {
       m_fileInStream = in;
    }
    
    public boolean isJspMultiPart()
    {
      // JSP mode is decided only by whether an input stream has been set.
      return( m_fileInStream != null );
    }
    
    public String getFileEncoding()
    {
      return m_encoding;
    }
    
    public void setFileEncoding( String encoding )
    {
      if ( encoding != null )
      {
        m_encoding = encoding;
      }
    }
}
