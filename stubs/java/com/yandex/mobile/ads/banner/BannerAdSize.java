// Stand-in for the Yandex Mobile Ads SDK (not served by any registry here): a plain, working
// replacement with only the members the project calls. Sizes are in dp.
package com.yandex.mobile.ads.banner;

import android.content.Context;

public class BannerAdSize {
    private final int height;

    private BannerAdSize(int height) {
        this.height = height;
    }

    public static BannerAdSize inlineSize(Context context, int width, int maxHeight) {
        return new BannerAdSize(maxHeight);
    }

    public int getHeight() {
        return height;
    }
}
