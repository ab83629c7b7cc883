// Stand-in for com.cleversolutions.ads.AdSize of the CAS ads SDK public API: a banner size in dp.
package com.cleversolutions.ads

import android.content.Context
import android.graphics.Point

class AdSize(val width: Int, val height: Int, val isAdaptive: Boolean = false, val isInline: Boolean = false) {

    fun widthPixels(context: Context): Int = (width * context.resources.displayMetrics.density + 0.5f).toInt()

    fun heightPixels(context: Context): Int = (height * context.resources.displayMetrics.density + 0.5f).toInt()

    fun toPixels(context: Context): Point = Point(widthPixels(context), heightPixels(context))

    override fun toString(): String = "(${width}x$height)"

    companion object {
        @JvmField val BANNER = AdSize(320, 50)
        @JvmField val LEADERBOARD = AdSize(728, 90)
        @JvmField val MEDIUM_RECTANGLE = AdSize(300, 250)

        private fun screenWidthDp(context: Context): Int {
            val metrics = context.resources.displayMetrics
            return (metrics.widthPixels / metrics.density).toInt()
        }

        /** Leaderboard on screens wide enough for it, else the standard banner. */
        @JvmStatic
        fun getSmartBanner(context: Context): AdSize =
            if (screenWidthDp(context) >= LEADERBOARD.width) LEADERBOARD else BANNER

        /** The full screen width, with a height that grows with it (50 to 90 dp). */
        @JvmStatic
        fun getAdaptiveBannerInScreen(context: Context): AdSize {
            val width = screenWidthDp(context)
            val height = (width * 50 / 320).coerceIn(50, 90)
            return AdSize(width, height, isAdaptive = true)
        }
    }
}
