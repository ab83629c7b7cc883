// Stand-in for com.cleversolutions.ads.ConsentFlow of the CAS ads SDK public API: the settings of
// the consent form that the project's ConsentFlowManager shows.
package com.cleversolutions.ads

import android.app.Activity

class ConsentFlow @JvmOverloads constructor(@JvmField var isEnabled: Boolean = true) {
    @JvmField var dismissListener: OnDismissListener? = null
    @JvmField var uiContext: Activity? = null
    @JvmField var privacyPolicyUrl: String? = null
    @JvmField var debugGeography: Int = 0
    @JvmField var forceTesting: Boolean = false

    fun withDismissListener(listener: OnDismissListener?): ConsentFlow {
        dismissListener = listener
        return this
    }

    fun interface OnDismissListener {
        fun onConsentFlowDismissed(status: Int)
    }
}
