/*
 * Carries one auction outcome (reason, clearing price and winning network) for a bidding unit.
 * When run, or when sendNotice is called directly, it sends that outcome through the unit, but
 * only if the unit still holds a bid. Replies, and any error thrown while sending, end up in
 * response, which only logs them in debug mode.
 */
package com.velvovik.internal.bidding

import android.util.Log

import com.velvovik.internal.CASLog
import com.velvovik.internal.http.HttpResponse
import com.velvovik.mediation.bidding.AuctionNotice
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.core.MediationAd
import com.cleversolutions.ads.android.CAS

import org.json.JSONObject

class BidNotice(
    reason: Int,
    clearingPrice: Double,
    winnerNetwork: Int,
    @JvmField val biddingUnit: BiddingUnit?
) : AuctionNotice(reason, clearingPrice, winnerNetwork), Runnable {
    override val ad: MediationAd?
        get() = biddingUnit?.activeAd

    /**
     * The response body is used as JSON; only when toJson gives null is a substitute object built
     * from the HTTP message and status code.
     */
    override fun onReceiveHttpResponse(httpResponse: HttpResponse) {
        response(httpResponse.toJson() ?: JSONObject()
            .put("error", httpResponse.message.toString())
            .put("code", httpResponse.responseCode))
    }

    override fun response(json: JSONObject?) {
        val unit = biddingUnit
        if (unit != null && json != null && CAS.settings.debugMode) {
            CASLog.log(
                null,
                StringBuilder().append(unit.logTag).append(": ").append("Notice response: $json").append(' '),
                Log.VERBOSE,
                "CAS.AI"
            )
        }
    }

    override fun run() {
        val unit = biddingUnit
        if (unit != null) {
            sendNotice(unit)
        }
    }

    /**
     * Units without a bid are skipped. Anything thrown is turned into an error JSON for response
     * instead of escaping to the caller or to the thread running this notice.
     */
    fun sendNotice(unit: BiddingUnit) {
        try {
            if (unit.bid != null) {
                unit.sendNotice(this)
            }
        } catch (th: Throwable) {
            response(JSONObject().put("error", th.toString()))
        }
    }
}
