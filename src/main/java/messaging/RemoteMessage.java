package messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** A push message over the bundle it arrived in. */
public final class RemoteMessage {
  public final Bundle bundle;

  public RemoteMessage(Bundle bundle) {
    this.bundle = bundle;
  }

  public String getMessageId() {
    final String id = bundle.getString("google.message_id");
    // The google.-prefixed id wins; the plain key is read only when it is missing.
    return id != null ? id : bundle.getString("message_id");
  }

  /** The string entries of the bundle whose keys are not reserved by the transport. */
  public Map<String, String> getData() {
    final Map<String, String> data = new HashMap<>();
    for (final String key : bundle.keySet()) {
      // get is untyped; only String values are kept.
      final Object value = bundle.get(key);
      // Keys with transport prefixes and the three named keys stay out even when they hold
      // strings.
      if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
          && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
        data.put(key, (String) value);
      }
    }
    return data;
  }

  /** The notification read from the "gcm.n." keys, or null when the bundle has none. */
  public NotificationPayload getNotification() {
    for (final String key : bundle.keySet()) {
      // One prefixed key is enough; the payload then reads every field itself.
      if (key.startsWith(NotificationPayload.PREFIX)) {
        return new NotificationPayload(bundle);
      }
    }
    return null;
  }
}
