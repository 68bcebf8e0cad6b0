package com.solsatra.android.wrapper;

public class Jb
{
  public static long dx()
  {
    return AppUtils.readCounter();
  }

  public static String kz()
  {
    return AppUtils.readStringValue();
  }

  public static void sp(long value)
  {
    AppUtils.writeCounter(value);
  }
}
