/*
 * Forwards native ad requests to a NativeAdLoader. The placement and mute settings read and write
 * the loader's request cast to NativeAdRequest, and the impression listener is kept on the loader
 * itself. Both load methods set adCount before they call loadInstance.
 */
package com.velvovik.sdk.nativead

import android.content.Context
import android.util.Log
import com.velvovik.internal.content.nativead.NativeAdLoader
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.LogUtils
import com.velvovik.sdk.OnAdImpressionListener

class CASNativeLoader(context: Context, casId: String, callback: NativeAdContentCallback) {
    private val loader = NativeAdLoader(context, casId, callback)

    /**
     * If loader.request is not a NativeAdRequest, this cast and the other request casts throw
     * ClassCastException.
     */
    val adChoicesPlacement: Int
        get() = (loader.request as NativeAdRequest).adChoicesPlacement

    val onImpressionListener: OnAdImpressionListener?
        get() = loader.impressionListener

    /**
     * This stays true while adCount is above zero, not only while a request is in flight.
     */
    val isLoading: Boolean
        get() = loader.isLoading || loader.adCount > 0

    val isStartVideoMuted: Boolean
        get() = (loader.request as NativeAdRequest).isStartVideoMuted

    fun load() {
        // This behaves the same as load(1).
        loader.adCount = 1
        loader.loadInstance(null, 0)
    }

    fun setAdChoicesPlacement(value: Int) {
        (loader.request as NativeAdRequest).setAdChoicesPlacement(value)
    }

    fun setOnImpressionListener(value: OnAdImpressionListener?) {
        loader.impressionListener = value
    }

    fun setStartVideoMuted(value: Boolean) {
        (loader.request as NativeAdRequest).setVideoMuted(value)
    }

    fun load(maxNumberOfAds: Int) {
        // A count of zero or below only logs a warning, and adCount keeps its previous value.
        if (maxNumberOfAds < 1) {
            LogUtils.log(
                null,
                StringBuilder().append(loader.logTag)
                    .append(": CASNativeLoader does nothing when you request less than 1 ad. "),
                Log.WARN,
                "CAS.AI"
            )
            return
        }
        loader.adCount = maxNumberOfAds
        loader.loadInstance(null, 0)
    }
}
