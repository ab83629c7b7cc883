package com.landalin.adverts;

import static com.landalin.testing.TestContent.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.cleversolutions.standin.StandInAdapter;
import com.velvovik.internal.content.screen.ScreenAdController;
import com.velvovik.internal.services.AdEvents;
import com.velvovik.sdk.AdFormat;

import com.landalin.testing.TestContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * CAS.kt's fullscreen, banner and app-open jobs through the mediation (com/velvovik) down to the
 * stand-in networks. The mediation keeps one manager per ID for the whole process, so each test
 * runs on a screen whose package name, and so manager ID, is its own.
 */
@RunWith(RobolectricTestRunner.class)
public class CasScreenAdsTest {

    /** A screen of the app (and process) under the manager ID the test names. */
    public static class Screen extends Activity {
        /**
         * Static because Robolectric builds the activity itself; start sets it before each build.
         */
        static String managerId;

        @Override
        public String getPackageName() {
            return managerId;
        }
    }

    @Before
    public void startBidder() throws Exception {
        TestContent.start(); // the ad service's bidder
    }

    @After
    public void restore() {
        // Puts the loading mode back to 2 after manualLoadingLoadsOnlyWhenAsked sets 5, since the
        // setting lives on the static CAS settings and would carry into later tests.
        com.cleversolutions.ads.android.CAS.getSettings().setLoadingMode(2);
        StandInAdapter.noFill.clear();
        StandInAdapter.noDismiss.clear();
        StandInAdapter.noReward.clear();
        TestContent.stop();
    }

    /** The rewards the started CAS reports to its rewarded callback. */
    private final AtomicInteger reward = new AtomicInteger();

    /**
     * Sets the ID before buildActivity so the screen's getPackageName, and so the manager, is new
     * for this test; the rewarded callback is set after initSDK, before any rewarded show.
     */
    private CAS start(String managerId) {
        Screen.managerId = managerId;
        ShadowApplication.setProcessName(managerId);
        CAS cas = new CAS(Robolectric.buildActivity(Screen.class).setup().get());
        cas.initSDK();
        cas.setRewardedCallback(reward::set);
        return cas;
    }

    /**
     * Counts log lines under CAS.TAG that start with the message, so lines with a suffix after the
     * message, such as after "shown from", also count; tests compare the count to an exact number
     * of events.
     */
    private static long logged(String message) {
        return ShadowLog.getLogsForTag(CAS.TAG).stream().filter(item -> item.msg.startsWith(message)).count();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);
    }

    @Test
    public void secondInterstitialLoadsAndShowsAfterTheFirstCloses() throws Exception {
        CAS cas = start("screenads.second");
        await(() -> CAS.adManager.isInterstitialReady());
        cas.showInterstitial();
        // Waiting for the first close keeps the second show from meeting an ad still on screen;
        // the second show must raise the close count to 2.
        await(() -> logged("Interstitial Ad received Close") == 1);
        long firstShown = prefs(cas.getActivity()).getLong("ad_showed_time", 0);
        assertTrue(firstShown > 0);

        // No load is called between the shows, so readiness here has to come from the manager
        // reloading after the close in the default mode.
        await(() -> CAS.adManager.isInterstitialReady());
        assertTrue("the next interstitial loads on its own", CAS.adManager.isInterstitialReady());
        cas.showInterstitial();
        await(() -> logged("Interstitial Ad received Close") == 2);
        assertEquals(2, logged("Interstitial Ad shown from"));
        // The stored timestamp must move forward, showing the second show wrote ad_showed_time
        // again.
        assertTrue(prefs(cas.getActivity()).getLong("ad_showed_time", 0) > firstShown);
    }

    @Test
    public void manualLoadingLoadsOnlyWhenAsked() throws Exception {
        // Set before start so the manager is built with mode 5; in it the test expects only
        // initSDK's load and a load asked for explicitly.
        com.cleversolutions.ads.android.CAS.getSettings().setLoadingMode(5);
        CAS cas = start("screenads.manual");
        await(() -> CAS.adManager.isInterstitialReady());
        assertEquals("initSDK's own load", 1, logged("Interstitial Ad loaded and ready to show"));
        cas.showInterstitial();
        await(() -> logged("Interstitial Ad received Close") == 1);

        // Gives any automatic reload two seconds of main-looper time and other threads 200 ms,
        // then runs what they posted, before checking that nothing loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("no load of its own", CAS.adManager.isInterstitialReady());
        CAS.adManager.loadInterstitial();
        await(() -> CAS.adManager.isInterstitialReady());
        assertTrue(CAS.adManager.isInterstitialReady());
    }

    /** With no rewarded ad to fill, the rewarded placement fills with an interstitial, whose close still rewards. */
    @Test
    public void rewardedWithoutFillFallsBackToAnInterstitial() throws Exception {
        StandInAdapter.noFill.add(AdFormat.REWARDED);
        CAS cas = start("screenads.fallback");
        await(() -> CAS.adManager.isRewardedAdReady());
        // Exactly one rewarded-ready log and no rewarded error, although the rewarded network
        // never fills.
        assertEquals(1, logged("Rewarded Ad loaded and ready to show"));
        assertEquals(0, logged("Rewarded Ad received error"));
        cas.showRewardedAd();
        await(() -> reward.get() == 1);
        assertEquals(1, reward.get());
    }

    @Test
    public void loadFailuresReachTheLoadListeners() throws Exception {
        StandInAdapter.noFill.add(AdFormat.REWARDED);
        StandInAdapter.noFill.add(AdFormat.INTERSTITIAL);
        start("screenads.nofill");
        // Waits for both errors before asserting that each was reported exactly once.
        await(() -> logged("Interstitial Ad received error") > 0 && logged("Rewarded Ad received error") > 0);
        assertEquals(1, logged("Interstitial Ad received error"));
        assertEquals(1, logged("Rewarded Ad received error"));
        assertFalse(CAS.adManager.isRewardedAdReady());
    }

    /** A rewarded ad closed before its reward rewards nothing, though the one before it was earned. */
    @Test
    public void aRewardedAdClosedBeforeItsRewardRewardsNothing() throws Exception {
        CAS cas = start("screenads.skipped");
        await(() -> CAS.adManager.isRewardedAdReady());
        cas.showRewardedAd();
        await(() -> reward.get() == 1);
        // Reset so the second show would read 1 again if it rewarded.
        reward.set(0);

        // Added after the first reward, so only the second rewarded ad withholds its reward; the
        // close count of 2 covers both shows.
        StandInAdapter.noReward.add(AdFormat.REWARDED);
        await(() -> CAS.adManager.isRewardedAdReady());
        cas.showRewardedAd();
        await(() -> logged("Rewarded Ad received Close") == 2);
        assertEquals(2, logged("Rewarded Ad received Close"));
        assertEquals(0, reward.get());
    }

    /** An interstitial shown with no callback still reports its shown event. */
    @Test
    public void anAdShownWithoutCallbackReportsItsShownEvent() throws Exception {
        CAS cas = start("screenads.nocallback");
        await(() -> CAS.adManager.isInterstitialReady());
        // Calls the manager directly with a null callback, past the wrapper's own show method.
        CAS.adManager.showInterstitial(cas.getActivity(), null);
        await(() -> shownEvents("screenads.nocallback") == 1);
        assertEquals(1, shownEvents("screenads.nocallback"));
        // The active instance is held on the companion object, so an ad still open here would
        // still be on screen for the next test.
        await(() -> ScreenAdController.Companion.getActiveInstance() == null); // closed, for the next test
    }

    private static long shownEvents(String managerId) {
        // Counts AdEvents lines that begin with the manager ID and " task 9 ", the form this test
        // checks for the shown event.
        return AdEvents.list().stream().filter(line -> line.startsWith(managerId + " task 9 ")).count();
    }

    /** Another fullscreen ad on screen refuses the show; once it has closed, the show goes on. */
    @Test
    public void aShowWaitsUntilTheAdOnScreenCloses() throws Exception {
        CAS cas = start("screenads.guard");
        await(() -> CAS.adManager.isInterstitialReady() && CAS.adManager.isRewardedAdReady());
        cas.showInterstitial();
        // Idling runs the posted show, so the interstitial is on screen before the rewarded show
        // is asked for.
        shadowOf(Looper.getMainLooper()).idle();
        cas.showRewardedAd();
        shadowOf(Looper.getMainLooper()).idle();
        // The refused show leaves exactly one failure log and no reward.
        assertEquals(1, logged("Rewarded Ad show failed: Another ad is displayed on screen"));
        assertEquals(0, reward.get());

        await(() -> logged("Interstitial Ad received Close") == 1);
        cas.showRewardedAd();
        await(() -> reward.get() == 1);
        assertEquals(1, reward.get());
    }

    /**
     * An interstitial whose dismissal never comes keeps the screen for the network's limit (50 s);
     * past it, the next show fails the stale ad and goes on.
     */
    @Test
    public void anAdWhoseDismissalNeverComesIsSkippedAfterItsTimeout() throws Exception {
        // The interstitial never dismisses, so it stays the active ScreenAdController.
        StandInAdapter.noDismiss.add(AdFormat.INTERSTITIAL);
        CAS cas = start("screenads.stuck");
        await(() -> CAS.adManager.isInterstitialReady() && CAS.adManager.isRewardedAdReady());
        cas.showInterstitial();
        await(() -> logged("Interstitial Ad shown from") == 1);
        // Five seconds of looper time pass without a close, and the interstitial is not ready
        // because the shown ad still holds it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, logged("Interstitial Ad received Close"));
        assertFalse("still taken for on screen", CAS.adManager.isInterstitialReady());

        ScreenAdController stuck = ScreenAdController.Companion.getActiveInstance();
        // Moves the show start 50 000 ms earlier; with the 5 s already idled that makes 55 s, past
        // the 50 s limit, so the next show fails the stale interstitial instead of being refused.
        stuck.setShowStartTime(stuck.getShowStartTime() - 50_000); // the ad has been up for 55 s
        cas.showRewardedAd();
        await(() -> reward.get() == 1);
        assertEquals(1, logged("Interstitial Ad show failed: Visible ads skipped after timeout"));
        assertEquals(1, reward.get());
        await(() -> CAS.adManager.isInterstitialReady());
        assertTrue("the next interstitial loads", CAS.adManager.isInterstitialReady());
    }

    /** The banner loads hidden; once shown it reports its impression and is refreshed after its interval. */
    @Test
    public void bannerReportsToItsListenerAndRefreshesWhileShown() throws Exception {
        CAS cas = start("screenads.banner");
        await(() -> logged("Banner Ad loaded and ready to present") > 0);
        cas.showBanner();
        await(() -> logged("Banner Ad presented from") > 0);
        assertEquals(View.VISIBLE, CAS.bannerView.getVisibility());
        View first = CAS.bannerView.getChildAt(0);

        // Advances the main looper a second at a time, at most 40 times, until the first banner
        // view has been replaced; the 50 ms sleep gives work off the main thread time to post its
        // result.
        for (int second = 0; second < 40 && CAS.bannerView.getChildAt(0) == first; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        await(() -> logged("Banner Ad presented from") > 1);
        assertNotSame("a new banner after the refresh interval", first, CAS.bannerView.getChildAt(0));
        // The refresh replaces the child rather than adding one, and exactly two presented logs
        // mean one per banner.
        assertEquals(1, CAS.bannerView.getChildCount());
        assertEquals(2, logged("Banner Ad presented from"));
    }

    @Test
    public void appOpenAdLoadsShowsAndCloses() throws Exception {
        CAS cas = start("screenads.appopen");
        // createAppOpenAd alone is expected to load, show and close the ad, each logged once.
        cas.createAppOpenAd();
        await(() -> logged("App Open Ad closed") > 0);
        assertEquals(1, logged("App Open Ad loaded"));
        assertEquals(1, logged("App Open Ad shown"));
        assertEquals(1, logged("App Open Ad closed"));
    }
}
