package com.velvovik.adapters;

import static com.landalin.testing.TestContent.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.CASBridgeMediationAdapter;
import com.cleversolutions.ads.android.CAS;
import com.cleversolutions.standin.StandInAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdCallback;
import com.google.android.gms.ads.mediation.MediationAdConfiguration;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.ironsource.mediationsdk.adunit.adapter.internal.listener.AdapterAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.velvovik.adapters.applovin.core.AdRequestHelper;
import com.velvovik.adapters.google.core.GoogleMediationLoader;
import com.velvovik.adapters.google.wrapper.GoogleAdWrapper;
import com.velvovik.adapters.ironsource.core.AdBridge;
import com.velvovik.adapters.ironsource.core.CoreAdRegistry;
import com.velvovik.internal.content.AdRequest;
import com.velvovik.internal.main.MainAdKeys;
import com.velvovik.internal.mediation.MediationAdapterSource;
import com.velvovik.internal.mediation.MediationUnitInfo;
import com.velvovik.mediation.api.MediationAdFactory;
import com.velvovik.mediation.core.MediationAd;
import com.velvovik.sdk.AdFormat;

import com.landalin.testing.TestContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The three bridges that run the mediation as a network inside another mediation, each driven the
 * way its host drives it: Google mediation (custom event), AppLovin MAX (adapter) and ironSource
 * LevelPlay (custom adapter). Behind them is this test's own manager, whose waterfall (the
 * stand-in service's configuration) fills every format with a $1.50 ad of the first network.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
    private static final String CAS_ID = "bridges.test";
    private Activity activity;
    private String previousCasId;

    @Before
    public void startMediation() throws Exception {
        TestContent.start(); // the ad service's bidder
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The current ID is saved here and restored after the test, so that tests running later
        // see their own ID.
        previousCasId = MainAdKeys.INSTANCE.getCurrentCasId();
        // No ad types: the manager loads nothing by itself, only what the hosts ask the bridges for.
        assertNull("mediation initialized", TestContent.buildManager(CAS.buildManager().withCasId(CAS_ID).withAdTypes(), activity));
        // The bridges serve this ID, as when a Core unit of its own picked it.
        MainAdKeys.INSTANCE.setCurrentCasId(CAS_ID);
    }

    @After
    public void restoreCasId() {
        MainAdKeys.INSTANCE.setCurrentCasId(previousCasId);
        TestContent.stop();
    }

    /** Google mediation's side: the load callback and the events of the ad it got. */
    private static class GoogleHost implements MediationAdLoadCallback<Object, Object>, MediationAdCallback {
        Object ad;
        AdError error;
        final List<String> events = new ArrayList<>();

        /**
         * The "label" server parameter carries the floor as text, such as "1.0", "2,0" or "cheap".
         */
        GoogleMediationLoader load(String label) {
            Bundle serverParameters = new Bundle();
            serverParameters.putString("label", label);
            GoogleMediationLoader loader = new GoogleMediationLoader(1, AdFormat.INTERSTITIAL, null);
            loader.load(new MediationAdConfiguration(serverParameters), this);
            return loader;
        }

        /**
         * Returning this makes the host also the ad's callback, so it records the ad's events.
         */
        @Override public Object onSuccess(Object ad) { this.ad = ad; return this; }
        @Override public void onFailure(AdError error) { this.error = error; }
        @Override public void onAdOpened() { events.add("opened"); }
        @Override public void onAdClosed() { events.add("closed"); }
        @Override public void reportAdImpression() { events.add("impression"); }
        @Override public void reportAdClicked() { events.add("clicked"); }
        @Override public void onAdFailedToShow(AdError error) { events.add("failed " + error.getCode()); }
        @Override public void onUserEarnedReward() { events.add("reward"); }
    }

    /** MAX's side: one load's parameters and the adapter's listener. */
    private static class MaxHost implements MaxAdapterResponseParameters, MaxInterstitialAdapterListener {
        final String unitId;
        final String placementId;
        final CASBridgeMediationAdapter adapter = new CASBridgeMediationAdapter();
        boolean loaded;
        MaxAdapterError error;

        MaxHost(String unitId, String placementId, Activity activity) {
            this.unitId = unitId;
            this.placementId = placementId;
            // The constructor starts the load. The host is both the parameters, whose placement ID
            // carries the floor, and the listener.
            adapter.loadInterstitialAd(this, activity, this);
        }

        @Override public String getAdUnitId() { return unitId; }
        @Override public String getThirdPartyAdPlacementId() { return placementId; }
        @Override public Bundle getServerParameters() {
            Bundle bundle = new Bundle();
            bundle.putString("network_name", "CAS");
            return bundle;
        }
        @Override public Bundle getCustomParameters() { return new Bundle(); }
        @Override public void onInterstitialAdLoaded() { loaded = true; }
        @Override public void onInterstitialAdLoadFailed(MaxAdapterError error) { this.error = error; }
    }

    private static MaxAd maxWinner(String network, double revenue) {
        return new MaxAd() {
            @Override public String getNetworkName() { return network; }
            @Override public double getRevenue() { return revenue; }
        };
    }

    /** LevelPlay's side: the Core unit's request and the listener of its instance load. */
    private static class LevelPlayHost implements AdapterAdListener {
        /**
         * createAdapter registers this request before postLoad, so the load finds it. The
         * "adUnitId" in the ad data ties the load to the request's unit ID.
         */
        final AdRequest request = MediationAdFactory.buildRequest(AdFormat.INTERSTITIAL);
        boolean loaded;
        String error;

        LevelPlayHost(String unitId, String instanceName) {
            request.setUnitInfo(new MediationUnitInfo(MediationAdapterSource.IS, "CoreIS", "", 0));
            request.setUnitId(unitId);
            CoreAdRegistry.INSTANCE.createAdapter(request);
            Map<String, Object> configuration = new HashMap<>();
            // "instanceName" carries the floor, as the placement ID does for MAX.
            configuration.put("instanceName", instanceName);
            Map<String, Object> adUnitData = new HashMap<>();
            adUnitData.put("adUnitId", unitId);
            CoreAdRegistry.INSTANCE.postLoad(new AdData(configuration, adUnitData), new AdBridge() { }, this);
        }

        @Override public void onAdLoadSuccess() { loaded = true; }
        @Override public void onAdLoadFailed(AdapterErrorType type, int code, String message) { error = type + " " + code; }
    }

    @Test
    public void googleBridgeLoadsAnAdOverTheFloorAndShowsItThroughGoogle() throws Exception {
        GoogleHost host = new GoogleHost();
        GoogleMediationLoader loader = host.load("1.0");
        await(() -> host.ad != null || host.error != null);

        assertNull(host.error);
        GoogleAdWrapper wrapper = (GoogleAdWrapper) host.ad;
        // The $1.50 ad passes the floor of 1.0.
        assertEquals(1.5, wrapper.getAd().getCostPerMille(), 0.0);
        assertEquals(MediationAdapterSource.STANDIN_A.getId(), wrapper.getAd().getSourceId());
        // Google's winner is the bridge: the finished ad is its wrapper.
        assertSame(wrapper, loader.consumeAd(0));

        ((MediationInterstitialAd) host.ad).showAd(activity);
        await(() -> host.events.contains("closed"));
        // Events arrive in this order: opened, impression, closed. No click and no reward are
        // recorded.
        assertEquals(List.of("opened", "impression", "closed"), host.events);
    }

    @Test
    public void maxBridgeLoadsAnAdOverTheFloorAndGivesItWhenItWins() throws Exception {
        MaxHost host = new MaxHost("max-win", "1.0", activity);
        await(() -> host.loaded || host.error != null);

        assertNull(host.error);
        assertTrue(host.loaded);
        MediationAd ad = host.adapter.getActiveAd();
        assertEquals(1.5, ad.getCostPerMille(), 0.0);
        // The floor is parsed from the placement ID "1.0".
        assertEquals(1.0, host.adapter.getFloor(), 0.0);
        // MAX names the winner: the bridge's own ad.
        assertSame(ad, AdRequestHelper.getShared().takeWinnerAd("max-win", maxWinner("CAS", 0.0015)));
    }

    @Test
    public void levelPlayBridgeLoadsAnAdOverTheFloorAndAppliesItWhenItWins() throws Exception {
        LevelPlayHost host = new LevelPlayHost("is-win", "1.0");
        await(() -> host.loaded || host.error != null);

        assertNull(host.error);
        assertTrue(host.loaded);
        // LevelPlay names the winner "cas.ai": its ad takes the data of the mediation's ad.
        StandInAdapter.Ad levelPlayAd = new StandInAdapter.Ad(MediationAdapterSource.IS.getId());
        // LevelPlay's ad takes the price and source of the mediation's ad: CPM 1.5 and source
        // STANDIN_A, though it was built with the IS ID.
        MediationAd coreAd = CoreAdRegistry.INSTANCE.applyLoadedAd(levelPlayAd, host.request,
                new LevelPlayAdInfo("cas.ai", "1.0", "7", null, 0.0015, "BID"));
        assertNotNull(coreAd);
        assertEquals(1.5, levelPlayAd.getCostPerMille(), 0.0);
        assertEquals(MediationAdapterSource.STANDIN_A.getId(), levelPlayAd.getSourceId());
    }

    @Test
    public void floorRules() throws Exception {
        // A floor that is no number fails before anything loads.
        GoogleHost badGoogle = new GoogleHost();
        badGoogle.load("cheap");
        // Google and MAX report an unreadable floor before the call returns. LevelPlay reports it
        // later, hence its await.
        assertEquals(10, badGoogle.error.getCode());
        MaxHost badMax = new MaxHost("max-bad", "", activity);
        // An empty placement ID counts as no number too.
        assertSame(MaxAdapterError.INVALID_CONFIGURATION, badMax.error);
        LevelPlayHost badLevelPlay = new LevelPlayHost("is-bad", "none");
        await(() -> badLevelPlay.error != null);
        assertEquals("ADAPTER_ERROR_TYPE_INTERNAL 10", badLevelPlay.error);

        // A comma is a decimal separator too, and the $1.50 ad is refused under a floor of 2
        // (one host at a time: a format's mediation serves one request at once).
        GoogleHost google = new GoogleHost();
        GoogleMediationLoader googleLoader = google.load("2,0");
        // Each host is awaited before the next one starts.
        await(() -> google.error != null);
        assertNull(google.ad);
        MaxHost max = new MaxHost("max-lost", "2,0", activity);
        await(() -> max.error != null);
        // "2,0" reads as 2.0.
        assertEquals(2.0, max.adapter.getFloor(), 0.0);
        assertSame(MaxAdapterError.NO_FILL, max.error);
        LevelPlayHost levelPlay = new LevelPlayHost("is-lost", "2,0");
        await(() -> levelPlay.error != null);
        assertEquals("ADAPTER_ERROR_TYPE_NO_FILL 3", levelPlay.error);

        // Each host's winner was another network: nothing of the bridges' is handed over.
        assertNull(googleLoader.consumeAd(0));
        // The winner is another network, so nothing of the bridge's is taken.
        assertNull(AdRequestHelper.getShared().takeWinnerAd("max-lost", maxWinner("AppLovin", 0.0025)));
        // MAX's lost ad is kept once for the unit's next load, which a lower floor lets through.
        MaxHost again = new MaxHost("max-lost", "1.0", activity);
        // There is no await: the kept ad is given while the load call runs.
        assertTrue(again.loaded);
        assertEquals(1.5, again.adapter.getActiveAd().getCostPerMille(), 0.0);
        StandInAdapter.Ad winner = new StandInAdapter.Ad(MediationAdapterSource.IS.getId());
        // The winner is ironSource, so no ad of the mediation is returned. LevelPlay's ad keeps
        // the IS source and takes the revenue 0.0025 as a CPM of 2.5.
        assertNull(CoreAdRegistry.INSTANCE.applyLoadedAd(winner, levelPlay.request,
                new LevelPlayAdInfo("ironSource", "2,0", "8", null, 0.0025, "BID")));
        assertEquals(2.5, winner.getCostPerMille(), 1e-9);
        assertEquals(MediationAdapterSource.IS.getId(), winner.getSourceId());
    }
}
