package com.velvovik.internal.content

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log

import com.velvovik.internal.AdViewHolder
import com.velvovik.internal.CASLog
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.http.HttpCallback
import com.velvovik.internal.http.HttpRequests
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.main.MainAdKeys
import com.velvovik.internal.mediation.MediationAdapterRegistry
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.mediation.NoAdapter
import com.velvovik.internal.mediation.SourceConfig
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdLoaderUI
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS

import java.lang.ref.WeakReference
import java.util.HashMap

import okhttp3.Request

/**
 * Format-specific subclasses must implement the matching request interfaces (banner, native,
 * screen and so on), because several methods here cast this to them.
 */
abstract class AdRequest(
    format: AdFormat,
    casId: String
) : AdContentBase(casId), MediationAdUnitRequest, MediationInitAdCallback,
    MediationAdSignalRequest, MediationMutableAdUnitRequest, MediationAdContentRequest {

    /**
     * Bid floor; it is exposed as price and becomes the loaded ad's costPerMille when the ad
     * reports 0.0 with a nonzero revenuePrecision.
     */
    override var floor = 0.0
    /**
     * Null means no bid response; createLoader tries the agent path only when this is null, and
     * onAdLoaded sets revenuePrecision 2 when null, otherwise 1.
     */
    override var bidResponse: String? = null
    /**
     * Set in init, but applyUnitIdKey may switch it to NATIVE when a native-specific unit ID is
     * found, and every later step then uses NATIVE.
     */
    final override lateinit var format: AdFormat
    /**
     * Empty means not yet resolved; initAdapter fills it, and getUnitId returns it directly for
     * the key "id" once set.
     */
    override var unitId: String = ""
    /**
     * Renaming the JVM accessors to adapterValue keeps them from clashing with the explicit
     * getAdapter() and setAdapter(value) functions declared in this class.
     */
    @get:JvmName("adapterValue") @set:JvmName("adapterValue")
    var adapter: MediationAdapterBase? = null
    /**
     * A non-null reference here marks the request as a signal request: onInitAdSuccess and
     * onFailure both check it before the load path.
     */
    private val signalCallbackHolder = AdViewHolder<MediationAdSignalCallback>(null)
    private val loadCallbackHolder = AdViewHolder<MediationAdLoadCallback>(null)

    init {
        this.format = format
    }

    /**
     * Alias of the inherited source, so casId, adLoadSource and owner all read the same value.
     */
    override var casId: String
        get() = source
        set(value) {
            source = value
        }
    /**
     * Throws NullPointerException if the app holder has no context yet.
     */
    override val context: Context get() = Services.appHolder.context!!
    /** The request is not asked again before this time, after a failure. */
    @Volatile
    var penaltyUntil = 0L
    var adapterId: String? = null
    val adLoadSource: String get() = source
    /** The price of a bid: the floor of its request, which the mediation ranks units by. */
    var price: Double
        get() = floor
        set(value) {
            floor = value
        }
    /**
     * Alias of the inherited startTime, which startLoad and collectSignals reset when they begin.
     */
    var loadStartedAt: Long
        get() = startTime
        set(value) {
            startTime = value
        }
    /**
     * Alias of unitInfo; setSourceId may replace or clear it, and getParameter consults it first.
     */
    var networkInfo: MediationUnitInfo?
        get() = unitInfo
        set(value) {
            unitInfo = value
        }
    /** The ID whose reports name this request. */
    val owner: String get() = source

    /**
     * getLatency and loadLatency both return elapsedTime(), so they always agree.
     */
    fun getLatency(): Long = elapsedTime()

    fun loadLatency(): Long = elapsedTime()

    open fun onAdUnitReady(request: MediationAdUnitRequest) {}

    /**
     * Delegates to isCompatible, which accepts every request unless a subclass overrides it.
     */
    fun matches(request: AdRequest): Boolean = isCompatible(request)

    /** The order of a bid request among the units of its auction. */
    var priority = 0

    /** Loads for the load callback already set. */
    fun start() {
        // Does nothing when no callback was set or the weak reference has been collected.
        getLoadCallback()?.let { initAndLoadAd(it) }
    }

    /**
     * toNativeAdRequest calls this on the new native request, passing this request.
     */
    abstract fun setUnitRequest(request: MediationAdUnitRequest)

    /**
     * These casts throw ClassCastException when the subclass does not implement the requested
     * interface.
     */
    override fun forBannerAd(): MediationBannerAdRequest {
        return this as MediationBannerAdRequest
    }

    override fun forNativeAd(): MediationNativeAdRequest {
        return this as MediationNativeAdRequest
    }

    override fun forScreenAd(): MediationScreenAdRequest {
        return this as MediationScreenAdRequest
    }

    /**
     * Source ID 33 always installs the main unit info and the main adapter found for source. Any
     * other ID keeps the current adapter when its config network equals the ID; otherwise it
     * clears unitInfo and takes the registry adapter. Example: adapter on network 5 with sourceId
     * 5 is kept; sourceId 7 replaces it.
     */
    override fun setSourceId(sourceId: Int) {
        if (sourceId == 33) {
            unitInfo = MainAdKeys.mainUnitInfo
            adapter = MainAdKeys.findMainAdapter(source)
        } else {
            val oldAdapter = adapter
            if (oldAdapter == null || oldAdapter.config.network != sourceId) {
                unitInfo = null
                adapter = MediationAdapterRegistry
                    .getSource(sourceId).getAdapter(true)
            }
        }
    }

    fun setAdapter(value: MediationAdapterBase?) {
        adapter = value
    }

    /**
     * Returns null both when no callback was set and when the weakly held callback was collected.
     */
    fun getLoadCallback(): MediationAdLoadCallback? {
        return loadCallbackHolder.reference?.get()
    }

    /**
     * Builds the preference key as format.field, an underscore and key, plus the "mrec" suffix for
     * medium rectangles; so key "id" reads "<field>_id" or "<field>_idmrec". A missing value
     * reported as required fails the request with code 10 through onFailure.
     */
    override fun getUnitId(key: String, isRequired: Boolean, allowMrec: Boolean): String? {
        if (unitId.isNotEmpty() && key == "id") {
            return unitId
        }
        var prefKey = format.field + '_' + key

        // Medium rectangle keys may use the mrec suffix
        if (allowMrec && !MainAdKeys.mrecSuffixDisabled && format == AdFormat.MEDIUM_RECTANGLE) {
            prefKey += "mrec"
        }
        val result: String? = getStrParameter(prefKey)
        if (result.isNullOrEmpty()) {
            if (isRequired) {
                onFailure(AdError(10, "Required " + format.label + " Unit Id not set for key '" + key + "'"))
            }
            return null
        }
        return result
    }

    /**
     * A tag from the load callback wins; otherwise the format label is joined to the adapter's tag
     * or a placeholder.
     */
    override fun getLogTag(): String {
        val callback = getLoadCallback()
        callback?.getLogTag()?.let { return it }
        return format.label + " > " + (adapter?.getLogTag()
            ?: "(Adapter not set)")
    }

    /**
     * Unit-info parameters take precedence over the request's own parameters.
     */
    override fun getParameter(key: String): Any? {
        unitInfo?.getParameter(key)?.let { return it }
        return super.getParameter(key)
    }

    /**
     * Only stores the callback and initializes; loading continues from onInitAdSuccess.
     */
    override fun initAndLoadAd(callback: MediationAdLoadCallback) {
        setLoadCallback(callback)
        initAdapter()
    }

    /**
     * Same start as initAndLoadAd, but the held signal callback makes onInitAdSuccess go to
     * collectSignals.
     */
    override fun initAndCollectSignals(callback: MediationAdSignalCallback) {
        setSignalCallback(callback)
        initAdapter()
    }

    /**
     * Entry point after initialization when no signal callback is held; a lost load callback is
     * logged and recorded by reportError instead of failing.
     */
    override fun loadAdContent() {
        val callback = getLoadCallback()
        if (callback == null) {
            CASLog.log(
                null,
                StringBuilder().append(getLogTag()).append(": Callback lost due loading process "),
                Log.ERROR,
                "CAS.AI"
            )
            reportError(null)
            return
        }
        loadAd(callback)
    }

    /**
     * Stores the callback again because the caller may reach here directly rather than through
     * initAndLoadAd.
     */
    override fun loadAd(callback: MediationAdLoadCallback) {
        setLoadCallback(callback)
        val adapter = adapter
        if (adapter == null) {
            onFailure(AdRenderError("Not set required info to load ad", Error()))
            return
        }

        // With the main adapter and a loader that still needs init, loading is not started here:
        // the loader is pointed at the adapter and initialization reruns, which leads back to
        // onInitAdSuccess.
        if (adapter is MainAdAdapter && callback is AdContentLoader && callback.needInit) {
            if (CAS.settings.debugMode) {
                CASLog.log(
                    null,
                    StringBuilder().append(callback.getLogTag())
                        .append(": Restart load process after Main adapter initialized "),
                    Log.VERBOSE,
                    "CAS.AI"
                )
            }
            // Posted to the handler rather than run inline, so the restart happens after the
            // current call returns.
            CASHandler.post {
                // Ad load called after completion init to MainAdapter
                callback.selectLoader(adapter)
                setLoadCallback(callback)
                initAdapter()
            }
            return
        }

        // Any exception from startLoad, including from adapter code it calls, becomes an
        // AdRenderError failure instead of escaping the handler thread.
        val task = Runnable {
            try {
                startLoad(null)
            } catch (e: Throwable) {
                onFailure(AdRenderError("Load source ad failed", e))
            }
        }

        // Default set of format bits that the network loads on the UI thread
        val config = adapter.config
        // Example: network 2 with an interstitial, which is not an ad view, yields format.bit and
        // loads on the UI thread; with a banner, an ad view, it yields 0 and loads on IO.
        val defaultInUi = when (config.network) {
            0 -> if (format != AdFormat.NATIVE) format.bit else 0
            2, 26 -> if (!format.isAdView) format.bit else 0
            10 -> format.bit
            28 -> if (format != AdFormat.NATIVE) format.bit else 0
            else -> 0
        }
        // The network's "in_ui_load" parameter overrides the default mask. All bits of the format
        // must be set: with a mask of 6, a format bit of 2 runs on main, a bit of 8 runs on IO.
        val inUiLoad = config.getIntParameter("in_ui_load", defaultInUi)
        val formatBit = format.bit
        if ((inUiLoad and formatBit) == formatBit) CASHandler.main(task)
        else CASHandler.postIO(task)
    }

    /**
     * Passing null clears the callback; a non-null callback is held weakly, so it may later read
     * as null.
     */
    fun setLoadCallback(callback: MediationAdLoadCallback?) {
        loadCallbackHolder.reference = callback?.let { WeakReference(it) }
    }

    fun setSignalCallback(callback: MediationAdSignalCallback?) {
        signalCallbackHolder.reference = callback?.let { WeakReference(it) }
    }

    /**
     * The callback is stored before resolving the adapter so that a resolve failure in onFailure
     * reaches the signal callback.
     */
    override fun collectSignals(callback: MediationAdSignalCallback) {
        setSignalCallback(callback)

        val adapter = resolveAdapter() ?: return
        val task = Runnable {
            // Stored again inside the task, since onSuccess or onFailure may have cleared it
            // before the task ran.
            setSignalCallback(callback)
            startTime = System.currentTimeMillis()
            if (CAS.settings.debugMode) {
                CASLog.log(
                    null,
                    StringBuilder().append(getLogTag()).append(": ")
                        .append("Collect signals [$unitId; ${if (CASHandler.isMainThread()) "UI" else "BG"}]")
                        .append(' '),
                    Log.DEBUG,
                    "CAS.AI"
                )
            }
            try {
                adapter.collectSignals(this)
                // A callback still held means the adapter has not yet answered synchronously
                // through onSuccess or onFailure.
                if (signalCallbackHolder.reference?.get() != null) {
                    // Signals are not ready yet, wait for them with a timeout
                    cancelJob()
                    CASHandler.post(3000, this)
                }
            } catch (e: ActivityNotFoundException) {
                onFailure(AdError(0, "Required context (Activity) not found"))
            } catch (e: Throwable) {
                onFailure(AdRenderError("Collect signals exception", e))
            }
        }

        // Only the exact value 1 selects the main thread; the default is 1 for network 10 and 0
        // otherwise.
        if (adapter.config.getIntParameter(
                "in_ui_signals",
                if (adapter.config.network == 10) 1 else 0
            ) == 1
        ) CASHandler.main(task)
        else CASHandler.post(task)
    }

    /**
     * Caches the resolved adapter. A missing unit source gives a render error; the NoAdapter
     * placeholder gives error code 7; both return null after reporting.
     */
    fun resolveAdapter(): MediationAdapterBase? {
        adapter?.let { return it }
        val base = unitInfo?.source?.getAdapter(true)
        if (base == null) {
            onFailure(AdRenderError("Not set required info to load ad", Error()))
            return null
        }
        if (base === NoAdapter.instance) {
            onFailure(AdError(7))
            return null
        }
        adapter = base
        return base
    }

    /**
     * Every failure here goes through onFailure, so it reaches whichever callback, signal or load,
     * is held.
     */
    fun initAdapter() {
        val adapter = resolveAdapter() ?: return

        // Unit ID lookup is skipped when one is already set or the adapter is the main adapter.
        if (unitId.isEmpty() && adapter !is MainAdAdapter) {
            val config = adapter.config
            val network = config.network
            val keyUsedType = when (network) {
                2, 7, 13, 26, 31, 33 -> null // Use SDK init without UnitID

                else -> "id"
            }

            if (keyUsedType == null) {
                // These networks take unitLabel as the unit ID instead of a configured key.
                unitId = unitLabel
            } else {
                // A network-specific key is tried first, then "id". Example: network 1 tries
                // "PlacementID", then "id"; if both are missing, the error names "PlacementID".
                val networkKey = when (network) {
                    0 -> "AdUnit"
                    1, 4 -> "PlacementID"
                    5 -> "zoneID"
                    10 -> "PlacementID"
                    else -> null
                }

                if ((networkKey == null || !applyUnitIdKey(config, networkKey)) && !applyUnitIdKey(
                        config,
                        keyUsedType
                    )
                ) {
                    onFailure(AdError(
                        10,
                        "Required " + format.label + " Unit Id not set for key '" +
                                (networkKey ?: keyUsedType) + "'"
                    ))
                    return
                }
            }
        }

        try {
            // The request is passed to resolveAppId; a null instance skips both the parameter copy
            // and initialize, and no callback is invoked here.
            val instance = adapter.config.resolveAppId(source, this)
            if (instance != null) {
                // Only fills an empty config unitInfo, so the first request that initializes the
                // adapter sets it.
                if (adapter.config.unitInfo == null) adapter.config.unitInfo = unitInfo
                synchronized(lock) {
                    parameters?.forEach { (key, value) ->
                        instance.setParameter(key, value)
                    }
                }
                // This request implements MediationInitAdCallback; onInitAdSuccess continues the
                // flow and onInitAdFailure becomes onFailure.
                instance.initialize()
            }
        } catch (e: Throwable) {
            onFailure(AdRenderError("Initialize adapter exception", e))
        }
    }

    /**
     * For a non-native format, a native-specific key is tried first:
     * "<field>_<nativefield>_<key>", then for ad views with key "id" also
     * "<field>_<nativefield>id". A hit switches format to NATIVE for the rest of the request.
     */
    fun applyUnitIdKey(sourceConfig: SourceConfig, key: String): Boolean {
        var keyFormat = ""
        var result: Any? = null
        if (format != AdFormat.NATIVE) {
            keyFormat = format.field + '_' + AdFormat.NATIVE.field
            result = getParameter(keyFormat + '_' + key)
            if (result == null && format.isAdView && key == "id") {
                result = getParameter(keyFormat + key)
            }
            if (result != null) {
                format = AdFormat.NATIVE
            }
        }
        if (result == null) {
            keyFormat = ""

            // Whether the medium rectangle key gets the "mrec" suffix depends on the network's
            // "uniq_mrec" parameter, which defaults to 1 only for the listed networks.
            if (!MainAdKeys.mrecSuffixDisabled && format == AdFormat.MEDIUM_RECTANGLE) {
                val mrecDefaultFlag = when (sourceConfig.network) {
                    1, 5, 11, 14, 16, 24, 19, 20, 27, 28, 29 -> true

                    else -> false
                }
                val useMrecKey = sourceConfig.getIntParameter(
                    "uniq_mrec",
                    if (mrecDefaultFlag) 1 else 0
                ) == 1
                if (useMrecKey) keyFormat = "mrec"
            }
            // The suffix goes after the key, for example "<field>_idmrec".
            result = getParameter(format.field + '_' + key + keyFormat)
        }
        if (result != null) {
            // Any non-null parameter value is accepted and stored in its string form.
            unitId = result.toString()
            return true
        }
        return false
    }

    /**
     * Delivers collected signals once; without a held callback the signals are dropped with a
     * warning.
     */
    override fun onSuccess(signalsData: String) {
        cancelJob()

        val callback = signalCallbackHolder.reference?.get() ?: run {
            CASLog.log(
                null,
                StringBuilder().append(getLogTag()).append(": Collect signals success but callback is not set "),
                Log.WARN,
                "CAS.AI"
            )
            return
        }
        // Cleared before the callback runs, so a later onFailure takes the load path instead of
        // the signal path.
        setSignalCallback(null)
        if (CAS.settings.debugMode) {
            CASLog.log(
                null,
                StringBuilder().append(getLogTag()).append(": ")
                    .append("Signals [" + elapsedTime() + " ms]: " + signalsData.replace('\n', ' '))
                    .append(' '),
                Log.DEBUG,
                "CAS.AI"
            )
        }

        try {
            callback.onSignalAdSuccess(signalsData)
        } catch (e: Throwable) {
            CASLog.log(e, StringBuilder().append(getLogTag()).append(": Signal success "), Log.ERROR, "CAS.AI")
        }
    }

    /**
     * A held signal callback takes precedence: the error goes to it alone and the load callback is
     * left untouched.
     */
    override fun onFailure(error: AdError) {
        val signalCallback = signalCallbackHolder.reference?.get()
        if (signalCallback != null) {
            super.onFailure(error)
            setSignalCallback(null)
            try {
                signalCallback.onSignalAdFailure(error)
            } catch (e: Throwable) {
                CASLog.log(e, StringBuilder().append(getLogTag()).append(": Signal failure "), Log.ERROR, "CAS.AI")
            }
            return
        }

        super.onFailure(error)

        val callback = getLoadCallback() ?: run {
            // Request already completed
            CASLog.log(
                null,
                StringBuilder().append(getLogTag()).append(": Ad load failure after request completed "),
                Log.ERROR,
                "CAS.AI"
            )
            reportError(null)
            return
        }
        // Error code 8 leaves the load callback in place, so a later onAdLoaded or onFailure can
        // still reach it.
        if (error.code != 8) {
            setLoadCallback(null)
        }

        // Send Loss notice
        findParameter("cas_loss_url")?.toString()?.let { lossUrl ->
            if (!lossUrl.contains("\${AUCTION_LOSS}")) {
                if (CAS.settings.debugMode) {
                    CASLog.log(
                        null,
                        StringBuilder().append(getLogTag()).append(": Loss notice on load content failed "),
                        Log.VERBOSE,
                        "CAS.AI"
                    )
                }
                // The loss URL is requested only when it no longer contains the literal
                // ${AUCTION_LOSS} macro.
                val builder = HttpRequests.prepare(Request.Builder().url(lossUrl))
                HttpCallback(builder, this, 0).run()
            }
        }

        try {
            var finalError = error
            val unit = unitInfo
            // Code 10 messages are prefixed with the source name, unless the source ID is 33 or
            // the unit label starts with "Core"; for example, "Required ... Unit Id not set"
            // becomes "<source name>: Required ... Unit Id not set".
            if (unit != null && error.code == 10 && unit.source.sourceId != 33 && !unit.label.startsWith(
                    "Core"
                )
            ) {
                finalError = AdError(error.code, unit.source.name + ": " + error.message)
            }

            callback.onAdLoadFailure(this, finalError)
        } catch (e: Throwable) {
            CASLog.log(e, StringBuilder().append(getLogTag()).append(": Load failure "), Log.ERROR, "CAS.AI")
        }
    }

    /**
     * Records the failure on the main adapter for source, if there is one. Ad-view formats share
     * slot 0, other formats use format.value, and a slot is created on first use.
     */
    fun reportError(error: AdError?) {
        MainAdKeys.findMainAdapter(source)?.let {
            val index = if (format.isAdView) 0 else format.value
            var slot = it.failures[index]
            if (slot == null) {
                slot = AdFailureSlot()
                it.failures[index] = slot
            }
            slot.record(this, error)
        }
    }

    /**
     * Routes on whether a signal callback is still held; a collected signal callback makes this
     * fall through to loading.
     */
    override fun onInitAdSuccess() {
        val callback = signalCallbackHolder.reference?.get()
        if (callback != null) collectSignals(callback)
        else loadAdContent()
    }

    override fun onInitAdFailure(error: AdError) {
        onFailure(error)
    }

    open fun isCompatible(request: AdRequest): Boolean {
        return true
    }

    /**
     * Fills gaps only: the ad keeps its own unit ID, and a source ID of 33 is replaced by the unit
     * info's source, or by the adapter's network when there is no unit info.
     */
    fun applyAdSourceInfo(ad: MediationAd) {
        if (ad.unitId.isEmpty()) {
            ad.unitId = unitId
        }
        if (ad.sourceId == 33) {
            unitInfo?.let { ad.sourceId = it.source.sourceId } ?: adapter?.let {
                ad.sourceId = it.config.network
            }
        }
    }

    /**
     * Without a load callback the ad is destroyed instead of being delivered, since nothing would
     * own it.
     */
    override fun onAdLoaded(request: MediationAdUnitRequest?, ad: MediationAd) {
        cancelJob()
        val callback = getLoadCallback()
        applyAdSourceInfo(ad)

        if (callback == null) {
            Log.println(
                Log.ERROR,
                "CAS.AI",
                getLogTag() + " > " + AdNetwork.getDisplayName(ad.sourceId) +
                        ": Ad loaded after request completed. Ad destroying cause request callback not set."
            )
            try {
                ad.destroy()
            } catch (e: Throwable) {
                CASLog.log(e, StringBuilder().append(getLogTag()).append(": On Destroy "), Log.ERROR, "CAS.AI")
            }
            return
        }

        // The bid's creative ID is used only when the ad has none of its own.
        val creativeId = findParameter("cas_bid_crid") as? String
        if (creativeId != null && ad.creativeId == null) {
            ad.creativeId = creativeId
        }

        // User parameters are copied into existing extras under lock; extras are created only for
        // non-bid ads with unit info, labelled "Lost" when the ad's source differs from the
        // unit's.
        synchronized(lock) {
            val userParams = parameters
            if (!userParams.isNullOrEmpty()) {
                ad.extras?.let {
                    for ((key, value) in userParams) {
                        it.setParameter(key, value)
                    }
                }
            }
            val adapterSource = unitInfo
            if (adapterSource != null && ad.extras == null && ad !is MediationAdBid) {
                val params = if (userParams.isNullOrEmpty()) null
                else HashMap(userParams)
                ad.extras = if (adapterSource.source.sourceId == ad.sourceId) AdParameters(
                    params,
                    adapterSource.label,
                    "cas",
                    adapterSource.source
                )
                else AdParameters(
                    params,
                    "Lost",
                    "cas",
                    MediationAdapterRegistry.getSource(ad.sourceId)
                )
            }
        }

        // Example: floor 1.5, an ad with costPerMille 0.0 and nonzero precision, no bid response:
        // costPerMille becomes 1.5 and precision 2.
        if (ad.costPerMille == 0.0 && ad.revenuePrecision != 0 && ad !is MediationAdBid) {
            ad.costPerMille = floor
            ad.revenuePrecision = if (this.bidResponse == null) 2 else 1
        }

        if (CAS.settings.debugMode) {
            Log.println(
                Log.DEBUG,
                "CAS.AI",
                getLogTag() + " > " + AdNetwork.getDisplayName(ad.sourceId) + ": " +
                        (if (ad is MediationAdBid) "Bid " else "Content loaded ") +
                        "\$" + Services.moneyFormat.format(ad.costPerMille) +
                        " [" + elapsedTime() + " ms]"
            )
        }
        // Cleared before the success call, so a second onAdLoaded finds no callback and destroys
        // its ad.
        setLoadCallback(null)
        callback.onAdLoadSuccess(request ?: this, ad)
    }

    /**
     * customLoader, when given, replaces createLoader; loadAd passes null.
     */
    fun startLoad(customLoader: MediationAgent?) {
        if (getLoadCallback() == null) {
            CASLog.log(
                null,
                StringBuilder().append(getLogTag()).append(": Callback lost due loading process "),
                Log.ERROR,
                "CAS.AI"
            )
            reportError(null)
            return
        }
        val adapter = resolveAdapter() ?: return
        if (CAS.settings.debugMode) {
            val message = "Load Ad [$unitId; \$${Services.moneyFormat.format(floor)}; ${
                if (CASHandler.isMainThread()) "UI" else "BG"
            }; ${
                bidResponse?.run {
                    take(40).replace("\n", "") + "..."
                } ?: ""
            }]"
            CASLog.log(
                null,
                StringBuilder().append(getLogTag()).append(": ").append(message).append(' '),
                Log.DEBUG,
                "CAS.AI"
            )
        }

        // Reset here so that latency and the logged elapsed time cover only this load attempt.
        startTime = System.currentTimeMillis()
        val loader: MediationAdLoader? = customLoader ?: try {
            createLoader(adapter)
        } catch (e: ActivityNotFoundException) {
            onFailure(AdError(0, "Required context (Activity) not found"))
            return
        } catch (e: Throwable) {
            onFailure(AdRenderError("Adapter loader exception", e))
            return
        }

        // A null loader matches none of the branches below, so nothing starts.
        getLoadCallback()?.onAdLoadBegin(this, loader)

        when (loader) {
            is MediationAd -> applyAdSourceInfo(loader)
        }

        // A loader may be both Work and UI: the work part runs on the current thread first, and an
        // exception there returns before the UI part is posted.
        when (loader) {
            is MediationAdLoaderWork -> {
                try {
                    loader.loadAd(this)
                } catch (e: ActivityNotFoundException) {
                    onFailure(AdError(0, "Required context (Activity) not found"))
                    return
                } catch (e: Throwable) {
                    onFailure(AdRenderError("Loader Work exception", e))
                    return
                }
            }
        }

        when (loader) {
            is MediationAdLoaderUI -> CASHandler.main(Runnable {
                try {
                    loader.loadAdUI(this)
                } catch (e: ActivityNotFoundException) {
                    onFailure(AdError(0, "Required context (Activity) not found"))
                } catch (e: Throwable) {
                    onFailure(AdRenderError("Loader UI exception", e))
                }
            })
        }
    }

    /**
     * For a MediationAdapter with unit info and no bid response, an agent is tried first;
     * NotImplementedError or any other exception falls through to the format-based loadAd.
     * Example: format.value 5 asks initBanner for a medium rectangle.
     */
    open fun createLoader(adapter: MediationAdapterBase): MediationAdLoader? {
        if (adapter is MediationAdapter) {
            val unit = unitInfo
            if (bidResponse == null && unit != null) {
                var agent: MediationAgent? = null
                try {
                    agent = when (format.value) {
                        1 -> adapter.initInterstitial(unit)
                        2 -> adapter.initRewarded(unit)
                        5 -> adapter.initBanner(
                            unit,
                            AdSize.MEDIUM_RECTANGLE
                        )

                        0, 6 -> adapter.initBanner(
                            unit,
                            (this as MediationBannerAdRequest).adSize
                        )

                        else -> null
                    }
                } catch (ignored: NotImplementedError) {
                } catch (e: Throwable) {
                    if (CAS.settings.debugMode) {
                        CASLog.log(
                            null,
                            StringBuilder().append(getLogTag()).append(": ")
                                .append("(Obsolete) Create agent failed: $e").append(' '),
                            Log.DEBUG,
                            "CAS.AI"
                        )
                    }
                }
                if (agent != null) return agent
            }
        }
        // Each branch casts this to the format's request interface, so the subclass must implement
        // it; an unknown value fails with code 10 and returns null.
        return when (format.value) {
            0, 5, 6 -> adapter.loadAd(this as MediationBannerAdRequest)
            1 -> adapter.loadAd(this as MediationInterstitialAdRequest)
            2 -> adapter.loadAd(this as MediationRewardedAdRequest)
            3 -> adapter.loadAd(this as MediationAppOpenAdRequest)
            4 -> adapter.loadAd(this as MediationNativeAdRequest)
            else -> {
                failNotImplemented()
                null
            }
        }
    }

    fun failNotImplemented() {
        onFailure(AdError(10, "Format not implemented"))
    }

    /**
     * The new native request gets this request's unit data, adapter, bid, floor and parameters,
     * and is linked back to this request through setUnitRequest.
     */
    fun toNativeAdRequest(): NativeAdRequest {
        return MainAdKeys.createNativeRequest(format, source).apply {
            setUnitRequest(this@AdRequest)
            unitId = this@AdRequest.unitId
            unitInfo = this@AdRequest.unitInfo
            setAdapter(this@AdRequest.adapter)
            bidResponse = this@AdRequest.bidResponse
            floor = this@AdRequest.floor

            synchronized(this@AdRequest.lock) {
                parameters = this@AdRequest.parameters
            }
        }
    }

    fun getAdapter(): MediationAdapterBase? = adapter
}
