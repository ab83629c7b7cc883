/*
 * Exposes a loaded native ad to the app: NativeAdContent carries its assets, its AdContentInfo and
 * its impression listener, and NativeAdContentCallback receives its events. onNativeAdLoaded hands
 * over both the content and its info, while a show failure or a click names the content object it
 * concerns.
 */
package com.velvovik.sdk.nativead

import android.graphics.drawable.Drawable
import android.net.Uri
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener
import com.cleversolutions.ads.AdError

/** A loaded native ad of the public API: its assets, its info and its impression listener. */
abstract class NativeAdContent {
    /**
     * Each image asset comes both as a Drawable and as a Uri, and either may be null.
     */
    abstract fun getMediaImage(): Drawable?
    abstract fun getMediaImageUri(): Uri?
    abstract fun getMediaContentAspectRatio(): Float
    abstract fun getIcon(): Drawable?
    abstract fun getIconUri(): Uri?
    abstract fun getStarRating(): Double?
    abstract fun getStore(): String?
    abstract fun getPrice(): String?
    abstract fun getHeadline(): String?
    abstract fun getBody(): String?
    abstract fun getCallToAction(): String?
    abstract fun getAdLabel(): String?
    abstract fun getAdvertiser(): String?
    abstract fun getReviewCount(): String?
    abstract fun getHasVideoContent(): Boolean
    abstract fun getHasImageContent(): Boolean
    abstract fun getContentInfo(): AdContentInfo
    abstract fun getOnImpressionListener(): OnAdImpressionListener?
    abstract fun setOnImpressionListener(listener: OnAdImpressionListener?)
    abstract fun destroy()
}

/** The events of native ads; each has an empty default. */
abstract class NativeAdContentCallback {
    open fun onNativeAdLoaded(nativeAd: NativeAdContent, info: AdContentInfo) {}
    open fun onNativeAdFailedToLoad(error: AdError) {}
    open fun onNativeAdFailedToShow(nativeAd: NativeAdContent, error: AdError) {}
    open fun onNativeAdClicked(nativeAd: NativeAdContent, info: AdContentInfo) {}
}
