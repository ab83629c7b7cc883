package com.velvovik.adapters.google.core

import android.os.Bundle
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration

/** The Google bridge's errors, and what it reads from Google's configuration. */
internal class GoogleAdErrors {
    /**
     * Code 0 in the mediation's domain stands for a failure with no more specific cause.
     */
    fun unknownError(): AdError = AdError(0, "Internal error", "com.velvovik")

    /** The server parameters as "key=value" pairs for the log. */
    fun describe(parameters: Bundle): String =
        parameters.keySet().sorted().joinToString(", ") { "$it=${parameters.get(it)}" }

    /**
     * AdChoices placement and muting come from Google's own configuration, not from the server
     * parameters.
     */
    fun applyNativeConfig(request: MediationAdUnitRequest, config: MediationNativeAdConfiguration) {
        request.forNativeAd().setAdChoicesPlacement(config.adChoicesPlacement)
        request.forNativeAd().setVideoMuted(config.isStartMuted)
    }

    companion object {
        @JvmStatic
        val helper = GoogleAdErrors()
    }
}
