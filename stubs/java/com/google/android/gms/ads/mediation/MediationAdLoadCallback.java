// Stand-in for the Google Mobile Ads mediation (custom event) API (not served by any registry here): a plain
// replacement with only the members the project calls; the host (Google mediation) calls the custom event.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

/** The host's load callback: onSuccess hands over the ad and returns the callback of its events. */
public interface MediationAdLoadCallback<MediationAdT, MediationAdCallbackT> {
    MediationAdCallbackT onSuccess(MediationAdT ad);

    void onFailure(AdError error);
}
