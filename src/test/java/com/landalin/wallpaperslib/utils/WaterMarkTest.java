/*
 * A Robolectric test of WaterMark's flip between two views. Construction hides the second view.
 * startFlip3d then swaps which view shows on a timer that the test drives by advancing the paused
 * main looper. stopFlip3d leaves the first view showing and halts the swaps.
 */
package com.landalin.wallpaperslib.utils;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WaterMarkTest {

    @Test
    public void flipTurnsToTheSecondViewAndBackUntilStopped() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TextView first = new TextView(activity), second = new TextView(activity);
        WaterMark waterMark = new WaterMark(first, second);
        assertEquals(View.GONE, second.getVisibility());

        waterMark.startFlip3d();
        // After 6 s the second view shows, and 5 s more brings the first back, so each window
        // contains one swap.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(View.VISIBLE, second.getVisibility());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, first.getVisibility());

        waterMark.stopFlip3d();
        // Ten seconds after stop, the first view still shows and the second stays hidden.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.GONE, second.getVisibility());
    }
}
