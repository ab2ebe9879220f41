/*
 * Checks the Traced aspect by capturing System.out, where the test expects the "stdout" logger to
 * write. A call made outside any Traced call logs nothing. Inside outer, each call is logged after
 * the ThreadContext stack of the calls that enclose it. Calls made by Memoize advice inside a
 * Traced call are logged too.
 */
package xyz.elriren.aspektoj.aspects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import xyz.elriren.aspektoj.annotations.Memoized;
import xyz.elriren.aspektoj.annotations.Traced;

class TraceTest {

  @Traced
  String outer(int d) {
    return inner(d) + middle();
  }

  String inner(int d) {
    return leaf() + d;
  }

  String leaf() {
    return "leaf";
  }

  String middle() {
    return "middle";
  }

  @Traced
  String tracedMemoized() {
    return memoized();
  }

  @Memoized("PT10M")
  static String memoized() {
    return "memoized";
  }

  /** What the stdout logger wrote during the call. */
  private static String traceOf(Supplier<String> call) {
    // The old stream is restored in finally, so a call that throws still leaves System.out as it
    // was.
    PrintStream out = System.out;
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    System.setOut(new PrintStream(written, true));
    try {
      call.get();
    } finally {
      System.setOut(out);
    }
    return written.toString();
  }

  @Test
  void logsEachCallInTheFlowOfATracedCallNested() {
    // On its own, inner is outside any Traced call, so nothing is written.
    assertEquals("", traceOf(() -> inner(1)));
    // leaf is nested under outer and inner. middle is called after inner has returned, so it is
    // back under outer alone. outer's line shows an empty stack because it is logged before its
    // signature is pushed.
    assertEquals(String.join(System.lineSeparator(),
        "[] String xyz.elriren.aspektoj.aspects.TraceTest.outer(int)",
        "[TraceTest.outer(..)] String xyz.elriren.aspektoj.aspects.TraceTest.inner(int)",
        "[TraceTest.outer(..), TraceTest.inner(..)] String xyz.elriren.aspektoj.aspects.TraceTest.leaf()",
        "[TraceTest.outer(..)] String xyz.elriren.aspektoj.aspects.TraceTest.middle()", ""),
        traceOf(() -> outer(1)));
  }

  @Test
  void logsTheCallsInMemoizeAdvice() {
    // Duration.parse is called by the Memoize advice, not by the test code, yet it is logged
    // because it runs within the Traced call.
    assertTrue(traceOf(() -> tracedMemoized()).contains("] Duration java.time.Duration.parse(CharSequence)"));
  }
}
