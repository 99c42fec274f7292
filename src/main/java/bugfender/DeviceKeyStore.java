package bugfender;

import android.content.SharedPreferences;

import java.util.UUID;

/** The device key: made once, then kept in the preferences. */
public final class DeviceKeyStore {
  public SharedPreferences preferences;

  /**
   * Synchronized so two first calls cannot each make and store a different key.
   */
  public synchronized String getDeviceKey() {
    String key = preferences.getString("device.key", null);
    if (key == null) {
      key = UUID.randomUUID().toString();
      preferences.edit().putString("device.key", key).apply();
    }
    return key;
  }
}
