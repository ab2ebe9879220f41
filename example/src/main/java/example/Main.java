package example;

import org.apache.logging.log4j.ThreadContext;

import xyz.elriren.aspektoj.annotations.ContextVar;
import xyz.elriren.aspektoj.annotations.LogContext;
import xyz.elriren.aspektoj.annotations.Memoized;
import xyz.elriren.aspektoj.annotations.Retryable;
import xyz.elriren.aspektoj.annotations.Traced;

/**
 * A user's code, woven with the aspects of aspektoj: one call for each annotation.
 */
public class Main {

  /**
   * Counts the runs of counted(), so a repeated value shows the stored result was used.
   */
  private static int runs;
  private static int attempts;

  /** Runs once a minute at the most; calls in between get its first value. */
  @Memoized("PT1M")
  static int counted() {
    return ++runs;
  }

  /** Fails twice, and returns on the third of its three attempts. */
  @Retryable(exceptions = IllegalStateException.class, times = 3)
  static String flaky() {
    // The count rises before the check, so attempts one and two throw and the third returns; with
    // times = 3 no attempt is spare.
    if (++attempts < 3) {
      throw new IllegalStateException("attempt " + attempts);
    }
    return "succeeded on attempt " + attempts;
  }

  /** Reads the ThreadContext value that its annotated parameter set. */
  @LogContext
  static String greet(@ContextVar("user") String user) {
    // This reads the context, not the parameter, so it shows what @ContextVar put there.
    return "hello, " + ThreadContext.get("user");
  }

  /** Logs itself and the calls it makes to the "stdout" logger. */
  @Traced
  static int traced(int n) {
    // square is called inside a Traced call, so it is logged nested under traced.
    return square(n) + 1;
  }

  static int square(int n) {
    return n * n;
  }

  public static void main(String[] args) {
    // Both calls fall within the minute, so this prints 1 then 1.
    System.out.println("@Memoized: " + counted() + " then " + counted());
    System.out.println("@Retryable: " + flaky());
    System.out.println("@LogContext/@ContextVar: " + greet("alice"));
    System.out.println("@Traced: " + traced(3));
  }
}
