// Stand-in for com.cleversolutions.ads.CASAppOpen of the CAS ads SDK public API: an app-open ad of a
// manager ID. It hands on to the project's mediation code under com/velvovik: a fullscreen
// ScreenAdController of the app-open format loads it through the ID's mediation and shows it.
package com.cleversolutions.ads

import android.app.Activity
import android.content.Context
import com.velvovik.internal.content.screen.ScreenAdController
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.ScreenAdContentCallback

class CASAppOpen private constructor(val managerId: String) {
    private val content = object : ScreenAdController(null, managerId, AdFormat.APP_OPEN) {}

    fun setContentCallback(callback: AdCallback?) {
        content.adCallback = callback
    }

    fun loadAd(context: Context, callback: LoadAdCallback?) {
        content.adUnit.screenCallback = object : ScreenAdContentCallback() {
            override fun onAdLoaded(info: AdContentInfo) {
                callback?.onAdLoaded()
            }

            override fun onAdFailedToLoad(format: AdFormat, error: AdError) {
                callback?.onAdFailedToLoad(error)
            }
        }
        content.loadInstance(context, 0)
    }

    fun show(activity: Activity) {
        content.showAd(activity, false)
    }

    companion object {
        @JvmStatic
        fun create(managerId: String): CASAppOpen = CASAppOpen(managerId)
    }
}
