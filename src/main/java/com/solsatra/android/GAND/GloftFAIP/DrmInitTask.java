package com.solsatra.android.GAND.GloftFAIP;

/**
 * Shows the licence screen's progress dialog on the UI thread.
 */
class DrmInitTask implements Runnable {
    final SolsatraDRM drm;

    DrmInitTask(SolsatraDRM drm) {
        this.drm = drm;
    }

    @Override
    public void run() {
        drm.showProgress();
    }
}
