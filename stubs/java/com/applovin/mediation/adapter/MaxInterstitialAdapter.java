// Stand-in for the AppLovin MAX mediation adapter API (not served by any registry here): a plain
// replacement with only the members the project calls; the host (MAX) calls the adapter.
package com.applovin.mediation.adapter;

import android.app.Activity;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;

/**
 * This stub has no showInterstitialAd, unlike MAX, whose interface also declares it.
 */
public interface MaxInterstitialAdapter {
    void loadInterstitialAd(MaxAdapterResponseParameters parameters, Activity activity, MaxInterstitialAdapterListener listener);
}
