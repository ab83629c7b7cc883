/*
 * Turns each ad that the native mediation loads into a native ad for the app's callback, and keeps
 * loading until the requested count has been delivered. onAdLoaded checks the ad's type, pairs it
 * with an impression record and a running index, starts the next load while adCount stays above
 * zero, and then hands the wrapper to the callback. onAdFailed clears the count and passes the
 * error on. Exceptions thrown by the app's callbacks are logged and go no further.
 */
package com.velvovik.internal.content.nativead

import android.content.Context
import android.util.Log
import com.velvovik.internal.CASLog
import com.velvovik.internal.content.AdContentLoader
import com.velvovik.internal.content.AdImpression
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.nativead.NativeAdContentCallback
import com.cleversolutions.ads.AdError

/**
 * Loads native ads for CASNativeLoader through the native mediation, one round after another until
 * adCount ads have reached the callback, each wrapped as a NativeAdContentWrapper.
 */
internal class NativeAdLoader(
    context: Context,
    casId: String,
    private val callback: NativeAdContentCallback
) : AdContentLoader(context, NativeAdRequest(casId)) {

    @JvmField
    var impressionListener: OnAdImpressionListener? = null
    /** The ads still to deliver in the current load. */
    @Volatile
    var adCount = 0
    /**
     * Numbers the wrappers in load order; nothing here resets it, so it keeps counting across
     * loads.
     */
    private var adIndex = 0

    val isLoading: Boolean get() = loading

    override fun onAdLoaded(ad: MediationAd) {
        // An ad of the wrong kind is destroyed and reported as a failure, and it does not lower
        // adCount.
        if (ad !is MediationNativeAdContent) {
            ad.destroy()
            onAdLoadFailure(request, AdError(0, "Loaded ad is not a native ad"))
            return
        }
        val impression = AdImpression(ad, request.format, request.casId, request.floor, null)
        val nativeAd = NativeAdContentWrapper(ad, callback, impression, adIndex++)
        nativeAd.setOnImpressionListener(impressionListener)
        // Example: with adCount 3, the first ad lowers it to 2 and starts another load, and the
        // third lowers it to 0, so no load follows. The next load starts before the callback runs,
        // so a callback that throws cannot stop the round.
        if (--adCount > 0) loadInstance(null, loadMode)
        try {
            callback.onNativeAdLoaded(nativeAd, impression)
        } catch (e: Throwable) {
            CASLog.log(e, StringBuilder().append(logTag).append(": On Ad Loaded "), Log.ERROR, "CAS.AI")
        }
    }

    override fun onAdFailed(error: AdError) {
        // With the count at zero, any ad that arrives later starts no further load.
        adCount = 0
        try {
            callback.onNativeAdFailedToLoad(error)
        } catch (e: Throwable) {
            CASLog.log(e, StringBuilder().append(logTag).append(": On Ad Failed "), Log.ERROR, "CAS.AI")
        }
    }
}
