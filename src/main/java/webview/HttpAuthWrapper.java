package webview;

import android.util.Log;
import android.webkit.HttpAuthHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import messaging.MessageChannelApi;

/**
 * Handles one channel: call 0 is useHttpAuthUsernamePassword, 1 cancel, 2 proceed. The message is
 * the argument list, handler first; the reply is [result], or [class, message, details] on error.
 */
public final class HttpAuthWrapper implements MessageChannelApi.Handler {
  private final HttpAuthConfig config;
  private final int call;

  public HttpAuthWrapper(HttpAuthConfig config, int call) {
    this.config = config;
    this.call = call;
  }

  @Override
  public Object onMessage(Object message) {
    try {
      final List<?> args = (List<?>) message;
      final HttpAuthHandler handler = (HttpAuthHandler) args.get(0);
      Object result = null;
      if (call == 0) {
        result = config.useHttpAuthUsernamePassword(handler);
      } else if (call == 1) {
        config.cancel(handler);
      } else {
        config.proceed(handler, (String) args.get(1), (String) args.get(2));
      }
      // Calls 1 and 2 reply [null].
      return Collections.singletonList(result);
    } catch (Throwable t) {
      return Arrays.asList(t.getClass().getSimpleName(), t.getMessage(), Log.getStackTraceString(t));
    }
  }
}
