/*
 * Runs one ad load across a bidding auction and a waterfall and hands the better result to the
 * waiting AdRequest. loadAd stores the request as container, raises requestFloor and calls
 * beginLoad, which starts the waterfall when enabled and posts the auction to CASHandler.
 * finishLoad returns early until both lists are done, then compares their best cached units by
 * floor. The container is cleared before its success or failure callback, so each request is
 * answered once, unless a priority tick restarts loading with the same container.
 */
package com.velvovik.internal.mediation

import android.util.Log

import com.velvovik.internal.AdViewHolder
import com.velvovik.internal.CASLog
import com.velvovik.internal.bidding.BiddingAuction
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.services.Services
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS

class MediationController(
    private val format: AdFormat,
    val bidding: BiddingAuction,
    val waterfall: Waterfall,
    var priority: Int,
    private val waterfallEnabled: Boolean
) : DebugUnit, MediationAdLoaderWork {
    /**
     * Uses the tag of the active request while a load is in progress, otherwise the format label.
     */
    override fun getLogTag(): String =
        container?.logTag ?: format.label

    var requestFloor = 0.0
    var container: AdRequest? = null

    private var bidOnly = false
    val state = AdViewHolder<Any>(null)

    override fun loadAd(request: MediationAdUnitRequest) {
        request as AdRequest

        applyFloor(request.floor)
        // Bid-only mode needs at least one bidding unit and any non-null value for the
        // cas_mediation_bid_only parameter. It keeps the waterfall out of both loading and winner
        // selection.
        bidOnly = bidding.units.size > 0 && request.getParameter("cas_mediation_bid_only") != null
        if (bidOnly && CAS.settings.debugMode) {
            CASLog.log(null, StringBuilder().append(logTag).append(": Request use Bidding Only mode "), Log.DEBUG, "CAS.AI")
        }

        container = request
        beginLoad()
    }

    fun startRequest() {
        // When waterfallEnabled is set, beginLoad has already started the waterfall, so only the
        // finish check runs here.
        if (bidOnly || waterfallEnabled) {
            finishLoad()
        } else {
            waterfall.load(this)
        }
    }

    fun beginLoad() {
        container ?: return
        // In bid-only mode a positive priority drops to zero for both this controller and the
        // auction, so tickPriority will not restart a failed load.
        if (priority > 0) {
            if (bidOnly) {
                priority = 0
                bidding.priority = 0
            } else if (CAS.settings.debugMode) {
                CASLog.log(
                    null,
                    StringBuilder().append(logTag).append(": ")
                        .append("Begin request with priority $priority").append(' '),
                    Log.VERBOSE,
                    "CAS.AI"
                )
            }
        }
        // applyFloor only raises requestFloor, so after these calls it holds the highest floor
        // among the request and the best cached units.
        bidding.getBestCached()?.let { unit -> applyFloor(unit.request.floor) }
        if (!bidOnly) {
            // Apply minimum floor from waterfall cached for predict best unit
            waterfall.getBestCached()?.let { unit -> applyFloor(unit.request.floor) }
            if (waterfallEnabled) {
                waterfall.load(this)
            }
        }
        bidding.controller = this
        // The auction is posted only when idle, so a beginLoad during a running auction just
        // rebinds bidding.controller.
        if (bidding.isIdle()) {
            if (CAS.settings.debugMode) {
                CASLog.log(null, StringBuilder().append(bidding.logTag).append(": Begin request "), Log.VERBOSE, "CAS.AI")
            }
            bidding.running = true
            CASHandler.post(bidding)
        }
    }

    fun finishLoad() {
        // Nothing is decided while the auction runs or, outside bid-only mode, while waterfall
        // units remain unrequested (requestIndex below units.size).
        if (!bidding.isIdle()) {
            if (CAS.settings.debugMode) {
                CASLog.log(null, StringBuilder().append(bidding.logTag).append(": Waiting for completion "), Log.DEBUG, "CAS.AI")
            }
            return
        }
        if (!bidOnly && waterfall.requestIndex < waterfall.units.size) {
            if (CAS.settings.debugMode) {
                CASLog.log(null, StringBuilder().append(waterfall.logTag).append(": Waiting for completion "), Log.DEBUG, "CAS.AI")
            }
            return
        }

        val container = container
        // Without a container or its load callback, the pending request is dropped and reportError
        // receives null.
        if (container?.getLoadCallback() == null) {
            if (CAS.settings.debugMode) {
                CASLog.log(null, StringBuilder().append(logTag).append(": Ad Container is not exist "), Log.DEBUG, "CAS.AI")
            }
            this.container = null
            container?.reportError(null)
            return
        }
        var winUnit = bidding.getBestCached()
        var lossUnit = if (bidOnly) null else waterfall.getBestCached()
        var winList: AdUnitList
        var lossList: AdUnitList
        // The waterfall wins when bidding has nothing cached or the waterfall's best floor is
        // strictly higher. The units are then swapped so that winUnit and lossUnit match winList
        // and lossList. Example: a bidding best of 1.5 against a waterfall best of 2.0 gives the
        // waterfall the win, with the bidding unit as loser. Equal floors go to bidding, and with
        // neither list cached, winUnit ends up null.
        if (winUnit == null || lossUnit != null && winUnit.request.floor < lossUnit.request.floor) {
            winList = waterfall
            lossList = bidding
            // Swap data
            val tempUnit = lossUnit
            lossUnit = winUnit
            winUnit = tempUnit
        } else {
            winList = bidding
            lossList = waterfall
        }
        requestFloor = 0.0
        if (winUnit != null) {
            if (CAS.settings.debugMode) {
                CASLog.log(null, StringBuilder().append(logTag).append(": Ads status: Loaded "), Log.DEBUG, "CAS.AI")
            }
            tickPriority(true)
            val ad = winUnit.presentAd()
            if (ad == null) {
                Log.println(Log.ERROR, "CAS.AI", "$logTag: Win unit return null from free ad ${Log.getStackTraceString(null)}")
                // Runs the whole selection again when the winner cannot present an ad.
                finishLoad()
                return
            }
            if (lossUnit != null) {
                val lossAd = lossUnit.ad
                if (CAS.settings.debugMode) {
                    val networkName = if (lossAd == null) "x" else AdNetwork.getDisplayName(lossAd.sourceId)
                    val price = Services.priceFormat.format(lossUnit.request.floor)
                    Log.println(Log.DEBUG, "CAS.AI", "${lossList.logTag} > $networkName: Loss with \$$price")
                }
                lossList.notifyLoss(winUnit)
            }
            if (CAS.settings.debugMode) {
                val networkName = AdNetwork.getDisplayName(ad.sourceId)
                val price = Services.priceFormat.format(ad.costPerMille)
                Log.println(Log.DEBUG, "CAS.AI", "${winList.logTag} > $networkName: Won with \$$price")
            }
            winList.notifyWon(winUnit, lossUnit)
            // Cleared before the callback, which receives the local copy. An exception thrown from
            // the callback is logged, not rethrown.
            this.container = null
            try {
                container.onAdLoaded(winUnit.request, ad)
            } catch (e: Throwable) {
                CASLog.log(e, StringBuilder().append(logTag).append(": On Load success callback failed "), Log.ERROR, "CAS.AI")
            }
        } else {
            // Reports the error with the highest code among all bidding and waterfall units, or
            // AdError(0) when none has one. For example, codes 2 and 6 give 6.
            var bestError = AdError(0)
            for (unit in bidding.units) {
                val unitError = unit.error
                if (unitError != null && bestError.code < unitError.code) {
                    bestError = unitError
                }
            }
            for (unit in waterfall.units) {
                val unitError = unit.error
                if (unitError != null && bestError.code < unitError.code) {
                    bestError = unitError
                }
            }
            // While priority is positive, a failure restarts loading with the same container
            // instead of being reported.
            if (tickPriority(false)) {
                return beginLoad()
            }

            if (CAS.settings.debugMode) {
                CASLog.log(
                    null,
                    StringBuilder().append(logTag).append(": ").append("Ads status: $bestError").append(' '),
                    Log.DEBUG,
                    "CAS.AI"
                )
            }
            this.container = null

            container.onFailure(bestError)
        }
    }

    fun notifyUnitEvent(
        unit: MediationAdUnit,
        handler: AdUnitList
    ) {
        // Does nothing when MediationAdUnit has no event handler.
        val event = MediationAdUnit.eventHandler?.get() ?: return
        // 2 for waterfall units, 1 for bidding units
        event.onEvent(
            unit,
            if (handler is Waterfall) 2
            else 1
        )
    }

    /**
     * Every unit in the list whose source id matches loses its ad, receives the error with the
     * flag set, fires a unit event and logs a warning. Other units are untouched.
     */
    fun penalizeUnits(list: AdUnitList, sourceId: Int, error: AdError) {
        for (i in 0 until list.size()) {
            val unit = list.getTask(i)
            if (unit.networkInfo.source.id != sourceId) continue

            unit.destroyAd()
            unit.handleError(error, true)
            notifyUnitEvent(unit, list)

            CASLog.log(
                null,
                StringBuilder().append(unit.logTag).append(": ")
                    .append("Ad Unit get penalty with error: $error").append(' '),
                Log.WARN,
                "CAS.AI"
            )
        }
    }

    /**
     * Returns true when a positive priority was lowered, which lets the caller retry. A force flag
     * or a value of 100 jumps straight to zero; otherwise priority counts down by one. Example:
     * priority 3 lets three failed rounds restart (2, 1, 0), and the fourth failure is reported.
     * At zero the auction's priority is zeroed, and the waterfall's only if it is not negative.
     */
    fun tickPriority(force: Boolean): Boolean {
        if (priority <= 0) return false
        if (force || priority == 100) {
            priority = 0
        } else priority--

        if (priority == 0) {
            if (waterfall.priority >= 0) {
                waterfall.priority = 0
            }
            bidding.priority = 0
        }
        return true
    }

    fun applyFloor(floor: Double) {
        // Keeps the maximum: floors of 0.5 then 0.3 leave requestFloor at 0.5, and only a rise is
        // logged.
        if (requestFloor < floor) {
            requestFloor = floor
            if (CAS.settings.debugMode) {
                CASLog.log(
                    null,
                    StringBuilder().append(logTag).append(": ").append("Apply request floor $floor").append(' '),
                    Log.DEBUG,
                    "CAS.AI"
                )
            }
        }
    }
}
