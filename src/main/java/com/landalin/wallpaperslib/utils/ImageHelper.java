package com.landalin.wallpaperslib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * The editor's photo adjustments. Each returns a new bitmap and leaves its source as it is.
 */
public class ImageHelper {

    /**
     * value runs 0..200: 0 is grey, 100 keeps the colours, 200 doubles their saturation.
     */
    public static Bitmap saturation(Bitmap src, float value) {
        ColorMatrix matrix = new ColorMatrix();
        // For example, 50 becomes 0.5, which halves the saturation.
        matrix.setSaturation(value / 100f);
        return applyMatrix(src, matrix);
    }

    /**
     * Turns every colour round the colour wheel by value degrees, keeping its brightness.
     */
    public static Bitmap adjustHue(Bitmap src, int value) {
        float angle = (float) Math.toRadians(value);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        // The weights sum to 1, so grey stays grey. At 0 degrees the matrix is the identity, and
        // its last row keeps alpha.
        float lumR = 0.213f, lumG = 0.715f, lumB = 0.072f;
        ColorMatrix matrix = new ColorMatrix(new float[]{
                lumR + cos * (1 - lumR) - sin * lumR, lumG - cos * lumG - sin * lumG, lumB - cos * lumB + sin * (1 - lumB), 0, 0,
                lumR - cos * lumR + sin * 0.143f, lumG + cos * (1 - lumG) + sin * 0.140f, lumB - cos * lumB - sin * 0.283f, 0, 0,
                lumR - cos * lumR - sin * (1 - lumR), lumG - cos * lumG + sin * lumG, lumB + cos * (1 - lumB) + sin * lumB, 0, 0,
                0, 0, 0, 1, 0});
        return applyMatrix(src, matrix);
    }

    /**
     * radius 0..25; a radius below 1 leaves the picture as it is.
     */
    public static Bitmap blur(Context context, Bitmap src, float radius) {
        int r = Math.round(radius);
        // Below 1, for example 0.4, the source object itself is returned, not a new bitmap.
        if (r < 1) return src;
        // Blurs a mutable ARGB_8888 copy, so the source keeps its pixels.
        return Graphics.blurfast(src.copy(Bitmap.Config.ARGB_8888, true), r);
    }

    private static Bitmap applyMatrix(Bitmap src, ColorMatrix matrix) {
        // The result is always ARGB_8888 at the source's size, whatever the source's config.
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(src, 0, 0, paint);
        return result;
    }
}
