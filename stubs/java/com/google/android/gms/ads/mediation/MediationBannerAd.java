// Stand-in for the Google Mobile Ads mediation (custom event) API (not served by any registry here): a plain
// replacement with only the members the project calls; the host (Google mediation) calls the custom event.
package com.google.android.gms.ads.mediation;

import android.view.View;

/** A loaded banner: the host adds its view. */
public interface MediationBannerAd {
    View getView();
}
