/*
 * Checks that computeContentUrl builds the same URL shape from a binder's local data and from a
 * chosen result set row. A slash is added after the root, group, type and name are lower-cased,
 * and each account level becomes an @-prefixed folder.
 */
package cyvanor;

import static org.junit.jupiter.api.Assertions.*;

import cyvanor.data.LWDataBinder;
import org.junit.jupiter.api.Test;

class IdcServerBeanTest {
  @Test
  void contentUrlFromBinderAndFromAResultSetRow() throws Exception {
    IdcServerBean bean = new IdcServerBean();
    bean.setHttpWebRoot("http://host/web");
    LWDataBinder data = new LWDataBinder();
    data.receive("@Properties LocalData\ndSecurityGroup=Public\ndDocAccount=Eng/Docs\n"
        + "dDocType=Document\ndDocName=ABC\ndWebExtension=pdf\ndRevLabel=2\ndReleaseState=Y\n@end\n"
        + "@ResultSet Docs\n7\ndSecurityGroup\ndDocAccount\ndDocType\ndDocName\ndWebExtension\n"
        + "dRevLabel\ndReleaseState\n"
        + "Public\n\nDocument\nR0\ntxt\n1\nY\n"
        + "Public\n\nDocument\nR1\ntxt\n1\nY\n"
        + "Secure\nEng/Docs/Specs\nSpec\nR2\ntxt\n3\nN\n@end\n");

    assertEquals("http://host/web/groups/public/@eng/@docs/documents/document/abc.pdf",
        bean.computeContentUrl(data));
    // Row 2: group Secure and account Eng/Docs/Specs give secure/@eng/@docs/@specs. Its release
    // state N and revision 3 give r2~3.txt, while the Y items above carry no suffix.
    assertEquals("http://host/web/groups/secure/@eng/@docs/@specs/documents/spec/r2~3.txt",
        bean.computeContentUrl(data.getResultSet("Docs"), 2));
  }
}
