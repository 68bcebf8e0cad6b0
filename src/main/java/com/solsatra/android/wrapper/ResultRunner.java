/*
 * Runnable that passes the owner's activity to ImmersiveModeHelper.hideSystemUi when it runs.
 */
package com.solsatra.android.wrapper;

class ResultRunner implements Runnable
{
    final ImmersiveModeRunnable owner;

    ResultRunner(ImmersiveModeRunnable owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        ImmersiveModeHelper.hideSystemUi(owner.activity);
    }
}
