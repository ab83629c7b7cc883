// Stand-in for com.cleversolutions.ads.android.CASBannerView of the CAS ads SDK public API: the
// view a banner is shown in. The banner is a plain view: a solid block with the word "Ad".
package com.cleversolutions.ads.android

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.MediationManager

class CASBannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    val manager: MediationManager? = null
) : FrameLayout(context, attrs, defStyle) {

    constructor(context: Context, manager: MediationManager?) : this(context, null, 0, manager)

    var size: AdSize = AdSize.BANNER
    private var listener: AdViewListener? = null

    fun setAdListener(listener: AdViewListener?) {
        this.listener = listener
    }

    fun loadNextAd() {
        post {
            removeAllViews()
            addView(TextView(context).apply {
                text = "Ad"
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.rgb(0x33, 0x66, 0x99))
            }, size.widthPixels(context), size.heightPixels(context))
            listener?.onAdViewLoaded(this)
            listener?.onAdViewPresented(this, object : AdStatusHandler {
                override val network = "Stand-in"
            })
        }
    }
}
