// Stand-in for the AppLovin MAX mediation adapter API (not served by any registry here): a plain
// replacement with only the members the project calls; the host (MAX) calls the adapter.
package com.applovin.mediation;

/**
 * This stub has only three formats and no label, unlike MAX, which also has BANNER, REWARDED and
 * NATIVE.
 */
public final class MaxAdFormat {
    public static final MaxAdFormat LEADER = new MaxAdFormat();
    public static final MaxAdFormat MREC = new MaxAdFormat();
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat();

    private MaxAdFormat() {
    }
}
