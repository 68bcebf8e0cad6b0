package com.solsatra.android.GAND.GloftFAIP;

/** Loads the feed off the caller's thread, then reports it ready: state 10, or 2 with a request pending. */
class IapTimeoutTask implements Runnable
{
    public void run()
    {
        FakeIapManager.initFeed();
        FakeIapManager.feedReady = true;
        FakeIapManager.setResult(FakeIapManager.requestSent ? 2 : 10);
    }
}
