// Stand-in for com.cleversolutions.ads.AdError of the CAS ads SDK public API: an error code with
// its message, as the project's mediation code under com.velvovik reports them.
package com.cleversolutions.ads

open class AdError(val code: Int, message: String?) {
    constructor(code: Int) : this(code, null)
    constructor(message: String) : this(0, message)

    open val message: String = message ?: describe(code)

    override fun toString(): String = "$message ($code)"

    companion object {
        @JvmField val NOT_READY = AdError(1)
        @JvmField val NO_CONNECTION = AdError(2)
        @JvmField val NO_FILL = AdError(3)
        @JvmField val EXPIRED = AdError(14)

        private fun describe(code: Int): String = when (code) {
            1 -> "Ad are not ready"
            2 -> "No internet connection"
            3 -> "No fill"
            7 -> "Adapter not available"
            8 -> "Loading in progress"
            9 -> "Timeout"
            10 -> "Invalid configuration"
            11 -> "Reached interval or load limit"
            12 -> "Another ad is displayed on screen"
            13 -> "No activity to show the ad"
            14 -> "Ad expired"
            else -> "Internal error"
        }
    }
}
