package com.solsatra.android.GAND.GloftFAIP;

import android.widget.TextView;

/**
 * Shows the licence layout on the licence screen with the message for its error code, and OK
 * wired to the screen's click listener.
 */
class LicenseDialogSetup implements Runnable {
    final SolsatraDRM drm;
    final int layout;

    LicenseDialogSetup(SolsatraDRM drm, int layout) {
        this.drm = drm;
        this.layout = layout;
    }

    @Override
    public void run() {
        drm.setContentView(layout);
        String name = drm.errorCode == LicenseManager.ERROR_NO_CONNECTION ? "DRM_NO_CONNECTION" : "DRM_NO_LICENSE";
        ((TextView) drm.findViewById(drm.getViewId("txMessageLicense")))
                .setText(drm.formatString(drm.getStringId(name), "{CODE}", String.valueOf(drm.errorCode)));
        drm.findViewById(drm.getViewId("bt_ly_license_info_ok")).setOnClickListener(drm.clickListener);
    }
}
