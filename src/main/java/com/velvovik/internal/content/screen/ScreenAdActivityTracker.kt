/*
 * Watches Activity changes while a screen ad is showing, to catch an ad whose Activity was left
 * without a dismiss. onActivityChanged cancels any pending timeout and remembers the first other
 * Activity opened over the ad. On a later switch to a different Activity, it either flags a
 * launcher singleTask restart or schedules a timeout when the controller's Activity returns and
 * "screenad_break_osaa" is enabled. startImpressionTimeout keeps one delayed job in
 * ScreenAdController.pendingJob, and onImpressionTimeout reports a show failure for the current ad
 * if the controller is still the active instance.
 */
package com.velvovik.internal.content.screen

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.util.Log
import com.velvovik.internal.AdScreenRegistry
import com.velvovik.internal.CASLog
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference

internal abstract class ScreenAdActivityTracker {
    companion object {
        fun onActivityChanged(activity: Activity) {
            // Every Activity change cancels the pending timeout, so a timeout fires only if no
            // further change happens within its delay.
            ScreenAdController.pendingJob?.cancelJob()
            ScreenAdController.pendingJob = null

            val controller = ScreenAdController.activeInstance ?: return
            val impression = controller.impression ?: return
            val activityClass = activity.javaClass
            // True when the new Activity has the same class as the controller's activityClass.
            val currentOpened = activityClass == controller.activityClass
            val lastShownActivityClass = controller.shownActivityClass
            if (lastShownActivityClass == null) {
                // Remember the first other Activity opened over the ad
                if(!currentOpened) controller.shownActivityClass = activityClass
            } else if (activityClass != lastShownActivityClass) {
                val unit = (controller.request as ScreenAdAgent).unitInfo
                // Units whose label starts with "Core" leave here before any check.
                if (unit?.label?.startsWith("Core") == true) return

                // Check if the app is using launch mode "singleTask"
                val launcherSingleTask = Services.isSingleTaskEnabled()
                        && activity.intent?.hasCategory(Intent.CATEGORY_LAUNCHER) == true
                        && AdScreenRegistry.getActivityInfo(activity, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK

                if (launcherSingleTask) {
                    CASLog.log(
                        null,
                        StringBuilder().append(controller.logTag).append(": ")
                            .append("Launch single task " + activityClass.name).append(' '),
                        Log.WARN,
                        "CAS.AI"
                    )
                    if (impression.source.adSource.isEnabled("no_reward_abuse_restart")) {
                        CASLog.log(
                            null,
                            StringBuilder().append(controller.logTag)
                                .append(": Block user reward for Restart Single task activity abuse "),
                            Log.WARN,
                            "CAS.AI"
                        )
                        // The same call grantReward checks before paying, so the reward for this
                        // impression can be withheld.
                        impression.block(4)
                    }
                } else if (!currentOpened || !impression.source.adSource.isEnabled("screenad_break_osaa")) {
                    // Not back on the ad Activity, or "screenad_break_osaa" is disabled
                    return
                }

                // A timeout is scheduled only when bit 0x10 of impression.flags is clear; it uses
                // code 1 for the singleTask case and 2 otherwise, with 1500 ms as the default
                // delay.
                if ((impression.flags and 0x10) == 0) {
                    startImpressionTimeout(
                        impression.source.adSource.getIntParameter("screenad_break_dfc", 1500),
                        if (launcherSingleTask) 1 else 2,
                        controller
                    )
                }
            }
        }

        /**
         * Start timer to disable controller (Break DFC)
         */
        fun startImpressionTimeout(millis: Int, code: Int, controller: ScreenAdController) {
            if (Services.isDebugLogging() && CAS.settings.debugMode) {
                CASLog.log(
                    null,
                    StringBuilder().append(controller.logTag).append(": ")
                        .append(
                            "Impression ad timeout #$code " +
                                    if (millis > 0) "began $millis ms" else "disabled by remote config"
                        ).append(' '),
                    Log.VERBOSE,
                    "CAS.AI"
                )
            }

            // Zero or a negative delay only logs and schedules nothing.
            if (millis <= 0) return

            // A weak reference keeps the posted job from holding the controller alive; if it is
            // collected, the timeout does nothing.
            val weakController = WeakReference(controller)
            // Cancelling first keeps at most one timeout job pending.
            ScreenAdController.pendingJob?.cancelJob()
            ScreenAdController.pendingJob = CASHandler.post(millis) {
                onImpressionTimeout(weakController, code)
            }
        }

        /**
         * Disable controller (Break DFC)
         */
        fun onImpressionTimeout(
            controller: WeakReference<ScreenAdController>,
            code: Int
        ) {
            val adController = controller.get() ?: return
            // Does nothing unless the controller is still active and has a current ad.
            if (adController === ScreenAdController.activeInstance) {
                val ad = adController.currentAd ?: return

                // Cleanup old impression when no more interact with Ad objects
                when (code) {
                    1 -> adController.onAdFailedToShow(
                        ad, AdError(
                            13,
                            "Ad Activity destroyed due to launcher activity restart"
                        )
                    )
                    2 -> adController.onAdFailedToShow(
                        ad,
                        AdError(
                            0,
                            "Ad Activity was destroyed, but the dismiss callback was not triggered"
                        )
                    )
                    3 -> adController.onAdFailedToShow(
                        ad,
                        AdError(0, "An unhandled error occurred, please check the logs for details")
                    )
                }
            }
        }
    }
}
