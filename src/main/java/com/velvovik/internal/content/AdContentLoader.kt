/*
 * Runs the load cycle for one ad unit. startLoading picks a source with selectLoader and enqueues
 * this loader in the adapter's per-format FormatRequestQueue. The mediation layer then answers
 * through the MediationAdLoadCallback methods. A bid answer starts a second content load, and a
 * final ad is handed to AdContentCore on the main handler after getLoadDelay. A failure is logged
 * and tracked, then either retried with a fresh source or passed to onAdFailed. The loading and
 * loaded flags, loadJob and retryCount are shared by every path; they allow one load at a time and
 * stop reloads once an ad is loaded.
 */
package com.velvovik.internal.content

import android.content.Context
import android.util.Log
import com.velvovik.internal.CASLog
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.main.MainAdKeys
import com.velvovik.internal.main.PredefinedPrices
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.mediation.NoAdapter
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.services.AdEventTask
import com.velvovik.internal.services.AdPreferences
import com.velvovik.internal.services.Services
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference

@Suppress("LeakingThis")
abstract class AdContentLoader(
    context: Context?,
    request: NativeAdRequest
) : MediationAdLoadCallback {

    /**
     * The constructor's request, kept as the AdUnitRequest that selectLoader fills with unitInfo,
     * adapter and unitId and that the failure paths clear again.
     */
    val request: AdUnitRequest = request

    /**
     * True from startLoading until a failure or a final, non-bid success; while set, startLoading
     * ignores further calls.
     */
    internal var loading = false
    /**
     * Set on a final success; nothing in this class clears it.
     */
    internal var loaded: Boolean = false
    /**
     * Set by onAdLoadBegin so that a failure can destroy the ad. It is cleared on a final success
     * and on every failure whose code is not 8.
     */
    internal var adLoader: MediationAdLoader? = null
    /**
     * At most one pending job: an automatic reload or the delayed AdContentCore delivery. Each new
     * schedule cancels the previous one.
     */
    internal var loadJob: CASJob? = null
    /**
     * Starts true, so the first startLoading releases the context and always runs selectLoader.
     * selectLoader then sets it to whether the adapter is still uninitialized.
     */
    internal var needInit = true
    /**
     * Sent with the failure task; the reloads that follow a failure set it to 3.
     */
    protected var loadMode = 0
    /**
     * Counts backoff steps in scheduleReload; error codes 1 and 7 reset it to 0.
     */
    private var retryCount = 0
    /**
     * True only for ad-view formats, and only while the loading-mode setting is not 5.
     */
    protected var reloadOnFailure = request.format.isAdView && CAS.settings.loadingMode != 5

    /**
     * Held only until the first startLoading that runs with needInit set, which hands it to
     * Services.releaseContext and nulls it.
     */
    private var context: Context? = context

    override fun getLogTag(): String =
        request.format.label

    override fun onAdLoadBegin(request: MediationAdUnitRequest, adLoader: MediationAdLoader?) {
        // Kept so that onAdLoadFailure can destroy this loader if it is a MediationAd.
        this.adLoader = adLoader
    }

    override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        CASLog.log(null, StringBuilder().append(logTag).append(": ").append("Failed: $error").append(' '), Log.WARN, "CAS.AI")
        loading = false
        // Code 8 keeps the current adLoader alive; every other code destroys and drops it.
        if (error.code != 8) {
            try {
                adLoader.let { if (it is MediationAd) it.destroy() }
            } catch (e: Throwable) {
                CASLog.log(e, StringBuilder().append(logTag).append(": On Destroy ad "), Log.ERROR, "CAS.AI")
            }
            adLoader = null
        }

        // Cancelling here stops an earlier reload or delivery from firing after this failure.
        loadJob?.cancelJob()
        loadJob = null

        val mainRequest = this.request
        // Null when no adapter is registered for the casId; the task and the unit penalties are
        // then skipped.
        val manager: MainAdAdapter? = MainAdKeys.findAdapter(request.casId)

        // Failure task 1 carries the format, error code, latency and loadMode, and is dispatched
        // with CASHandler.work.
        manager?.adapterData?.tasks?.getTask(1)?.let { task ->
            task.setFormat(mainRequest.format)
            task.params.key("error_code")
            task.params.value(error.code)
            task.params.key("latency")
            task.params.value(mainRequest.getLatency())
            task.setLoadMode(loadMode)
            CASHandler.work(task)
        }

        var trackCode = 0
        // Codes 2 and 6 retry with a new source and skip onAdFailed. A non-zero trackCode does the
        // same after reporting an event. All other cases fall through to the reload and the report
        // below.
        when (error.code) {
            1, 7 -> retryCount = 0
            // Only applies when the callback's request is an AdUnitRequest with a unitInfo;
            // otherwise it falls through to the generic reload and report.
            2, 6 -> {
                (request as? AdUnitRequest)?.unitInfo?.let { mediationUnit ->
                    mainRequest.unitInfo = null
                    mainRequest.adapter = null
                    mainRequest.bidResponse = null
                    val format = mainRequest.format
                    // The retry is posted. loading is already false at this point, so the
                    // startLoading inside handleCoreFailure goes ahead.
                    CASHandler.post {
                        handleCoreFailure(mediationUnit, manager, format, error, this)
                    }
                    return
                }
            }
            8, 9 -> {
            }
            // Example: code 10 from a unit labelled "Core…" gives trackCode 4; from any other
            // label it stays 0 and falls through.
            10 -> if (request.unitLabel.startsWith("Core")) {
                trackCode = 4
            }
            else -> {
                // A pending bid response takes precedence: it yields 8 even when the error is also
                // an AdRenderError.
                if (request.bidResponse != null) {
                    trackCode = 8
                } else if (error is AdRenderError) {
                    trackCode = 16
                }
            }
        }

        // For a tracked error, an AdEventTask is sent with the unit's source position. The
        // selection is then cleared and a fresh load is scheduled in mode 3, so onAdFailed is not
        // called. If the request has no unitInfo, the normal report path follows.
        if (trackCode != 0) {
            (request as? AdUnitRequest)?.unitInfo?.let { mediationUnit ->
                val task = AdEventTask(
                    trackCode,
                    request.casId,
                    error,
                    mediationUnit.source.position,
                    mainRequest.format,
                    mediationUnit
                )
                CASHandler.work(task)

                mainRequest.unitInfo = null
                mainRequest.adapter = null
                mainRequest.bidResponse = null
                loadMode = 3
                scheduleLoad()
                return
            }
        }

        // The reload is scheduled before reporting; scheduleReload does nothing once loaded is set
        // or more than 50 retries have run.
        if (reloadOnFailure) {
            scheduleReload()
        }
        // The error is first recorded on the request, then onAdFailed is run on the main handler.
        onRequestError(error)
        reportFailure(error)
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        // Cancels any pending reload before either stage continues.
        loadJob?.cancelJob()
        if (ad is MediationAdBid) {
            if (CAS.settings.debugMode) {
                val displayName = AdNetwork.getDisplayName(ad.sourceId)
                Log.println(Log.VERBOSE, "CAS.AI", "$logTag > $displayName: Loaded bid, init load ad content")
            }
            (request as AdUnitRequest).onAdUnitReady(this.request)

            // The content request is built with this loader as callback, so its result re-enters
            // onAdLoadSuccess or onAdLoadFailure. loading stays true in between.
            val adRequest = MediationAdFactory.buildRequest(ad, this, request)
            try {
                ad.loadAdContent(adRequest, 0.0, 33)
            } catch (e: Throwable) {
                // A throw from loadAdContent is wrapped as an AdRenderError and goes through the
                // normal failure handling.
                onAdLoadFailure(adRequest, AdRenderError("Load ad content", e))
            }
            return
        }

        adLoader = null
        // While loaded is set (until AdContentCore delivers the ad), scheduleReload and
        // scheduleAutoLoad do nothing and startLoading ignores further requests.
        loaded = true
        loading = false
        // Passing null reports a request with no error.
        onRequestError(null)
        val delay = getLoadDelay()
        if (delay > 0 && CAS.settings.debugMode) {
            CASLog.log(
                null,
                StringBuilder().append(logTag).append(": ")
                    .append("Wait of loaded callback after $delay ms").append(' '),
                Log.DEBUG,
                "CAS.AI"
            )
        }
        // AdContentCore holds only a weak reference, so a loader that nothing else references can
        // be collected before the delivery runs.
        loadJob = CASHandler.main(delay, AdContentCore(WeakReference(this), ad))
    }

    /**
     * In milliseconds; loadInstance also uses it, postponing loads while it is above 60000.
     */
    protected open fun getLoadDelay(): Int {
        return Services.loadDelay()
    }

    protected abstract fun onAdFailed(error: AdError)

    abstract fun onAdLoaded(ad: MediationAd)

    internal fun scheduleLoad() {
        // Deferred through CASHandler.post instead of being called directly, so it also works when
        // invoked from inside a callback.
        CASHandler.post {
            this@AdContentLoader.startLoading(this@AdContentLoader.request.format)
        }
    }

    /**
     * Linear backoff with delay = retryCount × 1000 × reload_delay_sec. With the default of 6, the
     * steps are 6000, 12000, … up to 306000 ms on the 51st step. After that retryCount is 51 and
     * no further reloads are scheduled until codes 1 or 7 reset it.
     */
    private fun scheduleReload() {
        if (retryCount > 50 || loaded) {
            return
        }
        // Falls back to 6 seconds when there is no adapter or the parameter is missing.
        val preference = MainAdKeys.findAdapter(request.casId)?.config?.getIntParameter("reload_delay_sec", 6) ?: 6
        val delay = ++retryCount * 1000 * preference
        scheduleAutoLoad(delay)
    }

    protected open fun findMediation(prices: PredefinedPrices): MediationUnitInfo? {
        return null
    }

    internal fun reportFailure(error: AdError) {
        // onAdFailed runs on the main handler; anything it throws is logged and not propagated.
        CASHandler.main {
            try {
                this@AdContentLoader.onAdFailed(error)
            } catch (e: Throwable) {
                CASLog.log(e, StringBuilder().append(logTag).append(": On Ad Failed "), Log.ERROR, "CAS.AI")
            }
        }
    }

    /**
     * Replaces any pending loadJob with an AutoLoadTask that holds the loader weakly, so a
     * collected loader is not kept alive by the timer.
     */
    private fun scheduleAutoLoad(delay: Int) {
        if (loaded) return
        if (CAS.settings.debugMode) {
            CASLog.log(
                null,
                StringBuilder().append(logTag).append(": ")
                    .append("Wait of automatic load ad after $delay ms").append(' '),
                Log.DEBUG,
                "CAS.AI"
            )
        }
        loadJob?.cancelJob()
        loadJob = CASHandler.post(delay, AutoLoadTask(WeakReference(this)))
    }

    open fun loadInstance(context: Context?, loadMode: Int) {
        val loadDelay = getLoadDelay()
        // loadMode is stored even when the load is postponed, so the later automatic load keeps
        // it.
        this.loadMode = loadMode
        // Loading is postponed while the delay exceeds one minute
        if (loadDelay > 60000) {
            if (reloadOnFailure) {
                // Example: a loadDelay of 150000 makes an ad view auto-load after 90000 ms. Other
                // formats fail with AdError(11), and the log says 1 minute because of integer
                // division.
                scheduleAutoLoad(loadDelay - 60000)
            } else {
                if (CAS.settings.debugMode) {
                    CASLog.log(
                        null,
                        StringBuilder().append(logTag).append(": ")
                            .append("Load ad will be available in ${(loadDelay - 60000) / 60000} minutes")
                            .append(' '),
                        Log.DEBUG,
                        "CAS.AI"
                    )
                }
                reportFailure(AdError(11))
            }
            return
        }
        // A null context keeps the one given earlier.
        if (context != null) {
            this.context = context
        }
        if (CAS.settings.debugMode) {
            CASLog.log(
                null,
                StringBuilder().append(logTag).append(": ").append("Load ad instance [Mode $loadMode]").append(' '),
                Log.DEBUG,
                "CAS.AI"
            )
        }
        scheduleLoad()
    }

    open fun startLoading(format: AdFormat) {
        // Duplicate calls while loading, or after a load succeeded, are ignored.
        if (loading || loaded) {
            if (CAS.settings.debugMode) {
                CASLog.log(
                    null,
                    StringBuilder().append(logTag)
                        .append(": Loading Ad in progress, please wait for the load response "),
                    Log.DEBUG,
                    "CAS.AI"
                )
            }
            return
        }

        // An empty casId fails through the normal failure path with code 10.
        if (request.casId.isEmpty()) {
            onAdLoadFailure(
                request, AdError(
                    10,
                    "The CAS ID cannot be empty. You can use `BuildConfig.APPLICATION_ID` " +
                            "to set CAS ID for your application or `CAS.TEST_ID` to test integration."
                )
            )
            return
        }
        loadJob?.cancelJob()
        loadJob = null
        loading = true
        // The format must be set before selectLoader, which reads request.format.
        request.format = format
        // The context is released only once, since it is nulled afterwards.
        if (this.needInit) context?.let {
            Services.releaseContext(it)
            context = null
        }

        // Every load below needs the application context.
        if (Services.appHolder.context == null) {
            onAdLoadFailure(request, AdError("Application context not found"))
            return
        }

        val manager: MainAdAdapter = MainAdKeys.getOrCreateAdapter(request.casId)
        // Selection runs again when the adapter was uninitialized last time or when a failure
        // cleared unitInfo.
        if (needInit || request.unitInfo == null) {
            if (format.isAdView && request is MediationBannerAdRequest) {
                val pref = Services.preferences()
                val size = request.adSize
                val type = request.adSizeId
                // Builds a size bitmask. adSizeId 0, 1 and 2 map to 1, 2 and 4. Adaptive adds 8;
                // inline adds 32, or 48 for adSizeId 3. Example: adSizeId 1 inline gives 2 or 32 =
                // 34, and adSizeId 0 adaptive gives 9.
                val typeSize = when (type) {
                    0 -> 1
                    1 -> 2
                    2 -> 4
                    else -> 0
                }
                val sizeInline = when {
                    size.isAdaptive -> 8
                    size.isInline -> when (type) {
                        3 -> 48
                        else -> 32
                    }
                    else -> 0
                }
                AdPreferences.saveAdSize(pref, typeSize or sizeInline, request.casId)
            } else {
                AdPreferences.saveFormat(Services.preferences(), format.bit, request.casId)
            }

            selectLoader(manager)
        }

        // All ad-view formats share queue slot 0; other formats use format.value, and each queue
        // is created on first use.
        val id = if (format.isAdView) 0 else format.value
        val requests = manager.loaders[id]
            ?: FormatRequestQueue().also {
                manager.loaders[id] = it
            }
        requests.enqueue(this, manager)
    }

    /**
     * The order of choice is as follows. An uninitialized adapter gets the pending unit. Otherwise
     * core units come first, then findMediation. The pending unit with the main adapter is the
     * fallback.
     */
    open fun selectLoader(mainAdapter: MainAdAdapter) {
        request.unitId = ""

        val isInit = mainAdapter.isInitialized
        // Reset on every selection, so the next startLoading reselects for as long as the adapter
        // stays uninitialized.
        needInit = isInit.not()

        if (isInit.not()) {
            if (CAS.settings.debugMode) {
                CASLog.log(
                    null,
                    StringBuilder().append(logTag).append(": Ads has not been initialized yet "),
                    Log.DEBUG,
                    "CAS.AI"
                )
            }
            request.unitInfo = MainAdKeys.pendingUnit
            request.adapter = mainAdapter
            return
        }
        request.unitInfo = null
        request.adapter = null

        // Each pass takes the first core unit for the format. The loop ends when there is none or
        // when its adapter can be obtained.
        do {
            val adapterData = mainAdapter.adapterData
            val format = request.format
            // Core units with a positive floor are collected once per format
            val mediationUnit = synchronized(adapterData.lock) {
                // Example: with floors [0.5, 0, 1.2] and unit labels [Core A, Core B, X], only
                // index 0 qualifies, because index 1 has no positive floor and index 2 is not
                // Core. Later calls reuse the stored list.
                val list = adapterData.formatUnits[format.value]
                if (list != null) {
                    list.firstOrNull()
                } else {
                    val coreUnits = ArrayList<MediationUnitInfo>()
                    adapterData.formatUnits[format.value] = coreUnits
                    val floors = adapterData.prices.floors[format.value]
                    if (floors != null && floors.isNotEmpty()) {
                        floors.forEachIndexed { index, floor ->
                            if (floor > 0f) {
                                val unit = adapterData.prices.units.getOrNull(index)
                                if (unit != null && unit.label.startsWith("Core")) {
                                    coreUnits.add(unit)
                                }
                            }
                        }
                        coreUnits.firstOrNull()
                    } else {
                        null
                    }
                }
            }
            if (mediationUnit != null) {
                val adapter = mediationUnit.source.obtainAdapter(true)
                if (adapter != NoAdapter) {
                    if (CAS.settings.debugMode) {
                        CASLog.log(
                            null,
                            StringBuilder().append(logTag).append(": ")
                                .append("Select core ${mediationUnit.source.adapterName} loader").append(' '),
                            Log.DEBUG,
                            "CAS.AI"
                        )
                    }
                    // Records the casId as current before the core adapter's config is refreshed.
                    MainAdKeys.currentCasId = request.casId
                    request.unitInfo = mediationUnit
                    request.adapter = adapter
                    adapter.config.refresh(true)
                    return
                } else {
                    CASLog.log(
                        null,
                        StringBuilder().append(logTag).append(": ")
                            .append(
                                "Ads configuration requires integration of " +
                                        "${mediationUnit.source.adapterName} adapter version " +
                                        "${mediationUnit.source.adapterVersion}. " +
                                        "Please contact your account manager for support."
                            ).append(' '),
                        Log.WARN,
                        "CAS.AI"
                    )
                    // Marks the unit failed for this format before the next pass re-reads the
                    // list.
                    mainAdapter.adapterData.onUnitFailed(request.format, mediationUnit)
                }
            } else {
                break
            }
        } while (true)

        // Direct SDK mediation
        findMediation(mainAdapter.adapterData.prices)?.also {
            request.unitInfo = it
            request.adapter = it.source.obtainAdapter(true)
            if (CAS.settings.debugMode) {
                CASLog.log(
                    null,
                    StringBuilder().append(logTag).append(": ")
                        .append("Select direct ${it.source.adapterName} loader").append(' '),
                    Log.VERBOSE,
                    "CAS.AI"
                )
            }
        } ?: run {
            request.unitInfo = MainAdKeys.pendingUnit
            request.adapter = mainAdapter
        }
    }

    /**
     * Overridable hook; the default forwards the error, or null on success, to the request.
     */
    protected open fun onRequestError(error: AdError?) {
        request.reportError(error)
    }

    companion object {
        /**
         * Core-labelled units are failed in adapterData. Other units are penalized at their source
         * position in both the waterfall and the bidding lists of the format's controller, except
         * at position 32. The loader then restarts in mode 3.
         */
        fun handleCoreFailure(
            unit: MediationUnitInfo,
            manager: MainAdAdapter?,
            format: AdFormat,
            error: AdError,
            loader: AdContentLoader
        ) {
            if (unit.label.startsWith("Core")) {
                manager?.adapterData?.onUnitFailed(format, unit)
            } else {
                manager?.controllers?.get(format.value)?.let { controller ->
                    val position = unit.source.position
                    if (position != 32) {
                        controller.penalizeUnits(controller.waterfall, position, error)
                        controller.penalizeUnits(controller.bidding, position, error)
                    }
                }
            }
            loader.loadMode = 3
            // Called directly, because this companion is itself reached through CASHandler.post.
            loader.startLoading(format)
        }
    }

}
