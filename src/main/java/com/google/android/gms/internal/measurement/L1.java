package com.google.android.gms.internal.measurement;

/** Null checks and lenient message formatting. */
public final class L1 {

  /** Throws NullPointerException with the message when the value is null. */
  public static <T> T c(T value, String message) {
    if (value == null) {
      throw new NullPointerException(message);
    }
    return value;
  }

  /** Fills each %s of the template with the next argument, in order. */
  public static String s(String template, Object... args) {
    return String.format(template, args);
  }
}
