/*
 * Runs a consent flow as a Runnable. Each run first checks that this object is still the manager's
 * active flow, then calls show or prepare depending on showRequested, and turns any exception into
 * complete(10). Subclasses report their results through complete. For status 11 it can hand the
 * flow back to CASHandler to run again, for status 12 it can wait for invoke to supply a new
 * activity, and otherwise it dismisses through the manager. findActivity supplies and checks the
 * activity that both phases need. fallbackToSimpleGdpr swaps in a SimpleGdprFlow that carries
 * these settings.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log
import com.velvovik.internal.CASLog
import com.velvovik.internal.content.screen.ScreenAdController
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.android.CAS
import com.google.android.ump.ConsentDebugSettings

/**
 * Every entry point compares manager.activeFlow with this, so a flow that has been replaced or
 * dismissed ignores late callbacks and reposted runs.
 */
abstract class ConsentPlatform : Runnable {

    var debugGeography: Int = ConsentDebugSettings.DebugGeography
        .DEBUG_GEOGRAPHY_EEA
    var forceTesting: Boolean = false
    var canShowForm: Boolean = false
    var reopenable: Boolean = true
    var policyUrl: String? = null
    var activity: Activity? = null
    var tag: String? = null
    var dismissListener: ConsentFlow.OnDismissListener? = null

    /**
     * Chooses show over prepare in run; once it is set, a rerun skips the prepare phase.
     */
    var showRequested = false

    /**
     * Decremented on each network-error retry in complete. For example, retryCount 3 allows two
     * reruns (3→2, 2→1), and at 1 the flow is dismissed.
     */
    var retryCount = 0

    override fun run() {
        val manager = Services.consentFlowManager
        if (manager.activeFlow != this) return
        try {
            if (showRequested) {
                show()
            } else {
                prepare()
            }
        } catch (e: Throwable) {
            CASLog.log(
                e, StringBuilder("Consent Flow: ${if (showRequested) {
                    "Show"
                } else {
                    "Prepare"
                }} failed "), Log.ERROR, "CAS.AI"
            )
            // Status 10 matches no case in complete, so the flow is dismissed.
            complete(10)
        }
    }

    abstract fun prepare()

    abstract fun show()

    fun fallbackToSimpleGdpr() {
        val manager = Services.consentFlowManager
        if (manager.activeFlow != this) return

        if (this is SimpleGdprFlow) {
            // Something went wrong, no fallback. It is over!
            manager.dismissFlowAsync(10, dismissListener)
        } else {
            // Switch to the Simple GDPR platform
            manager.consentPlatform = 1

            if (CAS.settings.debugMode) {
                CASLog.log(null, StringBuilder("Consent Flow: Create Simple GDPR platform "), Log.DEBUG, "CAS.AI")
            }
            val flow = SimpleGdprFlow().also {
                it.dismissListener = dismissListener
                it.activity = activity
                it.tag = tag
                it.reopenable = reopenable
                it.canShowForm = canShowForm
                it.forceTesting = forceTesting
                it.debugGeography = debugGeography
                it.retryCount = retryCount
            }
            // Must come before flow.run(), because run returns at once unless the flow is the
            // active one.
            manager.activeFlow = flow
            flow.run()
        }
    }

    /**
     * Meant for a newly resumed activity. It reruns the flow only when reopenable and the activity
     * differs, which is how a flow parked by status 12 (with a null activity) starts again.
     */
    operator fun invoke(activity: Activity) {
        if (reopenable && activity != this.activity) {
            if (CAS.settings.debugMode) {
                CASLog.log(null, StringBuilder("Consent Flow: Open new dialog on Activity resumed "), Log.DEBUG, "CAS.AI")
            }
            this.activity = activity
            run()
        }
    }

    /**
     * Statuses 11 and 12 may return early and keep the flow active. Every other status, and 11 or
     * 12 when their conditions fail, falls through to dismissal.
     */
    open fun complete(status: Int) {
        val manager = Services.consentFlowManager
        if (manager.activeFlow != this) return
        when (status) {
            11 -> {
                // Network error: retry after a delay
                if (retryCount > 1 && Services.privacySettings.tagForUnderAge != 1) {
                    retryCount--
                    CASHandler.main(1000, this)
                    return
                }
            }
            12 -> {
                // No usable activity: wait for the next resumed one
                if (reopenable) {
                    activity = null
                    return
                }
            }
        }
        manager.dismissFlowAsync(status, dismissListener)
        // Drops the references after dismissal so the finished flow keeps neither the Activity nor
        // the listener.
        activity = null
        dismissListener = null
    }

    /**
     * Uses the stored activity before the tracker's one. Each rejection has already called
     * complete(12), so callers only need to return on null.
     */
    fun findActivity(): Activity? {
        val localActivity = activity ?: Services.activityTracker.activityOrNull
        if (localActivity == null) {
            CASLog.log(null, StringBuilder("Consent Flow: Activity is null "), Log.ERROR, "CAS.AI")
            complete(12)
            return null
        }
        if (localActivity.window == null) {
            CASLog.log(null, StringBuilder("Consent Flow: Activity with null windows is passed in. "), Log.ERROR, "CAS.AI")
            complete(12)
            return null
        }
        if (localActivity.isDestroyed) {
            CASLog.log(null, StringBuilder("Consent Flow: Activity is destroyed "), Log.ERROR, "CAS.AI")
            complete(12)
            return null
        }
        if (ScreenAdController.activeInstance != null) {
            CASLog.log(null, StringBuilder("Consent Flow: Fullscreen Ad is visible "), Log.WARN, "CAS.AI")
            complete(12)
            return null
        }
        // Storing the activity makes a later invoke with this same activity a no-op.
        activity = localActivity
        return localActivity
    }
}
