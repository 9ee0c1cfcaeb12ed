/*
 * Pairs a post part name with a file path and, optionally, a stream and a byte count. The
 * two-argument constructor is for a file read from disk. The four-argument one reuses it, so a
 * streamed file still gets its path as both m_filePath and m_filename.
 */
package cyvanor.data;

import java.io.InputStream;

/**
A file to be sent in a multipart post, read either from its path or from a
stream given with it.
 */
public class LWFileInfo
{
    /** The name of the post part that carries the file. */
    public String      m_key            = null;
    /** The path given for the file; it is also the filename of the part. */
    public String      m_filePath       = null;
    /** The file that countBytes sizes. */
    public String      m_filename       = null;
    /**
     * The stream given with the file, if any; it stays null when only a path is given.
     */
    public InputStream m_inputStream    = null;
    /** Number of bytes to send; 0 or less sends the whole file or stream. */
    public long        m_fileByteLength = 0;
    /** The part header written before the file's bytes. */
    public String      m_filePostStr    = null;

    /**
     * The path fills both m_filePath and m_filename, so the part's filename and the file that is
     * sized are the same until changed.
     */
    public LWFileInfo( String key, String filePath )
    {
      m_key      = key;
      m_filePath = filePath;
      m_filename = filePath;
    }

    /**
     * Length examples: 10 sends only the first 10 bytes of the stream, while 0 or a negative count
     * sends all of it.
     */
    public LWFileInfo( String      key,
                       String      filePath,
                       InputStream inputStream,
                       long        fileByteLength )
    {
      this( key, filePath );
      m_inputStream    = inputStream;
      m_fileByteLength = fileByteLength;
    }
}
