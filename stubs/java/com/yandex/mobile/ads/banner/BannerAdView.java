// Stand-in for the Yandex Mobile Ads SDK (not served by any registry here): a plain, working
// replacement with only the members the project calls. A banner is a plain view: once loaded, a solid block with the word "Ad", as high as its size.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public class BannerAdView extends TextView {
    private BannerAdSize adSize;
    private String adUnitId;
    private BannerAdEventListener listener;

    public BannerAdView(Context context) {
        this(context, null);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
    }

    public void setAdSize(BannerAdSize adSize) {
        this.adSize = adSize;
        setHeight((int) (adSize.getHeight() * getResources().getDisplayMetrics().density));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                if (listener != null) listener.onAdFailedToLoad(new AdRequestError("Ad unit id is not set"));
                return;
            }
            setBackgroundColor(Color.rgb(0x45, 0x5A, 0x64));
            setText("Ad");
            if (listener != null) {
                listener.onAdLoaded();
                listener.onImpression(new ImpressionData("{\"adUnitId\":\"" + adUnitId + "\"}"));
            }
        });
    }
}
