package com.velvovik.internal.mediation

import com.velvovik.internal.CASUtils
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.main.MainAdKeys
import com.velvovik.internal.main.PredefinedPrices
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork

/**
 * The ad networks the mediation knows: id, name and the class of the network's adapter. A network
 * whose adapter class is not in the build resolves to NoAdapter.
 */
enum class MediationAdapterSource(private val netId: Int, @JvmField val componentName: String, private val adapterClass: String?) : AdSource {
    /**
     * Entries with a null adapter class always resolve to NoAdapter, except MAIN, which looks its
     * adapter up by the current CAS ID.
     */
    ADMOB(0, "AdMob", null),
    IS(5, "IronSource", null),
    ENDLESS(12, "Endless", null),
    MAX(13, "AppLovin", null),
    PAGINATION(14, "LastPage", null),
    STANDIN_A(40, "StandInNetworkA", "com.cleversolutions.standin.StandInAdapter"),
    STANDIN_B(41, "StandInNetworkB", "com.cleversolutions.standin.StandInAdapter"),
    STANDIN_BIDDER(42, "StandInBidder", "com.cleversolutions.standin.StandInBidderAdapter"),
    STANDIN_SDK_BIDDER(43, "StandInSdkBidder", "com.cleversolutions.standin.StandInSdkBidderAdapter"),
    MAIN(33, "CAS", null),
    /**
     * -1 is also what AdSource.fromJson reads when "net" is missing, so such JSON lands here.
     */
    UNKNOWN(-1, "Unknown", null);

    /**
     * Volatile so that the unlocked read in resolve sees an adapter another thread published.
     */
    @Volatile
    private var adapter: MediationAdapterBase? = null

    override fun getId(): Int = netId

    override fun getName(): String = componentName

    override fun resolve(create: Boolean): MediationAdapterBase {
        // MAIN is looked up on each call and never cached, so it follows a change of the current
        // CAS ID.
        if (this == MAIN) return MainAdKeys.findMainAdapter(MainAdKeys.currentCasId) ?: NoAdapter
        adapter?.let { return it }
        // Without create, an adapter not made yet reads as NoAdapter and nothing is instantiated.
        if (!create) return NoAdapter
        synchronized(this) {
            // Checked again under the lock: two threads may both pass the first check, and only
            // one may create the adapter.
            adapter?.let { return it }
            val created = adapterClass?.let { CASUtils.findClass(it) }?.let {
                try {
                    // The class needs a no-argument constructor. Any failure here, a wrong type
                    // included, gives NoAdapter.
                    it.getDeclaredConstructor().newInstance() as MediationAdapterBase
                } catch (e: Throwable) {
                    null
                }
            } ?: return NoAdapter
            // The network id is set before the adapter is published, so no reader sees it without
            // one.
            created.config.network = netId
            adapter = created
            return created
        }
    }

    companion object {
        /**
         * An id that no entry has gives UNKNOWN, never null.
         */
        @JvmStatic
        fun forId(id: Int): MediationAdapterSource = values().firstOrNull { it.netId == id } ?: UNKNOWN

        /** The network a host mediation names, or the fallback for one the mediation does not know. */
        @JvmStatic
        fun forName(name: String?, fallback: MediationAdapterSource): MediationAdapterSource =
            values().firstOrNull { it.componentName.equals(name, true) } ?: fallback
    }
}

/**
 * All four lookups are the same call: forId by network id, with UNKNOWN when nothing matches.
 */
object MediationAdapterRegistry {
    @JvmStatic
    fun getSource(id: Int): AdSource = MediationAdapterSource.forId(id)

    @JvmStatic
    fun find(id: Int): AdSource = getSource(id)

    @JvmStatic
    fun getAdapterInfo(network: Int): AdSource = getSource(network)

    @JvmStatic
    fun findByNetwork(network: Int): AdSource = getSource(network)
}

/** The adapter of a network that is not in the build: it loads nothing. */
object NoAdapter : MediationAdapterBase() {
    val instance: NoAdapter get() = this

    /**
     * Start always fails with code 7, so waiting requests get onInitAdFailure.
     */
    override fun initAdapter(appId: String, callback: (AdError?) -> Unit) = callback(AdError(7))
}

/**
 * The config of one adapter: its network, app id and remote parameters. resolveAppId with a
 * request gives the step that starts the adapter before the request loads.
 */
class SourceConfig(@JvmField val adapter: MediationAdapterBase) : MediationAdBase() {
    /** Units of the adapter's own network stay in the waterfall. */
    @JvmField
    var transferTo = true
    /** The kind of the network's adapter, from the remote configuration. */
    val adTypeId: Int get() = getIntParameter("ad_type", 0)
    /**
     * Requests waiting for the adapter to start. The list's own lock also guards initState.
     */
    private val waiting = ArrayList<AdapterInit>()

    /** The units and predefined prices of the main adapter's remote configuration. */
    val mediation: Mediation get() = Mediation((adapter as? MainAdAdapter)?.adapterData?.prices ?: PredefinedPrices())

    class Mediation(prices: PredefinedPrices) {
        @JvmField
        val units = prices.units
        @JvmField
        val predefinedPrices = prices.floors
    }

    fun getLoader(casId: String, extra: Any?): MainAdAdapter.RemoteConfigLoader? =
        (adapter as? MainAdAdapter)?.configLoader()

    fun getOption(key: String): Any? = getParameter(key)

    /**
     * A number means true only when it is 1. A string must be exactly "true" or "false", otherwise
     * this is null.
     */
    fun getBoolean(key: String): Boolean? = when (val value = getParameter(key)) {
        is Boolean -> value
        is Number -> value.toInt() == 1
        is String -> value.toBooleanStrictOrNull()
        else -> null
    }

    /**
     * Missing or unreadable values count as disabled.
     */
    fun isEnabled(key: String): Boolean = getBoolean(key) == true

    /** Reads the app id again from the unit that is selected now. */
    fun refresh(force: Boolean) {
        if (force) appId = ""
    }

    fun resolveAppId(casId: String, request: AdRequest): AdapterInit {
        // appId is set from the ID's prices and the request's unit first, because initialize
        // starts the adapter with config.appId.
        resolveAppId(MainAdKeys.findAdapter(casId)?.adapterData?.prices, request.unitInfo)
        return AdapterInit(this, request)
    }

    /** Starts the adapter once; the requests that arrive meanwhile wait for it. */
    class AdapterInit(private val config: SourceConfig, private val request: AdRequest) {
        fun setParameter(key: String, value: Any?) = config.setParameter(key, value)

        fun initialize() {
            // State is checked and set in one lock, so only one request starts the adapter. State
            // 2 means started and 10 means starting. Any other state, 1 after a failure included,
            // starts it again.
            val start = synchronized(config.waiting) {
                when (config.initState) {
                    2 -> null
                    10 -> {
                        config.waiting.add(this)
                        false
                    }
                    else -> {
                        config.initState = 10
                        config.waiting.add(this)
                        true
                    }
                }
            }
            when (start) {
                // Already started, so the request goes on at once.
                null -> request.onInitAdSuccess()
                true -> config.adapter.initAdapter(config.appId) { error ->
                    val waiting = synchronized(config.waiting) {
                        config.initState = if (error == null) 2 else 1
                        config.error = error
                        ArrayList(config.waiting).also { config.waiting.clear() }
                    }
                    // Requests continue outside the lock, each told the one shared result.
                    for (init in waiting) {
                        if (error == null) init.request.onInitAdSuccess() else init.request.onInitAdFailure(error)
                    }
                }
                // A start is under way: this request is already in the list and hears the result
                // with the others.
                false -> {}
            }
        }
    }
}
