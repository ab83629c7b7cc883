/*
 * Draws a bitmap layer placed by its centre point and scaled and rotated about that point through
 * one shared Matrix. Each draw or setCenterXY resets that matrix with setTranslate and then calls
 * rotateAndScale. rotateAndScale appends scale and rotation and maps a padded rectangle to the
 * four view corners stored in the container, and isTouched tests touches against those corners.
 * Setters keep the border paint's alpha in step with the object's opacity, and the icon is rebuilt
 * from the bitmap when the image or border changes. Subclasses reuse these helpers and the
 * guide-line methods.
 */
package com.landalin.wallpaperslib.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.landalin.wallpaperslib.utils.Graphics;
import com.landalin.wallpaperslib.utils.Mathematic;

public class Image extends DynamicObject {
    protected Paint paint;
    protected int radius;
    protected Paint borderPaint;
    /**
     * Private copy made by setImage; it stays null after the no-argument constructor, while draw,
     * getBoxCorners, rotate and setSize need it set.
     */
    Bitmap image;
    /**
     * Border rectangle in bitmap coordinates, (0,0) to the bitmap size, so Back can draw it while
     * the canvas holds transform.
     */
    RectF borderRect;


    public Image() {
        paint = new Paint();
        radius = 0;

        category = IMAGE;
    }

    public void init() {

    }

    public Image(Bitmap img) {

        super();

        paint = new Paint();
        radius = 0;

        category = IMAGE;

        setImage(img);

        // The default size is the bitmap width, so setSize(getDefSize()) gives a scale factor of
        // 1.
        setDefSize(img.getWidth());

        math = new Mathematic();
        transform = new Matrix();
    }

    public void createIcon() {
        if (image == null)
            return;

        // Scales to 150x150 whatever the aspect ratio; 75 is half that edge.
        Bitmap bmp = Bitmap.createScaledBitmap(image, ICON_SIZE, ICON_SIZE, false);
        bmp = Graphics.roundBitmap(bmp, 75);

        icon = bmp;
    }

    public void Destroy() {
        // The base Destroy runs first and needs container, so setBox must have been called.
        super.Destroy();
        if (paint != null) {
            paint.reset();
            paint = null;
        }

        if (borderPaint != null) {
            borderPaint.reset();
            borderPaint = null;
        }

        if (borderRect != null) {
            borderRect = null;
        }

        if (image != null) {
            image.recycle();
            image = null;
        }
    }

    public void draw(Canvas canvasdraw, boolean isPreview) {
        canvasdraw.save();

        int originX = image.getWidth() / 2;
        int originY = image.getHeight() / 2;

        // Resetting with setTranslate stops scale and rotation from earlier draws from piling up;
        // a 200x100 bitmap centred at (500,400) is placed at (400,350).
        transform.setTranslate(center_x - originX, center_y - originY);

        // Refreshes the hit-test corners each frame from the same matrix the canvas uses.
        container.setCorners(rotateAndScale(-angle, scaleFactor, center_x, center_y));

        canvasdraw.concat(transform);

        canvasdraw.drawBitmap(image, 0, 0, null);

        canvasdraw.restore();
    }

    /**
     * Called while the canvas holds transform, so the lines pass through the bitmap centre along
     * its rotated axes, spanning minus to plus the view size to reach every edge. They show only
     * for a selected, non-preview object with a nonzero angle, drawn in yellow, and the paint's
     * colour is put back afterwards.
     */
    public void drawAngleCrossLines(Canvas canvas, int centerX, int centerY,
                                    float angle, boolean selected, boolean previewed) {
        if (selected && !previewed) {
            if (angle != 0) {
                int color = centerCrossPaint.getColor();
                centerCrossPaint.setColor(Color.YELLOW);
                canvas.drawLine(-vWidth, centerY, vWidth, centerY,
                        centerCrossPaint);
                canvas.drawLine(centerX, -vHeight, centerX, vHeight,
                        centerCrossPaint);
                centerCrossPaint.setColor(color);
            }
        }

    }

    /**
     * Draws in view coordinates after restore, so these lines stay horizontal and vertical through
     * the centre, across the whole view.
     */
    public void drawCrossLines(Canvas canvas, boolean selected, boolean previewed)
    {
        if(selected && !previewed)
        {
    		canvas.drawLine(0, center_y, vWidth, center_y,
    				centerCrossPaint);
    		canvas.drawLine(center_x, 0, center_x, vHeight, centerCrossPaint);
        }
    }

    /**
     * White and a width of 0 are what callers get before any border is set.
     */
    public int getBorderColor() {
        int borderColor = Color.WHITE;
        if (borderPaint != null)
            borderColor = borderPaint.getColor();

        return borderColor;
    }

    public int getBorderWidth() {
        int width = 0;
        if (borderPaint != null)
            width = (int) borderPaint.getStrokeWidth();

        return width;
    }

    /**
     * Unrotated, unscaled box that adds boxPadding once in total, 40 pixels a side with the
     * default 80; a 200x100 bitmap at (500,400) gives (360,310) to (640,490).
     */
    public Point[] getBoxCorners() {
        int boxWidth, boxHeight;

        boxWidth = boxPadding + image.getWidth();
        boxHeight = boxPadding + image.getHeight();

        Point[] corners = new Point[4];
        corners[0] = new Point(center_x - boxWidth / 2,
                center_y - boxHeight / 2);
        corners[1] = new Point(center_x + boxWidth / 2,
                center_y - boxHeight / 2);
        corners[2] = new Point(center_x + boxWidth / 2,
                center_y + boxHeight / 2);
        corners[3] = new Point(center_x - boxWidth / 2,
                center_y + boxHeight / 2);

        return corners;
    }

    public Point[] getBoxCorners(int border) {
        return getBoxCorners();
    }


    public int getColor() {
        return paint.getColor();
    }

    public int getHeight() {
        if (image != null)
            return image.getHeight();
        else return 0;
    }

    public RectF getImageRect() {
        RectF r = new RectF();
        int w = image.getWidth();
        int h = image.getHeight();
        r.left = 0;
        r.top = 0;
        r.right = w;
        r.bottom = h;
        return r;
    }

    public Bitmap getImg() {
        return image;
    }

    public int getRound() {
        return radius;
    }

    public int getSize() {
        if (image != null)
            return image.getWidth();
        else
            return 0;
    }

    public int getWidth() {
        if (image != null)
            return image.getWidth();
        else
            return 0;
    }

    /**
     * Tests against the corners stored by the last draw or setCenterXY, so a touch is checked
     * against the scaled, rotated padded box.
     */
    public boolean isTouched(float x, float y) {
        return math.inPolygon(container.getCorners(), x, y);
    }

    public void move(int dx, int dy) {
        center_x += dx;
        center_y += dy;
    }

    /**
     * Appends the rotation to whatever transform already holds, without resetting it, and maps the
     * unpadded bitmap corners; the stored matrix stays rotated afterwards.
     */
    public Point[] rotate(float angle, float cX, float cY) {
        transform.postRotate(angle, cX, cY);
        float mapPoint[] = {
                0, 0,
                image.getWidth(), 0,
                image.getWidth(), image.getHeight(),
                0, image.getHeight()
        };
        transform.mapPoints(mapPoint);
        Point[] corners = new Point[4];
        corners[0] = new Point((int) mapPoint[0], (int) mapPoint[1]);
        corners[1] = new Point((int) mapPoint[2], (int) mapPoint[3]);
        corners[2] = new Point((int) mapPoint[4], (int) mapPoint[5]);
        corners[3] = new Point((int) mapPoint[6], (int) mapPoint[7]);

        return corners;
    }

    /**
     * Scale is applied before rotation, both about (cx,cy), and the mapped points are the bitmap
     * rect grown by boxPadding on every side, cut to int. Worked: 200x100 at (500,400), scale 1,
     * angle 0 gives (320,270), (680,270), (680,530), (320,530); with scale 2 it gives (140,140) to
     * (860,660).
     */
    public Point[] rotateAndScale(float angle, float scale, float cx, float cy) {
        transform.postScale(scale, scale, cx, cy);
        transform.postRotate(angle, cx, cy);
        float mapPoint[] = {
                -boxPadding, -boxPadding,
                image.getWidth() + boxPadding, -boxPadding,
                image.getWidth() + boxPadding, image.getHeight() + boxPadding,
                -boxPadding, image.getHeight() + boxPadding
        };
        transform.mapPoints(mapPoint);
        Point[] corners = new Point[4];
        corners[0] = new Point((int) mapPoint[0], (int) mapPoint[1]);
        corners[1] = new Point((int) mapPoint[2], (int) mapPoint[3]);
        corners[2] = new Point((int) mapPoint[4], (int) mapPoint[5]);
        corners[3] = new Point((int) mapPoint[6], (int) mapPoint[7]);

        return corners;
    }

    public void setBorder(int width, int color) {
        // A fresh paint replaces any earlier one and takes the current opacity; borderRect matches
        // the bitmap bounds when there is a bitmap, and otherwise stays empty.
        borderPaint = new Paint();
        borderPaint.setColor(color);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(width);
        borderPaint.setAlpha(alpha);
        borderRect = new RectF();
        if (image != null)
            borderRect = getImageRect();

        createIcon();
    }

    public void setBorderColor(int color) {
        if (borderPaint == null)
            borderPaint = new Paint();

        borderPaint.setStyle(Paint.Style.STROKE);

        borderPaint.setColor(color);

        // setColor also brings in the colour's own alpha, so the object's opacity is applied after
        // it.
        borderPaint.setAlpha(alpha);
    }

    public void setBorderWidth(int width) {
        if (borderPaint == null)
            borderPaint = new Paint();

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(width);

        borderPaint.setAlpha(alpha);

        if (image != null)
            borderRect = getImageRect();
    }

    public void setCenterXY(int x, int y) {
        center_x = x;
        center_y = y;
        // The same box as draw sets: full padding, scaled and rotated about the centre.
        transform.setTranslate(center_x - image.getWidth() / 2, center_y - image.getHeight() / 2);
        container.setCorners(rotateAndScale(-angle, scaleFactor, center_x, center_y));
    }

    public void setColor(int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setImage(Bitmap img) {
        // Keeps its own copy, which Destroy recycles; createBitmap would hand back an immutable
        // bitmap itself.
        image = img.copy(img.getConfig(), false);
        createIcon();
        // Every new image resets opacity to fully opaque, including on the border paint.
        setOpacity(255);
    }

    public void setOpacity(int Opacity) {
        super.setOpacity(Opacity);

        // Keeps the border's alpha in step with the object's opacity.
        if (borderPaint != null)
            borderPaint.setAlpha(Opacity);
    }

    public void setRound(int Round) {
        radius = Round;
    }

    public void setScaleFactor(float Percent) {
        scaleFactor = Percent;
    }

    public void setShadow(boolean Shadow) {
        super.setShadow(Shadow);
    }

    /**
     * setShadow must come first: while shadow is off, size and distance are forced to 0, and draw
     * passes those zeros to the shadow helper.
     */
    public void setShadowParams(int Size, int Distance) {
        if (shadow)
            super.setShadowParams(Size, Distance);
        else
            super.setShadowParams(0, 0);
    }

    /**
     * Converts a target width in pixels to a factor; 300 for a 200-pixel-wide bitmap gives 1.5.
     */
    public void setSize(float currentSize) {
        scaleFactor = currentSize / (float) image.getWidth();
    }

    /**
     * Multiplies instead of replacing, so 1.5 followed by 0.5 leaves 0.75.
     */
    public void updateScaleFactor(float Percent) {
        scaleFactor *= Percent;
    }

    /**
     * Border paint and rect that take alpha and radius from the enclosing Image when built or
     * reset; later changes to opacity or radius do not reach them.
     */
    public class Border {
        Paint paint;
        RectF rect;
        int radius;

        public Border(int Color, int Border) {
            paint = new Paint();
            rect = new RectF();
            paint.setColor(Color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Border);
            paint.setAlpha(alpha);
            radius = Image.this.radius;
        }

        public void Destroy() {
            paint = null;
            rect = null;
        }

        public void draw(Canvas canvas) {

        }

        public void setBorderParams(int Color, int Width) {
            paint.setColor(Color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Width);
            paint.setAlpha(alpha);
            radius = Image.this.radius;
        }

        public void setRect(int Left, int Top, int Right, int Bottom) {
            rect.left = Left;
            rect.top = Top;
            rect.right = Right;
            rect.bottom = Bottom;
        }
    }
}
