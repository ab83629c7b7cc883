package com.velvovik.internal.services

import android.content.SharedPreferences
import android.util.Log
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import java.util.ArrayDeque

/**
 * The mediation's event list: each report is one line, the newest 200 kept. Codes: 4 configuration
 * error, 8 failed bid content, 16 render error, 32 banner render, 128 failed show.
 */
object AdEvents {
    private val lines = ArrayDeque<String>()

    @JvmStatic
    fun add(line: String) {
        synchronized(lines) {
            // The oldest line goes once 200 are kept. For example, the 201st add drops the first.
            if (lines.size >= 200) lines.removeFirst()
            lines.addLast(line)
        }
        if (CAS.settings.debugMode) Log.println(Log.VERBOSE, "CAS.AI", "Event: $line")
    }

    @JvmStatic
    fun list(): List<String> = synchronized(lines) { ArrayList(lines) }
}

/** Reports one ad event of a unit. The last argument is the unit, or a code when there is none. */
class AdEventTask(
    private val code: Int,
    private val casId: String,
    private val error: AdError,
    private val sourceId: Int,
    private val format: AdFormat,
    private val unit: Any?
) : Runnable {
    override fun run() {
        // A unit gives its identifier, anything else its text, and null gives "-".
        val unitName = (unit as? MediationUnitInfo)?.identifier ?: unit?.toString() ?: "-"
        AdEvents.add("$casId ${format.label} event $code ${AdNetwork.getDisplayName(sourceId)} $unitName: $error")
    }
}

typealias AdEventReport = AdEventTask

/** The sizes and formats an ID has asked for, kept for the next start. */
object AdPreferences {
    @JvmStatic
    fun saveAdSize(preferences: SharedPreferences, bits: Int, casId: String) = save(preferences, "adsize_$casId", bits)

    @JvmStatic
    fun saveFormat(preferences: SharedPreferences, bit: Int, casId: String) = save(preferences, "formats_$casId", bit)

    private fun save(preferences: SharedPreferences, key: String, bits: Int) {
        val old = preferences.getInt(key, 0)
        // Bits are only added, never cleared. For example, old 0101 with bits 0010 stores 0111,
        // and bits already set write nothing.
        if (old or bits != old) preferences.edit().putInt(key, old or bits).apply()
    }
}
