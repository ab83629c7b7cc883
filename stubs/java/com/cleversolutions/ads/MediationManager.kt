// Stand-in for com.cleversolutions.ads.MediationManager of the CAS ads SDK public API; the
// project's com.velvovik.internal.mediation.AdManager implements it.
package com.cleversolutions.ads

import android.app.Activity
import com.velvovik.sdk.base.CASEvent

interface MediationManager {
    val managerID: String
    val onAdLoadEvent: CASEvent<AdLoadCallback>
    val isInterstitialReady: Boolean
    val isRewardedAdReady: Boolean
    fun loadInterstitial()
    fun loadRewardedAd()
    fun showInterstitial(activity: Activity, callback: AdCallback?)
    fun showRewardedAd(activity: Activity, callback: AdCallback?)
}
