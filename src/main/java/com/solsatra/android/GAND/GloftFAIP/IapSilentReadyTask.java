package com.solsatra.android.GAND.GloftFAIP;

/** Marks a sent request ready for the silent unlock: its time, then state 12. */
class IapSilentReadyTask implements Runnable
{
    public void run()
    {
        FakeIapManager.requestTimestamp = GLLib.getCurrentTime();
        FakeIapManager.setResult(12);
    }
}
