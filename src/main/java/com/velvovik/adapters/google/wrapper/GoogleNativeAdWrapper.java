/*
 * Fills Google's native ad mapper with the headline, body, call to action and advertiser of the
 * wrapped ad.
 */
package com.velvovik.adapters.google.wrapper;

import android.content.Context;

import com.velvovik.mediation.MediationNativeAdContent;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;

/** A loaded native ad as Google mediation reads it: the texts of its assets. */
public class GoogleNativeAdWrapper extends UnifiedNativeAdMapper {
    public GoogleNativeAdWrapper(Context context, GoogleAdWrapper wrapper) {
        // An ad without native content leaves every asset of the mapper unset.
        if (wrapper.getAd() instanceof MediationNativeAdContent) {
            MediationNativeAdContent content = (MediationNativeAdContent) wrapper.getAd();
            setHeadline(content.getHeadline());
            setBody(content.getBody());
            setCallToAction(content.getCallToAction());
            setAdvertiser(content.getAdvertiser());
        }
    }
}
