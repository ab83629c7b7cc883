// Stand-in for Google Mobile Ads (not served by any registry here): a plain, working replacement
// with only the members the project calls; extend it where more callers come. A banner is a plain view: once loaded, a solid block with the word "Ad", as high as its size.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private AdSize adSize;
    private String adUnitId;
    private AdListener listener;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        setHeight((int) (adSize.getHeight() * getResources().getDisplayMetrics().density));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // A missing size or unit id reports a load failure here; the real AdView throws
            // IllegalStateException.
            if (adSize == null || adUnitId == null || adUnitId.isEmpty()) {
                if (listener != null) listener.onAdFailedToLoad(new LoadAdError(1, "Ad size and ad unit id must be set", "com.google.android.gms.ads"));
                return;
            }
            setBackgroundColor(Color.rgb(0x45, 0x5A, 0x64));
            setText("Ad");
            if (listener != null) listener.onAdLoaded();
        });
    }
}
