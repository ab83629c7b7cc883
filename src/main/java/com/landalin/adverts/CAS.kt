/*
 * Sets up and shows banner, interstitial, rewarded and app-open ads through the CAS mediation SDK.
 * initSDK sets global SDK settings and builds the MediationManager. It keeps the manager and the
 * banner view in companion fields shared by every instance. It then registers load logging and, in
 * the loading mode checked against 5, requests the first interstitial and rewarded ads. The show
 * methods read the SDK's global manager, check readiness and pass the matching paid callback; the
 * rewarded one forwards a fixed amount of 1 to the callback given to setRewardedCallback.
 * createAppOpenAd doesn't depend on initSDK and shows its ad as soon as it loads.
 */
package com.landalin.adverts

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.android.CAS as CasSdk

class CAS(val activity: Activity) {
    /**
     * This is the bottom container that holds the banner; addContainerView creates it.
     */
    private var adContainerView: FrameLayout? = null
    private var isCompletedSplash = false

    private var callback: RewardedCallback? = null
    private var isVisibleAppOpenAd = false
    /**
     * Gates the immediate show of a loaded app-open ad; it starts true.
     */
    private var isLoadingAppResources = true

    private fun addContainerView() {
        adContainerView = FrameLayout(activity)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // The bottom gravity and top margin live in params, and addContentView uses params to
        // place the container at the bottom, on top of the activity's existing content.
        params.gravity = Gravity.BOTTOM
        params.setMargins(0, 2, 0, 0)
        adContainerView!!.layoutParams =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        activity.addContentView(adContainerView, params)

        // This runs right after the view is added, before any layout pass, so the logged height is
        // taken before the container is measured.
        Log.e("ADMOB_HEIGHT", "adContainerView.height=" + adContainerView!!.height)
    }


    /**
     * Банер - нижній
     */
    private fun createBanner(manager: MediationManager) {
        addContainerView()
        // Assigns the companion field, so showBanner on any instance reaches this view.
        bannerView = CASBannerView(activity, manager)

        bannerView.size = AdSize.getAdaptiveBannerInScreen(activity)
        bannerView.setAdListener(object : AdViewListener {
            override fun onAdViewLoaded(adView: CASBannerView) {
                Log.d(TAG, "Banner Ad loaded and ready to present")
            }

            override fun onAdViewFailed(adView: CASBannerView, error: AdError) {
                Log.e(TAG, "Banner Ad received error: " + error.message)
            }

            override fun onAdViewClicked(adView: CASBannerView) {
                Log.d(TAG, "Banner Ad received Click action")
            }

            override fun onAdViewPresented(adView: CASBannerView, info: AdStatusHandler) {
                Log.d(TAG, "Banner Ad presented from " + info.network)
            }
        })

        // Loading starts before the view is attached, and the view is hidden right after, so a
        // loaded banner stays invisible until showBanner.
        bannerView.loadNextAd()

        adContainerView?.addView(bannerView)
        bannerView.visibility = View.GONE
    }


    /**
     * Interstitial
     */
    private fun createInterstitial(manager: MediationManager) {
        // Listeners on onAdLoadEvent receive events for every ad type, which is why each one
        // filters by type; createRewarded adds a second listener the same way.
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(adType: AdType) {
                if (adType == AdType.Interstitial) {
                    Log.d(TAG, "Interstitial Ad loaded and ready to show")
                }
            }

            override fun onAdFailedToLoad(adType: AdType, error: String) {
                if (adType == AdType.Interstitial) {
                    Log.d(TAG, "Interstitial Ad received error: $error")
                }
            }
        })

        // If loadingMode is Manual
        if (CasSdk.settings.loadingMode == 5) {
            // Returning here skips the readiness log below.
            manager.loadInterstitial()
            return
        }

        if (manager.isInterstitialReady) {
            Log.d(TAG, "Interstitial is ready")
        }
    }

    /**
     * onShown records the show time, in epoch milliseconds, under ad_showed_time in the app's
     * private preferences.
     */
    val interstitialCallback: AdPaidCallback = object : AdPaidCallback {
        override fun onShown(info: AdStatusHandler) {
            Log.d(TAG, "Interstitial Ad shown from " + info.network)
            // apply() writes the preference in the background, so the show callback doesn't wait
            // on disk.
            activity.getSharedPreferences(activity.getString(R.string.prefs_name), Context.MODE_PRIVATE).edit()
                .putLong("ad_showed_time", System.currentTimeMillis()).apply()
        }

        override fun onShowFailed(error: String) {
            Log.e(TAG, "Interstitial Ad show failed: $error")
        }

        override fun onClicked() {
            Log.d(TAG, "Interstitial Ad received Click")
        }

        override fun onClosed() {
            Log.d(TAG, "Interstitial Ad received Close")
        }

        override fun onAdRevenuePaid(info: AdStatusHandler) {
            Log.d(TAG, "Interstitial Ad revenue paid from " + info.network)
        }
    }

    /**
     *  - Rewarded Ad
     */
    private fun createRewarded(manager: MediationManager) {
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(adType: AdType) {
                if (adType == AdType.Rewarded) {
                    Log.d(TAG, "Rewarded Ad loaded and ready to show")
                }
            }

            override fun onAdFailedToLoad(adType: AdType, error: String) {
                if (adType == AdType.Rewarded) {
                    Log.d(TAG, "Rewarded Ad received error: $error")
                }
            }
        })

        // If loadingMode is Manual
        if (CasSdk.settings.loadingMode == 5) {
            // Initiate first loading of Rewarded Ad
            manager.loadRewardedAd()
            return
        }

        // Check when Rewarded Ad is ready to show
        if (manager.isRewardedAdReady) {
            Log.e(TAG, "Rewarded Ad ready to show")
        } else {
            Log.e(TAG, "Rewarded Ad not ready to show")
        }
    }

    /**
     * Only onComplete grants anything; closing early or a failed show reports no reward.
     */
    val rewardedCallback: AdPaidCallback = object : AdPaidCallback {
        override fun onShown(info: AdStatusHandler) {
            Log.d(TAG, "Rewarded Ad shown from " + info.network)
        }

        override fun onShowFailed(error: String) {
            Log.e(TAG, "Rewarded Ad show failed: $error")
        }

        override fun onClicked() {
            Log.d(TAG, "Rewarded Ad received Click")
        }

        override fun onClosed() {
            Log.d(TAG, "Rewarded Ad received Close")
        }

        override fun onComplete() {
            if (callback != null) {
                // The amount passed on is always 1, whatever the network's own reward is.
                callback!!.onRewarded(1)
            }
        }

        override fun onAdRevenuePaid(info: AdStatusHandler) {
            Log.d(TAG, "Rewarded Ad revenue paid from " + info.network)
        }
    }

    /**
     * APP OPEN AD
     */
    fun createAppOpenAd() {

        // The package name is used as the ID here, the same ID that initSDK passes to
        // withManagerId.
        val appOpenAd = CASAppOpen.create(activity.packageName).apply {
            setContentCallback(object : AdCallback {
                override fun onShown(info: AdStatusHandler) {
                    Log.d(TAG, "App Open Ad shown")
                }

                override fun onShowFailed(error: String) {
                    // isVisibleAppOpenAd is cleared on a failed show and on close, so it is true
                    // only from the show call until the ad goes away.
                    isVisibleAppOpenAd = false
                    Log.e(TAG, "App Open Ad show failed: $error")
                }

                override fun onClicked() {
                    Log.d(TAG, "App Open Ad clicked")
                }

                override fun onClosed() {
                    isVisibleAppOpenAd = false
                    Log.d(TAG, "App Open Ad closed")

                }
            })
        }
        appOpenAd.loadAd(activity, object : LoadAdCallback {
            override fun onAdLoaded() {
                Log.d(TAG, "App Open Ad loaded")
                // The ad is shown straight from the load callback, so it appears whenever loading
                // finishes while this flag is true.
                if (isLoadingAppResources) {
                    isVisibleAppOpenAd = true
                    appOpenAd.show(activity)
                }
            }

            override fun onAdFailedToLoad(error: AdError) {
                Log.e(TAG, "App Open Ad failed to load: " + error.message)
            }
        })

    }


    fun initSDK() {
        val settings = CasSdk.settings
        settings.isDebugMode = false
        settings.taggedAudience = 2
        Log.d("activity.packageName= ", activity.packageName)
        // The ads are created and first requested below as soon as build returns, without waiting
        // for the completion listener.
        adManager = CasSdk.buildManager().withManagerId(activity.packageName).withTestAdMode(false).withAdTypes(
            AdType.Banner, AdType.Interstitial, AdType.Rewarded
        )
            .withConsentFlow(ConsentFlow(true).withDismissListener {
                Log.d(TAG, "Consent flow dismissed")
            }).withCompletionListener {
                // Check if error is null then AdManager successful initialized and ready to load ads
                if (it.error == null) {
                    Log.d(TAG, "Ad manager initialized")
                } else {
                    Log.d(TAG, "Ad manager initialization failed: " + it.error)
                }
            }.build(activity)

        // All three need adManager, which is assigned just above.
        createBanner(adManager)
        createInterstitial(adManager)
        createRewarded(adManager)

    }

    fun setRewardedCallback(callback: RewardedCallback?) {
        this.callback = callback
    }

    fun showBanner() {
        // Because bannerView is lateinit, this throws if initSDK has not yet run.
        bannerView.visibility = View.VISIBLE


    }

    fun showInterstitial() {
        // Reads CasSdk.manager rather than adManager, and the !! throws if the SDK has no manager.
        // When no ad is ready, nothing is shown and no load is requested.
        if (CasSdk.manager!!.isInterstitialReady) {
            CasSdk.manager!!.showInterstitial(activity, interstitialCallback)
        } else Log.d(TAG, "Interstitial not ready yet")
    }

    fun showRewardedAd() {
        if (CasSdk.manager!!.isRewardedAdReady) {
            CasSdk.manager!!.showRewardedAd(activity, rewardedCallback)
        } else Log.e(TAG, "Rewarded Ad not ready to show")
    }

    fun showInterstitial(isFinishActivity: Boolean) {
        if (CasSdk.manager!!.isInterstitialReady) {
            CasSdk.manager!!.showInterstitial(activity, interstitialCallback)
        } else Log.d(TAG, "Interstitial not ready yet")

        // The activity finishes right after the show request, whether or not an interstitial was
        // ready.
        if (isFinishActivity) activity.finish()
    }

    interface RewardedCallback {
        fun onRewarded(amount: Int)
    }

    companion object {
        /**
         * Companion fields are shared by every CAS instance. initSDK is the only place that sets
         * the two lateinit fields, and reading either one earlier throws.
         */
        const val TAG: String = "CAS Sample"

        lateinit var adManager: MediationManager
        lateinit var bannerView: CASBannerView

    }

}
