package com.velvovik.adapters.ironsource.core

import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.ironsource.mediationsdk.adunit.adapter.internal.listener.AdapterAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType

/** The LevelPlay custom adapter that asked for a Core load; the registry hands it on to the CoreAdapter. */
interface AdBridge

/**
 * Serves one LevelPlay instance load of a Core unit through the mediation: the instance name is
 * the floor, an ad under it is refused, and the loaded ad waits here until LevelPlay names the
 * winner.
 */
internal class CoreAdapter(private val format: AdFormat, private val adSize: AdSize?) : MediationAdLoadCallback {
    /**
     * Volatile so reads from other threads see the latest floor and ad.
     */
    @Volatile
    private var floor = 0.0
    @Volatile
    private var ad: MediationAd? = null
    private var listener: AdapterAdListener? = null

    override fun getLogTag(): String = format.label + " > Core"

    fun load(data: AdData, bridge: AdBridge, listener: AdapterAdListener) {
        // A comma decimal is accepted, e.g. "1,25" reads as 1.25; a name that is not a number
        // fails the load with code 10.
        val floor = data.getString("instanceName")?.replace(',', '.')?.toDoubleOrNull()
        if (floor == null) {
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 10, "Invalid floor")
            return
        }
        // Floor and listener are set before the load starts, since its callbacks read them.
        this.floor = floor
        this.listener = listener
        val request = MediationAdFactory.buildRequest(format)
        adSize?.let { request.setAdSize(it) }
        request.setSourceId(33)
        request.initAndLoadAd(this)
    }

    override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?) {}

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        // A bid loads its content at the floor with this as the callback, so the content's result
        // comes back through these methods.
        if (ad is MediationAdBid) {
            ad.loadAdContent(MediationAdFactory.buildRequest(ad, this, request), floor, 0)
            return
        }
        val listener = listener ?: return
        // Example: floor 1.25 and a cpm of 1.10 is refused as no fill with code 3, and that ad is
        // destroyed.
        if (ad.costPerMille < floor) {
            ad.destroy()
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, 3, "Ad bellow the floor $floor")
            return
        }
        this.ad = ad
        listener.onAdLoadSuccess()
    }

    override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        // Only code 3 is reported as no fill; every other code is internal.
        val type = if (error.code == 3) AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL
        else AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
        listener?.onAdLoadFailed(type, error.code, error.message)
    }

    fun getAd(): MediationAd? = ad

    /** The winner paid at least the floor this instance stands at in LevelPlay. */
    fun getExpectedCost(): Double = floor

    /**
     * Another ad won with this revenue per mille (0.0 when unknown, source 33 when no winner is
     * named): a bid hears of its loss, a loaded ad is destroyed.
     */
    fun updateRevenue(cpm: Double, sourceId: Int) {
        val ad = ad ?: return
        // The ad is cleared before it is notified or destroyed, so a second call does nothing.
        this.ad = null
        if (ad is MediationAdBid) ad.noticeLoss(102, cpm, sourceId)
        else ad.destroy()
    }
}
