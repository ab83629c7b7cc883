/*
 * Controls rewarded ads, including a fallback that loads an interstitial into the same slot when a
 * rewarded load fails. rewardFormatState drives this: onAdFailed switches it to the fill value and
 * reloads, startLoading turns the fill value into an interstitial request and an interstitial
 * state back into a rewarded one, and onRequestError reports errors under the format actually
 * loaded. handleClosed grants the reward when the network reported one, when the ad was an
 * interstitial fill, or when the ad source's always_reward_user parameter is 1.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import android.util.Log
import com.velvovik.internal.CASLog
import com.velvovik.internal.content.AdImpression
import com.velvovik.internal.content.AdParameters
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.screen.OnRewardEarnedListener
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import java.util.concurrent.atomic.AtomicBoolean

internal class RewardedAdContent(context: Context?, casId: String) :
    ScreenAdController(context, casId, AdFormat.REWARDED) {
    // 2: rewarded, 1: loaded as interstitial fill, 7: interstitial fill requested
    var rewardFormatState = AdFormat.REWARDED.value

    /**
     * Set from the network callback and consumed atomically in handleClosed.
     */
    val rewardEarned = AtomicBoolean(false)

    var rewardListener: OnRewardEarnedListener? = null

    /**
     * null defers to CAS.settings.allowInterstitialAdsWhenVideoCostAreLower; selectLoader sets it
     * from the "rewarded_extra_fill" remote config.
     */
    var extraFillOverride: Boolean? = null

    override fun onUserEarnedReward(ad: MediationAd) {
        rewardEarned.set(true)
    }

    override fun handleClosed(ad: MediationAd) {
        impression?.let { impression ->
            // The earned flag is taken by this close, so a later ad closed early earns nothing.
            if (rewardEarned.getAndSet(false) || rewardFormatState == AdFormat.INTERSTITIAL.value) {
                grantReward(impression, ad)
            } else {
                // Without an earned reward, the ad source's remote parameter can still force one.
                val adSource = (ad.extras as? AdParameters)?.adapterSource?.adSource
                if (adSource != null && adSource.getIntParameter(
                        "always_reward_user",
                        0
                    ) == 1
                ) {
                    if (CAS.settings.debugMode) {
                        Log.println(
                            Log.DEBUG, "CAS.AI", logTag +
                                    " > " + AdNetwork.getDisplayName(ad.sourceId) + ": Remote config allows rewarding the user"
                        )
                    }
                    grantReward(impression, ad)
                }
            }
        }
        // Reward granting runs before the base close handling.
        super.handleClosed(ad)
    }

    fun grantReward(impression: AdImpression, ad: MediationAd) {
        // The activity tracker makes the same impression.block(4) call to withhold a reward; a
        // reward is paid only when this call returns false.
        if (!impression.block(4)) {
            if (CAS.settings.debugMode) {
                Log.println(
                    Log.VERBOSE, "CAS.AI", logTag +
                            " > " + AdNetwork.getDisplayName(ad.sourceId) + ": User Earned Reward"
                )
            }
            // Task 5 from the source services, if present, is started with the impression and
            // handed to CASHandler.work.
            val onRewardTask = impression.source.services.getTask(5)
            if (onRewardTask != null) {
                onRewardTask.start(impression, null)
                CASHandler.work(onRewardTask)
            }
            try {
                rewardListener?.onUserEarnedReward(impression)
                // Both calls share one try, so an exception from the reward listener skips
                // adCallback.onComplete.
                adCallback?.onComplete()
            } catch (e: Throwable) {
                CASLog.log(e, StringBuilder().append(logTag).append(": On User earned reward "), Log.ERROR, "CAS.AI")
            }
        }
    }

    override fun onAdFailed(error: AdError) {
        // The fallback is tried only from the rewarded state, so a failed interstitial fill goes
        // straight to base failure handling; errors with code 9 skip it too.
        if (rewardFormatState == AdFormat.REWARDED.value && error.code != 9) {
            val fillInterstitial = extraFillOverride
                ?: CAS.settings.allowInterstitialAdsWhenVideoCostAreLower
            if (fillInterstitial) {
                CASLog.log(
                    null,
                    StringBuilder().append(logTag).append(": Try load Interstitial Ad for Rewarded "),
                    Log.INFO,
                    "CAS.AI"
                )
                rewardFormatState = FORMAT_INTERSTITIAL_FILL
                // Returning here keeps the failure from reaching the base handler while the fill
                // is attempted.
                loadInstance(null, 1)
                return
            }
        }
        super.onAdFailed(error)
    }

    override fun startLoading(format: AdFormat) {
        var renewFormat = format
        // Trace: state 7 makes this request INTERSTITIAL and sets state 1; the next call from
        // state 1 requests REWARDED and sets state 2, so a fill lasts one load.
        when (rewardFormatState) {
            AdFormat.INTERSTITIAL.value -> renewFormat = AdFormat.REWARDED
            FORMAT_INTERSTITIAL_FILL -> renewFormat = AdFormat.INTERSTITIAL
        }
        rewardFormatState = renewFormat.value
        super.startLoading(renewFormat)
    }

    override fun selectLoader(mainAdapter: MainAdAdapter) {
        super.selectLoader(mainAdapter)
        if (mainAdapter.isInitialized) {
            val flag = mainAdapter.config.getBoolean("rewarded_extra_fill")
            if (flag != null) {
                extraFillOverride = flag
                if (CAS.settings.debugMode) {
                    CASLog.log(
                        null,
                        StringBuilder().append(logTag).append(": ")
                            .append("Extra fill interstitial ad enabled = " + flag + " by remote configuration")
                            .append(' '),
                        Log.DEBUG,
                        "CAS.AI"
                    )
                }
            }
        }
    }

    override fun onRequestError(e: AdError?) {
        if (rewardFormatState == AdFormat.INTERSTITIAL.value) {
            // The agent's format is switched to INTERSTITIAL only for the report and then restored
            // to REWARDED.
            val agent = request as ScreenAdAgent
            agent.format = AdFormat.INTERSTITIAL
            request.reportError(e)
            agent.format = AdFormat.REWARDED
        } else {
            request.reportError(e)
        }
    }

    override fun releaseAd(keepAd: Boolean) {
        super.releaseAd(keepAd)
        // Cleared after release, so later rewards cannot reach the old listener.
        rewardListener = null
    }

    override fun getLoadDelay(): Int {
        // The interstitial interval logic does not apply here.
        return 0 // No load delay for rewarded ads
    }

    companion object {
        private const val FORMAT_INTERSTITIAL_FILL = 7
    }
}
