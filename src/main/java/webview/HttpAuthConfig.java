/*
 * Forwards each HttpAuthHandler operation straight to the handler; HttpAuthWrapper chooses which
 * one by its call number.
 */
package webview;

import android.webkit.HttpAuthHandler;

import pigeon.AuthHandlerFactory;

/** The host-side calls of the HttpAuthHandler channels. */
public class HttpAuthConfig {
  /**
   * Held for callers; none of these methods reads it.
   */
  public AuthHandlerFactory factory;

  public HttpAuthConfig(AuthHandlerFactory factory) {
    this.factory = factory;
  }

  public boolean useHttpAuthUsernamePassword(HttpAuthHandler handler) {
    return handler.useHttpAuthUsernamePassword();
  }

  public void cancel(HttpAuthHandler handler) {
    handler.cancel();
  }

  public void proceed(HttpAuthHandler handler, String username, String password) {
    handler.proceed(username, password);
  }
}
