/*
 * For one CAS ID, fetches the remote configuration once on the IO thread, applies it on the
 * handler thread and builds a MediationController for each format, indexed by format.value.
 * Requests that arrive earlier wait in initWaiters and are released with null or with the error.
 * Init listeners wait until onServicesReady, which acts only after applyConfig has run. Each
 * loadAd overload goes through controllerFor, which fails a request whose format has no
 * controller. A failed fetch clears configRequested, so configLoader can hand out a new loader.
 */
package com.velvovik.internal.main

import android.util.Log
import com.velvovik.internal.content.AdFailureSlot
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.content.FormatRequestQueue
import com.velvovik.internal.mediation.AdManager
import com.velvovik.internal.mediation.AdUnitBuilder
import com.velvovik.internal.mediation.MediationController
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationSettings
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.standin.AdService
import org.json.JSONObject

/**
 * The adapter of one CAS ID: it loads the ID's remote configuration, builds the mediation of each
 * format from it, and serves each format's loads through that mediation.
 */
class MainAdAdapter(@JvmField val casId: String) : MediationAdapterBase() {
    @Volatile
    var manager: AdManager? = null
    @JvmField
    val adapterData = MainAdapterData()
    /** The remote settings of the main unit. */
    @Volatile
    var unitInfo = UnitSettings(MediationSettings(emptyMap()))
    val framework = Framework()
    /**
     * The arrays of 7 are indexed by AdFormat.value, so every format's value must lie between 0
     * and 6.
     */
    @JvmField
    val loaders = arrayOfNulls<FormatRequestQueue>(7)
    @JvmField
    val controllers = arrayOfNulls<MediationController>(7)
    val units: Array<MediationController?> get() = controllers
    @JvmField
    val failures = arrayOfNulls<AdFailureSlot>(7)
    val services: MainAdapterData get() = adapterData

    @Volatile
    var isInitialized = false
        private set
    private var configRequested = false
    private var notified = false
    private val initListeners = ArrayList<InitializationListener>()
    private val initWaiters = ArrayList<(AdError?) -> Unit>()

    init {
        config.network = 33
    }

    class UnitSettings(@JvmField val settings: MediationSettings)
    class Framework {
        val bannerConfig = BannerConfig()
    }

    class BannerConfig {
        /** Seconds between banner refreshes from the remote configuration; -1 when not set. */
        @Volatile
        var refreshInterval = -1
    }

    fun addInitListener(listener: InitializationListener) {
        // notifyListeners sets notified and copies the list under this same lock. A listener added
        // meanwhile is therefore either in the copy or called at once, but never both.
        val now = synchronized(initListeners) {
            if (notified) true else {
                initListeners.add(listener)
                false
            }
        }
        // A late listener gets the current configuration on the main thread.
        if (now) CASHandler.main { listener.onCASInitialized(configuration(null)) }
    }

    /** The loader of the remote configuration; it is asked once. */
    fun configLoader(): RemoteConfigLoader? = synchronized(this) {
        // Only the first caller gets a loader. Later callers get null until failConfig resets the
        // flag.
        if (configRequested) null else {
            configRequested = true
            RemoteConfigLoader(this)
        }
    }

    class RemoteConfigLoader(private val adapter: MainAdAdapter) {
        fun initialize() {
            CASHandler.postIO {
                try {
                    // A JSON parse error lands in the same catch as a network error and goes down
                    // the failure path.
                    val json = JSONObject(AdService.fetchConfig(adapter.casId))
                    // The configuration is applied on the handler thread, not the IO thread.
                    CASHandler.post { adapter.applyConfig(json) }
                } catch (e: Throwable) {
                    Log.e("CAS.AI", "Service: Remote config of ${adapter.casId} failed", e)
                    CASHandler.post { adapter.failConfig(AdError(0, "Remote config: ${e.message}")) }
                }
            }
        }
    }

    /** Builds each format's mediation from the configuration, then waits for the consent flow. */
    fun applyConfig(json: JSONObject) {
        val prices = PredefinedPrices.fromJson(json)
        adapterData.prices = prices
        adapterData.remoteConfig = json
        json.optJSONObject("settings")?.let { settings ->
            for (key in settings.keys()) config.setParameter(key, settings.opt(key))
        }
        // unitInfo is rebuilt from all of config's parameters, including any that were set before
        // this configuration arrived.
        unitInfo = UnitSettings(MediationSettings(config.parameters?.toMap() ?: emptyMap()))
        framework.bannerConfig.refreshInterval = config.getIntParameter("banner_refresh", -1)
        json.optJSONObject("privacy")?.let {
            // An empty regulation string is stored as null, and a missing consentMode is stored as
            // 0.
            Services.settings.privacyRegulation = it.optString("regulation").ifEmpty { null }
            Services.settings.consentMode = it.optInt("consentMode", 0)
        }
        Services.consentManager.applyServices(adapterData)
        for (format in AdFormat.values()) {
            // Every format's slot is replaced; prices.floors gives null for a format that has no
            // row in the floors array.
            controllers[format.value] = AdUnitBuilder.buildAdUnits(format, casId, prices, prices.floors[format.value])
        }
        // isInitialized is set before the waiters are released, so from here on initAdapter
        // answers at once.
        isInitialized = true
        config.initState = 2
        releaseWaiters(null)
        Services.onRemoteConfig()
    }

    fun failConfig(error: AdError) {
        // Clearing the flag lets the next configLoader call try again. Listeners hear the error
        // but stay registered, so a later success notifies them again.
        configRequested = false
        releaseWaiters(error)
        notifyListeners(error.message)
    }

    /** Initialization has completed: the completion listeners hear it and autoload starts. */
    fun onServicesReady() {
        // Without a configuration nothing happens, and the listeners keep waiting.
        if (!isInitialized) return
        notifyListeners(null)
        manager?.onInitialized()
    }

    private fun notifyListeners(error: String?) {
        val listeners = synchronized(initListeners) {
            // Only success marks the listeners as notified and clears them; an error keeps the
            // same list.
            if (error == null) notified = true
            ArrayList(initListeners).also { if (error == null) initListeners.clear() }
        }
        val config = configuration(error)
        CASHandler.main {
            for (listener in listeners) listener.onCASInitialized(config)
        }
    }

    private fun configuration(error: String?): InitialConfiguration {
        // Until a manager is set, a new AdManager with no ad types stands in for it in the
        // configuration.
        val manager = manager ?: AdManager(0, casId)
        return InitialConfiguration(
            error, manager, Services.geo.countryCode,
            Services.settings.isAppliesGDPR(), Services.consentManager.dismissStatus
        )
    }

    /** A request of the main adapter is ready once the remote configuration has arrived. */
    override fun initAdapter(appId: String, callback: (AdError?) -> Unit) {
        val ready = synchronized(initWaiters) {
            if (isInitialized) true else {
                initWaiters.add(callback)
                false
            }
        }
        // When ready, the callback runs on the caller's thread; otherwise releaseWaiters calls it
        // later on the handler thread.
        if (ready) callback(null)
    }

    private fun releaseWaiters(error: AdError?) {
        // The list is copied and cleared under the lock and the waiters are called outside it, so
        // a waiter can call initAdapter again without blocking.
        val waiters = synchronized(initWaiters) { ArrayList(initWaiters).also { initWaiters.clear() } }
        for (waiter in waiters) waiter(error)
    }

    private fun controllerFor(request: Any): MediationAdLoader? {
        // Every request is cast to AdRequest; for a format without a controller the request is
        // failed with code 10 and null is returned.
        val format = (request as AdRequest).format
        val controller = controllers[format.value]
        if (controller == null) request.onFailure(AdError(10, "${format.label} is not configured for $casId"))
        return controller
    }

    override fun loadAd(request: MediationBannerAdRequest) = controllerFor(request)
    override fun loadAd(request: MediationInterstitialAdRequest) = controllerFor(request)
    override fun loadAd(request: MediationRewardedAdRequest) = controllerFor(request)
    override fun loadAd(request: MediationAppOpenAdRequest) = controllerFor(request)
    override fun loadAd(request: MediationNativeAdRequest) = controllerFor(request)
}
