/*
 * Binds a mediation ad to its content loader and routes the ad's callbacks to subclass handlers.
 * One current ad and its AdImpression are kept. Clicks, impressions, expiry and show failures
 * update the impression and are then queued through CASHandler.main. onAdLoadSuccess decides
 * whether a newly loaded ad replaces the current one, and bindAd makes this object the ad's
 * listener. releaseAd clears the current ad before queuing its destruction, and autoloadEnabled
 * decides whether an expired ad triggers a new load or a reported failure.
 */
package com.velvovik.internal.content

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.CASLog
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.content.screen.RewardedAdContent
import com.velvovik.internal.content.screen.ScreenAdAgent
import com.velvovik.internal.services.AdEventTask
import com.velvovik.internal.services.Services
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS

internal abstract class AdLifecycle(context: Context?, request: NativeAdRequest) :
    AdContentLoader(context, request), MediationAdListener {

    /**
     * Final, so every subclass reads the shared Services.contextService.
     */
    final override val contextService: ContextService
        get() = Services.contextService

    /**
     * Set only by bindAd and cleared only by releaseAd; onAdLoadSuccess and handleExpired compare
     * new ads against it.
     */
    @JvmField
    var currentAd: MediationAd? = null
    /**
     * Replaced with a fresh AdImpression by each bindAd, and updated directly on the callback's
     * own thread before any queued handler runs.
     */
    @JvmField
    var impression: AdImpression? = null
    @JvmField
    var impressionListener: OnAdImpressionListener? = null
    /** Loads on its own: again after an expired ad, and after each shown one. */
    @Volatile
    var autoloadEnabled = false

    /**
     * The impression records the click at once; only handleClick is queued, and any exception it
     * throws is logged rather than escaping the queued block.
     */
    final override fun onAdClicked(ad: MediationAd) {
        impression?.onClicked(ad, this)

        CASHandler.main {
            try {
                handleClick(ad)
            } catch (e: Throwable) {
                CASLog.log(e, StringBuilder().append(logTag).append(": On Ad Clicked "), Log.ERROR, "CAS.AI")
            }
        }
    }

    override fun onAdDismissed(ad: MediationAd) {
    }

    final override fun onAdExpired(ad: MediationAd) {
        CASHandler.main {
            try {
                handleExpired(ad)
            } catch (e: Throwable) {
                CASLog.log(e, StringBuilder().append(logTag).append(": On Ad Expired "), Log.ERROR, "CAS.AI")
            }
        }
    }

    /**
     * Sets the impression's flags to 0x13 and queues an AdEventTask with event 128 for the
     * impression's own ad, but only when the error code is 0. handleFailed is queued afterwards
     * without a try block.
     */
    final override fun onAdFailedToShow(ad: MediationAd, error: AdError) {
        impression?.apply {
            flags = 0x13
            if (error.code == 0) {
                CASHandler.work(AdEventTask(
                    128,
                    managerId,
                    error,
                    this.ad.sourceId,
                    format,
                    null
                ))
            }
        }

        CASHandler.main {
            handleFailed(ad, error)
        }
    }

    /**
     * Only a successful tryAttach continues, so a failed attach drops the callback. If flag bit
     * 0x1 is still clear, onAdShowed attaches the impression first, and then handleImpression is
     * queued.
     */
    final override fun onAdImpression(ad: MediationAd) {
        val impression = impression
        if (impression == null || !impression.tryAttach(ad, this)) return

        if ((impression.flags and 0x1) != 0x1) {
            onAdShowed(ad)
        }

        CASHandler.main {
            try {
                handleImpression(impression)
            } catch (e: Throwable) {
                CASLog.log(e, StringBuilder().append(logTag).append(": On Ad Impression "), Log.ERROR, "CAS.AI")
            }
        }
    }

    override fun onUserEarnedReward(ad: MediationAd) {
    }

    /**
     * Bids are passed to super without being bound. Example: a live ad at costPerMille 1.5 and a
     * new ad at -1 means the new ad is skipped and the live ad is reported as the result. An ad
     * equal to the current one is not re-bound, so its impression is kept.
     */
    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        if (ad is MediationAdBid) {
            super.onAdLoadSuccess(request, ad)
            return
        }

        val live = currentAd
        if (live != null && ad.costPerMille < 0 && live.costPerMille > 0) {
            if (CAS.settings.debugMode) {
                val network = AdNetwork.getDisplayName(ad.sourceId)
                Log.println(Log.DEBUG, "CAS.AI", "$logTag > $network: Skip back fill ad as live ad is applied")
            }
            super.onAdLoadSuccess(request, live)
            return
        }
        if (currentAd != ad) {
            releaseAd(false)
            bindAd(ad)
        }
        super.onAdLoadSuccess(request, ad)
    }

    override fun onAdShowed(ad: MediationAd) {
        impression?.attach(ad, this)
    }

    /**
     * Returns the current activity only if it is neither finishing nor destroyed. Otherwise it
     * reports a show failure with AdError(13) through this listener and returns null.
     */
    final override fun requireUIContext(ad: MediationAd): Activity? {
        Services.contextService.activityOrNull?.let {
            if (!it.isFinishing && !it.isDestroyed) {
                return it
            }
        }
        onAdFailedToShow(ad, AdError(13))
        return null
    }

    /**
     * The format is switched to REWARDED before the AdImpression is built, so the impression picks
     * up the updated request.format. Callers release the previous ad first, as onAdLoadSuccess
     * does.
     */
    fun bindAd(ad: MediationAd) {
        currentAd = ad
        ad.listener = this
        if (this is RewardedAdContent) {
            (request as ScreenAdAgent).format = AdFormat.REWARDED
        }
        impression = AdImpression(
            ad,
            request.format,
            request.casId,
            request.floor,
            this
        )
    }

    /**
     * Ads other than the current one are ignored. While a load is running, the expired ad is only
     * logged and stays bound.
     */
    fun handleExpired(ad: MediationAd) {
        if (currentAd != ad) return
        val network = AdNetwork.getDisplayName(ad.sourceId)
        Log.println(Log.WARN, "CAS.AI", "$logTag > $network: Ad Expired")
        if (loading) return
        releaseAd(true)
        if (autoloadEnabled) {
            loadInstance(null, 1)
        } else {
            reportFailure(AdError.EXPIRED)
        }
    }

    /**
     * The base version ignores keepAd. currentAd is set to null before destruction is queued, so
     * checks made in between already see no ad.
     */
    open fun releaseAd(keepAd: Boolean) {
        adLoader = null
        currentAd?.let {
            currentAd = null
            CASHandler.main {
                destroyAd(it)
            }
        }
    }

    open fun destroyAd(ad: MediationAd) {
        try {
            ad.destroy()
        } catch (t: Throwable) {
            CASLog.log(t, StringBuilder().append(logTag).append(": On Destroy ad "), Log.ERROR, "CAS.AI")
        }
    }

    abstract fun handleFailed(ad: MediationAd, error: AdError)

    abstract fun handleImpression(impression: AdImpression)

    abstract fun handleClick(ad: MediationAd)

    /**
     * Does something only when the value changes. Turning it off cancels and drops loadJob;
     * turning it on while no ad is bound starts a load in mode 1.
     */
    fun setLoadingState(value: Boolean) {
        if (autoloadEnabled != value) {
            autoloadEnabled = value
            if (!value) {
                loadJob?.cancelJob()
                loadJob = null
            }
            if (value && currentAd == null) {
                loadInstance(null, 1)
            }
        }
    }
}
