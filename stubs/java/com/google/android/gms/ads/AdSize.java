// Stand-in for Google Mobile Ads (not served by any registry here): a plain, working replacement
// with only the members the project calls; extend it where more callers come. Sizes are in dp.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(50);

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
