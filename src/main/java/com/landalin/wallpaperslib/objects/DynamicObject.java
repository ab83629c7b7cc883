/*
 * Base for every movable layer on the wallpaper canvas. It holds the shared position, angle,
 * scale, opacity, shadow, selection and icon state that subclasses read while drawing and
 * hit-testing. The inner Box keeps the selection outline paint and the four view-space corner
 * points; a subclass's draw computes those points and its isTouched tests against them. setBox
 * must run before Destroy or any drawing, since container starts null. setCenterCrossColor styles
 * the paint used for guide lines.
 */
package com.landalin.wallpaperslib.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.landalin.wallpaperslib.utils.Mathematic;

public abstract class DynamicObject {
    /**
     * Category codes stored in category; each subclass constructor sets its own.
     */
    public static final int BACK = 0;
    public static final int FRAME = 5;
    /**
     * Edge length in pixels of the square icon bitmap.
     */
    public static final int ICON_SIZE = 150;
    public static final int IMAGE = 2;
    public static final int MAX_SCALE = 300;
    public static final int MIN_SCALE = 30;
    public static final int SHAPE = 4;
    public static final int STICKER = 3;
    public static final int TEXT = 1;
    public int category;
    public float defSize;
    boolean shadow;
    protected Box container;
    protected Paint centerCrossPaint = new Paint();
    /**
     * Subclasses rebuild this matrix in draw and setCenterXY to map bitmap space to view space,
     * and also use it for the selection corners.
     */
    protected Matrix transform;
    protected int center_x;
    protected int center_y;
    protected int id;
    /**
     * View size in pixels from setViewSize; the guide lines take their length from it.
     */
    protected int vWidth;
    protected int vHeight;
    protected Mathematic math;
    /**
     * Degrees; draw passes its negative to rotateAndScale.
     */
    protected float angle = 0.0f;
    protected float absAngle = 0.0f;
    protected boolean selected = false;
    /**
     * Opacity from 0 to 255; Image copies it onto the border paint.
     */
    protected int alpha = 255;
    /**
     * Shadow blur size and x/y offset in pixels, which subclasses' draw passes to
     * Graphics.getBitmapWithShadow.
     */
    protected int shadowSize, shadowDistance;
    /**
     * Multiplier applied about the centre at draw time; 1 draws the bitmap at its own size.
     */
    public float scaleFactor;
    protected Bitmap icon;
    /**
     * Pixels added on every side of the bitmap to form the selection box that rotateAndScale maps.
     */
    protected int boxPadding = 80;

    public DynamicObject() {
        scaleFactor = 1.f;
        math = new Mathematic();
        transform = new Matrix();
    }

    abstract public void init();

    /**
     * Blank 150x150 ARGB_4444 bitmap; Image and Sticker override this with a scaled copy of their
     * bitmap.
     */
    public void createIcon() {
        icon = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_4444);
    }

    public void addAngle(float xAngle) {
        angle += xAngle;
    }

    /**
     * container.Destroy runs without a null check, so setBox must have run first; the icon is
     * recycled, so a bitmap obtained from getIcon must not be drawn afterwards.
     */
    public void Destroy() {
        centerCrossPaint = null;
        math = null;
        container.Destroy();
        transform = null;

        if (icon != null) {
            icon.recycle();
            icon = null;
        }
    }

    public abstract void draw(Canvas canvasdraw, boolean isPreview);

    public void deselect() {
        selected = false;
    }

    public float getAngle() {
        return angle;
    }

    public abstract int getBorderColor();

    public abstract int getBorderWidth();

    public abstract Point[] getBoxCorners();

    public abstract Point[] getBoxCorners(int index);

    public int getCategory() {
        return category;
    }

    public int getCenterX() {
        return center_x;
    }

    public int getCenterY() {
        return center_y;
    }

    public abstract int getColor();

    public float getDefSize() {
        return defSize;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public int getOpacity() {
        return alpha;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public abstract int getSize();

    public int getShadowDistance() {
        return shadowDistance;
    }

    public int getShadowSize() {
        return shadowSize;
    }

    public abstract boolean isTouched(float x, float y);

    public boolean isSelected() {
        return selected;
    }

    public abstract void move(int dx, int dy);

    public abstract Point[] rotate(float angle, float cX, float cY);

    public void select() {
        selected = true;
    }

    public void setAbsAngle(float Angle) {
        absAngle = Angle;
    }

    public void setAngle(float xAngle) {
        angle = xAngle;
    }

    public abstract void setBorder(int width, int color);

    public abstract void setBorderColor(int color);

    public abstract void setBorderWidth(int width);

    // The box always uses a stroke width of 2; the second argument is not used.
    public void setBox(int color, int Border) {
        container = new Box(color, 2, true);
        container.setCornersParams(Color.YELLOW, 15);
    }

    public void setCategory(int Category) {
        category = Category;
    }

    public abstract void setCenterXY(int x, int y);

    /**
     * Until this runs the cross paint keeps Paint defaults (fill style, black), and the guide
     * lines are drawn with those.
     */
    public void setCenterCrossColor(int Color) {
        centerCrossPaint.setColor(Color);
        centerCrossPaint.setStyle(Paint.Style.STROKE);
        centerCrossPaint.setStrokeWidth(1);
    }

    public abstract void setColor(int color);

    public void setDefSize(float defaultSize) {
        defSize = defaultSize;
    }

    public void setIcon(Bitmap aIcon) {
        // Stores a copy, so recycling icon in Destroy leaves the caller's bitmap untouched
        // (createBitmap would hand back an immutable bitmap itself).
        icon = aIcon.copy(aIcon.getConfig(), false);
    }

    public void setId(int Id) {
        id = Id;
    }

    public void setOpacity(int Opacity) {
        alpha = Opacity;
    }

    /**
     * Replaces the factor; updateScaleFactor does the same here, while Image overrides it to
     * multiply.
     */
    public void setScaleFactor(float Percent) {
        scaleFactor = Percent;
    }

    public void setShadow(boolean Shadow) {
        shadow = Shadow;
    }

    public void setShadowDistance(int Distance) {
        shadowDistance = Distance;
    }

    public void setShadowParams(int Size, int Distance) {
        shadowSize = Size;
        shadowDistance = Distance;
    }

    public void setShadowSize(int Size) {
        shadowSize = Size;
    }

    public abstract void setSize(float size);

    /**
     * These sizes set the length of the guide lines drawn by Image.
     */
    public void setViewSize(int w, int h) {
        vWidth = w;
        vHeight = h;
    }

    public void shadowOff() {
        shadow = false;
    }

    public void shadowOn() {
        shadow = true;
    }

    public void updateScaleFactor(float Percent) {
        scaleFactor = Percent;
    }

    /**
     * Selection outline: a stroke paint for the box and, when built with corners, a fill paint and
     * radius for corner handles plus the four corner points used for hit testing.
     */
    public class Box {
        public boolean isCorners;
        int cRadius;
        Point[] corners;
        Paint cPaint;
        Paint paint = new Paint();
        Rect rect = new Rect();

        public Box(int color, int Border, boolean Corners) {
            // corners, cPaint and cRadius are set up only here; without Corners, setCornersParams
            // does nothing.
            if (Corners) {
                isCorners = Corners;
                corners = new Point[4];
                cPaint = new Paint();
                cPaint.setColor(Color.WHITE);
                cPaint.setStyle(Paint.Style.FILL);
                cRadius = 15;
            }
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Border);
        }

        public void Destroy() {
            paint = null;
            cPaint = null;
            rect = null;
            corners = null;
        }

        public void drawCorners(Canvas canvas) {
            isCorners = false;
        }

        /**
         * Returns the stored array itself, ordered as rotateAndScale fills it: top-left,
         * top-right, bottom-right, bottom-left of the padded box before rotation.
         */
        public Point[] getCorners() {
            return corners;
        }

        /**
         * Returns a new RectF, so callers may change it; after Destroy this gives an empty rect.
         */
        public RectF getRectF() {
            RectF r;
            if (rect != null)
                r = new RectF(rect);
            else
                r = new RectF();
            return r;
        }

        /**
         * Stores the given array itself; Image recomputes it on each draw and in setCenterXY.
         */
        public void setCorners(Point[] Corners) {
            corners = Corners;
        }

        public void setCornersParams(int Color, int Radius) {
            if (isCorners) {
                cPaint.setColor(Color);
                cRadius = Radius;
            }
        }

        public void setRect(int Left, int Top, int Right, int Bottom) {
            rect.left = Left;
            rect.top = Top;
            rect.right = Right;
            rect.bottom = Bottom;
        }

        /**
         * Takes only corners 0 and 2 as opposite corners, so the rect matches the box only when
         * those points are axis-aligned, as with getBoxCorners.
         */
        public void setRect(Point[] Corners) {
            rect.left = Corners[0].x;
            rect.top = Corners[0].y;
            rect.right = Corners[2].x;
            rect.bottom = Corners[2].y;
        }

        public void draw(Canvas canvas) {

        }
    }
}
