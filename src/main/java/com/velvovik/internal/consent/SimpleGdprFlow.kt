/*
 * Implements a built-in GDPR/CCPA consent dialog as a ConsentPlatform. prepare calls show, which
 * first decides from settings, stored IAB purpose consents and debug options whether a dialog is
 * needed; if not, it completes with that status at once. Otherwise it builds a bottom sheet
 * dialog, falling back to GdprConsentDialog, wires both buttons to this class and shows it. A tap,
 * a failure or an external complete call closes the dialog through dismissDialog before the status
 * reaches the base class.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.velvovik.internal.CASLog
import com.velvovik.internal.services.Services
import com.velvovik.sdk.android.R
import com.google.android.ump.ConsentDebugSettings

class SimpleGdprFlow : ConsentPlatform(), View.OnClickListener {

    /**
     * Dialog on screen; null when none is shown or after dismissDialog.
     */
    var dialog: Dialog? = null

    override fun onClick(v: View?) {
        val status: Int
        when (v?.id) {
            // Accept reports status 1 and decline 2; clicks from any other view are ignored.
            R.id.cas_consent_accept -> status = 1
            R.id.cas_consent_decline -> status = 2
            else -> return
        }

        // The tapped button is disabled before the dialog closes; super.complete is called because
        // dismissDialog has already run.
        v?.isEnabled = false
        dismissDialog()
        super.complete(status)
    }

    override fun prepare() {
        showRequested = true
        // Any exception escaping show completes the flow with 10, reported as failed internal.
        runCatching {
            show()
        }.onFailure { error ->
            CASLog.log(error, StringBuilder("Consent Flow: Show failed "), Log.ERROR, "CAS.AI")
            complete(10)
        }
    }

    override fun show() {
        dismissDialog()

        val settings = Services.settings

        // 0 means the form should be shown, any other value is the status to dismiss with
        val statusToDismiss = when {
            // The first matching branch wins: consentMode 1 gives 5, a caller allowing the form
            // shows it, and stored purpose consents give 3 without any UI, e.g. canShowForm false
            // with consents present yields 3 even if GDPR applies.
            settings.consentMode == 1 -> 5
            canShowForm -> 0
            Services.consentPrefs.purposeConsents != null -> 3
            forceTesting || settings.privacyRegulation == null -> {
                CASLog.log(
                    null,
                    StringBuilder("Consent Flow: ").append("Debugging geography $debugGeography").append(' '),
                    Log.WARN,
                    "CAS.AI"
                )
                // A debug EEA geography uses the default status; any other geography counts as not
                // required (4).
                if (debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA) {
                    settings.defaultStatus
                } else {
                    4
                }
            }
            settings.isAppliesGDPR() || settings.isAppliesCCPA() -> settings.defaultStatus
            else -> 4
        }
        if (statusToDismiss != 0) {
            dismissDialog()
            super.complete(statusToDismiss)
            return
        }

        runCatching {
            // A null activity returns from show itself, so the flow is neither shown nor completed
            // here.
            val context = findActivity() ?: return
            val dialog = try {
                // If the bottom sheet cannot be created, a non-cancelable full-screen
                // GdprConsentDialog with the same layout is used instead.
                ConsentPlatformFactory.createBottomSheetDialog(context)
            } catch (e: Throwable) {
                GdprConsentDialog(context).apply {
                    setCancelable(false)
                    isFullScreen = true
                    setContentView(R.layout.cas_consent_layout)
                    initState().isInteractive = false
                    initState().setStatus(3)
                }
            }
            setupViews(dialog, context)
            dialog.show()
            // The dialog is stored only after show succeeds; any failure while building or showing
            // it completes with 10.
            this.dialog = dialog
        }.onFailure { error ->
            Log.println(
                Log.ERROR,
                "CAS.AI",
                "Consent Flow: Create GDPR dialog failed " + Log.getStackTraceString(error)
            )
            dismissDialog()
            super.complete(10)
        }
    }

    fun dismissDialog() {
        // IllegalArgumentException from dismiss is ignored silently, other errors are logged as
        // warnings, and the reference is cleared in every case.
        runCatching {
            dialog?.dismiss()
        }.onFailure { error ->
            if (error !is IllegalArgumentException) {
                CASLog.log(
                    null,
                    StringBuilder().append("Consent Flow: ").append("Dismiss dialog failed: $error").append(' '),
                    Log.WARN,
                    "CAS.AI"
                )
            }
        }
        dialog = null
    }

    fun setupViews(dialog: Dialog, activity: Activity) {
        // Paragraph
        val paragraph = dialog.findViewById<TextView>(R.id.cas_consent_body)
        if (paragraph != null) {
            val info = activity.packageManager.getApplicationLabel(activity.applicationInfo)
            // A null or empty policy URL falls back to a built-in default link.
            val policyUrl = policyUrl.takeIf { !it.isNullOrEmpty() }
                ?: "https://privacy.example/policy/"
            paragraph.text = Html.fromHtml(
                "$info personalizes your advertising experience by showing you ads " +
                        "that our partners believe are more relevant and useful to you. " +
                        "Refer to our <a href=\"$policyUrl\">Privacy Policy</a> for details.",
                32
            )
            // Needed for the Privacy Policy anchor in the HTML text to respond to taps.
            paragraph.movementMethod = LinkMovementMethod.getInstance()
        }
        // Accept Button
        val accept = dialog.findViewById<Button>(R.id.cas_consent_accept)
        accept.setOnClickListener(this)
        accept.backgroundTintList = null
        accept.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.rgb(66, 133, 244))
            // 20dp rounded to whole pixels, e.g. density 2.625 gives 52.5 + 0.5 = 53 px.
            cornerRadius = (activity.resources.displayMetrics.density * 20 + 0.5f).toInt().toFloat()
        }
        // Decline Button
        dialog.findViewById<TextView>(R.id.cas_consent_decline)?.let { decline ->
            decline.setOnClickListener(this)
            // Under the ccpa regulation the decline button shows the do-not-sell text, and the
            // third benefit line below speaks of sale or sharing rather than storage or access.
            if (Services.settings.privacyRegulation == "ccpa") {
                decline.text = decline.resources.getText(R.string.cas_consent_do_not_sell)
            }
        }
        // Agrees
        dialog.findViewById<LinearLayout>(R.id.cas_consent_agrees)?.let { container ->
            container.addView(
                createBenefitView(
                    activity,
                    text = "You would like a personalized ad experience",
                    icon = R.drawable.cas_megaphone
                )
            )
            container.addView(
                createBenefitView(
                    activity,
                    text = "You help to keep our content free for everyone",
                    icon = R.drawable.cas_heart
                )
            )
            if (Services.settings.privacyRegulation == "ccpa") {
                container.addView(
                    createBenefitView(
                        activity,
                        text = "You authorize the sale or sharing of device information",
                        icon = R.drawable.cas_file
                    )
                )
            } else {
                container.addView(
                    createBenefitView(
                        activity,
                        text = "You authorize the store or access to device information",
                        icon = R.drawable.cas_file
                    )
                )
            }
        }
    }

    override fun complete(status: Int) {
        // Closing the dialog first means completion from outside the dialog also removes the UI.
        dismissDialog()
        super.complete(status)
    }

    companion object {

        fun createBenefitView(activity: Activity, text: String, icon: Int): TextView {
            val view = TextView(activity)
            view.text = text
            view.setTextColor(Color.BLACK)
            // 5dp rounded to pixels, e.g. density 3 gives 15 px.
            view.compoundDrawablePadding = (activity.resources.displayMetrics.density * 5
                    + 0.5f).toInt()
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
            return view
        }
    }
}
