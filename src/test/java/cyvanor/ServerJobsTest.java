/*
 * Runs the bean and BeanServices end to end against a content server started in this process on a
 * free port. Upload and download files share one temporary directory. startServer must finish
 * before any test, since every bean made by bean() points at the reference it builds. Stored
 * content is shared across tests, so each uses its own content names. The locale test is ordered
 * first because LocaleLoader keeps its format in static state that the date test later relies on.
 */
package cyvanor;

import static org.junit.jupiter.api.Assertions.*;

import contentserver.ContentServer;
import cyvanor.data.LWDataBinder;
import cyvanor.data.LWResultSet;
import cyvanor.data.LocaleLoader;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/** Each job through the bean or BeanServices, against the content server stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerJobsTest {
  static final String WEB_ROOT = "http://localhost/web/";
  /**
   * Set once in startServer from the port the server actually bound, since it is asked for port 0.
   */
  static String reference;
  @TempDir static Path dir;

  @BeforeAll
  static void startServer() throws Exception {
    ContentServer server = new ContentServer(0, "stubs/server.properties");
    Thread thread = new Thread(server);
    // A daemon thread does not keep the JVM running once the tests end.
    thread.setDaemon(true);
    thread.start();
    reference = "socket:localhost:" + server.getPort();
  }

  /**
   * A new bean acting as sysadmin for each test keeps a user switch in one test from reaching
   * another.
   */
  static IdcServerBean bean() {
    IdcServerBean bean = new IdcServerBean();
    bean.init(WEB_ROOT, reference, "sysadmin");
    return bean;
  }

  /**
   * The file is named after the content name inside the shared temp directory, and the dID is read
   * from the answer's local data; a failed check-in reaches the caller as an exception.
   */
  static String checkIn(IdcServerBean bean, String name, String title, String content) throws Exception {
    Path file = dir.resolve(name + ".txt");
    Files.write(file, content.getBytes());
    return BeanServices.checkInNew(bean, name, "Document", title, "jdoe", "Public", "", file.toString(), null)
        .getLocal("dID");
  }

  /**
   * Every call writes to the same download file and reads it straight back, so the result reflects
   * only that call.
   */
  static String getFile(IdcServerBean bean, String dID, String dDocName) throws Exception {
    Path out = dir.resolve("download");
    BeanServices.getFile(bean, dID, dDocName, "Latest", null, out.toString());
    return new String(Files.readAllBytes(out));
  }

  /**
   * Ordered first because it asserts that no format is loaded yet, which holds only before a
   * successful init. It then loads dd/MM/yyyy HH:mm, the format the date test expects.
   */
  @Test
  @Order(1)
  void initFromServletConfigLoadsTheDateFormatAndGoesOnWithoutAServer() {
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Output is captured because a failed connection is reported by printing, not by throwing;
    // finally restores it even if init fails.
    System.setOut(new PrintStream(printed, true));
    try {
      // Nothing listens on port 1, so this init fails to connect yet returns normally and leaves
      // the format unloaded.
      new IdcServerBean().init(WEB_ROOT, "socket:localhost:1", "sysadmin");
    } finally {
      System.setOut(stdout);
    }
    assertTrue(printed.toString().contains(
        "Cannot connect to the content server with IdcReference 'socket:localhost:1'."));
    assertFalse(LocaleLoader.isLoaded());

    MockServletContext context = new MockServletContext();
    context.addInitParameter("HttpWebRoot", WEB_ROOT);
    context.addInitParameter("IdcReference", reference);
    context.addInitParameter("IdcUser", "jdoe");
    IdcServerBean bean = new IdcServerBean();
    // Servlet init reads the same three settings from the context's init parameters and, with the
    // server reachable, loads the user's date format.
    bean.init(new MockServletConfig(context));

    assertEquals(WEB_ROOT, bean.getHttpWebRoot());
    assertEquals(reference, bean.getIdcReference());
    assertEquals("jdoe", bean.getIdcUser());
    assertEquals("dd/MM/yyyy HH:mm", LocaleLoader.getDateFormat());
  }

  @Test
  void requestParametersRunAServiceInBothForms() {
    IdcServerBean bean = bean();
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.addParameter("IdcService", "PING_SERVER");
    // A parameter with the IdcHeader: prefix comes back in the answer as a local named without the
    // prefix.
    request.addParameter("IdcHeader:X-Page", "catalog");
    bean.setParameters(request);
    bean.executeService();
    assertEquals("0", bean.getLocal("StatusCode"));
    assertEquals("catalog", bean.getLocal("X-Page"));

    MockHttpServletRequest form = new MockHttpServletRequest();
    form.addParameter("IsJava", "0");
    form.addParameter("IdcService", "DOC_INFO_BY_NAME");
    // The name holds '&', '=' and a space; seeing it whole in the error message shows it reached
    // the server intact.
    form.addParameter("dDocName", "a&b=c d");
    LWDataBinder binder = new LWDataBinder();
    bean.setParameters(form, binder);
    bean.executeService(binder);
    assertEquals("-1", binder.getLocal("StatusCode"));
    assertEquals("The content item 'a&b=c d' does not exist.", binder.getLocal("StatusMessage"));
  }

  @Test
  void hdaStringServiceReturnsTheRawAnswer() throws Exception {
    IdcServerBean bean = bean();
    LWDataBinder answer = new LWDataBinder();
    // This overload takes and returns raw HDA text, so the answer is parsed here by receive;
    // REMOTE_USER shows the service ran as the bean's user.
    answer.receive(bean.executeService("@Properties LocalData\nIdcService=PING_SERVER\n@end\n"));
    assertEquals("0", answer.getLocal("StatusCode"));
    assertEquals("sysadmin", answer.getLocal("REMOTE_USER"));
    // Text that is not HDA gives back an error string rather than an exception.
    assertTrue(bean.executeService("not hda").startsWith("Cannot execute service. Badly formatted hda string."));
  }

  @Test
  void includesAreRendered() throws Exception {
    IdcServerBean bean = bean();
    assertEquals("<head><title></title></head>", bean.include("std_html_head"));
    LWDataBinder values = new LWDataBinder();
    values.putLocal("dDocName", "ABC");
    values.putLocal("dDocTitle", "Plans");
    assertEquals("<p>ABC: Plans</p>", BeanServices.mergeInclude(bean, "doc_title_line", values));
  }

  @Test
  void validateUser() {
    IdcServerBean bean = bean();
    LWDataBinder noPassword = new LWDataBinder();
    noPassword.putLocal("userName", "jdoe");
    // Without a password, validation fails and the reason is put into the binder's StatusMessage.
    assertFalse(bean.validateUser(noPassword, true));
    assertEquals("Values for 'userName' and 'userPassword' must be set to validate a user.",
        noPassword.getLocal("StatusMessage"));

    LWDataBinder wrong = new LWDataBinder();
    wrong.putLocal("userName", "jdoe");
    wrong.putLocal("userPassword", "guess");
    assertFalse(bean.validateUser(wrong, true));
    assertEquals("The password is invalid for user 'jdoe'.", wrong.getLocal("StatusMessage"));
    // A failed validation leaves the bean's user as it was.
    assertEquals("sysadmin", bean.getIdcUser());

    // A successful validation switches the bean's user, so the next service runs as jdoe.
    assertTrue(bean.validateUser("jdoe", "secret", true));
    LWDataBinder ping = new LWDataBinder();
    ping.putLocal("IdcService", "PING_SERVER");
    bean.executeService(ping);
    assertEquals("jdoe", ping.getLocal("REMOTE_USER"));
  }

  @Test
  void checkInDocInfoAndUpdate() throws Exception {
    IdcServerBean bean = bean();
    String dID = checkIn(bean, "REPORT", "Annual report", "report");
    assertEquals("Annual report",
        BeanServices.docInfo(bean, dID, null).getResultSet("DOC_INFO").getStringValue("dDocTitle"));

    // The nulls leave those fields as they were: type and author keep their checked-in values and
    // only the title changes.
    BeanServices.update(bean, dID, "REPORT", null, null, "Annual report, final", null, null, null, null);

    LWResultSet info = BeanServices.docInfo(bean, null, "REPORT").getResultSet("DOC_INFO");
    assertEquals("Annual report, final", info.getStringValue("dDocTitle"));
    assertEquals("Document", info.getStringValue("dDocType"));
    assertEquals("jdoe", info.getStringValue("dDocAuthor"));
  }

  @Test
  void checkOutCheckInSelectedAndGetFile() throws Exception {
    IdcServerBean bean = bean();
    String dID = checkIn(bean, "PLAN", "Plan", "first");
    Path out = dir.resolve("checked-out");
    // Check-out by dID writes that revision's file to the given path; the later check-out by name
    // alone gets the newest revision.
    BeanServices.checkOut(bean, dID, "PLAN", null, out.toString());
    assertEquals("first", new String(Files.readAllBytes(out)));

    Path second = dir.resolve("plan-2.txt");
    Files.write(second, "second".getBytes());
    // Checking in against the selected item makes a new revision with its own dID and revision
    // label 2.
    String dID2 = BeanServices.checkInSelected(bean, dID, "PLAN", null, null, null, null, null, null,
        second.toString(), null).getLocal("dID");

    LWResultSet info = BeanServices.docInfo(bean, null, "PLAN").getResultSet("DOC_INFO");
    assertEquals(dID2, info.getStringValue("dID"));
    assertEquals("2", info.getStringValue("dRevLabel"));
    // By name the latest revision's file comes back, by the first dID the first revision's.
    assertEquals("second", getFile(bean, null, "PLAN"));
    assertEquals("first", getFile(bean, dID, null));

    BeanServices.checkOut(bean, null, "PLAN", null, out.toString());
    assertEquals("second", new String(Files.readAllBytes(out)));
  }

  @Test
  void searchSortsAndCounts() throws Exception {
    IdcServerBean bean = bean();
    checkIn(bean, "ZETA", "Budget draft", "z");
    checkIn(bean, "ALPHA", "Budget final", "a");

    // Titles match regardless of case. "1" limits the rows to one while TotalRows still counts
    // both matches. The sort puts ALPHA first when ascending and ZETA first when descending.
    LWDataBinder found = BeanServices.getSearchResults(bean, "budget", "1", "dDocName", "Asc", null);
    assertEquals("2", found.getLocal("TotalRows"));
    LWResultSet results = found.getResultSet("SearchResults");
    assertEquals("ALPHA", results.getStringValue("dDocName"));
    assertFalse(results.next());
    found = BeanServices.getSearchResults(bean, "BUDGET", null, "dDocName", "Desc", null);
    assertEquals("ZETA", found.getResultSet("SearchResults").getStringValue("dDocName"));
  }

  @Test
  void serviceErrorsThrowTheServersMessage() throws Exception {
    IdcServerBean bean = bean();
    // An empty title fails the check-in, and the exception carries the server's reason.
    Exception e = assertThrows(Exception.class, () -> checkIn(bean, "NOTITLE", "", "x"));
    assertEquals("Unable to check in. The value of 'dDocTitle' is missing.", e.getMessage());

    String dID = checkIn(bean, "BUSY", "Busy", "x");
    BeanServices.checkOut(bean, dID, "BUSY", null, null);
    // A second check-out of the same item fails and names the user who holds it.
    e = assertThrows(Exception.class, () -> BeanServices.checkOut(bean, dID, "BUSY", null, null));
    assertEquals("The content item 'BUSY' is already checked out by 'sysadmin'.", e.getMessage());

    e = assertThrows(Exception.class, () -> getFile(bean, "999", null));
    assertEquals("The content item with dID '999' does not exist.", e.getMessage());
    // The failed calls leave the earlier item's data unchanged.
    assertEquals("Busy", BeanServices.docInfo(bean, dID, null).getResultSet("DOC_INFO").getStringValue("dDocTitle"));
  }

  @Test
  void datesComeBackInTheUsersFormat() throws Exception {
    IdcServerBean bean = bean();
    String dID = checkIn(bean, "Dated", "Dated memo", "d");
    // Matches the dd/MM/yyyy HH:mm form that the first, ordered test loaded; document info and
    // search results are both localized.
    String userDate = "\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d";

    LWResultSet info = BeanServices.docInfo(bean, dID, null).getResultSet("DOC_INFO");
    assertTrue(info.getStringValue("dInDate").matches(userDate), info.getStringValue("dInDate"));
    // The URL lower-cases the name, so content Dated is served as dated.txt.
    assertEquals(WEB_ROOT + "groups/public/documents/document/dated.txt", bean.computeContentUrl(info));
    LWResultSet results = BeanServices.getSearchResults(bean, "dated memo", null, null, null, null)
        .getResultSet("SearchResults");
    assertTrue(results.getStringValue("dInDate").matches(userDate));
  }

  @Test
  void multipartCheckInFromAStreamStoresThoseBytes() throws Exception {
    IdcServerBean bean = bean();
    bean.putLocal("IdcService", "CHECKIN_NEW");
    bean.putLocal("dDocName", "STREAMED");
    bean.putLocal("dDocTitle", "Streamed");
    bean.putLocal("dDocType", "Document");
    bean.putLocal("dSecurityGroup", "Public");
    byte[] bytes = "0123456789 and what follows".getBytes();
    // A length of 10 sends only the first 10 bytes, so the stored file is "0123456789" and the
    // rest of the stream is dropped.
    bean.getBinder().serverAddFile("primaryFile", "streamed.bin", new ByteArrayInputStream(bytes), 10);
    bean.executeService();

    assertEquals("0", bean.getLocal("StatusCode"), bean.getLocal("StatusMessage"));
    assertEquals("0123456789", getFile(bean, bean.getLocal("dID"), null));
  }

  @Test
  void uploadFormRelayedByAPageIsStored() throws Exception {
    String[] fields = { "IdcService", "CHECKIN_NEW", "dDocName", "UPLOADED", "dDocTitle", "Uploaded",
        "dDocType", "Document", "dSecurityGroup", "Public" };
    StringBuilder form = new StringBuilder();
    for (int i = 0; i < fields.length; i += 2) {
      // Each field becomes one form-data part opened by the XyZ123 boundary, with CRLF line ends.
      form.append("--XyZ123\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n");
    }
    // The file part's body is "uploaded bytes\r\n": the final CRLF before "--XyZ123--" belongs to
    // the closing delimiter, which is why the download below ends in one CRLF.
    form.append("--XyZ123\r\nContent-Disposition: form-data; name=\"primaryFile\"; filename=\"up.txt\"\r\n"
        + "Content-Type: text/plain\r\n\r\nuploaded bytes\r\n\r\n--XyZ123--\r\n");
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.setContent(form.toString().getBytes());

    IdcServerBean bean = bean();
    LWDataBinder binder = new LWDataBinder();
    binder.putLocal("IdcService", "CHECKIN_NEW");
    binder.putLocal("Content-length", String.valueOf(request.getContentLength()));
    // Apart from IdcService, the check-in's fields and file reach the server only through this raw
    // body and its length.
    binder.setFileInStream(new BufferedInputStream(request.getInputStream()));
    bean.executeService(binder);

    assertEquals("0", binder.getLocal("StatusCode"), binder.getLocal("StatusMessage"));
    assertEquals("uploaded bytes\r\n", getFile(bean, binder.getLocal("dID"), null));
  }
}
