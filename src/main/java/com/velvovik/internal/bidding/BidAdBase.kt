/*
 * Base for bid-driven ad units. Bid markup, unit id and floor are kept on the wrapped AdRequest,
 * so the getters and setters here read and write that request. An ad is offered only while
 * isAdCached reports true. A rejected bid goes through failBid, which sends a loss notice before
 * it reports the load failure.
 */
package com.velvovik.internal.bidding

import com.velvovik.internal.AdViewHolder
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.mediation.MediationAdUnit
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationParameters
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference

abstract class BidAdBase(data: MediationUnitInfo, request: AdRequest)
    : MediationAdUnit(data, request), MediationAdBid {

    final override val bidResponse: String?
        get() = request.bidResponse

    /**
     * Defaults to the inverse of isAdCached, and subclasses may apply their own expiry rule.
     */
    override fun isExpired(): Boolean = !isAdCached()

    abstract fun requestBid(mainRequest: AdRequest, auctionId: String, floor: Double)

    final override var unitId: String
        get() = request.unitId
        set(value) {
            request.unitId = value
        }

    final override fun presentAd(): MediationAd? {
        return if (isAdCached()) this else null
    }

    final override fun getFloorPenaltySec(): Int {
        // Reads bid_penalty_sec from the source network config, falling back to 0.
        return networkInfo.source.config.getIntParameter("bid_penalty_sec", 0)
    }

    @JvmField
    var clearingPrice = 0.0
    @JvmField
    var lossReason = 33

    @JvmField
    var expiresAt = 0L

    @JvmField
    val listenerHolder = AdViewHolder<MediationAdListener>(null)

    final override var listener: MediationAdListener?
        get() = listenerHolder.ref?.get()
        set(value) {
            // The listener is held through a WeakReference, so the getter returns null once the
            // listener has been garbage collected.
            listenerHolder.ref = if (value == null) null else WeakReference(value)
        }

    override var creativeId: String?
        get() = ad?.creativeId
        set(value) {
            ad?.creativeId = value
        }

    final override var extras: MediationParameters? = null

    /**
     * Known reason codes get a fixed message and any other code gets a generic one. The loss
     * notice carries a zero price and is sent before the failure reaches the request.
     */
    fun failBid(reason: Int) {
        val error = when (reason) {
            3 -> "Invalid Bid response"
            7 -> "Missing ad markup"
            9 -> "Missing bid price"
            10 -> "Missing minimum data, or invalid currency"
            else -> "Invalid bid with reason $reason"
        }
        if (CAS.settings.debugMode) logDebug("Failed: $error")
        status = 2
        noticeLoss(reason, 0.0, 33)
        onAdLoadFailure(request, AdError(0, error))
    }
}
