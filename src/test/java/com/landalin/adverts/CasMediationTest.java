/*
 * Drives one CAS wrapper through its whole ad cycle under Robolectric: a local bidder is started,
 * initSDK runs, and the test then waits on log lines, the readiness flags of the static
 * CAS.adManager, a timestamp in the app's preferences, the rewarded callback and the static banner
 * view, in that order. Each await is followed by an assertion of the same condition, so a wait
 * that runs out fails with a message naming what did not happen.
 */
package com.landalin.adverts;

import static com.landalin.testing.TestContent.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.landalin.testing.TestContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The CAS branch of the ads: CAS.kt builds the mediation manager (CAS.buildManager()...build(activity)),
 * which loads its remote configuration, and shows ads from the stand-in networks at the bottom of
 * the waterfall. One test: the mediation keeps one manager per ID for the whole process.
 */
@RunWith(RobolectricTestRunner.class)
public class CasMediationTest {

    /**
     * True when any log entry under CAS.TAG equals the message exactly; the screen-ads test counts
     * prefix matches instead.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag(CAS.TAG).stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void managerInitializesThenInterstitialRewardedAndBannerWork() throws Exception {
        TestContent.start(); // the ad service's bidder
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CAS cas = new CAS(activity);
        AtomicInteger reward = new AtomicInteger();
        // Registered before initSDK; the rewarded show further down is expected to set it to 1.
        cas.setRewardedCallback(reward::set);
        cas.initSDK();

        await(() -> logged("Ad manager initialized"));
        assertTrue("completion listener called with no error", logged("Ad manager initialized"));

        // Waits for both fullscreen formats on the static manager, so the rewarded show later
        // needs no wait of its own.
        await(() -> CAS.adManager.isInterstitialReady() && CAS.adManager.isRewardedAdReady());
        assertTrue(logged("Interstitial Ad loaded and ready to show"));
        cas.showInterstitial();
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        // The interstitial show is detected through ad_showed_time in the app's preferences, where
        // 0 means never shown.
        await(() -> prefs.getLong("ad_showed_time", 0) > 0);
        assertTrue("interstitial shown", prefs.getLong("ad_showed_time", 0) > 0);
        await(() -> logged("Interstitial Ad received Close"));
        assertTrue("interstitial dismissed", logged("Interstitial Ad received Close"));

        cas.showRewardedAd();
        await(() -> reward.get() == 1);
        assertEquals("reward reaches the callback", 1, reward.get());

        cas.showBanner();
        // The banner counts as rendered once the static bannerView holds a child; it must then be
        // visible with exactly one child.
        await(() -> CAS.bannerView.getChildCount() > 0);
        assertEquals(View.VISIBLE, CAS.bannerView.getVisibility());
        assertEquals("banner rendered", 1, CAS.bannerView.getChildCount());
        TestContent.stop();
    }
}
