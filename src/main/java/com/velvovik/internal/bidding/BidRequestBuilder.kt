package com.velvovik.internal.bidding

import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.AdFormat

/**
 * The request a bid unit loads its bid with: it takes the unit's id, adapter and settings from
 * the unit's request (the first one it is given; a main request later gives only its options).
 * It is a request of each fullscreen format, as the adapter's loadAd takes it.
 */
class BidRequestBuilder(format: AdFormat, casId: String) : NativeAdRequest(format, casId),
    MediationInterstitialAdRequest, MediationRewardedAdRequest, MediationAppOpenAdRequest {
    var auctionId = ""
    private var unitRequest: AdRequest? = null

    override fun setUnitRequest(request: MediationAdUnitRequest) {
        if (unitRequest == null) {
            // A request that is not an AdRequest leaves unitInfo and parameters null.
            unitRequest = request as? AdRequest
            unitInfo = unitRequest?.unitInfo
            parameters = unitRequest?.parameters
        }
        // The super call runs for every request, so each still passes its options on.
        super.setUnitRequest(request)
    }
}
