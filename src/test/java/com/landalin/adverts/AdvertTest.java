/*
 * Robolectric tests that drive Advert and the related ad classes on each network through real
 * screens, then check what is visible: ad views found in the content tree showing the text "Ad",
 * rewards collected into a list, the screen finishing, and the ad_showed_time preference that
 * records an interstitial's show. The chosen network lives in the static Advert.adNetwork, so a
 * test sets it first and restoreNetwork puts it back to ADFOX afterwards. Work posted to the main
 * looper runs only when a test calls idle or await, so each action is followed by one of them
 * before its assertions.
 */
package com.landalin.adverts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.cleversolutions.ads.MediationManager;
import com.cleversolutions.ads.android.CASBannerView;
import com.google.android.gms.ads.AdView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.landalin.wallpaperslib.ui.GiftActivity;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.MobileAds;

import io.appmetrica.analytics.AppMetrica;

import com.landalin.testing.TestContent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Each network as a screen drives it: banner, rewarded ad, interstitial (with its pause and finish). */
@RunWith(RobolectricTestRunner.class)
public class AdvertTest {

    /**
     * Holds the tries restored by each rewarded round of playGiftScreen, or the amounts passed to
     * a rewarded callback; each test instance gets a fresh list, and a looping test clears it
     * between rounds.
     */
    private final List<Integer> rewards = new ArrayList<>();

    @After
    public void restoreNetwork() {
        // Tests assign the static network; without this reset the next test would start on the
        // previous test's choice.
        Advert.adNetwork = Advert.ADFOX;
        TestContent.stop();
    }

    private static void idle() {
        // Runs only the main-thread tasks that are due now; the looper clock does not move, so
        // delayed posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the mediation loads its ads on its own threads). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // A 15 s real-time limit; on timeout await returns quietly and the caller's next assertion
        // reports the failure.
        long until = System.currentTimeMillis() + 15000;
        idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < until) {
            // The real sleep lets the SDKs' own threads progress, and each 20 ms idleFor advances
            // the looper clock so delayed main posts fire; a post delayed by 100 ms runs after
            // about five rounds.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static AppCompatActivity screen() {
        // setup() takes a new activity through its create, start, resume and visible states.
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static SharedPreferences prefs(Context context) {
        // The app's preferences file named by prefs_name, where the tests read and write
        // ad_showed_time.
        return context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Searches depth-first in child order, checking the root itself first; the first match
        // wins, and null means there is no view of that type.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * The gift screen's round with no tries left: its banner, the attempts dialog's video (the
     * reward gives 3 tries back), then the dialog's "no", whose interstitial closes the screen.
     */
    private GiftActivity playGiftScreen() throws InterruptedException {
        // A condition that is already true makes each await return after a single idle pass.
        return playGiftScreen(() -> true);
    }

    private GiftActivity playGiftScreen(BooleanSupplier adsReady) throws InterruptedException {
        // Sets no tries for today and the advice flag, committed synchronously so the values are
        // stored before the screen is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.landalin.christmaswallpapers", Context.MODE_PRIVATE)
                .edit().putInt("tryCount", 0).putString("lastTryDate", LocalDate.now().toString())
                .putBoolean("is_gift_advise_showen", true).commit();
        GiftActivity gift = Robolectric.buildActivity(GiftActivity.class).setup().get();
        // With casReady this waits until rewarded and interstitial ads are both ready before the
        // button is pressed.
        await(adsReady);
        gift.findViewById(com.landalin.wallpaperslib.R.id.getButton).performClick();
        idle();
        Dialog attempts = ShadowDialog.getLatestDialog();
        await(adsReady);
        attempts.findViewById(com.landalin.wallpaperslib.R.id.yesButton).performClick();
        // When no reward arrives, await gives up after 15 s and tryCount 0 is recorded, which is
        // the value the no-ads test expects.
        await(() -> gift.tryCount > 0);
        rewards.add(gift.tryCount);

        // Back to zero tries, so the second press opens the attempts dialog again, this time
        // answered with no.
        gift.tryCount = 0;
        gift.findViewById(com.landalin.wallpaperslib.R.id.getButton).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(com.landalin.wallpaperslib.R.id.noButton).performClick();
        idle();
        return gift;
    }

    @Test
    public void adfoxShowsBannerRewardsAndFinishesAfterInterstitial() throws Exception {
        GiftActivity gift = playGiftScreen();

        BannerAdView banner = find(content(gift), BannerAdView.class);
        assertEquals("Ad", banner.getText().toString());
        assertEquals(List.of(3), rewards);
        assertTrue(gift.isFinishing());
        // A nonzero stored time shows that the closing interstitial recorded its show.
        assertNotEquals(0, prefs(gift).getLong("ad_showed_time", 0));
    }

    @Test
    public void interstitialWaitsFiftySecondsButShowInterNoTimerDoesNot() {
        AppCompatActivity activity = screen();
        // Ten seconds ago is inside the 50 s interval named by the test, so the stamp must stay
        // unchanged while the screen still finishes.
        long tenSecondsAgo = System.currentTimeMillis() - 10_000;
        prefs(activity).edit().putLong("ad_showed_time", tenSecondsAgo).commit();
        Advert advert = new Advert(activity);
        idle();

        advert.showInterstitial(true);
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(tenSecondsAgo, prefs(activity).getLong("ad_showed_time", 0));

        AppCompatActivity next = screen();
        Advert noTimer = new Advert(next);
        idle();
        // The shared preferences still hold the ten-seconds-ago stamp, so a changed value proves
        // the no-timer call ignored the interval, and this call leaves its screen open.
        noTimer.showInterNoTimer();
        idle();
        assertNotEquals(tenSecondsAgo, prefs(next).getLong("ad_showed_time", 0));
        assertFalse(next.isFinishing());
    }

    @Test
    public void smallBannerShowsAndHides() throws Exception {
        AppCompatActivity activity = screen();
        Advert advert = new Advert(activity);
        advert.showSmallBanner();
        idle();
        BannerAdView banner = find(content(activity), BannerAdView.class);
        assertEquals("Ad", banner.getText().toString());
        // hideBanner acts at once, since visibility is checked with no idle in between.
        advert.hideBanner();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void appOpenAdShowsOnStartAndAgainOnReturnToTheApp() {
        // Android starts the process lifecycle at process start (lifecycle-process's own provider)
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        // Each app-open show is counted from its log line, so the counts below are running totals
        // over the whole test.
        new Advert(controller.get()).initAppOpenAds();
        idle();
        assertEquals(1, shownAppOpenAds());

        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the process stops 700 ms later
        controller.start().resume();
        idle();
        assertEquals(2, shownAppOpenAds());

        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Robolectric.buildActivity(AppCompatActivity.class).setup(); // back to the app on another screen
        idle();
        assertEquals(2, shownAppOpenAds()); // none on the destroyed one
    }

    @Test
    @Config(qualifiers = "ru-rRU")
    public void appOpenAdsKeepTheScreensInterstitial() {
        // Both Adfox-based networks run on a Russian locale; each round removes ad_showed_time so
        // the show interval cannot block the interstitial.
        for (int network : new int[]{Advert.ADFOX, Advert.ADFOX_ADMOB}) {
            Advert.adNetwork = network;
            ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
            prefs(controller.get()).edit().remove("ad_showed_time").commit();
            Advert advert = new Advert(controller.get());
            advert.initAppOpenAds();
            idle();
            advert.showInterstitial(false);
            idle();
            // A stored time means the interstitial still showed after app-open ads were set up;
            // the activity is destroyed before the next round.
            assertNotEquals(0, prefs(controller.get()).getLong("ad_showed_time", 0));
            controller.pause().stop().destroy();
        }
    }

    private static long shownAppOpenAds() {
        // Counts shows rather than loads: only onAdShown messages under that tag are counted.
        return ShadowLog.getLogsForTag("ADFOX_APP_OPEN").stream().filter(l -> l.msg.equals("onAdShown")).count();
    }

    @Test
    public void applicationStartsAppMetricaAndTheAdsSdk() {
        // Nothing in the test starts either SDK, so both must have been started during the
        // application's startup; idle lets posted start-up work finish.
        idle();
        assertTrue(AppMetrica.isActivated());
        assertTrue(MobileAds.isInitialized());
    }

    @Test
    public void addCoinsAdRewardsItsWatcher() {
        AdfoxAddCoinsAds ads = new AdfoxAddCoinsAds(screen(), "demo-rewarded-yandex");
        // The callback appends each reward amount, so a single show must yield exactly one entry,
        // 1.
        ads.setRewardedCallback(rewards::add);
        ads.initRewardedAds();
        idle();
        ads.showAd();
        idle();
        assertEquals(List.of(1), rewards);
    }

    @Test
    public void admobShowsBannerRewardsAndFinishesAfterInterstitial() throws Exception {
        Advert.adNetwork = Advert.AD_MOB;
        GiftActivity gift = playGiftScreen();

        AdView banner = find(content(gift), AdView.class);
        assertEquals("Ad", banner.getText().toString());
        assertEquals(List.of(3), rewards);
        assertTrue(gift.isFinishing());
        assertNotEquals(0, prefs(gift).getLong("ad_showed_time", 0));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void outsideRussiaAndBelarusConsentComesBeforeAdmob() {
        Advert.adNetwork = Advert.ADFOX_ADMOB;
        AppCompatActivity early = screen();
        ConsentInformation consent = UserMessagingPlatform.getConsentInformation(early);
        // Resetting consent through the early screen means the first showBanner and
        // showInterstitial both run before any consent exists.
        consent.reset();
        AppCompatActivity activity = screen();
        Advert advert = new Advert(activity);
        advert.showBanner();
        assertNull(find(content(activity), AdView.class)); // no AdMob before consent
        new Advert(early).showInterstitial(true);
        assertTrue(early.isFinishing()); // the screen closes all the same

        // Idle lets the consent flow finish; after it, the same Advert shows an AdMob banner, and
        // its interstitial closes the screen.
        idle();
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, consent.getConsentStatus());
        advert.showBanner();
        idle();
        assertEquals("Ad", find(content(activity), AdView.class).getText().toString());
        advert.showInterstitial(true);
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "be-rBY")
    public void inBelarusAdfoxServes() {
        // With a Belarusian region the same ADFOX_ADMOB setting serves an Adfox banner and no
        // AdView, unlike the US case above.
        Advert.adNetwork = Advert.ADFOX_ADMOB;
        AppCompatActivity activity = screen();
        new Advert(activity).showBanner();
        idle();
        assertEquals("Ad", find(content(activity), BannerAdView.class).getText().toString());
        assertNull(find(content(activity), AdView.class));
    }

    private static boolean casReady() {
        // The manager is null until the mediation SDK has initialized; both fullscreen formats
        // must be ready so that neither gift-screen step meets a missing ad.
        MediationManager manager = com.cleversolutions.ads.android.CAS.getManager();
        return manager != null && manager.isRewardedAdReady() && manager.isInterstitialReady();
    }

    @Test
    public void casNetworksShowBannerRewardAndFinishTheScreen() throws Exception {
        // Started once for both rounds and stopped by restoreNetwork after the test.
        TestContent.start(); // the ad service's bidder
        for (int network : new int[]{Advert.CAS, Advert.CAS_ADFOX}) {
            Advert.adNetwork = network;
            // Cleared each round so that the assertion sees only this round's reward.
            rewards.clear();
            GiftActivity gift = playGiftScreen(AdvertTest::casReady);
            await(() -> { // the banner loads on its own
                // The banner counts as loaded only once a TextView exists inside it.
                CASBannerView shown = find(content(gift), CASBannerView.class);
                return shown != null && find(shown, TextView.class) != null;
            });

            CASBannerView banner = find(content(gift), CASBannerView.class);
            assertEquals(View.VISIBLE, banner.getVisibility());
            assertEquals("Ad", find(banner, TextView.class).getText().toString());
            assertEquals(List.of(3), rewards);
            assertTrue(gift.isFinishing());
        }
    }

    @Test
    public void noAdsShowsNothingButStillFinishes() throws Exception {
        Advert.adNetwork = Advert.NO_ADS;
        GiftActivity gift = playGiftScreen();

        // Neither network's banner view is added, yet the gift screen still reaches its end and
        // finishes.
        assertNull(find(content(gift), BannerAdView.class));
        assertNull(find(content(gift), AdView.class));
        assertEquals(List.of(0), rewards);
        assertTrue(gift.isFinishing());
    }
}
