/*
 * Thread that fills AppUtils.googleAdId and googleAdIdStatus from the advertising ID client:
 * status 0 or 1 by limit-ad-tracking, 2 with the ID cleared when Play services are missing, 4 on
 * other errors.
 */
package com.solsatra.android.wrapper;

final class GoogleAdIdFetcher extends Thread {
	@Override
	public void run() {
		try {
			com.google.android.gms.ads.identifier.AdvertisingIdClient.Info adClientInfo = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(AppUtils.getContext());
			// A null info leaves both fields unchanged.
			if(adClientInfo != null ) {
				AppUtils.googleAdId = adClientInfo.getId();
				if(adClientInfo.isLimitAdTrackingEnabled()) {
					AppUtils.googleAdIdStatus = 1;
				} else {
					AppUtils.googleAdIdStatus = 0;
				}
			}
		} catch(com.google.android.gms.common.GooglePlayServicesNotAvailableException ge){
			AppUtils.googleAdIdStatus = 2;
			AppUtils.googleAdId = "";
		} catch (Exception e) {
			AppUtils.googleAdIdStatus = 4;
			AppUtils.googleAdId = "";
		}
	}
}
