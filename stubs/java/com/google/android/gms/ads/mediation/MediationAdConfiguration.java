// Stand-in for the Google Mobile Ads mediation (custom event) API (not served by any registry here): a plain
// replacement with only the members the project calls; the host (Google mediation) calls the custom event.
package com.google.android.gms.ads.mediation;

import android.os.Bundle;

/** The host's request to a custom event: its server parameters ("label", "parameter"). */
public class MediationAdConfiguration {
    private final Bundle serverParameters;

    public MediationAdConfiguration(Bundle serverParameters) {
        this.serverParameters = serverParameters;
    }

    public Bundle getServerParameters() {
        return serverParameters;
    }
}
