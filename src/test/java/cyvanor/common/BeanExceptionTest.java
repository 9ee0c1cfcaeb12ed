/*
 * Checks how BeanException builds messages: a text and a cause join with a space, a messageless
 * cause gives "Unknown error", and a runtime cause adds its stack trace.
 */
package cyvanor.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import org.junit.jupiter.api.Test;

class BeanExceptionTest {
  @Test
  void messagesFromThrowables() {
    assertEquals("Load failed disk full",
        new BeanException("Load failed", new IOException("disk full")).getMessage());
    assertEquals("Unknown error", BeanException.getFullErrorMessage(new IOException()));
    String runtime = new BeanException(new IllegalStateException("bad state")).getMessage();
    assertTrue(runtime.startsWith("Runtime error: java.lang.IllegalStateException: bad state"));
    assertTrue(runtime.contains("at cyvanor.common.BeanExceptionTest"));
  }
}
