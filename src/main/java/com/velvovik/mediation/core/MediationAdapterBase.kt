package com.velvovik.mediation.core

import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.mediation.SourceConfig
import com.velvovik.mediation.DebugUnit
import com.cleversolutions.ads.AdError

/**
 * The adapter of one ad network. loadAd returns the loader of one format; a format the network
 * does not serve fails the request with "Format not implemented".
 */
abstract class MediationAdapterBase : DebugUnit {
    /**
     * Built while this adapter is still being constructed, so SourceConfig gets it before any
     * subclass field is set.
     */
    @JvmField
    val config = SourceConfig(this)

    /**
     * Subclasses override this to report the network SDK's own version.
     */
    open val adapterVersion: String get() = "1.0"

    override fun getLogTag(): String = config.logTag

    /** The adapter's config, as the units' extras name it. */
    val adSource: SourceConfig get() = config

    /** The formats' bits the network bids for; 1024 marks bidding support, 512 a custom native bid. */
    open fun supportBidding(): Int = 0

    /**
     * Starts the network's SDK once, with the application id from the remote configuration;
     * calls the callback when it is ready.
     */
    open fun initAdapter(appId: String, callback: (AdError?) -> Unit) = callback(null)

    /**
     * No-op by default; adapters that need it override.
     */
    open fun migrateToMediation(id: Int) {}

    open fun connectToOwnMediation(info: MediationUnitInfo) {}

    /**
     * Fails every signal request unless overridden, so a non-bidding adapter still answers the
     * callback.
     */
    open fun collectSignals(request: MediationAdSignalRequest) {
        request.onFailure(AdError(10, "Signals not supported"))
    }

    open fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? = notImplemented(request)
    open fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? = notImplemented(request)
    open fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? = notImplemented(request)
    open fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? = notImplemented(request)
    open fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? = notImplemented(request)

    /**
     * Only a request that is also a MediationAdContentRequest hears of the failure; any other just
     * gets the null loader.
     */
    private fun notImplemented(request: Any): MediationAdLoader? {
        (request as? MediationAdContentRequest)?.onFailure(AdError(10, "Format not implemented"))
        return null
    }
}
