/*
 * Adapts one loaded mediation ad to Google's banner and interstitial interfaces. A banner hands
 * Google its view, and a screen ad shows itself with this object as its listener. The wrapper
 * forwards the ad's clicks, impressions, show failures, opens, closes and rewards to the
 * MediationAdCallback once Google's loader has returned it through setCallback. Until then those
 * events are dropped.
 */
package com.velvovik.adapters.google.wrapper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.velvovik.internal.services.Services;
import com.velvovik.mediation.ContextService;
import com.velvovik.mediation.api.MediationAdListener;
import com.velvovik.mediation.core.MediationAd;
import com.velvovik.mediation.core.MediationScreenAd;
import com.velvovik.sdk.AdFormat;
import com.cleversolutions.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;

/**
 * A loaded ad handed to Google mediation: a banner gives its view, a fullscreen ad shows itself,
 * and the ad's events go to the callback Google returned for it.
 */
public class GoogleAdWrapper implements MediationAdListener, MediationBannerAd, MediationInterstitialAd {
    private final AdFormat format;
    private final MediationAd ad;
    /**
     * Null until setView is called, so getView gives Google whatever was set last.
     */
    private View view;
    /**
     * Volatile because it can be set on one thread while ad events arrive on another.
     */
    private volatile MediationAdCallback callback;

    public GoogleAdWrapper(AdFormat format, MediationAd ad) {
        this.format = format;
        this.ad = ad;
    }

    public MediationAd getAd() {
        return ad;
    }

    @Override
    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public MediationAdCallback getCallback() {
        return callback;
    }

    public void setCallback(MediationAdCallback callback) {
        this.callback = callback;
    }

    @Override
    public String getLogTag() {
        return format.label + " > Bridge";
    }

    @Override
    public void showAd(Context context) {
        // An ad that cannot show a screen fails the show with code 1 instead of doing nothing.
        if (ad instanceof MediationScreenAd) ((MediationScreenAd) ad).showScreen(this);
        else onAdFailedToShow(ad, new AdError(1));
    }

    @Override
    public ContextService getContextService() {
        return Services.INSTANCE.getContextService();
    }

    /**
     * Screen ads ask for an activity here. A finishing or destroyed one is refused, which reports
     * code 13 to Google and returns null.
     */
    @Override
    public Activity requireUIContext(MediationAd ad) {
        Activity activity = getContextService().getActivityOrNull();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) return activity;
        onAdFailedToShow(ad, new AdError(13));
        return null;
    }

    @Override
    public void onAdClicked(MediationAd ad) {
        // Reads the volatile field once, so the null check and the call use the same callback.
        MediationAdCallback callback = this.callback;
        if (callback != null) callback.reportAdClicked();
    }

    @Override
    public void onAdImpression(MediationAd ad) {
        MediationAdCallback callback = this.callback;
        if (callback != null) callback.reportAdImpression();
    }

    @Override
    public void onAdFailedToShow(MediationAd ad, AdError error) {
        MediationAdCallback callback = this.callback;
        if (callback != null) {
            // Google's error keeps the mediation's code and message under the "com.velvovik"
            // domain.
            callback.onAdFailedToShow(new com.google.android.gms.ads.AdError(error.getCode(), error.getMessage(), "com.velvovik"));
        }
    }

    @Override
    public void onAdExpired(MediationAd ad) {
        // Expiry is only logged; Google's callback hears nothing of it.
        Log.println(Log.WARN, "CAS.AI", getLogTag() + ": Ad Expired");
    }

    @Override
    public void onAdShowed(MediationAd ad) {
        MediationAdCallback callback = this.callback;
        if (callback != null) callback.onAdOpened();
    }

    @Override
    public void onAdDismissed(MediationAd ad) {
        MediationAdCallback callback = this.callback;
        if (callback != null) callback.onAdClosed();
    }

    @Override
    public void onUserEarnedReward(MediationAd ad) {
        MediationAdCallback callback = this.callback;
        if (callback != null) callback.onUserEarnedReward();
    }
}
