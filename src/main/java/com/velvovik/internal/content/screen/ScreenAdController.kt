/*
 * Manages full-screen ads. It loads them through AdLifecycle, decides whether and when an ad may
 * be shown, and routes show, click, impression, dismiss and failure events to the app's callbacks.
 * The companion's activeInstance marks the one controller, across all formats, whose ad is on
 * screen. While it is set, this controller's loads are refused or parked in pendingAd, and other
 * controllers' shows fail or, after a network timeout, displace it. showAd checks the interval
 * wait and then schedules tryShow, which filters by screen lock, connection and competing
 * impressions before calling showScreen. A close or a failure clears activeInstance, releases the
 * ad and, with autoload on, starts the next load.
 */
package com.velvovik.internal.content.screen

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.CASLog
import com.velvovik.internal.CASUtils
import com.velvovik.internal.content.AdImpression
import com.velvovik.internal.content.AdLifecycle
import com.velvovik.internal.content.AdRenderError
import com.velvovik.internal.main.MainAdKeys
import com.velvovik.internal.mediation.MediationAdUnit
import com.velvovik.internal.mediation.MediationAdapterRegistry
import com.velvovik.internal.mediation.MediationController
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.CASUtilities
import com.velvovik.sdk.base.CASEvent
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicLong

/**
 * The request handed to AdLifecycle is a ScreenAdUnit built from format and casId, which the
 * adUnit cast below relies on.
 */
internal abstract class ScreenAdController(
    context: Context?,
    casId: String,
    format: AdFormat
) : AdLifecycle(context, ScreenAdUnit(format, casId)) {

    /**
     * Controllers with this flag on are kept in the shared screenAdRegistry as weak references.
     * The setter does nothing unless the value changes.
     */
    var autoShowEnabled = false
        set(value) {
            if (value != field) {
                field = value
                if (CAS.settings.debugMode) {
                    CASLog.log(
                        null,
                        StringBuilder().append(getLogTag()).append(": ")
                            .append("Set auto show enabled $value").append(' '),
                        Log.DEBUG, "CAS.AI"
                    )
                }
                // The deque is rebuilt under the registry lock. Cleared references and this
                // controller are dropped, and this controller is appended only when enabling.
                // Example: [A, this, cleared] becomes [A], then [A, this] when the value is true,
                // so the controller is never listed twice.
                Services.screenAdRegistry.run {
                    synchronized(lock) {
                        val size = screenAds.size
                        // The size is read before the loop, so each original entry is visited
                        // exactly once even though kept entries are re-added at the tail, and
                        // their order is preserved.
                        for (i in 0 until size) {
                            val item = screenAds.removeFirst()
                            val content = item.get()
                            if (content != null && content !== this@ScreenAdController) {
                                screenAds.add(item)
                            }
                        }
                        if (value) {
                            screenAds.add(WeakReference(this@ScreenAdController))
                        }
                    }
                }
            }
        }
    /**
     * This queue is flushed by releaseAd through CASUtils.processLoadCallbacks, only after a full
     * release while no screen ad is displayed.
     */
    val loadCallbackQueue = CASEvent<AdLoadCallback>()

    /**
     * Holds an ad that finished loading while this controller was displaying. loadInstance
     * restores it and destroyAd destroys it.
     */
    var pendingAd: MediationAd? = null

    /**
     * Set just before showScreen. Other controllers' tryShow compares it against the network's
     * screen_fail_after_sec timeout.
     */
    var showStartTime = 0L
    /**
     * Copied from showAd's visualOnScreen. It is reported as "A" or "M" in tasks, and when true it
     * suppresses show-failure callbacks for codes 1, 11, 12 and 13.
     */
    var activityShowMode = false

    var activityClass: Class<*>? = null
    /**
     * tryShow records activityClass from the tracked activity and resets shownActivityClass to
     * null. Neither field is read in this class.
     */
    var shownActivityClass: Class<*>? = null

    var storedAdCallback: AdCallback? = null

    /**
     * Stored on adUnit. It is cleared after a failed show and after a close, so each callback
     * serves a single show attempt.
     */
    var adCallback: AdCallback?
        get() = adUnit.adCallback
        set(value) {
            adUnit.adCallback = value
        }

    /**
     * Set through setLoadCallbacks. It is consulted only when adUnit has no screen callback.
     */
    private var loadCallbacks: CASEvent<AdLoadCallback>? = null

    /**
     * Casts the request passed to AdLifecycle in the constructor.
     */
    val adUnit: ScreenAdUnit get() = request as ScreenAdUnit

    /** Milliseconds until an ad may be shown again: the lock of the minimum interval. */
    fun getWaitTime(): Int = getLoadDelay()

    /**
     * When this is non-null it takes precedence over loadCallbacks in onAdLoaded and onAdFailed.
     */
    fun getScreenCallback(): ScreenAdContentCallback? = adUnit.screenCallback

    /**
     * Manually checking for readiness to display ad.
     * @return `true` if ad is completely loaded and ready to display.
     */
    val isAdReady: Boolean
        get() = activeInstance !== this
                && currentAd?.isExpired() == false
                && getWaitTime() < 1

    /**
     * Records the activity, reports the show mode, then either fails with code 11 while the
     * interval wait is running or schedules tryShow.
     */
    fun showAd(activity: Activity?, visualOnScreen: Boolean) {
        if (activity != null) {
            // The activity is held weakly, so storing it here does not keep a finished activity
            // alive.
            Services.activityTracker.lastActivity.reference = WeakReference(activity)
        }
        activityShowMode = visualOnScreen

        // The task is only filled and queued when getRewardTask returns one for this loader.
        MainAdKeys.getRewardTask(7, adUnit.adLoader)?.run {
            fillFormat(adUnit.format)
            params.name("show_mode")
            params.stringValue(if (activityShowMode) "A" else "M")
            CASHandler.work(this)
        }

        // The log uses integer division: a wait of 4500 ms prints "4 seconds".
        val waitTime = getWaitTime()
        if (waitTime > 0) {
            if (CAS.settings.debugMode) {
                CASLog.log(
                    null,
                    StringBuilder().append(getLogTag()).append(": ")
                        .append("Ad will be available in ${waitTime / 1000} seconds").append(' '),
                    Log.DEBUG, "CAS.AI"
                )
            }
            notifyShowFailed(null, AdError(11))
            return
        }
        // Even with zero delay, the show goes through CASHandler.main. Passing visual=true allows
        // one later retry if the app is in the background.
        showDelayed(0, true)
    }

    /**
     * Refused while this controller's ad is displayed. Otherwise it stops loading, releases the
     * ad, drops the callback, leaves the auto-show registry and destroys any parked ad.
     */
    fun destroyAd() {
        if (activeInstance === this) {
            if (CAS.settings.debugMode) {
                CASLog.log(
                    null,
                    StringBuilder().append(getLogTag())
                        .append(": The Destroy() call is ignored, the ad is still displayed "),
                    Log.DEBUG, "CAS.AI"
                )
            }
            return
        }
        loading = false
        releaseAd(false)
        adCallback = null
        autoShowEnabled = false
        // If destroy throws, the error is only logged, and pendingAd keeps its reference because
        // the assignment comes after the call.
        try {
            pendingAd?.destroy()
            pendingAd = null
        } catch (e: Throwable) {
            CASLog.log(
                e,
                StringBuilder().append(getLogTag()).append(": Destroy pending content "),
                Log.ERROR, "CAS.AI"
            )
        }
    }

    /**
     * The visual flag decides whether a background-process check may retry or must fail.
     */
    internal fun showDelayed(delay: Int, visual: Boolean) {
        CASHandler.main(delay) {
            tryShow(visual)
        }
    }

    /**
     * Runs a chain of gates. Each rejected case either reports through notifyShowFailed or, when
     * this controller is already showing, only logs and returns.
     */
    fun tryShow(visual: Boolean) {
        val adapter = MainAdKeys.getAdapter(adUnit.adLoader)
        val config = adapter?.config

        // Filter ads by screen state (locked screen or background process)
        val screenState = Services.screenState
        // The foreground check runs unless the adapter config explicitly sets
        // screenad_check_app_pause to false. A missing config keeps the check.
        if (screenState != null && screenState.checkScreenLock) {
            val checkPause =
                config == null || config.getOption("screenad_check_app_pause") != false

            if (checkPause && !CASUtilities.isForegroundProcess(
                    Services.activityTracker.application
                )
            ) {
                // A visual attempt retries once after 500 ms with visual=false, so a second
                // background result fails with code 13 instead of looping.
                if (visual) {
                    if (CAS.settings.debugMode) {
                        CASLog.log(
                            null,
                            StringBuilder().append(getLogTag())
                                .append(": Trying to wait a little longer since the screen is still locked "),
                            Log.DEBUG, "CAS.AI"
                        )
                    }
                    showDelayed(500, false)
                } else {
                    notifyShowFailed(null, AdError(13))
                }
                return
            }
        }

        // Units whose label starts with "Core" skip the connection check. Other units check unless
        // screenad_check_connection is explicitly false.
        if (!adUnit.unitLabel.startsWith("Core")) {
            val skipCheck =
                config?.getOption("screenad_check_connection") == false

            if (!skipCheck && !Services.network.isConnected) {
                notifyShowFailed(null, AdError.NO_CONNECTION)
                return
            }
        }

        val shownInstance = activeInstance
        val shownAd = shownInstance?.currentAd

        // Check other display on the screen
        if (shownInstance != null && shownAd != null) {
            // Fails with code 12 when a different controller of another format is on screen and
            // the config enables screenad_break_impr_samef.
            if (shownInstance !== this
                && shownInstance.adUnit.format != adUnit.format
                && config != null
                && config.getOption("screenad_break_impr_samef") == true
            ) {
                notifyShowFailed(null, AdError(12))
                return
            }

            // The timeout comes from the displayed ad's network config and defaults to 50 seconds.
            // A negative value means the displayed ad is never skipped.
            val network = MediationAdapterRegistry.find(shownAd.sourceId).config
            val skipTimeout = network.getIntParameter("screen_fail_after_sec", 50)

            val now = System.currentTimeMillis()
            // Example: with showStartTime at 1,000,000 ms and a 50-second timeout, new shows are
            // blocked until 1,050,000 ms. After that, the displayed controller gets a failure and
            // this attempt continues.
            if (skipTimeout < 0 || now < shownInstance.showStartTime + skipTimeout * 1000) {
                if (shownInstance === this) {
                    CASLog.log(
                        null,
                        StringBuilder().append(getLogTag())
                            .append(": Ad show requested, but a screen ad is still being displayed "),
                        Log.WARN, "CAS.AI"
                    )
                    return
                }
                notifyShowFailed(null, AdError(12))
                return
            }
            val message = "Visible ads skipped after timeout: " +
                    (now - shownInstance.showStartTime)
            if (shownInstance === this) {
                CASLog.log(
                    null,
                    StringBuilder().append(getLogTag()).append(": ").append(message).append(' '),
                    Log.WARN, "CAS.AI"
                )
            } else {
                shownInstance.onAdFailedToShow(
                    shownAd,
                    AdError(0, message)
                )
            }
        }

        // If nothing is bound yet but a load is running, it waits up to screenad_show_mct ms
        // (default 500) for a cached ad. A negative value skips the wait. The adapter!! cannot
        // fail, because a non-null config came from it.
        if (currentAd == null && loading && config != null) {
            adapter!!.units[adUnit.format.value]?.let { unit ->
                val maxTime = config.getIntParameter("screenad_show_mct", 500)
                if (maxTime >= 0) {
                    try {
                        CASHandler.await(maxTime) {
                            findCachedScreenAd(unit)
                        }?.let { find ->
                            bindAd(find)
                        }
                    } catch (e: Throwable) {
                        CASLog.log(
                            e,
                            StringBuilder().append(getLogTag()).append(": Find ad in global cache "),
                            Log.ERROR, "CAS.AI"
                        )
                    }
                }
            }
        }

        val ad = currentAd
        if (ad == null) {
            // The error distinguishes a missing ad from a missing connection at the moment of the
            // show.
            val error =
                if (Services.network.isConnected) AdError.NOT_READY
                else AdError.NO_CONNECTION
            notifyShowFailed(null, error)
            return
        }

        // activeInstance is set before the checks below, because handleFailed acts only when this
        // is the active instance.
        activeInstance = this
        if (ad !is MediationScreenAd) {
            onAdFailedToShow(
                ad,
                AdError(
                    0, "${ad::class} must implement " +
                            MediationScreenAd::class.simpleName
                )
            )
            return
        }

        // A missing impression is reported as a show failure on this ad rather than thrown.
        val impression = impression ?: run {
            onAdFailedToShow(ad, AdError(0, "Invalid state, impression not created"))
            return
        }
        showStartTime = System.currentTimeMillis()

        if (CAS.settings.debugMode) {
            Log.println(
                Log.VERBOSE, "CAS.AI",
                "${getLogTag()} > ${AdNetwork.getDisplayName(ad.sourceId)}: Try show"
            )
        }

        val activity = Services.activityTracker.getActivityOrNull()

        // Snapshot of the current activity when the show starts.
        activityClass = activity?.javaClass
        shownActivityClass = null

        try {
            // The listener is attached before showScreen, so events raised during the call already
            // reach this controller.
            ad.listener = this
            ad.showScreen(this)
        } catch (e: Throwable) {
            onAdFailedToShow(ad, AdRenderError("Show exception", e))
            return
        }

        // When bit 1 of the impression flags is set, no impression timeout is started. Otherwise
        // the timeout uses screenad_break_dfs, defaulting to 4000 ms.
        if ((impression.flags and 1) == 1) {
            return
        }
        CASScreenTracker.startImpressionTimeout(
            impression.adUnit.config
                .getIntParameter("screenad_break_dfs", 4000),
            3, this
        )
    }

    /**
     * While this controller is displaying, a freshly loaded ad is parked instead of passed up, so
     * the ad on screen is not replaced.
     */
    final override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        if (activeInstance === this) {
            // Store until impression is over
            pendingAd = ad
            if (CAS.settings.debugMode) {
                Log.println(
                    Log.VERBOSE, "CAS.AI",
                    "${getLogTag()} > ${AdNetwork.getDisplayName(ad.sourceId)}: Saved as pending content during impression"
                )
            }
            return
        }
        super.onAdLoadSuccess(request, ad)
    }

    /**
     * A screen callback wins. Otherwise each listener in loadCallbacks is notified with the
     * matching AdType. Subclasses that are neither interstitial nor rewarded notify nobody.
     */
    override fun onAdLoaded(ad: MediationAd) {
        val callback = getScreenCallback()
        if (callback != null) {
            impression?.let { callback.onAdLoaded(it) }
            return
        }

        val root = loadCallbacks?.getRoot() ?: return
        val type = when (this) {
            is InterstitialAdContent -> AdType.Interstitial
            is RewardedAdContent -> AdType.Rewarded
            else -> null
        } ?: return
        var node: CASEvent.Node<*>? = root
        while (node != null) {
            // next is read before the call, so a listener that unsubscribes itself does not break
            // the walk. Each listener's exception is logged and the walk continues.
            val next = node.next
            try {
                (node.value as AdLoadCallback).onAdLoaded(type)
            } catch (e: Throwable) {
                Log.e("CAS", "From event", e)
            }
            node = next
        }
    }

    /**
     * Mirrors onAdLoaded, passing the error's message to each listener.
     */
    override fun onAdFailed(error: AdError) {
        val callback = getScreenCallback()
        if (callback != null) {
            callback.onAdFailedToLoad(adUnit.format, error)
            return
        }

        val root = loadCallbacks?.getRoot() ?: return
        val type = when (this) {
            is InterstitialAdContent -> AdType.Interstitial
            is RewardedAdContent -> AdType.Rewarded
            else -> null
        } ?: return
        val message = error.message
        var node: CASEvent.Node<*>? = root
        while (node != null) {
            val next = node.next
            try {
                (node.value as AdLoadCallback).onAdFailedToLoad(type, message)
            } catch (e: Throwable) {
                Log.e("CAS", "From event", e)
            }
            node = next
        }
    }

    /**
     * Ignored unless this is the active instance, so late failures after close or destroy are
     * dropped. With autoload on, a new load starts with mode 1 once the ad is released.
     */
    final override fun handleFailed(ad: MediationAd, error: AdError) {
        if (this === activeInstance) {
            activeInstance = null
            releaseAd(false)
            notifyShowFailed(ad, error)
            if (autoloadEnabled) {
                loadInstance(null, 1)
            }
        }
    }

    /**
     * Always logs the failure. It notifies callbacks unless the code is suppressed in activity
     * mode, then drops adCallback and reports task 8.
     */
    internal fun notifyShowFailed(ad: MediationAd?, error: AdError) {
        val sourceName = if (ad == null) "x" else AdNetwork.getDisplayName(ad.sourceId)
        Log.println(Log.ERROR, "CAS.AI", "${getLogTag()} > $sourceName: Show Failed: $error")

        // Callbacks are skipped in automatic show mode for these error codes
        val skipCallbacks = activityShowMode && when (error.code) {
            1, 11, 12, 13 -> true
            else -> false
        }

        if (!skipCallbacks) {
            try {
                getScreenCallback()?.onAdFailedToShow(adUnit.format, error)
                adCallback?.onShowFailed(error.message)
            } catch (e: Throwable) {
                CASLog.log(
                    e,
                    StringBuilder().append(getLogTag()).append(": On Ad Failed To Show "),
                    Log.ERROR, "CAS.AI"
                )
            }
        }

        // The callback is cleared even when notification was suppressed, ending its use for this
        // show attempt.
        adCallback = null
        MainAdKeys.getRewardTask(8, adUnit.adLoader)?.run {
            params.name("error_code")
            params.intValue(error.code)
            params.name("show_mode")
            params.stringValue(if (activityShowMode) "A" else "M")
            val impression = this@ScreenAdController.impression
            // Impression details are reported only when both a failing ad and an impression exist.
            // Otherwise only the format is reported.
            if (ad != null && impression != null) {
                fillImpression(impression, null)
            } else {
                fillFormat(adUnit.format)
            }
            CASHandler.work(this)
        }
    }

    /**
     * Acts only for the active instance with an impression, and cancels the shared pendingJob
     * first.
     */
    final override fun onAdShowed(ad: MediationAd) {
        if (this === activeInstance) {
            val impression = impression ?: return
            pendingJob?.cancelJob()
            pendingJob = null

            // Callbacks and the shown event fire only when impression.isShown accepts this ad; the
            // callbacks are posted to the main thread.
            if (impression.isShown(ad, this)) {
                // The main-thread post is skipped when no listener would receive it.
                if (getScreenCallback() != null || adCallback != null) {
                    CASHandler.main {
                        try {
                            getScreenCallback()?.onAdShowed(impression)
                            adCallback?.onShown(impression)
                        } catch (e: Throwable) {
                            CASLog.log(
                                e,
                                StringBuilder().append(getLogTag()).append(": On Ad Shown "),
                                Log.ERROR, "CAS.AI"
                            )
                        }
                    }
                }

                impression.adUnit.adLoader
                    .getRewardTask(9)
                    ?.run {
                        params.name("show_mode")
                        params.stringValue(if (activityShowMode) "A" else "M")
                        fillImpression(impression, null)
                        CASHandler.work(this)
                    }
            }
        }
    }

    /**
     * Not gated on activeInstance. The screen callback is notified only when an impression exists,
     * but adCallback is notified either way.
     */
    final override fun handleClick(ad: MediationAd) {
        impression?.let { impression ->
            getScreenCallback()?.onAdClicked(impression)
        }
        adCallback?.onClicked()
    }

    /**
     * Revenue is reported only when the adCallback also implements AdPaidCallback.
     */
    final override fun handleImpression(impression: AdImpression) {
        impressionListener?.onAdImpression(impression)
        (adCallback as? AdPaidCallback)?.onAdRevenuePaid(impression)
    }

    /**
     * Ignored for inactive controllers. Impressions flagged with 16 do not close here. Otherwise
     * handleClosed runs 100 ms later on the main thread.
     */
    final override fun onAdDismissed(ad: MediationAd) {
        if (this === activeInstance) {
            val impression = impression
            if (impression != null && impression.hasFlag(16)) {
                return
            }
            CASHandler.main(100) {
                handleClosed(ad)
            }
        }
    }

    /**
     * Pushes the registry's lastDismissTime 10 seconds past now, then clears the active state
     * before notifying callbacks.
     */
    open fun handleClosed(ad: MediationAd) {
        Services.screenAdRegistry.lastDismissTime = System.currentTimeMillis() + 10000L
        // Cleared before releaseAd, so releaseAd sees no active instance and can flush the queued
        // load callbacks.
        activeInstance = null
        if (CAS.settings.debugMode) {
            Log.println(
                Log.DEBUG, "CAS.AI",
                "${getLogTag()} > ${AdNetwork.getDisplayName(ad.sourceId)}: Closed"
            )
        }
        releaseAd(false)
        try {
            impression?.let { impression ->
                getScreenCallback()?.onAdDismissed(impression)
            }
            adCallback?.onClosed()
        } catch (e: Throwable) {
            CASLog.log(
                e,
                StringBuilder().append(getLogTag()).append(": On Ad Dismissed "),
                Log.ERROR, "CAS.AI"
            )
        }
        // Like a failed show, a close ends the callback's use; with autoload on, the next ad loads
        // afterwards.
        adCallback = null
        if (autoloadEnabled) {
            loadInstance(null, 1)
        }
    }

    /**
     * Cancels the shared pendingJob before releasing. Queued load callbacks are flushed only on a
     * full release while no screen ad is displayed.
     */
    override fun releaseAd(keepAd: Boolean) {
        pendingJob?.cancelJob()
        pendingJob = null
        super.releaseAd(keepAd)

        if (!keepAd && activeInstance === null && loadCallbackQueue.getRoot() != null) {
            CASHandler.post {
                CASUtils.processLoadCallbacks(loadCallbackQueue)
            }
        }
    }

    /**
     * Passing null stops the listener-list notifications in onAdLoaded and onAdFailed.
     */
    fun setLoadCallbacks(newEvent: CASEvent<AdLoadCallback>?) {
        loadCallbacks = newEvent
    }

    /**
     * While displaying, the load is refused with code 12. A ready, unexpired ad is re-announced
     * instead of reloaded, and a parked ad is restored before any new request.
     */
    final override fun loadInstance(context: Context?, mode: Int) {
        if (activeInstance === this) {
            Log.println(
                Log.WARN, "CAS.AI",
                getLogTag() +
                        ": Ad load requested, but a screen ad is still being displayed. " +
                        "Please wait for the screen ad to be dismissed before loading a new one. " +
                        Log.getStackTraceString(null)
            )
            reportFailure(
                AdError(12, "Ad load requested, but a screen ad is still being displayed")
            )
            return
        }

        val current = currentAd
        if (current != null && !current.isExpired()) {
            if (CAS.settings.debugMode) {
                CASLog.log(
                    null,
                    StringBuilder().append(getLogTag())
                        .append(": Ad load requested, but an ad is already ready to be shown. "),
                    Log.DEBUG, "CAS.AI"
                )
            }
            onAdLoaded(current)
            return
        }

        pendingAd?.let { pending ->
            pendingAd = null
            if (CAS.settings.debugMode) {
                Log.println(
                    Log.VERBOSE, "CAS.AI",
                    "${getLogTag()} > ${AdNetwork.getDisplayName(pending.sourceId)}: Restore as pending content"
                )
            }
            // Here activeInstance is not this controller, so onAdLoadSuccess forwards the ad to
            // the superclass instead of parking it again.
            onAdLoadSuccess(adUnit, pending)
            return
        }

        super.loadInstance(context, mode)
    }

    /**
     * These fields are shared by every controller, so only one screen ad is tracked as displayed
     * at a time.
     */
    companion object {
        val lastCloseTime = AtomicLong(0L)
        var pendingJob: CASJob? = null

        var activeInstance: ScreenAdController? = null

        /**
         * Picks the best ready bidding unit, skipping units in progress, empty units and
         * MediationAdBid ads. On equal floors the later unit wins.
         */
        internal fun findCachedScreenAd(controller: MediationController): MediationScreenAd? {
            var bestUnit: MediationAdUnit? = null
            var bestFloor = -10.0
            for (unit in controller.bidding.units) {
                if (unit.isInProgress()) continue
                val ad = unit.ad ?: continue
                if (ad is MediationAdBid) continue
                if (bestUnit == null || !(bestUnit.request.floor > unit.request.floor)) {
                    bestUnit = unit
                }
            }
            if (bestUnit != null) {
                bestFloor = bestUnit.request.floor
            }

            // The waterfall's best unit replaces the bidding choice only with a strictly higher
            // floor. Example: a bidding floor of 2.0 beats a waterfall floor of 2.0 but not 2.5.
            // With no bidding unit, any waterfall floor above -10 wins.
            controller.waterfall.getBest()?.let { unit ->
                if (bestFloor < unit.request.floor) {
                    bestUnit = unit
                }
            }

            // Returns null when the chosen unit presents nothing or presents an ad that is not a
            // MediationScreenAd.
            return bestUnit?.presentAd() as? MediationScreenAd
        }
    }
}
