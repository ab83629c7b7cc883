/*
 * Describes one mediation unit, built directly or from JSON, and derives from it an identifier, a
 * format-specific ad key and a parsed settings map. The settings string is parsed on demand into
 * the inherited settingsMap, under the inherited lock when read through readSettings.
 */
package com.velvovik.internal.mediation

import android.util.Log

import com.velvovik.internal.CASLog
import com.velvovik.internal.JsonParser
import com.velvovik.internal.content.SettingsHolder
import com.velvovik.internal.main.MainAdKeys
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationSettings
import com.cleversolutions.ads.AdSize

import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

class MediationUnitInfo(
    val source: AdSource,
    override val label: String = "",
    override val settings: String = "",
    override val lvl: Int = 0
) : SettingsHolder(null), MediationInfo {
    /**
     * An absent label or settings becomes an empty string, and an absent lvl becomes 0.
     */
    constructor(json: JSONObject) : this(
        AdSource.fromJson(json),
        json.optString("label"),
        json.optString("settings"),
        json.optInt("lvl", 0)
    )

    /**
     * The network name alone when label is empty, otherwise the network name, an underscore and
     * the label.
     */
    override val identifier: String
        get() = if (label.isEmpty()) source.networkName()
        else source.networkName() + '_' + label

    override val unitLabel: String get() = label

    override val net: String get() = source.networkName()

    override val sourceId: Int get() = source.id

    val adapter: AdSource get() = source
    val name: String get() = label

    override fun key(
        name: String,
        flags: Int,
        size: AdSize?,
        bannerAsMediumRect: Boolean,
        bannerAsLeaderboard: Boolean
    ): String? {
        // Interstitial, rewarded, app open and native need an exact flags match. The banner and
        // native bits together (value 9) give banner_native_. Any other combination without a
        // banner size returns null.
        val adPrefix = when {
            flags == FORMAT_INTERSTITIAL -> "inter_"
            flags == FORMAT_REWARDED -> "reward_"
            flags == FORMAT_APP_OPEN -> "appopen_"
            flags == FORMAT_NATIVE -> "native_"
            flags and FORMAT_NATIVE != 0 && flags and FORMAT_NATIVE.inv() == FORMAT_BANNER -> "banner_native_"
            // Banner keys are built whole and returned directly, skipping the prefix step. A
            // height over 249 gives mrec_ when MREC is enabled, otherwise a MREC suffix when
            // bannerAsMediumRect is set; for example, 300x250 with both off gives banner_ plus the
            // name. A height of 50 to 249 gives banner_ plus the name, with a LEAD suffix for
            // requested leaderboard-wide sizes over 89 tall. A height of 49 or less gives null.
            size != null && flags == FORMAT_BANNER -> {
                when {
                    size.height > 249 -> when {
                        MainAdKeys.isMrecEnabled -> "mrec_$name"
                        bannerAsMediumRect -> "banner_$name" + "MREC"
                        else -> "banner_$name"
                    }
                    bannerAsLeaderboard && size.height > 89 && size.width >= AdSize.LEADERBOARD.width -> "banner_$name" + "LEAD"
                    size.height > 49 -> "banner_$name"
                    else -> null
                }?.let { return it }
                null
            }
            else -> null
        }
        return if (adPrefix != null) adPrefix + name else null
    }

    override fun readSettings(): MediationSettings {
        synchronized(lock) {
            parseSettings()

            // Empty settings leave the map null, which is read here as an empty map.
            return MediationSettings(settingsMap ?: emptyMap())
        }
    }

    override fun toString(): String = identifier

    override fun parseSettings() {
        val errorMessage = "Invalid json $identifier: $settings"

        try {
            // A value that is not a JSON object throws and is logged like any other parse error,
            // and settingsMap then keeps its prior value.
            settingsMap = settings.takeIf { it.isNotEmpty() }?.let { settings ->
                JSONTokener(settings).nextValue().let {
                    if (it is JSONObject) {
                        JsonParser.toHashMap(it)
                    } else throw JSONException("Unterminated object")
                }
            }
        } catch (e: Throwable) {
            CASLog.log(e, StringBuilder().append("Service: ").append(errorMessage).append(' '), Log.ERROR, "CAS.AI")
        }
    }

    private companion object {
        const val FORMAT_BANNER = 1
        const val FORMAT_INTERSTITIAL = 2
        const val FORMAT_REWARDED = 4
        const val FORMAT_NATIVE = 8
        const val FORMAT_APP_OPEN = 64
    }
}
