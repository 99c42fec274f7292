package bugfender;

import java.util.concurrent.ExecutorService;

/** The initialized SDK: the app's package, its client and the executor built for it. */
public final class BugfenderService {
  public final String packageName;
  public final BugfenderClient client;
  public final ExecutorService executor;

  /**
   * Holds the parts as given; the client and executor are shared, not copied.
   */
  public BugfenderService(String packageName, BugfenderClient client, ExecutorService executor) {
    this.packageName = packageName;
    this.client = client;
    this.executor = executor;
  }
}
