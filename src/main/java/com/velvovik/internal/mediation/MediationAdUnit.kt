/*
 * Wraps one mediation network slot for an ad request. It receives load callbacks, keeps the loaded
 * MediationAd, tracks an integer status and schedules retry penalties on the shared AdRequest.
 * Load results go to a ResponseHandler held only through a weak reference; if that handler is
 * gone, only a warning is logged. Callers check isSkipped before loading, call presentAd to hand
 * the ad out, and call destroyAd or destroy to release it. Any status of 10 or above counts as in
 * progress.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.AdViewHolder
import com.velvovik.internal.content.AdRenderError
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.services.AdEventReport
import com.velvovik.internal.services.Services
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.api.MediationInternalEventHandler
import com.velvovik.mediation.api.MediationInternalEventUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationSingleAd
import com.velvovik.mediation.core.MediationSingleAdBase
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference

open class MediationAdUnit(
    data: MediationUnitInfo,
    request: AdRequest
) : MediationInternalEventUnit, MediationAdLoadCallback {

    var adLoader: MediationAdLoader? = null
    var ad: MediationAd? = null

    final override var error: AdError? = null

    final override var status: Int = 1
    /**
     * The floor lives on the request, so writing it here changes the shared AdRequest.
     */
    final override var costPerMille: Double
        get() = request.floor
        set(value) {
            request.floor = value
        }

    /**
     * -1 means no floor penalty has started; handleError grows it, and a success resets it.
     */
    var penaltySec: Int = -1
        private set

    final override val networkInfo = data
    @get:JvmName("requestValue")
    val request = request

    /**
     * Holds the handler weakly so this unit does not keep it alive.
     */
    internal val handlerRef = AdViewHolder<ResponseHandler>(null)

    open fun destroy() {
        // destroyAd alone resets the status but leaves this flag false; setting the flag is what
        // separates destroy from destroyAd.
        destroyed = true
        destroyAd()
    }

    final override fun getLogTag(): String {
        // Falls back to "Unlinked" when no handler is set or it was collected.
        val unitDebugId = handlerRef.ref?.get()?.logTag ?: "Unlinked"
        return "$unitDebugId > ${networkInfo.identifier}"
    }

    var sourceId: Int
        get() = ad?.sourceId ?: networkInfo.source.id
        set(value) {
            ad?.sourceId = value
        }
    final override var sourceName: String
        get() = ad?.sourceName ?: networkInfo.source.getName()
        set(_) {}

    final override val versionInfo: String get() = networkInfo.source.getAdapter(true).adapterVersion
    override var revenuePrecision: Int
        get() = 2
        set(_) {}
    override fun isAdCached(): Boolean {
        // A null ad gives false, as does any load in progress.
        return !isInProgress() && ad?.isExpired() == false
    }

    final override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?) {
        adLoader = loader
        // Single-ad loaders have their expired flag cleared at the start of each load.
        if (loader is MediationSingleAdBase)
            loader.setFieldExpired(false)

        // With status 10, the pending job on the request is canceled and the request is reposted
        // with a 10000 delay.
        if (status == 10) {
            this.request.cancelJob()
            CASHandler.post(10000, this.request)
        }
    }

    final override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        // Code 8 keeps the current ad; any other code releases it before the penalty is set.
        if (error.code != 8) {
            destroyAd()
        }
        // Passing false sends unlisted codes to the growing floor penalty, unless the error is an
        // AdRenderError.
        handleError(error, false)
        val listener = handlerRef.ref?.get()
        if (listener == null) {
            warningLog("Response Handler not set ")
            return
        }
        listener.onLoadResult(this, false)
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, response: MediationAd) {
        handleError(null, false)
        // A response that is this unit itself is stored as null, so ad never points back to this
        // unit.
        ad = if (response === this) null else response
        penaltySec = -1
        val listener = handlerRef.ref?.get()
        if (listener == null) {
            warningLog("Response Handler not set ")
            return
        }
        listener.onLoadResult(this, true)
    }

    final override fun toggleIgnoreMode() {
        // Leaving status 16 restores status 2 and clears the penalty so the unit can be picked at
        // once; entering status 16 leaves the penalty as it is.
        if (status == 16) {
            status = 2
            request.penaltyUntil = 0L
        } else {
            status = 16
        }
    }

    open fun destroyAd() {
        ad?.let {
            if (CAS.settings.debugMode) {
                Log.println(
                    Log.VERBOSE, "CAS.AI",
                    "${getLogTag()} > ${AdNetwork.getDisplayName(it.sourceId)}: Destroy ${if (it is MediationAdBid) "Bid" else "Ad"}"
                )
            }
            // The field is cleared before destroy runs, so a throwing destroy leaves no stale ad;
            // the failure is only logged.
            ad = null
            try {
                it.destroy()
            } catch (e: Throwable) {
                errorLog("On Destroy ", e)
            }
        }
        // Status, error and the pending request job are reset even when no ad was held.
        status = 2
        error = null
        request.cancelJob()
    }

    open fun presentAd(): MediationAd? {
        val current: MediationAd? = ad
        if (CAS.settings.debugMode) {
            val name = if (current == null) "x" else AdNetwork.getDisplayName(current.sourceId)
            Log.println(Log.VERBOSE, "CAS.AI", "${getLogTag()} > $name: Prepare Ad to present")
        }
        // A single ad stays held with status 11 so isSkipped can later check whether its instance
        // is still in use; any other ad is handed off and the unit returns to status 2.
        if (current is MediationSingleAd) {
            status = 11
        } else {
            ad = null
            status = 2
        }
        error = null
        request.adapterId = null
        return current
    }

    open fun getFloorPenaltySec(): Int {
        // Defaults to 30 seconds when the source request has no "floor_penalty_sec".
        return networkInfo.source.getRequest().getIntParameter("floor_penalty_sec", 30)
    }

    fun getRequest() = request

    fun isInProgress() = status >= 10

    // True when the unit is busy, its single ad is still in use, or it waits out a penalty
    fun isSkipped(): Boolean {
        // A missing single ad, or one no longer in use, is destroyed, which frees the unit right
        // away.
        if (status == 11) {
            val current = ad as? MediationSingleAd
            if (current == null || !current.isInstanceInUse) {
                destroyAd()
                return false
            }
            if (CAS.settings.debugMode) {
                val name = AdNetwork.getDisplayName(current.sourceId)
                Log.println(Log.VERBOSE, "CAS.AI", "${getLogTag()} > $name: Skipped as Single Ad in use")
            }
            return true
        }
        if (isInProgress()) return true
        val toWait = request.penaltyUntil
        // penaltyUntil is an absolute System.currentTimeMillis time; 0 means no penalty.
        if (toWait == 0L) return false
        val penalty = toWait - System.currentTimeMillis()
        if (penalty > 0) {
            if (CAS.settings.debugMode) {
                logInfo("Skipped with penalty $penalty ms")
            }
            return true
        }
        return false
    }

    fun setResponseHandler(listener: ResponseHandler?) {
        handlerRef.ref = listener?.let { WeakReference(it) }
    }

    fun handleError(error: AdError?, isLevelDeep: Boolean) {
        this.error = error
        // Status 16 survives both errors and successes; only toggleIgnoreMode leaves it.
        if (status != 16) {
            status = 2
        }
        request.penaltyUntil = when (error?.code) {
            null -> {
                penaltySec = -1 // Reset penalty on success
                0L
            }
            1 -> 0L
            2, 6 -> System.currentTimeMillis() + 600000 // 10 min pause
            10 -> {
                // Code 10 also queues an AdEventReport with the request's load source and format
                // and this unit's network info.
                CASHandler.work(
                    AdEventReport(
                        4,
                        request.adLoadSource,
                        error,
                        sourceId,
                        request.format,
                        networkInfo
                    )
                )
                System.currentTimeMillis() + 600000 // 10 min pause
            }
            8 -> {
                // Code 8 waits 10 minutes once a connection has ever been seen, and otherwise only
                // 10 seconds.
                if (Services.isConnectedOnce()) {
                    System.currentTimeMillis() + 600000 // 10 min pause
                } else {
                    System.currentTimeMillis() + 10000 // 10 sec pause
                }
            }
            9 ->
                System.currentTimeMillis() + 10000 // 10 sec pause
            else -> {
                if (isLevelDeep || error is AdRenderError) {
                    System.currentTimeMillis() + 600000 // 10 min pause
                } else {
                    // Growing floor penalty, capped at 500 seconds
                    if (penaltySec == -1) {
                        // The first such failure seeds the penalty from getFloorPenaltySec.
                        penaltySec = getFloorPenaltySec()
                    }
                    val penaltySec = penaltySec
                    // A configured penalty of 0 disables the floor penalty entirely.
                    if (penaltySec == 0) {
                        0L
                    } else {
                        // Each failure adds a third, using integer division, before waiting:
                        // starting from 30 the waits are 40, 53, 70 and 93 seconds, and once the
                        // value passes 500 it stays at 500.
                        val next = penaltySec + penaltySec / 3
                        this.penaltySec = if (next > 500) 500 else next
                        System.currentTimeMillis() + this.penaltySec * 1000L
                    }
                }
            }
        }
    }

    /** The unit was destroyed for good; a bid unit that holds no ad object is not. */
    @Volatile
    private var destroyed = false

    fun isDestroyed(): Boolean = destroyed

    companion object {
        /** Told of each unit's state change; held weakly. */
        @JvmField
        var eventHandler: WeakReference<MediationInternalEventHandler>? = null
    }
}
