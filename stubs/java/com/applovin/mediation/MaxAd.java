// Stand-in for the AppLovin MAX mediation adapter API (not served by any registry here): a plain
// replacement with only the members the project calls; the host (MAX) calls the adapter.
package com.applovin.mediation;

/** The ad that won a MAX auction: its network and its revenue per impression. */
public interface MaxAd {
    String getNetworkName();

    double getRevenue();
}
