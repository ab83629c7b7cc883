package com.landalin.adverts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.ConsentFlow;
import com.cleversolutions.ads.InitialConfiguration;
import com.cleversolutions.ads.MediationManager;
import com.cleversolutions.ads.android.CAS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The CAS branch of the ads: the mediation manager built through CAS.kt's chain, down to the stand-in networks. */
@RunWith(RobolectricTestRunner.class)
public class CasMediationTest {

    private static void await(BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void builtManagerCompletesInitializationWithoutError() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<InitialConfiguration> result = new AtomicReference<>();
        MediationManager manager = CAS.buildManager()
                .withManagerId(activity.getPackageName())
                .withTestAdMode(false)
                .withAdTypes(AdType.Banner, AdType.Interstitial, AdType.Rewarded)
                .withConsentFlow(new ConsentFlow(true).withDismissListener(status -> { }))
                .withCompletionListener(result::set)
                .build(activity);

        assertTrue(CAS.getManager() == manager);
        await(() -> result.get() != null);
        assertNotNull("completion listener called", result.get());
        assertNull(result.get().getError());
    }
}
