/*
 * Connects a mediation ad load to an AppLovin MAX adapter, which this class calls the bridge.
 * Callers run validateLoad first, which rejects the load or sets the bridge floor. loadAd then
 * attaches the bridge and either replays a held result or starts a new request with this object as
 * its callback. onAdLoadSuccess checks the floor and turns a bid into a content load. A content ad
 * is set on the bridge as its active ad, and takeWinnerAd later returns that ad or reports a loss.
 * All shared fields change under one ReentrantLock, and the bridge is notified only after the lock
 * is released.
 */
package com.velvovik.adapters.applovin.core

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.CASBridgeMediationAdapter
import com.velvovik.adapters.applovin.ErrorMapper
import com.velvovik.internal.CASUtils
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max

class BridgeAdLoadCallback(private val netName: String) : MediationAdLoadCallback {

    /**
     * Returns "Unbind" whenever no bridge or wrapper is attached, for example after a failure or a
     * loss detached it.
     */
    override fun getLogTag(): String = bridge?.wrapper?.logTag ?: "Unbind"

    private val lock = ReentrantLock()
    /**
     * Set by a failure and not cleared by any method here, so validateLoad returns it for every
     * later load.
     */
    private var loadError: MaxAdapterError? = null
    private var loader: MediationAdLoader? = null
    /**
     * Holds a loaded ad until it is handed to the bridge, taken for a loss, or reused by a replay
     * in loadAd.
     */
    private var loadedAd: MediationAd? = null
    /**
     * A non-null value means a load is in flight or its result is held, so loadAd replays instead
     * of building a new request.
     */
    private var unitRequest: MediationAdUnitRequest? = null

    private var bridge: CASBridgeMediationAdapter? = null
    /**
     * Set by the first non-bid loss that releases the ad; the next loss destroys the held ad and
     * clears this flag.
     */
    private var destroyPending = false

    override fun onAdLoadBegin(
        request: MediationAdUnitRequest,
        loader: MediationAdLoader?
    ) {
        this.loader = loader
    }

    override fun onAdLoadFailure(
        request: MediationAdUnitRequest,
        error: AdError
    ) {
        // The error is mapped before the lock is taken, so the lock only guards the field updates.
        val maxError = ErrorMapper.toMaxError(error)
        lock.lock()
        loadError = maxError
        unitRequest = null
        loader = null
        val bridge = bridge
        this.bridge = null
        lock.unlock()

        // The bridge is detached under the lock and notified after release, so at most one error
        // report reaches it per attachment.
        bridge?.onLoadError(maxError!!)
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        lock.lock()
        loader = null
        loadedAd = ad
        val bridge = bridge
        // With no bridge attached, the ad stays in loadedAd for takeWinnerAd or for a replay when
        // loadAd attaches a bridge.
        if (bridge == null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled)
                logW("(D) Ad loaded but bridge is null")
            return
        }
        val floor = bridge.floor
        val wrapper = bridge.wrapper
        if (floor == null || wrapper == null) {
            this.bridge = null
            lock.unlock()
            bridge.onLoadError(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }
        // With a floor of 1.0, an ad at 0.8 gives NO_FILL; loadedAd still holds it for
        // takeWinnerAd.
        if (ad.costPerMille < floor) {
            this.bridge = null
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) {
                wrapper.logV("(D) Skip load ad bellow floor: $floor")
            }
            bridge.onLoadError(MaxAdapterError.NO_FILL)
            return
        }
        // A bid loads its content with this object as the callback, so a second onAdLoadSuccess
        // arrives with the content ad.
        if (ad is MediationAdBid) {
            loadedAd = null
            if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) {
                wrapper.logD("(D) Select loaded bid and try load ad content")
            }
            val unitRequest = MediationAdFactory.buildRequest(ad, this, request)
            this.unitRequest = unitRequest
            lock.unlock()
            try {
                ad.loadAdContent(unitRequest, 0.001, 5)
            } catch (e: Throwable) {
                // If a callback already detached the bridge, the error is not reported a second
                // time. The bridge is detached under the lock and notified after release.
                val activeBridge = lock.withLock {
                    this.bridge?.also {
                        this.unitRequest = null
                        this.bridge = null
                    }
                } ?: return
                activeBridge.wrapper?.logE("Load ad content failed", e)
                activeBridge.onLoadError(MaxAdapterError.INTERNAL_ERROR)
            }
        } else {
            // The content ad becomes the bridge's active ad, which takeWinnerAd returns and
            // validateLoad uses to refuse a new load.
            bridge.activeAd = ad
            loadedAd = null
            unitRequest = null
            lock.unlock()

            if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) {
                CASUtils.print(
                    wrapper,
                    Log.DEBUG,
                    "> ${AdNetwork.getDisplayName(ad.sourceId)}: (D) Loaded ad content"
                )
            }
            if (AdRequestHelper.shared.shouldPreload()) {
                AdEventTracker.tracker.onReady()
            }
            wrapper.onAdLoadSuccess(request, ad)
        }
    }

    /**
     * Returns the ad already applied to the bridge; otherwise it treats the MAX winner as a loss
     * for any held ad and returns null.
     */
    fun takeWinnerAd(unitId: String, winnerAd: MaxAd): MediationAd? {
        lock.lock()
        val ad = bridge?.activeAd
        if (ad != null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled)
                Log.i("CAS.AI_C", "(DEBUG) Core adapter applied loaded ad to MAX for $unitId")
            return ad
        }
        val loadedAd = loadedAd
        if (loadedAd == null) {
            lock.unlock()

            if (MediationAdFactory.isDevLogsEnabled)
                Log.d("CAS.AI_C", "(D) Core adapter have no loaded ad for $unitId")
            return null
        }
        // The bridge is detached because MAX chose another ad, so later callbacks do not notify
        // it.
        bridge = null
        if (loadedAd is MediationAdBid) {
            this.loadedAd = null
            lock.unlock()
            try {
                // MAX revenue is per impression, so multiplying by 1000 gives a per-mille price,
                // for example 0.002 becomes 2.0; a negative value is clamped to 0.
                val price = max(winnerAd.revenue * 1000.0, 0.0)
                loadedAd.noticeLoss(102, price, ErrorMapper.winnerOf(winnerAd))
            } catch (e: Throwable) {
                logE("Notice loss", e)
            }
        } else if (destroyPending) {
            this.loadedAd = null
            destroyPending = false
            lock.unlock()

            try {
                loadedAd.destroy()
            } catch (e: Throwable) {
                Log.w("CAS.AI_C", "Destroy ad failed", e)
            }
        } else {
            // The next loss destroys the ad if it is still held
            destroyPending = true
            lock.unlock()

            // The ad stays in loadedAd after release, so a second loss without a new load destroys
            // it.
            AdRequestHelper.shared.releaseAd(unitId, this, loadedAd)
        }
        if (MediationAdFactory.isDevLogsEnabled)
            Log.d("CAS.AI_C", "(D) Core adapter loss in MAX for $unitId")
        return null
    }

    /**
     * "1.5" parses directly, "1,5" fails and is retried as "1.5", and any other unparsable text
     * gives null.
     */
    private fun parseFloor(thirdPartyAdPlacementId: String): Double? = try {
        thirdPartyAdPlacementId.toDouble()
    } catch (_: Throwable) {
        try {
            thirdPartyAdPlacementId.replace(',', '.').toDouble()
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Return error if bridge can not load ad.
     * If returned null possible to load ad.
     */
    fun validateLoad(bridge: CASBridgeMediationAdapter, params: MaxAdapterResponseParameters): MaxAdapterError? {
        lock.withLock {
            // The checks run in order: an ad already applied, a stored failure, the network name,
            // then the floor.
            if (this.bridge?.activeAd != null) {
                if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) {
                    logD("(D) Skip load with ad already applied in bridge")
                }
                return MaxAdapterError.INTERNAL_ERROR
            }
            loadError?.let {
                return it
            }
            val applovinNetName = AdRequestHelper.shared.netNameOf(params)
            if (netName != applovinNetName) {
                if (MediationAdFactory.isDevLogsEnabled) {
                    logW("(D) Load skipped for different network: $applovinNetName current $netName")
                }
                return MaxAdapterError.NO_FILL
            }
            // The third-party placement id holds the floor price
            bridge.floor = parseFloor(params.thirdPartyAdPlacementId)
            // A null floor would make onAdLoadSuccess fail with INVALID_CONFIGURATION, so the load
            // is rejected here instead.
            if (bridge.floor == null) {
                if (MediationAdFactory.isDevLogsEnabled) {
                    logW("(D) Skip load with invalid floor")
                }
                return MaxAdapterError.INVALID_CONFIGURATION
            }
            return null
        }
    }

    fun loadAd(
        bridge: CASBridgeMediationAdapter,
        params: MaxAdapterResponseParameters,
        casFormat: AdFormat,
        maxFormat: MaxAdFormat
    ) {
        lock.lock()
        // The bridge is attached before the held request is checked, so a replayed success or a
        // later callback reaches it.
        this.bridge = bridge

        // If a request exists and an ad is held, the success is replayed; if no ad is held, the
        // in-flight load will call back later.
        unitRequest?.let {
            val loadedAd = loadedAd
            lock.unlock()

            if (loadedAd != null) {
                onAdLoadSuccess(it, loadedAd)
            }
            return
        }

        val unitRequest = MediationAdFactory.buildRequest(casFormat)
        this.unitRequest = unitRequest
        lock.unlock()

        bridge.wrapper?.applyParams(params)

        AdEventTracker.tracker.onRequest()
        unitRequest.setSourceId(33)

        val customParameters = params.customParameters
        // The flag defaults to 1, and any other value limits the request to bids.
        if (customParameters.getInt("with_waterfall", 1) != 1) {
            unitRequest.setParameter("cas_mediation_bid_only", true)
        }

        if (casFormat.isAdView) {
            AdRequestHelper.shared.configureAdView(unitRequest, params, maxFormat, bridge.context)
        } else if (casFormat == AdFormat.NATIVE) {
            AdRequestHelper.shared.configureNative(unitRequest, params)
        }

        // Load results arrive in onAdLoadSuccess or onAdLoadFailure on this object.
        unitRequest.initAndLoadAd(this)
    }
}
