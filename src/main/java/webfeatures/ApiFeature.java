package webfeatures;

import android.os.Build;

import java.util.HashSet;
import java.util.Set;

/**
 * A feature that the framework has from a given API level on; each new one adds itself to VALUES.
 */
public class ApiFeature implements ConditionalFeature {
  public static final Set<ConditionalFeature> VALUES = new HashSet<>();
  public final String name;
  private final int frameworkApiLevel;

  public ApiFeature(String name, int frameworkApiLevel) {
    this.name = name;
    this.frameworkApiLevel = frameworkApiLevel;
    // Registers on construction, so a feature is in VALUES once it has been built.
    VALUES.add(this);
  }

  public boolean isSupportedByFramework() {
    // Compared against the running device: for level 23, SDK_INT 22 gives false.
    return Build.VERSION.SDK_INT >= frameworkApiLevel;
  }

  // No list of WebView-side features ships with the project, so none is supported that way.
  public boolean isSupportedByWebView() {
    return false;
  }
}
