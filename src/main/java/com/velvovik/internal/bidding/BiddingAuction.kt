/*
 * Runs one bidding round for a fixed set of bid units at a single priority and feeds the outcome
 * back to a linked MediationController. run first checks that a round can start. It then reuses
 * cached bids that still match the controller's request, destroys those that don't, and asks the
 * rest for new bids under one shared auction id. Each finished unit raises the controller's floor
 * through onTaskReady, and once no unit is pending the controller is told to continue. After a
 * winner is chosen, selectWinner and notifyLosses derive the clearing price and send loss notices.
 */
package com.velvovik.internal.bidding

import android.util.Log

import com.velvovik.internal.CASLog
import com.velvovik.internal.mediation.AdUnitList
import com.velvovik.internal.mediation.MediationAdUnit
import com.velvovik.internal.mediation.MediationController
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS

import java.util.UUID

class BiddingAuction(@JvmField val units: Array<BidAdBase>, @JvmField var priority: Int) :
    AdUnitList, Runnable {

    /**
     * While true, isIdle reports the auction as busy; run clears it on every exit except a
     * postponed flow.
     */
    @JvmField
    var running = false

    @JvmField
    var controller: MediationController? = null

    override fun getLogTag(): String =
        "${controller?.logTag ?: "Unlinked"} > Bidding"

    /**
     * Makes this auction the response handler of each unit it holds.
     */
    init {
        for (unit in units) unit.setResponseHandler(this)
    }

    override fun run() {
        val controller = controller ?: return
        val mainRequest = controller.container
        if (mainRequest == null) {
            if (CAS.settings.debugMode) {
                CASLog.log(
                    null,
                    StringBuilder().append(logTag).append(": Skipped with no load params "),
                    Log.DEBUG,
                    "CAS.AI"
                )
            }
            running = false
            return controller.startRequest()
        }
        if (units.isEmpty()) {
            if (CAS.settings.debugMode) {
                CASLog.log(null, StringBuilder().append(logTag).append(": Skip empty request "), Log.VERBOSE, "CAS.AI")
            }
            running = false
            return controller.startRequest()
        }
        // A round runs only when its priority equals the controller's current one. Each of these
        // skips clears running and hands control straight back to the controller.
        if (priority != controller.priority) {
            if (CAS.settings.debugMode) {
                CASLog.log(
                    null,
                    StringBuilder().append(logTag).append(": Skip low priority request "),
                    Log.VERBOSE,
                    "CAS.AI"
                )
            }
            running = false
            return controller.startRequest()
        }
        if (mainRequest is MediationBannerAdRequest
            && mainRequest.adSizeId == 3
        ) {
            if (CAS.settings.debugMode) {
                CASLog.log(
                    null,
                    StringBuilder().append(logTag).append(": Skipped with no support THIN size banner "),
                    Log.DEBUG,
                    "CAS.AI"
                )
            }
            running = false
            return controller.startRequest()
        }
        // Unlike the skips above, a postponed flow returns without clearing running or calling
        // startRequest.
        if (Services.isFlowPostponed(this)) {
            if (CAS.settings.debugMode) {
                CASLog.log(null, StringBuilder().append(logTag).append(": Flow was postponed "), Log.VERBOSE, "CAS.AI")
            }
            return
        }
        val auctionId = UUID.randomUUID().toString() // Start new auction

        for (unit in units) {
            // Units that are busy, in use or waiting out a penalty are left as they are.
            if (unit.isSkipped()) continue
            // For a BiddingAdUnit this call also destroys an expired ad and returns false, so that
            // unit falls through to a new bid.
            if (unit.isAdCached()) {
                if (mainRequest.matches(unit.request)) {
                    val ad = unit.ad
                    if (CAS.settings.debugMode) {
                        val networkName = if (ad == null) "x" else AdNetwork.getDisplayName(ad.sourceId)
                        Log.println(
                            Log.DEBUG,
                            "CAS.AI",
                            "${unit.logTag} > $networkName: Cached Bid \$${Services.priceFormat.format(unit.request.price)}"
                        )
                    }
                    controller.notifyUnitEvent(unit, this)
                    // Floors raised by cached bids earlier in the array already apply to the
                    // requestFloor given to later units in this same loop.
                    controller.applyFloor(unit.request.price)
                    continue
                }
                if (CAS.settings.debugMode) {
                    CASLog.log(
                        null,
                        StringBuilder().append(unit.logTag)
                            .append(": The ad will be destroyed due to a change in the requested ad size. "),
                        Log.DEBUG,
                        "CAS.AI"
                    )
                }
                unit.destroyAd()
            }
            unit.requestBid(mainRequest, auctionId, controller.requestFloor)
            controller.notifyUnitEvent(unit, this)
        }
        running = false
        // If no unit was left pending, for example because all were cached or skipped, the
        // controller continues now; otherwise the last onTaskReady does it.
        if (isIdle()) controller.startRequest()
    }

    fun getBestCached(): MediationAdUnit? {
        var bestUnit: MediationAdUnit? = null
        for (unit in units) {
            // Ties go to the later unit: with prices 1.2, 1.5 and 1.5 the third unit is returned.
            // isAdCached may destroy expired ads while scanning.
            if (unit.isAdCached() && (bestUnit == null || !(bestUnit.request.price > unit.request.price))
            ) bestUnit = unit
        }
        return bestUnit
    }

    fun isIdle(): Boolean {
        if (running) return false
        for (unit in units) {
            if (unit.status == 10) return false
        }
        return true
    }

    override fun onTaskReady(task: MediationAdUnit, success: Boolean) {
        val controller = controller ?: return
        controller.notifyUnitEvent(task, this)
        controller.applyFloor(task.request.price)
        // Each finished unit raises the floor. When the last pending unit finishes, reportTaskDone
        // is posted to CASHandler rather than run inside this callback.
        if (isIdle()) CASHandler.post { reportTaskDone(controller, task) }
    }

    override fun notifyLosses(winner: MediationAdUnit) {
        val price = winner.request.price
        val network = winner.sourceId
        for (unit in units) {
            // The notice goes to every unit, the winner included; BiddingAdUnit ignores units that
            // have no bid ad or a load in progress.
            unit.noticeLoss(103, price, network)
        }
    }

    override fun getTask(index: Int): MediationAdUnit {
        return units[index]
    }

    override fun getSize(): Int {
        return units.size
    }

    /**
     * The clearing price is the highest price among the runner-up and every other cached unit.
     * Example: a winner at 3.0, a second at 1.0 and another cached unit at 2.0 give a
     * clearingPrice of 2.0 and that unit's source id as lossReason. With no second and no other
     * cached unit they stay at 0.0 and 33.
     */
    override fun selectWinner(winner: MediationAdUnit, second: MediationAdUnit?) {
        winner as BidAdBase
        var lossReason = second?.ad?.sourceId ?: 33
        var clearingPrice = second?.request?.price ?: 0.0
        for (unit in units) {
            if (unit === winner || !unit.isAdCached()) continue
            if (clearingPrice < unit.request.price) {
                clearingPrice = unit.request.price
                lossReason = unit.sourceId
            }
            // Each other cached unit is told the winner's price and network; a BiddingAdUnit may
            // keep an unexpired ad for this reason.
            unit.noticeLoss(
                102,
                winner.request.price,
                winner.sourceId
            )
        }
        winner.lossReason = lossReason
        winner.clearingPrice = clearingPrice
    }

    companion object {
        @JvmStatic
        fun reportTaskDone(controller: MediationController, task: MediationAdUnit) {
            controller.applyFloor(task.request.price)
            controller.startRequest()
        }
    }
}
