/*
 * Gathers the fields of one mediation event and, when run, adds them to AdEvents as a single text
 * line. Callers set the format, load mode and impression data through the setters and append
 * name/value pairs through params; metrics is the same object. run reads the state as it is at
 * that moment, so every write has to come before the task runs. Fields that were never set are
 * left out of the line.
 */
package com.velvovik.internal.main

import com.velvovik.internal.content.AdImpression
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.services.AdEvents
import com.velvovik.sdk.AdFormat

/**
 * One report of the mediation (load failed, show mode, shown, reward...): its parameters are
 * written as name/value pairs and run() adds it to the event list.
 */
class AdTask(@JvmField val id: Int, @JvmField val casId: String) : Runnable {
    private var format: AdFormat? = null
    /**
     * -1 means no mode was set, and run writes the mode only when it is 0 or higher.
     */
    private var loadMode = -1
    private var network: String? = null
    private var revenue: Double? = null
    private val values = StringBuilder()

    /** Writes "name=value" pairs; params and metrics are the same list. */
    inner class Params {
        fun key(name: String) = name(name)
        fun name(name: String) {
            // Every pair after the first is preceded by ", "; for example name("a"), value(1),
            // name("b"), value(2) gives "a=1, b=2".
            if (values.isNotEmpty()) values.append(", ")
            values.append(name).append('=')
        }

        fun value(value: Any) {
            // The value is written through its toString.
            values.append(value)
        }

        fun stringValue(value: String) = value(value)
        fun intValue(value: Int) = value(value)
    }

    @JvmField
    val params = Params()
    @JvmField
    val metrics = params

    fun setFormat(value: AdFormat) {
        format = value
    }

    fun fillFormat(value: AdFormat) = setFormat(value)

    fun setLoadMode(mode: Int) {
        loadMode = mode
    }

    fun attach(request: AdRequest) {
        format = request.format
    }

    fun fillImpression(impression: AdImpression, extra: Any?) {
        format = impression.format
        network = impression.network
        revenue = impression.revenue
    }

    fun start(impression: AdImpression, extra: Any?) = fillImpression(impression, extra)

    override fun run() {
        val line = StringBuilder("$casId task $id")
        // Example: casId "X" and id 2, with a format, a network and a revenue of 0.0015, give "X
        // task 2 <label> <network> revenue=0.0015", followed by " [pairs]" when any pairs were
        // written.
        format?.let { line.append(' ').append(it.label) }
        network?.let { line.append(' ').append(it) }
        revenue?.let { line.append(" revenue=").append(it) }
        if (loadMode >= 0) line.append(" mode=").append(loadMode)
        if (values.isNotEmpty()) line.append(" [").append(values).append(']')
        AdEvents.add(line.toString())
    }
}
