package bugfender;

import android.util.Log;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import serialization.SessionJsonEncoder;
import storage.PreferencesStore;

/** Stores logs and feedback, and sends them to the API server. */
public final class BugfenderClient implements LogWriter {
  public final String appKey;
  public final LogStorage storage;
  public final LongHolder sessionId;
  public final ApiClient apiClient;
  public final PreferencesStore syncSettings;
  public final Endpoint dashboardEndpoint;
  public final String option;
  public final LogSession session;

  public BugfenderClient(String appKey, LogStorage storage, LongHolder sessionId, ApiClient apiClient,
      DeviceKeyStore deviceKeyStore, DeviceInfoProvider deviceInfo, PreferencesStore syncSettings,
      Endpoint dashboardEndpoint, String option) {
    this.appKey = appKey;
    this.storage = storage;
    this.sessionId = sessionId;
    this.apiClient = apiClient;
    this.syncSettings = syncSettings;
    this.dashboardEndpoint = dashboardEndpoint;
    this.option = option;
    // The device key is read, or made and stored, once here, so every session of this client
    // reports the same key.
    this.session = new LogSession(deviceKeyStore.getDeviceKey(), deviceInfo);
  }

  public void setMaxStorageSize(long maxSize) {
    storage.setMaxSize(maxSize);
  }

  /** Stores a debug entry of the calling thread, with the caller's place in the code. */
  @Override
  public void log(String message) {
    // Index 1 of a trace made here is the frame that called log, so the entry records its caller,
    // not this method.
    storage.addLog(new LogEntry(Log.DEBUG, message, new Throwable().getStackTrace()[1]));
  }

  /** Stores a feedback issue until it is sent, and returns its id. */
  public UUID createFeedback(String title, String text, String type) {
    // The same random id is the issue's uuid field and the return value, so callers can match the
    // two.
    final UUID uuid = UUID.randomUUID();
    final Map<String, Object> issue = new LinkedHashMap<>();
    issue.put("uuid", uuid.toString());
    issue.put("title", title);
    issue.put("text", text);
    issue.put("type", type);
    storage.addFeedback(issue);
    return uuid;
  }

  /**
   * Gets a session id first if there is none, then sends the pending logs in one payload and each
   * pending feedback issue. What the server took leaves the storage; on failure the rest stays.
   */
  public synchronized void sendPending() {
    try {
      // -1 is the value before the server gives an id; once set, later calls skip the session
      // request.
      if (sessionId.value == -1L) {
        final String answer = apiClient.post("session", SessionJsonEncoder.encode(session, Boolean.FALSE));
        // Set on both, since the feedback loop below reads the id from the session.
        sessionId.value = session.sessionId = new JSONObject(answer).getLong("id");
      }
      // A copy: entries logged while the post runs are not in it and wait for the next call.
      final List<LogEntry> logs = storage.pendingLogs();
      if (!logs.isEmpty()) {
        apiClient.post("logs", BugfenderHelper.serializeLogs(session, logs));
        // Removed only after the post returns, so a failed post keeps every entry.
        storage.removeLogs(logs);
      }
      for (final Map<String, Object> issue : storage.pendingFeedback()) {
        final JSONObject json = new JSONObject(issue);
        json.put("session_id", session.sessionId);
        apiClient.post("issue", json.toString());
        // Each issue leaves after its own post; an exception stops the loop and keeps this issue
        // and the rest.
        storage.removeFeedback(issue);
      }
    } catch (IOException | JSONException ex) {
      Log.w("Bugfender", "WARNING: could not send to the server, kept for later: " + ex);
    }
  }
}
