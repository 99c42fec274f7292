package serialization;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import bugfender.LogSession;

public final class SessionJsonEncoder {

  /** The session as a JSON object string; the id only when withId is true. */
  public static String encode(LogSession session, Boolean withId) {
    final Map<String, Object> json = new LinkedHashMap<>();
    // Unboxed here, so a null withId throws NullPointerException.
    if (withId) {
      json.put("id", session.sessionId);
    }
    json.put("device_key", session.deviceKey);
    json.put("device", session.device.deviceModel);
    json.put("os_version", session.device.androidVersion);
    json.put("package", session.device.packageName);
    json.put("version", session.device.versionName);
    return new JSONObject(json).toString();
  }
}
