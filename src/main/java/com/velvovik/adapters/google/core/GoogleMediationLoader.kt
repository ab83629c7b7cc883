/*
 * Bridges one Google Mobile Ads mediation load to a CAS mediation request and answers Google's
 * load callback with a wrapped ad or an error. load reads a floor price from the server
 * parameters, builds a request and starts it with this object as its result callback.
 * onAdLoadSuccess checks the result against the floor, starts a content load for bid results, and
 * otherwise wraps the ad and posts deliverAd to the main thread. All mutable fields are guarded by
 * one ReentrantLock, and outside callbacks are invoked only after unlocking. consumeAd later hands
 * over the delivered wrapper, or settles an ad that was loaded but never delivered.
 */
package com.velvovik.adapters.google.core

import android.util.Log
import android.view.View
import com.velvovik.adapters.google.wrapper.GoogleAdWrapper
import com.velvovik.adapters.google.wrapper.GoogleNativeAdWrapper
import com.velvovik.internal.CASUtils
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdCallback
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import org.json.JSONObject
import java.io.Serializable
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.max
import com.google.android.gms.ads.mediation.MediationAdLoadCallback as GoogleAdLoadCallback

/**
 * Implements MediationAdLoadCallback so that the requests it starts report back here; adSize is
 * applied to a request only when it is not null.
 */
internal class GoogleMediationLoader(val loaderId: Int, private val adFormat: AdFormat, private var adSize: AdSize?) : MediationAdLoadCallback, Serializable {
    /**
     * Guards every mutable field below; each path unlocks before calling Google callbacks or ad
     * methods, so those calls never run while the lock is held.
     */
    private val lock: ReentrantLock

    /**
     * Set by load and cleared whenever a result is about to be sent, so a Google callback is
     * answered at most once.
     */
    private var googleCallback: GoogleAdLoadCallback<Any, Any>? = null
    private var adWrapper: GoogleAdWrapper? = null
    /**
     * Parsed from the "label" server parameter and compared against the ad's costPerMille in
     * onAdLoadSuccess.
     */
    private var floorPrice: Double? = null
    /**
     * Holds a result until it is delivered or settled by consumeAd; a bid result is cleared as
     * soon as its content load starts.
     */
    private var loadedAd: MediationAd? = null
    /**
     * Once set, it is never reset, so every later load on this instance fails with the same error.
     */
    private var loadError: AdError? = null
    /**
     * Non-null while a request is in flight, which stops a second load from starting another
     * request.
     */
    private var pendingRequest: MediationAdUnitRequest? = null

    private var loader: MediationAdLoader? = null

    /**
     * Runs on the main thread, posted from onAdLoadSuccess. Ad-view formats get a view built and
     * stored on the wrapper, native ads get a GoogleNativeAdWrapper around the wrapper, and other
     * formats pass the wrapper itself.
     */
    private fun deliverAd(request: MediationAdUnitRequest, adWrapper: GoogleAdWrapper, callback: GoogleAdLoadCallback<Any, Any>) {
        if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) CASUtils.print(
            this,
            Log.DEBUG,
            ": " + "(D) Loaded ad content " + AdNetwork.getDisplayName(
                adWrapper.ad!!.sourceId
            ) + " " + Log.getStackTraceString(
                null
            )
        )

        try {
            val adCallback: Any?

            if (request.format.isAdView) {
                val view = (adWrapper.ad as MediationBannerAd).createView(
                    request.forBannerAd(),
                    adWrapper
                )
                // The view is handed to Google as is, so it is forced visible here.
                if (view.visibility != View.VISIBLE) view.visibility = View.VISIBLE
                adWrapper.view = view
                adCallback = callback.onSuccess(adWrapper)
            } else if (request.format === AdFormat.NATIVE) {
                adCallback = callback.onSuccess(GoogleNativeAdWrapper(request.context, adWrapper))
            } else {
                adCallback = callback.onSuccess(adWrapper)
            }

            // If onSuccess returns anything other than a MediationAdCallback, the cast throws and
            // the catch path below fails the load.
            adWrapper.callback = adCallback as MediationAdCallback
        } catch (t: Throwable) {
            CASUtils.print(
                this,
                Log.ERROR,
                "> " + (adWrapper.ad?.let {
                    AdNetwork.getDisplayName(
                        it.sourceId
                    )
                } ?: "x") + ": Create ad wrapper failed" + ": " + Log.getStackTraceString(
                    t
                )
            )
            // If building the wrapper throws, the load fails and the ad is destroyed so it does
            // not stay alive with nothing holding it; the wrapper is no longer handed over.
            lock.lock()
            // With adWrapper cleared, loadedAd was already null from onAdLoadSuccess, so a later
            // consumeAd reports no fill and a later load is no longer refused.
            this.adWrapper = null
            lock.unlock()
            callback.onFailure(GoogleAdErrors.helper.unknownError())
            adWrapper.ad!!.destroy()
        }
    }

    /**
     * A delivered wrapper is returned without being cleared, so repeated calls return the same
     * one. An ad that loaded but was never delivered is taken out here. That covers a missing
     * callback, a missing floor or a price below the floor. A bid gets noticeLoss with the floor,
     * and any other ad is destroyed; both cases return null.
     */
    fun consumeAd(winnerSourceId: Int): GoogleAdWrapper? {
        lock.lock()
        val adWrapper = adWrapper
        if (adWrapper != null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled) Log.i("CAS.AI_C", "(D) Core adapter applied ad to GAD")
            return adWrapper
        }
        val loadedAd = loadedAd
        if (loadedAd == null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled) Log.d("CAS.AI_C", "(D) Core adapter no fill")
            return null
        }
        this.adWrapper = null
        this.loadedAd = null
        if (loadedAd is MediationAdBid) {
            lock.unlock()
            try {
                // The floor is read after unlocking and falls back to 0.0 when load never parsed
                // one.
                loadedAd.noticeLoss(
                    102,
                    floorPrice ?: 0.0,
                    winnerSourceId
                )
            } catch (t: Throwable) {
                CASUtils.print(this, Log.ERROR, ": Notice loss " + Log.getStackTraceString(t))
            }
        } else {
            lock.unlock()
            try {
                loadedAd.destroy()
            } catch (t: Throwable) {
                Log.w("CAS.AI_C", "Destroy ad failed", t)
            }
        }
        if (MediationAdFactory.isDevLogsEnabled) Log.d("CAS.AI_C", "(D) Core adapter loss in GAD")
        return null
    }

    init {
        lock = ReentrantLock()
    }

    // Accepts both '.' and ',' as the decimal separator.
    private fun parseFloor(value: String?): Double? {
        if (value == null) {
            return null
        }
        try {
            return value.toDouble()
        } catch (ignore: Throwable) {
        }
        // Example: "1,25" fails the first parse and becomes 1.25 here; "1,000.5" becomes
        // "1.000.5", fails both parses and gives null.
        try {
            return value.replace(',', '.').toDouble()
        } catch (ignore: Throwable) {
        }
        return null
    }

    override fun getLogTag(): String {
        return adFormat.label + " > Bridge"
    }

    /**
     * Checks run in order: a wrapper that was already applied, then a stored error, then an
     * invalid floor. Each of these fails the callback. After that, a new request is started, or an
     * existing one is reused.
     */
    fun load(config: MediationAdConfiguration, callback: GoogleAdLoadCallback<Any, Any>) {
        lock.lock()
        if (adWrapper != null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) {
                CASUtils.print(
                    this,
                    Log.DEBUG,
                    ": (D) Skip load with ad already applied in bridge " + Log.getStackTraceString(
                        null
                    )
                )
            }
            callback.onFailure(GoogleAdErrors.helper.unknownError())
            return
        }
        val loadError = loadError
        if (loadError != null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) {
                CASUtils.print(
                    this,
                    Log.DEBUG,
                    ": (D) Skip load with error " + Log.getStackTraceString(null)
                )
            }
            callback.onFailure(loadError)
            return
        }
        // A missing or unparsable "label" gives a null floor and fails with code 10.
        val priceStr = config.serverParameters.getString("label")
        val floor = parseFloor(priceStr)
        if (floor == null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) {
                CASUtils.print(
                    this,
                    Log.DEBUG,
                    ": " + "(D) Skip load with invalid floor: " + priceStr + " " + Log.getStackTraceString(null)
                )
            }
            callback.onFailure(AdError(10, "Invalid floor: " + priceStr, "com.velvovik"))
            return
        }
        this.floorPrice = floor
        // Stored before the request starts so that its result finds this callback; a later load
        // replaces it.
        this.googleCallback = callback
        val pending = pendingRequest
        if (pending == null) {
            val request = try {
                MediationAdFactory.buildRequest(adFormat)
            } catch (t: Throwable) {
                lock.unlock()
                googleCallback?.onFailure(GoogleAdErrors.helper.unknownError())
                return
            }
            // Set before unlocking so a concurrent load sees a request in flight and does not
            // build a second one.
            pendingRequest = request
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled) Log.v(
                "CAS.AI_C",
                "(D) Load ad: " + GoogleAdErrors.helper.describe(config.serverParameters)
            )
            try {
                val parameterString = config.serverParameters.getString("parameter")
                if (parameterString != null) {
                    val parameter = JSONObject(parameterString)
                    // with_waterfall defaults to 1; any other value, for example 0, marks the
                    // request as bid-only. A parse error is only logged, and the load goes on.
                    val withWaterfall = parameter.optInt("with_waterfall", 1)
                    if (withWaterfall != 1) {
                        request.setParameter("cas_mediation_bid_only", true)
                    }
                }
            } catch (e: Throwable) {
                Log.e("CAS.AI_C", "Parse parameters failed", e)
            }
            adSize?.let { request.setAdSize(it) }
            if (config is MediationNativeAdConfiguration) {
                GoogleAdErrors.helper.applyNativeConfig(request, config)
            }
            request.setSourceId(33)
            // Results come back through onAdLoadBegin, onAdLoadSuccess or onAdLoadFailure on this
            // object.
            request.initAndLoadAd(this)
        } else {
            // A non-null loadedAd means a result arrived earlier with no callback to receive it,
            // so it is replayed now. While a bid content load is in flight, loadedAd is null and
            // the new callback waits for that result.
            val loadedAd = loadedAd
            lock.unlock()
            if (loadedAd != null) {
                onAdLoadSuccess(pending, loadedAd)
            }
        }
    }

    override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?) {
        this.loader = loader
    }

    /**
     * The CAS error is converted to a Google AdError with the same code and message. It is stored
     * so later loads replay it instead of retrying.
     */
    override fun onAdLoadFailure(request: MediationAdUnitRequest, error: com.cleversolutions.ads.AdError) {
        val adError = AdError(error.code, error.message, "com.velvovik")
        lock.lock()
        loadError = adError
        pendingRequest = null
        loader = null
        val callback = googleCallback
        googleCallback = null
        lock.unlock()
        callback?.onFailure(adError)
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        lock.lock()
        loader = null
        loadedAd = ad
        val callback = googleCallback
        // The ad stays in loadedAd so that the next load can replay it through onAdLoadSuccess.
        if (callback == null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled) CASUtils.print(
                this,
                Log.WARN,
                ": (D) Ad loaded but load callback is null " + Log.getStackTraceString(null)
            )
            return
        }
        val floor = floorPrice
        if (floor == null) {
            googleCallback = null
            lock.unlock()
            callback.onFailure(GoogleAdErrors.helper.unknownError())
            return
        }
        // Example: floor 1.5 and costPerMille 1.2 fail the load, but the ad remains in loadedAd
        // for consumeAd to settle.
        if (ad.costPerMille < floor) {
            googleCallback = null
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) CASUtils.print(
                this,
                Log.VERBOSE,
                ": " + "(D) Skip load ad bellow floor: " + floor + " " + Log.getStackTraceString(
                    null
                )
            )
            callback.onFailure(GoogleAdErrors.helper.unknownError())
            return
        }
        // A bid result is not delivered itself: a second request built with this object loads its
        // content. The content ad then arrives here again and passes the same floor checks.
        if (ad is MediationAdBid) {
            loadedAd = null
            if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) CASUtils.print(
                this,
                Log.DEBUG,
                ": " + "(D) Select loaded bid and try load ad content " + Log.getStackTraceString(null)
            )
            val contentRequest = MediationAdFactory.buildRequest(ad, this, request)
            pendingRequest = contentRequest
            lock.unlock()
            try {
                ad.loadAdContent(contentRequest, 0.001, 0)
            } catch (t: Throwable) {
                CASUtils.print(this, Log.ERROR, ": Load ad content failed " + Log.getStackTraceString(t))
                callback.onFailure(GoogleAdErrors.helper.unknownError())
                pendingRequest = null
                googleCallback = null
            }
            return
        }
        // The wrapper becomes the ad's listener, and all pending state is cleared. From this point
        // a later load fails at the adWrapper check.
        val adWrapper = GoogleAdWrapper(adFormat, ad)
        ad.listener = adWrapper
        this.adWrapper = adWrapper
        googleCallback = null
        loadedAd = null
        pendingRequest = null
        lock.unlock()
        // The callback is captured locally because googleCallback is already cleared.
        CASHandler.main { deliverAd(request, adWrapper, callback) }
    }

    /**
     * The stored floor minus 0.5, clamped to at least 0.01, or 0.0 when no floor was parsed; for
     * example, 2.0 gives 1.5 and 0.3 gives 0.01.
     */
    val adjustedFloor: Double
        get() {
            val floor = floorPrice ?: return 0.0
            return max(floor - 0.5, 0.01)
        }
}
