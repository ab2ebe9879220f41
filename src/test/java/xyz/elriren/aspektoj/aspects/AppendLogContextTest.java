/*
 * Checks the LogContext aspect: the argument of who's ContextVar parameter is put under "user" in
 * ThreadContext while the call runs, and the key is gone afterwards, whether the call returns or
 * throws.
 */
package xyz.elriren.aspektoj.aspects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.logging.log4j.ThreadContext;
import org.junit.jupiter.api.Test;

import xyz.elriren.aspektoj.annotations.ContextVar;
import xyz.elriren.aspektoj.annotations.LogContext;

class AppendLogContextTest {

  private int calls;

  @LogContext
  String who(@ContextVar("user") String user, int n) {
    calls++;
    if (n < 0) {
      // The message carries the context value, so the test can see that the key was still set
      // inside a call that throws.
      throw new IllegalStateException(ThreadContext.get("user"));
    }
    return ThreadContext.get("user");
  }

  @Test
  void holdsTheArgumentForTheLengthOfEachCall() {
    assertEquals("alice", who("alice", 1));
    assertNull(ThreadContext.get("user"));
    assertEquals("bob", who("bob", 1));
    assertNull(ThreadContext.get("user"));
  }

  @Test
  void removesTheKeyWhenTheCallThrows() {
    assertEquals("alice", assertThrows(IllegalStateException.class, () -> who("alice", -1)).getMessage());
    assertNull(ThreadContext.get("user"));
  }

  @Test
  void holdsANullArgumentAsNull() {
    // A null argument is read back as the text "null". The count is 1 because JUnit makes a new
    // instance for each test by default.
    assertEquals("null", who(null, 1));
    assertNull(ThreadContext.get("user"));
    assertEquals(1, calls);
  }
}
