// Stand-in for the Yandex Mobile Ads SDK (not served by any registry here): a plain, working
// replacement with only the members the project calls.
package com.yandex.mobile.ads.appopenad;

import com.yandex.mobile.ads.common.AdRequestError;

public interface AppOpenAdLoadListener {
    void onAdLoaded(AppOpenAd ad);
    void onAdFailedToLoad(AdRequestError error);
}
