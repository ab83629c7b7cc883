package com.velvovik.internal.bidding.source

import com.velvovik.internal.bidding.CASBidRequest
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.mediation.MediationUnitInfo
import org.json.JSONObject

/** A bid of a network through the server endpoint of its unit: the body names the unit and its signals. */
class SourceBidRequest(data: MediationUnitInfo, request: AdRequest, endpoint: String) :
    CASBidRequest(data, request, endpoint) {
    /**
     * The body is one JSON object carrying this request's auction id, unit identifier, format
     * label, floor and signal data.
     */
    override fun createRequestBody(): String = JSONObject()
        .put("id", auctionId)
        .put("unit", networkInfo.identifier)
        .put("format", request.format.label)
        .put("floor", request.floor)
        .put("signals", signalData)
        .toString()
}
