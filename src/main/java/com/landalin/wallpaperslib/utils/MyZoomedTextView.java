/*
 * Shows text over an AdjustActivity. The user can drag it with one finger, resize it by pinching,
 * rotate it with two fingers and double-tap to edit it in a custom text dialog. Every touch event
 * goes first to the scale, rotation and gesture detectors; with more than one finger down nothing
 * else happens, while a single finger moves the view through animate. Pinch callbacks rescale the
 * text size and rotation callbacks change the view's rotation. onDraw paints an outline of the
 * text before the normal text is drawn over it.
 */
package com.landalin.wallpaperslib.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.MotionEventCompat;

import com.landalin.wallpaperslib.dialogs.Dialogs;
import com.landalin.wallpaperslib.ui.AdjustActivity;
import com.landalin.wallpaperslib.ui.WishesToolbar;

public class MyZoomedTextView extends AppCompatTextView
        implements
        RotationGestureDetector.OnRotationGestureListener
{

    private ScaleGestureDetector       scaleGestureDetector;
    GestureDetector            gestureDetector;

    Paint strokePaint;

    /**
     * Outline colour and width used by onDraw; the width is in pixels and setStrokeWidth changes
     * it.
     */
    private int                        strokeColor = Color.BLACK;
    private float                      strokeWidth = 8;

    float mLastTouchX;
    float mLastTouchY;
    /**
     * Id of the finger that drives a drag; after a cancel it is INVALID_POINTER_ID, so moves are
     * ignored until the next ACTION_DOWN.
     */
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
    private RotationGestureDetector mRotationDetector;
    /**
     * Offset from the finger's raw screen position to the view's position, taken at ACTION_DOWN so
     * the grabbed point stays under the finger.
     */
    float xCoOrdinate, yCoOrdinate;
    private AdjustActivity activity;
    private WishesToolbar.OnWishSelectListener wishSelectListener;
    public int selectedObjectId = -1;
    public MyZoomedTextView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // The context must be an AdjustActivity, or this cast throws ClassCastException; the
        // double-tap dialog needs this activity.
        activity = (AdjustActivity)context;
        gestureDetector = new GestureDetector(context, new GestureListener());
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        mRotationDetector = new RotationGestureDetector(this);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public boolean OnRotation(RotationGestureDetector rotationDetector) {
        float angle;
        angle = rotationDetector.getAbsoluteAngle();
        Log.e("absAngle= ",Float.toString(rotationDetector.getAbsoluteAngle()));
        Log.e("getRotation= ",Float.toString(getRotation()));
        // Each callback subtracts 90% of the detector's angle from the current rotation in
        // degrees; with a current 10 and an angle of 20 the view turns to -8.
        setRotation(getRotation() - (angle * 0.9f));
        return false;
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private GestureListener() {
            super();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.e("doubleTapped= ",("TRUE"));
            // Opens the dialog on the host activity with the current text.
            Dialogs.showCustomTextDialog(activity, getText().toString());
            return true;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The paint takes the current typeface and size on every draw, so font or size changes
        // made through the TextView also reach the outline.
        strokePaint.setColor(strokeColor);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setTypeface(getTypeface());
        strokePaint.setTextSize(getTextSize());
        // Outline first, then super.onDraw paints the normal text on top; the stroke is centred on
        // the glyph edges, so about half its width shows outside the letters.
        canvas.drawText(getText().toString(), getPaddingLeft(), getBaseline(), strokePaint);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Let the ScaleGestureDetector inspect all events.
        scaleGestureDetector.onTouchEvent(event);
        mRotationDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Multi-finger events are left to the scale and rotation detectors and never drag the
        // view.
        if (event.getPointerCount() > 1) return true;
        else {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    final int pointerIndex = MotionEventCompat.getActionIndex(event);
                    final float x = MotionEventCompat.getX(event, pointerIndex);
                    final float y = MotionEventCompat.getY(event, pointerIndex);

                    mLastTouchX = x;
                    mLastTouchY = y;
                    mActivePointerId = MotionEventCompat.getPointerId(event, 0);
                    // Example: a view at x 100 with the finger at raw x 250 gives an offset of
                    // -150; when the finger reaches 300 the view moves to 150.
                    xCoOrdinate = this.getX() - event.getRawX();
                    yCoOrdinate = this.getY() - event.getRawY();
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    final int pointerIndex = MotionEventCompat.findPointerIndex(event, mActivePointerId);
                    if (pointerIndex >= 0) {
                        final float x = MotionEventCompat.getX(event, pointerIndex);
                        final float y = MotionEventCompat.getY(event, pointerIndex);
                        float dx = x - mLastTouchX;
                        Log.e("MotionEvent.dx= ", Float.toString(dx));
                        Log.e("MotionEvent.dy= ", Float.toString(dx));
                        // A zero-length animation sets the position at once; raw coordinates are
                        // used because the view-relative ones shift as the view itself moves.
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
                    // Clearing the id makes findPointerIndex return -1, so later moves are skipped
                    // until a new ACTION_DOWN.
                    mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
                }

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
                    }
                    break;
                }
            }
        }
        return true;
    }

    public void setHostActivity(AdjustActivity activity) {
        this.activity = activity;
    }
    public void setOnWishSelectListener(WishesToolbar.OnWishSelectListener listener) {this.wishSelectListener = listener;}

    /**
     * Takes pixels and redraws so the outline changes at once.
     */
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }
    /**
     * Multiplies the text size by k. getTextSize is in pixels but setTextSize(float) takes scaled
     * pixels, so the product is divided by scaledDensity. At density 2, 32 px (16 sp) with k 1.1
     * becomes 17.6 sp, which is 35.2 px. Setting the same layout params again requests a new
     * layout.
     */
    public void updateScaleFactor(float k) {
        ViewGroup.LayoutParams lp;
        lp = this.getLayoutParams();
        this.setLayoutParams(lp);

        this.setTextSize(((this.getTextSize()*k)/this.getResources().getDisplayMetrics().scaledDensity));

        Log.e("width=", Integer.toString(lp.height));

    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private ScaleListener() {
            super();
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            float sf = scaleGestureDetector.getScaleFactor();
            Log.e("sf= ",Float.toString(sf));

            // The factor is the ratio since the previous scale event, clamped to 0.3..3.0 per
            // callback. Successive callbacks compound, so the clamp bounds each step rather than
            // the overall text size.
            sf = Math.max(0.3f, Math.min(sf, 3.0f));

            updateScaleFactor(sf);

            return true;
        }
    }

    /**
     * Each constructor runs init so the detectors and paint exist before the first touch or draw.
     */
    public MyZoomedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.e("myapp.EditorView.2= ","true");
        init(context);
    }

    public MyZoomedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Log.i("EditorView.3= ","true");
        init(context);
    }
}
