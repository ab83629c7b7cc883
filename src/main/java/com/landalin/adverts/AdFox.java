/*
 * Wraps the Yandex Mobile Ads SDK for one activity: a banner, an interstitial, a rewarded ad and
 * an app-open ad. Each full-screen format follows the same cycle. An init method creates a loader
 * with a load listener, and that listener stores the loaded ad in a field. A show method acts only
 * when that field is non-null, and the dismiss callback clears the field and requests the next ad.
 * Ad unit ids are fixed once in the constructor, and the shared preferences record when an
 * interstitial was last shown and whether one is in progress.
 */
package com.landalin.adverts;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.yandex.mobile.ads.appopenad.AppOpenAd;
import com.yandex.mobile.ads.appopenad.AppOpenAdEventListener;
import com.yandex.mobile.ads.appopenad.AppOpenAdLoadListener;
import com.yandex.mobile.ads.appopenad.AppOpenAdLoader;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.MobileAds;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;

import java.util.HashMap;
import java.util.Map;

public class AdFox {
    private BannerAdView bannerAdView;

    private static final String DEMO_INTER_320x480_ID = "YOUR_AD_UNIT_ID";
    private static final String DEMO_INTER_ADMOB_ID = "demo-interstitial-admob";
    private static final String DEMO_INTER_YANDEX_ID = "demo-interstitial-yandex";
    private static final String DEMO_BANNER_ADMOB_ID = "demo-banner-admob";
    private static final String DEMO_BANNER_YANDEX_ID = "demo-banner-yandex";
    private static final String DEMO_APP_OPEN_ID = "demo-appopenad-yandex";
    private static final String DEMO_REWARD_ID = "demo-rewarded-yandex";
    Activity activity;
    SharedPreferences prefs;
    boolean isDemo;
    private String rewardId;
    private String interId;
    /**
     * Holds the app-open ad from load until dismissal; while null there is nothing to show, so
     * showAppOpenAd does nothing.
     */
    private AppOpenAd mAppOpenAd = null;
    private String openId = DEMO_INTER_YANDEX_ID;
    /**
     * Becomes true after the first app-open ad loads and is shown at once. Ads loaded after a
     * dismissal are then only stored and wait for the next return to the foreground.
     */
    private boolean isAdShowenOnColdStart = false;
    private String multCoinsId= DEMO_INTER_320x480_ID;
    private String addCoinsId= DEMO_INTER_320x480_ID;
    /**
     * Non-null only between a successful interstitial load and that ad's dismiss or failed-to-show
     * callback.
     */
    private InterstitialAd mInterstitialAd = null;
    private InterstitialAdLoader mInterstitialAdLoader = null;

    private RewardedAd mRewardedAd = null;
    private RewardedAdLoader mRewardedAdLoader = null;
    private String bannerId;

    private RewardedListener rewardedListener;

    private RewardedCallback callback;

    boolean isFinishActivity = false;

    /**
     * Amount from the most recent rewarded callback; it stays zero until the first reward is
     * granted.
     */
    int rewardAmount = 0;

    AppOpenAdLoader appOpenAdLoader;

    RewardedAd multCoinsAd;
    RewardedAd addCoinsAd;

    Map<String, String> parametrs = new HashMap<>();

    AdRequestConfiguration adRequestConfiguration;

    /**
     * Every unit id is chosen here. With isDemo false the ids come from string resources; with
     * true they come from the demo constants. multCoinsId reads the same resource as interId. The
     * preferences file name is also read from a resource, so that resource must exist.
     */
    public AdFox(Activity activity, boolean isDemo){
        this.activity = activity;
        prefs=activity.getSharedPreferences(activity.getString(R.string.prefs_name),Context.MODE_PRIVATE);
        Log.e("advertprefs=",activity.getString(R.string.prefs_name));
        this.isDemo = isDemo;

        bannerId = !isDemo ? activity.getString(R.string.adfox_banner_id) : DEMO_BANNER_ADMOB_ID;
        interId = !isDemo ? activity.getString(R.string.adfox_inter_id) : DEMO_INTER_ADMOB_ID;
        openId = !isDemo ? activity.getString(R.string.adfox_appopen_id) : DEMO_APP_OPEN_ID;
        rewardId = !isDemo ? activity.getString(R.string.adfox_reward_id) : DEMO_REWARD_ID;

        multCoinsId = !isDemo ? activity.getString(R.string.adfox_inter_id) : DEMO_INTER_320x480_ID;
        addCoinsId = !isDemo ? activity.getString(R.string.adfox_add_coins_id) : DEMO_INTER_320x480_ID;
    }

    /**
     * Does nothing until initInterstitial has created the loader. The result arrives
     * asynchronously in that loader's listener, not as a return value.
     */
    private void loadInterstitialAd() {
        if (mInterstitialAdLoader != null) {
            final AdRequestConfiguration adRequestConfiguration =
                    new AdRequestConfiguration.Builder(interId).build();
            mInterstitialAdLoader.loadAd(adRequestConfiguration);
        }


    }

    /**
     * Does nothing until initRewardedAd has created the loader. It is called once from
     * initRewardedAd and again after each dismissal.
     */
    private void loadRewardedAd() {
        if (mRewardedAdLoader != null) {
            AdRequestConfiguration adRequestConfiguration =
                    new AdRequestConfiguration.Builder(rewardId).build();
            mRewardedAdLoader.loadAd(adRequestConfiguration);
        }
    }

    /**
     * Receives the amount taken from the SDK's Reward in rewardedAdEventListener.onRewarded.
     */
    public interface RewardedCallback {
        void onRewarded(int amount);
    }

    public interface RewardedListener {
        void onRewarded();
    }

    /**
     * Only one callback is held, so a later call replaces the earlier one; passing null stops
     * reward notifications.
     */
    public void setRewardedCallback(RewardedCallback callback) {
        this.callback = callback;
    }

    /**
     * finishActivity runs straight after the show request with the same flag. With true, the
     * activity finishes without waiting for any ad callback; with false, nothing is finished here.
     */
    public void showInterstitial(boolean isFinishActivity){
        this.isFinishActivity = isFinishActivity;
        showInterAd(isFinishActivity);
        finishActivity(isFinishActivity);
    }

    public void finishActivity(boolean isFinishActivity) {
        if(isFinishActivity) activity.finish();
    }

    /**
     * A viewId of 0 builds a banner in code and adds it at the bottom of the content; any other id
     * looks the banner up in the current layout. The size depends on screen height: heightPixels
     * 1920 is not below 1900, giving a 400x100 inline size, while 1800 gives 400x60. No ad is
     * requested here; showBanner does the loading.
     */
    public void initBanner(int viewId){

        //Check if resId not provided
        if(viewId==0){
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            bannerAdView = new BannerAdView(activity);
            if(height<1900) bannerAdView.setAdSize(BannerAdSize.inlineSize(activity , 400 , 60));
            else bannerAdView.setAdSize(BannerAdSize.inlineSize(activity , 400 , 100));
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup
                    .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity=Gravity.BOTTOM;
            params.setMargins(0,2,0,0);
            bannerAdView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            activity.addContentView(bannerAdView,params);
        }else{
            bannerAdView = activity.findViewById(viewId);
        }

        // findViewById returns null when the id is not in the layout, and then no unit id or
        // listener is set.
        if (null == bannerAdView) {
            return;
        }
        bannerAdView.setVisibility(View.VISIBLE);
        bannerAdView.setAdUnitId(bannerId);
        bannerAdView.setBannerAdEventListener(bannerAdventListner);

    }

    /**
     * Same as the code-built branch of initBanner, but always uses the 400x60 size whatever the
     * screen height.
     */
    public void initSmallBanner(){

        bannerAdView = new BannerAdView(activity);

                bannerAdView.setAdSize(BannerAdSize.inlineSize(activity , 400 , 60));

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup
                .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity=Gravity.BOTTOM;
        params.setMargins(0,2,0,0);
        bannerAdView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.addContentView(bannerAdView,params);


        if (null == bannerAdView) {
            return;
        }
        bannerAdView.setVisibility(View.VISIBLE);
        bannerAdView.setAdUnitId(bannerId);
        bannerAdView.setBannerAdEventListener(bannerAdventListner);

    }

    /**
     * Must run before showInterAd can show anything. Loading is asynchronous, so a show call made
     * before onAdLoaded finds mInterstitialAd null and does nothing.
     */
    public void initInterstitial(){
        mInterstitialAdLoader = new InterstitialAdLoader(activity);
        mInterstitialAdLoader.setAdLoadListener(new InterstitialAdLoadListener() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd=interstitialAd;
                Log.e("ADFOX_INTER","Ad loaded");
            }

            @Override
            public void onAdFailedToLoad(AdRequestError adRequestError) {
                Log.e("ADFOX_INTER",adRequestError.getDescription());
            }
        });
        loadInterstitialAd();
    }

    /**
     * Until onAdLoaded fires, showRewardedAd finds mRewardedAd null and falls back to an
     * interstitial.
     */
    public void initRewardedAd(){
        mRewardedAdLoader=new RewardedAdLoader(activity);
        mRewardedAdLoader.setAdLoadListener(new RewardedAdLoadListener() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                mRewardedAd=rewardedAd;
                Log.e("ADFOX_REWARD","onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(AdRequestError adRequestError) {
                Log.e("ADFOX_REWARD",adRequestError.getDescription());
            }


        });
        loadRewardedAd();
    }

    /**
     * Detaches the listeners and drops both references. After this, loadRewardedAd does nothing
     * until initRewardedAd runs again.
     */
    public void destroyRewardedAd() {
        if (mRewardedAdLoader != null) {
            mRewardedAdLoader.setAdLoadListener(null);
            mRewardedAdLoader = null;
        }
        if (mRewardedAd != null) {
            mRewardedAd.setAdEventListener(null);
            mRewardedAd = null;
        }
    }



    /**
     * Loading and the foreground observer are registered only after SDK initialization completes.
     * Each loaded ad gets the event listener in onAdLoaded.
     */
    public void initAppOpenAd() {
        MobileAds.initialize(activity, ()->{
            loadAppOpenAd();

            // Every time the process returns to the foreground, the current app-open ad is shown
            // again if one is held, until the activity is destroyed. The observer is one field, so
            // repeated calls register it once.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(appOpenObserver);
            if (activity instanceof LifecycleOwner) {
                ((LifecycleOwner) activity).getLifecycle().addObserver(new DefaultLifecycleObserver() {
                    @Override
                    public void onDestroy(@NonNull LifecycleOwner owner) {
                        ProcessLifecycleOwner.get().getLifecycle().removeObserver(appOpenObserver);
                    }
                });
            }
        });
        if (mAppOpenAd != null) {
            mAppOpenAd.setAdEventListener(appOpenAdEventListener);
        }
    }

    /**
     * A process-level observer, so it fires when the whole app returns to the foreground, not when
     * this activity resumes; it shows whatever app-open ad is held.
     */
    private final DefaultProcessLifecycleObserver appOpenObserver =
            new DefaultProcessLifecycleObserver() {
                @Override
                public void onProcessCameForeground() {
                    showAppOpenAd();
                }
            };

    private void clearAppOpenAd() {
        if (mAppOpenAd != null) {
            mAppOpenAd.setAdEventListener(null);
            mAppOpenAd = null;
        }
    }

    /**
     * Each call builds a new loader and replaces the one in appOpenAdLoader. The event listener is
     * attached as soon as the ad arrives, so a dismissal clears the ad and starts the next load.
     */
    private void loadAppOpenAd() {
        appOpenAdLoader=new AppOpenAdLoader(activity);
        AppOpenAdLoadListener loadListener=new AppOpenAdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull AppOpenAd appOpenAd) {
                Log.e("ADFOX_APP_OPEN","Ad loaded");
                mAppOpenAd = appOpenAd;
                mAppOpenAd.setAdEventListener(appOpenAdEventListener);
                // Only the first successful load is shown immediately. Later loads just store the
                // ad for the foreground observer.
                if(!isAdShowenOnColdStart) {
                    showAppOpenAd();
                    isAdShowenOnColdStart = true;
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
                Log.e("ADFOX_APP_OPEN","onAdFailedToLoad");
            }
        };
        appOpenAdLoader.setAdLoadListener(loadListener);
        adRequestConfiguration=new AdRequestConfiguration.Builder(openId)
                .build();
        appOpenAdLoader.loadAd(adRequestConfiguration);
    }

    /**
     * Stores the wall-clock time in milliseconds under "ad_showed_time"; only showInterAd calls
     * this.
     */
    private void saveAdShowedTime() {
        prefs.edit().putLong("ad_showed_time", System.currentTimeMillis()).apply();
    }

    /**
     * No-op when no ad is held, for example between a dismissal and the completion of the next
     * load.
     */
    private void showAppOpenAd() {
        if (mAppOpenAd != null) {
            mAppOpenAd.show(activity);
        }
    }

    BannerAdEventListener bannerAdventListner=new BannerAdEventListener() {
        @Override
        public void onAdLoaded() {
            Log.e("ADFOX_BANNER","onAdLoaded");
        }

        @Override
        public void onAdFailedToLoad(@NonNull AdRequestError error) {
            Log.e("ADFOX_BANNER","onAdFailedToLoad:"+error.getDescription());
        }

        @Override
        public void onAdClicked() {
            Log.e("ADFOX_BANNER","onAdClicked");
        }

        @Override
        public void onLeftApplication() {
            Log.e("ADFOX_BANNER","onLeftApplication");
        }

        @Override
        public void onReturnedToApplication() {
            Log.e("ADFOX_BANNER","onReturnedToApplication");
        }

        @Override
        public void onImpression(@Nullable ImpressionData impressionData) {
            if (impressionData != null) {
                Log.e("ADFOX_BANNER","onImpression: "+impressionData.toString());
            }
        }
    };

    /**
     * Attached to each rewarded ad just before it is shown in showRewardedAd.
     */
    RewardedAdEventListener rewardedAdEventListener=new RewardedAdEventListener() {
        @Override
        public void onAdShown() {
            Log.e("ADFOX_REWARD","onAdShown");

        }

        @Override
        public void onAdFailedToShow(@NonNull AdError adError) {        }

        @Override
        public void onAdDismissed() {
            Log.e("ADFOX_REWARD","onAdDismissed");
            // Clearing before the reload means showRewardedAd uses the interstitial fallback until
            // the next onAdLoaded stores a fresh ad.
            if (mRewardedAd != null) {
                mRewardedAd.setAdEventListener(null);
                mRewardedAd = null;
            }
            loadRewardedAd();
        }

        @Override
        public void onAdClicked() {
            Log.e("ADFOX_REWARD","onAdClicked");
        }

        @Override
        public void onAdImpression(@Nullable ImpressionData impressionData) {
            Log.e("ADFOX_REWARD","onAdImpression");
        }

        @Override
        public void onRewarded(@NonNull Reward reward) {
            Log.e("ADFOX_REWARD","onRewarded");
            // Kept in rewardAmount as well as passed on, so the last granted amount stays readable
            // after the callback.
            rewardAmount =  reward.getAmount();
            if (callback != null) {
                callback.onRewarded(rewardAmount);
            }
        }
    };
    /**
     * Attached in onAdLoaded. A dismissal clears the held ad and starts a new load through
     * loadAppOpenAd, which builds a new loader.
     */
    AppOpenAdEventListener appOpenAdEventListener =new AppOpenAdEventListener() {
        @Override
        public void onAdShown() {
            Log.e("ADFOX_APP_OPEN","onAdShown");
        }

        @Override
        public void onAdFailedToShow(@NonNull AdError adError) {
            Log.e("ADFOX_APP_OPEN","onAdFailedToShow");
        }

        @Override
        public void onAdDismissed() {
            Log.e("ADFOX_APP_OPEN","onAdDismissed");
            clearAppOpenAd();
            loadAppOpenAd();
        }

        @Override
        public void onAdClicked() {
            Log.e("ADFOX_APP_OPEN","onAdClicked");
        }

        @Override
        public void onAdImpression(@Nullable ImpressionData impressionData) {
            Log.e("ADFOX_APP_OPEN","onAdImpression");
        }
    };
    /**
     * Needs a previous initBanner or initSmallBanner that set bannerAdView.
     */
    public void hideBanner(){
        bannerAdView.setVisibility(View.GONE);
    }
    /**
     * Sends a fresh ad request on each call; the view was already made visible during init.
     */
    public void showBanner(){
        bannerAdView.loadAd(new AdRequest.Builder().build());}

    /**
     * Does nothing when no interstitial is loaded. Otherwise it installs a new event listener for
     * this show, records the show time, sets "ad_loaded" to true and then shows the ad. onAdShown
     * sets "ad_loaded" back to false.
     */
    public void showInterAd(boolean isFinishActivity) {
        this.isFinishActivity=isFinishActivity;
        if (mInterstitialAd != null) {
            mInterstitialAd.setAdEventListener(new InterstitialAdEventListener() {
                @Override
                public void onAdShown() {
                    Log.e("ADFOX_INTER","onAdShown");
                    prefs.edit().putBoolean("ad_loaded",false).apply();
                    // The shown, failed, dismissed, clicked and impression callbacks each call
                    // finishActivity with the captured flag, so with true the finish request is
                    // repeated as callbacks arrive.
                    finishActivity(isFinishActivity);
                }
                @Override
                public void onAdFailedToShow(AdError adError) {
                    Log.e("ADFOX_INTER",adError.getDescription());
                    // The failed ad is not shown again, so it is cleared and a new one loaded.
                    if (mInterstitialAd != null) {
                        mInterstitialAd.setAdEventListener(null);
                        mInterstitialAd = null;
                    }
                    finishActivity(isFinishActivity);
                    loadInterstitialAd();
                }
                @Override
                public void onAdDismissed() {
                    Log.e("ADFOX_INTER","onAdDismissed");
                    if (mInterstitialAd != null) {
                        mInterstitialAd.setAdEventListener(null);
                        mInterstitialAd = null;
                    }
                    finishActivity(isFinishActivity);
                    loadInterstitialAd();
                }
                @Override
                public void onAdClicked() {
                    Log.e("ADFOX_INTER","onAdClicked");
                    finishActivity(isFinishActivity);
                }
                @Override
                public void onAdImpression(ImpressionData impressionData) {
                    Log.e("ADFOX_INTER","onAdImpression");
                    finishActivity(isFinishActivity);
                }
            });
            saveAdShowedTime();
            Log.e("ADFOX_INTER","onAdLoaded");
            prefs.edit().putBoolean("ad_loaded",true).apply();
            mInterstitialAd.show(activity);
        }
    }

    /**
     * When no rewarded ad is loaded, this shows an interstitial with isFinishActivity false
     * instead. In that case no reward callback is invoked.
     */
    public void showRewardedAd() {

        if (mRewardedAd != null) {
            Log.e("ADFOX_REWARD","showRewardedAd = NOT NULL");
            mRewardedAd.setAdEventListener(rewardedAdEventListener);
            mRewardedAd.show(activity);
        }
        else {
            Log.e("ADFOX_REWARD","showRewardedAd = NULL");
            showInterstitial(false);
        }
    }
}
