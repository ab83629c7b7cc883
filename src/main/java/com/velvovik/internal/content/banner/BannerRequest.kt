package com.velvovik.internal.content.banner

import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize

/** The request of a banner of one size. */
class BannerRequest(format: AdFormat, casId: String) : NativeAdRequest(format, casId), MediationBannerAdRequest {
    /**
     * Until setAdSize is called, medium rectangles use the medium rectangle size and every other
     * format uses the standard banner size.
     */
    private var size: AdSize = if (format == AdFormat.MEDIUM_RECTANGLE) AdSize.MEDIUM_RECTANGLE else AdSize.BANNER
    override val adSize: AdSize get() = size

    /** 0 standard, 1 adaptive, 2 leaderboard or taller, 3 thin (lower than 50 dp). */
    override val adSizeId: Int
        get() = when {
            // The order matters: a height below 50 gives 3 even for an adaptive size, and an
            // adaptive size of 90 or more gives 1, not 2.
            adSize.height < 50 -> 3
            adSize.isAdaptive -> 1
            adSize.height >= 90 -> 2
            else -> 0
        }

    override fun setAdSize(value: AdSize) {
        size = value
    }
}
