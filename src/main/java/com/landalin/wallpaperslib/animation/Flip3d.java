/*
 * A main-thread Handler reposts the flip Runnable every delay milliseconds while isRunning is
 * true. Each flip turns the shown view edge-on in 300 ms, swaps visibility, and turns the other
 * view in from -90 degrees in another 300 ms.
 */
package com.landalin.wallpaperslib.animation;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Turns two views about their vertical axis in turn: the shown one turns away, the other turns in,
 * and after the given number of seconds they swap back, until stopped.
 */
public class Flip3d {

    private static final long HALF_TURN = 300;

    private final View firstView;
    private final View secondView;
    private final long delay;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean isRunning = false;

    private final Runnable flip = new Runnable() {
        @Override
        public void run() {
            // If neither view is visible, the second one counts as the shown view.
            View shown = firstView.getVisibility() == View.VISIBLE ? firstView : secondView;
            View hidden = shown == firstView ? secondView : firstView;
            shown.animate().rotationY(90).setDuration(HALF_TURN).withEndAction(() -> {
                shown.setVisibility(View.GONE);
                shown.setRotationY(0);
                hidden.setRotationY(-90);
                hidden.setVisibility(View.VISIBLE);
                hidden.animate().rotationY(0).setDuration(HALF_TURN).start();
            }).start();
            if (isRunning) handler.postDelayed(this, delay);
        }
    };

    public Flip3d(View first, View second, int seconds) {
        this.firstView = first;
        this.secondView = second;
        // Multiplying by 1000L keeps the product a long; for example, 5 seconds gives 5000 ms
        // between flip starts.
        this.delay = seconds * 1000L;
    }

    public void run() {
        // The guard stops a second call from starting another chain of flips.
        if (!isRunning) {
            isRunning = true;
            handler.postDelayed(flip, delay);
        }
    }

    public void stop() {
        isRunning = false;
        handler.removeCallbacks(flip);
        // Cancelled animations skip withEndAction, so a view stopped mid-turn keeps its partial
        // rotation and visibility.
        firstView.animate().cancel();
        secondView.animate().cancel();
    }
}
