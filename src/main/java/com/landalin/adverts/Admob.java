/*
 * Drives Google Mobile Ads for one activity. initAdmob starts the SDK and then the first
 * interstitial load, initRewardAd loads a rewarded ad, and initBanner places and loads a banner.
 * Loaded full-screen ads wait in mInterstitialAd and mRewardedAd until a show call uses them. A
 * dismissed ad is dropped and another one is loaded, so each ad is shown once. When nothing is
 * loaded, showRewardedAd falls back to showInterstitial, and showInterstitial falls back to
 * finishing the activity if it was asked to.
 */
package com.landalin.adverts;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Wraps the Google Mobile Ads banner, interstitial and rewarded formats for a single activity,
 * the AdMob counterpart of AdFox.
 */
public class Admob {
    Activity activity;
    SharedPreferences prefs;
    private final String bannerId;
    private final String interId;
    private final String rewardId;
    private AdView adView;
    /**
     * Null until a load succeeds, and null again after the ad is dismissed or fails to show;
     * showInterstitial reads null as nothing to show.
     */
    private InterstitialAd mInterstitialAd = null;
    private RewardedAd mRewardedAd = null;
    /**
     * Set by setRewardedCallback; while it is null, an earned reward is dropped.
     */
    private RewardedCallback callback;
    boolean isFinishActivity = false;

    public interface RewardedCallback {
        void onRewarded(int amount);
    }

    public Admob(Activity activity) {
        this.activity = activity;
        // A string resource names the preferences file; showInterstitial records its show time
        // there.
        prefs = activity.getSharedPreferences(activity.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        bannerId = activity.getString(R.string.admob_banner_id);
        interId = activity.getString(R.string.admob_inter_id);
        rewardId = activity.getString(R.string.admob_reward_id);
    }

    public void setRewardedCallback(RewardedCallback callback) {
        this.callback = callback;
    }

    /**
     * Starts the SDK, then loads the first interstitial.
     */
    public void initAdmob() {
        // The first interstitial load waits until SDK initialisation reports back; the rewarded ad
        // is not loaded here and needs a separate initRewardAd call.
        MobileAds.initialize(activity, initializationStatus -> loadInterstitialAd());
    }

    private void loadInterstitialAd() {
        InterstitialAd.load(activity, interId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                Log.e("ADMOB_INTER", "Ad loaded");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.e("ADMOB_INTER", loadAdError.getMessage());
            }
        });
    }

    public void initRewardAd() {
        RewardedAd.load(activity, rewardId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                mRewardedAd = rewardedAd;
                Log.e("ADMOB_REWARD", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.e("ADMOB_REWARD", loadAdError.getMessage());
            }
        });
    }

    public void finishActivity(boolean isFinishActivity) {
        // Only a true argument finishes the activity; false leaves it open, which is how the
        // rewarded fallback keeps the screen.
        if (isFinishActivity) activity.finish();
    }

    /**
     * Without a loaded interstitial the activity is finished at once when asked; otherwise after
     * the ad closes or fails to show. A shown ad is replaced by a new load.
     */
    public void showInterstitial(boolean isFinishActivity) {
        this.isFinishActivity = isFinishActivity;
        if (mInterstitialAd == null) {
            finishActivity(isFinishActivity);
            return;
        }
        // The callback is set before show() so that dismissal and show failure both reach it; it
        // uses the isFinishActivity passed to this call.
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                Log.e("ADMOB_INTER", "onAdDismissed");
                mInterstitialAd = null;
                finishActivity(isFinishActivity);
                loadInterstitialAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                Log.e("ADMOB_INTER", adError.getMessage());
                // Here the ad is dropped without a new load; only a dismissal starts the next
                // interstitial load.
                mInterstitialAd = null;
                finishActivity(isFinishActivity);
            }
        });
        // Stores milliseconds since the epoch when the show is attempted, before the SDK reports
        // whether the show succeeded.
        prefs.edit().putLong("ad_showed_time", System.currentTimeMillis()).apply();
        mInterstitialAd.show(activity);
    }

    /**
     * When no rewarded ad is ready, this falls back to an interstitial without finishing the
     * activity, as AdFox does.
     */
    public void showRewardedAd() {
        if (mRewardedAd == null) {
            showInterstitial(false);
            return;
        }
        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                Log.e("ADMOB_REWARD", "onAdDismissed");
                mRewardedAd = null;
                // Each dismissal loads the next rewarded ad, so the field is null only while that
                // load is pending or after it has failed.
                initRewardAd();
            }
        });
        // The reward listener gets the reward item's amount when the user earns it, separately
        // from the dismissal callback.
        mRewardedAd.show(activity, rewardItem -> {
            if (callback != null) callback.onRewarded(rewardItem.getAmount());
        });
    }

    /**
     * A viewId of 0 creates the banner and attaches it at the bottom of the content; otherwise the
     * banner view is looked up by id.
     */
    public void initBanner(int viewId) {
        if (viewId == 0) {
            adView = new AdView(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup
                    .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM;
            activity.addContentView(adView, params);
        } else {
            adView = activity.findViewById(viewId);
        }
        // findViewById returns null when the id is not in the current layout; in that case no
        // banner is shown or loaded.
        if (adView == null) return;
        adView.setVisibility(View.VISIBLE);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(bannerId);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.e("ADMOB_BANNER", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.e("ADMOB_BANNER", "onAdFailedToLoad:" + loadAdError.getMessage());
            }
        });
        // Only the outcome of the load is logged; a banner that fails stays visible but empty,
        // with no retry.
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void hideBanner() {
        // Hiding uses GONE, so the banner gives up its space; it does not stop the AdView, and
        // before initBanner it does nothing.
        if (adView != null) adView.setVisibility(View.GONE);
    }
}
