/*
 * Shows a countdown to targetDate in four text views, refreshed about once a second. start posts
 * timerRunnable once, and the runnable reposts itself while isRunning holds. stop clears the flag
 * and removes any pending post, so start can resume later. The Handler is bound to the Looper of
 * the thread that builds the object, and all text updates run on that thread.
 */
package com.landalin.wallpaperslib.utils;

import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

public class NewYearTimer {
    private final TextView daysVal;
    private final TextView hoursVal;
    private final TextView minsVal;
    private final TextView secondsVal;
    private final long targetDate;
    private final Handler handler = new Handler();
    private boolean isRunning = false;

    public NewYearTimer(TextView daysVal, TextView hoursVal, TextView minsVal, TextView secondsVal, long targetDate) {
        this.daysVal = daysVal;
        this.hoursVal = hoursVal;
        this.minsVal = minsVal;
        this.secondsVal = secondsVal;
        this.targetDate = targetDate;
    }

    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Recomputed from the target on every tick, so a delayed tick does not let drift build
            // up.
            MyDate d = DateHelper.getDays(targetDate);

            Log.d("d.days= ", d.days);
            daysVal.setText(d.days);
            hoursVal.setText(d.hours);
            minsVal.setText(d.minutes);
            secondsVal.setText(d.seconds);

            if (isRunning) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public void start() {
        // The guard keeps a second start from scheduling a second chain of ticks.
        if (!isRunning) {
            isRunning = true;
            handler.post(timerRunnable);
        }
    }

    public void stop() {
        isRunning = false;
        handler.removeCallbacks(timerRunnable);
    }
}
