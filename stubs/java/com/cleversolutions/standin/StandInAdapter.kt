// Stand-in for the adapters of the ad networks at the bottom of the mediation waterfall: a plain
// network that loads an ad at once and reports it. A banner is a solid block with the word "Ad";
// a fullscreen ad reports that it was shown and dismissed, and a rewarded one its reward; a native
// ad has a headline, a body and a call to action, with no pictures.
// StandInBidderAdapter is a network that bids through the ad service's bidder (see AdService).
package com.cleversolutions.standin

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationParameters
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat

open class StandInAdapter : MediationAdapterBase() {
    private val main = Handler(Looper.getMainLooper())

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader = Loader()
    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader = Loader()
    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader = Loader()
    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader = Loader()
    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader = Loader()

    private inner class Loader : MediationAdLoaderWork {
        override fun loadAd(request: MediationAdUnitRequest) {
            val ad = when {
                request.format.isAdView -> BannerAd(config.network)
                request.format == AdFormat.NATIVE -> NativeAd(config.network)
                else -> ScreenAd(config.network, request.format)
            }
            ad.unitId = request.unitId
            main.post { if (ad is NativeAd) request.forNativeAd().onSuccess(ad) else request.onAdLoaded(null, ad) }
        }
    }

    open class Ad(override var sourceId: Int) : MediationAd {
        override val sourceName: String get() = "StandIn$sourceId"
        override var unitId: String = ""
        override var creativeId: String? = null
        override var costPerMille: Double = 0.0
        override var revenuePrecision: Int = 2
        override var extras: MediationParameters? = null
        override var listener: MediationAdListener? = null
        @Volatile
        var destroyed = false
        override fun isExpired(): Boolean = destroyed
        override fun destroy() {
            destroyed = true
        }
    }

    private inner class BannerAd(sourceId: Int) : Ad(sourceId), MediationBannerAd {
        override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View {
            val view = TextView(request.let { (it as MediationAdUnitRequest).context }).apply {
                text = "Ad"
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.rgb(0x33, 0x66, 0x99))
            }
            main.post { if (!destroyed) listener.onAdImpression(this) }
            return view
        }
    }

    private inner class ScreenAd(sourceId: Int, private val format: AdFormat) : Ad(sourceId), MediationScreenAd {
        override fun showScreen(listener: MediationAdListener) {
            main.post {
                if (listener.requireUIContext(this) == null) return@post
                listener.onAdShowed(this)
                listener.onAdImpression(this)
                if (format == AdFormat.REWARDED) listener.onUserEarnedReward(this)
                main.post { listener.onAdDismissed(this) }
            }
        }
    }

    private class NativeAd(sourceId: Int) : Ad(sourceId), MediationNativeAdContent {
        override val mediaImage: Drawable? get() = null
        override val mediaImageUri: Uri? get() = null
        override val mediaContentAspectRatio: Float get() = 0f
        override val icon: Drawable? get() = null
        override val iconUri: Uri? get() = null
        override val starRating: Double? get() = null
        override val store: String? get() = null
        override val price: String? get() = null
        override val headline: String get() = "Ad of $sourceName"
        override val body: String get() = "A stand-in native ad"
        override val callToAction: String get() = "Open"
        override val adLabel: String get() = "Ad"
        override val advertiser: String get() = sourceName
        override val reviewCount: String? get() = null
        override val hasVideoContent: Boolean get() = false
        override val hasImageContent: Boolean get() = false
    }
}

/**
 * A network that bids for every format through the server bidder its unit names (bid_endpoint);
 * it gives the bid request its signals, and the won bid's ad loads like the other networks' ads.
 */
class StandInBidderAdapter : StandInAdapter() {
    override fun supportBidding(): Int = AdFormat.values().fold(1024) { bits, format -> bits or format.bit }

    override fun collectSignals(request: MediationAdSignalRequest) {
        request.onSuccess("{\"network\":${config.network}}")
    }
}
