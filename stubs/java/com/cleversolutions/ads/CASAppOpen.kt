// Stand-in for com.cleversolutions.ads.CASAppOpen of the CAS ads SDK public API: an app-open ad
// that loads, shows and reports its dismissal.
package com.cleversolutions.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class CASAppOpen private constructor(val managerId: String) {
    private var contentCallback: AdCallback? = null
    private var loaded = false
    private val handler = Handler(Looper.getMainLooper())

    fun setContentCallback(callback: AdCallback?) {
        contentCallback = callback
    }

    fun isAdAvailable(): Boolean = loaded

    fun loadAd(context: Context, callback: LoadAdCallback?) {
        handler.post {
            loaded = true
            callback?.onAdLoaded()
        }
    }

    fun show(activity: Activity) {
        val callback = contentCallback
        if (!loaded) {
            callback?.onShowFailed(AdError.NOT_READY.message)
            return
        }
        loaded = false
        callback?.onShown(object : AdStatusHandler {
            override val network = "Stand-in"
        })
        handler.post { callback?.onClosed() }
    }

    companion object {
        @JvmStatic
        fun create(managerId: String): CASAppOpen = CASAppOpen(managerId)
    }
}
