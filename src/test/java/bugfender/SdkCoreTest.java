/*
 * Tests the SDK core through BugfenderHelper against a fresh ApiServer for each test. It covers
 * init and its static state, the one-time warning before init, and sending feedback or queuing it
 * while the server is down. It also covers button click logging, the JSON keys of serializeLogs,
 * and trimming of stored logs past a size limit.
 */
package bugfender;

import static bugfender.BugfenderHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.widget.Button;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {
  private final Application context = RuntimeEnvironment.getApplication();
  private ApiServer server;

  /**
   * Static state is reset so no test sees a client from an earlier one. apiUrl and dashboardUrl
   * are set again each time because init clears both.
   */
  @Before
  public void startServer() throws Exception {
    instance = null;
    client = null;
    warningShown = false;
    server = new ApiServer(0);
    apiUrl = server.url();
    dashboardUrl = "https://dash.test";
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private static List<ShadowLog.LogItem> logged() {
    return ShadowLog.getLogsForTag("Bugfender");
  }

  @Test
  public void initOnceWithTheUrlsSetBeforeIt() {
    init(context, "key", false);
    final BugfenderClient first = client;
    // init stores one client in both client and instance.client, and takes the dashboard URL set
    // beforehand.
    assertSame(first, instance.client);
    assertEquals("https://dash.test", first.dashboardEndpoint.dashboard);
    assertNull(apiUrl);
    assertNull(dashboardUrl);
    // A second init, even with another key, keeps the first client.
    init(context, "other", false);
    assertSame(first, client);
  }

  @Test
  public void initRefusesBadInput() {
    apiUrl = "no url";
    // A malformed apiUrl is the one bad input here that throws.
    assertEquals("Illegal URL", assertThrows(IllegalArgumentException.class, () -> init(context, "key", false)).getMessage());
    // A null context and an empty key each log one message and return instead of throwing, which
    // is why two log entries are expected.
    init(null, "key", false);
    init(context, "", false);
    assertEquals(2, logged().size());
    // With an empty process list reported by ActivityManager, init also leaves client null.
    shadowOf((ActivityManager) context.getSystemService("activity")).setProcesses(Collections.emptyList());
    init(context, "key", false);
    assertNull(client);
  }

  @Test
  public void checkInitializedWarnsOnce() {
    // checkInitialized returns false before init but logs only on the first call, because
    // warningShown is set then.
    assertFalse(checkInitialized());
    assertFalse(checkInitialized());
    assertEquals(1, logged().size());
    // Without init, reportUserFeedback returns null.
    assertNull(reportUserFeedback("t", "m"));
  }

  @Test
  public void feedbackIsSentWithANewSession() throws Exception {
    init(context, "key", true);
    final URL url = reportUserFeedback("Crash", "On save");
    // The issue UUID is the last path segment of the returned URL, which has the form
    // dashboard/app/<key>/issue/<uuid>.
    final String uuid = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
    assertEquals("https://dash.test/app/key/issue/" + uuid, url.toString());
    // Each received entry is path, app key and body, so this checks that the POST went to /issue
    // with the app key.
    assertEquals(Arrays.asList("/issue", "key"), Arrays.asList(server.received.get(0)).subList(0, 2));
    final JSONObject issue = new JSONObject(server.received.get(0)[2]);
    // session_id 1 is the first id the server hands out on /session, which shows that a session
    // was opened before the issue was sent.
    assertEquals(Arrays.asList(uuid, "Crash", "On save", "user-feedback", 1L), Arrays.asList(issue.get("uuid"),
        issue.get("title"), issue.get("text"), issue.get("type"), issue.getLong("session_id")));
    // Feedback that was sent is no longer kept as pending.
    assertTrue(client.storage.pendingFeedback().isEmpty());
  }

  @Test
  public void feedbackWaitsWhileTheServerIsDown() throws Exception {
    // The port is kept so the server can be started again at the same address the client already
    // uses.
    final int port = new URL(server.url()).getPort();
    server.stop();
    init(context, "key", false);
    // With the server down, a URL is still returned, the feedback stays pending and a warning is
    // logged.
    assertNotNull(reportUserFeedback("Crash", "On save"));
    assertEquals(1, client.storage.pendingFeedback().size());
    assertTrue(logged().get(0).msg.startsWith("WARNING: could not send"));
    server = new ApiServer(port);
    // sendPending delivers the queued issue once the server is back, then clears it.
    client.sendPending();
    assertEquals("/issue", server.received.get(0)[0]);
    assertTrue(client.storage.pendingFeedback().isEmpty());
  }

  @Test
  public void buttonClicksAreLoggedAndSent() throws Exception {
    init(context, "key", false);
    final Button button = new Button(context);
    button.setId(42);
    button.setText("Save");
    final ButtonClickLogger logger = new ButtonClickLogger(client);
    final List<Object> delegated = new ArrayList<>();
    // The delegate collects whatever the logger passes on, to show the click also reaches it.
    logger.delegate = delegated::add;
    button.setOnClickListener(logger);
    button.performClick();
    assertEquals(Collections.singletonList(button), delegated);
    final LogEntry entry = client.storage.pendingLogs().get(0);
    // The entry text joins the view class with its id and text, and threadName is the thread that
    // ran the click.
    assertEquals("OnClick in Button with { id: 42, text: Save }", entry.text);
    assertEquals(Thread.currentThread().getName(), entry.threadName);

    client.sendPending();
    final JSONObject log = new JSONObject(server.received.get(0)[2]).getJSONArray("logs").getJSONObject(0);
    assertEquals(entry.text, log.getString("t"));
    // The method name onClick is sent under "m" and the entry text under "t".
    assertEquals("onClick", log.getString("m"));
    assertTrue(client.storage.pendingLogs().isEmpty());
  }

  @Test
  public void serializeLogsFillsEveryKey() throws Exception {
    // Serializes directly without init, with a session id set by hand.
    final LogSession session = new LogSession("device", new DeviceInfoProvider(context, 0));
    session.sessionId = 5;
    final LogEntry entry = new LogEntry(3, "hello", new StackTraceElement("a.Main", "run", "Main.java", 12));
    final JSONObject json = new JSONObject(serializeLogs(session, Collections.singletonList(entry)));
    assertEquals(5, json.getLong("session_id"));
    final JSONObject log = json.getJSONArray("logs").getJSONObject(0);
    assertEquals(Arrays.asList(12, 3, 0, TimestampFormat.get().format(entry.date), "Main", "run", "Main.java", "hello",
        entry.threadName, entry.threadId), Arrays.asList(log.get("l"), log.get("ll"), log.get("at"), log.get("x"),
        log.get("tg"), log.get("m"), log.get("f"), log.get("t"), log.get("thn"), log.getLong("th")));
    // The timestamp is ISO 8601 in UTC with milliseconds.
    assertTrue(log.getString("x").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
    assertEquals("device", log.getJSONObject("session").getString("device_key"));
    // The nested session object carries the device key but no id.
    assertFalse(log.getJSONObject("session").has("id"));
    assertThrows(NullPointerException.class, () -> serializeLogs(session, null));
  }

  @Test
  public void storageDropsTheOldestLogsPastItsSize() {
    init(context, "key", false);
    // With a limit of 10, the third log pushes out only the oldest entry, leaving two with "67890"
    // first.
    client.setMaxStorageSize(10);
    client.log("12345");
    client.log("67890");
    client.log("abc");
    assertEquals(2, client.storage.pendingLogs().size());
    assertEquals("67890", client.storage.pendingLogs().get(0).text);
  }
}
