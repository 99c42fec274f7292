package util;

public final class BitChecks {

  /** Throws IllegalArgumentException when the condition is false. */
  public static void checkArgument(boolean condition) {
    if (!condition) {
      // No message: the caller's stack trace is the only clue.
      throw new IllegalArgumentException();
    }
  }
}
