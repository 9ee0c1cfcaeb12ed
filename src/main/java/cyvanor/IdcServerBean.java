/*
 * Wraps one ServerConnector and one shared LWDataBinder for talking to a content server, along
 * with the settings needed to build static web URLs. Configuration flows from a servlet config or
 * context into init(String, String, String), which pushes non-null values into the connector and
 * then loads locale data once per process. A request runs either parsed into a binder or unparsed;
 * unparsed, the caller reads the raw response and must then call closeServerConnection. The
 * no-argument helpers act on the bean's own binder, and computeContentUrl turns document metadata
 * into a lower-case web path under httpWebRoot.
 */
package cyvanor;

import cyvanor.data.LWDataBinder;
import cyvanor.data.LWResultSet;
import cyvanor.data.LWStringUtils;
import cyvanor.data.LocaleLoader;

import java.io.BufferedInputStream;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
* Controller support class. This class wraps the connection to the
* content server and provides movement/parsing around some common
* data structures, such as binders and result sets.
*/

public class IdcServerBean {
    /** binder used for this connection */
  protected LWDataBinder binder;

    /** reference to server connector for this bean */
  protected ServerConnector connector;

    /** 
     * url path that matches HttpWebRoot.  This value is used
     * to compute static urls.
     */
  protected String httpWebRoot;
    
    /** 
     * server socket connection reference.  
     * Format is socket:server_ip:server_port 
     */
  protected String idcReference;

    /**
     * name of user to use for socket connection
     */
  protected String idcUser;


    /** initialize this bean, looks for vars in ctx */
  public void init(ServletConfig config) {
    ServletContext ctx = config.getServletContext();
    init(ctx);
  }

    /**
     * look for Http web root, idc reference, idcUser, in the passed context
     */
  public void init(ServletContext ctx) {
    String httpWebRoot = ctx.getInitParameter("HttpWebRoot");
    String idcReference = ctx.getInitParameter("IdcReference");
    String idcUser = ctx.getInitParameter("IdcUser");
    // Missing init parameters arrive as null and leave the constructor defaults in place.
    init(httpWebRoot, idcReference, idcUser);
  }

    /**
     * init this class with specified parameters
     */
  public void init(String httpWebRoot, String idcReference, String idcUser) {
    // null values keep the current settings

    if (httpWebRoot != null) {
      setHttpWebRoot(httpWebRoot);
    }

    if (idcReference != null) {
      setIdcReference(idcReference);
    }

    if (idcUser != null) {
      setIdcUser(idcUser);
    }

    initLocale();
  }

  public void initLocale() {
    // Locale data is held process-wide by LocaleLoader, so once it has loaded, later init calls
    // return here without contacting the server.
    if (LocaleLoader.isLoaded()) {
      return;
    }
    
    int errorFlag = 0;
    try {
      LWDataBinder initBinder = new LWDataBinder();
      initBinder.putLocal("IdcService", "LOAD_USER_LOCALIZATION");
      initBinder.putLocal("IsJava", "1");
      executeService(initBinder);
      BeanServices.checkForError(initBinder);
      // Marks that the server call succeeded, so a later failure is reported as a localization
      // problem rather than a connection problem. Errors are printed, never thrown, and the bean
      // stays usable without locale data.
      errorFlag = 1;
      LocaleLoader.loadLocaleConfig(initBinder);
    } catch (Exception e) {
      String errorStr = "Error initializing the connection to the server. ";
      switch (errorFlag) {
        case 0:
          errorStr =
            "Cannot connect to the content server with IdcReference '"
              + idcReference
              + "'. "
              + "Verify that your server is running, and that "
              + "your IP address is allowed. ";
          break;
        case 1:
          errorStr =
            "Error in localizing the IdcServerBean. Dates may not be displayed properly. ";
          break;
      }
      System.out.println(errorStr + e.getMessage());
      e.printStackTrace();
    }
  }

    /**
     * add HttpServletRequest parameters and values to the given binder
     */
  public void setParameters(HttpServletRequest request, LWDataBinder data) {
    Enumeration e = request.getParameterNames();
    while (e.hasMoreElements()) {
      String name = (String) e.nextElement();
      String value = request.getParameter(name);
      // Only non-null values are copied, and each overwrites any existing local of the same name;
      // a multi-valued parameter contributes only the value getParameter returns.
      if (value != null) {
        data.putLocal(name, value);
      }
    }
  }
  
    /**
     * add HttpServletRequest parameters and values to this class binder
     */
    public void setParameters(HttpServletRequest request)
    {
	setParameters(request, binder);
    }


    public String include(String includeName)
    {
	LWDataBinder temp = new LWDataBinder();
	temp.putLocal("IdcService", "PING_SERVER");
	temp.putLocal("IsJava", "1");
	temp.putLocal("MergeInclude", includeName);
	// Unparsed mode keeps the merged include text in the raw response, which is read before the
	// connection is closed. A StatusCode below zero replaces that text with an error message.
	executeService(temp, false);
	String includeStr = connector.getRawStringResponse();
	connector.closeServerConnection();
	if (LWStringUtils.parseInteger(temp.getLocal("StatusCode"), 0) < 0) {
	  includeStr = "Cannot execute service. " + temp.getLocal("StatusMessage");
	}
	return includeStr;
    }

    /**
     * computes the content url from this class binder
     */
    public String computeContentUrl()
    {
	return computeContentUrl(binder);
    }

  /**
   * Joins the directory from computeWebUrlDir with the file name from computeWebFileName, both
   * read from the binder's local data.
   */
  public String computeContentUrl(LWDataBinder data) {
    String dir =
      computeWebUrlDir(
        data.getLocal("dSecurityGroup"),
        data.getLocal("dDocAccount"),
        data.getLocal("dDocType"));
    String name =
      computeWebFileName(
        data.getLocal("dStatus"),
        data.getLocal("dDocName"),
        data.getLocal("dWebExtension"),
        data.getLocal("dRevLabel"),
        data.getLocal("dReleaseState"));
    return dir + name;
  }

  public String computeContentUrl(LWResultSet rset) {
    int index = rset.getCurrentRow();
    return computeContentUrl(rset, index);
  }

  public String computeContentUrl(LWResultSet rset, int index) {
    // Moves the result set's current row to index as a side effect, so callers iterating the set
    // find it positioned there afterwards.
    rset.setCurrentRow(index);
    String dir =
      computeWebUrlDir(
        rset.getStringValue("dSecurityGroup"),
        rset.getStringValue("dDocAccount"),
        rset.getStringValue("dDocType"));
    String name =
      computeWebFileName(
        rset.getStringValue("dStatus"),
        rset.getStringValue("dDocName"),
        rset.getStringValue("dWebExtension"),
        rset.getStringValue("dRevLabel"),
        rset.getStringValue("dReleaseState"));
    return dir + name;
  }


    /**
     * attempts to login with user found in this class binder.  If setAsIdcUser
     * is true, and the user is authenticated, then the bean's idcUser is reset to
     * the input user value
     */
    public boolean validateUser(boolean setAsIdcUser) 
    {
	return validateUser( binder, setAsIdcUser );
    }

    public boolean validateUser(String userName, String userPassword, 
                                boolean setAsIdcUser) 
    {
	LWDataBinder binder = new LWDataBinder();
	binder.putLocal("userName", userName);
	binder.putLocal("userPassword", userPassword);
	return validateUser(binder, setAsIdcUser);
    }

    /**
     * tests idc server connection using data.  
     */
    public boolean validateUser(LWDataBinder binder, boolean setAsIdcUser) 
    {
	// The connector decides validity from the binder. On success with setAsIdcUser, both bean and
	// connector adopt the binder's userName; on failure the server's StatusMessage is printed.
	boolean isValid = connector.validateUser(binder, setAsIdcUser);
	if (isValid) {
	  if (setAsIdcUser) {
	    setIdcUser(binder.getLocal("userName"));
	  }
	} else {
	  System.out.println(binder.getLocal("StatusMessage"));
	}
	return isValid;
    }

    public String executeService(String data)
    {
      String response = null;
      LWDataBinder binder = new LWDataBinder();
      try {
        // Parses the serialized text into a fresh binder. Any exception from parsing or from the
        // request is returned as a message string, not thrown, so callers must inspect the text.
        binder.receive(data);
        connector.executeService(binder, false);
        response = connector.getRawStringResponse();
        connector.closeServerConnection();
        if (LWStringUtils.parseInteger(binder.getLocal("StatusCode"), 0) < 0) {
          response = "Cannot execute service. " + binder.getLocal("StatusMessage");
        }
      } catch (Exception e) {
        response = "Cannot execute service. Badly formatted hda string. " +
          e.getMessage();
      }
      return response;
    }


    /**
     * executes this class binders service
     */
    public void executeService()
    {
      executeService(binder, true);
    }
    
    public LWDataBinder executeService(LWDataBinder data)
    {
	return executeService(data, true);
    }

    public LWDataBinder executeService(LWDataBinder data, boolean parseResponse)
    {
	// Returns the same binder that was passed in, now holding the response. With parseResponse
	// false, the caller must read getResponseString or getResponseStream and then call
	// closeServerConnection.
	connector.executeService(data, parseResponse);
	return data;
    }

    public String getResponseString()
    {
      return connector.getRawStringResponse();
    }

    public String getResponseString(String charEncoding)
    {
      return connector.getRawStringResponse(charEncoding);
    }
    
    public BufferedInputStream getResponseStream()
    {
      return connector.getRawResponse();
    }

    public void closeServerConnection()
    {
      connector.closeServerConnection();
    }


  /**
   * compute the file name from the web file info
   */
  protected String computeWebFileName(
    String curStatus,
    String docName,
    String extension,
    String revLabel,
    String relState) {
    String fileName = docName;
    if (relState != null
      && !(relState.equals("Y")
        || relState.equals("U")
        || relState.equals("I"))) {
      // other release states get the revision label appended
      fileName = fileName + "~" + revLabel;
    }
    if (extension != null && extension.length() > 0) {
      fileName = fileName + "." + extension;
    }
    fileName = fileName.toLowerCase();
    return fileName;
  }

  protected String computeWebUrlDir(
    String securityGroup,
    String account,
    String docType) {
    // When a required value is missing, a readable message is returned in place of a directory,
    // and the combined URL then carries that message.
    if (httpWebRoot == null || securityGroup == null || docType == null) {
      return "Cannot compute the web url directory. The values for dSecurityGroup, dDocType, and HttpWebRoot must be specified.";
    }

    int nextIndex = 0;
    int prevIndex = 0;

    StringBuffer dir = new StringBuffer();
    dir.append(httpWebRoot);
    // A slash is appended only if httpWebRoot lacks one, so both forms of the root give the same
    // path.
    if (dir.charAt(dir.length() - 1) != '/') {
      dir.append('/');
    }

    dir.append("groups/");
    dir.append(securityGroup);
    if (account != null && account.length() > 0) {
      nextIndex = account.indexOf("/");

      // each "/"-separated account segment becomes a directory prefixed with "@"
      while (nextIndex > 0) {
        dir.append("/@");
        dir.append(account.substring(prevIndex, nextIndex));
        prevIndex = nextIndex + 1;
        nextIndex = account.indexOf("/", prevIndex);
      }

      dir.append("/@");
      dir.append(account.substring(prevIndex));
    }
    dir.append("/documents/");
    dir.append(docType);
    dir.append('/');
    return dir.toString().toLowerCase();
  }

  /** adds a name/value pair to this beans binder */
  public void putLocal(String name, String value)
  {
    binder.putLocal(name, value);
  }
  
  /** get a value from the bean's local data */
  public String getLocal(String name) {
    return binder.getLocal(name);
  }  
  
  /** add the resultset to this beans binder */
  public void addResultSet(String name, LWResultSet rset) {
    binder.addResultSet(name, rset);
  }
  
  /** gets the specified resultset from this beans binder */
  public LWResultSet getResultSet(String name) {
    return binder.getResultSet(name);
  }

    /** set this connections value for http web root */
  public void setHttpWebRoot(String webRoot) {
    if (webRoot != null) {
      this.httpWebRoot = webRoot;
    }
  }

    /** gets the http web root used to connect this object */
  public String getHttpWebRoot() {
    return this.httpWebRoot;
  }

    /** sets the referenced idc server the bean connects to */
  public void setIdcReference(String reference) {
    if (reference != null) {
      // The connector and the field are updated together so getIdcReference reports what the
      // connector uses; null leaves both unchanged.
      connector.setIdcReference(reference);
      this.idcReference = reference;
    }
  }

    /** gets the referenced idc server the bean connects to */
  public String getIdcReference() {
    return this.idcReference;
  }

    /** sets the idc user for the server this bean connects to */
  public void setIdcUser(String user) {
    if (user != null) {
      connector.setIdcUser(user);
      this.idcUser = user;
    }
  }

    /** gets the idc user name for the server this bean connects to */
  public String getIdcUser(String user) {
    return this.idcUser;
  }

    /** sets the binder used by this class */
  public void setBinder(LWDataBinder newBinder) {
    if (newBinder != null) {
      binder = newBinder;
    }
  }

  /** gets the binder this class uses */
  public LWDataBinder getBinder()  {
    return binder;
  }

    /** Sets the connector for this bean to reference */
  public void setConnector(ServerConnector newConnector) {
    // Replacing the connector does not copy the stored reference or user into it; setIdcReference
    // and setIdcUser must be called again for them to reach the new connector.
    if (newConnector != null) {
      connector = newConnector;
    }
  }

    /** gets this class connector */
  public ServerConnector getConnector()  {
    return connector;
  }

  /** Gets the user name for this connection */
  public String getIdcUser() {
    return idcUser;
  }

  /**
   * These defaults apply until init supplies values: anonymous user, local socket on port 4444, a
   * localhost web root, an empty binder and a new connector.
   */
  public IdcServerBean() {
    idcUser = "anonymous";
    idcReference = "socket:localhost:4444";
    httpWebRoot = "http://localhost/stellent/";
    binder = new LWDataBinder();
    connector = new ServerConnector();
  }
}
