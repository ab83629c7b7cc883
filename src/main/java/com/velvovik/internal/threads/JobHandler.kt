/*
 * Runs Runnables on the handler's looper. Delays of 50 ms or more go out as messages that carry
 * the delay in arg1 and hand back a CASJob handle; shorter delays run in place or are posted with
 * no handle. Every message reaches runJob through dispatchMessage. runJob re-schedules an active
 * CASJob with its stored delay, so a tracked CASJob repeats until it goes inactive.
 */
package com.velvovik.internal.threads

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Log
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob

class JobHandler(looper: Looper) : Handler(looper) {
    /**
     * Messages without a callback are dropped here, so handleMessage is never reached; runnables
     * sent by post arrive with arg1 0 and so never repeat.
     */
    override fun dispatchMessage(msg: Message) {
        val job = msg.callback
        if (job != null) {
            runJob(msg.arg1, job)
        }
    }

    fun schedule(delayMillis: Int, job: Runnable): CASJob? {
        if (delayMillis < 50) {
            // Short delays are not tracked: run in place on this looper, otherwise just posted
            if (delayMillis < 1 && looper == Looper.myLooper()) {
                runJob(0, job)
            } else {
                post(job)
            }
            return null
        }

        // A plain Runnable is wrapped only so the caller gets a handle; the message still carries
        // the original job.
        val casJob = job as? CASJob ?: RunnableJob(job, this)
        if (job is CASJob) {
            job.jobHandler = this
        }
        try {
            val msg = Message.obtain(this, job)
            // arg1 keeps the period for runJob, e.g. 1000 makes an active CASJob run again every
            // 1000 ms.
            msg.arg1 = delayMillis

            if (sendMessageAtTime(msg, SystemClock.uptimeMillis() + delayMillis)) {
                return casJob
            }

            Log.e(
                "CAS.AI",
                "Service: Send job failed. See warnings for information "
                        + Log.getStackTraceString(null)
            )
            return null
        } catch (e: IllegalStateException) {
            Log.e("CAS.AI", "Service: Send job failed " + Log.getStackTraceString(e))
            return null
        }
    }

    fun runJob(delayMillis: Int, job: Runnable) {
        try {
            job.run()
            // Tracked jobs always carry at least 50 here, while in-place runs pass 0 and never
            // repeat.
            if (delayMillis > 40) {
                if (job is CASJob && job.isJobActive) {
                    schedule(delayMillis, job)
                }
            }
        } catch (e: Throwable) {
            // The Throwable is logged with the thread kind, UI or BG, instead of being rethrown
            // out of the looper's dispatch.
            Services.logThreadError(if (CASHandler.isMainThread()) "UI" else "BG", e)
        }
    }
}
