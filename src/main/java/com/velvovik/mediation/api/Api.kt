package com.velvovik.mediation.api

import android.app.Activity
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError

/** What a shown ad reports back to its owner. */
interface MediationAdListener : DebugUnit {
    /**
     * Lets a listener hand its own ContextService to the ad it listens to.
     */
    val contextService: ContextService
    /**
     * The result is nullable, so a show has to handle having no Activity to show in.
     */
    fun requireUIContext(ad: MediationAd): Activity?
    fun onAdClicked(ad: MediationAd)
    fun onAdImpression(ad: MediationAd)
    fun onAdFailedToShow(ad: MediationAd, error: AdError)
    fun onAdExpired(ad: MediationAd)
    fun onAdShowed(ad: MediationAd)
    fun onAdDismissed(ad: MediationAd)
    fun onUserEarnedReward(ad: MediationAd)
}

/** What a load reports back to the one that asked for it. */
interface MediationAdLoadCallback : DebugUnit {
    /**
     * loader is null when the adapter returned none, as MediationAdapterBase.loadAd does for a
     * format the network does not serve.
     */
    fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?)
    fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd)
    fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError)
}

interface MediationAdSignalCallback {
    fun onSignalAdSuccess(signals: String)
    fun onSignalAdFailure(error: AdError)
}

interface MediationInitAdCallback {
    fun onInitAdSuccess()
    fun onInitAdFailure(error: AdError)
}

interface MediationTrackingURLCallback {
    fun onTrackingURLSuccess(url: String)
    /**
     * Has an empty default, so an implementer needs to handle only success.
     */
    fun onTrackingURLFailure(url: String) {}
}

/** A unit of a mediation round, as an event handler sees it. */
interface MediationInternalEventUnit : DebugUnit {
    var error: AdError?
    var status: Int
    var costPerMille: Double
    val networkInfo: MediationInfo
    var sourceName: String
    val versionInfo: String
    val revenuePrecision: Int
    fun isAdCached(): Boolean
    fun toggleIgnoreMode()
}

/** Told of each unit's state change in a mediation round: type 1 bidding, 2 waterfall. */
fun interface MediationInternalEventHandler {
    fun onEvent(unit: MediationInternalEventUnit, type: Int)
}
