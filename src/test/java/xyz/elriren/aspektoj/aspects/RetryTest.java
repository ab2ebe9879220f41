/*
 * Checks the Retryable aspect. A call is tried again while it throws one of the listed exceptions.
 * Any other exception ends it at once, and it stops after the given number of attempts. A failure
 * reaches the caller as a RuntimeException whose cause is the original exception. The attempts
 * counter starts at zero in each test, since JUnit makes a new instance for each test.
 */
package xyz.elriren.aspektoj.aspects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import xyz.elriren.aspektoj.annotations.Retryable;

class RetryTest {

  private int attempts;

  @Retryable(exceptions = {IOException.class, IllegalStateException.class}, times = 4)
  String succeedsOnTheFourthAttempt() throws IOException {
    attempts++;
    // Attempts 1 and 3 throw IOException and attempt 2 throws IllegalStateException, so both
    // listed types are retried before attempt 4 returns.
    if (attempts == 2) {
      throw new IllegalStateException();
    }
    if (attempts < 4) {
      throw new IOException();
    }
    return "done";
  }

  @Retryable(exceptions = IOException.class, times = 4)
  String throwsAnUnlistedException() {
    attempts++;
    throw new UnsupportedOperationException();
  }

  @Retryable(exceptions = IOException.class, times = 3)
  String alwaysFails() throws IOException {
    attempts++;
    throw new IOException();
  }

  @Test
  void retriesListedExceptionsUntilACallReturns() throws IOException {
    assertEquals("done", succeedsOnTheFourthAttempt());
    assertEquals(4, attempts);
  }

  @Test
  void stopsAtOnceOnAnUnlistedException() {
    // UnsupportedOperationException is not listed, so no second attempt is made.
    RuntimeException thrown = assertThrows(RuntimeException.class, () -> throwsAnUnlistedException());
    assertInstanceOf(UnsupportedOperationException.class, thrown.getCause());
    assertEquals(1, attempts);
  }

  @Test
  void throwsTheLastExceptionWhenEveryAttemptFails() {
    // All three attempts throw IOException, so the cause is the exception from the third attempt.
    RuntimeException thrown = assertThrows(RuntimeException.class, () -> alwaysFails());
    assertInstanceOf(IOException.class, thrown.getCause());
    assertEquals(3, attempts);
  }
}
