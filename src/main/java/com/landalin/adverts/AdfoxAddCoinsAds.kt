/*
 * Wraps a Yandex Mobile Ads rewarded ad that grants coins. initRewardedAds creates the loader and
 * requests the first ad, and the loader's listener stores the ad in rewardedAd. showAd then
 * attaches the event listener and shows that ad. After a dismissal or a failed show, the spent ad
 * is released and a new one is requested, so a later showAd works once that load succeeds. destroy
 * detaches both listeners and drops the references.
 */
package com.landalin.adverts

import android.app.Activity
import android.util.Log

import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoader

class AdfoxAddCoinsAds(val activity: Activity, val adsID: String) {
    private var rewardedAdLoader: RewardedAdLoader? = null
    private var rewardedAd: RewardedAd? = null

    private var callback: AddCoinsCallback? = null
    /**
     * Holds the last amount reported by onRewarded and stays 0 until a reward arrives.
     */
    var rewardAmount = 0


    private val rewardedAdEventListener: RewardedAdEventListener = object : RewardedAdEventListener {
        override fun onAdShown() {
            Log.e("AdfoxAddCoinsAds", "onAdFailedToShow")
        }

        override fun onAdFailedToShow(adError: AdError) {
            // The listener is detached before the reference is dropped, so the spent ad can't call
            // back; the reload below then replaces it.
            rewardedAd?.setAdEventListener(null)
            rewardedAd = null
            Log.e("AdfoxAddCoinsAds", "onAdFailedToShow")
            loadRewardedAd()

        }

        override fun onAdDismissed() {
            rewardedAd?.setAdEventListener(null)
            rewardedAd = null
            Log.e("AdfoxAddCoinsAds", "onAdDismissed")
            loadRewardedAd()
        }

        override fun onAdClicked() {
            Log.e("AdfoxAddCoinsAds", "onAdClicked")
        }

        override fun onAdImpression(impressionData: ImpressionData?) {
            Log.e("AdfoxAddCoinsAds", "onAdClicked")
        }

        override fun onRewarded(reward: Reward) {
            Log.e("AdfoxAddCoinsAds", "onRewarded")

            rewardAmount = reward.amount

            // With no callback set, the reward is still stored in rewardAmount, but no one is
            // notified.
            if (callback != null) callback!!.onRewarded(rewardAmount)
        }
    }

    private fun destroyRewardedAd() {
        if (rewardedAd != null) {
            rewardedAd!!.setAdEventListener(null)
            rewardedAd = null
        }
    }

    fun destroy() {
        if (rewardedAdLoader != null) {
            rewardedAdLoader!!.setAdLoadListener(null)
            rewardedAdLoader = null
        }

        destroyRewardedAd()
    }

    interface AddCoinsCallback {
        fun onRewarded(amount: Int)
    }

    fun initRewardedAds() {
        rewardedAdLoader = RewardedAdLoader(activity).apply {

            setAdLoadListener(object : RewardedAdLoadListener {
                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    this@AdfoxAddCoinsAds.rewardedAd = rewardedAd
                    Log.e("AdfoxAddCoinsAds ADSLOADED", "TRUE")
                }

                // Nothing retries here, so rewardedAd stays null and showAd does nothing until
                // another load is requested.
                override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                    Log.e("AdfoxAddCoinsAds ADSLOADED", "false")
                }
            })
        }
        loadRewardedAd()
    }

    private fun loadRewardedAd() {
        val adRequestConfiguration = AdRequestConfiguration.Builder(adsID).build()

        // Because of the ?. call, this does nothing before initRewardedAds or after destroy, so
        // the reloads in the event listener stop once the loader is gone.
        rewardedAdLoader?.loadAd(adRequestConfiguration)
    }

    fun setRewardedCallback(callback: AddCoinsCallback?) {
        this.callback = callback
    }

    fun showAd() {
        // Without a loaded ad the call is ignored and nothing is shown or requested.
        if (rewardedAd != null) {
            rewardedAd!!.setAdEventListener(rewardedAdEventListener)
            rewardedAd!!.show(activity)
        }
    }
}
