/*
 * Tests the house ads: MyAds shows a dialog for one app taken from the resource arrays, and its
 * download button starts a store intent, while MyAdsManager hands out the apps in turn with their
 * icons. The position in the rotation is kept in the app's preferences, under ads_index for the
 * manager and my_ads_index for MyAds as these tests write them, so each new MyAds or MyAdsManager
 * continues where the previous one stopped. The tests therefore rely on the order of calls within
 * each test. Stored indexes beyond the list are also fed in to check where the rotation resumes.
 */
package com.landalin.adverts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The house ads: the developer's other apps, each offered in a dialog that opens its store page. */
@RunWith(RobolectricTestRunner.class)
public class MyAdsTest {

    @Test
    public void houseAdOffersTheNextAppAndOpensItInTheStore() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Idling the main looper lets the dialog be shown before getLatestDialog reads it.
        new MyAds(activity).showAd();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Christmas Timer", ((TextView) dialog.findViewById(R.id.dayTitleView)).getText().toString());
        assertNotNull(((android.widget.ImageView) dialog.findViewById(R.id.adsImage)).getDrawable());
        // The click must both start the RuStore deep link for the offered app and dismiss the
        // dialog.
        dialog.findViewById(R.id.downloadButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("rustore://catalog/app/com.landalin.christmasstimer", store.getDataString());
        assertFalse(dialog.isShowing());

        // A second MyAds on the same activity moves on to the next app, so the rotation position
        // survives between instances.
        new MyAds(activity).showAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Anime Wallpapers",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dayTitleView)).getText().toString());
    }

    @Test
    public void christWallAdShowsTheChristmasWallpapersApp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // showChristWallAd returns false here while still showing a dialog.
        assertFalse(new MyAds(activity).showChristWallAd());
        shadowOf(Looper.getMainLooper()).idle();

        // The title is found through CHRIST_WALL's index in the package-name array, which relies
        // on the titles array keeping the same order.
        int index = Arrays.asList(activity.getResources().getStringArray(R.array.my_ads_pack_names)).indexOf(MyAds.CHRIST_WALL);
        assertEquals(activity.getResources().getStringArray(R.array.my_ads_titles_array)[index],
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dayTitleView)).getText().toString());
    }

    @Test
    public void managerRotatesTheAppsWithTheirAssetIcons() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MyAdsManager manager = new MyAdsManager(activity);
        MyAdsData first = manager.GetMyAds();
        assertEquals("com.landalin.christmasstimer", first.packName);
        assertNotNull(first.icon);
        assertEquals(MyAds.ANIME_WALL, manager.GetMyAds().packName);
        // A new manager continues at the third app, so the position is stored rather than held in
        // the instance.
        assertEquals(MyAds.GENSHIN_WALL, new MyAdsManager(activity).GetMyAds().packName);

        // an index stored by a build with more apps
        activity.getSharedPreferences(activity.getString(R.string.prefs_name), 0).edit().putInt("ads_index", 7).commit();
        // Index 7 is past the list; the manager is expected to resume at ANIME_WALL, the second
        // app in the rotation above.
        assertEquals(MyAds.ANIME_WALL, new MyAdsManager(activity).GetMyAds().packName);
    }

    /** The app whose own package is the last of the house ads. */
    public static class PushupsActivity extends AppCompatActivity {
        /**
         * Reports PUSHUPS as its package, so the house ads see that app as the one running.
         */
        @Override
        public String getPackageName() {
            return MyAds.PUSHUPS;
        }
    }

    @Test
    public void houseAdSkipsTheAppItselfWhenItIsLastAndReadsAnIndexFromALongerList() {
        AppCompatActivity activity = Robolectric.buildActivity(PushupsActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.prefs_name), 0);
        // Index 5 and then 9 must both give Christmas Timer: the running app, PUSHUPS, is never
        // offered, and an index stored by a longer list still lands on a valid app.
        prefs.edit().putInt("my_ads_index", 5).commit();
        new MyAds(activity).showAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Christmas Timer",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dayTitleView)).getText().toString());

        prefs.edit().putInt("my_ads_index", 9).commit();
        new MyAds(activity).showAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Christmas Timer",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dayTitleView)).getText().toString());
    }
}
