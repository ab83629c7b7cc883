/*
 * Wraps one mediation unit that takes part in bidding and holds at most one loaded ad with its bid
 * price. requestBid fills the BidRequestBuilder with an auction id and a floor, then starts
 * loading. onAdLoadSuccess records the price, substituting a configured price when the network
 * reports none, and stamps a five-minute expiry. A cached ad is dropped by isAdCached once it
 * expires. A win leads to loadAdContent, which passes the ad to the content request; a loss leads
 * to noticeLoss, which reports it and destroys the ad. destroyAd resets price, bid response and
 * expiry so the builder is ready for the next bid.
 */
package com.velvovik.internal.bidding

import android.util.Log

import com.velvovik.internal.CASLog
import com.velvovik.internal.content.AdRenderError
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.main.MainAdRegistry
import com.velvovik.internal.mediation.MediationAdapterRegistry
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationSingleAd
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS

open class BiddingAdUnit(
    data: MediationUnitInfo,
    request: AdRequest
) : BidAdBase(data, BidRequestBuilder(request.format, request.casId)) {

    /**
     * Reads and writes go to the current ad; with no ad the getter returns 0 and a set value is
     * dropped.
     */
    final override var revenuePrecision: Int
        get() = ad?.revenuePrecision ?: 0
        set(value) {
            ad?.revenuePrecision = value
        }

    /** The request this unit loads its bids with. */
    val bidRequest: BidRequestBuilder get() = request as BidRequestBuilder

    /**
     * The constructor parameter shadows the request property here, so it is the AdRequest whose
     * unit id, priority, adapter and unit request are copied into the builder.
     */
    init {
        request.also {
            bidRequest.unitId = it.unitId
            bidRequest.priority = it.priority
            bidRequest.setAdapter(it.adapter)
            bidRequest.setUnitRequest(it)
        }
    }

    /**
     * Besides answering, this expires the ad. When expiresAt is nonzero and already past, it
     * informs the listener, sends a loss notice for bid ads (errors are only logged), destroys the
     * ad and returns false. An expiresAt of 0 means the ad never expires.
     */
    final override fun isAdCached(): Boolean {
        if (!super.isAdCached()) return false
        val expire = expiresAt
        if (expire == 0L || expire > System.currentTimeMillis()) {
            return true
        }
        val ad = ad
        if (ad != null) {
            ad.listener?.onAdExpired(ad)
            if (ad is MediationAdBid) {
                try {
                    ad.noticeLoss(102, 0.0, 33)
                } catch (th: Throwable) {
                    CASLog.log(
                        th,
                        StringBuilder().append(logTag).append(": Notice loss on expire "),
                        Log.ERROR,
                        "CAS.AI"
                    )
                }
            }
            destroyAd()
        }
        return false
    }

    final override fun loadAdContent(
        request: MediationAdContentRequest,
        clearingPrice: Double,
        lossReason: Int
    ) {
        val ad = ad
        if (isInProgress() || ad == null) {
            return request.onFailure(AdError(0, "Operation Load ad Content not applied"))
        }
        status = 10
        // Keeps the higher of the stored and the offered clearing price, together with its loss
        // reason. Below 0.0001 it falls back to 80% of this unit's own bid, so a bid of 2.50
        // clears at 2.00.
        if (this.clearingPrice < clearingPrice) {
            this.clearingPrice = clearingPrice
            this.lossReason = lossReason
        }
        if (this.clearingPrice < 0.0001) {
            this.clearingPrice = this.request.price * 0.8
        }
        if (CAS.settings.debugMode) {
            Log.println(
                Log.DEBUG,
                "CAS.AI",
                "$logTag > ${AdNetwork.getDisplayName(ad.sourceId)}: " +
                        "Won notice \$${Services.priceFormat.format(this.request.price)}, " +
                        "clearing price \$${Services.priceFormat.format(this.clearingPrice)} from ${
                            MediationAdapterRegistry.findByNetwork(this.lossReason).name
                        }"
            )
        }
        expiresAt = 0

        // The unit keeps the ad only for single ads (status 11). Otherwise the reference is
        // dropped here, so when destroyAd runs at the end this unit no longer points at the ad now
        // handed to the content request.
        this.ad = null
        var isSingle = false
        if (ad is MediationSingleAd) {
            this.status = 11
            this.ad = ad
            isSingle = true
        }
        val data = request as AdRequest
        data.networkInfo = networkInfo
        // Bid ads load their own content with the final clearing price. Before that, the request's
        // pending job is cancelled and the request is posted again on CASHandler with 50000. If
        // anything is thrown, the ad is destroyed, the error is recorded through handleError and
        // the request fails.
        if (ad is MediationAdBid) {
            data.cancelJob()
            CASHandler.post(50000, data)
            try {
                if (ad is MediationAdLoader) {
                    data.getLoadCallback()?.onAdLoadBegin(request, ad)
                }

                ad.loadAdContent(request, this.clearingPrice, this.lossReason)
            } catch (th: Throwable) {
                destroyAd()
                val error = AdRenderError("Load ad content exception", th)
                handleError(error, false)
                return request.onFailure(error)
            }
        } else {
            // Ads that are not bids are already loaded and go straight to the request.
            data.onAdLoaded(null, ad)
        }
        if (!isSingle) {
            destroyAd()
        }
    }

    final override fun noticeLoss(reason: Int, clearingPrice: Double, source: Int) {
        val bid = ad as? MediationAdBid ?: return
        if (isInProgress()) {
            if (CAS.settings.debugMode) {
                CASLog.log(
                    null,
                    StringBuilder().append(logTag).append(": Operation Notice Loss not applied "),
                    Log.DEBUG,
                    "CAS.AI"
                )
            }
            return
        }
        // For reasons of 100 and above, an ad whose expiry lies in the future is kept and no
        // notice is sent, unless its adapter source id is 8 or 1. For example, the 102 sent by
        // selectWinner leaves a fresh cached bid in place.
        if (reason >= 100) {
            val expire = expiresAt
            if (expire != 0L) {
                val sourceId = networkInfo.adapter.sourceId
                if (sourceId != 8 && sourceId != 1 && expire >= System.currentTimeMillis()) return
            }
        }
        if (CAS.settings.debugMode) {
            Log.println(
                Log.DEBUG,
                "CAS.AI",
                "$logTag > ${AdNetwork.getDisplayName(bid.sourceId)}: " +
                        "Loss notice reason $reason, won ${MediationAdapterRegistry.findByNetwork(source).name}:" +
                        "\$${Services.priceFormat.format(clearingPrice)}"
            )
        }
        try {
            bid.noticeLoss(reason, clearingPrice, source)
        } catch (th: Throwable) {
            CASLog.log(th, StringBuilder().append(logTag).append(": Loss notice "), Log.ERROR, "CAS.AI")
        }

        destroyAd()
    }

    /**
     * The network's costPerMille becomes the bid. A price of 0 or less triggers a lookup of a
     * configured price, and if none is found the bid fails with 9.
     */
    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        val price = ad.costPerMille
        this.request.price = price
        if (price <= 0.0) {
            val config = MainAdRegistry.getAdapter(request.casId)?.config
            if (config != null) {
                val sourceId = ad.sourceId
                val format = request.format
                val length = config.mediation.units.size
                var predefined: Float? = null
                // Predefined price of the first bidding unit of the same network
                for (i in 0 until length) {
                    val unit = config.mediation.units[i]
                    // A matching unit that has no price at index i for this format does not stop
                    // the search; the loop moves on to the next unit.
                    if (unit.adapter.sourceId == sourceId && unit.name.endsWith("Bid")) {
                        predefined = config.mediation.predefinedPrices[format.value]?.getOrNull(i)
                        if (predefined != null) break
                    }
                }
                if (predefined != null) {
                    Log.println(
                        Log.WARN,
                        "CAS.AI",
                        "$logTag > ${AdNetwork.getDisplayName(ad.sourceId)}: " +
                                "Loaded encrypted price so used predefined value $predefined"
                    )
                    ad.costPerMille = predefined.toDouble()
                    ad.revenuePrecision = 3
                    this.request.price = ad.costPerMille
                    ad.extras?.setParameter("cas_bid_unknown", 1)
                }
            }
        }
        if (this.request.price <= 0.0) {
            failBid(9)
            return
        }
        this.request.bidResponse = (ad as? MediationAdBid)?.bidResponse ?: "Not Used"
        // Cached bids expire 5 × 60000 = 300000 ms, five minutes, after loading.
        expiresAt = System.currentTimeMillis() + 5 * 60000
        super.onAdLoadSuccess(request, ad)
    }

    final override fun destroyAd() {
        request.bidResponse = null
        request.price = 0.0
        expiresAt = 0
        super.destroyAd()
    }

    override fun requestBid(mainRequest: AdRequest, auctionId: String, requestFloor: Double) {
        val builder = request as BidRequestBuilder
        builder.auctionId = auctionId
        builder.price = requestFloor
        builder.bidResponse = null
        // The auction id, floor and cleared bid response are written even when a load is already
        // pending (status 10); that load is then left running rather than restarted.
        if (status == 10) return
        error = null
        // Otherwise the previous error and ad are dropped, and this unit becomes the load callback
        // of its own builder before the request starts.
        ad = null
        status = 10
        request.setUnitRequest(mainRequest)
        request.setLoadCallback(this)
        request.start()
    }

}
