package com.velvovik.mediation.core

import android.content.Context
import android.view.View
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize

/** One loaded ad of a network. */
interface MediationAd {
    var sourceId: Int
    val sourceName: String
    var unitId: String
    var creativeId: String?
    var costPerMille: Double
    var revenuePrecision: Int
    var extras: MediationParameters?
    var listener: MediationAdListener?
    fun isExpired(): Boolean
    fun destroy()
}

/** A bid: its content is loaded only when it wins. */
interface MediationAdBid : MediationAd {
    /**
     * Read by MediationAdFactory.buildRequest and set on the request that loads the won content.
     */
    val bidResponse: String?
    fun noticeLoss(reason: Int, clearingPrice: Double, winnerSourceId: Int)
    /**
     * Called for the winner only; a losing bid gets noticeLoss instead.
     */
    fun loadAdContent(request: MediationAdContentRequest, clearingPrice: Double, lossReason: Int)
}

interface MediationBannerAd : MediationAd {
    fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View
}

interface MediationScreenAd : MediationAd {
    fun showScreen(listener: MediationAdListener)
}

/** An ad that keeps one instance: it can be loaded again only when it is no longer in use. */
interface MediationSingleAd : MediationAd {
    val isInstanceInUse: Boolean
}

interface MediationParameters {
    fun setParameter(key: String, value: Any?)
}

/** What an adapter returns from loadAd: the work that loads the ad. */
interface MediationAdLoader

/** Loads on the calling thread. */
interface MediationAdLoaderWork : MediationAdLoader {
    fun loadAd(request: MediationAdUnitRequest)
}

/** Loads on the main thread. */
interface MediationAdLoaderUI : MediationAdLoader {
    fun loadAdUI(request: MediationAdUnitRequest)
}

interface MediationAdContentRequest {
    fun loadAdContent()
    fun onFailure(error: AdError)
    fun setParameter(key: String, value: Any?)
}

interface MediationAdSignalRequest {
    fun collectSignals(callback: MediationAdSignalCallback)
    fun initAndCollectSignals(callback: MediationAdSignalCallback)
    fun onSuccess(signalsData: String)
    fun onFailure(error: AdError)
}

/** A request for one ad of one unit. */
interface MediationAdUnitRequest : DebugUnit {
    val format: AdFormat
    var floor: Double
    /**
     * Holds the won bid's response when the request loads bid content.
     */
    var bidResponse: String?
    var unitId: String
    val unitLabel: String
    val casId: String
    val context: Context
    fun getUnitId(key: String, isRequired: Boolean, allowMrec: Boolean): String?
    fun getParameter(key: String): Any?
    fun forBannerAd(): MediationBannerAdRequest
    fun forNativeAd(): MediationNativeAdRequest
    fun forScreenAd(): MediationScreenAdRequest
    fun initAndLoadAd(callback: MediationAdLoadCallback)
    fun loadAd(callback: MediationAdLoadCallback)
    /** The network loaded the ad; request is the request it was loaded for, when not this one. */
    fun onAdLoaded(request: MediationAdUnitRequest?, ad: MediationAd)
    fun onFailure(error: AdError)
}

interface MediationMutableAdUnitRequest {
    fun setSourceId(sourceId: Int)
    fun setParameter(key: String, value: Any?)
    fun setAdSize(value: AdSize)
    fun initAndLoadAd(callback: MediationAdLoadCallback)
}

interface MediationScreenAdRequest
interface MediationInterstitialAdRequest : MediationScreenAdRequest
interface MediationRewardedAdRequest : MediationScreenAdRequest
interface MediationAppOpenAdRequest : MediationScreenAdRequest

interface MediationBannerAdRequest {
    val adSize: AdSize
    /** 0 standard, 1 smart, 2 leaderboard... 3 thin (no bidding). */
    val adSizeId: Int
}

interface MediationNativeAdRequest {
    val adChoicesPlacement: Int
    val isStartVideoMuted: Boolean
    fun setAdSize(value: AdSize)
    fun setAdChoicesPlacement(value: Int)
    fun setVideoMuted(value: Boolean)
    fun onAdUnitReady(request: MediationAdUnitRequest)
    fun onSuccess(ad: MediationNativeAdContent)
}

/** A loader whose ad may be marked expired before it is loaded again. */
abstract class MediationSingleAdBase : MediationAdLoader {
    /**
     * Volatile because the mark can be made on one of CASHandler's threads and read on another.
     */
    @Volatile
    var expired = false
        private set

    /**
     * The setter of expired is private, so this is the one way to change it from outside, Java
     * included.
     */
    fun setFieldExpired(value: Boolean) {
        expired = value
    }
}
