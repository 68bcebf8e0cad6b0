package com.solsatra.android.wrapper;

public class Jb
{
  public static long dx()
  {
    return AppState.readCounter();
  }

  public static String kz()
  {
    return AppState.readStringValue();
  }

  public static void sp(long value)
  {
    AppState.writeCounter(value);
  }
}
