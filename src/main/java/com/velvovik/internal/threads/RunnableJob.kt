package com.velvovik.internal.threads

import android.os.Handler
import com.velvovik.sdk.base.CASJob

/** The cancellable handle of a plain Runnable posted with a delay; it runs once. */
class RunnableJob(private val job: Runnable, private var handler: Handler?) : CASJob {
    @Volatile
    private var active = true

    override fun isJobActive(): Boolean = false

    override fun getJobHandler(): Handler? = handler

    override fun setJobHandler(handler: Handler?) {
        this.handler = handler
    }

    override fun cancelJob() {
        if (active) {
            active = false
            // The callback is removed and the handler dropped. run checks active as well, so a
            // cancelled job never runs through this wrapper.
            handler?.removeCallbacks(job)
            handler = null
        }
    }

    override fun run() {
        // After cancelJob this does nothing.
        if (active) job.run()
    }
}
