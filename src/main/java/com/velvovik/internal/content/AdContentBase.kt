/*
 * Gives requests and adapter configs a parameter map guarded by one lock, a unit and a start time.
 * The same object can be posted to a Handler as a timeout job. run() then fails the request with
 * error 9 through onFailure, whose base version cancels the job. cancelJob removes the posted run,
 * so it has to be called once the request ends some other way.
 */
package com.velvovik.internal.content

import android.os.Handler
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.mediation.DebugUnit
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdError

/** AdRequest under its other names. */
typealias AdUnitRequest = AdRequest
typealias BaseAdRequest = AdRequest

/** Reads parameters by key as strings and numbers. */
interface ParameterReader {
    fun getParameter(key: String): Any?

    fun getStrParameter(key: String): String? = getParameter(key)?.toString()

    /**
     * A Number is truncated, so 3.9 gives 3. A Boolean gives 1 or 0, and a String is parsed, so
     * "12" gives 12. An unparsable string, null or any other type gives the default.
     */
    fun getIntParameter(key: String, defaultValue: Int): Int = when (val value = getParameter(key)) {
        is Number -> value.toInt()
        is Boolean -> if (value) 1 else 0
        is String -> value.toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Parameters, unit and timing shared by requests and adapter configs. Posted as a job it is the
 * request's timeout: run() fails the request.
 */
abstract class AdContentBase(@JvmField var source: String) : DebugUnit, CASJob, ParameterReader {
    /**
     * Guards parameters; findParameter and setParameter both take it.
     */
    @JvmField
    val lock = Any()
    var parameters: MutableMap<String, Any?>? = null
    var unitInfo: MediationUnitInfo? = null
    var adSource: MediationUnitInfo?
        get() = unitInfo
        set(value) {
            unitInfo = value
        }
    /**
     * Empty when no unit is set.
     */
    open val unitLabel: String get() = unitInfo?.label ?: ""
    var startTime = 0L
    private var handler: Handler? = null

    override fun getLogTag(): String = source

    fun findParameter(key: String): Any? = synchronized(lock) { parameters?.get(key) }

    override fun getParameter(key: String): Any? = findParameter(key)

    open fun setParameter(key: String, value: Any?) {
        synchronized(lock) {
            // The map is created on the first write, so reads before then return null.
            val map = parameters ?: HashMap<String, Any?>().also { parameters = it }
            map[key] = value
        }
    }

    /**
     * 0 until startTime is set, else milliseconds since that start.
     */
    fun elapsedTime(): Long = if (startTime == 0L) 0L else System.currentTimeMillis() - startTime

    override fun isJobActive(): Boolean = false

    override fun getJobHandler(): Handler? = handler

    override fun setJobHandler(handler: Handler?) {
        this.handler = handler
    }

    override fun cancelJob() {
        handler?.removeCallbacks(this)
        handler = null
    }

    /** The request timed out. */
    override fun run() {
        // Cleared first because the posted job has already run, so the cancelJob inside onFailure
        // has nothing to remove.
        handler = null
        onFailure(AdError(9))
    }

    /**
     * Subclasses extend this. The base version only stops the timeout.
     */
    open fun onFailure(error: AdError) {
        cancelJob()
    }
}
