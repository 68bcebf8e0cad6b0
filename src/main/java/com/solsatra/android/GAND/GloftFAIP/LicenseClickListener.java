package com.solsatra.android.GAND.GloftFAIP;

import android.view.View;

/**
 * OK on the licence screen: the app ends.
 */
class LicenseClickListener implements View.OnClickListener {
    final SolsatraDRM drm;

    LicenseClickListener(SolsatraDRM drm) {
        this.drm = drm;
    }

    @Override
    public void onClick(View v) {
        drm.exitApp();
    }
}
