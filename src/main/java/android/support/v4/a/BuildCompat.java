/*
 * Reports whether the device's API level is 26 or higher.
 */
package android.support.v4.a;

import android.os.Build;

public class BuildCompat {
  public static boolean isAtLeastO() {
    return Build.VERSION.SDK_INT >= 26;
  }
}
