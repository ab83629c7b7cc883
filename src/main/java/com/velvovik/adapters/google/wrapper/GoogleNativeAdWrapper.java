package com.velvovik.adapters.google.wrapper;

import android.content.Context;

import com.velvovik.mediation.MediationNativeAdContent;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;

/** A loaded native ad as Google mediation reads it: the texts of its assets. */
public class GoogleNativeAdWrapper extends UnifiedNativeAdMapper {
    private final GoogleAdWrapper wrapper;

    public GoogleNativeAdWrapper(Context context, GoogleAdWrapper wrapper) {
        this.wrapper = wrapper;
        if (wrapper.getAd() instanceof MediationNativeAdContent) {
            MediationNativeAdContent content = (MediationNativeAdContent) wrapper.getAd();
            setHeadline(content.getHeadline());
            setBody(content.getBody());
            setCallToAction(content.getCallToAction());
            setAdvertiser(content.getAdvertiser());
        }
    }

    public GoogleAdWrapper getWrapper() {
        return wrapper;
    }
}
