package com.velvovik.adapters.applovin.core

import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.velvovik.internal.content.AdRequest
import com.velvovik.mediation.core.MediationAd
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The MAX bridge's shared state: the load callback of each MAX ad unit, one kept after a loss
 * with its ad for the unit's next load, and how a MAX load maps onto a mediation request.
 */
class AdRequestHelper {
    /**
     * Keyed by unit id: active holds the callback of the load in progress, released the one that
     * lost and kept its ad. Concurrent maps allow access from any thread without locking.
     */
    private val active = ConcurrentHashMap<String, BridgeAdLoadCallback>()
    private val released = ConcurrentHashMap<String, BridgeAdLoadCallback>()

    /** Ads load ahead of a show unless the app loads them by hand (loading mode 5). */
    fun shouldPreload(): Boolean = CAS.settings.loadingMode != 5

    /** The network name MAX gives this custom network instance. */
    fun netNameOf(params: MaxAdapterResponseParameters): String? = params.serverParameters.getString("network_name")

    /** The callback of a new load of the unit: the one that kept an ad after a loss, else a new one. */
    fun callbackFor(unitId: String, netName: String): BridgeAdLoadCallback =
        (released.remove(unitId) ?: BridgeAdLoadCallback(netName)).also { active[unitId] = it }

    /** MAX named the winner of the unit's load: the bridge's ad when it won, else null. */
    fun takeWinnerAd(unitId: String, winnerAd: MaxAd): MediationAd? = active.remove(unitId)?.takeWinnerAd(unitId, winnerAd)

    /** The owner lost with this ad and keeps it for the unit's next load. */
    fun releaseAd(unitId: String, owner: BridgeAdLoadCallback, ad: MediationAd) {
        // A later loss on the same unit replaces the callback kept before.
        released[unitId] = owner
    }

    fun configureAdView(request: AdRequest, params: MaxAdapterResponseParameters, format: MaxAdFormat, context: Context?) {
        request.setAdSize(
            when {
                // MREC and LEADER fix the size whatever the adaptive flag says.
                format === MaxAdFormat.MREC -> AdSize.MEDIUM_RECTANGLE
                format === MaxAdFormat.LEADER -> AdSize.LEADERBOARD
                // An adaptive banner needs a context to measure the screen; without one, or
                // without the flag, the standard banner size is used.
                context != null && params.customParameters.getBoolean("adaptive_banner") ->
                    AdSize.getAdaptiveBannerInScreen(context)
                else -> AdSize.BANNER
            }
        )
    }

    fun configureNative(request: AdRequest, params: MaxAdapterResponseParameters) {
        // Absent keys fall back to placement 1 and muted video.
        request.forNativeAd().setAdChoicesPlacement(params.customParameters.getInt("ad_choices_placement", 1))
        request.forNativeAd().setVideoMuted(params.customParameters.getBoolean("start_muted", true))
    }

    companion object {
        /**
         * One shared instance, so every MAX adapter instance sees the same callback maps.
         */
        @JvmStatic
        val shared = AdRequestHelper()
    }
}

/** Counts the MAX bridge's requests and the ads it has ready. */
class AdEventTracker {
    /**
     * Atomic counters can be raised from any thread; they only ever grow.
     */
    val requests = AtomicInteger()
    val ready = AtomicInteger()

    fun onRequest() {
        requests.incrementAndGet()
    }

    fun onReady() {
        ready.incrementAndGet()
    }

    companion object {
        @JvmStatic
        val tracker = AdEventTracker()
    }
}
