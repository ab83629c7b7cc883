package com.velvovik.internal.content

import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.main.MainAdKeys
import com.velvovik.internal.main.MainAdLoader
import com.velvovik.internal.main.PredefinedPrices
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.MediationAdapterRegistry
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.services.Services
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationParameters
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdStatusHandler
import java.lang.ref.WeakReference

/** An error thrown while an ad was built or rendered. */
class AdRenderError(message: String, @JvmField val cause: Throwable) :
    AdError(0, "$message: ${cause.message ?: cause.javaClass.simpleName}")

/**
 * One loaded ad from binding to its end. The flags: 0x1 shown, 0x2 impression, 0x4 reward given,
 * 0x8 clicked, 0x10 failed show, 0x20 view attached.
 */
class AdImpression(
    @JvmField val ad: MediationAd,
    override val format: AdFormat,
    @JvmField val managerId: String,
    @JvmField val floor: Double,
    listener: MediationAdListener?
) : AdContentInfo, AdStatusHandler {
    /**
     * Written only under this object's lock, in addFlags and block; volatile so hasFlag can read
     * it without the lock.
     */
    @Volatile
    var flags = 0

    /** The main adapter's loader, as an impression's unit: its config and its reward tasks. */
    val adUnit: MainAdLoader get() = MainAdLoader(managerId)

    /** The main adapter: its config (adSource) and its services. */
    val source: MainAdAdapter get() = MainAdKeys.getOrCreateAdapter(managerId)

    override val network: String get() = AdNetwork.getDisplayName(ad.sourceId)
    override val sourceName: String get() = network
    /**
     * costPerMille is the price of a thousand impressions, so one impression earns a thousandth of
     * it: a CPM of 2.5 gives 0.0025.
     */
    override val revenue: Double get() = ad.costPerMille / 1000.0

    @Synchronized
    fun addFlags(flag: Int) {
        flags = flags or flag
    }

    /**
     * True only when every bit of flag is set, so a mask of several flags needs all of them.
     */
    fun hasFlag(flag: Int): Boolean = (flags and flag) == flag

    /** Sets the flag; true when it was set already. */
    @Synchronized
    fun block(flag: Int): Boolean {
        // The test and the set share one lock, so when two threads race on the same flag only one
        // of them sees false.
        if (hasFlag(flag)) return true
        flags = flags or flag
        return false
    }

    fun onClicked(ad: MediationAd, listener: MediationAdListener) {
        // Only the first click is reported; later clicks on the same impression send nothing.
        if (!block(0x8)) report(3)
    }

    fun recordClick(ad: MediationAd, listener: MediationAdListener) = onClicked(ad, listener)

    /** True only for the first impression of this ad; a won bid's billing notice goes with it. */
    fun tryAttach(ad: MediationAd, listener: MediationAdListener): Boolean {
        // An ad other than the one this impression wraps is ignored, and a second impression of
        // the same ad reports nothing and skips the billing notice.
        if (ad !== this.ad || block(0x2)) return false
        ((ad.extras as? AdParameters)?.let { synchronized(it.values) { it.values.remove("cas_bid_bill") } } as? Runnable)?.run()
        report(2)
        return true
    }

    fun recordImpression(ad: MediationAd, listener: MediationAdListener): Boolean = tryAttach(ad, listener)

    fun attach(ad: MediationAd, listener: MediationAdListener) {
        isShown(ad, listener)
    }

    fun recordShown(ad: MediationAd, listener: MediationAdListener) = attach(ad, listener)

    /** True only the first time this ad is shown. */
    fun isShown(ad: MediationAd, listener: MediationAdListener): Boolean = ad === this.ad && !block(0x1)

    private fun report(id: Int) {
        // Nothing is reported when managerId has no main adapter; otherwise the task is filled
        // from this impression before it is handed to CASHandler.work.
        MainAdKeys.findAdapter(managerId)?.adapterData?.getTask(id)?.let {
            it.fillImpression(this, null)
            CASHandler.work(it)
        }
    }
}

/** The extras of a loaded ad: the user's parameters, its unit label, its mediation and its source. */
class AdParameters(
    params: HashMap<String, Any?>?,
    @JvmField val label: String,
    @JvmField val mediation: String,
    source: AdSource
) : MediationParameters {
    @JvmField
    val values: HashMap<String, Any?> = params ?: HashMap()
    @JvmField
    val adapterSource = source.resolve(false)

    override fun setParameter(key: String, value: Any?) {
        // Writes lock on values, the same lock tryAttach takes before it removes the billing
        // notice.
        synchronized(values) { values[key] = value }
    }
}

/** The unit of a network's own settings, from the remote prices when it is one of their units. */
class AdSourceBuilder(data: PredefinedPrices?, network: Int) {
    /**
     * A unit of the remote prices whose source id matches the network is used first; with no
     * match, or with null data, a new unit is built from the registry's source for that network.
     */
    @JvmField
    val source: MediationUnitInfo = data?.units?.firstOrNull { it.source.id == network }
        ?: MediationUnitInfo(MediationAdapterRegistry.getSource(network))
}

/** Unit settings parsed from JSON when first read. */
abstract class SettingsHolder(settings: Map<String, Any?>? = null) : ParameterReader {
    @JvmField
    val lock = Any()
    var settingsMap: Map<String, Any?>? = settings
    /**
     * A map given up front counts as parsed, so parseSettings runs only for holders built without
     * one.
     */
    private var parsed = settings != null

    open fun parseSettings() {}

    override fun getParameter(key: String): Any? = synchronized(lock) {
        if (!parsed) {
            // Set before parseSettings runs, so a parse that throws is not tried again, and a
            // parse that reads a parameter does not run the parse a second time.
            parsed = true
            parseSettings()
        }
        settingsMap?.get(key)
    }
}

/** The last load result of a format: failures in a row and the last error. */
class AdFailureSlot {
    @Volatile
    var failures = 0
    @Volatile
    var lastError: AdError? = null

    fun record(request: AdRequest, error: AdError?) {
        // A success resets the count, so failures counts failures in a row; lastError becomes null
        // on success.
        if (error == null) {
            failures = 0
        } else {
            failures++
        }
        lastError = error
    }
}

/** Hands a loaded ad to its loader on the main thread. */
class AdContentCore(private val loader: WeakReference<AdContentLoader>, private val ad: MediationAd) : Runnable {
    override fun run() {
        // A loader that has been collected gets nothing.
        val target = loader.get() ?: return
        // The loaded flag is cleared even for a bid, but a bid is never passed to onAdLoaded.
        target.loaded = false
        if (ad is MediationAdBid) return
        target.onAdLoaded(ad)
    }
}

/** Loads again for a loader that is still alive. */
class AutoLoadTask(private val loader: WeakReference<AdContentLoader>) : Runnable {
    override fun run() {
        // Does nothing once the loader has been collected.
        val target = loader.get() ?: return
        target.startLoading(target.request.format)
    }
}

/**
 * The loads of one format queue of the main adapter: each loader's request is started once; a
 * loader queued again while its load runs is not started twice.
 */
class FormatRequestQueue {
    private val queue = ArrayList<WeakReference<AdContentLoader>>()

    fun enqueue(loader: AdContentLoader, manager: MainAdAdapter) {
        synchronized(queue) {
            // Dead references and any earlier entry for the same loader are dropped, so each live
            // loader appears at most once.
            queue.removeAll { it.get() == null || it.get() === loader }
            queue.add(WeakReference(loader))
        }
        CASHandler.post {
            synchronized(queue) { queue.removeAll { it.get() === loader } }
            loader.request.initAndLoadAd(loader)
        }
    }
}
