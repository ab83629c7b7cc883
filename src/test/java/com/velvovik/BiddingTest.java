/*
 * Drives bidding end to end under Robolectric. Each round test writes the bidder's two prices to
 * the content server's bids.json. It then builds an interstitial manager for an ID of its own,
 * shows the ad and checks which network showed it. Finally it polls notices.log, to which the
 * server appends win, bill and loss lines. Other tests build auction units by hand, send a notice
 * while the server is down, and walk one unit's penalty timer through a series of errors. The
 * content server is started in setUp and stopped in tearDown around every test.
 */
package com.velvovik;

import static com.landalin.testing.TestContent.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cleversolutions.ads.AdCallback;
import com.cleversolutions.ads.AdError;
import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.MediationManager;
import com.cleversolutions.ads.android.CAS;
import com.landalin.testing.TestContent;
import com.velvovik.internal.bidding.BidAdBase;
import com.velvovik.internal.bidding.BiddingAuction;
import com.velvovik.internal.bidding.CASBidRequest;
import com.velvovik.internal.bidding.source.SourceBidRequest;
import com.velvovik.internal.content.AdRequest;
import com.velvovik.internal.http.HttpCallback;
import com.velvovik.internal.main.MainAdKeys;
import com.velvovik.internal.mediation.MediationAdUnit;
import com.velvovik.internal.mediation.MediationAdapterSource;
import com.velvovik.internal.mediation.MediationUnitInfo;
import com.velvovik.internal.services.Services;
import com.velvovik.mediation.api.MediationTrackingURLCallback;
import com.velvovik.mediation.bidding.BidResponse;
import com.velvovik.sdk.AdFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Bidding: a mediation round asks the stand-in bidder (the content server's /bidder/bid) and
 * compares its bid with the waterfall; the auction's rules; the notices' HTTP with its retries.
 * Each round test uses a mediation ID of its own (one manager per ID for the whole process).
 */
@RunWith(RobolectricTestRunner.class)
public class BiddingTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestContent.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Services are initialized with each test's new activity, and the managers and units built
        // below use them.
        Services.INSTANCE.initialize(activity);
    }

    @After
    public void tearDown() {
        TestContent.stop();
    }

    /** The bidder's prices for the server-bidding unit and the unit of the network bidding in its SDK. */
    private static void setBids(double price, double sdkPrice) throws Exception {
        // Each call overwrites the whole file, so the last setBids is the one in force. The keys
        // have the same network_label shape that getIdentifier gives in MediationJobsTest, such as
        // StandInNetworkA_Unit1.
        Files.writeString(TestContent.file("bidder/bids.json").toPath(),
                "{\"StandInBidder_Bid\": " + price + ", \"StandInSdkBidder_SdkBid\": " + sdkPrice + "}");
    }

    private static List<String> notices() {
        File log = TestContent.file("bidder/notices.log");
        try {
            // A missing log reads as no notices rather than an error, so a poll before the first
            // notice just returns false. Each call rereads the whole file.
            return log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : List.of();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Each line is the start and end of a notice (the auction ID between them). */
    private static boolean noticed(List<String> lines) {
        // A line holding price= is split at its first space, for example "win " and "price=2.5".
        // It then matches a notice that starts with the first part and ends with the second, so
        // "win auction=xyz&price=2.5" matches and the auction ID in between is skipped. Any other
        // line must equal a notice exactly, and every expected line needs some match.
        return lines.stream().allMatch(line -> notices().stream().anyMatch(n -> line.contains("price=")
                ? n.startsWith(line.substring(0, line.indexOf(' ') + 1)) && n.endsWith(line.substring(line.indexOf(' ') + 1))
                : n.equals(line)));
    }

    /** Loads an interstitial of its own ID and shows it; gives the network that showed it. */
    private String showInterstitial(String id) throws Exception {
        MediationManager manager = CAS.buildManager().withCasId(id).withAdTypes(AdType.Interstitial).build(activity);
        await(manager::isInterstitialReady);
        // The wait alone does not fail the test; this assertion is what fails it when no
        // interstitial became ready.
        assertTrue(manager.isInterstitialReady());
        AtomicReference<String> network = new AtomicReference<>();
        java.util.concurrent.atomic.AtomicBoolean closed = new java.util.concurrent.atomic.AtomicBoolean();
        // onShown and onShowFailed write to the same slot, so a failed show comes back as "failed:
        // ..." and breaks the caller's network assertEquals.
        manager.showInterstitial(activity, new AdCallback() {
            @Override
            public void onShown(AdStatusHandler info) {
                network.set(info.getNetwork());
            }

            @Override
            public void onShowFailed(String message) {
                network.set("failed: " + message);
            }

            @Override
            public void onClicked() {
            }

            @Override
            public void onClosed() {
                closed.set(true);
            }

            @Override
            public void onComplete() {
            }
        });
        // The method returns only after onClosed, so the ad has been shown and closed by the time
        // callers look for the bill notice.
        await(closed::get);
        return network.get();
    }

    @Test
    public void bidAboveTheWaterfallWinsAtTheSecondPrice() throws Exception {
        // With a 2.5 server bid against a best waterfall ad of 1.5, the bid wins and is charged
        // 1.5 rather than its own 2.5.
        setBids(2.5, 1.0);
        assertEquals("StandInBidder", showInterstitial("com.velvovik.bid.win"));
        await(() -> notices().stream().anyMatch(n -> n.startsWith("win")));
        // The clearing price is the best waterfall ad's price; the billing notice follows the impression.
        assertTrue(notices().toString(), notices().stream().anyMatch(n -> n.startsWith("win ") && n.contains("price=1.5")));
        await(() -> notices().stream().anyMatch(n -> n.startsWith("bill ")));
        assertTrue(notices().toString(), notices().stream().anyMatch(n -> n.startsWith("bill ") && n.contains("price=1.5")));
    }

    @Test
    public void highestBidWinsAndItsNetworkSendsTheWinNotice() throws Exception {
        // The SDK bidder's 3.0 beats the server's 2.5 and the waterfall. It wins at 2.5, and the
        // server bid's loss notice carries the winning 3.0.
        setBids(2.5, 3.0);
        assertEquals("StandInSdkBidder", showInterstitial("com.velvovik.bid.sdk"));
        // The network bidding in its SDK won at the server bid's price, which lost to it.
        List<String> expected = List.of("win price=2.5", "loss price=3.0&reason=102");
        await(() -> noticed(expected));
        assertTrue(notices().toString(), noticed(expected));
    }

    @Test
    public void bidUnderTheWaterfallLoses() throws Exception {
        // Both bids at 1.0 sit below the 1.5 waterfall ad, so StandInNetworkA shows it. The server
        // bid's loss notice reports 1.5 as the price that beat it, and no win notice appears.
        setBids(1.0, 1.0);
        assertEquals("StandInNetworkA", showInterstitial("com.velvovik.bid.lose"));
        await(() -> notices().stream().anyMatch(n -> n.startsWith("loss")));
        assertTrue(notices().toString(), notices().stream().anyMatch(n -> n.startsWith("loss ") && n.contains("price=1.5")));
        assertFalse(notices().stream().anyMatch(n -> n.startsWith("win")));
    }

    /** A bid unit of the stand-in bidder holding a received bid at the price. */
    private static SourceBidRequest bid(double price, long expiresAt) {
        MediationUnitInfo info = new MediationUnitInfo(MediationAdapterSource.STANDIN_BIDDER, "Bid", "", 0);
        AdRequest request = MainAdKeys.INSTANCE.createRequest(AdFormat.INTERSTITIAL, "com.velvovik.rules");
        SourceBidRequest unit = new SourceBidRequest(info, request, "http://bidder.example/bidder/bid");
        String notice = "http://bidder.example/bidder/";
        String query = "?auction=${AUCTION_ID}&price=${AUCTION_PRICE}";
        // The notice URLs carry the ${AUCTION_ID}, ${AUCTION_PRICE} and ${AUCTION_LOSS} macros.
        // The auction test expects them filled with the bid ID ("a" plus the price, such as a2.0),
        // a price and a reason.
        unit.currentBid = new BidResponse("a" + price, "c", "<ad/>", price, "USD",
                notice + "win" + query, notice + "bill" + query, notice + "loss" + query + "&reason=${AUCTION_LOSS}");
        // The request holds the markup and a floor equal to the bid. expiresAt decides whether the
        // auction keeps the bid, and a time already past makes it expired.
        request.setBidResponse("<ad/>");
        request.setFloor(price);
        unit.expiresAt = expiresAt;
        return unit;
    }

    @Test
    public void auctionPicksTheHighestBidAtTheNextPriceAndDropsExpiredBids() throws Exception {
        // The live bids 1.2, 3.0 and 2.0 are passed out of price order, next to an expired 9.0
        // that would otherwise be the highest.
        long later = System.currentTimeMillis() + 60000;
        SourceBidRequest low = bid(1.2, later);
        SourceBidRequest high = bid(3.0, later);
        SourceBidRequest middle = bid(2.0, later);
        SourceBidRequest expired = bid(9.0, System.currentTimeMillis() - 1);
        BiddingAuction auction = new BiddingAuction(new BidAdBase[]{low, high, expired, middle}, 0);

        assertSame("the highest live bid", high, auction.getBestCached());
        assertFalse("an expired bid is dropped", expired.isAdCached());
        assertNull(expired.getRequest().getBidResponse());

        // Choosing high clears at the next live price, 2.0, and not at the expired 9.0. The
        // expired bid's loss reports price 0.0 and reason 2, each live loser reports the winning
        // 3.0 and reason 102, and afterwards no loser holds a cached ad.
        auction.selectWinner(high, null);
        assertEquals("clearing price: the next bid", 2.0, high.clearingPrice, 0.0001);
        assertEquals(MediationAdapterSource.STANDIN_BIDDER.getId(), high.lossReason);
        List<String> expected = List.of("loss auction=a9.0&price=0.0&reason=2",
                "loss auction=a2.0&price=3.0&reason=102", "loss auction=a1.2&price=3.0&reason=102");
        await(() -> noticed(expected));
        assertTrue(notices().toString(), noticed(expected));
        assertFalse("the losers' bids are gone", low.isAdCached() || middle.isAdCached());
    }

    @Test
    public void noticeIsSentAgainUntilTheServerAnswers() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        MediationTrackingURLCallback callback = new MediationTrackingURLCallback() {
            @Override
            public void onTrackingURLSuccess(String url) {
                result.set("sent");
            }

            @Override
            public void onTrackingURLFailure(String url) {
                result.set("failed");
            }
        };
        // The server is started only to learn its port and data folder, then stopped, so the
        // notice's first attempts find nothing listening.
        int port = TestContent.start().getPort();
        File data = TestContent.file("bidder").getParentFile();
        TestContent.stop();
        // run() executes on the test thread. Half a second later neither callback has fired, so
        // the failed attempts did not end the callback.
        new HttpCallback("http://bidder.example/bidder/bill?auction=retry", callback).run();
        Thread.sleep(500);
        assertNull("not given up", result.get());
        // A server built directly on the same port and data folder lets a later attempt through.
        // The log then holds the bill line for auction=retry, and the finally block stops this
        // server whether or not the assertions pass.
        contentserver.ContentServer server = new contentserver.ContentServer(port, data);
        try {
            await(() -> result.get() != null);
            assertEquals("sent", result.get());
            assertTrue(Files.readString(new File(data, "bidder/notices.log").toPath()).contains("bill auction=retry"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedUnitsWaitOutTheirPenalties() {
        MediationAdUnit unit = new MediationAdUnit(new MediationUnitInfo(MediationAdapterSource.STANDIN_A, "Unit1", "", 0),
                MainAdKeys.INSTANCE.createRequest(AdFormat.INTERSTITIAL, "com.velvovik.rules"));
        // now is read once before the errors, so every penalty below is measured from the same
        // instant. NO_FILL pauses the unit and a second NO_FILL lengthens the pause, a null error
        // clears it, NO_CONNECTION pauses at least 600000 ms, and NOT_READY leaves the unit
        // unpaused.
        long now = System.currentTimeMillis();
        unit.handleError(AdError.NO_FILL, false);
        assertTrue("no fill: a growing pause", unit.isSkipped());
        long first = unit.getRequest().getPenaltyUntil() - now;
        unit.handleError(AdError.NO_FILL, false);
        assertTrue("it grows", unit.getRequest().getPenaltyUntil() - now > first);
        unit.handleError(null, false);
        assertFalse("a load clears it", unit.isSkipped());
        unit.handleError(AdError.NO_CONNECTION, false);
        assertTrue(unit.getRequest().getPenaltyUntil() - now >= 600000);
        unit.handleError(AdError.NOT_READY, false);
        assertFalse("not ready: no pause", unit.isSkipped());
    }
}
