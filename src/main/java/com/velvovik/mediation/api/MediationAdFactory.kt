package com.velvovik.mediation.api

import com.velvovik.internal.content.AdParameters
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.main.MainAdKeys
import com.velvovik.internal.mediation.MediationAdapterRegistry
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationParameters
import com.velvovik.sdk.AdFormat

/** Builds the requests that network adapters and bids load through. */
object MediationAdFactory {
    /** Network responses are written to the log in full. */
    @get:JvmName("devLogsEnabled")
    @JvmStatic
    var isDevLogsEnabled = false

    @JvmStatic
    fun isDevLogsEnabled(): Boolean = isDevLogsEnabled

    /** A request of the current ID for one format, served by the main adapter. */
    @JvmStatic
    fun buildRequest(format: AdFormat): AdRequest =
        MainAdKeys.createRequest(format, MainAdKeys.currentCasId).apply {
            unitInfo = MainAdKeys.mainUnitInfo
            // The main adapter is looked up by the request's own casId, so this has to run after
            // the request is created.
            adapter = MainAdKeys.findMainAdapter(casId)
        }

    /** The request that loads a won bid's content, reporting to the callback. */
    @JvmStatic
    fun buildRequest(bid: MediationAdBid, callback: MediationAdLoadCallback, request: MediationAdUnitRequest): AdRequest =
        (request as AdRequest).toNativeAdRequest().apply {
            // The request has to be an AdRequest, or the cast above throws; the native copy loads
            // the bid's response, not a fresh auction.
            bidResponse = bid.bidResponse
            setLoadCallback(callback)
        }

    /**
     * The extras get no first argument, the label and mediation as given, and the source the
     * registry holds for sourceId.
     */
    @JvmStatic
    fun buildExtras(sourceId: Int, label: String, mediation: String): MediationParameters =
        AdParameters(null, label, mediation, MediationAdapterRegistry.getSource(sourceId))
}
