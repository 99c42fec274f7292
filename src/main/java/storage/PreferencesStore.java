package storage;

import android.content.Context;
import android.content.SharedPreferences;

import wrappers.Wrapper;

/** The client's sync settings; its wrapper holds the memory stats read at init. */
public final class PreferencesStore {
  public final Wrapper memory;
  public final SharedPreferences preferences;

  public PreferencesStore(Context context, Wrapper memory, SharedPreferences preferences) {
    this.memory = memory;
    this.preferences = preferences;
  }

  /** On unless the preferences turn it off. */
  public boolean isAutoSyncEnabled() {
    // A missing key counts as on, so sync runs until false is stored.
    return preferences.getBoolean("auto.sync", true);
  }
}
