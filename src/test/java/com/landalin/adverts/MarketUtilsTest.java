/*
 * Checks how MarketUtilsKt picks a store link. openRuStore sends the RuStore web page while only a
 * browser handles https, and sends the rustore deep link, addressed to the store's package, once
 * an activity handles that scheme. getInstallMarket and getMarketIntent follow the installer
 * recorded in the package manager, with a market link when none is set. Activities become
 * resolvable by registering components with VIEW filters in the shadow package manager.
 */
package com.landalin.adverts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MarketUtilsTest {

    private static final String PKG = "com.landalin.animewallpapers";

    @Test
    public void ruStoreLinkOpensTheStoreAppOrFallsBackToItsSite() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With checkActivities on, starting an intent that no registered activity resolves throws,
        // so each link must match a viewer added here.
        shadowOf(app).checkActivities(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        addViewer(pm, new ComponentName("com.android.browser", "com.android.browser.Browser"), "https");

        MarketUtilsKt.openRuStore(activity, PKG);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals("https://www.rustore.ru/catalog/app/" + PKG, web.getDataString());

        // with the store app installed, the deep link goes to it
        addViewer(pm, new ComponentName("ru.vk.store", "ru.vk.store.MainActivity"), "rustore");
        // The same call, now with an activity for rustore:, must give the deep link and name the
        // store package.
        MarketUtilsKt.openRuStore(activity, PKG);
        Intent deepLink = shadowOf(app).getNextStartedActivity();
        assertEquals("rustore://catalog/app/" + PKG, deepLink.getDataString());
        assertEquals("ru.vk.store", deepLink.getPackage());
    }

    /**
     * Registers the component and a VIEW, DEFAULT filter for one scheme, which is what an implicit
     * view intent needs to resolve to it.
     */
    private static void addViewer(ShadowPackageManager pm, ComponentName component, String scheme) throws Exception {
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void installerNamesTheStoreOfTheMarketIntent() {
        Application app = RuntimeEnvironment.getApplication();
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "ru.vk.store");
        assertEquals("ru_store", MarketUtilsKt.getInstallMarket(app));
        assertEquals("rustore://details?id=" + PKG, MarketUtilsKt.getMarketIntent(PKG, app).getDataString());

        // With the installer cleared, getMarketIntent falls back to the market: scheme.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), null);
        assertEquals("market://details?id=" + PKG, MarketUtilsKt.getMarketIntent(PKG, app).getDataString());
    }
}
