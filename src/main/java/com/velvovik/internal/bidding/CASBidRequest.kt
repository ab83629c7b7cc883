/*
 * Runs one bid exchange against an HTTP endpoint. requestBid resets state and either reuses cached
 * signals or asks the adapter for signals. onSignalAdSuccess then posts fetchBid to the IO
 * handler, and handleResponse turns the reply into a stored bid with markup, floor and expiry, or
 * into a failure. After the auction, loadAdContent sends win and billing notices and hands the
 * markup on, while noticeLoss sends the loss notice. Both end in destroyAd, which clears the bid,
 * auction id, signals and the request's markup and floor.
 */
package com.velvovik.internal.bidding

import com.velvovik.internal.CASUtils
import com.velvovik.internal.bidding.source.SourceBidRequest
import com.velvovik.internal.content.AdRenderError
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.http.HttpCallback
import com.velvovik.internal.http.HttpRequests
import com.velvovik.internal.main.MainAdKeys
import com.velvovik.internal.mediation.MediationAdapterSource
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.services.Services
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http2.ConnectionShutdownException
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

abstract class CASBidRequest(
    data: MediationUnitInfo,
    request: AdRequest,
    @JvmField val endpoint: String
) : BidAdBase(data, request), MediationAdSignalCallback {

    @JvmField
    var currentBid: BidResponse? = null
    @JvmField
    var auctionId = ""
    @JvmField
    var signalData = ""

    override var creativeId: String?
        get() = currentBid?.creativeID
        set(value) {}

    final override var revenuePrecision: Int
        get() = 1
        set(value) {}

    /**
     * A zero expiresAt means the bid never expires here. Once the deadline passes, the listener
     * hears onAdExpired and a loss notice with reason 2 goes out. While a bid is held, that notice
     * destroys it, so later calls stop at the first check.
     */
    final override fun isAdCached(): Boolean {
        if (bidResponse != null && !isDestroyed()) {
            if (expiresAt == 0L || expiresAt > System.currentTimeMillis()) return true

            try {
                listener?.onAdExpired(this)
            } catch (e: Throwable) {
                logError("Expire", e)
            }
            noticeLoss(2, 0.0, 33)
        }
        return false
    }

    /**
     * Unlike isAdCached, a zero expiresAt counts as expired, as do missing markup and a passed
     * deadline. It has no side effects.
     */
    final override fun isExpired(): Boolean {
        return bidResponse == null
                || expiresAt == 0L || expiresAt < System.currentTimeMillis()
    }

    @Throws(JSONException::class)
    abstract fun createRequestBody(): String

    /**
     * Only an error with code 0 can be replaced by empty signals, and only when empty_signals is
     * 1. Its default is 1 for ad type ids 15 and 25 and 0 otherwise, and every other failure goes
     * straight to the request.
     */
    final override fun onSignalAdFailure(error: AdError) {
        if (error.code == 0) {
            val config = networkInfo.source.config
            if (config.getIntParameter("empty_signals", when (config.adTypeId) {
                    15, 25 -> 1
                    else -> 0
                }) == 1) {
                if (CAS.settings.debugMode) logVerbose("Apply empty signal data")
                onSignalAdSuccess("")
                return
            }
        }
        onAdLoadFailure(request, error)
    }

    /**
     * The load callback and start time are set before the fetch is posted, and the network call
     * then runs on the IO handler rather than the calling thread.
     */
    override fun onSignalAdSuccess(signalData: String) {
        this.signalData = signalData
        request.setLoadCallback(this)
        request.loadStartedAt = System.currentTimeMillis()
        CASHandler.postIO { fetchBid() }
    }

    override fun loadAdContent(request: MediationAdContentRequest, clearingPrice: Double, reason: Int) {
        // Keeps the highest clearing price reported so far together with its reason, which the
        // debug log below reads as the winner's source id.
        if (this.clearingPrice < clearingPrice) {
            this.clearingPrice = clearingPrice
            lossReason = reason
        }
        status = 10
        // When no usable price is known, 80% of the floor is used, so a floor of 2.50 gives a
        // clearing price of 2.00.
        if (this.clearingPrice < 0.0001) this.clearingPrice = this.request.floor * 0.8

        if (CAS.settings.debugMode) {
            val floor = "\$" + Services.numberFormat.format(this.request.floor)
            val price = "\$" + Services.numberFormat.format(this.clearingPrice)
            val adapterName = MediationAdapterSource
                .forId(lossReason)
                .componentName
            logDebug("Won notice $floor, clearing price $price from $adapterName")
        }
        currentBid?.let { bid ->
            bid.createWinNoticeUrl(this.clearingPrice)?.let {
                // The win notice is fired at once, while the billing callback is only stored on
                // the content request under cas_bid_bill.
                HttpCallback(newRequestBuilder(it), this, 0).run()
            }
            bid.createBillingUrl(this.clearingPrice)?.let {
                if (CAS.settings.debugMode) logVerbose("Create billing url: $it")

                request.setParameter("cas_bid_bill", HttpCallback(newRequestBuilder(it), this, 2000))
            }
            request.setParameter("cas_bid_crid", creativeId)
            // Macros are applied to the markup with the clearing price the notices carry.
            bidResponse?.also { (request as AdRequest).bidResponse = bid.applyMacros(it, this.request.floor, this.clearingPrice, "") }
        }
        request.setParameter("cas_bid_auction_id", auctionId)

        if (isBidTrackingEnabled) {
            MainAdKeys.createTask(19, this.request.owner)?.let {
                it.attach(this.request)
                CASHandler.work(it)
            }
        }
        (request as AdRequest).apply {
            networkInfo = this@CASBidRequest.networkInfo
            cancelJob()
            CASHandler.post(50000, this)
        }
        // Content loading starts before destroyAd, which then clears this unit's bid state along
        // with the markup and floor on its own request.
        request.loadAdContent()
        destroyAd()
    }

    override fun noticeLoss(reason: Int, price: Double, winnerSourceId: Int) {
        // Acts only while a bid is held and the unit is not destroyed. The destroyAd at the end
        // clears currentBid, so repeated loss notices are ignored.
        currentBid?.let { bid ->
            if (!isDestroyed()) {
                if (CAS.settings.debugMode) {
                    val wonAdapter = MediationAdapterSource
                        .forId(winnerSourceId)
                        .componentName
                    val priceStr = "\$" + Services.numberFormat.format(price)
                    logDebug("Loss notice reason $reason, won $wonAdapter:$priceStr")
                }
                bid.createLossNoticeUrl(reason, price)?.let {
                    HttpCallback(newRequestBuilder(it), this, 0).run()
                }

                if (isBidTrackingEnabled) {
                    MainAdKeys.createTask(20, request.owner)?.let {
                        it.attach(request)
                        CASHandler.work(it)
                    }
                }
                destroyAd()
            } else if (CAS.settings.debugMode) logDebug("Operation Notice Loss not applied")
        }
    }

    /**
     * With tracking on, a stage records load latency before the base handling runs. The ad
     * reference is dropped afterwards, so this unit holds no ad.
     */
    final override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        if (isBidTrackingEnabled) {
            val stage = MainAdKeys.createTask(18, this.request.owner)
            if (stage != null) {
                stage.attach(this.request)
                val latency = this.request.loadLatency()
                stage.metrics.name("latency")
                stage.metrics.value(latency)
                CASHandler.work(stage)
            }
        }
        super.onAdLoadSuccess(request, ad)
        this.ad = null
    }

    /**
     * True only when the adapter config has a positive bid_track, and false when the adapter or
     * its config is missing.
     */
    val isBidTrackingEnabled: Boolean
        get() = request.adapter?.config?.getIntParameter("bid_track", 0)
            ?.let { it > 0 } ?: false

    final override fun destroyAd() {
        expiresAt = 0L
        auctionId = ""
        signalData = ""
        currentBid = null
        request.apply {
            bidResponse = null
            floor = 0.0
        }
        super.destroyAd()
    }

    /**
     * bid_floor is read in hundredths, so 150 gives 1.50. Without it, a request floor above 0.01
     * is truncated to cents (1.237 gives 1.23); otherwise the value is 0.0 in test ad mode and
     * 0.01 elsewhere.
     */
    val priceFloor: Double
        get() = request.adapter?.config?.getIntParameter("bid_floor", -1)
            ?.let { if (it >= 0) it / 100.0 else null } ?: run {
            if (request.floor > 0.01) kotlin.math.floor(request.floor * 100) / 100.0
            else if (Services.isTestAdMode()) 0.0
            else 0.01
        }

    /**
     * The previous bid and error are reset first, so an empty endpoint fails with code 10 and no
     * stale bid is left behind.
     */
    final override fun requestBid(mainRequest: AdRequest, auctionId: String, floor: Double) {
        error = null
        currentBid = null
        status = 10
        if (endpoint.isEmpty()) {
            onAdLoadFailure(request, AdError(10, "Endpoint not set"))
            return
        }
        request.floor = floor
        this.auctionId = auctionId
        request.onAdUnitReady(mainRequest)
        if (isBidTrackingEnabled) {
            val stage = MainAdKeys.createTask(17, request.owner)
            if (stage != null) {
                stage.attach(request)
                stage.run()
            }
        }
        // Cached signals are reused only when cache_signals is 1. Otherwise they are cleared and
        // the adapter is initialized with this unit as signal callback, which leads to
        // onSignalAdSuccess or onSignalAdFailure.
        if (signalData.isNotEmpty()
            && networkInfo.source.config.getIntParameter("cache_signals", 0) == 1) {
            if (CAS.settings.debugMode) logVerbose("Apply signal data from cache")
            onSignalAdSuccess(signalData)
        } else {
            signalData = ""
            request.setSignalCallback(this)
            request.initAdapter()
        }
    }

    /**
     * If field `adm` in response is Empty or missing returns null.
     * Override this method to modify if need create new ad markup from response
     */
    open fun getAdMarkup(bid: BidResponse, body: String): String? {
        // The response body is ignored by default, and subclasses may build markup from it.
        return getAdMarkup(bid)
    }

    /**
     * An empty adm is treated the same as a missing one.
     */
    open fun getAdMarkup(bid: BidResponse): String? {
        val adm = bid.adm
        return if (adm.isNullOrEmpty()) null else adm
    }

    /**
     * False for SourceBidRequest subclasses, and fetchBid passes it to createPostBody.
     */
    open val supportsPrefetch: Boolean
        get() = this !is SourceBidRequest

    /**
     * Requests built here carry the fixed User-Agent. Device user agent and country code headers
     * are added only when they are known.
     */
    open fun newRequestBuilder(url: String): Request.Builder {
        return Request.Builder().url(url).header("User-Agent", "MediationSdk/4.5 (+https://sdk.example/mediation)")
            .also { builder ->
                val deviceUserAgent = Services.deviceInfo.userAgent
                if (deviceUserAgent != null)
                    builder.addHeader("X-Device-User-Agent", deviceUserAgent)
                Services.geo.countryCode?.let {
                    builder.addHeader("X-Country-Code", it)
                }
            }
    }

    /**
     * A 204 and a 200 with an empty body both mean no fill. Any parse or other exception is routed
     * to handleError.
     */
    open fun handleResponse(response: Response) {
        try {
            val json = HttpRequests.readBody(response)
            when (response.code) {
                204 -> request.onFailure(AdError.NO_FILL)
                200 -> {
                    if (json.isNullOrEmpty()) {
                        if (CAS.settings.debugMode) logVerbose("Bid Response with empty json body")
                        request.onFailure(AdError.NO_FILL)
                        return
                    }
                    if (MediationAdFactory.isDevLogsEnabled()) {
                        for (chunk in json.chunked(3500)) {
                            if (CAS.settings.debugMode) logVerbose("(D) Response: $chunk")
                        }
                    }

                    @Suppress("BlockingMethodInNonBlockingContext")
                    val data = JSONTokener(json).nextValue() as JSONObject

                    val bid = CASUtils.parseBid(data, auctionId)
                    if (bid == null) {
                        request.onFailure(AdError(0, CASUtils.getErrorMessage(data)))
                        return
                    }
                    currentBid = bid
                    var bidPrice = bid.price

                    // The bid price becomes the request floor. A price under 0.001 fails with
                    // reason 9, except in test ad mode, where the floor becomes 1.0 and the bid
                    // goes on.
                    request.floor = bidPrice
                    if ((bidPrice < 0.001)) {
                        if (Services.isTestAdMode()) request.floor = 1.0 else {
                            failBid(9)
                            return
                        }
                    }

                    // The markup is stored on the request before it is checked. Missing markup
                    // fails with reason 7, and a currency other than empty or USD fails with
                    // reason 10.
                    val adm = getAdMarkup(bid, json)
                    request.bidResponse = adm

                    if (adm.isNullOrEmpty()) failBid(7)
                    else if (bid.currency.isNotEmpty() && bid.currency != "USD") failBid(10)
                    else {
                        expiresAt = System.currentTimeMillis() + 300000 // +5 min
                        request.onAdLoaded(null, this)
                    }
                }
                else -> {
                    // Statuses 400..499 report code 10 and all others report code 0; for example,
                    // a 503 gives code 0 with the status and body in the message.
                    val errorCode = if (response.code in 400..499) 10
                    else 0
                    request.onFailure(AdError(errorCode, "Invalid Bid request ${response.code} $json"))
                }
            }
        } catch (e: Throwable) {
            handleError(e)
        }
    }

    fun handleError(error: Throwable) {
        if (Services.isDevMode() && error is IOException && CAS.settings.debugMode)
            logDebug("(D) Network error", error)

        // Connection and timeout failures map to NO_CONNECTION. SSL and routing errors give code 0
        // with the exception class name, other IO errors give code 0 with their text, and any
        // non-IO failure becomes a render error.
        val adError = when(error) {
            is UnknownHostException,
            is ConnectException,
            is ConnectionShutdownException,
            is InterruptedIOException,
            is TimeoutException -> AdError.NO_CONNECTION
            is SSLException,
            is NoRouteToHostException -> AdError(
                0,
                error.javaClass.simpleName
            )
            is IOException -> AdError(0, error.toString())
            else -> AdRenderError("Fetch bid failed", error)
        }

        request.onFailure(adError)
    }

    companion object {
        /**
         * Runs on the IO handler. Failures while building the body, sending the request or
         * handling the reply all go to handleError.
         */
        private fun CASBidRequest.fetchBid() {
            try {
                if (CAS.settings.debugMode) logDebug("Fetch bid")
                val body = createRequestBody()
                val httpRequest = newRequestBuilder(endpoint)
                HttpRequests.createPostBody(httpRequest, body, supportsPrefetch)
                handleResponse(HttpRequests.execute(httpRequest, this))
            } catch (e: Throwable) {
                handleError(e)
            }
        }
    }
}
