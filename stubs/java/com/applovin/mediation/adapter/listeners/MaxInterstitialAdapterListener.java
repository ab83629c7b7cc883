// Stand-in for the AppLovin MAX mediation adapter API (not served by any registry here): a plain
// replacement with only the members the project calls; the host (MAX) calls the adapter.
package com.applovin.mediation.adapter.listeners;

import com.applovin.mediation.adapter.MaxAdapterError;

/**
 * This stub has only the load callbacks, unlike MAX, which also declares display, click and hide
 * callbacks.
 */
public interface MaxInterstitialAdapterListener {
    void onInterstitialAdLoaded();

    void onInterstitialAdLoadFailed(MaxAdapterError error);
}
