/*
 * Counts how long a banner stays on screen and starts a new load once the refresh interval is
 * reached. resumeRefresh posts the job through CASHandler. Each run that finds the banner visible
 * adds one to elapsedSeconds. When the count reaches the interval, the job stops itself, clears
 * the count and calls loadInstance. cancelJob pauses the job but keeps the count, so a later
 * resume continues from it. The jobActive flag is shared by all three paths.
 */
package com.velvovik.internal.content.banner

import android.graphics.Rect
import android.os.Handler
import android.util.Log
import android.view.View
import com.velvovik.internal.CASLog
import com.velvovik.internal.WeakRefHolder
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

internal class BannerRefreshJob(renderer: BannerAdController) :
    CASJob {

    /**
     * Held weakly so a pending job does not keep the controller alive; run ends the job once the
     * controller is gone.
     */
    private val rendererRef = WeakRefHolder(WeakReference(renderer))
    private val jobActive = AtomicBoolean()
    private var jobHandler: Handler? = null

    /**
     * Kept across cancelJob and resumeRefresh, and cleared only after a refresh fires.
     */
    @Volatile
    var elapsedSeconds = 0

    override fun isJobActive(): Boolean = jobActive.get()

    override fun getJobHandler(): Handler? = jobHandler

    override fun setJobHandler(handler: Handler?) {
        jobHandler = handler
    }

    override fun cancelJob() {
        // getAndSet lets only the first cancel of an active job log and detach the handler.
        if (jobActive.getAndSet(false)) {
            val renderer = rendererRef.reference?.get()
            if (renderer != null && CAS.settings.debugMode) {
                CASLog.log(
                    null,
                    StringBuilder().append(renderer.logTag).append(": ")
                        .append("Refresh ad paused after $elapsedSeconds sec").append(' '),
                    Log.VERBOSE,
                    "CAS.AI"
                )
            }
            jobHandler?.removeCallbacks(this)
            jobHandler = null
        }
    }

    override fun run() {
        if (!jobActive.get()) return
        val renderer = rendererRef.reference?.get()
        val banner = renderer?.bannerView
        // A missing controller or view, or a load already in progress, ends the job; only
        // resumeRefresh can start it again.
        if (renderer == null || banner == null || renderer.loading) {
            jobActive.set(false)
            return
        }

        // A hidden banner is not counted, but the job stays active.
        if (banner.visibility != View.VISIBLE) return
        // For a 320x50 banner, the visible part must be wider than 160 and taller than 25 pixels
        // to count.
        val rect = Rect()
        // Count only seconds while more than half of the banner is visible
        if (!banner.getLocalVisibleRect(rect)
            || rect.width() <= banner.width / 2
            || rect.height() <= banner.height / 2
        ) return
        elapsedSeconds++

        val interval = if (renderer.refreshInterval < 0)
            CAS.settings.bannerRefreshInterval
        else renderer.refreshInterval
        // Returns unless 1 <= interval <= elapsedSeconds; for example, an interval of 30 fires on
        // the 30th counted run, and an interval of 0 never fires.
        if (interval !in 1..elapsedSeconds) return
        // Time to refresh ad
        jobActive.set(false)
        if (CAS.settings.debugMode) {
            CASLog.log(
                null,
                StringBuilder().append(renderer.logTag).append(": ")
                    .append("Refresh ad after $elapsedSeconds sec").append(' '),
                Log.VERBOSE,
                "CAS.AI"
            )
        }
        elapsedSeconds = 0
        renderer.loadInstance(null, 2)
    }

    fun resumeRefresh(renderer: BannerAdController) {
        if (renderer.currentAd == null || renderer.loaded || renderer.loading) return
        val interval = if (renderer.refreshInterval < 0)
            CAS.settings.bannerRefreshInterval
        else renderer.refreshInterval
        // Skips when refresh is off, when the count is already past the interval, or when the job
        // is already active, so an active job is not posted twice.
        if (interval < 1 || interval < elapsedSeconds
            || jobActive.getAndSet(true)
        ) return
        // Resume refresh ad
        if (CAS.settings.debugMode) {
            CASLog.log(
                null,
                StringBuilder().append(renderer.logTag).append(": ")
                    .append("Refresh ad resumed from $elapsedSeconds sec").append(' '),
                Log.VERBOSE,
                "CAS.AI"
            )
        }
        CASHandler.main(1000, this)
    }
}
