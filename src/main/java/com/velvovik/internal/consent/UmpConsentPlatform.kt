/*
 * Drives Google's User Messaging Platform for a ConsentPlatform, and this object is the listener
 * for every UMP callback. prepare requests a consent info update. Its success callback switches to
 * show mode and calls show, which either completes early or loads a form, or reuses one, and shows
 * it on an activity checked by findActivity. When the form is dismissed, the consent status
 * becomes a completion code. Every UMP error goes through handleError, which maps it to a status
 * for complete or falls back to the Simple GDPR flow. loading and consentForm are the state these
 * callbacks share.
 */
package com.velvovik.internal.consent

import android.content.Context
import android.util.Log
import com.velvovik.internal.CASLog
import com.velvovik.internal.services.Services
import com.cleversolutions.ads.android.CAS
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

class UmpConsentPlatform(context: Context)
    : ConsentPlatform(), UserMessagingPlatform.OnConsentFormLoadSuccessListener,
    UserMessagingPlatform.OnConsentFormLoadFailureListener,
    ConsentInformation.OnConsentInfoUpdateFailureListener,
    ConsentInformation.OnConsentInfoUpdateSuccessListener,
    ConsentForm.OnConsentFormDismissedListener {

    val consentInfo: ConsentInformation = UserMessagingPlatform.getConsentInformation(context)
    var consentForm: ConsentForm? = null
    /**
     * Set while an info update is outstanding so that reruns, such as from invoke, do not send a
     * second request. Both update callbacks clear it.
     */
    var loading = false

    override fun prepare() {
        if (loading) return

        // On null, findActivity has already completed the flow with status 12.
        val activity = findActivity() ?: return

        val settings = CAS.settings
        if (settings.debugMode) {
            CASLog.log(null, StringBuilder("Consent Flow: Request Consent info update "), Log.VERBOSE, "CAS.AI")
        }

        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(
                Services.privacySettings.tagForUnderAge == 1
            )
        val testDeviceIDs = settings.testDeviceIDs

        // Debug settings are added only when testing is forced or test device IDs exist. With an
        // empty ID list and forceTesting false, the request carries no debug settings.
        if (forceTesting || testDeviceIDs.isNotEmpty()) {
            val builder = ConsentDebugSettings.Builder(activity)
                .setDebugGeography(debugGeography)
                .setForceTesting(forceTesting)
            for (id in testDeviceIDs) {
                builder.addTestDeviceHashedId(id)
            }
            params.setConsentDebugSettings(builder.build())
        }

        loading = true
        consentInfo.requestConsentInfoUpdate(
            activity, params.build(), this, this
        )
    }

    override fun show() {
        // Checks run in order: NOT_REQUIRED gives 4, no available form gives 5, and consent
        // obtained with canShowForm false gives 3.
        val consentStatus = consentInfo.consentStatus
        if (consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            complete(4)
            return
        }
        if (!consentInfo.isConsentFormAvailable) {
            complete(5)
            return
        }
        if (!canShowForm && consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
            complete(3)
            return
        }

        // A loaded form is kept if findActivity rejected the activity at show time, so the next
        // show reuses it instead of loading again.
        val form = consentForm
        if (form != null) {
            showForm(form)
            return
        }

        if (CAS.settings.debugMode) {
            CASLog.log(null, StringBuilder("Consent Flow: Load Consent form "), Log.VERBOSE, "CAS.AI")
        }
        // The result arrives in onConsentFormLoadSuccess or onConsentFormLoadFailure.
        UserMessagingPlatform.loadConsentForm(
            Services.activityTracker.application, this, this
        )
    }

    fun showForm(form: ConsentForm) {
        val localActivity = findActivity() ?: return
        // Cleared only after an activity is found, so each loaded form is shown at most once.
        consentForm = null
        if (CAS.settings.debugMode) {
            CASLog.log(null, StringBuilder("Consent Flow: Show Google UMP form "), Log.DEBUG, "CAS.AI")
        }
        form.show(localActivity, this)
    }

    fun handleError(e: FormError) {
        val manager = Services.consentFlowManager
        Log.println(
            Log.ERROR, "CAS.AI",
            "${manager.logTag}: ${e.message} | Code ${e.errorCode} ${Log.getStackTraceString(null)}"
        )
        val status: Int
        // Example: INTERNET_ERROR or TIME_OUT gives 11, which complete retries while retryCount >
        // 1. An INVALID_OPERATION with "Activity is destroyed." gives 12, which parks the flow if
        // reopenable.
        when (e.errorCode) {
            FormError.ErrorCode.INTERNAL_ERROR -> {
                // Only these INTERNAL_ERROR and INVALID_OPERATION message prefixes lead to the
                // Simple GDPR fallback instead of a status.
                if (e.message.startsWith("Invalid response from server")) {
                    fallbackToSimpleGdpr()
                    return
                }
                status = 10
            }
            FormError.ErrorCode.INTERNET_ERROR,
            FormError.ErrorCode.TIME_OUT -> {
                status = 11
            }
            FormError.ErrorCode.INVALID_OPERATION -> {
                if (e.message == "Activity is destroyed.") {
                    status = 12
                } else if (e.message.startsWith("Publisher misconfiguration: ")) {
                    fallbackToSimpleGdpr()
                    return
                } else {
                    status = 10
                }
            }
            else -> status = 10
        }

        complete(status)
    }

    override fun onConsentInfoUpdateSuccess() {
        if (CAS.settings.debugMode) {
            CASLog.log(null, StringBuilder("Consent Flow: Update Consent info success "), Log.VERBOSE, "CAS.AI")
        }
        loading = false
        // Set before show, so a later retry or invoke rerun goes straight to show instead of
        // requesting the update again.
        showRequested = true
        try {
            show()
        } catch (e: Throwable) {
            CASLog.log(
                e, StringBuilder("Consent Flow: Show failed "), Log.ERROR, "CAS.AI"
            )
            complete(10)
        }
    }

    override fun onConsentInfoUpdateFailure(error: FormError) {
        loading = false
        handleError(error)
    }

    override fun onConsentFormLoadSuccess(form: ConsentForm) {
        consentForm = form
        showForm(form)
    }

    override fun onConsentFormLoadFailure(error: FormError) {
        handleError(error)
    }

    override fun onConsentFormDismissed(e: FormError?) {
        // Obtained consent completes with 3 even when the dismissal carries an error. canShowForm
        // is reset so a later show of this flow completes with 3 instead of showing the form
        // again.
        if (consentInfo.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
            if (e != null) {
                CASLog.log(
                    null, StringBuilder("Consent Flow: Dismissed with error: ${e.message} "), Log.ERROR, "CAS.AI"
                )
            }
            canShowForm = false
            complete(3)
            return
        }

        // Without obtained consent, a clean dismissal gives 4, while an error goes through
        // handleError.
        if (e == null) {
            complete(4)
        } else {
            handleError(e)
        }
    }
}
