package com.landalin.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;


import com.cleversolutions.ads.android.CAS;
import com.landalin.wallpaperslib.mynotifications.WorkTesting;
import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Shared test helper: the content server stand-in (stubs/content-server) and the device network.
 * <pre>
 *   ContentServer server = TestContent.start();  // fresh copy of stubs/content-server/data on a free
 *                                                // port; http.proxyHost/Port point the app's hosts at it;
 *                                                // the device is online (Wi-Fi)
 *   TestContent.file("cats/utils/likes.json");   // a file as the server holds it now
 *   TestContent.text("cats/utils/likes.json");   // ... and its text
 *   TestContent.setOnline(false);                // no active network
 *   TestContent.waitFor(() -> ..., 20000);       // runs the main looper until the app's background
 *                                                // loads have come back and the condition holds
 *   TestContent.await(() -> ...);                // moves the main looper's clock on in 20 ms steps until
 *                                                // the condition holds or 20 s pass (the ads' timers)
 *   TestContent.buildManager(CAS.buildManager().withCasId(id), activity);
 *                                                // builds a mediation manager, waits for its completion
 *                                                // listener and returns its error (null: initialized)
 *   TestContent.stop();                          // in @After
 *   @Rule public final ExternalResource content = TestContent.server();  // start() and stop() around each test
 * </pre>
 * Call start() inside a Robolectric test (it sets the network through Robolectric's shadows).
 * It also starts WorkManager (through WorkTesting, on background executors), as the manifest's WorkManagerInitializer
 * does on a device (Robolectric creates no providers by itself), fresh for each test.
 */
public class TestContent {
    /**
     * The one server of the test JVM. start() replaces it and stop() clears it, so tests sharing
     * this class cannot each run their own server at once.
     */
    private static ContentServer server;

    public static ContentServer start() throws IOException {
        // A server left over from a test that skipped stop() is shut down first, so only one runs
        // at a time.
        stop();
        // Each start copies the data into a new temp directory. Files the app changes during a
        // test then never alter the source tree or the next test's data.
        Path data = Files.createTempDirectory("content-server");
        Path source = new File(ContentServer.DEFAULT_DATA).toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = data.resolve(source.relativize(p).toString());
                // Files.walk yields a directory before its contents, so each target directory
                // exists before its files are copied into it.
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Port 0 lets the server take any free port; getPort() gives the one it got.
        server = new ContentServer(0, data.toFile());
        // These proxy settings send the app's plain HTTP requests to the local server, whatever
        // host they name. They stay set after stop().
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
        // The device goes online before WorkManager starts, so work it runs at once already sees a
        // network.
        setOnline(true);
        WorkTesting.start(RuntimeEnvironment.getApplication());
        return server;
    }

    public static ExternalResource server() {
        return new ExternalResource() {
            @Override
            protected void before() throws IOException {
                start();
            }

            @Override
            protected void after() {
                stop();
            }
        };
    }

    /**
     * The timeout is wall-clock time because the loads run on background threads. Each round idles
     * the main looper first, so results they posted are delivered before the check. A timeout of
     * zero or less throws without checking once.
     */
    public static void waitFor(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("not done in " + timeoutMs + " ms");
    }

    /**
     * Unlike waitFor, this moves the looper's clock on, so delayed posts such as timers fire. It
     * never throws on timeout, so callers must check the condition themselves.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // A last idle runs whatever the final step posted, also when the condition held at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The mediation manager's remote configuration comes from the ad service's bidder: start() first. */
    public static String buildManager(CAS.ManagerBuilder builder, Activity activity) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        // An empty string marks success, so null can still mean the listener has not been called
        // yet.
        builder.withCompletionListener(config -> result.set(config.getError() == null ? "" : config.getError()))
                .build(activity);
        await(() -> result.get() != null);
        // await returns silently at its 20 s limit, so the timeout is detected here.
        if (result.get() == null) throw new AssertionError("manager not initialized in 20 s");
        return result.get().isEmpty() ? null : result.get();
    }

    public static void stop() {
        // This does nothing when no server runs, so it may be called before start() or twice.
        if (server != null) server.stop();
        server = null;
    }

    public static File file(String path) {
        // Needs a running server; after stop() the field is null.
        return new File(server.getDataDir(), path);
    }

    /** A text file as the server holds it now. */
    public static String text(String path) {
        try {
            return Files.readString(file(path).toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Online is a connected Wi-Fi network with internet, as a phone on Wi-Fi has; offline is none. */
    public static void setOnline(boolean online) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            // Without active network info the device reports no connection.
            shadowOf(cm).setActiveNetworkInfo(null);
            return;
        }
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capabilities are attached to the network made active just above. Both the
        // network-info checks and the capability checks then report Wi-Fi with internet.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }
}
