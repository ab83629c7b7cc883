/*
 * Exercises consent flows, the IAB preference mirror, the public rewarded object, the job handler
 * and unit info under Robolectric on the main looper. The consent tests share one process-wide
 * ConsentFlowManager. setUp resets it before each test: it finishes any waiting flow, clears the
 * active flow, sets platform 2 and resets UMP's stored consent info. Tests that depend on posted
 * or delayed work move the main looper by hand with idle or idleFor, so that work runs only when
 * the test lets it.
 */
package com.velvovik;

import static com.landalin.testing.TestContent.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cleversolutions.ads.AdSize;
import com.cleversolutions.ads.ConsentFlow;
import com.cleversolutions.ads.android.CAS;
import com.google.android.ump.FormError;
import com.landalin.testing.TestContent;
import com.google.android.ump.UserMessagingPlatform;
import com.velvovik.internal.consent.ConsentFlowManager;
import com.velvovik.internal.consent.ConsentPrefsObserver;
import com.velvovik.internal.consent.SimpleGdprFlow;
import com.velvovik.internal.consent.UmpConsentPlatform;
import com.velvovik.internal.mediation.MediationAdapterSource;
import com.velvovik.internal.mediation.MediationUnitInfo;
import com.velvovik.internal.services.Services;
import com.velvovik.internal.threads.JobHandler;
import com.velvovik.sdk.AdContentInfo;
import com.velvovik.sdk.base.CASJob;
import com.velvovik.sdk.screen.CASRewarded;
import com.velvovik.sdk.screen.ScreenAdContentCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Jobs of the mediation code (com.velvovik) besides the screen ads: the consent flow (automatic once,
 * on request, the UMP platform's errors, the own accept/decline dialog), the IAB keys' mirror, the
 * public rewarded object, the job handler's repeating and cancelled jobs, and a mediation unit's keys and settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationJobsTest {
    /** A mediation ID of its own: the mediation keeps one manager per ID for the whole process. */
    private static final String ID = "com.velvovik.jobs";

    private ActivityController<Activity> controller;
    private Activity activity;
    private ConsentFlowManager consent;

    @Before
    public void setUp() throws Exception {
        // The controller is kept so that the consent test can later pause, stop and destroy this
        // activity.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        Services.INSTANCE.initialize(activity);
        consent = Services.INSTANCE.getConsentManager();
        // The process's consent state is shared: a flow an earlier test left waiting for an
        // activity ends on this one; UMP first, the user not asked yet.
        if (consent.getActiveFlow() != null) consent.getActiveFlow().invoke(activity);
        await(() -> consent.getActiveFlow() == null);
        // Clearing the active flow after the wait and resetting UMP's consent info means each test
        // starts with no flow and no stored answer.
        consent.setActiveFlow(null);
        consent.setConsentPlatform(2);
        UserMessagingPlatform.getConsentInformation(activity).reset();
    }

    @After
    public void tearDown() {
        TestContent.stop();
    }

    @Test
    public void consentFlowPresentedOnceAutomaticallyAndAgainOnRequest() throws Exception {
        AtomicInteger status = new AtomicInteger(-1);
        consent.setPendingFlow(new ConsentFlow(true).withDismissListener(status::set));
        // Only the first tryPresentAutomatically presents the pending flow. Both the listener and
        // getDismissStatus then give 3, while showFlow still presents on request and leaves no
        // active flow behind.
        assertTrue(consent.tryPresentAutomatically());
        await(() -> status.get() != -1);
        assertEquals("UMP form shown and consent obtained", 3, status.get());
        assertEquals(3, consent.getDismissStatus());
        assertFalse("presented automatically once", consent.tryPresentAutomatically());

        status.set(-1);
        consent.showFlow(new ConsentFlow(true).withDismissListener(status::set), true, false);
        await(() -> status.get() != -1);
        assertEquals("shown again on request", 3, status.get());
        assertNull(consent.getActiveFlow());
    }

    @Test
    public void umpErrorsEndWaitOrFallBackToTheOwnDialog() throws Exception {
        AtomicInteger status = new AtomicInteger(-1);
        ConsentFlow flow = new ConsentFlow(true).withDismissListener(status::set);

        // No internet: a flow shown on request is not retried, the listener hears 11.
        consent.showFlow(flow, true, false);
        ((UmpConsentPlatform) consent.getActiveFlow())
                .onConsentInfoUpdateFailure(new FormError(FormError.ErrorCode.INTERNET_ERROR, "offline"));
        // The no-internet failure is injected by calling the active UMP platform's callback
        // directly. Its status 11 arrives later, hence the wait.
        await(() -> status.get() != -1);
        assertEquals(11, status.get());

        // Another flow meanwhile is refused with 13.
        status.set(-1);
        // The same flow object is shown again and stays active as ump. The second showFlow reports
        // 13 to its own listener synchronously, with no wait.
        consent.showFlow(flow, true, false);
        UmpConsentPlatform ump = (UmpConsentPlatform) consent.getActiveFlow();
        AtomicInteger second = new AtomicInteger(-1);
        consent.showFlow(new ConsentFlow(true).withDismissListener(second::set), true, false);
        assertEquals("told at once", 13, second.get());

        // A publisher misconfiguration falls back to the own dialog; accept closes it with consent obtained.
        ump.onConsentInfoUpdateFailure(
                new FormError(FormError.ErrorCode.INVALID_OPERATION, "Publisher misconfiguration: no app ID"));
        // The misconfiguration error at once replaces the active UMP flow with SimpleGdprFlow,
        // whose dialog is the latest one Robolectric recorded.
        assertTrue(consent.getActiveFlow() instanceof SimpleGdprFlow);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(com.velvovik.sdk.android.R.id.cas_consent_body));
        assertNotNull(dialog.findViewById(com.velvovik.sdk.android.R.id.cas_consent_decline));
        // Clicking accept closes the dialog and reports 3, the same status the UMP form gave.
        dialog.findViewById(com.velvovik.sdk.android.R.id.cas_consent_accept).performClick();
        await(() -> status.get() != -1);
        assertFalse(dialog.isShowing());
        assertEquals(3, status.get());

        // With no activity on screen the flow waits, and opens on the next activity that resumes.
        consent.setConsentPlatform(2);
        status.set(-1);
        // Destroying the only activity leaves none on screen. The flow then stays active and
        // unresolved after the looper idles, until a new activity is built and it finishes with 3.
        controller.pause().stop().destroy();
        consent.showFlow(flow, true, false);
        // Idling first ensures that "still waiting" is not just a posted step that has not run
        // yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("waiting for an activity", consent.getActiveFlow() instanceof UmpConsentPlatform);
        assertEquals(-1, status.get());
        Robolectric.buildActivity(Activity.class).setup();
        await(() -> status.get() != -1);
        assertEquals("obtained on the new activity", 3, status.get());
    }

    @Test
    public void iabPreferenceKeysAreMirrored() {
        ConsentPrefsObserver prefs = Services.INSTANCE.getConsentPrefs();
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(activity);
        // The string values are asserted verbatim and never parsed here. GppSID "2_x_7" comes back
        // as two IDs with 7 second, so the non-numeric x is dropped, leaving 2 and 7.
        shared.edit().putString("IABTCF_TCString", "CPXxRfAPXxRfAAfKABENB-CgAAAAAAAAAAYgAAAAAAAA")
                .putInt("IABTCF_gdprApplies", 1).putInt("IABTCF_CmpSdkID", 300)
                .putString("IABGPP_GppSID", "2_x_7").putString("IABTCF_PurposeConsents", "1111").commit();
        // The looper is idled before reading, so any update posted there has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CPXxRfAPXxRfAAfKABENB-CgAAAAAAAAAAYgAAAAAAAA", prefs.getTcString());
        assertEquals(Boolean.TRUE, prefs.getGdprApplies());
        assertEquals(300, prefs.getCmpSdkId());
        assertEquals("Google UMP", ConsentPrefsObserver.Companion.getCmpName(prefs.getCmpSdkId()));
        assertEquals(2, prefs.getGppSectionIds().length);
        assertEquals(7, prefs.getGppSectionIds()[1]);

        // Removing keys sends the getters back to null instead of keeping the last value.
        shared.edit().remove("IABTCF_gdprApplies").remove("IABTCF_PurposeConsents").commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("a removed key reads as unknown", prefs.getGdprApplies());
        assertNull(prefs.getPurposeConsents());
    }

    @Test
    public void rewardedObjectLoadsShowsRewardsAndAutoloads() throws Exception {
        // The rewarded loads come from the content server, which tearDown stops after every test.
        TestContent.start(); // the ad service's bidder
        // A manager for ID is built before the CASRewarded objects, which use the same ID.
        CAS.buildManager().withCasId(ID).build(activity);
        CASRewarded rewarded = new CASRewarded(activity, ID);
        AtomicInteger loaded = new AtomicInteger();
        AtomicInteger dismissed = new AtomicInteger();
        rewarded.setContentCallback(new ScreenAdContentCallback() {
            @Override
            public void onAdLoaded(AdContentInfo info) {
                loaded.incrementAndGet();
            }

            @Override
            public void onAdDismissed(AdContentInfo info) {
                dismissed.incrementAndGet();
            }
        });
        assertFalse(rewarded.isLoaded());
        rewarded.load(activity);
        // The wait requires exactly one onAdLoaded along with isLoaded, so a second load callback
        // keeps the condition false.
        await(() -> rewarded.isLoaded() && loaded.get() == 1);
        assertTrue(rewarded.isLoaded());
        assertEquals(1, loaded.get());

        AtomicReference<AdContentInfo> reward = new AtomicReference<>();
        // Showing passes the reward listener. After dismissal the reward's info is the same object
        // getContentInfo returns, and the ad no longer counts as loaded.
        rewarded.show(activity, reward::set);
        await(() -> dismissed.get() == 1);
        assertNotNull("reward earned", reward.get());
        assertSame(reward.get(), rewarded.getContentInfo());
        assertFalse("shown ad is gone", rewarded.isLoaded());
        rewarded.destroy();

        // A second object with autoload on loads with no load() call, and destroy leaves it not
        // loaded.
        CASRewarded auto = new CASRewarded(activity, ID);
        auto.setAutoloadEnabled(true);
        assertTrue(auto.isAutoloadEnabled());
        await(auto::isLoaded);
        assertTrue("loads without a load() call", auto.isLoaded());
        auto.destroy();
        assertFalse(auto.isLoaded());
    }

    /** A job that stays active until it is cancelled through the handler it was bound to. */
    private static class RepeatingJob implements CASJob {
        int runs;
        boolean active = true;
        Handler handler;

        @Override
        public boolean isJobActive() {
            return active;
        }

        @Override
        public Handler getJobHandler() {
            return handler;
        }

        @Override
        public void setJobHandler(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void cancelJob() {
            active = false;
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            runs++;
        }
    }

    @Test
    public void jobHandlerRepeatsActiveJobsAndDropsCancelledOnes() {
        // An active CASJob scheduled at 100 ms reruns every 100 ms. In 350 ms of looper time it
        // runs at 100, 200 and 300 ms, three times.
        JobHandler handler = new JobHandler(Looper.getMainLooper());
        RepeatingJob repeating = new RepeatingJob();
        assertSame(repeating, handler.schedule(100, repeating));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertEquals("runs every 100 ms while active", 3, repeating.runs);
        assertSame("bound to its handler", handler, repeating.getJobHandler());
        // After cancelJob, 500 more milliseconds bring no further run.
        repeating.cancelJob();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(3, repeating.runs);

        AtomicInteger once = new AtomicInteger();
        // A plain Runnable is returned wrapped as a CASJob and runs once in 350 ms. A job
        // cancelled before the looper moves never runs at all.
        CASJob plain = handler.schedule(100, once::incrementAndGet);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertEquals("a plain job runs once", 1, once.get());
        CASJob cancelled = handler.schedule(100, once::incrementAndGet);
        cancelled.cancelJob();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertEquals("a cancelled job never runs", 1, once.get());
        assertNotNull(plain);
    }

    @Test
    public void unitInfoKeysByFormatAndSizeAndItsSettings() {
        // The settings hold min_interval 30 and inter_id "abc". key() prefixes by type number: 2
        // inter_, 4 reward_, 8 native_, 9 banner_native_ and 1 banner_. For banners, LEADERBOARD
        // with both flags true adds LEAD, and MEDIUM_RECTANGLE adds MREC only when the first flag
        // is true. A 320x32 size gives null.
        MediationUnitInfo unit = new MediationUnitInfo(MediationAdapterSource.STANDIN_A, "Unit1",
                "{\"min_interval\": 30, \"inter_id\": \"abc\"}", 0);
        assertEquals("StandInNetworkA_Unit1", unit.getIdentifier());
        assertEquals("inter_id", unit.key("id", 2, null, false, false));
        assertEquals("reward_id", unit.key("id", 4, null, false, false));
        assertEquals("native_id", unit.key("id", 8, null, false, false));
        assertEquals("banner_native_id", unit.key("id", 9, null, false, false));
        assertEquals("banner_id", unit.key("id", 1, AdSize.BANNER, true, true));
        assertEquals("banner_idLEAD", unit.key("id", 1, AdSize.LEADERBOARD, true, true));
        assertEquals("banner_idMREC", unit.key("id", 1, AdSize.MEDIUM_RECTANGLE, true, false));
        assertEquals("banner_id", unit.key("id", 1, AdSize.MEDIUM_RECTANGLE, false, false));
        assertNull("too low for a banner", unit.key("id", 1, new AdSize(320, 32, false, false), false, false));

        assertEquals(30, unit.readSettings().getMinInterval());
        assertEquals("abc", unit.getStrParameter("inter_id"));
        // Settings text that parses as a JSON array rather than an object reads as no settings, so
        // getMinInterval gives -1.
        MediationUnitInfo broken = new MediationUnitInfo(MediationAdapterSource.STANDIN_A, "Unit2", "[1]", 0);
        assertEquals("settings that are no JSON object read as none", -1, broken.readSettings().getMinInterval());
    }
}
