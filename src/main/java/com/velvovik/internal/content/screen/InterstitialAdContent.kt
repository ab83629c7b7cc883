/*
 * Keeps interstitial loads apart by a minimum interval measured from the last close. getLoadDelay
 * takes the interval from the remotely locked value, then the local override, then CAS.settings.
 * handleClosed stamps the close time the interval is measured from, and selectLoader sets the
 * locked value once the main adapter is initialized.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import android.util.Log
import com.velvovik.internal.CASLog
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.android.CAS

internal class InterstitialAdContent(context: Context?, casId: String) :
    ScreenAdController(context, casId, AdFormat.INTERSTITIAL) {

    /**
     * -1 means no remote lock; any value of 0 or more set by selectLoader wins, so a remote 0
     * disables the wait.
     */
    var lockedInterval = -1

    /**
     * Only -1 falls through to CAS.settings; other values, including 0, are used as they stand.
     */
    var intervalOverride = -1

    override fun getLoadDelay(): Int {
        var lockTime = Services.baseLoadDelay
        var interval = lockedInterval
        if (interval < 0) {
            interval = intervalOverride
            if (interval == -1) {
                interval = CAS.settings.interstitialInterval
            }
        }
        if (interval > 0) {
            // Wait until the interval since the last shown ad has passed
            val lastShown = lastCloseTime.get()
            // Example: with a 30 s interval and a close 10,000 ms ago, remaining is 30,000 −
            // 10,000 = 20,000 ms, and the delay becomes the larger of that and baseLoadDelay.
            val remaining = interval * 1000L + lastShown - System.currentTimeMillis()
            if (remaining > 0L) lockTime = maxOf(lockTime, remaining.toInt())
        }
        return lockTime
    }

    override fun handleClosed(ad: MediationAd) {
        // The close time stored in lastCloseTime is the start point for the next interval.
        lastCloseTime.set(System.currentTimeMillis())
        super.handleClosed(ad)
    }

    override fun selectLoader(mainAdapter: MainAdAdapter) {
        super.selectLoader(mainAdapter)
        if (mainAdapter.isInitialized) {
            lockedInterval = mainAdapter.unitInfo.settings.minInterval
            if (lockedInterval > 0 && CAS.settings.debugMode) {
                CASLog.log(
                    null,
                    StringBuilder().append(logTag).append(": ")
                        .append("Min interval locked to $lockedInterval by remote configuration").append(' '),
                    Log.DEBUG,
                    "CAS.AI"
                )
            }
        }
    }
}
