/*
 * An image view that the user moves with one finger, scales with a pinch and turns with two
 * fingers. Every touch event goes to the scale and rotation detectors; single-finger moves
 * reposition the view through animate and also add up a drag offset. Pinches multiply totalScale
 * within fixed bounds, and rotation callbacks change the view's own rotation. Besides the normal
 * onDraw, two helpers draw the current drawable onto a caller's canvas. drawWithMatrix uses
 * translateX/Y and totalScale; drawWithShadow uses the drag offset, rotation and currentScale. The
 * stroke and fill paints are used only by these helpers.
 */
package com.landalin.wallpaperslib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.MotionEventCompat;

import com.makeramen.roundedimageview.RoundedDrawable;

/**
 * Image view that can be dragged, pinched and rotated.
 */
public class MyZoomedView extends AppCompatImageView
        implements RotationGestureDetector.OnRotationGestureListener {
    /**
     * Bounds applied to totalScale after each pinch step.
     */
    private final float minScale = 0.4f;
    private final float maxScale = 2.0f;
    /**
     * Reused by drawWithMatrix, which resets it before each use.
     */
    private Matrix drawMatrix = new Matrix();
    /**
     * Offset that onScroll changes and drawWithMatrix applies.
     */
    private float translateX = 0;
    private float translateY = 0;
    /**
     * Product of all pinch factors, clamped to minScale..maxScale; starts at 1.
     */
    private float totalScale = 1;
    private float currentScale = 1;
    Paint strokePaint;
    Paint fillPaint;
    /**
     * Rotation in degrees for drawWithShadow, kept apart from the view's own rotation that
     * OnRotation changes.
     */
    private float rotation = 0.0f;
    /**
     * Both start at 0, so drawWithShadow centres the image in the view until a drag adds to them.
     */
    private float translationX = 0.0f;
    private float translationY = 0.0f;
    private float pivotX = 0.0f;
    private float pivotY = 0.0f;
    private float scaleFactor = 1.0f;
    private float scaleFactorCollector = 1.0f;
    private ScaleGestureDetector scaleGestureDetector;
    GestureDetector gestureDetector;
    float mLastTouchX;
    float mLastTouchY;
    float xCoOrdinate, yCoOrdinate;
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
    private RotationGestureDetector mRotationDetector;
    public int selectedObjectId = -1;

    public MyZoomedView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        mRotationDetector = new RotationGestureDetector(this);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.YELLOW);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setFilterBitmap(true);
        strokePaint.setDither(true);
        // Sets the stroke paint to 50 pixels; the invalidate inside only schedules a redraw.
        setStrokeWidth(50.0f);

        fillPaint = new Paint();
        fillPaint.setColor(Color.GREEN);
        fillPaint.setFilterBitmap(true);
        fillPaint.setDither(true);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

    }

    @Override
    public boolean OnRotation(RotationGestureDetector rotationDetector) {
        float angle;
        angle = rotationDetector.getAbsoluteAngle();
        Log.e("absAngle= ",Float.toString(rotationDetector.getAbsoluteAngle()));
        Log.e("getRotation= ",Float.toString(getRotation()));
        // Turns the view itself by 90% of the detector's angle, subtracted from the current
        // rotation; at 30 degrees with an angle of -10 the view goes to 39.
        setRotation(getRotation() - (angle * 0.9f));
        return false;
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private GestureListener() {
            super();
        }

        /**
         * The distances are previous minus current position, so subtracting them moves the image
         * along with the finger.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            // Adjust the translateX and translateY to include the dx and dy
            translateX -= dx;
            translateY -= dy;
            invalidate();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.e("doubleTapped= ",("TRUE"));
            return true;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        Drawable drawable = this.getDrawable();
        if (drawable == null) {
            return; // Checking if there is an image for drawing
        }
        super.onDraw(canvas);
    }

    /**
     * Draws the drawable onto the given canvas, translated by translateX/Y and then scaled by
     * totalScale about the view centre. With centre (100,100), offset (10,0) and scale 2, the
     * bitmap's top-left corner lands at (100+(10-100)*2, 100+(0-100)*2) = (-80,-100).
     */
    public void drawWithMatrix(Canvas canvas) {
        Drawable drawable = this.getDrawable();

        if (drawable == null) {
            return; // Checking if there is an image for drawing
        }
        // RoundedDrawable turns the drawable into a bitmap; a null result ends the drawing.
        Bitmap bitmap = RoundedDrawable.drawableToBitmap(drawable);
        if (bitmap == null) {
            return; // Checking if there is an image for drawing
        }

        drawMatrix.reset();

        float cx = this.getWidth()/2.0f;
        float cy = this.getHeight()/2.0f;

        drawMatrix.postTranslate(translateX, translateY);

        drawMatrix.postScale(totalScale, totalScale, cx, cy);
        // This also sets the view's own scale to twice totalScale, so calling it changes how the
        // view itself is shown, not only the canvas output.
        this.setScaleX(totalScale*2);
        this.setScaleY(totalScale*2);

        // Drawn twice, first with the stroke paint and then with the fill paint, so the fill pass
        // lands on top.
        canvas.drawBitmap(bitmap, drawMatrix, strokePaint);
        canvas.drawBitmap(bitmap, drawMatrix, fillPaint);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Let the ScaleGestureDetector inspect all events.
        scaleGestureDetector.onTouchEvent(event);
        mRotationDetector.onTouchEvent(event);

        // While several fingers are down only scale and rotation apply, but a finger lifting still
        // hands the drag on; the gesture detector is not fed events in this view.
        if (event.getPointerCount() > 1 && event.getActionMasked() != MotionEvent.ACTION_POINTER_UP) return true;
        else {
            final int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    final int pointerIndex = MotionEventCompat.getActionIndex(event);
                    final float x = MotionEventCompat.getX(event, pointerIndex);
                    final float y = MotionEventCompat.getY(event, pointerIndex);

                    mLastTouchX = x;
                    mLastTouchY = y;
                    mActivePointerId = MotionEventCompat.getPointerId(event, 0);
                    // Offset between the view's position and the finger's raw screen position;
                    // adding it back in ACTION_MOVE keeps the grabbed point under the finger.
                    xCoOrdinate = this.getX() - event.getRawX();
                    yCoOrdinate = this.getY() - event.getRawY();
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    // Returns -1 after ACTION_CANCEL has cleared the id, so moves are skipped
                    // until the next ACTION_DOWN.
                    final int pointerIndex = MotionEventCompat.findPointerIndex(event, mActivePointerId);
                    if (pointerIndex >= 0) {
                        final float x = MotionEventCompat.getX(event, pointerIndex);
                        final float y = MotionEventCompat.getY(event, pointerIndex);
                        // dx and dy come from view-relative coordinates, measured against the
                        // previous event of the same finger.
                        float dx = x - mLastTouchX;
                        float dy = y - mLastTouchY;

                        // Accumulated offset used by drawWithShadow; the view itself moves via animate
                        // below.
                        translationX += dx;
                        translationY += dy;

                        Log.e("MotionEvent.dx= ", Float.toString(dx));
                        Log.e("MotionEvent.dy= ", Float.toString(dx));

                        // A zero-duration animation places the view at once from raw coordinates.
                        // A view at x 100 grabbed at raw x 250 has an offset of -150, so a finger
                        // at raw x 300 puts it at 150.
                        this.animate()
                                .x(event.getRawX() + xCoOrdinate)
                                .y(event.getRawY() + yCoOrdinate)
                                .setDuration(0)
                                .start();

                        mLastTouchX = x;
                        mLastTouchY = y;
                    }
                    break;
                }

                case MotionEvent.ACTION_UP:
                    break;

                case MotionEvent.ACTION_CANCEL: {
                    mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
                }

                // Only reached with at least two pointers, so the other index always exists; with
                // three fingers and index 2 lifting, index 0 takes over.
                case MotionEvent.ACTION_POINTER_UP: {
                    final int pointerIndex = MotionEventCompat.getActionIndex(event);
                    final int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);

                    if (pointerId == mActivePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        mLastTouchX = MotionEventCompat.getX(event, newPointerIndex);
                        mLastTouchY = MotionEventCompat.getY(event, newPointerIndex);
                        mActivePointerId = MotionEventCompat.getPointerId(event, newPointerIndex);
                        // The view keeps its place under the remaining finger (raw coordinates of
                        // a pointer by index need API 29).
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            xCoOrdinate = this.getX() - event.getRawX(newPointerIndex);
                            yCoOrdinate = this.getY() - event.getRawY(newPointerIndex);
                        }
                    }
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Draws a shadowed copy of the drawable centred on the view centre plus the drag offset,
     * rotated by rotation degrees and scaled by currentScale. save and restore keep these
     * transforms off the caller's canvas. For a 200x200 view, an offset of (30,0) and a shadowed
     * bitmap of 100x80, with no rotation and scale 1, the top-left corner lands at (80,60).
     */
    public void drawWithShadow(Canvas canvas) {
        Drawable drawable = this.getDrawable();
        if (drawable == null) {
            return; // Checking if there is an image for drawing
        }

        Bitmap bitmap = RoundedDrawable.drawableToBitmap(drawable);
        Bitmap out_bitmap = Graphics.getBitmapWithShadow(bitmap,Color.BLACK,10,10,10);

        canvas.save();

        float cx = this.getWidth()/2.0f;
        float cy = this.getHeight()/2.0f;

        canvas.translate(translationX+cx, translationY+cy);
        canvas.rotate(rotation);
        canvas.scale(currentScale,currentScale);
        // Negative half sizes put the bitmap's centre on the translated origin, so rotation and
        // scale happen about that centre.
        canvas.drawBitmap(out_bitmap, -out_bitmap.getWidth()/2.0f, -out_bitmap.getHeight()/2.0f, fillPaint);
        canvas.restore();
    }

    /**
     * Takes effect in the helper drawings; invalidate schedules a redraw of the view.
     */
    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    public void setStrokeWidth(float width) {
        strokePaint.setStrokeWidth(width);
        invalidate();
    }

    /**
     * Resizes the layout by k from the current measured size, truncating to whole pixels: 300x200
     * with k 1.1 becomes 330x220.
     */
    public void updateScaleFactor(float k) {
        ViewGroup.LayoutParams lp;
        lp = this.getLayoutParams();
        lp.width = (int) (getWidth()*k);
        lp.height = (int) (getHeight()*k);
        this.setLayoutParams(lp);

        Log.e("width=", Integer.toString(lp.height));

    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private ScaleListener() {
            super();
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            float sf = scaleGestureDetector.getScaleFactor();
            // Factors compound: starting from 1, two pinch steps of 1.5 give 2.25, which is
            // clamped to 2.0; a step of 0.5 from 0.6 gives 0.3, which is raised to 0.4.
            totalScale = totalScale * sf;
            totalScale = Math.max(minScale, Math.min(totalScale, maxScale));
            invalidate();

            return true;
        }
    }

    /**
     * Every constructor runs init so the detectors and paints exist before the first touch.
     */
    public MyZoomedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.e("myapp.EditorView.2= ","true");
        init(context);
    }

    public MyZoomedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Log.i("EditorView.3= ","true");
        init(context);
    }
}
