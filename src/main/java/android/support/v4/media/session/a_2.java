package android.support.v4.media.session;

import android.util.Log;

/** The SDK's own Logcat output. */
public final class a_2 {

  /** Logs the throwable at error level. */
  public static void c(Throwable throwable) {
    Log.e("Bugfender", String.valueOf(throwable.getMessage()), throwable);
  }

  /** Logs a warning. */
  public static void n(String tag, String message) {
    Log.w(tag, message);
  }

  /** Logs a debug line. */
  public static void e(String tag, String message) {
    Log.d(tag, message);
  }
}
