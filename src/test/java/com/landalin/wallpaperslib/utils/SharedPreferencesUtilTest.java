/*
 * A Robolectric test of SharedPreferencesUtil, a static wrapper that init binds to one preferences
 * file. A read that finds no value stores its default in the file, and each typed setter
 * round-trips through its matching getter.
 */
package com.landalin.wallpaperslib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesUtilTest {

    @Test
    public void storesValuesAndPersistsTheDefaultsOfFirstReadsInTheWidgetSettings() {
        Context context = RuntimeEnvironment.getApplication();
        // Opens the file under the wrapper's own NAME, so the test can inspect what the wrapper
        // writes.
        SharedPreferences file = context.getSharedPreferences(SharedPreferencesUtil.NAME, 0);
        SharedPreferencesUtil.init(file);

        // A first read of Cmd.INIT gives the string null and leaves an INIT key in the file.
        assertEquals("null", SharedPreferencesUtil.get(SharedPreferencesUtil.Cmd.INIT));
        // getInt returns the default 5 and also saves it; the next check reads 5 back even though
        // its own default is 0.
        assertEquals(5, SharedPreferencesUtil.getInt("columns", 5));
        assertTrue(file.contains("INIT"));
        assertEquals(5, file.getInt("columns", 0));

        SharedPreferencesUtil.set(SharedPreferencesUtil.Cmd.INIT, "done");
        SharedPreferencesUtil.setBoolean("sound", false);
        SharedPreferencesUtil.setString("theme", "dark");
        assertEquals("done", SharedPreferencesUtil.get(SharedPreferencesUtil.Cmd.INIT));
        assertEquals(false, SharedPreferencesUtil.getBoolean("sound", true));
        assertEquals("dark", SharedPreferencesUtil.getString("theme", "light"));
    }
}
