// Stand-in for the Google Mobile Ads mediation (custom event) API (not served by any registry here): a plain
// replacement with only the members the project calls; the host (Google mediation) calls the custom event.
package com.google.android.gms.ads.mediation;

import android.content.Context;

/** A loaded fullscreen ad (interstitial or rewarded): the host shows it. */
public interface MediationInterstitialAd {
    void showAd(Context context);
}
