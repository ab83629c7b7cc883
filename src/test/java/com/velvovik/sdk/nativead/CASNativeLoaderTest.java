/*
 * Checks CASNativeLoader end to end under Robolectric, with a callback that records each loaded
 * ad, click and failure into lists the tests poll with await. One test builds a manager for its
 * own ID against the started test content. It loads one ad and then two more, binds the first to a
 * CASNativeView and drives its impression, click and destroy through the main looper. The other
 * test checks that an empty ID fails once to the callback with nothing loaded.
 */
package com.velvovik.sdk.nativead;

import static com.landalin.testing.TestContent.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cleversolutions.ads.AdError;
import com.cleversolutions.ads.android.CAS;
import com.landalin.testing.TestContent;
import com.velvovik.sdk.AdContentInfo;
import com.velvovik.sdk.AdFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Native ads: CASNativeLoader loads them through the native mediation of a manager built by
 * CAS.buildManager() (the stand-in networks fill it) and hands them, with their impressions,
 * clicks and failures, to its callback. The mediation keeps one manager per ID for the whole
 * process, so this test has an ID of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class CASNativeLoaderTest {
    /**
     * Filled by the callback below; JUnit makes a fresh test instance for each method, so each
     * test starts with these lists empty.
     */
    private final List<NativeAdContent> loaded = new ArrayList<>();
    private final List<NativeAdContent> clicked = new ArrayList<>();
    private final List<AdError> failed = new ArrayList<>();
    private final NativeAdContentCallback callback = new NativeAdContentCallback() {
        @Override
        public void onNativeAdLoaded(NativeAdContent nativeAd, AdContentInfo info) {
            loaded.add(nativeAd);
        }

        @Override
        public void onNativeAdFailedToLoad(AdError error) {
            failed.add(error);
        }

        @Override
        public void onNativeAdClicked(NativeAdContent nativeAd, AdContentInfo info) {
            clicked.add(nativeAd);
        }
    };

    @Test
    public void loadDeliversNativeAdsWhoseImpressionAndClickReachTheListeners() throws Exception {
        TestContent.start(); // the ad service's bidder
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A null return is what this test takes as a successful initialization; the ID must match
        // the one the loader is given below.
        assertNull("manager initialized", TestContent.buildManager(CAS.buildManager().withManagerId("native.test"), activity));

        CASNativeLoader loader = new CASNativeLoader(activity, "native.test", callback);
        List<AdContentInfo> impressions = new ArrayList<>();
        loader.setOnImpressionListener(impressions::add);
        loader.load();
        // Loading finishes asynchronously, so the test waits both for a delivered ad and for the
        // loader to report it is idle before counting.
        await(() -> !loaded.isEmpty() && !loader.isLoading());
        assertEquals(1, loaded.size());
        NativeAdContent ad = loaded.get(0);
        assertEquals(AdFormat.NATIVE, ad.getContentInfo().getFormat());
        assertEquals("Open", ad.getCallToAction());

        loader.load(2);
        // One ad from the first load plus two from load(2) make three, and the two new ones must
        // be distinct objects.
        await(() -> loaded.size() == 3 && !loader.isLoading());
        assertEquals("load(2) delivers two more ads", 3, loaded.size());
        assertNotSame(loaded.get(1), loaded.get(2));
        assertTrue(failed.isEmpty());

        CASNativeView view = new CASNativeView(activity);
        view.setNativeAd(ad);
        // Impression and click reports are posted to the main looper; idling it runs them before
        // the assertions look.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("impression reaches the loader's listener", 1, impressions.size());
        // The listener gets the very AdContentInfo object the ad carries.
        assertSame(ad.getContentInfo(), impressions.get(0));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clicked.size());
        assertSame(ad, clicked.get(0));

        ad.destroy();
        assertEquals("destroy releases the view", 0, view.getChildCount());
        assertFalse(view.hasOnClickListeners());
        TestContent.stop();
    }

    @Test
    public void loadWithoutCasIdFailsToTheCallback() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty ID is the invalid input here, and no manager was built for it.
        CASNativeLoader loader = new CASNativeLoader(activity, "", callback);
        loader.load(0);
        loader.load();
        // The assertion below expects exactly one failure in all from the two load calls above.
        await(() -> !failed.isEmpty());
        assertEquals(1, failed.size());
        // 10 is the AdError code described as Invalid configuration.
        assertEquals(10, failed.get(0).getCode());
        assertTrue(loaded.isEmpty());
        assertFalse(loader.isLoading());
    }
}
