package android.support.v4.a;

import android.os.Build;

public class a_2 {
  /**
   * True on API level 26 and above.
   */
  public static boolean a() {
    return Build.VERSION.SDK_INT >= 26;
  }
}
