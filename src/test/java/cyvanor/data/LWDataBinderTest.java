/*
 * Exercises LWDataBinder's reading and writing of HDA text held in memory, its byte vector for
 * files and its URL decoding, and the date localization built on LocaleLoader. received parses a
 * string into a new binder. DOCS supplies one typed result set and one option list shared by
 * several tests. The last test leaves LocaleLoader's static format loaded for anything run after
 * it in the same JVM.
 */
package cyvanor.data;

import static org.junit.jupiter.api.Assertions.*;

import cyvanor.common.BeanException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LWDataBinderTest {
  /**
   * "dID 3" sets type 3, "dDocName 6 30" a fixed length of 30, and "dDocTitle" keeps the defaults;
   * in the second row's title, the HDA escapes \n and \\ decode to a line break and one backslash.
   */
  static final String DOCS =
      "@ResultSet Docs\n3\ndID 3\ndDocName 6 30\ndDocTitle\n"
          + "1\nABC\nTitle one\n2\nDEF\nTwo\\nlines \\\\ here\n@end\n"
          + "@OptionList Types\nBinary\nDocument\n@end\n";

  static LWDataBinder received(String hda) throws Exception {
    LWDataBinder binder = new LWDataBinder();
    binder.receive(hda);
    return binder;
  }

  @Test
  void sentAndReceivedBackKeepsValuesResultSetsAndOptionLists() throws Exception {
    LWDataBinder binder = received(DOCS);
    binder.putLocal("query", "a=b");
    binder.putLocal("path", "c:\\dir\\file");
    binder.putLocal("text", "line1\nline2\r\n");

    LWDataBinder back = received(binder.toString());

    assertEquals("a=b", back.getLocal("query"));
    assertEquals("c:\\dir\\file", back.getLocal("path"));
    assertEquals("line1\nline2\r\n", back.getLocal("text"));
    LWResultSet rset = back.getResultSet("Docs");
    LWFieldInfo info = new LWFieldInfo();
    assertTrue(rset.getLWFieldInfo("dID", info));
    assertEquals(3, info.m_type);
    assertFalse(info.m_isFixedLen);
    assertTrue(rset.getLWFieldInfo("dDocName", info));
    assertTrue(info.m_isFixedLen);
    assertEquals(30, info.m_maxLen);
    assertEquals(1, info.m_index);
    assertFalse(rset.getLWFieldInfo("missing", info));
    assertEquals("ABC", rset.getStringValue("dDocName"));
    // The cursor starts on row 0, next reaches the last row, and moving beyond it returns false.
    assertTrue(rset.next());
    assertEquals("2", rset.getStringValue(0));
    assertEquals("Two\nlines \\ here", rset.getStringValue("dDocTitle"));
    assertFalse(rset.next());
    Vector types = back.getOptionList("Types");
    assertEquals(2, types.size());
    assertEquals("Document", types.get(1));
  }

  @Test
  void statusLinesBeforeASectionKeepThatSection() throws Exception {
    LWDataBinder binder = received("StatusCode=-1\nStatusMessage=Denied\n" + DOCS);
    assertEquals("-1", binder.getLocal("StatusCode"));
    assertEquals("Denied", binder.getLocal("StatusMessage"));
    assertEquals("ABC", binder.getResultSet("Docs").getStringValue("dDocName"));
  }

  @Test
  void getReadsLocalDataFirstThenTheCurrentRow() throws Exception {
    LWDataBinder binder = received(DOCS);
    assertEquals("ABC", binder.get("dDocName"));
    binder.putLocal("dDocName", "LOCAL");
    assertEquals("LOCAL", binder.get("dDocName"));
    assertNull(binder.get("nowhere"));
  }

  @Test
  void mergeOverwritesAndAdds() throws Exception {
    LWDataBinder target = new LWDataBinder();
    target.putLocal("a", "1");
    target.putLocal("b", "1");
    LWDataBinder source = received(DOCS);
    source.putLocal("b", "2");

    target.merge(source);

    assertEquals("1", target.getLocal("a"));
    assertEquals("2", target.getLocal("b"));
    assertNotNull(target.getResultSet("Docs"));
    assertNotNull(target.getOptionList("Types"));
  }

  @Test
  void clientFileByteVectorReadsTheSameEachTime(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("client.txt");
    Files.write(file, "client bytes".getBytes());
    LWDataBinder binder = new LWDataBinder();
    binder.clientAddFile(file.toString());
    binder.putLocal("primaryFile", file.toString());
    // Reading twice checks that the first read does not use up the file; 12 is the length of
    // "client bytes", which fits in one chunk.
    for (int call = 0; call < 2; call++) {
      Vector[] v = new Vector[1];
      assertEquals(12, binder.getPrimaryFileByteVector(v));
      assertEquals(1, v[0].size());
      assertEquals("client bytes", new String((byte[]) v[0].get(0), 0, 12));
    }
  }

  @Test
  void cgiFlagSelectsUrlDecoding() throws Exception {
    LWDataBinder binder = new LWDataBinder();
    // With these flags received values are URL-decoded: "+" becomes a space and "%3D" an equals
    // sign.
    binder.setEncodeFlags(true, true);
    binder.receive("@Properties LocalData\nq=a+b%3Dc\n@end\n");
    assertEquals("a b=c", binder.getLocal("q"));
  }

  @Test
  void loadedDateFormatLocalizesLocalDataAndRows() throws Exception {
    // An empty binder has no UserDateFormat, so loading throws and the format stays unset;
    // localizing before a load changes nothing.
    assertThrows(BeanException.class, () -> LocaleLoader.loadLocaleConfig(new LWDataBinder()));
    assertFalse(LocaleLoader.isLoaded());

    LWDataBinder binder = received(
        "@Properties LocalData\ndInDate={ts '2026-12-16 09:05:00.123'}\nother=x\n@end\n"
            + "@ResultSet Docs\n2\ndDocName\ndInDate\nA\n{ts '2025-01-02 03:04:05'}\n"
            + "B\nnot a date\n@end\n");
    LWLocaleUtils.localizeBinder(binder);
    assertEquals("{ts '2026-12-16 09:05:00.123'}", binder.getLocal("dInDate"));

    LWDataBinder config = new LWDataBinder();
    config.putLocal(LocaleLoader.DATE_FORMAT_KEY, "dd.MM.yyyy HH:mm");
    LocaleLoader.loadLocaleConfig(config);
    // Once loaded, the format applies to local data and rows alike. The fraction is dropped, while
    // "x" and "not a date" are left as they are. Each result set's cursor ends back on row 0.
    LWLocaleUtils.localizeBinder(binder);

    assertEquals("16.12.2026 09:05", binder.getLocal("dInDate"));
    assertEquals("x", binder.getLocal("other"));
    LWResultSet rset = binder.getResultSet("Docs");
    assertEquals(0, rset.getCurrentRow());
    assertEquals("02.01.2025 03:04", rset.getStringValue("dInDate"));
    rset.next();
    assertEquals("not a date", rset.getStringValue("dInDate"));
  }
}
