/*
 * Passes reads and writes of the stored counter, as a number or as text, straight through to
 * AppUtils.
 */
package com.solsatra.android.wrapper;

public class CounterStore
{
  public static long readCounter()
  {
    return AppUtils.readCounter();
  }

  public static String readCounterText()
  {
    return AppUtils.readCounterText();
  }

  public static void writeCounter(long value)
  {
    AppUtils.writeCounter(value);
  }
}
