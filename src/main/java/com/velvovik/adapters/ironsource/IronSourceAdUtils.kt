package com.velvovik.adapters.ironsource

import com.velvovik.internal.mediation.MediationAdapterSource
import com.velvovik.mediation.core.MediationAd

/** Carries the data of an ad between the mediation and ironSource LevelPlay. */
object IronSourceAdUtils {
    /** The target takes the source ad's network, unit, creative and price. */
    @JvmStatic
    fun copyAdData(target: MediationAd, src: MediationAd) {
        // The five fields move together, so the target reports the same network, unit, creative
        // and revenue as the source.
        target.sourceId = src.sourceId
        target.unitId = src.unitId
        target.creativeId = src.creativeId
        target.costPerMille = src.costPerMille
        target.revenuePrecision = src.revenuePrecision
    }

    /** The ad's network from the name LevelPlay gives it; a network the mediation does not know is ironSource. */
    @JvmStatic
    fun applyAdNetwork(ad: MediationAd, network: String) {
        // The source id is always overwritten; a name that matches no known network gives
        // ironSource's id.
        ad.sourceId = MediationAdapterSource.forName(network, MediationAdapterSource.IS).id
    }

    /** LevelPlay's precision: "BID" is precise (1), "RATE" the instance's rate (2), "ESTIMATED" (3), else unknown (0). */
    @JvmStatic
    fun toRevenuePrecision(precision: String?): Int = when (precision?.uppercase()) {
        "BID" -> 1
        "RATE" -> 2
        "ESTIMATED" -> 3
        else -> 0
    }
}
