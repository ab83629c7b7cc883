/*
 * Draws a progress ring: a grey full circle, a green arc starting at the top whose sweep is the
 * share of progress over max, and a centred title. animateProgressTo moves the progress over 1.5
 * seconds and reports each step, the start and the end to its listener. Sizes scale with screen
 * density.
 */
package com.landalin.wallpaperslib.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A ring that fills clockwise with the progress, with a title written in its middle.
 */
public class CircularProgressBar extends ProgressBar {

    public interface ProgressAnimationListener {
        void onAnimationStart();
        void onAnimationProgress(int progress);
        void onAnimationFinish();
    }

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw so onDraw allocates nothing.
     */
    private final RectF ring = new RectF();
    private String title = "";

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(8 * density);
        ringPaint.setColor(Color.LTGRAY);
        // Copies the ring's stroke style and width; only the colour differs.
        progressPaint.set(ringPaint);
        progressPaint.setColor(0xFF4CAF50);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTextSize(24 * density);
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    public String getTitle() {
        return title;
    }

    /**
     * The listener is called without a null check, so it must not be null. The animator is not
     * kept, so a second call runs alongside the first.
     */
    public void animateProgressTo(int from, int to, ProgressAnimationListener listener) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(1500);
        animator.addUpdateListener(a -> {
            int progress = (int) a.getAnimatedValue();
            setProgress(progress);
            listener.onAnimationProgress(progress);
        });
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(android.animation.Animator animation) {
                listener.onAnimationStart();
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                listener.onAnimationFinish();
            }
        });
        animator.start();
    }

    /**
     * Skips super.onDraw, so the ProgressBar's own drawable is not drawn.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float inset = ringPaint.getStrokeWidth();
        // Insets the ring by the stroke width so the stroke stays inside the view's bounds.
        ring.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(ring, 0, 360, false, ringPaint);
        // With max 100 and progress 25 the sweep is 90 degrees. A max of 0 gives an empty arc
        // instead of a division by zero.
        float sweep = getMax() > 0 ? 360f * getProgress() / getMax() : 0;
        canvas.drawArc(ring, -90, sweep, false, progressPaint);
        // Ascent is negative, so this baseline puts the text's vertical middle at the view's
        // centre.
        canvas.drawText(title, getWidth() / 2f, (getHeight() - titlePaint.ascent() - titlePaint.descent()) / 2f, titlePaint);
    }
}
