/*
 * A Robolectric test of NewYearTimer using four plain TextViews. start fills them with the
 * two-digit countdown to a given moment. The test advances the paused main looper by hand to let
 * later ticks run, and after stop no more writes happen.
 */
package com.landalin.wallpaperslib.utils;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NewYearTimerTest {

    @Test
    public void fillsItsFourFieldsEverySecondUntilStopped() {
        TextView days = view(), hours = view(), mins = view(), secs = view();
        // The same split as in DateHelperTest: 1 day, 2 h, 3 min and 4.5 s, which gives 01 02 03
        // 04.
        long moment = System.currentTimeMillis() + 93_784_500L; // 1 d 2 h 3 min 4.5 s ahead
        NewYearTimer timer = new NewYearTimer(days, hours, mins, secs, moment);

        timer.start();
        // Runs the tasks that are due now, which include the first tick.
        ShadowLooper.idleMainLooper();
        assertEquals("01 02 03 04", days.getText() + " " + hours.getText() + " " + mins.getText() + " " + secs.getText());

        // Clearing the field lets the next check tell whether a tick wrote it again.
        secs.setText("");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, secs.getText().length());

        timer.stop();
        secs.setText("");
        // Three seconds after stop, the cleared field stays empty.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("", secs.getText().toString());
    }

    private static TextView view() {
        return new TextView(RuntimeEnvironment.getApplication());
    }
}
