// Stand-in for the Google Mobile Ads mediation (custom event) API (not served by any registry here): a plain
// replacement with only the members the project calls; the host (Google mediation) calls the custom event.
package com.google.android.gms.ads.mediation;

/** A loaded native ad as the host reads it: the texts of its assets. */
public class UnifiedNativeAdMapper {
    /**
     * Only text assets here; the real mapper also holds images, icon and rating.
     */
    private String headline;
    private String body;
    private String callToAction;
    private String advertiser;

    public final void setHeadline(String headline) {
        this.headline = headline;
    }

    public final String getHeadline() {
        return headline;
    }

    public final void setBody(String body) {
        this.body = body;
    }

    public final String getBody() {
        return body;
    }

    public final void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public final String getCallToAction() {
        return callToAction;
    }

    public final void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }

    public final String getAdvertiser() {
        return advertiser;
    }
}
