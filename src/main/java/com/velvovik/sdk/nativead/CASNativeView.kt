package com.velvovik.sdk.nativead

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.velvovik.internal.content.nativead.NativeAdContentWrapper
import com.velvovik.mediation.MediationNativeAdContent
import java.lang.ref.WeakReference

/**
 * The view that shows one native ad: the renderer puts the ad's headline, body and call to action
 * in it; once shown the ad makes its impression, and a tap on the view is the ad's click.
 */
class CASNativeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    val renderer = Renderer()

    /** Shows the ad in this view; null clears it. */
    fun setNativeAd(ad: NativeAdContent?) {
        // The old ad's views and click are cleared first, so null or an unknown ad leaves the view
        // empty and not clickable.
        removeAllViews()
        setOnClickListener(null)
        if (ad !is NativeAdContentWrapper) return
        // Held weakly, so the ad does not keep this view and its Context alive.
        ad.viewHolder.viewRef = WeakReference(this)
        renderer.render(this, ad.mediationAd)
    }

    class Renderer {
        fun render(view: CASNativeView, ad: MediationNativeAdContent) {
            view.addView(TextView(view.context).apply {
                // Null assets are skipped; an ad with none of the three shows empty text.
                text = listOfNotNull(ad.headline, ad.body, ad.callToAction).joinToString("\n")
            })
            view.setOnClickListener { ad.listener?.onAdClicked(ad) }
            // Reported on every render, so setting the same ad twice reports two impressions.
            ad.listener?.onAdImpression(ad)
        }

        fun release(view: CASNativeView, ad: MediationNativeAdContent) {
            view.setOnClickListener(null)
            view.removeAllViews()
        }
    }
}
