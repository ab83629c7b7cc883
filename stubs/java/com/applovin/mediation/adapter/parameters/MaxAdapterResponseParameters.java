// Stand-in for the AppLovin MAX mediation adapter API (not served by any registry here): a plain
// replacement with only the members the project calls; the host (MAX) calls the adapter.
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

/** What MAX hands an adapter for one load: the ad unit, the network's placement id and parameters. */
public interface MaxAdapterResponseParameters {
    String getAdUnitId();

    String getThirdPartyAdPlacementId();

    Bundle getServerParameters();

    Bundle getCustomParameters();
}
