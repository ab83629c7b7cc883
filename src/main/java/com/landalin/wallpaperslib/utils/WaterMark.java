/*
 * Pairs two views that a Flip3d animation swaps between, with the second view hidden until the
 * flip shows it. The same click listener is applied to both, the animation is started and stopped
 * on demand, and the first view's drawing cache can be read as a bitmap. Only the two-view
 * constructor creates the Flip3d, so startFlip3d and stopFlip3d need that constructor.
 * prepearToSave must run before getBitmap for the cache to be built.
 */
package com.landalin.wallpaperslib.utils;

import android.graphics.Bitmap;
import android.view.View;

import com.landalin.wallpaperslib.animation.Flip3d;

public class WaterMark {

    View firstView, secondView;
    Flip3d flip3d;

    public WaterMark() {

    }
    public WaterMark(View first, View second) {
        setViews(first, second);
        firstView.setClickable(true);
        secondView.setClickable(true);
        secondView.setVisibility(View.GONE);
        flip3d = new Flip3d(firstView, secondView, 5);
    }

    public void setViews(View first, View second) {
        this.firstView = first;
        this.secondView = second;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        firstView.setOnClickListener(listener);
        secondView.setOnClickListener(listener);
    }

    public void startFlip3d()
    {
        flip3d.run();
    }

    public void stopFlip3d()
    {
        flip3d.stop();
    }

    public void prepearToSave() {
        firstView.setDrawingCacheEnabled(true);
    }

    public Bitmap getBitmap() {
        // getDrawingCache returns null while the drawing cache is disabled, so prepearToSave has
        // to be called first.
        Bitmap bmp = firstView.getDrawingCache();
        return bmp;
    }

    public void remove() {
        firstView.clearAnimation();
        firstView.setVisibility(View.GONE);
        secondView.clearAnimation();
        secondView.setVisibility(View.GONE);
    }

}
