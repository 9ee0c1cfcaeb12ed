package cyvanor;

import cyvanor.data.LWDataBinder;
import cyvanor.data.LWLocaleUtils;
import cyvanor.data.LWStringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Sends service requests to an IDC server over a socket and reads the
 * responses into a data binder.
 */
public class ServerConnector
{
     /** Server connection reference. */
    protected String m_idcReference = "socket:localhost:4444";
    /** Server user id. */
    protected String m_idcUser = "anonymous";
    /** File encoding. */
    protected String m_fileEncoding = null;
    /** Opened socket input stream. */
    protected BufferedInputStream  m_bis = null;
    /** Opened socket output stream. */
    protected BufferedOutputStream m_bos = null;
    /** Socket to the server. */
    protected Socket m_socket = null;
    /** A buffer where the last server error is stored. */
    protected String m_lastError = null;

    protected String m_host = "localhost";
    protected int m_port   = 4444;
    protected boolean m_isConnected = false;

    /**
     * Default constructor.
     */
     public ServerConnector()
     {
     }

    /**
     * Creates a ServerConnector object using the given IDC reference
     *
     * @param  reference The string that contains IDC reference
     */
    public ServerConnector(String reference)
    {
        setIdcReference(reference);
    }


    //--------------------------------------------------------------------------

    /**
     * Executes the given service on the server synchronously using the provided
     * data binder and parses the response into it.
     *
     * @param  binder      A DataBinder object used for communication with the caller
     */
     public void executeService(LWDataBinder binder)
     {
        executeService(binder, true);
     }

    /**
    * Executes the given service on the server using the provided data binder.
    *
    * @param  binder          A DataBinder object used for communication with the caller
    * @param  parseResponse   Whether to parse the returned stream or not.
    */
     public String executeService(LWDataBinder binder, boolean parseResponse)
     {
        try
        {
            // An absent IsJava counts as true. Writing "1" makes the binder carry the flag
            // explicitly, and doRequest reads it again with the same default.
            boolean isJava = LWStringUtils.convertToBool(binder.getLocal("IsJava"), true);
            if (isJava)
            {
                binder.putLocal("IsJava", "1");
            }
            doRequest(binder, parseResponse);
        } catch (Exception e)
        {
            // This only catches what escapes doRequest: a missing IdcService or a failed
            // connection. Errors during the exchange are already turned into a status inside
            // doRequest.
            binder.putLocal("StatusCode", "-1");
            binder.putLocal("StatusMessage", "Unable to execute the command. " + e.getMessage());
        }
        return null;
     }

    /**
     * Authenticates user against an idoc server
     *
     * @param  binder        A DataBinder object holding user name and password
     * @param  setAsIdcUser  Use the authenticated user as the IDC user for
     * subsequent requests.
     *
     * @return               Whether the authentication was successful or not.
     */
    public boolean validateUser(LWDataBinder binder, boolean setAsIdcUser)
    {
        String name = binder.getLocal("userName");
        String password = binder.getLocal("userPassword");
        String errStr = null;

        if ((name == null) || (password == null))
        {
            errStr = "Values for 'userName' and 'userPassword' must be set to validate a user.";
        } else
        {
            binder.putLocal("authenticateUser", "1");
            binder.putLocal("IdcService", "CHECK_USER_CREDENTIALS");
            binder.putLocal("NoHttpHeaders", "1");
            executeService(binder);
            String statusCode = binder.getLocal("StatusCode");
            // The status text is only parsed as an integer here. On a negative code this returns
            // without writing its own message, so the message already in the binder stays.
            if (Integer.parseInt(statusCode) < 0)
            {
                return false;
            }
            String validated = binder.getLocal("isAuthenticated");
            if (!LWStringUtils.convertToBool(validated, false))
            {
                errStr = "The password is invalid for user '" + name + "'.";
            }
        }
        if (errStr != null)
        {
            binder.putLocal("StatusCode", "-1");
            binder.putLocal("StatusMessage", errStr);
            return false;
        }

        if (setAsIdcUser)
        {
            // Later requests send this name as REMOTE_USER.
            m_idcUser = name;
        }
        return true;
    }

    /**
     * Sends the request described by the binder to the server. If parseResponse
     * is true, the response is parsed and merged into the binder and the
     * connection is closed afterwards; otherwise only the response format is
     * read and the stream stays open for the caller.
     *
     * @param  binder         A DataBinder object
     * @param  parseResponse  Whether to parse the result or not
     *
     * @exception Exception   A generic exception
     */
    protected void doRequest(LWDataBinder binder, boolean parseResponse) throws  Exception
    {
        String service = binder.getLocal("IdcService");
        if ((service == null) || (service.trim().length() == 0))
        {
            throw new Exception("Parameter 'IdcService' is not specified in the binder.");
        }

        if (!m_isConnected)
        {
            connectToServer();
        }

        // Collect additional headers from local values prefixed with "IdcHeader:"
        Properties additionalHeaders = new Properties();
        Properties localData = binder.getLocalData();
        for (Enumeration e = localData.keys(); e.hasMoreElements() == true;)
        {
            String headerName = (String)e.nextElement();
            if (headerName.startsWith("IdcHeader:"))
            {
                String headerValue = localData.getProperty(headerName);
                // 10 is the length of "IdcHeader:", so "IdcHeader:X-Foo" becomes header "X-Foo".
                headerName = headerName.substring(10);
                // Header lines are newline-terminated name=value pairs, so a CR or LF in a name or
                // value would start an extra header line or end the block early. Such entries are
                // dropped without notice.
                if (containsLineBreak(headerName) || containsLineBreak(headerValue))
                {
                    continue;
                }
                additionalHeaders.setProperty(headerName, headerValue);
            }
        }

        // This holds the stage for the error prefix. It stays null until the single-part send
        // starts, so earlier failures and multipart send failures get only " Error: ..." with no
        // stage text.
        String errMsg = null;
        try
        {
            if (m_isConnected)
            {
                // are we doing a multipart post?
                if (!binder.isMultiPart() && !binder.isJspMultiPart())
                {
                    // The body is built in memory first so its byte length is known before the
                    // CONTENT_LENGTH header has to be written.
                    CharArrayWriter caw = new CharArrayWriter();
                    BufferedWriter bw =
                       new BufferedWriter(new OutputStreamWriter(m_bos));

                    errMsg = "Unable to send request.";

                    boolean isJava = LWStringUtils.convertToBool(binder.getLocal("IsJava"), true);
                    if (isJava)
                    {
                        // The declared jcharset is the JVM's file.encoding, the encoding the body
                        // is expected to be written in.
                        String encoding = System.getProperty("file.encoding");
                        // In the Java form the first line names only the service. Otherwise all
                        // local values are serialized onto it.
                        caw.write("NoHttpHeaders=1&IsJava=1&IdcService="+service + "\r\n");
                        caw.write("<?hda jcharset="+encoding+"?>\r\n");
                    } else
                    {
                        caw.write(LWStringUtils.propsToString(binder.getLocalData())
                                        + "\r\n");
                    }

                    binder.send(caw);

                    bw.write("REQUEST_METHOD=POST\n");
                    bw.write("REMOTE_USER=" + m_idcUser + "\n");
                    bw.write("CONTENT_TYPE=text/html\n");
                    // This is a byte count, not a character count. getBytes() and the
                    // OutputStreamWriter both use the platform default charset, so a two-byte
                    // character counts 2 here, matching what is written.
                    bw.write("CONTENT_LENGTH=" + caw.toString().getBytes().length + "\n");
                    bw.write("SERVER_SOFTWARE=CONTENTSERVER\n");
                    bw.write("HTTP_HOST=IDCSERVERBEAN\n");

                    // Write additional headers.
                    for (Enumeration e = additionalHeaders.keys(); e.hasMoreElements() == true;)
                    {
                        String headerName = (String)e.nextElement();
                        String headerValue = additionalHeaders.getProperty(headerName);
                        bw.write(headerName);
                        bw.write("=");
                        bw.write(headerValue);
                        bw.write("\n");
                    }

                    // "$$$$" ends the header block and "$$" after the body ends the request.
                    bw.write("$$$$\n");
                    caw.writeTo(bw);
                    bw.write("$$\n");
                    // Flushing pushes the request through both buffers to the socket. Without it
                    // the server may never see the request and the response read below would
                    // block.
                    bw.flush();
                } else
                {
                    // This is set before the post is built, counted and sent, so it goes with the
                    // request. The post is built before it is counted, so the count covers the post
                    // text and every part header.
                    binder.putLocal("NoHttpHeaders", "1");
                    if (!binder.isJspMultiPart())
                    {
                        binder.prepareMultiPartPost(false);
                    }

                    String header = "REQUEST_METHOD=POST\n" + "REMOTE_USER=" + m_idcUser + "\n"
                            + "CONTENT_LENGTH=" + binder.countBytes() + "\n" + "HTTP_HOST=IDCSERVERBEAN\n"
                            + "SERVER_SOFTWARE=CONTENTSERVER\n" + "CONTENT_TYPE=application/x-unknown\n";

                    // Write additional headers.
                    for (Enumeration e = additionalHeaders.keys(); e.hasMoreElements() == true;)
                    {
                        String headerName = (String)e.nextElement();
                        String headerValue = additionalHeaders.getProperty(headerName);
                        header += headerName + "=" + headerValue + "\n";
                    }

                    header += "$$$$\n";
                    m_bos.write(header.getBytes());
                    if (binder.isJspMultiPart())
                    {
                        binder.sendJspMultiPartPost(m_bos);
                    } else
                    {
                        binder.sendMultiPartPost(m_bos);
                    }
                    m_bos.write("$$\n".getBytes());
                    m_bos.flush();
                }

                // A fresh binder keeps the response apart until merge adds it to the caller's
                // binder.
                LWDataBinder inBinder = new LWDataBinder();

                errMsg = "Unable to parse response.";
                if (parseResponse)
                {
                    inBinder.receive(new BufferedReader(new InputStreamReader(m_bis)));
                    binder.merge(inBinder);

                    // add the error information to the binder.
                    parseStatus(binder);

                    // Localize the binder values for the user's locale
                    LWLocaleUtils.localizeBinder(binder);
                } else
                {
                    // Only the response format is consumed here. The remaining bytes are left in
                    // m_bis for the caller.
                    binder.parseFormat(m_bis);
                }
            }
        } catch (Exception ex)
        {
            // Failures while sending or receiving are not rethrown. They become StatusCode -1 with
            // the current stage text, e.g. "Unable to parse response. Error: Connection reset".
            buildResult(ex, errMsg, binder);
        } finally
        {
            // The connection is closed only when the response was fully parsed. With parseResponse
            // false it stays open, even after a failure, so the caller can read the rest through
            // getRawResponse or getRawStringResponse.
            if (parseResponse)
            {
                closeServerConnection();
            }
        }
    }

    /**
     * Tells whether the given text contains a carriage return or line feed.
     *
     * @param  text  The text to check
     * @return       True if the text contains a line break
     */
    private static boolean containsLineBreak(String text)
    {
        return (text != null) && ((text.indexOf('\n') >= 0) || (text.indexOf('\r') >= 0));
    }

    /**
     * Connects to the IDC server
     *
     * @exception Exception  If the connection cannot be established.
     */
    protected void connectToServer() throws  Exception
    {
        // Any earlier socket is closed first, and the state is reset to disconnected in case the
        // new socket fails.
        closeServerConnection();

        try
        {
            m_socket = new Socket(m_host, m_port);
            m_bos = new BufferedOutputStream(m_socket.getOutputStream());
            m_bis  = new BufferedInputStream(m_socket.getInputStream());
            m_isConnected = true;
        } catch (Throwable e)
        {
            // Throwable is caught, Errors included, and only its message is kept in the new
            // exception.
            throw new Exception("Cannot establish a socket to '" + m_host
                    + "' on port '" + m_port
                    + "'. " + e.getMessage());
        }
    }

    /**
     * Closes server connection
     */
    public void closeServerConnection()
    {
        // Afterwards m_bis is null, so getRawResponse returns null until the next request.
        LWStringUtils.closeStreams(m_socket, m_bis, m_bos);
        m_socket = null;
        m_bis = null;
        m_bos = null;
        m_isConnected = false;
    }

    /**
     * Parses the status from the specified result and adds it to the
     * result object. This is only called if parsing is requested.
     *
     * @param  binder A DataBinder object to be used for communication with the caller
     */
    protected void parseStatus(LWDataBinder binder) 
    {
        String statusCode = binder.getLocal("StatusCode");
        String statusMessage = binder.getLocal("StatusMessage");

        int code = 0;
        try
        {
            if (statusCode != null)
            {
                // A missing or non-numeric status code is treated as 0, so "abc" ends up as
                // StatusCode "0" with message "OK".
                code = Integer.parseInt(statusCode);
            }
        } catch (NumberFormatException e)
        {
            System.out.println("Result's status code '" + statusCode + "'is in the incorrect format.");
        }

        if (code >= 0)
        {
            if (statusMessage == null)
            {
                statusMessage = "OK";
            }
        } else
        {
            if (statusMessage == null)
            {
                statusMessage = "Unknown error";
            }
        }
        // StatusCode is rewritten as the parsed integer, so "007" is stored back as "7".
        buildResult(String.valueOf(code), statusMessage, binder);
    }

    /**
     * Builds up a result binder given the code and message.
     *
     * @param  code        Status result code
     * @param  msg         Status message
     * @param  binder      DataBinder to be filled with the result
     */
    protected void buildResult(String code, String msg, LWDataBinder binder)
    {
        binder.putLocal("StatusCode", code);
        binder.putLocal("StatusMessage", msg);

        // Keep track of the last error, to allow the caller to retrieve it
        // later.
        m_lastError = null;
        // Any code other than exactly "0" records an error, positive codes included, e.g. "1".
        if (!code.equals("0"))
        {
            m_lastError = msg;
        }
    }

    /**
     * Builds up a failure result binder using the exception and the message.
     *
     * @param  e           The exception object
     * @param  msg         Status message
     * @param  binder      DataBinder to be filled with the result
     */
    protected void buildResult(Exception e, String msg, LWDataBinder binder)
    {
        if (msg == null)
        {
            msg = "";
        }

        if (e != null)
        {
            String errMsg = e.getMessage();
            if (errMsg == null)
            {
                errMsg = "Unknown error.";
            }
            // For example, "Unable to send request." and "Broken pipe" give "Unable to send
            // request. Error: Broken pipe".
            msg += " Error: " + errMsg;
        }
        buildResult("-1", msg, binder);
    }

    /**
     * Reads the head of a stream and looks for the file.encoding field in its
     * first line. If found, the value is stored in m_fileEncoding. The stream
     * is reset afterwards.
     *
     * @param  bstream     The stream to check
     *
     * @exception IOException IO error
     */
    protected void readFileEncoding(BufferedInputStream bstream) throws  IOException
    {
        byte[] temp = new byte[512];
        int len = temp.length;
        int bufSize = 0;
        boolean foundIt = false;
        boolean foundCR = false;

        // Mark the stream before we read it, this way we can reset it later.
        bstream.mark(len);
        bstream.read(temp, 0, len);

        // Now find the first line feed and read that line of the stream.
        for (int i = 0; i < len && !foundIt; i++)
        {
            char ch = (char)temp[i];
            if (ch == '\n')
            {
                // bufSize is the index of the LF. For "ab\r\n" that index is 3; dropping the CR
                // leaves 2 and the line "ab".
                bufSize = i;

                // Notice that if the previous line ended with \r\n, we need
                // to discount this portion. Otherwise, we need to leave it
                // alone.
                if (foundCR == true)
                {
                    bufSize--;
                }
                foundIt = true;
            }
            foundCR = (ch == '\r');
        }

        int index  = 0;
        if (foundIt)
        {
            String line = new String(temp, 0, bufSize);
            if (line != null)
            {
                if ((index = line.indexOf("file.encoding")) >= 0)
                {
                    index = line.indexOf('=', index);
                    if (index > 0)
                    {
                        // The value is everything after the first '=' following "file.encoding",
                        // untrimmed: "file.encoding=UTF8" gives "UTF8".
                        m_fileEncoding = line.substring(index + 1, line.length());
                    }
                }
            }
        }

        // Now reset the stream this way we won't have to worry about processing
        // it again.
        bstream.reset();
    }

    //--------------------------------------------------------------------------

    /**
     * Sets the IDC reference string by setting the host and port.
     *
     * @param  reference The string that contains IDC reference
     */
    public void setIdcReference(String reference)
    {
        if (reference != null)
        {
            // The reference is stored before parsing, so an invalid one is still returned by
            // getIdcReference.
            m_idcReference = reference;
            StringTokenizer st = new StringTokenizer(reference, ":", false);
            try
            {
                st.nextToken(); // Skip "socket" protocol.
                m_host = st.nextToken();
                // Empty tokens are skipped. A short reference such as "socket:otherhost" changes
                // the host and keeps the old port, and a non-numeric port throws
                // NumberFormatException to the caller.
                m_port = Integer.parseInt(st.nextToken());
            }
            catch (NoSuchElementException e)
            {
                System.out.println("Invalid connection string '" + reference
                                          + "'. It must be of the form 'socket:hostname:port'.");
            }
        }
    }

    /**
     * Gets the IDC reference string.
     *
     * @return The current IDC reference
     */
    public String getIdcReference()
    {
        return m_idcReference;
    }

    /**
     * Sets the IDC user name that enables access to the IDC server.
     *
     * @param  user        The IDC user name
     */
    public void setIdcUser(String user)
    {
        // A null user is ignored and the current one is kept.
        if (user != null)
        {
            m_idcUser = user;
        }
    }

    /**
     * Gets the IDC user name that enables access to the IDC server.
     *
     * @param  name    Unused
     * @return         The IDC user name
     */
    public String getIdcUser(String name)
    {
        return m_idcUser;
    }

    /**
     * Gets the raw server response.
     *
     * @return A raw socket input stream containing the server response
     */
    public BufferedInputStream getRawResponse()
    {
        // This holds data only after executeService ran with parseResponse false and before the
        // connection was closed.
        return m_bis;
    }

    /**
     * Returns raw server response as a string.
     *
     * @return The server response in raw string form.
     */
    public String getRawStringResponse()
    {
        return getRawStringResponse(null);
    }

    /**
     * Returns raw server response as a string using the given encoding, or
     * the default conversion if the provided encoding is null.
     *
     * @param  charEncoding The string that represents the required encoding
     * @return The server response in raw string form.
     */
    public String getRawStringResponse(String charEncoding)
    {
        String response;
        if (charEncoding == null)
        {
            response = LWStringUtils.convertStreamToString(m_bis);
        } else
        {
            response = LWStringUtils.convertStreamToString(m_bis, charEncoding);
        }

        // The response has been fully read, so close the connection. It is
        // reestablished on the next request.
        closeServerConnection();

        return response;
    }
}
