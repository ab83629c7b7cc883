package com.velvovik.internal.bidding

import com.velvovik.internal.content.AdRequest2
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat

/**
 * The request a bid unit loads its bid with: it takes the unit's id, adapter and settings from
 * the unit's request.
 */
class BidRequestBuilder(format: AdFormat, casId: String) : NativeAdRequest(format, casId) {
    var auctionId = ""
    private var unitRequest: AdRequest2? = null

    override fun setUnitRequest(request: MediationAdUnitRequest) {
        unitRequest = request as? AdRequest2
        unitInfo = unitRequest?.unitInfo
        parameters = unitRequest?.parameters
        super.setUnitRequest(request)
    }
}
