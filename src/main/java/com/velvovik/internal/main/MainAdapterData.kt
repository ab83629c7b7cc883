package com.velvovik.internal.main

import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.sdk.AdFormat
import org.json.JSONArray
import org.json.JSONObject

/** What the remote configuration gave an ID: its units and prices, and its report tasks. */
class MainAdapterData {
    @JvmField
    val lock = Any()
    /** The "Core" units of each format, in order; a failed one is taken out. */
    @JvmField
    val formatUnits = arrayOfNulls<MutableList<MediationUnitInfo>>(7)
    @Volatile
    var prices = PredefinedPrices()
    @Volatile
    var remoteConfig: JSONObject? = null
    val data: MainAdapterData get() = this
    val tasks: MainAdapterData get() = this

    /**
     * A new task on each call. Before any configuration has arrived, the ID falls back to
     * currentCasId.
     */
    fun getTask(id: Int): AdTask? = AdTask(id, remoteConfig?.optString("casId") ?: MainAdKeys.currentCasId)

    fun onUnitFailed(format: AdFormat, unit: MediationUnitInfo) {
        // The removal runs under the lock; a format with no unit list is left as it is.
        synchronized(lock) { formatUnits[format.value]?.remove(unit) }
    }
}

/**
 * The units of the remote configuration and, for each format, the floor of each unit (by index;
 * 0 leaves the unit out). Mode 1 adds the endless pages; the format flags: 1 no price levels,
 * 2 imperial price labels, 8 waterfall after bidding.
 */
class PredefinedPrices(
    @JvmField val units: List<MediationUnitInfo> = emptyList(),
    @JvmField val floors: Array<FloatArray?> = arrayOfNulls(7),
    @JvmField val mode: Int = 0,
    @JvmField val formatFlags: IntArray = IntArray(7),
    @JvmField val appId: String? = null,
    @JvmField val appKey: String? = null
) {
    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject): PredefinedPrices {
            val unitsJson = json.optJSONArray("units") ?: JSONArray()
            // getJSONObject throws when an entry is not an object, which fails the whole parse.
            val units = (0 until unitsJson.length()).map { MediationUnitInfo(unitsJson.getJSONObject(it)) }
            val floors = arrayOfNulls<FloatArray>(7)
            json.optJSONArray("floors")?.let { all ->
                for (f in 0 until minOf(all.length(), 7)) {
                    val row = all.optJSONArray(f) ?: continue
                    // A missing or non-numeric floor becomes 0, which leaves that unit out.
                    floors[f] = FloatArray(row.length()) { row.optDouble(it, 0.0).toFloat() }
                }
            }
            val flags = IntArray(7)
            json.optJSONArray("formatFlags")?.let { all ->
                for (f in 0 until minOf(all.length(), 7)) flags[f] = all.optInt(f)
            }
            return PredefinedPrices(
                units, floors, json.optInt("mode", 0), flags,
                json.optString("appId").ifEmpty { null }, json.optString("appKey").ifEmpty { null }
            )
        }
    }
}
