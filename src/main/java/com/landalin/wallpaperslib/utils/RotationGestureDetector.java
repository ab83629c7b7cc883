/*
 * Measures how far the line between two tracked fingers turns between consecutive moves, and
 * reports it to the listener after each move. onTouchEvent keeps the ids of the first and second
 * finger down, and lineAngle finds their current indices to measure the line's direction. Each
 * ACTION_MOVE turns the change since the previous move into a delta in the range -180 to 180
 * through normalize, then stores the new directions as the base for the next move.
 */
package com.landalin.wallpaperslib.utils;

import android.os.Build;
import android.view.MotionEvent;

/**
 * Reports how far the line between two fingers turns since the last move, in degrees,
 * counter-clockwise positive: getAngle() in the view's own coordinates, getAbsoluteAngle() in
 * screen coordinates (for views that turn themselves, whose own coordinates turn with them).
 */
public class RotationGestureDetector {

    public interface OnRotationGestureListener {
        boolean OnRotation(RotationGestureDetector rotationDetector);
    }

    private static final int INVALID_POINTER_ID = -1;
    private final OnRotationGestureListener listener;
    /**
     * Both ids must be valid for a move to count; a third finger is ignored while two are tracked.
     */
    private int ptrId1 = INVALID_POINTER_ID, ptrId2 = INVALID_POINTER_ID;
    /**
     * Directions of the line in degrees from atan2, measured at the last move or when the second
     * finger went down.
     */
    private float lastAngle, lastRawAngle;
    private float angle, absoluteAngle;

    public RotationGestureDetector(OnRotationGestureListener listener) {
        this.listener = listener;
    }

    public float getAngle() {
        return angle;
    }

    public float getAbsoluteAngle() {
        return absoluteAngle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ptrId1 = event.getPointerId(event.getActionIndex());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (ptrId1 == INVALID_POINTER_ID || ptrId2 != INVALID_POINTER_ID) break;
                ptrId2 = event.getPointerId(event.getActionIndex());
                lastAngle = lineAngle(event, false);
                lastRawAngle = lineAngle(event, true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (ptrId1 == INVALID_POINTER_ID || ptrId2 == INVALID_POINTER_ID) break;
                if (event.findPointerIndex(ptrId1) < 0 || event.findPointerIndex(ptrId2) < 0) break;
                float current = lineAngle(event, false), currentRaw = lineAngle(event, true);
                // The last direction minus the current one turns screen-downward y into a
                // counter-clockwise positive delta. Crossing the ±180 seam, for example 170 -
                // (-170) = 340, normalizes to -20.
                angle = normalize(lastAngle - current);
                absoluteAngle = normalize(lastRawAngle - currentRaw);
                lastAngle = current;
                lastRawAngle = currentRaw;
                if (listener != null) listener.OnRotation(this);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int id = event.getPointerId(event.getActionIndex());
                if (id == ptrId1 || id == ptrId2) ptrId2 = INVALID_POINTER_ID;
                // When the first finger lifts, the other of the first two indices becomes the
                // first id, and rotation waits for a new second finger.
                if (id == ptrId1) ptrId1 = event.getPointerId(event.getActionIndex() == 0 ? 1 : 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ptrId1 = ptrId2 = INVALID_POINTER_ID;
                break;
        }
        return true;
    }

    private float lineAngle(MotionEvent event, boolean raw) {
        int i1 = event.findPointerIndex(ptrId1), i2 = event.findPointerIndex(ptrId2);
        // Per-pointer raw coordinates need API 29. On older systems the raw angle falls back to
        // view coordinates, so both angles match there.
        if (raw && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return (float) Math.toDegrees(Math.atan2(event.getRawY(i2) - event.getRawY(i1), event.getRawX(i2) - event.getRawX(i1)));
        }
        return (float) Math.toDegrees(Math.atan2(event.getY(i2) - event.getY(i1), event.getX(i2) - event.getX(i1)));
    }

    /**
     * The Java remainder keeps the sign, giving a value in -360 to 360 that the two shifts bring
     * into -180 to 180.
     */
    private static float normalize(float degrees) {
        degrees %= 360f;
        if (degrees < -180f) degrees += 360f;
        if (degrees > 180f) degrees -= 360f;
        return degrees;
    }
}
