package com.velvovik.internal.bidding

import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.main.PredefinedPrices
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.bidding.source.SourceBidRequest
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.cleversolutions.ads.AdError

object BiddingFactory {
    /**
     * The bid unit of an adapter that bids through the server: a unit whose settings name a bid
     * endpoint. Without one the unit stays in the waterfall.
     */
    @JvmStatic
    fun createBid(request: AdRequest, prices: PredefinedPrices, info: MediationUnitInfo, adapter: MediationAdapterBase): BidAdBase? {
        val endpoint = info.getStrParameter("bid_endpoint")
        if (endpoint.isNullOrEmpty()) return null
        // The endpoint comes from the unit's settings, as given there.
        return SourceBidRequest(info, request, endpoint)
    }
}

/**
 * The bid unit of an adapter that bids in its SDK (initBidding gave the template): a
 * BiddingAdUnit, whose request loads a bid through the adapter and whose won bid loads its content.
 */
class BiddingUnitWrapper(template: MediationAd, request: AdRequest) : BiddingAdUnit(request.unitInfo!!, request) {
    /**
     * request.unitInfo must be set; the constructor throws a NullPointerException before this
     * block otherwise.
     */
    init {
        // The template's source id is stored in the request under "bid_source".
        request.setParameter("bid_source", template.sourceId)
    }
}
