/*
 * Checks the Memoized aspect. A static method runs once within its duration, and an instance
 * method keeps a separate value for each object. A short duration runs out and lets the body run
 * again. Text that is not a positive ISO duration makes the call throw.
 */
package xyz.elriren.aspektoj.aspects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.format.DateTimeParseException;

import org.junit.jupiter.api.Test;

import xyz.elriren.aspektoj.annotations.Memoized;

class MemoizeTest {

  private static int tenMinutesRuns;
  private static int shortLivedRuns;

  @Memoized("PT10M")
  static int tenMinutes() {
    return ++tenMinutesRuns;
  }

  @Memoized("PT0.2S")
  static int shortLived() {
    return ++shortLivedRuns;
  }

  @Memoized("ten minutes")
  static int notADuration() {
    return 0;
  }

  @Memoized("PT0S")
  static int zero() {
    return 0;
  }

  static class Named {
    private final String name;

    Named(String name) {
      this.name = name;
    }

    @Memoized("PT10M")
    String name() {
      return name;
    }
  }

  @Test
  void runsOnceWithinTheDuration() {
    assertEquals(1, tenMinutes());
    assertEquals(1, tenMinutes());
    assertEquals(1, tenMinutesRuns);
  }

  @Test
  void keepsAValueForEachObject() {
    // If one value were shared by all objects, the second call would return "a".
    assertEquals("a", new Named("a").name());
    assertEquals("b", new Named("b").name());
  }

  @Test
  void runsAgainOnceTheDurationHasPassed() throws InterruptedException {
    assertEquals(1, shortLived());
    // 300 ms is past the 0.2 s duration, so the body runs again and the counter goes from 1 to 2.
    Thread.sleep(300);
    assertEquals(2, shortLived());
  }

  @Test
  void rejectsWhatIsNotAPositiveIsoDuration() {
    // Free text fails Duration.parse. PT0S parses, but a zero duration is rejected with
    // IllegalArgumentException.
    assertThrows(DateTimeParseException.class, () -> notADuration());
    assertThrows(IllegalArgumentException.class, () -> zero());
  }
}
