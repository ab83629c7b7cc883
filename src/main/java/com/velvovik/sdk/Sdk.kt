package com.velvovik.sdk

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Process

object CASUtilities {
    /** True in the app's main process, whose name is the package name. */
    @JvmStatic
    fun isMainProcess(context: Context): Boolean {
        // Application.getProcessName needs API 28; a null or empty name counts as the main
        // process.
        val name = Application.getProcessName()
        return name.isNullOrEmpty() || name == context.packageName
    }

    @JvmStatic
    fun isForegroundProcess(application: Application): Boolean {
        // Without the service or a matching process entry, the app is taken as being in the
        // foreground.
        val manager = application.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return true
        val pid = Process.myPid()
        val info = manager.runningAppProcesses?.firstOrNull { it.pid == pid } ?: return true
        // Lower importance values are more important, so both foreground and visible pass.
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }
}

/** What the app learns of a loaded or shown ad. */
interface AdContentInfo {
    val format: AdFormat
    val sourceName: String
    val revenue: Double
}

fun interface OnAdImpressionListener {
    fun onAdImpression(info: AdContentInfo)
}
