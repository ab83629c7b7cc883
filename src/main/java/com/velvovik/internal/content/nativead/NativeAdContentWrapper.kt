/*
 * Adapts a mediated native ad to the public NativeAdContent API. Each asset getter forwards to the
 * wrapped MediationNativeAdContent, and the wrapper registers itself as that ad's listener when it
 * is built, so network events come back through it. Click, impression and show-failure events are
 * first recorded on the shared AdImpression. They are then delivered to the app's callback or
 * impression listener on the main thread through CASHandler, and any exception the app throws is
 * caught and logged. destroy() releases any bound CASNativeView renderer, destroys the mediation
 * ad and clears the listener; finalize() checks that cleared listener to detect wrappers collected
 * without destroy().
 */
package com.velvovik.internal.content.nativead

import android.app.Activity
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import com.velvovik.internal.AdViewHolder
import com.velvovik.internal.CASLog
import com.velvovik.internal.content.AdImpression
import com.velvovik.internal.services.Services
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdContentCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS

/**
 * Implements both the public content type and the mediation listener, so one object is both what
 * the app holds and what the network reports to.
 */
internal class NativeAdContentWrapper(
    val mediationAd: MediationNativeAdContent,
    val callback: NativeAdContentCallback,
    val impression: AdImpression,
    val adIndex: Int
) : NativeAdContent(), MediationAdListener {

    /**
     * Starts with no view; destroy() reads its view reference to release the renderer bound to
     * this ad.
     */
    val viewHolder = AdViewHolder<CASNativeView>(null)

    init {
        // Registering here means network events reach the wrapper as soon as it exists; destroy()
        // sets this back to null, and finalize() relies on that.
        mediationAd.listener = this
    }

    private var impressionListener: OnAdImpressionListener? = null

    override fun getMediaImage(): Drawable? {
        return mediationAd.mediaImage
    }

    override fun getMediaImageUri(): Uri? {
        return mediationAd.mediaImageUri
    }

    override fun getMediaContentAspectRatio(): Float {
        return mediationAd.mediaContentAspectRatio
    }

    override fun getIcon(): Drawable? {
        return mediationAd.icon
    }

    override fun getIconUri(): Uri? {
        return mediationAd.iconUri
    }

    override fun getStarRating(): Double? {
        return mediationAd.starRating
    }

    override fun getStore(): String? {
        return mediationAd.store
    }

    override fun getPrice(): String? {
        return mediationAd.price
    }

    override fun getHeadline(): String? {
        return mediationAd.headline
    }

    override fun getBody(): String? {
        return mediationAd.body
    }

    override fun getCallToAction(): String? {
        return mediationAd.callToAction
    }

    override fun getAdLabel(): String? {
        return mediationAd.adLabel
    }

    override fun getAdvertiser(): String? {
        return mediationAd.advertiser
    }

    override fun getReviewCount(): String? {
        return mediationAd.reviewCount
    }

    override fun getHasVideoContent(): Boolean {
        return mediationAd.hasVideoContent
    }

    override fun getHasImageContent(): Boolean {
        return mediationAd.hasImageContent
    }

    /**
     * The AdImpression itself serves as the content info, so info and recorded events come from
     * one object.
     */
    override fun getContentInfo(): AdContentInfo {
        return impression
    }

    override fun getOnImpressionListener(): OnAdImpressionListener? {
        return impressionListener
    }

    override fun setOnImpressionListener(listener: OnAdImpressionListener?) {
        impressionListener = listener
    }

    override fun destroy() {
        // The ad cleaner runs only when impression.block(2) returns false, the same guard used in
        // onAdFailedToShow.
        if (!impression.block(2)) {
            Services.adCleaner.destroyAd(mediationAd)
        }
        val view = viewHolder.viewRef?.get()
        if (view != null) {
            // Clearing the reference before release means a second destroy() finds no view and
            // does not release the renderer again.
            viewHolder.viewRef = null
            view.renderer.release(view, mediationAd)
        }
        mediationAd.destroy()
        // Nulling the listener last stops further events and marks the wrapper as destroyed for
        // finalize().
        mediationAd.listener = null
    }

    @Suppress("ProtectedInFinal")
    protected fun finalize() {
        // If the wrapper is still the listener when collected, destroy() never ran, because
        // destroy() nulls it.
        if (mediationAd.listener === this) {
            Log.println(Log.ERROR, "CAS.AI", Services.logTag +
                    " > " + AdNetwork.getDisplayName(mediationAd.sourceId) +
                    ": Native ad was released from memory without being destroyed. Please call destroy() for each loaded ad.")
        }
    }

    override fun getLogTag(): String =
        AdFormat.NATIVE.label

    override val contextService: ContextService
        get() = Services.contextService

    override fun requireUIContext(ad: MediationAd): Activity? {
        // With no current Activity, the show is reported as failed with AdError(13) and null is
        // returned to the mediation ad.
        return Services.contextService.activityOrNull ?: run {
            onAdFailedToShow(ad, AdError(13))
            return null
        }
    }

    override fun onAdClicked(ad: MediationAd) {
        // The click is recorded, and the callback is posted whatever recordClick returns.
        impression.recordClick(ad, this)

        CASHandler.main { notifyClicked(this) }
    }

    override fun onAdImpression(ad: MediationAd) {
        // Posts only when recordImpression returns true and a listener is set; notifyImpression
        // reads the listener again on the main thread, so one cleared in between is skipped.
        if (impression.recordImpression(ad, this) && impressionListener != null) {
            CASHandler.main { notifyImpression(this) }
        }
    }

    override fun onAdFailedToShow(ad: MediationAd, error: AdError) {
        if (CAS.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", logTag +
                    " > " + AdNetwork.getDisplayName(ad.sourceId) + ": Show Failed: " + error)
        }
        // The app hears of the failure before cleanup, which is guarded by the same block(2) check
        // as destroy().
        CASHandler.main { notifyFailedToShow(this, error) }

        if (!impression.block(2)) {
            Services.adCleaner.destroyAd(ad)
        }
    }

    override fun onAdExpired(ad: MediationAd) {
        // Expiry reaches the app as a show failure with AdError.EXPIRED and goes through the same
        // cleanup.
        onAdFailedToShow(ad, AdError.EXPIRED)
    }

    override fun onAdShowed(ad: MediationAd) = impression.recordShown(ad, this)

    override fun onAdDismissed(ad: MediationAd) {}

    override fun onUserEarnedReward(ad: MediationAd) {}

    companion object {
        /**
         * Each helper takes the wrapper explicitly and wraps the app callback in try/catch, so an
         * exception thrown by app code is logged with the wrapper's tag instead of escaping the
         * main-thread post.
         */
        private fun notifyClicked(
            wrapper: NativeAdContentWrapper
        ) = try {
            wrapper.callback.onNativeAdClicked(wrapper, wrapper.impression)
        } catch (e: Throwable) {
            CASLog.log(e, StringBuilder().append(wrapper.logTag).append(": On Ad Clicked "), Log.ERROR, "CAS.AI")
        }

        private fun notifyFailedToShow(
            wrapper: NativeAdContentWrapper,
            error: AdError
        ) = try {
            wrapper.callback.onNativeAdFailedToShow(wrapper, error)
        } catch (e: Throwable) {
            CASLog.log(e, StringBuilder().append(wrapper.logTag).append(": On Ad Failed To Show "), Log.ERROR, "CAS.AI")
        }

        private fun notifyImpression(
            wrapper: NativeAdContentWrapper
        ) = try {
            wrapper.impressionListener?.onAdImpression(wrapper.impression)
        } catch (e: Throwable) {
            CASLog.log(e, StringBuilder().append(wrapper.logTag).append(": On Ad Impression "), Log.ERROR, "CAS.AI")
        }
    }
}
