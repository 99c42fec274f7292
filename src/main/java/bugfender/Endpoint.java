package bugfender;

import java.net.MalformedURLException;
import java.net.URL;

/** Where the SDK talks to: the API server, or the dashboard that links point at. */
public final class Endpoint {
  public final URL url;
  public final String appKey;
  public final boolean flag;
  public final String dashboard;

  public Endpoint(URL url, String appKey, boolean flag) {
    this.url = url;
    this.appKey = appKey;
    this.flag = flag;
    this.dashboard = null;
  }

  /**
   * Dashboard form: url is null, so only buildUrl can use it.
   */
  public Endpoint(String appKey, String dashboard) {
    this.url = null;
    this.appKey = appKey;
    this.flag = false;
    this.dashboard = dashboard;
  }

  /** The dashboard page of one item: dashboard/app/appKey/kind/id. */
  public URL buildUrl(String kind, String id) {
    try {
      // Parts are joined without escaping; a null dashboard gives a string with no protocol, which
      // ends as IllegalArgumentException.
      return new URL(dashboard + "/app/" + appKey + "/" + kind + "/" + id);
    } catch (MalformedURLException ex) {
      throw new IllegalArgumentException("Illegal URL", ex);
    }
  }
}
