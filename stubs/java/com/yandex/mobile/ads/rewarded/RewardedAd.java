// Stand-in for the Yandex Mobile Ads SDK (not served by any registry here): a plain, working
// replacement with only the members the project calls. Showing reports shown and impression, the reward (1 coin), then the dismissal, on the main
// thread.
package com.yandex.mobile.ads.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;

public class RewardedAd {
    private final String adUnitId;
    private RewardedAdEventListener listener;
    private boolean shown;

    RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdEventListener(RewardedAdEventListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the SDK, this stub ignores the activity and displays nothing.
     */
    public void show(Activity activity) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (listener == null) return;
            if (shown) {
                listener.onAdFailedToShow(new AdError("Ad was already shown"));
                return;
            }
            shown = true;
            listener.onAdShown();
            listener.onAdImpression(new ImpressionData("{\"adUnitId\":\"" + adUnitId + "\"}"));
            listener.onRewarded(new Reward(1));
            handler.post(() -> {
                if (listener != null) listener.onAdDismissed();
            });
        });
    }
}
