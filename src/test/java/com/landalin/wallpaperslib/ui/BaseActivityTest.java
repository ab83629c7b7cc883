/*
 * Verifies the version check on the main screen. When the stored app version differs from the
 * current one, it empties the cached pictures folder and stores the current version. A second
 * call, with the version now current, leaves the cache alone.
 */
package com.landalin.wallpaperslib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.landalin.wallpaperslib.mynotifications.WorkTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void checkUpdateClearsTheCacheOnlyOnceForANewVersion() throws Exception {
        WorkTesting.start(RuntimeEnvironment.getApplication());
        MainActivityNew screen = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        SharedPreferences prefs = screen.getSharedPreferences("com.landalin.christmaswallpapers", Context.MODE_PRIVATE);
        // An older stored version, so the first check sees an update.
        prefs.edit().putString("app_version", "1.0").apply();
        File cached = new File(new File(screen.getCacheDir(), "pictures"), "cat1.png");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());

        screen.checkUpdate();
        assertFalse(cached.exists());
        assertEquals("1.9.2", prefs.getString("app_version", ""));

        // The file is created again because the first check removed it; its surviving the second
        // check is what shows the cleanup runs only once per version.
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        screen.checkUpdate();
        assertTrue(cached.exists());
    }
}
