/*
 * Captures the device model and Android release from Build, and the app's package name and version
 * name from the package manager, once at construction; LogSession holds it and SessionJsonEncoder
 * reads its fields.
 */
package bugfender;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** What a session reports of the device and the app. */
public final class DeviceInfoProvider {
  public final int kind;
  public final String deviceModel = Build.MODEL;
  public final String androidVersion = Build.VERSION.RELEASE;
  public final String packageName;
  public final String versionName;

  public DeviceInfoProvider(Context context, int kind) {
    this.kind = kind;
    packageName = context.getPackageName();
    String version;
    try {
      version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
    } catch (PackageManager.NameNotFoundException ex) {
      // The version name stays null when the package manager does not know the package.
      version = null;
    }
    versionName = version;
  }
}
