/*
 * Coordinates one consent flow at a time, choosing to skip the form, hand off to FlowPresenter, or
 * run a Google User Messaging Platform implementation or SimpleGdprFlow. tryPresentAutomatically
 * consumes pendingFlow once and schedules showFlow on the main thread. showFlow configures a
 * ConsentPlatform, stores it in activeFlow and runs it. dismissFlowAsync clears that state, then
 * on a posted task resolves the final status, keeps it in dismissStatus and reports it through
 * notifyStatus, which calls the listener on the main thread. applyServices may change
 * consentPlatform from remote config beforehand.
 */
package com.velvovik.internal.consent

import android.util.Log
import com.velvovik.internal.CASLog
import com.velvovik.internal.CASUtils
import com.velvovik.internal.main.MainAdapterData
import com.velvovik.internal.main.ServicesListener
import com.velvovik.internal.services.Services
import com.velvovik.mediation.DebugUnit
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.android.CAS

class ConsentFlowManager : ServicesListener, DebugUnit {

    /**
     * Platform currently running; while non-null, showFlow rejects new requests with status 13
     * until dismissFlowAsync clears it.
     */
    var activeFlow: ConsentPlatform? = null

    var dismissStatus = 0

    var presented: Boolean = false

    /**
     * Starts as a default ConsentFlow and becomes null as soon as tryPresentAutomatically or
     * showFlow takes it, so automatic presentation happens at most once, even if the first attempt
     * skipped showing.
     */
    var pendingFlow: ConsentFlow? = ConsentFlow()

    // 0 disables the consent platform, 2 prefers Google User Messaging Platform
    var consentPlatform = 2

    override fun getLogTag(): String =
        "Consent Flow"

    fun tryPresentAutomatically(): Boolean {
        val flow = pendingFlow ?: return false
        pendingFlow = null

        if (!flow.isEnabled) return false

        // With the platform disabled no UI is shown: the listener gets 5 (unavailable) when GDPR
        // applies, otherwise 4 (not required).
        if (consentPlatform == 0) {
            val status =
                if (Services.settings.isAppliesGDPR()) 5
                else 4
            dismissStatus = status
            notifyStatus(status, flow.dismissListener)
            return false
        }

        if (Services.isForceTesting()) {
            flow.forceTesting = true
        }
        if (CAS.settings.debugMode) {
            CASLog.log(null, StringBuilder("Consent Flow: Presented automatically "), Log.DEBUG, "CAS.AI")
        }

        presented = true
        CASHandler.main {
            showFlow(flow, false, true)
        }
        return true
    }

    override fun applyServices(services: MainAdapterData) {
        // The current value is passed as the optInt default, so a config without the
        // consentPlatform key leaves it unchanged.
        services.data.remoteConfig?.also { remoteConfig ->
            consentPlatform = remoteConfig.optInt("consentPlatform", consentPlatform)
        }
    }

    fun showFlow(flow: ConsentFlow, canShowForm: Boolean, automatic: Boolean) {
        pendingFlow = null
        if (activeFlow != null) {
            notifyStatus(13, flow.dismissListener)
            return
        }

        if (consentPlatform == 0) {
            // This resets activeFlow and presented, and its posted task later overwrites
            // dismissStatus with resolveStatus(5) while notifying no listener; the caller's
            // listener gets 5 or 4 directly.
            dismissFlowAsync(5, null)

            val status =
                if (Services.settings.isAppliesGDPR()) 5
                else 4
            dismissStatus = status
            notifyStatus(status, flow.dismissListener)
            return
        }

        // When bit 0 of Services.flags is clear and a UI context exists, FlowPresenter is posted
        // and no platform is created or stored here.
        if ((Services.flags and 1) != 1
            && flow.uiContext != null
        ) {
            CASHandler.post(FlowPresenter(flow.uiContext!!, flow, canShowForm, automatic))
            return
        }

        val app = Services.appHolder.app
        // Without an application no platform can be built, so state is reset and the listener
        // receives 12.
        if (app == null) {
            dismissFlowAsync(12, null)
            notifyStatus(12, flow.dismissListener)
            return
        }

        val platform: ConsentPlatform = run createPlatform@{
            // Only the value 2 tries the Google platform, and only if its class is on the
            // classpath; a failed create is logged and, like any other value, falls through to
            // SimpleGdprFlow.
            if (consentPlatform == 2) {
                if (CASUtils.findClass("com.google.android.ump.UserMessagingPlatform") != null) {
                    if (CAS.settings.debugMode) {
                        CASLog.log(
                            null,
                            StringBuilder("Consent Flow: Create Google User Messaging platform "),
                            Log.DEBUG,
                            "CAS.AI"
                        )
                    }
                    try {
                        return@createPlatform ConsentPlatformFactory.create(app)
                    } catch (error: Exception) {
                        CASLog.log(
                            null,
                            StringBuilder("Consent Flow: ").append("Failed: $error").append(' '),
                            Log.ERROR,
                            "CAS.AI"
                        )
                    }
                }
                if (CAS.settings.debugMode) {
                    CASLog.log(
                        null,
                        StringBuilder("Consent Flow: Google User Messaging platform not included in build "),
                        Log.DEBUG,
                        "CAS.AI"
                    )
                }
            }
            if (CAS.settings.debugMode) {
                CASLog.log(null, StringBuilder("Consent Flow: Create Simple GDPR platform "), Log.DEBUG, "CAS.AI")
            }
            SimpleGdprFlow()
        }

        platform.canShowForm = canShowForm
        platform.activity = flow.uiContext
        platform.dismissListener = flow.dismissListener
        platform.policyUrl = flow.privacyPolicyUrl
        platform.debugGeography = flow.debugGeography
        platform.forceTesting = flow.forceTesting
        // Automatic flows get three retries; manual ones are reopenable only when no UI context
        // was supplied.
        if (automatic) {
            platform.retryCount = 3
        } else {
            platform.reopenable = flow.uiContext == null
        }

        // activeFlow is set before the platform is scheduled, so a showFlow call arriving in
        // between is rejected with 13.
        activeFlow = platform
        presented = true
        CASHandler.main(platform)
    }

    fun dismissFlowAsync(status: Int, listener: ConsentFlow.OnDismissListener?) {
        // State is cleared synchronously so a new flow can start at once; status resolution,
        // notification and the retry happen later on the posted task.
        activeFlow = null
        presented = false

        CASHandler.post {
            val consentStatus = Services.settings.resolveStatus(status)
            dismissStatus = consentStatus
            presented = false

            notifyStatus(consentStatus, listener)

            // If services have not finished initializing, their retry task is run once consent is
            // settled.
            if (!Services.isInitialized()) {
                CASUtils.execute(Services.retryTask)
            }
        }
    }

    fun notifyStatus(status: Int, listener: ConsentFlow.OnDismissListener?) {
        // Debug-only log; 10 and any unlisted status are reported as failed internal.
        if (CAS.settings.debugMode) {
            CASLog.log(
                null,
                StringBuilder().append("Consent Flow: ").append(
                    "Status: " + when (status) {
                        3 -> "obtained"
                        4 -> "not required"
                        5 -> "unavailable"
                        11 -> "no internet connection"
                        12 -> "failed without UI Context"
                        13 -> "failed due to another dialog already shown"
                        else -> "failed internal"
                    }
                ).append(' '),
                Log.DEBUG,
                "CAS.AI"
            )
        }
        if (listener != null) {
            // The listener always runs on the main thread, and any exception it throws is logged
            // instead of reaching the caller.
            CASHandler.main {
                try {
                    listener.onConsentFlowDismissed(status)
                } catch (e: Throwable) {
                    CASLog.log(e, StringBuilder().append("Consent Flow: On dismiss listener "), Log.ERROR, "CAS.AI")
                }
            }
        }
    }
}
