/*
 * Static Android bitmap helpers that round corners, recolour, blur, scale, outline, add glows,
 * shadows and borders, change opacity, centre text on a canvas and save a bitmap to the
 * MediaStore. The methods keep no shared state and can be called in any order. The getScaledBitmap
 * overloads pick heightScaledBitmap or widthScaledBitmap from the image's shape, colorOffset
 * clamps each channel through getColorInRange, and addStrokeGemini tests each pixel with
 * isBorderPixel. Most methods return a new bitmap, but blurfast changes its input in place, and
 * several return the very input object when their size or radius argument is zero.
 */
package com.landalin.wallpaperslib.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public class Graphics {

    /**
     * HEIGHT and WIDTH are the selector values for getScaledBitmap(Resources, int, float, int):
     * HEIGHT fits scaledSize to the height, WIDTH fits it to the width, and any other value makes
     * that method return null.
     */
    public static final int HEIGHT = 0;
    public static final int WIDTH = 1;

    /**
     * Clips the bitmap to a rounded rectangle. When cornerRadius is 0 it returns the same
     * instance; otherwise it returns a new ARGB_8888 bitmap of the same size.
     */
    public static Bitmap roundBitmap(Bitmap bitmap, int cornerRadius) {
        if (cornerRadius == 0) {
            return bitmap;
        }

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float cornerRadiusF = cornerRadius;
        paint.setAntiAlias(true);
        // Starting fully transparent keeps everything outside the rounded rectangle transparent
        // after the SRC_IN pass.
        canvas.drawARGB(0, 0, 0, 0);
        // The mask colour only needs to be opaque: SRC_IN takes colour from the source bitmap and
        // uses only the mask's alpha.
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, cornerRadiusF, cornerRadiusF, paint);

        // SRC_IN keeps each source pixel scaled by the alpha already on the canvas, so only the
        // part inside the rounded rectangle survives, with antialiased edges.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Same clipping as the two-argument version, plus an outline stroked size pixels wide in color
     * along the rounded edge.
     */
    public static Bitmap roundBitmap(Bitmap bitmap, int cornerRadius, int color, int size) {
        if (cornerRadius == 0) {
            return bitmap;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float cornerRadiusF = cornerRadius;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // The rectangle is inset by size / 2 with integer division (size 5 gives 2), so the
        // stroke, centred on the edge, stays mostly inside the bitmap; clip and outline use the
        // same inset rectangle, so the outline covers the cut edge.
        rectF.set(rectF.left + size / 2, rectF.top + size / 2, rectF.right - size / 2, rectF.bottom - size / 2);
        canvas.drawRoundRect(rectF, cornerRadiusF, cornerRadiusF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // The transfer mode is cleared first; otherwise the outline would also be drawn with
        // SRC_IN.
        paint.setXfermode(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size);
        paint.setColor(color);

        canvas.drawRoundRect(rectF, cornerRadiusF, cornerRadiusF, paint);

        return output;
    }

    /**
     * Draws s centred on the whole canvas, using p's size, font and alignment.
     */
    public static void drawCenterText(String s, Canvas canvas, Paint p) {
        RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        float x;
        float y;

        Paint.Align textAlign = p.getTextAlign();
        // drawText treats x as the left edge, the centre or the right edge of the text, depending
        // on alignment, so x is shifted by half the measured width; canvas width 200, text width
        // 60 and LEFT give x = 70.
        if (textAlign == Paint.Align.LEFT) {
            x = rect.centerX() - p.measureText(s) / 2.0f;
        } else if (textAlign == Paint.Align.CENTER) {
            x = rect.centerX();
        } else {
            x = rect.centerX() + p.measureText(s) / 2.0f;
        }

        Paint.FontMetrics fontMetrics = p.getFontMetrics();
        // ascent is negative and descent positive relative to the baseline, so the glyph box runs
        // from baseline + ascent to baseline + descent; moving the baseline down by half their
        // difference centres that box. With ascent -30, descent 8 and canvas height 100, y = 50 +
        // 11 = 61.
        y = rect.centerY() + (Math.abs(fontMetrics.ascent) - Math.abs(fontMetrics.descent)) / 2f;
        canvas.drawText(s, x, y, p);
        // Logs the font metrics at error level on every call.
        Log.e("Graphics", "top:" + fontMetrics.top + ",ascent:" + fontMetrics.ascent + ",dscent:" + fontMetrics.descent + ",leading:" + fontMetrics.leading + ",bottom" + fontMetrics.bottom);
    }

    /**
     * Adds offset to red, green and blue separately, clamping each to 0..255; Color.rgb makes the
     * result opaque whatever the input alpha. 0x80F000 with offset 20 becomes (148, 255, 20).
     */
    public static int colorOffset(final int color, final int offset) {
        return Color.rgb(getColorInRange(Color.red(color) + offset),
                getColorInRange(Color.green(color) + offset),
                getColorInRange(Color.blue(color) + offset));
    }

    /**
     * Scales to the given height, keeping the aspect ratio, truncating the width and using no
     * filtering; 400x300 to height 150 gives a ratio of 0.5 and 200x150.
     */
    public static Bitmap heightScaledBitmap(final Bitmap bitmap, final float height) {
        final float ratio = height / (float) bitmap.getHeight();
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ratio),
                (int) height, false);
    }

    /**
     * Mirror of heightScaledBitmap: fixes the width and derives a truncated height, so 400x300 to
     * width 200 gives 200x150.
     */
    public static Bitmap widthScaledBitmap(final Bitmap bitmap, final float width) {
        final float ratio = width / (float) bitmap.getWidth();
        return Bitmap.createScaledBitmap(bitmap, (int) width,
                (int) (bitmap.getHeight() * ratio), false);
    }

    /**
     * Decodes the resource and stretches it to a dp by dp square whatever its aspect ratio; the
     * value is used directly as the pixel size.
     */
    public static Bitmap getBmp(Resources res, int id, int dp) {
        Bitmap bmp = BitmapFactory.decodeResource(res, id);
        return Bitmap.createScaledBitmap(bmp, dp, dp, false);
    }

    /**
     * Turns the source into a silhouette in colorID's RGB, with the alpha taken from the inverted
     * red channel of each pixel.
     */
    public static Bitmap createColoredBitmap(Bitmap source, int colorID) {
        int[] bmpPixels = new int[source.getWidth() * source.getHeight()];

        int i = 0;
        for (int y = 0; y < source.getHeight(); y++)
            for (int x = 0; x < source.getWidth(); x++)
                bmpPixels[i++] = source.getPixel(x, y);

        for (i = 0; i < bmpPixels.length; i++) {
            // Shifting left by 8 moves the red byte into the alpha position, and the mask drops
            // the rest, so 0xFF804020 becomes 0x80000000.
            bmpPixels[i] = (bmpPixels[i] << 8) & 0xff000000;
            // Inverting gives an alpha byte of 255 - red and all-ones RGB bits, so the AND keeps
            // colorID's RGB and combines its alpha bits with the inverted red. A black pixel
            // yields colorID unchanged; a pixel whose red is 0xFF yields fully transparent.
            bmpPixels[i] = ~bmpPixels[i] & colorID;
        }

        return Bitmap.createBitmap(bmpPixels, source.getWidth(), source.getHeight(),
                Bitmap.Config.ARGB_8888);
    }

    /**
     * Blurs bmp in place and returns the same object, so bmp must be mutable. Passes use offsets
     * radius, radius / 2 and so on down to 1 (radius 8 runs 8, 4, 2, 1); a radius below 1 runs no
     * pass.
     */
    public static Bitmap blurfast(Bitmap bmp, int radius) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pix = new int[w * h];

        bmp.getPixels(pix, 0, w, 0, 0, w, h);
        for (int r = radius; r >= 1; r /= 2) {
            // The loop bounds skip an r-pixel margin, so edge pixels are not blurred in that pass
            // and every neighbour index stays inside the array.
            for (int i = r; i < h - r; i++) {
                for (int j = r; j < w - r; j++) {
                    // Samples the eight pixels at distance r (four corners and four edge
                    // midpoints) but not the centre; because results are written into the same
                    // array, the rows above and the pixels to the left are already blurred in this
                    // pass.
                    int tl = pix[(i - r) * w + j - r];
                    int tr = pix[(i - r) * w + j + r];
                    int tc = pix[(i - r) * w + j];
                    int bl = pix[(i + r) * w + j - r];
                    int br = pix[(i + r) * w + j + r];
                    int bc = pix[(i + r) * w + j];
                    int cl = pix[i * w + j - r];
                    int cr = pix[i * w + j + r];

                    // Each channel is summed in its own bit position (for red, 8 × 0xFF0000 still
                    // fits an int), shifted right by 3 to divide by 8, and masked to drop bits
                    // spilled below the channel. Alpha is forced to 0xFF, so transparency is lost.
                    pix[(i * w) + j] = 0xFF000000 |
                            (((tl & 0xFF) + (tr & 0xFF) + (tc & 0xFF)
                                    + (bl & 0xFF) + (br & 0xFF) + (bc & 0xFF) +
                                    (cl & 0xFF) + (cr & 0xFF)) >> 3 & 0xFF) |
                            (((tl & 0xFF00) + (tr & 0xFF00) + (tc & 0xFF00)
                                    + (bl & 0xFF00) + (br & 0xFF00) + (bc & 0xFF00) +
                                    (cl & 0xFF00) + (cr & 0xFF00)) >> 3 & 0xFF00) |
                            (((tl & 0xFF0000) + (tr & 0xFF0000) + (tc & 0xFF0000)
                                    + (bl & 0xFF0000) + (br & 0xFF0000) + (bc & 0xFF0000) +
                                    (cl & 0xFF0000) + (cr & 0xFF0000)) >> 3 & 0xFF0000);
                }
            }
        }

        bmp.setPixels(pix, 0, w, 0, 0, w, h);

        return bmp;
    }

    /**
     * Only exact ARGB matches are replaced, alpha included; near colours stay as they are. Returns
     * a new bitmap.
     */
    public static Bitmap replacePixels(Bitmap source, int oldColor, int newColor) {
        int[] bmpPixels = new int[source.getWidth() * source.getHeight()];

        int i = 0;
        for (int y = 0; y < source.getHeight(); y++)
            for (int x = 0; x < source.getWidth(); x++) {
                bmpPixels[i] = source.getPixel(x, y);
                if (bmpPixels[i] == oldColor) bmpPixels[i] = newColor;
                i++;
            }

        return Bitmap.createBitmap(bmpPixels, source.getWidth(), source.getHeight(),
                Bitmap.Config.ARGB_8888);
    }

    /**
     * Paints every pixel in newColor's RGB but keeps the pixel's own alpha. Alpha below 150
     * becomes 0, so 149 turns fully transparent and 150 is kept; newColor's alpha is ignored.
     */
    public static Bitmap replacePixels(Bitmap source, int newColor) {
        int[] bmpPixels = new int[source.getWidth() * source.getHeight()];

        int i = 0;
        for (int y = 0; y < source.getHeight(); y++)
            for (int x = 0; x < source.getWidth(); x++) {
                bmpPixels[i] = source.getPixel(x, y);

                int alpha = Color.alpha(bmpPixels[i]);
                if (alpha < 150) alpha = 0;

                bmpPixels[i] = Color.argb(alpha, Color.red(newColor), Color.green(newColor), Color.blue(newColor));

                i++;
            }

        return Bitmap.createBitmap(bmpPixels, source.getWidth(), source.getHeight(),
                Bitmap.Config.ARGB_8888);
    }

    /**
     * Decodes at full resolution; BitmapFactory returns null when the file is missing or cannot be
     * decoded.
     */
    public static Bitmap getBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Stores the bitmap in the device's MediaStore image collection under the title "Title" with
     * no description, then parses the returned content URI string.
     */
    public static Uri getImageUri(Activity activity, Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Decodes the resource and scales it keeping the aspect ratio: HEIGHT with scaledSize 100 on a
     * 300x200 image gives a ratio of 0.5 and 150x100.
     */
    public static Bitmap getScaledBitmap(Resources resources, int id, float scaledSize, int widthOrHeight) {
        Bitmap bitmapSrc = BitmapFactory.decodeResource(resources, id);
        float ratio, newWidth, newHeight;
        switch (widthOrHeight) {
            case HEIGHT:
                ratio = (scaledSize / bitmapSrc.getHeight());
                newWidth = bitmapSrc.getWidth() * ratio;
                newHeight = scaledSize;
                break;
            case WIDTH:
                ratio = (scaledSize / bitmapSrc.getWidth());
                newWidth = scaledSize;
                newHeight = bitmapSrc.getHeight() * ratio;
                break;
            default:
                return null;
        }

        return Bitmap.createScaledBitmap(bitmapSrc, (int) newWidth, (int) newHeight, false);
    }

    /**
     * Outlines every pixel with non-zero alpha. The output has the input's size, so strokes past
     * the edges are cut off.
     */
    public static Bitmap addStroke(Bitmap image, int strokeWidth, int strokeColor) {
        Bitmap strokedImg = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(strokedImg);

        Paint strokePaint = new Paint();
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);

        Path strokePath = new Path();

        int w = image.getWidth();
        int h = image.getHeight();
        int[] pix = new int[w * h];
        image.getPixels(pix, 0, w, 0, 0, w, h);

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int index = y * w + x;
                int alpha = (pix[index] >> 24) & 0xff;
                if (alpha != 0) {
                    // Each visible pixel adds a square of side 2 * strokeWidth centred on it. The
                    // squares are stroked, not filled, and the image drawn afterwards covers the
                    // lines inside the shape. The path gains one rectangle per visible pixel.
                    strokePath.addRect(x - strokeWidth, y - strokeWidth, x + strokeWidth, y + strokeWidth, Path.Direction.CW);
                }
            }
        }

        canvas.drawPath(strokePath, strokePaint);
        // The image is drawn last so that it sits over the stroke.
        canvas.drawBitmap(image, 0, 0, null);
        return strokedImg;
    }

    /**
     * Добавляет контур на изображение с учетом альфа-канала.
     *
     * @param image      Исходное изображение.
     * @param strokeWidth Ширина контура.
     * @param strokeColor Цвет контура.
     * @return Новое изображение с добавленным контуром.
     */
    public static Bitmap addStrokeGemini(Bitmap image, int strokeWidth, int strokeColor) {
        // A null image or a non-positive width returns the input as is; otherwise the output grows
        // by strokeWidth on each side, so 100x50 with width 4 gives 108x58.
        if (image == null || strokeWidth <= 0) {
            return image;
        }

        Bitmap strokedImg = Bitmap.createBitmap(image.getWidth() + 2 * strokeWidth,
                image.getHeight() + 2 * strokeWidth,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(strokedImg);

        Paint strokePaint = new Paint();
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setAntiAlias(true); // сглаживание для более качественного контура
        strokePaint.setStrokeJoin(Paint.Join.ROUND); // скругление углов контура
        strokePaint.setStrokeCap(Paint.Cap.ROUND); // скругление кончиков контура

        // Создаем альфа-канал для работы с прозрачностью
        Bitmap alphaBitmap = Bitmap.createBitmap(image.getWidth() + 2 * strokeWidth,
                image.getHeight() + 2 * strokeWidth,
                Bitmap.Config.ALPHA_8);
        Canvas alphaCanvas = new Canvas(alphaBitmap);
        alphaCanvas.drawBitmap(image, strokeWidth, strokeWidth, null);

        Paint alphaPaint = new Paint();
        alphaPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        Path strokePath = new Path();

        // Прохождение по всем пикселям изображения
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int pixel = image.getPixel(x, y);
                // The whole ARGB value is compared with 0, so only an all-zero pixel counts as
                // transparent; 0x00FF0000 (alpha 0 but red set) still gets an outline.
                if (pixel != Color.TRANSPARENT) { // пиксель не прозрачный
                    if (isBorderPixel(image, x, y)) { // проверка, является ли пиксель частью контура
                        // Adds a 1x1 rectangle at the shifted position. Stroking it with width
                        // strokeWidth and round joins spreads colour about strokeWidth / 2 around
                        // it, and the image drawn next hides the inward part.
                        strokePath.addRect(x + strokeWidth, y + strokeWidth,
                                x + strokeWidth + 1, y + strokeWidth + 1, Path.Direction.CW);
                    }
                }
            }
        }

        canvas.drawPath(strokePath, strokePaint);
        canvas.drawBitmap(image, strokeWidth, strokeWidth, null); // рисуем исходное изображение поверх контура

        return strokedImg;
    }

    /**
     * True when the pixel is non-zero and any of its eight neighbours is zero or outside the
     * image, so every non-zero pixel on the image edge counts. Makes up to nine getPixel calls per
     * pixel tested.
     */
    private static boolean isBorderPixel(Bitmap image, int x, int y) {
        if (image.getPixel(x, y) == Color.TRANSPARENT) {
            return false; // прозрачный пиксель не может быть частью контура
        }

        // Проверка соседних пикселей для определения границы
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                if (i == 0 && j == 0) continue; // центральный пиксель
                int neighborX = x + i;
                int neighborY = y + j;
                if (neighborX < 0 || neighborX >= image.getWidth() || neighborY < 0 || neighborY >= image.getHeight()) {
                    return true; // пиксель на границе изображения
                }
                if (image.getPixel(neighborX, neighborY) == Color.TRANSPARENT) {
                    return true; // соседний пиксель прозрачный
                }
            }
        }

        return false; // пиксель не на границе
    }


    /**
     * Puts a soft outline behind the image: a blurred silhouette in strokeColor with the image
     * drawn on top.
     */
    public static Bitmap addStrokeToBitmap(Bitmap bitmap, float strokeWidth, int strokeColor) {
        // Проверяем входной bitmap на null
        if (bitmap == null) return null;

        // Works on a mutable ARGB_8888 copy, so the caller's bitmap is not drawn on.
        Bitmap canvasBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        int[] offset = new int[2];
        // extractAlpha returns an ALPHA_8 silhouette; drawing it with a coloured paint fills the
        // shape with that colour.
        Bitmap alpha = canvasBitmap.extractAlpha(paint, offset);

        // Padding per side is strokeWidth truncated to an int, so 3.7 adds 3 pixels each side,
        // while the drawing offsets below use the full float.
        Bitmap result = Bitmap.createBitmap(canvasBitmap.getWidth() + (int) strokeWidth * 2,
                canvasBitmap.getHeight() + (int) strokeWidth * 2, Bitmap.Config.ARGB_8888);

        Canvas tempCanvas = new Canvas(result);

        Paint blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blurPaint.setColor(strokeColor);
        // The blur radius equals strokeWidth, so the coloured halo fades out over about that
        // distance beyond the shape.
        BlurMaskFilter blurFilter = new BlurMaskFilter(strokeWidth, BlurMaskFilter.Blur.NORMAL);
        blurPaint.setMaskFilter(blurFilter);

        // Смещение с учетом strokeWidth
        tempCanvas.drawBitmap(alpha, strokeWidth, strokeWidth, blurPaint);

        // Смещение с учетом strokeWidth
        tempCanvas.drawBitmap(canvasBitmap, strokeWidth, strokeWidth, null);
        // The silhouette is recycled as soon as it has been drawn.
        alpha.recycle();

        return result;
    }

    /**
     * Adds a glow in color around src. The output is size pixels larger in each dimension, with
     * src at (size / 2, size / 2); 100x100 with size 10 gives 110x110 with src at (5, 5), and an
     * odd size leaves the extra pixel at the right and bottom.
     */
    public static Bitmap highlightImage(Bitmap src, int color, int size) {
        // create new bitmap, which will be painted and becomes result image
        Bitmap bmalpha = Bitmap.createBitmap(src.getWidth() + size, src.getHeight() + size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmalpha);


        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // paint defines the blur of the glow
        Paint paint = new Paint();
        // Blur radius is size + 1. With a mask filter, extractAlpha returns a silhouette larger
        // than src, and offsetXY (which may be negative) gives where it belongs relative to src's
        // origin.
        paint.setMaskFilter(new BlurMaskFilter(size + 1, BlurMaskFilter.Blur.NORMAL));

        int[] offsetXY = new int[2];
        // resultBitmap is bitmap, which contains shadow/glow/etc. around our object.
        Bitmap resultBitmap = src.extractAlpha(paint, offsetXY);
        // draw resultBitmap inside of result
        Paint paintDef = new Paint();
        paintDef.setColor(color);
        // offsetXY from extractAlpha places the blurred alpha relative to src's origin, which sits
        // size / 2 in from the corner. As ALPHA_8 it is drawn in paintDef's color.
        canvas.drawBitmap(resultBitmap, offsetXY[0] + size / 2, offsetXY[1] + size / 2, paintDef);
        // The blurred silhouette is recycled once drawn.
        resultBitmap.recycle();
        // draw over the result the original bitmap
        canvas.drawBitmap(src, size / 2, size / 2, null);
        // return result
        return bmalpha;
    }

    /**
     * Clamps a channel value to 0..255: 300 gives 255 and -5 gives 0.
     */
    private static int getColorInRange(int color) {
        if (color > 255)
            return 255;
        else if (color < 0)
            return 0;
        else
            return color;
    }

    /**
     * Builds a width x height drop shadow. The bitmap is fitted into a (width - dx) x (height -
     * dy) area, and the shadow is offset by (dx, dy).
     */
    public static Bitmap getBitmapWithShadow(Bitmap bitmap, int height, int width,
                                             int shadowColor, int blurRadius,
                                             float dx, float dy) {
        Bitmap shadowBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);

        Matrix shadowMatOrigin = new Matrix();
        // ScaleToFit.CENTER keeps the aspect ratio and centres within the target, so 200x100 into
        // 100x100 scales by 0.5 and is shifted down by 25.
        shadowMatOrigin.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, width - dx, height - dy),
                Matrix.ScaleToFit.CENTER);
        Matrix shadowMatMoved = new Matrix(shadowMatOrigin);
        shadowMatMoved.postTranslate(dx, dy);

        Canvas canvas = new Canvas(shadowBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(bitmap, shadowMatOrigin, paint);
        // SRC_OUT keeps the moved silhouette only where the first, unmoved one is absent, so the
        // mask holds only the part of the shadow that sticks out from behind the bitmap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        canvas.drawBitmap(bitmap, shadowMatMoved, paint);

        BlurMaskFilter blurFilter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
        // reset removes SRC_OUT before the mask is drawn onto the result. The new colour tints the
        // ALPHA_8 mask, and the blur softens it.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(shadowColor);
        paint.setMaskFilter(blurFilter);
        paint.setFilterBitmap(true);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(result);
        canvas.drawBitmap(shadowBitmap, 0, 0, paint);
        // The bitmap is drawn last through the same matrix, so it covers the shadow where they
        // overlap.
        canvas.drawBitmap(bitmap, shadowMatOrigin, null);

        shadowBitmap.recycle();

        return result;
    }

    /**
     * Variant sized from the bitmap itself; a blurRadius of 0 returns the input. With 100x80, dx =
     * dy = 6: the mask is 106x86, the fit area is 100x80 (scale 1), and the result is 112x92 with
     * the bitmap at the origin.
     */
    public static Bitmap getBitmapWithShadow(Bitmap bitmap, int shadowColor, int blurRadius,
                                             float dx, float dy) {
        if (blurRadius == 0) {
            return bitmap;
        }

        // The casts truncate dx and dy, so with dx 2.5 the fit area is fullWidth - 2.5, half a
        // pixel narrower than the bitmap, which is then scaled down slightly.
        final int fullWidth = bitmap.getWidth() + (int) dx;
        final int fullHeight = bitmap.getHeight() + (int) dy;

        Bitmap shadowBitmap = Bitmap.createBitmap(fullWidth, fullHeight, Bitmap.Config.ALPHA_8);

        Matrix shadowMatOrigin = new Matrix();
        shadowMatOrigin.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, fullWidth - dx, fullHeight - dy),
                Matrix.ScaleToFit.CENTER);
        Matrix shadowMatMoved = new Matrix(shadowMatOrigin);
        shadowMatMoved.postTranslate(dx, dy);

        Canvas canvas = new Canvas(shadowBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(bitmap, shadowMatOrigin, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        canvas.drawBitmap(bitmap, shadowMatMoved, paint);

        BlurMaskFilter blurFilter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(shadowColor);
        paint.setMaskFilter(blurFilter);
        paint.setFilterBitmap(true);
        // The result extends another (int) dx and (int) dy beyond the mask, leaving space at the
        // right and bottom where the blur can spread.
        Bitmap result = Bitmap.createBitmap(fullWidth + (int) dx, fullHeight + (int) dy, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(result);
        canvas.drawBitmap(shadowBitmap, 0, 0, paint);
        canvas.drawBitmap(bitmap, shadowMatOrigin, null);

        shadowBitmap.recycle();

        return result;
    }

    /**
     * Adds an outline made from a scaled-up silhouette; a width of 0 or less returns the input. A
     * 100x50 bitmap with width 5 gives a 110x60 result.
     */
    public static Bitmap getBitmapWithBorder(Bitmap bitmap,
                                             int color,
                                             int width) {
        if (width <= 0) {
            return bitmap;
        }

        final int fullWidth = bitmap.getWidth() + 2 * width;
        final int fullHeight = bitmap.getHeight() + 2 * width;

        Bitmap mask = Bitmap.createBitmap(fullWidth, fullHeight, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Matrix m1 = new Matrix();
        m1.postTranslate(width, width);
        // m1 places the bitmap at (width, width), inside the padded canvas.
        canvas.drawBitmap(bitmap, m1, paint);

        // These factors make the bitmap cover the whole padded canvas: 100x50 with width 5 gives
        // 1.1 and 1.2.
        float xScale = (float) (bitmap.getWidth() + 2 * width) / bitmap.getWidth();
        float yScale = (float) (bitmap.getHeight() + 2 * width) / bitmap.getHeight();
        Matrix m2 = new Matrix();
        m2.setScale(xScale, yScale);
        // The two translations cancel, so m2 is a pure scale about the top-left corner.
        m2.postTranslate(-width, -width);
        m2.postTranslate(width, width);
        // SRC_OUT cuts the original silhouette out of the scaled one, leaving the band where the
        // enlarged shape extends past it; for a fully opaque bitmap this is a frame exactly width
        // pixels wide.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        canvas.drawBitmap(bitmap, m2, paint);

        paint.setXfermode(null);
        paint.setColor(color);
        paint.setFilterBitmap(true);
        Bitmap result = Bitmap.createBitmap(fullWidth, fullHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, m1, null);
        // The mask is drawn after the bitmap, in color, with the mask's alpha.
        canvas.drawBitmap(mask, 0, 0, paint);
        mask.recycle();
        return result;
    }

    /**
     * m1 maps a rectangle onto one of the same size, so it is the identity; m2 shifts up and left
     * by width / 2. The mask is the silhouette minus its shifted copy. The result is input + 4 *
     * width per dimension with the bitmap at the origin: 100x100 with width 4 gives a 108x108 mask
     * and a 116x116 result. Only a width of 0 returns the input.
     */
    public static Bitmap getBitmapWithBorderOld(Bitmap bitmap,
                                                int color,
                                                int width) {
        if (width == 0) return bitmap;

        int fullWidth = bitmap.getWidth() + 2 * width;
        int fullHeight = bitmap.getHeight() + 2 * width;

        Bitmap mask = Bitmap.createBitmap(fullWidth, fullHeight, Bitmap.Config.ALPHA_8);
        Matrix m1 = new Matrix();
        m1.setRectToRect(new RectF(0, 0, bitmap.getWidth() + 2 * width, bitmap.getHeight() + 2 * width),
                new RectF(0, 0, fullWidth, fullHeight), Matrix.ScaleToFit.CENTER);
        Matrix m2 = new Matrix(m1);
        m2.postTranslate(-width / 2f, -width / 2f);

        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(bitmap, m1, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        canvas.drawBitmap(bitmap, m2, paint);

        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setFilterBitmap(true);
        Bitmap result = Bitmap.createBitmap(fullWidth + 2 * width, fullHeight + 2 * width, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, m1, null);
        canvas.drawBitmap(mask, 0, 0, paint);

        mask.recycle();
        return result;
    }

    public static Bitmap getScaledBitmap(String imgPath, int w, int h) {
        // First decode image dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile allocates no pixels and only fills outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        Log.e("w, h= ", Integer.toString(imageWidth) + ", " + Integer.toString(imageHeight));

        // 0 -> portrait (vertical)
        // 1 -> landscape
        int orientation;
        // Width greater than height scales to w; anything else, squares included, scales to h.
        if (imageWidth > imageHeight) orientation = 1;
        else orientation = 0;

        // Clears the bounds-only flag so the same options decode the full image.
        options.inJustDecodeBounds = false;

        Bitmap bitmap;

        switch (orientation) {
            case 0:
                bitmap = BitmapFactory.decodeFile(imgPath, options);
                // A 1000x2000 image with h = 800 becomes 400x800.
                bitmap = Graphics.heightScaledBitmap(bitmap, h);
                break;

            case 1:
                bitmap = BitmapFactory.decodeFile(imgPath, options);
                bitmap = Graphics.widthScaledBitmap(bitmap, w);
                break;

            default:
                return null;
        }

        return bitmap;
    }

    /**
     * In-memory variant with the same rule; it returns a new scaled bitmap and leaves the input
     * unrecycled.
     */
    public static Bitmap getScaledBitmap(Bitmap bitmap, int w, int h) {
        int imageHeight = bitmap.getHeight();
        int imageWidth = bitmap.getWidth();
        Log.e("w, h= ", Integer.toString(imageWidth) + ", " + Integer.toString(imageHeight));

        // 0 -> portrait (vertical)
        // 1 -> landscape
        int orientation;
        if (imageWidth > imageHeight) orientation = 1;
        else orientation = 0;

        switch (orientation) {
            case 0:
                bitmap = Graphics.heightScaledBitmap(bitmap, h);
                break;

            case 1:
                bitmap = Graphics.widthScaledBitmap(bitmap, w);
                break;

            default:
                return null;
        }

        return bitmap;
    }

    /**
     * Draws a rounded-rectangle frame around the bitmap, with angle as the corner radius in
     * pixels; a borderWidth of 0 returns the input.
     */
    public static Bitmap addBorderToBitmap(Bitmap bitmap,
                                           int borderWidth,
                                           int angle,
                                           int color) {

        if (borderWidth == 0) return bitmap;

        Bitmap borderedImage = Bitmap.createBitmap(bitmap.getWidth() + borderWidth * 2,
                bitmap.getHeight() + borderWidth * 2,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(borderedImage);

        Paint borderPaint = new Paint();
        borderPaint.setColor(color);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setAntiAlias(true);
        // The rectangle is inset by borderWidth / 2 with integer division, so the stroke centred
        // on it covers about the outer borderWidth pixels; borderWidth 6 gives an inset of 3 and a
        // stroke spanning 0 to 6.
        canvas.drawRoundRect(new RectF(borderWidth / 2, borderWidth / 2,
                        canvas.getWidth() - borderWidth / 2, canvas.getHeight() - borderWidth / 2),
                angle, angle, borderPaint);
        // The bitmap goes exactly inside the padding, drawn over the frame.
        canvas.drawBitmap(bitmap, borderWidth, borderWidth, null);

        return borderedImage;
    }

    /**
     * The paint alpha multiplies each pixel's alpha by alpha / 255, so 128 roughly halves opacity.
     * An alpha of 255 returns the same instance rather than a copy.
     */
    public static Bitmap getAlphaBitmap(Bitmap src, int alpha) {
        if (alpha == 255) return src;
        Bitmap b = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setAlpha(alpha);
        c.drawBitmap(src, 0, 0, p);
        return b;
    }

}
