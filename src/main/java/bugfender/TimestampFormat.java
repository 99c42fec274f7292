/*
 * Gives each thread its own UTC ISO-8601 formatter with milliseconds, since a SimpleDateFormat
 * keeps mutable state between calls.
 */
package bugfender;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class TimestampFormat {
  /**
   * Built on a thread's first get and reused by that thread afterwards.
   */
  private static final ThreadLocal<DateFormat> FORMAT = ThreadLocal.withInitial(() -> {
    final DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format;
  });

  /** This thread's UTC ISO-8601 format. */
  public static DateFormat get() {
    return FORMAT.get();
  }
}
