/*
 * Builds RuStoreSDK on the test application and checks that review info is there at once and that
 * initUpdater, once the main looper has run, shows no toast when the store offers no update.
 */
package com.landalin.adverts;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RuStoreSDKTest {

    @Test
    public void fetchesReviewInfoAndStartsNoUpdateWhenStoreHasNone() {
        Context context = RuntimeEnvironment.getApplication();
        RuStoreSDK sdk = new RuStoreSDK(context);
        assertNotNull(sdk.getReviewInfo());

        sdk.initUpdater(context);
        // Idling runs whatever initUpdater posted before the toast is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // no update flow, so no update toast
        assertNull(ShadowToast.getLatestToast());
    }
}
