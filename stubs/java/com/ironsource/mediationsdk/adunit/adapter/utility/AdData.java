// Stand-in for the ironSource / Unity LevelPlay custom adapter API (not served by any registry here): a
// plain replacement with only the members the project calls; the host (LevelPlay) calls the adapter.
package com.ironsource.mediationsdk.adunit.adapter.utility;

import java.util.Map;

/** One load's data: the instance configuration (e.g. "instanceName") and the ad unit's data ("adUnitId"). */
public class AdData {
    private final Map<String, Object> configuration;
    private final Map<String, Object> adUnitData;

    public AdData(Map<String, Object> configuration, Map<String, Object> adUnitData) {
        this.configuration = configuration;
        this.adUnitData = adUnitData;
    }

    public String getString(String key) {
        Object value = configuration.get(key);
        return value == null ? null : value.toString();
    }

    public Map<String, Object> getAdUnitData() {
        return adUnitData;
    }
}
