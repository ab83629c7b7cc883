/*
 * Holds the per-network state of mediated ad content: network number, app id, init state and
 * hybrid-flow flag. Parameters are looked up in its own store first, then in the attached ad
 * source. appId stays empty until resolveAppId or a direct assignment fills it.
 */
package com.velvovik.internal.mediation

import com.velvovik.internal.content.AdContentBase
import com.velvovik.internal.content.AdSourceBuilder
import com.velvovik.internal.main.PredefinedPrices
import com.cleversolutions.ads.AdError

abstract class MediationAdBase : AdContentBase("") {

    var error: AdError? = null

    var network: Int = 33

    @JvmField
    var appId: String = ""

    @Volatile
    var initState: Int = 1
    var hybridFlow = true

    final override fun getLogTag(): String {
        // Network 33 is logged as the main unit instead of an adapter
        val tag = network.takeIf { it != 33 }?.let {
            MediationAdapterRegistry.getAdapterInfo(it).name + "Adapter"
        } ?: "Main"
        // Appends " > Initialization" only while initState is 10.
        return tag + if (initState == 10) " > Initialization" else ""
    }

    final override fun getParameter(key: String): Any? {
        val result = super.getParameter(key)
        // The ad source is asked only when the base lookup returns null; with no adSource the
        // result is null.
        return result ?: adSource?.getParameter(key)
    }

    fun getAppId(): String {
        return appId
    }

    @JvmOverloads
    fun resolveAppId(data: PredefinedPrices?, info: MediationUnitInfo? = null) {
        // An existing adSource is kept; otherwise the given unit info is used, or a source is
        // built for this network.
        if (adSource == null)
            adSource = info ?: AdSourceBuilder(data, network).source
        // A non-empty appId is never overwritten.
        if (appId.isEmpty()) {
            val appId = when (network) {
                0 -> data?.appId
                1 -> getStrParameter("ApplicationID")
                4 -> getStrParameter("GameID")
                5 -> data?.appKey
                10 -> getStrParameter("AccountID")
                28 -> getStrParameter("publisherId")
                else -> null
            }

            // Falls back to the "appid" parameter and then to "", so network 4 with no "GameID"
            // tries "appid".
            this.appId = appId ?: getStrParameter("appid") ?: ""
        }
    }

    fun updateHybridFlow(consentFlowComplete: Boolean) {
        // Once false, the flag stays false, because later calls skip this block.
        if (hybridFlow) {
            // Networks that use the hybrid flow by default
            hybridFlow = when (network) {
                0, 1, 3, 19, 24, 27, 10, 11, 14, 15 -> 1

                else -> 0
            }.let {
                // The listed networks default "hybrid_flow" to 1 and the rest to 0; the flag stays
                // true only when the consent flow is incomplete and the parameter resolves to 1.
                !consentFlowComplete && getIntParameter("hybrid_flow", it) == 1
            }
        }
    }
}
