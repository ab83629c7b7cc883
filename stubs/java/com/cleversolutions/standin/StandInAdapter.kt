// Stand-in for the adapters of the ad networks at the bottom of the mediation waterfall: a plain
// network that loads an ad at once and reports it. A banner is a solid block with the word "Ad";
// a fullscreen ad reports that it was shown and dismissed, and a rewarded one its reward; a native
// ad has a headline, a body and a call to action, with no pictures. A format put in noFill (only
// by a test's own call) has no ad: its loads report no fill; a fullscreen ad of a format put in
// noDismiss never reports its dismissal, like an ad screen torn down without a word, and a
// rewarded ad of one in noReward is closed before its reward.
// StandInBidderAdapter is a network that bids through the ad service's bidder (see AdService);
// StandInSdkBidderAdapter one that bids in its own SDK and sends its bid's notices itself.
package com.cleversolutions.standin

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.velvovik.internal.bidding.BidNotice
import com.velvovik.internal.http.HttpResponse
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.UUID
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationParameters
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import java.util.concurrent.CopyOnWriteArraySet

open class StandInAdapter : MediationAdapterBase() {
    private val main = Handler(Looper.getMainLooper())

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader = Loader()
    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader = Loader()
    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader = Loader()
    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader = Loader()
    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader = Loader()

    private inner class Loader : MediationAdLoaderWork {
        override fun loadAd(request: MediationAdUnitRequest) {
            if (request.format in noFill) {
                main.post { request.onFailure(AdError.NO_FILL) }
                return
            }
            val ad = when {
                request.format.isAdView -> BannerAd(config.network)
                request.format == AdFormat.NATIVE -> NativeAd(config.network)
                else -> ScreenAd(config.network, request.format)
            }
            ad.unitId = request.unitId
            main.post { if (ad is NativeAd) request.forNativeAd().onSuccess(ad) else request.onAdLoaded(null, ad) }
        }
    }

    open class Ad(override var sourceId: Int) : MediationAd {
        override val sourceName: String get() = "StandIn$sourceId"
        override var unitId: String = ""
        override var creativeId: String? = null
        override var costPerMille: Double = 0.0
        override var revenuePrecision: Int = 2
        override var extras: MediationParameters? = null
        override var listener: MediationAdListener? = null
        @Volatile
        var destroyed = false
        override fun isExpired(): Boolean = destroyed
        override fun destroy() {
            destroyed = true
        }
    }

    private inner class BannerAd(sourceId: Int) : Ad(sourceId), MediationBannerAd {
        override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View {
            val view = TextView(request.let { (it as MediationAdUnitRequest).context }).apply {
                text = "Ad"
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.rgb(0x33, 0x66, 0x99))
            }
            main.post { if (!destroyed) listener.onAdImpression(this) }
            return view
        }
    }

    private inner class ScreenAd(sourceId: Int, private val format: AdFormat) : Ad(sourceId), MediationScreenAd {
        override fun showScreen(listener: MediationAdListener) {
            main.post {
                if (listener.requireUIContext(this) == null) return@post
                listener.onAdShowed(this)
                listener.onAdImpression(this)
                if (format == AdFormat.REWARDED && format !in noReward) listener.onUserEarnedReward(this)
                if (format !in noDismiss) main.post { listener.onAdDismissed(this) }
            }
        }
    }

    private class NativeAd(sourceId: Int) : Ad(sourceId), MediationNativeAdContent {
        override val mediaImage: Drawable? get() = null
        override val mediaImageUri: Uri? get() = null
        override val mediaContentAspectRatio: Float get() = 0f
        override val icon: Drawable? get() = null
        override val iconUri: Uri? get() = null
        override val starRating: Double? get() = null
        override val store: String? get() = null
        override val price: String? get() = null
        override val headline: String get() = "Ad of $sourceName"
        override val body: String get() = "A stand-in native ad"
        override val callToAction: String get() = "Open"
        override val adLabel: String get() = "Ad"
        override val advertiser: String get() = sourceName
        override val reviewCount: String? get() = null
        override val hasVideoContent: Boolean get() = false
        override val hasImageContent: Boolean get() = false
    }

    companion object {
        /** The formats that have no ad to fill now. */
        @JvmField
        val noFill: MutableSet<AdFormat> = CopyOnWriteArraySet()

        /** The fullscreen formats whose ads never report their dismissal. */
        @JvmField
        val noDismiss: MutableSet<AdFormat> = CopyOnWriteArraySet()

        /** The rewarded formats whose ads are closed before their reward. */
        @JvmField
        val noReward: MutableSet<AdFormat> = CopyOnWriteArraySet()
    }
}

/**
 * A network that bids for every format through the server bidder its unit names (bid_endpoint);
 * it gives the bid request its signals, and the won bid's ad loads like the other networks' ads.
 */
class StandInBidderAdapter : StandInAdapter() {
    override fun supportBidding(): Int = AdFormat.values().fold(1024) { bits, format -> bits or format.bit }

    override fun collectSignals(request: MediationAdSignalRequest) {
        request.onSuccess("{\"network\":${config.network}}")
    }
}

/**
 * A network that bids for the fullscreen formats in its own SDK: a load without a bid response asks
 * its server (the unit's bid_endpoint, the ad service's bidder stands in) for a bid; the bid sends
 * its win and loss notices itself (as BidNotice hands them to it); a load with the won bid's
 * response loads the ad like the other stand-in networks.
 */
class StandInSdkBidderAdapter : MediationAdapter() {
    private val network = StandInAdapter()
    private val client = OkHttpClient()

    override fun supportBidding(): Int =
        1024 or AdFormat.INTERSTITIAL.bit or AdFormat.REWARDED.bit or AdFormat.APP_OPEN.bit

    override fun initBidding(flags: Int, info: MediationUnitInfo, size: AdSize?): MediationAd = StandInAdapter.Ad(config.network)

    override fun loadAd(request: MediationInterstitialAdRequest) = load(request) { network.loadAd(request) }
    override fun loadAd(request: MediationRewardedAdRequest) = load(request) { network.loadAd(request) }
    override fun loadAd(request: MediationAppOpenAdRequest) = load(request) { network.loadAd(request) }

    private fun load(request: Any, content: () -> MediationAdLoader): MediationAdLoader {
        network.config.network = config.network
        if ((request as MediationAdUnitRequest).bidResponse != null) return content()
        return object : MediationAdLoaderWork {
            override fun loadAd(request: MediationAdUnitRequest) = bid(request)
        }
    }

    private fun bid(request: MediationAdUnitRequest) {
        val auctionId = UUID.randomUUID().toString()
        val body = JSONObject().put("id", auctionId).put("unit", "${AdNetwork.getDisplayName(config.network)}_${request.unitLabel}")
            .put("floor", request.floor).toString()
        val post = Request.Builder().url(request.getParameter("bid_endpoint").toString())
            .post(body.toRequestBody("application/json".toMediaType())).build()
        val answer = client.newCall(post).execute().use { if (it.code == 200) it.body?.string() else null }
        val bid = answer?.let { JSONObject(it).optJSONArray("seatbid")?.optJSONObject(0)?.optJSONArray("bid")?.optJSONObject(0) }
        if (bid == null) {
            (request as MediationAdContentRequest).onFailure(AdError.NO_FILL)
            return
        }
        val url = { key: String -> bid.optString(key).replace("\${AUCTION_ID}", auctionId) }
        request.onAdLoaded(null, Bid(bid.optDouble("price"), bid.optString("adm"), url("nurl"), url("lurl")))
    }

    private inner class Bid(price: Double, private val adm: String, private val winUrl: String, private val lossUrl: String) :
        StandInAdapter.Ad(config.network), MediationAdBid, BiddingUnit {
        init {
            costPerMille = price
        }

        override val bidResponse: String get() = adm
        override val activeAd: MediationAd get() = this
        override val logTag: String get() = sourceName
        override val bid: Any? get() = adm.takeUnless { destroyed }

        override fun noticeLoss(reason: Int, clearingPrice: Double, winnerSourceId: Int) =
            BidNotice(reason, clearingPrice, winnerSourceId, this).run()

        override fun loadAdContent(request: MediationAdContentRequest, clearingPrice: Double, lossReason: Int) {
            BidNotice(0, clearingPrice, sourceId, this).run()
            request.loadAdContent()
        }

        /** A win (reason 0) or loss notice to the bid's URL; the answer goes back to the notice. */
        override fun sendNotice(notice: Runnable) {
            notice as BidNotice
            val url = (if (notice.reason == 0) winUrl else lossUrl)
                .replace("\${AUCTION_PRICE}", notice.clearingPrice.toString())
                .replace("\${AUCTION_LOSS}", notice.reason.toString())
            client.newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    notice.response(JSONObject().put("error", e.toString()))
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use { notice.onReceiveHttpResponse(HttpResponse(it.code, it.message, it.body?.string())) }
                }
            })
        }
    }
}
