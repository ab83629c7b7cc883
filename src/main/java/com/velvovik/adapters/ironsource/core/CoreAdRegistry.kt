/*
 * Keeps one CoreAdapter per ad unit and connects it to ironSource's adapter callbacks.
 * createAdapter registers an adapter only for requests whose label starts with "Core", and
 * postLoad later hands an ironSource load to that adapter on CASHandler, reporting no fill when
 * none is registered. When an ad loads, applyLoadedAd removes the adapter and either returns the
 * adapter's own ad or fills the given ad from the LevelPlay info. releaseAdapter drops an adapter
 * that will not be used.
 */
package com.velvovik.adapters.ironsource.core

import android.util.Log

import com.velvovik.adapters.ironsource.IronSourceAdUtils
import com.velvovik.internal.CASUtils
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import com.ironsource.mediationsdk.adunit.adapter.internal.listener.AdapterAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.unity3d.mediation.LevelPlayAdInfo

import java.util.concurrent.ConcurrentHashMap

internal object CoreAdRegistry {

    /**
     * Keys are request.unitId on insert and the "adUnitId" value of AdData on lookup, so the two
     * must match for a load to find its adapter.
     */
    private val coreAdapters = ConcurrentHashMap<String, CoreAdapter>()

    fun AdData.getInstanceName(): String = getString("instanceName")

    fun createAdapter(request: MediationAdUnitRequest) {
        if (!request.unitLabel.startsWith("Core")) {
            return
        }
        if (MediationAdFactory.isDevLogsEnabled()) {
            Log.d("CAS.AI_C", "(D) Created adapter " + request.unitId)
        }
        // Only view formats carry a size; others pass null.
        val adSize = if (request.format.isAdView) request.forBannerAd().adSize else null
        val adapter = CoreAdapter(request.format, adSize)
        // A second call for the same unit id replaces the earlier adapter.
        coreAdapters[request.unitId] = adapter
    }

    private fun loadCoreAd(
        data: AdData,
        bridge: AdBridge,
        listener: AdapterAdListener
    ) {
        val adapter = coreAdapters[data.getAdUnitId()]
        if (adapter != null) {
            adapter.load(data, bridge, listener)
        } else {
            if (MediationAdFactory.isDevLogsEnabled()) {
                val floor = data.getInstanceName()
                Log.v(
                    "CAS.AI_C",
                    "${data.adUnitData["adUnit"]} load floor $floor but adapter not found"
                )
            }
            // A missing adapter ends the load as no fill with code 0 rather than leaving
            // ironSource without an answer.
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL,
                0,
                "Invalid state"
            )
        }
    }

    fun releaseAdapter(adUnitId: String) {
        // After removal, later loads for this unit fail as no fill until createAdapter runs again.
        coreAdapters.remove(adUnitId)?.updateRevenue(0.0, 33)
    }

    fun AdData.getAdUnitId(): String {
        // A missing key becomes the text "null", which matches no registered unit.
        return adUnitData["adUnitId"].toString()
    }

    fun postLoad(data: AdData, bridge: AdBridge, listener: AdapterAdListener) {
        // The map is read when the posted task runs, not when postLoad is called.
        CASHandler.post {
            loadCoreAd(data, bridge, listener)
        }
    }

    fun applyLoadedAd(
        ad: MediationAd,
        request: MediationAdUnitRequest,
        info: LevelPlayAdInfo
    ): MediationAd? {
        // The adapter is removed before the network check, so any loaded ad consumes it, whichever
        // network won.
        val coreAdapter = coreAdapters.remove(request.unitId)
        val network = info.adNetwork
        // The comparison is case-insensitive, so "CAS.AI" also selects the core ad.
        if (network.lowercase() == "cas.ai") {
            val coreAd = coreAdapter?.getAd()
            if (coreAd != null) {
                IronSourceAdUtils.copyAdData(ad, coreAd)
                ad.extras = coreAd.extras
                if (MediationAdFactory.isDevLogsEnabled() && CAS.settings.debugMode) {
                    val message = "> " + AdNetwork.getDisplayName(ad.sourceId) + ": (D) Applied Core Ad"
                    CASUtils.print(request, Log.DEBUG, message)
                }
                if (MediationAdFactory.isDevLogsEnabled()) {
                    // The instance name is read as the floor price; a non-numeric name gives null
                    // and skips the check.
                    val floor = info.instanceName.toDoubleOrNull()
                    if (floor != null && ad.costPerMille < floor) {
                        val errorMessage =
                            "Invalid Mediation logic. Ad loaded price ${ad.costPerMille} bellow the floor $floor"
                        CASUtils.print(request, Log.ERROR, ": $errorMessage " + Log.getStackTraceString(null))
                    }
                }
                // A non-null result tells the caller to use the core ad in place of ad.
                return coreAd
            } else {
                val message = ": Invalid state. Loaded ad without core adapter " + Log.getStackTraceString(null)
                CASUtils.print(request, Log.ERROR, message)
            }
        }
        ad.unitId = info.instanceId
        IronSourceAdUtils.applyAdNetwork(ad, info.adNetwork)
        ad.creativeId = info.creativeId
        // Revenue per impression becomes CPM: 0.0025 gives 2.5.
        ad.costPerMille = info.revenue * 1000.0
        ad.revenuePrecision = IronSourceAdUtils.toRevenuePrecision(info.precision)
        if (coreAdapter != null) {
            // Zero or negative revenue falls back to the adapter's expected cost before it is
            // reported back.
            if (ad.costPerMille <= 0.0) {
                ad.costPerMille = coreAdapter.getExpectedCost()
                if (CAS.settings.debugMode) {
                    val message = ": Loaded encrypted revenue so used expected cost " + Log.getStackTraceString(null)
                    CASUtils.print(request, Log.DEBUG, message)
                }
            }
            coreAdapter.updateRevenue(ad.costPerMille, ad.sourceId)
        }
        if (ad.extras == null) {
            val label = if (ad.sourceId == 14) request.unitLabel else "Lost"
            ad.extras = MediationAdFactory.buildExtras(ad.sourceId, label, "is")
        }
        // Null means the caller keeps ad, now filled from info.
        return null
    }
}
