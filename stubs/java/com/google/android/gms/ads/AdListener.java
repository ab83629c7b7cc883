// Stand-in for Google Mobile Ads (not served by any registry here): a plain, working replacement
// with only the members the project calls; extend it where more callers come.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
