package com.velvovik.sdk.base

import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import com.velvovik.internal.threads.JobHandler

/**
 * The mediation's threads: main (UI), a background thread for the mediation's own work, one for
 * network and disk, and one for event reports. Jobs posted with 50 ms or more come back as a
 * cancellable CASJob.
 */
object CASHandler {
    /**
     * The main looper always exists, so this handler is made once and never replaced.
     */
    private val mainHandler by lazy { JobHandler(Looper.getMainLooper()) }
    private val backgroundHandler get() = handler("CAS.AI")
    private val ioHandler get() = handler("CAS.AI.IO")
    private val workHandler get() = handler("CAS.AI.Work")
    /**
     * Guarded by synchronized(handlers); read and written only inside handler().
     */
    private val handlers = HashMap<String, JobHandler>()

    /** The handler of the named thread, started again when its thread has ended. */
    private fun handler(name: String): JobHandler = synchronized(handlers) {
        // A handler whose thread has died is replaced by a new thread of the same name.
        handlers[name]?.takeIf { it.looper.thread.isAlive }
            ?: JobHandler(startThread(name)).also { handlers[name] = it }
    }

    private fun startThread(name: String): Looper =
        HandlerThread(name).apply { isDaemon = true; start() }.looper

    @JvmStatic
    fun post(job: Runnable) {
        backgroundHandler.schedule(0, job)
    }

    @JvmStatic
    fun post(delayMillis: Int, job: Runnable): CASJob? = backgroundHandler.schedule(delayMillis, job)

    @JvmStatic
    fun main(job: Runnable) {
        mainHandler.schedule(0, job)
    }

    @JvmStatic
    fun main(delayMillis: Int, job: Runnable): CASJob? = mainHandler.schedule(delayMillis, job)

    @JvmStatic
    fun postIO(job: Runnable) {
        ioHandler.schedule(1, job)
    }

    /** Event and tracking reports. */
    @JvmStatic
    fun work(job: Runnable) {
        workHandler.schedule(1, job)
    }

    @JvmStatic
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /** Asks the block every 50 ms until it gives a result or the time is up. */
    @JvmStatic
    fun <T> await(timeoutMillis: Int, block: () -> T?): T? {
        // uptimeMillis is not moved by wall-clock changes, so the deadline holds if the user
        // changes the time.
        val until = SystemClock.uptimeMillis() + timeoutMillis
        while (true) {
            // The block is always asked once, even with a timeout of 0 or less.
            block()?.let { return it }
            if (SystemClock.uptimeMillis() >= until) return null
            // Blocks the calling thread. With 120 ms the block is asked at about 0, 50, 100 and
            // 150 ms, so the wait can run up to 50 ms past the timeout.
            Thread.sleep(50)
        }
    }
}
