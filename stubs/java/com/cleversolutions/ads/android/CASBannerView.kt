// Stand-in for com.cleversolutions.ads.android.CASBannerView of the CAS ads SDK public API: the
// view a banner is shown in. The project's BannerAdController loads each banner and renders it
// into this view, and refreshes it while the view is on screen.
package com.cleversolutions.ads.android

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.MediationManager
import com.velvovik.internal.content.banner.BannerAdController

class CASBannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    val manager: MediationManager? = null
) : FrameLayout(context, attrs, defStyle) {

    constructor(context: Context, manager: MediationManager?) : this(context, null, 0, manager)

    private val controller: BannerAdController? =
        BannerAdController(context, this, manager?.managerID ?: "", attrs, defStyle)

    var size: AdSize
        get() = controller!!.adSize
        set(value) {
            controller!!.adSize = value
        }

    fun setAdListener(listener: AdViewListener?) {
        controller?.viewListener = listener
    }

    fun loadNextAd() {
        controller?.loadInstance(null, 0)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        onShownChanged()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onShownChanged()
    }

    override fun onDetachedFromWindow() {
        controller?.refreshJob?.cancelJob()
        super.onDetachedFromWindow()
    }

    /** The refresh counts only while the banner is shown. */
    private fun onShownChanged() {
        val controller = controller ?: return
        if (isShown) controller.refreshJob.resumeRefresh(controller) else controller.refreshJob.cancelJob()
    }
}
