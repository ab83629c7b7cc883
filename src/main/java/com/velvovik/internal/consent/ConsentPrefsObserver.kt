/*
 * Mirrors IAB consent values that a consent management platform writes to SharedPreferences,
 * updating one cached field per recognised key as change callbacks arrive. Keys without the IAB
 * prefix, or outside the recognised set, are ignored. Each stored value is logged only when both
 * debug switches are on. The companion also turns a CMP SDK id into a readable name for
 * diagnostics.
 */
package com.velvovik.internal.consent

import android.content.SharedPreferences
import android.util.Log

import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.CASLog
import com.velvovik.internal.services.Services

class ConsentPrefsObserver : SharedPreferences.OnSharedPreferenceChangeListener {

    var usPrivacyString: String? = null
    var tcString: String? = null
    var gppString: String? = null
    var gppSectionIds: IntArray? = null

    var policyVersion: Int = 0
    var cmpSdkVersion: Int = 0
    var cmpSdkId: Int = 0

    var gdprApplies: Boolean? = null
    var purposeConsents: String? = null

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // A null key arrives when the preferences are cleared; the TC string, US privacy string,
        // purpose consents and gdprApplies become null and the three integer fields 0.
        if (key == null) {
            usPrivacyString = null
            tcString = null
            purposeConsents = null
            gdprApplies = null

            policyVersion = 0
            cmpSdkVersion = 0
            cmpSdkId = 0

            return
        }
        // Cheap prefix filter before matching exact key names.
        if (!key.startsWith("IAB")) return
        when (key) {
            "IABUSPrivacy_String" -> {
                usPrivacyString = sharedPreferences.getString(key, null)
                logValue(key, usPrivacyString)
            }
            "IABTCF_TCString" -> {
                tcString = sharedPreferences.getString(key, null)
                logValue(key, tcString)
            }
            "IABGPP_HDR_GppString" -> {
                gppString = sharedPreferences.getString(key, null)
                logValue(key, gppString)
            }
            "IABGPP_GppSID" -> parseGppSid(sharedPreferences)
            "IABTCF_PolicyVersion" -> {
                policyVersion = sharedPreferences.getInt(key, 0)
                logValue(key, policyVersion)
            }
            "IABTCF_CmpSdkID" -> {
                cmpSdkId = sharedPreferences.getInt(key, 0)
                logValue(key, cmpSdkId)
            }
            "IABTCF_CmpSdkVersion" -> {
                cmpSdkVersion = sharedPreferences.getInt(key, 0)
                logValue(key, cmpSdkVersion)
            }
            "IABTCF_gdprApplies" -> {
                // A missing key reads as -1 and gives null; 1 gives true and any other
                // non-negative value, such as 0, gives false.
                val value = sharedPreferences.getInt(key, -1)
                gdprApplies = if (value < 0) null else value == 1
                logValue(key, gdprApplies)
            }
            "IABTCF_PurposeConsents" -> {
                purposeConsents = sharedPreferences.getString(key, null)
                logValue(key, purposeConsents)
            }
            else -> return
        }
    }

    /**
     * Splits the section ids on underscores, e.g. "2_7" becomes [2, 7] and "2_x" becomes [2]
     * because unparsable parts are dropped; a missing key sets the array to null.
     */
    fun parseGppSid(preferences: SharedPreferences) {
        val sectionIds = preferences.getString("IABGPP_GppSID", null)
        if (sectionIds != null) {
            logValue("IABGPP_GppSID", sectionIds)
            gppSectionIds = sectionIds.split('_')
                .mapNotNull { value -> value.toIntOrNull() }
                .toIntArray()
        } else {
            gppSectionIds = null
        }
    }

    companion object {

        /**
         * Known CMP SDK ids map to a display name; any other id, e.g. 1, gives "Unknown Id: 1".
         */
        fun getCmpName(id: Int): String {
            return when (id) {
                2 -> "SFBX"
                3 -> "Liveramp"
                5 -> "Usercentrics"
                6 -> "Sourcepoint Dialogue"
                7 -> "Didomi"
                10 -> "Quantcast Choices"
                21 -> "Traffective"
                28 -> "Onetrust / Cookiepro"
                31 -> "Consentmanager"
                35 -> "BurdaForward GmbH"
                76 -> "Sibbo"
                90 -> "Commanders Act"
                123 -> "Iubenda"
                171 -> "Viber Media"
                300 -> "Google UMP"
                303 -> "Impala"
                306 -> "mobile.de"
                309 -> "Kleinanzeigen"
                318 -> "Seven.One Entertainment"
                348 -> "Outfit7"
                397 -> "Autoscout24"
                else -> "Unknown Id: $id"
            }
        }

        fun logValue(key: String, value: Any?) {
            // Logs only when both the Services debug mode and the CAS debug setting are enabled.
            if (Services.isDebugMode() && CAS.settings.debugMode) {
                CASLog.log(
                    null,
                    StringBuilder("Consent Flow: ").append("$key: $value").append(' '),
                    Log.DEBUG,
                    "CAS.AI"
                )
            }
        }
    }
}
