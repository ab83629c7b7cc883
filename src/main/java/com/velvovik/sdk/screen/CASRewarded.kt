/*
 * Exposes a rewarded ad through the ScreenAdContent interface by forwarding to a
 * RewardedAdContent. The context is optional and can also be given later to load. The extra-fill
 * flag uses a per-instance override, or the global CAS setting when no override is set. show
 * stores the reward listener and clears the earned flag before the ad is displayed.
 */
package com.velvovik.sdk.screen

import android.app.Activity
import android.content.Context
import com.velvovik.internal.content.screen.RewardedAdContent
import com.velvovik.internal.content.screen.ScreenAdAgent
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener
import com.cleversolutions.ads.android.CAS

class CASRewarded(
    context: Context?,
    casId: String
) : ScreenAdContent {

    private val content = RewardedAdContent(context, casId)

    /**
     * Creates the content with a null context; load(context) can still supply one.
     */
    constructor(casId: String) : this(null, casId)

    override fun destroy() {
        content.destroyAd()
    }

    override fun getContentCallback(): ScreenAdContentCallback? {
        return content.getScreenCallback()
    }

    override fun getContentInfo(): AdContentInfo? {
        return content.impression
    }

    override fun getOnImpressionListener(): OnAdImpressionListener? {
        return content.impressionListener
    }

    override fun isAutoloadEnabled(): Boolean {
        return content.autoloadEnabled
    }

    val isExtraFillInterstitialAdEnabled: Boolean
        get() {
            // While extraFillOverride is null, the global setting decides. Once
            // setExtraFillInterstitialAdEnabled has been called, changes to CAS.settings no longer
            // affect this instance.
            return content.extraFillOverride
                ?: CAS.settings.allowInterstitialAdsWhenVideoCostAreLower
        }

    override fun isLoaded(): Boolean {
        return content.isAdReady
    }

    override fun load(context: Context?) {
        content.loadInstance(context, 0)
    }

    /**
     * Routed through setLoadingState rather than a direct field write, so changing the flag
     * may have further effects.
     */
    override fun setAutoloadEnabled(value: Boolean) {
        content.setLoadingState(value)
    }

    /**
     * This throws ClassCastException if the request is not a ScreenAdAgent.
     */
    override fun setContentCallback(value: ScreenAdContentCallback?) {
        (content.request as ScreenAdAgent).contentCallback = value
    }

    fun setExtraFillInterstitialAdEnabled(value: Boolean) {
        content.extraFillOverride = value
    }

    override fun setOnImpressionListener(value: OnAdImpressionListener?) {
        content.impressionListener = value
    }

    fun show(activity: Activity?, listener: OnRewardEarnedListener) {
        // The listener is set and the flag is cleared before showAd, so a reward from this showing
        // goes to this listener and no earlier earned state carries over.
        content.rewardListener = listener
        content.rewardEarned.set(false)
        content.showAd(activity, false)
    }
}
