package com.solsatra.android.GAND.GloftFAIP;

/**
 * Runnable that dismisses and clears the DRM screen's progress dialog.
 */
class DialogDismisser implements Runnable {

    final SolsatraDRM drm;

    DialogDismisser(SolsatraDRM drm) {
        this.drm = drm;
    }

    @Override
    public void run() {
        try {
            if (drm.progressDialog != null) {
                drm.progressDialog.dismiss();
                drm.progressDialog = null;
            }
        } catch (Exception e) {
            // Ignore failures while dismissing
        }
    }
}
