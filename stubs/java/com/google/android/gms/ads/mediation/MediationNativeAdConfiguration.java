// Stand-in for the Google Mobile Ads mediation (custom event) API (not served by any registry here): a plain
// replacement with only the members the project calls; the host (Google mediation) calls the custom event.
package com.google.android.gms.ads.mediation;

import android.os.Bundle;

/** A native ad request: where the AdChoices icon goes, and whether video starts muted. */
public class MediationNativeAdConfiguration extends MediationAdConfiguration {
    private final int adChoicesPlacement;
    private final boolean startMuted;

    public MediationNativeAdConfiguration(Bundle serverParameters, int adChoicesPlacement, boolean startMuted) {
        super(serverParameters);
        this.adChoicesPlacement = adChoicesPlacement;
        this.startMuted = startMuted;
    }

    public int getAdChoicesPlacement() {
        return adChoicesPlacement;
    }

    public boolean isStartMuted() {
        return startMuted;
    }
}
