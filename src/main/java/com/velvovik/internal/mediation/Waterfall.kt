package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.services.Services
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS

/**
 * The waterfall of a format: units sorted by floor, highest first, asked one after another until
 * one loads. requestIndex counts the units asked in this round; the round is over when it reaches
 * the end.
 */
class Waterfall(@JvmField val units: Array<MediationAdUnit>, @JvmField val imperialPriceLabels: Boolean) : AdUnitList {
    @Volatile
    var controller: MediationController? = null
    /**
     * Starts at the end, so a waterfall that was never loaded counts as a finished round.
     */
    @Volatile
    var requestIndex = units.size
    var priority = 0

    init {
        // Each unit reports its result back to this list.
        for (unit in units) unit.setResponseHandler(this)
    }

    override fun getLogTag(): String = "${controller?.logTag ?: "Unlinked"} > Waterfall"

    fun load(controller: MediationController) {
        this.controller = controller
        // Reset under the same lock as loadNext's read-and-advance.
        synchronized(this) { requestIndex = 0 }
        loadNext()
    }

    private fun loadNext() {
        val controller = controller ?: return
        while (true) {
            val unit = synchronized(this) {
                // Read and advance in one step, so two callers never take the same unit.
                if (requestIndex >= units.size) null else units[requestIndex++]
            } ?: break
            // A ready unit ends the round: every unit after it has a lower floor.
            if (unit.isAdCached()) {
                synchronized(this) { requestIndex = units.size }
                break
            }
            // Skipped units are passed over without a request.
            if (unit.isSkipped()) continue
            unit.status = 10
            controller.notifyUnitEvent(unit, this)
            unit.getRequest().initAndLoadAd(unit)
            // One unit at a time: the round goes on from onTaskReady when this unit answers.
            return
        }
        // Reached when every unit has been asked or a cached one was found.
        controller.startRequest()
    }

    override fun onTaskReady(task: MediationAdUnit, success: Boolean) {
        // A result that comes before load has linked a controller is dropped.
        val controller = controller ?: return
        controller.notifyUnitEvent(task, this)
        if (success) {
            // A load ends the round, so the remaining lower units are not asked.
            synchronized(this) { requestIndex = units.size }
            controller.startRequest()
        } else {
            loadNext()
        }
    }

    /**
     * Units are sorted highest floor first, so the first cached one is the best.
     */
    fun getBestCached(): MediationAdUnit? = units.firstOrNull { it.isAdCached() }

    fun getBest(): MediationAdUnit? = getBestCached()

    override fun getSize(): Int = units.size

    override fun getTask(index: Int): MediationAdUnit = units[index]

    /** Waterfall units hold no bids, so a loss only lets their ads wait for the next round. */
    override fun notifyLosses(winner: MediationAdUnit) {
        if (CAS.settings.debugMode) {
            Log.println(Log.VERBOSE, "CAS.AI", "$logTag: Lost to ${AdNetwork.getDisplayName(winner.sourceId)}")
        }
    }

    override fun selectWinner(winner: MediationAdUnit, second: MediationAdUnit?) {
        if (CAS.settings.debugMode) {
            val price = Services.priceFormat.format(winner.getRequest().floor)
            Log.println(Log.VERBOSE, "CAS.AI", "$logTag: ${winner.logTag} won at \$$price")
        }
    }
}
