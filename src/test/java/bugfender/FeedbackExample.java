/*
 * Runs the README flow under Robolectric. It starts an ApiServer on a free loopback port and
 * points BugfenderHelper at it before init. It then logs a button click through ButtonClickLogger,
 * sends a feedback report, and prints the report URL and how many payloads the server kept.
 */
package bugfender;

import android.app.Application;
import android.widget.Button;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;

/**
 * The README's example: init against the API stand-in, a logged button click and a feedback report.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackExample {

  @Test
  public void run() throws Exception {
    // Port 0 lets the system choose a free port, and url() reports the port actually bound.
    final ApiServer server = new ApiServer(0);
    try {
      final Application context = RuntimeEnvironment.getApplication();
      // apiUrl has to be set before init, because init reads it and then clears it.
      BugfenderHelper.apiUrl = server.url();
      BugfenderHelper.init(context, "example-app-key", true);
      final Button button = new Button(context);
      button.setText("Save");
      button.setOnClickListener(new ButtonClickLogger(BugfenderHelper.client));
      button.performClick();
      final URL url = BugfenderHelper.reportUserFeedback("Save fails", "Nothing happens when I tap Save.");
      System.out.println("Feedback URL: " + url);
      System.out.println("The stand-in received " + server.received.size() + " payloads, printed above.");
    } finally {
      // Stopping in finally frees the port even when a step above throws.
      server.stop();
    }
  }
}
