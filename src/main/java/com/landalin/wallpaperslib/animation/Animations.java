/*
 * Both slides move the view by its own height, so a view not yet laid out (height 0) appears or
 * vanishes without moving.
 */
package com.landalin.wallpaperslib.animation;

import android.view.View;
import android.view.animation.TranslateAnimation;

/**
 * Slides the editor toolbars in from the bottom edge and back out of sight.
 */
public class Animations {

    private static final int DURATION = 300;

    public static void slideFromBottom(View view) {
        TranslateAnimation animation = new TranslateAnimation(0, 0, view.getHeight(), 0);
        animation.setDuration(DURATION);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    public static void slideToBottom(View view) {
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, view.getHeight());
        animation.setDuration(DURATION);
        view.startAnimation(animation);
        // Visibility is set right after the start; the view is still drawn while its animation
        // runs, then stays invisible and keeps its layout space.
        view.setVisibility(View.INVISIBLE);
    }
}
