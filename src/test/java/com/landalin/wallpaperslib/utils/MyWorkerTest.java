/*
 * A Robolectric test that runs MyWorker twice through a test WorkManager, passing a bundled image
 * name and a screen size. It checks the wallpaper set through the shadowed WallpaperManager: the
 * first run sets none, the second sets the system wallpaper at the requested height, and
 * lock_screen set to false keeps the lock-screen wallpaper unset.
 */
package com.landalin.wallpaperslib.utils;

import static com.landalin.wallpaperslib.mynotifications.WorkTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.impl.WorkManagerImpl;

import com.landalin.wallpaperslib.mynotifications.WorkTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWallpaperManager;

@RunWith(RobolectricTestRunner.class)
public class MyWorkerTest {

    /**
     * Builds a one-time request for MyWorker that carries the given input.
     */
    private static OneTimeWorkRequest request(Data input) {
        return new OneTimeWorkRequest.Builder(MyWorker.class).setInputData(input).build();
    }

    @Test
    public void theBundledPictureBecomesTheWallpaperFromTheSecondRunOn() {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerImpl work = WorkTesting.start(app);
        ShadowWallpaperManager wallpapers = shadowOf(WallpaperManager.getInstance(app));
        // commit writes synchronously, so the flag is stored before either run starts.
        app.getSharedPreferences("com.landalin.christmaswallpapers", 0).edit().putBoolean("lock_screen", false).commit();
        Data input = new Data.Builder().putString("img_name", "cat_1.png")
                .putInt("screen_width", 480).putInt("screen_height", 800).build();

        // runOnce returns only after the work has SUCCEEDED, so the null check sees the result of
        // the finished first run.
        NotifyWorkerTest.runOnce(work, request(input));
        assertNull(wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM));

        NotifyWorkerTest.runOnce(work, request(input));
        // Polls for the bitmap instead of asserting at once.
        waitFor(() -> wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        // 800 matches the screen_height input.
        assertEquals(800, wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM).getHeight());
        assertNull(wallpapers.getBitmap(WallpaperManager.FLAG_LOCK));
    }
}
