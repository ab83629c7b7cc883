package com.velvovik.mediation.bidding

import com.velvovik.internal.http.HttpResponse
import com.velvovik.mediation.core.MediationAd
import org.json.JSONObject

/**
 * One bid of a server auction (an OpenRTB seat bid): its price, markup and notice URLs. The macros
 * ${AUCTION_PRICE}, ${AUCTION_LOSS} and ${AUCTION_MIN_TO_WIN} are filled in each URL and the markup.
 */
class BidResponse(
    @JvmField val auctionId: String,
    @JvmField val creativeID: String?,
    @JvmField val adm: String?,
    @JvmField val price: Double,
    @JvmField val currency: String,
    private val winUrl: String?,
    private val billingUrl: String?,
    private val lossUrl: String?
) {
    /**
     * Win and billing notices put 0.0 for the minimum to win and an empty loss reason; null when
     * the bid has no such URL.
     */
    fun createWinNoticeUrl(clearingPrice: Double): String? = winUrl?.let { applyMacros(it, 0.0, clearingPrice, "") }

    fun createBillingUrl(clearingPrice: Double): String? = billingUrl?.let { applyMacros(it, 0.0, clearingPrice, "") }

    /**
     * A loss notice writes the winning price as both price and minimum to win: reason 102 and
     * price 1.5 give "102" and "1.5".
     */
    fun createLossNoticeUrl(reason: Int, price: Double): String? =
        lossUrl?.let { applyMacros(it, price, price, reason.toString()) }

    /**
     * Plain text replacement; prices go through Double.toString, so 2 becomes "2.0", not "2" or
     * "2.00".
     */
    fun applyMacros(markup: String, floor: Double, clearingPrice: Double, lossReason: String): String = markup
        .replace("\${AUCTION_ID}", auctionId)
        .replace("\${AUCTION_PRICE}", clearingPrice.toString())
        .replace("\${AUCTION_MIN_TO_WIN}", floor.toString())
        .replace("\${AUCTION_LOSS}", lossReason)
        .replace("\${AUCTION_CURRENCY}", currency)

    companion object {
        /** The first bid of the first seat, or null when the response has none. */
        @JvmStatic
        fun parse(json: JSONObject, auctionId: String): BidResponse? {
            // Any missing level gives null rather than throwing; only the first bid of the first
            // seat is read.
            val bid = json.optJSONArray("seatbid")?.optJSONObject(0)?.optJSONArray("bid")?.optJSONObject(0) ?: return null
            // optString gives "" for a missing key, so absent crid, adm and URLs become null; a
            // missing price gives 0.0, a missing id the given auctionId, a missing cur "USD".
            return BidResponse(
                json.optString("id", auctionId), bid.optString("crid").ifEmpty { null }, bid.optString("adm").ifEmpty { null },
                bid.optDouble("price", 0.0), json.optString("cur", "USD"),
                bid.optString("nurl").ifEmpty { null }, bid.optString("burl").ifEmpty { null }, bid.optString("lurl").ifEmpty { null }
            )
        }
    }
}

/** A unit that holds a bid and sends its notices. */
interface BiddingUnit {
    val activeAd: MediationAd?
    val logTag: String
    val bid: Any?
    fun sendNotice(notice: Runnable)
}

/** A win or loss notice of a bid: the reason, the clearing price and the network that won. */
abstract class AuctionNotice(@JvmField val reason: Int, @JvmField val clearingPrice: Double, @JvmField val winnerNetwork: Int) {
    abstract val ad: MediationAd?

    abstract fun onReceiveHttpResponse(response: HttpResponse)

    abstract fun response(json: JSONObject?)
}
