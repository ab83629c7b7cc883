/*
 * Serves the interstitial and rewarded ads of one CAS ID through MediationManager. Each content
 * object is created on first use with the app context and wired to onAdLoadEvent. Load and show
 * calls go straight to these content objects, and a show stores its callback first. onInitialized
 * starts loading only the types whose flag is in adTypes. StubMediationManager answers every call
 * with a "not initialized" error: load failures go to each onAdLoadEvent subscriber on the main
 * thread, and show failures go to the given callback.
 */
package com.velvovik.internal.mediation

import android.app.Activity
import com.velvovik.internal.content.screen.InterstitialAdContent
import com.velvovik.internal.content.screen.RewardedAdContent
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.CASEvent
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS

/**
 * The manager of one CAS ID: its interstitial and rewarded ads. Unless loading is manual, the
 * enabled types load on their own once initialization has completed.
 */
class AdManager(@JvmField val adTypes: Int, casId: String) : MediationManager {
    val managerId: String = casId
    override val managerID: String get() = managerId
    override val onAdLoadEvent = CASEvent<AdLoadCallback>()

    /**
     * Because of lazy, even a ready check creates the content object.
     */
    private val interstitial by lazy {
        InterstitialAdContent(Services.appHolder.context, managerId).also { it.setLoadCallbacks(onAdLoadEvent) }
    }
    private val rewarded by lazy {
        RewardedAdContent(Services.appHolder.context, managerId).also { it.setLoadCallbacks(onAdLoadEvent) }
    }

    override val isInterstitialReady: Boolean get() = interstitial.isAdReady
    override val isRewardedAdReady: Boolean get() = rewarded.isAdReady

    override fun loadInterstitial() = interstitial.loadInstance(null, 0)

    override fun loadRewardedAd() = rewarded.loadInstance(null, 0)

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        // The callback is stored before showAd so that the events of this show reach it; the next
        // show replaces it.
        interstitial.adCallback = callback
        interstitial.showAd(activity, false)
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        rewarded.adCallback = callback
        rewarded.showAd(activity, false)
    }

    /** Initialization has completed: the enabled types start loading unless loading is manual. */
    fun onInitialized() {
        // Loading mode 5 leaves both types idle until loadInterstitial or loadRewardedAd is
        // called.
        if (CAS.settings.loadingMode == 5) return
        CASHandler.main {
            // Example: when adTypes holds only the Interstitial flag, only the interstitial starts
            // loading and the rewarded object is never created here.
            if (adTypes and AdType.Interstitial.toFlag() != 0) interstitial.setLoadingState(true)
            if (adTypes and AdType.Rewarded.toFlag() != 0) rewarded.setLoadingState(true)
        }
    }
}

/** The manager of an invalid ID or a second process: it loads nothing and says so. */
class StubMediationManager(casId: String) : MediationManager {
    override val managerID: String = casId
    override val onAdLoadEvent = CASEvent<AdLoadCallback>()
    override val isInterstitialReady: Boolean get() = false
    override val isRewardedAdReady: Boolean get() = false

    override fun loadInterstitial() = fail(AdType.Interstitial)

    override fun loadRewardedAd() = fail(AdType.Rewarded)

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        // Only the message is passed on, and a null callback hears nothing.
        callback?.onShowFailed(AdError(10, "Manager $managerID is not initialized").message)
    }

    /**
     * The rewarded show fails the same way, with the same message.
     */
    override fun showRewardedAd(activity: Activity, callback: AdCallback?) = showInterstitial(activity, callback)

    private fun fail(type: AdType) {
        CASHandler.main {
            // The loop walks the event's linked nodes from the root, so each subscriber hears the
            // ad type and the message.
            var node = onAdLoadEvent.getRoot()
            while (node != null) {
                node.value.onAdFailedToLoad(type, "Manager $managerID is not initialized")
                node = node.next
            }
        }
    }
}
