package com.landalin.wallpaperslib.utils;

import android.graphics.Point;

/**
 * Geometry for the editor's hit tests.
 */
public class Mathematic {

    /**
     * Whether (x, y) lies inside the polygon whose corners are given in order (even-odd rule).
     */
    public boolean inPolygon(Point[] polygon, float x, float y) {
        boolean inside = false;
        // j trails i by one, so each pass tests one edge, starting with the one from the last
        // corner to the first.
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            Point a = polygon[i], b = polygon[j];
            // An edge with both ends on the same side of y, including a horizontal one, fails
            // here, so the division never sees b.y equal to a.y.
            if ((a.y > y) != (b.y > y)
                    && x < (float) (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }
}
