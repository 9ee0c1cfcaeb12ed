/*
 * Builds request binders for content-server services and runs them through an IdcServerBean. The
 * services are a ping that merges an include, file download, document info, metadata update,
 * checkout, check-in of new or existing items, and search. Each operation pairs a Prep method,
 * which only fills local name/value pairs and can be used alone, with a runner that calls
 * executeService and then checkForError. executeService turns any thrown exception into StatusCode
 * -1 plus a message, so checkForError is the one place where failures surface as a thrown
 * Exception. nullCheck turns absent arguments into empty strings, so every expected key is always
 * written.
 */
package cyvanor;

import cyvanor.data.LWDataBinder;
import cyvanor.data.LWStringUtils;

import java.io.BufferedInputStream;
import java.io.StringWriter;

/**
* Service class.  This class gathers and returns data 
* for the primary IdcServerBean class.
*/

public class BeanServices {
 /**
  * Returns the binder the server call produces. When the call throws, the original binder comes
  * back holding StatusCode "-1" and the exception message, so the following checkForError throws
  * with that message instead of the exception propagating from here.
  */
 protected static LWDataBinder executeService(IdcServerBean server, LWDataBinder binder) {
    try {
       binder = server.executeService(binder);
    } catch (Exception e) {
      binder.putLocal("StatusCode", "-1");
      binder.putLocal("StatusMessage", e.getMessage());
    }
    return binder;
 }


 /**
  * Serializes the prepared binder to text with send and passes it to the string overload of
  * executeService. That overload parses the text back and returns the server's raw response text,
  * not a binder; failures come back as a message string.
  */
 public static String mergeInclude(IdcServerBean server, String include, LWDataBinder binder) throws Exception {
   binder = mergeIncludePrep(include, binder);
   StringWriter sw = new StringWriter(1000);
   binder.send(sw);
   return server.executeService(sw.toString());
 }

 public static LWDataBinder mergeIncludePrep(String include, LWDataBinder binder) {
   if (binder == null) {
     binder = new LWDataBinder();
   }

   // A caller-supplied service name is kept; only a binder without one defaults to PING_SERVER, so
   // the include is merged by a request that does nothing else.
   if (binder.getLocal("IdcService") == null) {
     binder.putLocal("IdcService", "PING_SERVER");
   }

   binder.putLocal("MergeInclude", include);
   return binder;
 }


 public static void getFile(IdcServerBean server, String dID, String dDocName, String revisionSelectionMethod, String rendition, String toFile) throws Exception {
   LWDataBinder binder = getFilePrep(dID, dDocName, revisionSelectionMethod, rendition);
   // The response is left unparsed so its body can be read below as a raw stream.
   server.executeService(binder, false);
   try {
     checkForError(binder);
     BufferedInputStream bis = server.getResponseStream();
     LWStringUtils.saveStreamToFile(bis, toFile);
   } finally {
     server.closeServerConnection();
   }
 }


 public static LWDataBinder getFilePrep(String dID, String dDocName, String revisionSelectionMethod, String rendition) {
   LWDataBinder binder = new LWDataBinder();
   binder.putLocal("IdcService", "GET_FILE");

   // A dID pins one exact revision and the selection-method argument is not sent; only without a
   // dID is the item looked up by dDocName with the caller's selection method.
   if (dID != null) {
     binder.putLocal("dID", dID);
     binder.putLocal("RevisionSelectionMethod", "Specific");
   } else {
     binder.putLocal("dDocName", dDocName);
     binder.putLocal("RevisionSelectionMethod", revisionSelectionMethod);
   }

   if (rendition != null) {
     binder.putLocal("Rendition", rendition);
   }

   return binder;
 }

  public static LWDataBinder docInfo(IdcServerBean server, String dID, String dDocName) throws Exception {
    LWDataBinder binder = docInfoPrep(dID, dDocName);
    binder = executeService(server, binder);
    checkForError(binder);
    return binder;
  }

  public static LWDataBinder docInfoPrep(String dID, String dDocName) {
    LWDataBinder binder = new LWDataBinder();

    // The service is chosen by which identifier is given: with dID "42" the request is DOC_INFO
    // for that revision, and with dID null it is DOC_INFO_BY_NAME using dDocName, sent as "" if it
    // is also null.
    if (dID != null) {
      binder.putLocal("IdcService", "DOC_INFO");
      binder.putLocal("dID", nullCheck(dID));
      binder.putLocal("IsJava", "1");
    } else {
      binder.putLocal("IdcService", "DOC_INFO_BY_NAME");
      binder.putLocal("dDocName", nullCheck(dDocName));
      binder.putLocal("IsJava", "1");
    }

    return binder;

  }


  public static LWDataBinder update(IdcServerBean server, String dID, String dDocName, String dRevLabel, String dDocType, String dDocTitle, String dDocAuthor, String dSecurityGroup, String dDocAccount, LWDataBinder binder) throws Exception {
    binder = updatePrep(dID, dDocName, dRevLabel, dDocType, dDocTitle, dDocAuthor, dSecurityGroup, dDocAccount, binder);
    binder = executeService(server, binder);
    checkForError(binder);
    return binder;
  }


  /**
   * Every metadata key is written, with null arguments stored as "", overwriting any value the
   * caller's binder held for that key; other fields already in the binder are sent along
   * unchanged.
   */
  public static LWDataBinder updatePrep(String dID, String dDocName, String dRevLabel, String dDocType, String dDocTitle, String dDocAuthor, String dSecurityGroup, String dDocAccount, LWDataBinder binder) {
    if (binder == null) {
      binder = new LWDataBinder();
    }

    binder.putLocal("IdcService", "UPDATE_DOCINFO_BYFORM");
    binder.putLocal("IsJava", "1");
    binder.putLocal("dID", nullCheck(dID));
    binder.putLocal("dDocName", nullCheck(dDocName));
    binder.putLocal("dRevLabel", nullCheck(dRevLabel));
    binder.putLocal("dDocType", nullCheck(dDocType));
    binder.putLocal("dDocTitle", nullCheck(dDocTitle));
    binder.putLocal("dDocAuthor", nullCheck(dDocAuthor));
    binder.putLocal("dSecurityGroup", nullCheck(dSecurityGroup));
    binder.putLocal("dDocAccount", nullCheck(dDocAccount));
    return binder;
  }


  public static LWDataBinder checkOut(IdcServerBean server, String dID, String dDocName, String dDocTitle, String toFile) throws Exception {
    LWDataBinder binder = checkOutPrep(dID, dDocName, dDocTitle, toFile);
    binder = executeService(server, binder);
    checkForError(binder);

    // The content is downloaded in a second request that reuses the same dID. With a dID given,
    // that exact revision is fetched, and "Latest" applies only when fetching by dDocName.
    if (toFile != null) {
      getFile(server, dID, dDocName, "Latest", null, toFile);
    }

    return binder;
  }


  public static LWDataBinder checkOutPrep(String dID, String dDocName, String dDocTitle, String toFile) {
    LWDataBinder binder = new LWDataBinder();
    binder.putLocal("IdcService", "CHECKOUT");
    binder.putLocal("IsJava", "1");
    binder.putLocal("dID", nullCheck(dID));
    binder.putLocal("dDocName", nullCheck(dDocName));
    binder.putLocal("dDocTitle", nullCheck(dDocTitle));
    return binder;
  }


  public static LWDataBinder checkInSelected(IdcServerBean server, String dID, String dDocName, String dRevLabel, String dDocType, String dDocTitle, String dDocAuthor, String dSecurityGroup, String dDocAccount, String primaryFile, LWDataBinder binder) throws Exception {
    binder = checkInSelectedPrep(dID, dDocName, dRevLabel, dDocType, dDocTitle, dDocAuthor, dSecurityGroup, dDocAccount, primaryFile, binder);
    // primaryFile is set both as a local value and as an attached file. The alternate file comes
    // from the binder's own "alternateFile" local, so callers set it beforehand; when it is
    // absent, "" is attached.
    binder.serverAddFile("primaryFile", nullCheck(primaryFile));

    String alternateFile = binder.getLocal("alternateFile");
    binder.serverAddFile("alternateFile", nullCheck(alternateFile));

    // This check runs before the request, so a caller-supplied binder that already holds a
    // negative StatusCode aborts the check-in without contacting the server.
    checkForError(binder);

    binder = executeService(server, binder);
    checkForError(binder);
    return binder;
  }


  public static LWDataBinder checkInSelectedPrep(String dID, String dDocName, String dRevLabel, String dDocType, String dDocTitle, String dDocAuthor, String dSecurityGroup, String dDocAccount, String primaryFile, LWDataBinder binder) {
    if (binder == null) {
      binder = new LWDataBinder();
    }

    binder.putLocal("IdcService", "CHECKIN_SEL");
    binder.putLocal("IsJava", "1");
    binder.putLocal("dID", nullCheck(dID));
    binder.putLocal("dDocName", nullCheck(dDocName));
    binder.putLocal("dRevLabel", nullCheck(dRevLabel));
    binder.putLocal("dDocType", nullCheck(dDocType));
    binder.putLocal("dDocTitle", nullCheck(dDocTitle));
    binder.putLocal("dDocAuthor", nullCheck(dDocAuthor));
    binder.putLocal("dSecurityGroup", nullCheck(dSecurityGroup));
    binder.putLocal("dDocAccount", nullCheck(dDocAccount));
    binder.putLocal("primaryFile", nullCheck(primaryFile));
    return binder;
  }


  public static LWDataBinder checkInNew(IdcServerBean server, String dDocName, String dDocType, String dDocTitle, String dDocAuthor, String dSecurityGroup, String dDocAccount, String primaryFile, LWDataBinder binder) throws Exception {
    binder = checkInNewPrep(dDocName, dDocType, dDocTitle, dDocAuthor, dSecurityGroup, dDocAccount, primaryFile, binder);
    binder.serverAddFile("primaryFile", nullCheck(primaryFile));

    String alternateFile = binder.getLocal("alternateFile");
    binder.serverAddFile("alternateFile", nullCheck(alternateFile));

    checkForError(binder);

    binder = executeService(server, binder);
    checkForError(binder);
    return binder;
  }


  public static LWDataBinder checkInNewPrep(String dDocName, String dDocType, String dDocTitle, String dDocAuthor, String dSecurityGroup, String dDocAccount, String primaryFile, LWDataBinder binder) {
    if (binder == null) {
      binder = new LWDataBinder();
    }

    binder.putLocal("IdcService", "CHECKIN_NEW");
    binder.putLocal("IsJava", "1");
    binder.putLocal("dDocName", nullCheck(dDocName));
    binder.putLocal("dDocType", nullCheck(dDocType));
    binder.putLocal("dDocTitle", nullCheck(dDocTitle));
    binder.putLocal("dDocAuthor", nullCheck(dDocAuthor));
    binder.putLocal("dSecurityGroup", nullCheck(dSecurityGroup));
    binder.putLocal("dDocAccount", nullCheck(dDocAccount));
    binder.putLocal("primaryFile", nullCheck(primaryFile));

    return binder;
  }


  public static LWDataBinder getSearchResults(IdcServerBean server, String queryText, String resultCount, String sortField, String sortOrder, String startRow) throws Exception {
    LWDataBinder binder = getSearchResultsPrep(queryText, resultCount, sortField, sortOrder, startRow);
    binder = executeService(server, binder);
    checkForError(binder);
    return binder;
  }


  public static LWDataBinder getSearchResultsPrep(String queryText, String resultCount, String sortField, String sortOrder, String startRow) {
    // Defaults for omitted arguments are 25 results, newest first by dInDate; queryText and
    // startRow are sent as "" when null rather than given defaults.
    if (resultCount == null) {
      resultCount = "25";
    }

    if (sortField == null) {
      sortField = "dInDate";
    }

    if (sortOrder == null) {
      sortOrder = "Desc";
    }

    LWDataBinder binder = new LWDataBinder();
    binder.putLocal("IdcService", "GET_SEARCH_RESULTS");
    binder.putLocal("IsJava", "1");
    binder.putLocal("QueryText", nullCheck(queryText));
    binder.putLocal("ResultCount", resultCount);
    binder.putLocal("SortField", sortField);
    binder.putLocal("SortOrder", sortOrder);
    binder.putLocal("StartRow", nullCheck(startRow));
    return binder;
  }


  /**
   * Throws only when StatusCode parses to a negative number, using StatusMessage or else "Unknown
   * error" as the message. A missing or non-integer code counts as 0 and passes: "-1" with "Not
   * found" throws Exception("Not found"), while "abc" only prints a warning.
   */
  public static void checkForError(LWDataBinder binder) throws Exception {
    String error = null;
    String statusCode = binder.getLocal("StatusCode");
    String statusMessage = binder.getLocal("StatusMessage");
    
    // parse status code
    int code = 0;
    try {
      if (statusCode != null) {
        code = Integer.parseInt(statusCode);
      }
    } catch (NumberFormatException e) {
      System.out.println("Result's status code '" + statusCode + "'"
        + "is in the incorrect format.");
    }
    
    // get error message
    if (code < 0) {      
      if (statusMessage == null) {
          // use default message if status message was unspecified
        error = "Unknown error";
      } else {
          // status message was specified, use specified message
        error = statusMessage;
      }
    }

    // throw exception if error was found
    if (error != null) {
      throw new Exception(error);
    }
  }

   
  public static void log(String message) {
     // Messages over 1000 characters are cut to their first 1000 and marked with " ..."; a null
     // message prints as "null".
     if (message != null && message.length() > 1000) {
          // truncate message to 1000 characters
      System.out.println("  ::  " + message.substring(0, 1000) + " ...");
    } else {
          // message not greater than 1000 chars, use whole message
      System.out.println("  ::  " + message);
    }
  }

  /**
   * Logs the binder in its serialized send form, subject to the same 1000-character cut;
   * serialization errors are printed, never thrown.
   */
  public static void log(LWDataBinder binder) {
    try {
      if (binder == null) {
        log("NULL binder");
      } else {
        StringWriter s = new StringWriter();
        binder.send(s);
        log(s.toString());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Null maps to ""; any other value, including "", is returned unchanged.
   */
  public static String nullCheck(String value) {
    if (value == null) {
      value = "";
    }

    return value;
  }
}
