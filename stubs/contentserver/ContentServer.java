/*
 * Stand-in for the content server, for the tests and the example: not the real
 * server. It reads requests as cyvanor.ServerConnector writes them (NAME=value
 * header lines up to "$$$$", then a body of CONTENT_LENGTH bytes), keeps
 * documents in memory and answers a few services. It listens on 127.0.0.1 only,
 * one request per connection. Its settings (the user's date format, the users
 * and their passwords) come from stubs/server.properties.
 *
 * Run after the build:
 *   java -cp target/classes stubs/contentserver/ContentServer.java [port [settings]]
 */
package contentserver;

import cyvanor.data.LWDataBinder;
import cyvanor.data.LWStringUtils;
import cyvanor.data.LocaleLoader;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves client requests from memory. run accepts connections in a loop and gives each socket its
 * own daemon thread. handle parses the headers and the form or multipart body into a Request. The
 * synchronized answer method then runs the service through execute and replies with HDA, a raw
 * file or a rendered include. Revisions, their files and the dID counter live only in this object,
 * so they are lost when the process ends. Synchronizing answer keeps concurrent requests from
 * interleaving their changes to that shared state.
 */
public class ContentServer implements Runnable
{
    /** The fields of the DOC_INFO and SearchResults result sets. */
    static final String[] FIELDS = { "dID", "dDocName", "dDocTitle", "dDocType", "dDocAuthor",
        "dSecurityGroup", "dDocAccount", "dRevLabel", "dInDate", "dStatus", "dReleaseState",
        "dWebExtension", "dIsCheckedOut", "dCheckoutUser" };
    /** What a check-in or an update takes from the request. */
    static final String[] METADATA = { "dDocTitle", "dDocType", "dDocAuthor", "dSecurityGroup", "dDocAccount" };
    static final String[] REQUIRED = { "dDocName", "dDocTitle", "dDocType", "dSecurityGroup" };
    static final Map<String, String> INCLUDES = new HashMap<String, String>();
    static
    {
        INCLUDES.put("std_html_head", "<head><title><$PageTitle$></title></head>");
        INCLUDES.put("doc_title_line", "<p><$dDocName$>: <$dDocTitle$></p>");
    }
    static final Pattern TOKEN = Pattern.compile("<\\$(\\w+)\\$>");
    static final String ISO = "ISO-8859-1";

    protected final ServerSocket m_server;
    protected final Properties m_settings = new Properties();
    /** Every revision, in check-in order. */
    protected final List<Properties> m_revisions = new ArrayList<Properties>();
    /** The primary file of each revision, by dID. */
    protected final Map<String, byte[]> m_files = new HashMap<String, byte[]>();
    protected int m_lastID = 0;

    /** A request: its headers, its values and the files that it posts. */
    static class Request
    {
        Properties headers = new Properties();
        LWDataBinder data = new LWDataBinder();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        Map<String, String> fileNames = new HashMap<String, String>();

        String get(String name)
        {
            String value = data.getLocal(name);
            return (value == null) ? "" : value;
        }
    }

    public ContentServer(int port, String settingsFile) throws IOException
    {
        FileInputStream in = new FileInputStream(settingsFile);
        try
        {
            m_settings.load(in);
        } finally
        {
            in.close();
        }
        m_server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws IOException
    {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 4444;
        ContentServer server = new ContentServer(port, (args.length > 1) ? args[1] : "stubs/server.properties");
        System.out.println("Content server stand-in listening on 127.0.0.1:" + server.getPort());
        server.run();
    }

    public int getPort()
    {
        return m_server.getLocalPort();
    }

    public void run()
    {
        while (!m_server.isClosed())
        {
            try
            {
                final Socket socket = m_server.accept();
                Thread t = new Thread(new Runnable() {
                    public void run()
                    {
                        handle(socket);
                    }
                });
                t.setDaemon(true);
                t.start();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /** Reads one request, answers it, and closes the connection. */
    protected void handle(Socket socket)
    {
        try
        {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            Request request = new Request();
            String line;
            while (!(line = readLine(in)).equals("$$$$"))
            {
                int index = line.indexOf('=');
                if (index > 0)
                {
                    request.headers.setProperty(line.substring(0, index), line.substring(index + 1));
                }
            }
            byte[] body = new byte[Integer.parseInt(request.headers.getProperty("CONTENT_LENGTH", "0").trim())];
            new DataInputStream(in).readFully(body);
            if ("application/x-unknown".equals(request.headers.getProperty("CONTENT_TYPE")))
            {
                parseMultipart(body, request);
            } else
            {
                parseForm(body, request);
            }

            OutputStream out = socket.getOutputStream();
            out.write(answer(request));
            out.flush();
            // Read what the client still sends (its "$$" line) until it closes, so that closing
            // does not reset the connection before the client has read the answer.
            socket.shutdownOutput();
            socket.setSoTimeout(10000);
            while (in.read() != -1)
            {
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            LWStringUtils.closeStreams(socket, null, null);
        }
    }

    protected static String readLine(InputStream in) throws IOException
    {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n')
        {
            if (c == -1)
            {
                throw new IOException("Request ended inside its headers.");
            }
            line.append((char)c);
        }
        return line.toString().trim();
    }

    /** The Java form (its first line names the service) or the CGI form, each followed by HDA. */
    protected void parseForm(byte[] body, Request request) throws Exception
    {
        String text = new String(body);
        int eol = text.indexOf('\n');
        if (eol < 0)
        {
            eol = text.length();
        }
        request.data.receive(text.substring(Math.min(eol + 1, text.length())));
        for (String pair : text.substring(0, eol).trim().split("&"))
        {
            int index = pair.indexOf('=');
            if (index > 0)
            {
                request.data.putLocal(URLDecoder.decode(pair.substring(0, index), "UTF-8"),
                                      URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
            }
        }
    }

    /**
     * A "JavaBoundary=" line, then parts each opened by the break string; files end in "\r\r".
     * Or a browser's multipart/form-data body, which a page relays as it is: its first line is
     * the boundary, each part ends in the CRLF before the next boundary line, and
     * "--boundary--" closes it.
     */
    protected void parseMultipart(byte[] body, Request request) throws Exception
    {
        String text = new String(body, ISO);
        int eol = text.indexOf("\r\n");
        boolean isForm = text.startsWith("--");
        String breakStr = isForm ? "\r\n" + text.substring(0, eol)
                                 : "--" + text.substring(text.indexOf('=') + 1, eol) + "\r\n";
        String parts = isForm ? "\r\n" + text : text.substring(eol + 2);
        for (String part : parts.split(Pattern.quote(breakStr), -1))
        {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0)
            {
                continue;
            }
            String head = part.substring(0, headEnd);
            String content = part.substring(headEnd + 4);
            String name = attribute(head, "\\bname");
            String fileName = attribute(head, "filename");
            if (fileName == null)
            {
                request.data.putLocal(name, new String(strip(content, isForm ? "" : "\r\n").getBytes(ISO)));
            } else if (fileName.length() > 0)
            {
                request.files.put(name, strip(content, isForm ? "" : "\r\r").getBytes(ISO));
                request.fileNames.put(name, fileName);
            }
        }
    }

    protected static String attribute(String head, String name)
    {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    protected static String strip(String text, String end)
    {
        return text.endsWith(end) ? text.substring(0, text.length() - end.length()) : text;
    }

    protected synchronized byte[] answer(Request request) throws IOException
    {
        String service = request.get("IdcService");
        boolean isRaw = service.equals("GET_FILE") || request.get("MergeInclude").length() > 0;
        Properties local = new Properties();
        Map<String, List<Properties>> sets = new LinkedHashMap<String, List<Properties>>();
        try
        {
            if (service.equals("GET_FILE"))
            {
                byte[] file = m_files.get(find(request).getProperty("dID"));
                String head = "Content-Type: application/octet-stream\n\nIDCFILE"
                    + String.format("%016d", file.length) + "\n";
                byte[] answer = new byte[head.length() + file.length];
                System.arraycopy(head.getBytes(ISO), 0, answer, 0, head.length());
                System.arraycopy(file, 0, answer, head.length(), file.length);
                return answer;
            }
            execute(service, request, local, sets);
            if (isRaw)
            {
                return ("Content-Type: text/html\n\n" + include(request)).getBytes();
            }
            local.setProperty("StatusCode", "0");
        } catch (IllegalArgumentException e)
        {
            if (isRaw)
            {
                return ("StatusCode: -1\nStatusMessage: " + e.getMessage() + "\n\n").getBytes();
            }
            local.setProperty("StatusCode", "-1");
            local.setProperty("StatusMessage", e.getMessage());
        }
        return hda(local, sets).getBytes();
    }

    /** Runs a service; a refusal is an IllegalArgumentException with the message to answer. */
    protected void execute(String service, Request request, Properties local,
                           Map<String, List<Properties>> sets)
    {
        // The REMOTE_USER header is taken as the user without any check, and no service here uses
        // dSecurityGroup or dDocAccount to grant or refuse access, unlike the real content server,
        // which enforces security group permissions.
        String user = request.headers.getProperty("REMOTE_USER", "anonymous");
        if (service.equals("PING_SERVER"))
        {
            local.putAll(request.headers);
            local.setProperty("StatusMessage", "You are logged in as '" + user + "'.");
        } else if (service.equals("LOAD_USER_LOCALIZATION"))
        {
            String format = m_settings.getProperty("dateFormat");
            if (format != null)
            {
                local.setProperty(LocaleLoader.DATE_FORMAT_KEY, format);
            }
        } else if (service.equals("CHECK_USER_CREDENTIALS"))
        {
            String password = m_settings.getProperty("user." + request.get("userName"));
            if (password == null)
            {
                throw new IllegalArgumentException("The user '" + request.get("userName") + "' is unknown.");
            }
            local.setProperty("isAuthenticated", password.equals(request.get("userPassword")) ? "1" : "0");
        } else if (service.equals("CHECKIN_NEW"))
        {
            for (String field : REQUIRED)
            {
                if (request.get(field).length() == 0)
                {
                    throw new IllegalArgumentException("Unable to check in. The value of '" + field + "' is missing.");
                }
            }
            if (latest(request.get("dDocName")) != null)
            {
                throw new IllegalArgumentException("Unable to check in. The content item '"
                    + request.get("dDocName") + "' already exists.");
            }
            Properties rev = new Properties();
            rev.setProperty("dDocName", request.get("dDocName"));
            rev.setProperty("dRevLabel", "1");
            local.putAll(store(rev, request));
        } else if (service.equals("DOC_INFO") || service.equals("DOC_INFO_BY_NAME"))
        {
            sets.put("DOC_INFO", Collections.singletonList(find(request)));
        } else if (service.equals("UPDATE_DOCINFO_BYFORM"))
        {
            Properties rev = find(request);
            takeMetadata(rev, request);
            local.putAll(rev);
        } else if (service.equals("CHECKOUT"))
        {
            Properties rev = latest(find(request).getProperty("dDocName"));
            if (rev.getProperty("dIsCheckedOut").equals("1"))
            {
                throw new IllegalArgumentException("The content item '" + rev.getProperty("dDocName")
                    + "' is already checked out by '" + rev.getProperty("dCheckoutUser") + "'.");
            }
            rev.setProperty("dIsCheckedOut", "1");
            rev.setProperty("dCheckoutUser", user);
            local.putAll(rev);
        } else if (service.equals("CHECKIN_SEL"))
        {
            Properties old = latest(find(request).getProperty("dDocName"));
            if (!old.getProperty("dIsCheckedOut").equals("1"))
            {
                throw new IllegalArgumentException("Unable to check in. The content item '"
                    + old.getProperty("dDocName") + "' is not checked out.");
            }
            Properties rev = (Properties)old.clone();
            rev.setProperty("dRevLabel", String.valueOf(LWStringUtils.parseInteger(old.getProperty("dRevLabel"), 0) + 1));
            local.putAll(store(rev, request));
            old.setProperty("dIsCheckedOut", "0");
            old.setProperty("dCheckoutUser", "");
        } else if (service.equals("GET_SEARCH_RESULTS"))
        {
            search(request, local, sets);
        } else
        {
            throw new IllegalArgumentException("The service '" + service + "' is unknown.");
        }
    }

    /** Makes rev a new revision with the request's metadata and primary file. */
    protected Properties store(Properties rev, Request request)
    {
        byte[] file = request.files.get("primaryFile");
        if (file == null)
        {
            throw new IllegalArgumentException("Unable to check in. The primary file is missing.");
        }
        takeMetadata(rev, request);
        String fileName = request.fileNames.get("primaryFile").replace('\\', '/');
        fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
        int dot = fileName.lastIndexOf('.');
        rev.setProperty("dID", String.valueOf(++m_lastID));
        rev.setProperty("dInDate", "{ts '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "'}");
        rev.setProperty("dStatus", "RELEASED");
        rev.setProperty("dReleaseState", "Y");
        rev.setProperty("dWebExtension", (dot < 0) ? "" : fileName.substring(dot + 1));
        rev.setProperty("dIsCheckedOut", "0");
        rev.setProperty("dCheckoutUser", "");
        m_files.put(rev.getProperty("dID"), file);
        m_revisions.add(rev);
        return rev;
    }

    /** Non-empty values replace the metadata. */
    protected static void takeMetadata(Properties rev, Request request)
    {
        for (String field : METADATA)
        {
            if (request.get(field).length() > 0 || rev.getProperty(field) == null)
            {
                rev.setProperty(field, request.get(field));
            }
        }
    }

    /** The revision named by dID, or else the latest revision of dDocName. */
    protected Properties find(Request request)
    {
        String dID = request.get("dID");
        if (dID.length() > 0)
        {
            for (Properties rev : m_revisions)
            {
                if (rev.getProperty("dID").equals(dID))
                {
                    return rev;
                }
            }
            throw new IllegalArgumentException("The content item with dID '" + dID + "' does not exist.");
        }
        Properties rev = latest(request.get("dDocName"));
        if (rev == null)
        {
            throw new IllegalArgumentException("The content item '" + request.get("dDocName") + "' does not exist.");
        }
        return rev;
    }

    protected Properties latest(String dDocName)
    {
        for (int i = m_revisions.size() - 1; i >= 0; i--)
        {
            if (m_revisions.get(i).getProperty("dDocName").equalsIgnoreCase(dDocName))
            {
                return m_revisions.get(i);
            }
        }
        return null;
    }

    /** Latest revisions whose name or title holds QueryText, sorted, from StartRow on, ResultCount of them. */
    protected void search(Request request, Properties local, Map<String, List<Properties>> sets)
    {
        // QueryText is matched only as a plain case-insensitive substring of dDocName or
        // dDocTitle, whereas the real content server parses it as a search query.
        String query = request.get("QueryText").toLowerCase();
        List<Properties> hits = new ArrayList<Properties>();
        for (Properties rev : m_revisions)
        {
            if (rev == latest(rev.getProperty("dDocName"))
                && (rev.getProperty("dDocName").toLowerCase().contains(query)
                    || rev.getProperty("dDocTitle").toLowerCase().contains(query)))
            {
                hits.add(rev);
            }
        }
        final String field = request.get("SortField").length() > 0 ? request.get("SortField") : "dInDate";
        final int order = request.get("SortOrder").equalsIgnoreCase("Desc") ? -1 : 1;
        Collections.sort(hits, new Comparator<Properties>() {
            public int compare(Properties a, Properties b)
            {
                String x = a.getProperty(field, "");
                String y = b.getProperty(field, "");
                long m = LWStringUtils.parseLong(x, Long.MIN_VALUE);
                long n = LWStringUtils.parseLong(y, Long.MIN_VALUE);
                return order * ((m != Long.MIN_VALUE && n != Long.MIN_VALUE) ? Long.compare(m, n)
                                                                             : x.compareToIgnoreCase(y));
            }
        });
        int start = Math.min(Math.max(LWStringUtils.parseInteger(request.get("StartRow"), 1), 1) - 1, hits.size());
        int count = LWStringUtils.parseInteger(request.get("ResultCount"), 25);
        sets.put("SearchResults", hits.subList(start, Math.min(hits.size(), start + Math.max(count, 0))));
        local.setProperty("TotalRows", String.valueOf(hits.size()));
    }

    /** Renders the MergeInclude include with the request's values. */
    protected static String include(Request request)
    {
        String include = INCLUDES.get(request.get("MergeInclude"));
        if (include == null)
        {
            throw new IllegalArgumentException("The include '" + request.get("MergeInclude") + "' is unknown.");
        }
        Matcher m = TOKEN.matcher(include);
        StringBuffer out = new StringBuffer();
        while (m.find())
        {
            m.appendReplacement(out, Matcher.quoteReplacement(request.get(m.group(1))));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Local data, then each result set with FIELDS, values escaped as the binder reads them. */
    protected static String hda(Properties local, Map<String, List<Properties>> sets)
    {
        StringBuilder hda = new StringBuilder("<?hda jcharset=" + System.getProperty("file.encoding") + "?>\n");
        hda.append("@Properties LocalData\n");
        for (String name : local.stringPropertyNames())
        {
            hda.append(LWStringUtils.encode(name + "=" + local.getProperty(name))).append('\n');
        }
        hda.append("@end\n");
        for (Map.Entry<String, List<Properties>> set : sets.entrySet())
        {
            hda.append("@ResultSet ").append(set.getKey()).append('\n').append(FIELDS.length).append('\n');
            for (String field : FIELDS)
            {
                hda.append(field).append('\n');
            }
            for (Properties row : set.getValue())
            {
                for (String field : FIELDS)
                {
                    hda.append(LWStringUtils.encode(row.getProperty(field, ""))).append('\n');
                }
            }
            hda.append("@end\n");
        }
        return hda.toString();
    }
}
