// Stand-in for the CAS ads mediation service that gives each app ID its remote configuration:
// which networks fill its ads, the unit of each network with its unit ids, and each format's
// floors. It serves the two stand-in networks of StandInAdapter and a bidding unit of the stand-in
// bidder network, whose bids come from the service's bidder at bid_endpoint (the content server
// stand-in answers it), and one of the network that bids in its own SDK (StandInSdkBidderAdapter).
package com.cleversolutions.standin

import org.json.JSONArray
import org.json.JSONObject

object AdService {
    /** The configuration of an app ID, as the service answers it. */
    @JvmStatic
    fun fetchConfig(casId: String): String {
        val units = JSONArray()
        val floors = Array(7) { JSONArray() }
        for ((index, net) in listOf(40, 41).withIndex()) {
            val ids = JSONObject()
            for (field in listOf("banner", "inter", "reward", "appopen", "native")) {
                ids.put("${field}_id", "$casId/$net/$field")
            }
            units.put(JSONObject().put("net", net).put("label", "Unit${index + 1}").put("settings", ids.toString()))
            // The first network has the higher price in every format.
            val floor = if (index == 0) 1.5 else 0.5
            for (format in 0 until 6) floors[format].put(floor)
        }
        for ((net, label) in listOf(42 to "Bid", 43 to "SdkBid")) {
            val bidIds = JSONObject().put("bid_endpoint", "http://bidder.example/bidder/bid")
            for (field in listOf("banner", "inter", "reward", "appopen", "native")) bidIds.put("${field}_id", "$casId/$net/$field")
            units.put(JSONObject().put("net", net).put("label", label).put("settings", bidIds.toString()))
            for (format in 0 until 6) floors[format].put(0.01)
        }
        return JSONObject()
            .put("casId", casId)
            .put("mode", 0)
            .put("consentPlatform", 2)
            .put("settings", JSONObject().put("reload_delay_sec", 6).put("banner_refresh", 30))
            .put("units", units)
            .put("floors", JSONArray(floors.toList()))
            .put("formatFlags", JSONArray(List(7) { 0 }))
            .toString()
    }
}
