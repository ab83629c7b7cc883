package com.velvovik.internal.content.screen

import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.main.MainAdLoader
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.cleversolutions.ads.AdCallback

/** The request of a fullscreen ad, with the app's callbacks for it. */
class ScreenAdUnit(format: AdFormat, casId: String) : NativeAdRequest(format, casId),
    MediationInterstitialAdRequest, MediationRewardedAdRequest, MediationAppOpenAdRequest {
    /**
     * Volatile so that a callback set on one thread is seen by the thread that reports the ad.
     */
    @Volatile
    var adCallback: AdCallback? = null
    @Volatile
    var screenCallback: ScreenAdContentCallback? = null
    /**
     * Another name for screenCallback; both read and write the same field.
     */
    var contentCallback: ScreenAdContentCallback?
        get() = screenCallback
        set(value) {
            screenCallback = value
        }
    /**
     * A new handle on each read. Using its config creates the main adapter for casId if none
     * exists.
     */
    val adLoader: MainAdLoader get() = MainAdLoader(casId)
}

/** The same request seen by the loaders. */
typealias ScreenAdAgent = ScreenAdUnit

/** The impression timeout of the fullscreen ad on screen. */
internal typealias CASScreenTracker = ScreenAdActivityTracker
