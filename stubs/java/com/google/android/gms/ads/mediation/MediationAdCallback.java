// Stand-in for the Google Mobile Ads mediation (custom event) API (not served by any registry here): a plain
// replacement with only the members the project calls; the host (Google mediation) calls the custom event.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

/** What a loaded ad reports to the host. */
public interface MediationAdCallback {
    void onAdOpened();

    void onAdClosed();

    void reportAdImpression();

    void reportAdClicked();

    void onAdFailedToShow(AdError error);

    void onUserEarnedReward();
}
