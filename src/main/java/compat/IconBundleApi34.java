package compat;

import android.graphics.drawable.Icon;
import android.os.Bundle;

/** The typed Bundle API of API 34 and up. */
public final class IconBundleApi34 {

  /** The Icon under the key, or null when the value there is something else. */
  public static Icon getIcon(String key, Bundle bundle) {
    // This typed getParcelable exists only from API 34, so callers check the level first.
    return bundle.getParcelable(key, Icon.class);
  }
}
