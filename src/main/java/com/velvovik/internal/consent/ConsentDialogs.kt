package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.view.ViewGroup
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow
import java.lang.ref.WeakReference

/**
 * Shows a flow on the activity it was given: the activity becomes the one the flow opens on, and
 * the flow is shown as one without its own activity.
 */
class FlowPresenter(
    private val activity: Activity,
    private val flow: ConsentFlow,
    private val canShowForm: Boolean,
    private val automatic: Boolean
) : Runnable {
    override fun run() {
        // The tracked activity is replaced first, so the flow opens on this activity and not on
        // whichever one was tracked before.
        Services.activityTracker.lastActivity.reference = WeakReference(activity)
        // A new flow is built from the enabled flag, dismiss listener, privacy policy URL, debug
        // geography and test flag; no other setting of the given flow is carried over.
        val copy = ConsentFlow(flow.isEnabled).withDismissListener(flow.dismissListener).also {
            it.privacyPolicyUrl = flow.privacyPolicyUrl
            it.debugGeography = flow.debugGeography
            it.forceTesting = flow.forceTesting
        }
        // The flow is always shown from the main thread, whatever thread run() was called on.
        CASHandler.main { Services.consentManager.showFlow(copy, canShowForm, automatic) }
    }
}

/** The consent dialog built from the bundled layout when the bottom sheet is not available. */
class GdprConsentDialog(activity: Activity) : Dialog(activity) {
    var isFullScreen = false
        set(value) {
            field = value
            // Only true resizes the window; setting false later leaves an already enlarged window
            // at full size.
            if (value) window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    private val state = State()

    /** Whether the buttons answer yet, and the consent status the dialog stands for. */
    class State {
        var isInteractive = true
        var status = 0
            private set

        fun setStatus(value: Int) {
            status = value
        }
    }

    fun initState(): State = state
}
