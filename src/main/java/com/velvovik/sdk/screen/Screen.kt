/*
 * Declares the public surface of a fullscreen ad: ScreenAdContent is the object the app loads,
 * queries and destroys, ScreenAdContentCallback receives its load, show, click and dismiss events,
 * and OnRewardEarnedListener reports an earned reward. Failure events carry the AdFormat and the
 * error instead of an AdContentInfo.
 */
package com.velvovik.sdk.screen

import android.content.Context
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.cleversolutions.ads.AdError

/** The events of a fullscreen ad; each has an empty default. */
abstract class ScreenAdContentCallback {
    open fun onAdLoaded(info: AdContentInfo) {}
    open fun onAdFailedToLoad(format: AdFormat, error: AdError) {}
    open fun onAdFailedToShow(format: AdFormat, error: AdError) {}
    open fun onAdShowed(info: AdContentInfo) {}
    open fun onAdClicked(info: AdContentInfo) {}
    open fun onAdDismissed(info: AdContentInfo) {}
}

fun interface OnRewardEarnedListener {
    fun onUserEarnedReward(info: AdContentInfo)
}

/** A fullscreen ad object of the public API. */
interface ScreenAdContent {
    fun destroy()
    fun getContentCallback(): ScreenAdContentCallback?
    fun setContentCallback(callback: ScreenAdContentCallback?)
    /**
     * Nullable here, unlike the native content's info, whose return type is non-null.
     */
    fun getContentInfo(): AdContentInfo?
    fun getOnImpressionListener(): OnAdImpressionListener?
    fun setOnImpressionListener(listener: OnAdImpressionListener?)
    fun isAutoloadEnabled(): Boolean
    fun setAutoloadEnabled(enabled: Boolean)
    fun isLoaded(): Boolean
    fun load(context: Context?)
}
