package com.velvovik.internal.main

import com.velvovik.internal.content.banner.BannerRequest
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.content.screen.ScreenAdUnit
import com.velvovik.internal.mediation.MediationAdapterSource
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.sdk.AdFormat
import java.util.concurrent.ConcurrentHashMap

/** The main adapter of each CAS ID, and the requests and tasks made for it. */
object MainAdKeys {
    private val adapters = ConcurrentHashMap<String, MainAdAdapter>()

    /**
     * The ID that loads ads through a network's own mediation now; until a Core unit picks one,
     * the first ID given a main adapter serves the bridges.
     */
    @Volatile
    var currentCasId = ""

    /** The unit of a request served by the main adapter itself. */
    val pendingUnit = MediationUnitInfo(MediationAdapterSource.MAIN, "Main")
    val mainUnitInfo: MediationUnitInfo get() = pendingUnit

    /** Medium rectangles use their own "mrec_" keys. */
    var isMrecEnabled = false
    /** Medium rectangle unit ids take no "mrec" suffix. */
    var mrecSuffixDisabled = false

    fun findAdapter(casId: String): MainAdAdapter? = adapters[casId]

    fun findMainAdapter(casId: String): MainAdAdapter? = adapters[casId]

    fun getAdapter(casId: String): MainAdAdapter? = adapters[casId]

    fun getAdapter(adLoader: MainAdLoader?): MainAdAdapter? = adLoader?.let { adapters[it.casId] }

    fun getOrCreateAdapter(casId: String): MainAdAdapter =
        adapters.getOrPut(casId) {
            // If no ID is set yet, the first ID to get an adapter becomes currentCasId.
            if (currentCasId.isEmpty()) currentCasId = casId
            MainAdAdapter(casId)
        }

    /** Every main adapter hears that initialization has completed. */
    fun notifyInitialized() {
        // Adapters that have no configuration yet ignore this call in onServicesReady.
        for (adapter in adapters.values) adapter.onServicesReady()
    }

    /** The request of one network unit: a banner, screen or native request by format. */
    fun createRequest(format: AdFormat, casId: String): NativeAdRequest = when {
        // isAdView is checked before NATIVE, so any ad-view format gets a BannerRequest; the
        // remaining formats get fullscreen requests.
        format.isAdView -> BannerRequest(format, casId)
        format == AdFormat.NATIVE -> NativeAdRequest(casId)
        else -> ScreenAdUnit(format, casId)
    }

    fun createNativeRequest(format: AdFormat, casId: String): NativeAdRequest = createRequest(format, casId)

    /**
     * A null owner falls back to currentCasId.
     */
    fun createTask(id: Int, owner: Any?): AdTask? = AdTask(id, owner?.toString() ?: currentCasId)

    /**
     * Null when the loader is null or its ID has no adapter; unlike MainAdLoader.config, this
     * never creates an adapter.
     */
    fun getRewardTask(id: Int, adLoader: MainAdLoader?): AdTask? =
        getAdapter(adLoader)?.adapterData?.getTask(id)
}

typealias MainAdRegistry = MainAdKeys

/** The handle of an ID's main loader: its config and its report tasks. */
class MainAdLoader(@JvmField val casId: String) {
    /**
     * Reading config creates the adapter for casId when none exists.
     */
    val config get() = MainAdKeys.getOrCreateAdapter(casId).config
    val adLoader: MainAdLoader get() = this

    fun getRewardTask(id: Int): AdTask? = MainAdKeys.getRewardTask(id, this)
}

fun interface ServicesListener {
    fun applyServices(services: MainAdapterData)
}
