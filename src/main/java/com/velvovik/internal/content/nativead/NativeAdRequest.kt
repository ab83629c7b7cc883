/*
 * Carries the options of a native-ad mediation request: the AdChoices placement and an optional
 * video-muted override that falls back to the global sound setting. onAdUnitReady, also reached
 * through setUnitRequest, copies both options from another NativeAdRequest. onSuccess passes the
 * loaded content to onAdLoaded with a null first argument.
 */
package com.velvovik.internal.content.nativead

import com.velvovik.internal.content.BaseAdRequest
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS

open class NativeAdRequest(format: AdFormat, casId: String) :
    BaseAdRequest(format, casId), MediationNativeAdRequest {

    constructor(casId: String) : this(AdFormat.NATIVE, casId)

    override val adChoicesPlacement: Int
        get() = adChoicesPosition

    /**
     * A null override means the global CAS.settings.mutedAdSounds value applies.
     */
    override val isStartVideoMuted: Boolean
        get() = mutedOverride ?: CAS.settings.mutedAdSounds

    /**
     * Starts at 1 until setAdChoicesPlacement or onAdUnitReady replaces it.
     */
    private var adChoicesPosition = 1
    private var mutedOverride: Boolean? = null

    override fun setAdSize(value: AdSize) {
        // Size is not used by native requests
    }

    override fun setAdChoicesPlacement(value: Int) {
        adChoicesPosition = value
    }

    override fun setVideoMuted(value: Boolean) {
        mutedOverride = value
    }

    /**
     * Only another NativeAdRequest is copied from; any other request type leaves the current
     * options unchanged.
     */
    override fun onAdUnitReady(request: MediationAdUnitRequest) {
        if (request is NativeAdRequest) {
            adChoicesPosition = request.adChoicesPosition
            mutedOverride = request.mutedOverride
        }
    }

    override fun setUnitRequest(request: MediationAdUnitRequest) = onAdUnitReady(request)

    override fun onSuccess(ad: MediationNativeAdContent) {
        onAdLoaded(null, ad)
    }
}
