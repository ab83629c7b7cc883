/*
 * Represents a movable, rotatable text item that is drawn onto a canvas as two stacked
 * DynamicLayouts: an outline layout painted with borderPaint, and above it the text painted with
 * paint. Any change to the text, size, typeface, alignment or scale goes through setLayout, which
 * rebuilds both layouts from the measured text width. draw, rotate and getBoxCorners read the
 * layout width and height to position the text and to build the corner polygon that isTouched
 * tests. The center, angle, transform, container and padding state comes from the superclass, and
 * draw refreshes the container corners on every frame.
 */
package com.landalin.wallpaperslib.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.util.Log;

import com.landalin.wallpaperslib.utils.Graphics;
import com.landalin.wallpaperslib.utils.Mathematic;

public class Text extends DynamicObject {

    /**
     * Lists the three Layout alignments with center first, so a caller can choose one by index.
     */
    public static final Layout.Alignment[] alignment = {Layout.Alignment.ALIGN_CENTER, Layout.Alignment.ALIGN_NORMAL, Layout.Alignment.ALIGN_OPPOSITE};
    String mText;
    protected TextPaint borderPaint = new TextPaint();
    TextPaint paint = new TextPaint();
    Paint rectPaint = new Paint();
    /**
     * These two layouts always share one width and one alignment, so the outline glyphs line up
     * with the fill glyphs.
     */
    DynamicLayout mTextLayout;
    DynamicLayout txtBorderLayout;
    Layout.Alignment align = Layout.Alignment.ALIGN_CENTER;
    final int LAYOUT_PADDING = 100;

    public Text() {
        super();
        category = TEXT;
    }

    public Text(String text) {
        super();
        category = TEXT;
        this.setText(text);
        math = new Mathematic();
        transform = new Matrix();
        createIcon();
    }

    /**
     * The copy holds the same paint, rectPaint, borderPaint and layout objects as the source
     * rather than new ones. A style change made through either object therefore also shows on the
     * other.
     */
    public Text(Text source) {
        super();
        borderPaint = source.borderPaint;
        category = TEXT;
        this.setText(source.getText());
        this.setColor(source.getColor());
        this.setBorderColor(source.getBorderColor());
        math = new Mathematic();
        transform = new Matrix();
        paint = source.paint;
        rectPaint = source.rectPaint;
        // This replaces the layouts that setText just built with the instance's own paint, which
        // at that point was not yet the source's paint.
        mTextLayout = source.mTextLayout;
        txtBorderLayout = source.txtBorderLayout;
        align = source.align;
        createIcon();
    }

    @Override
    public void Destroy() {
        // Once this runs, paint and rectPaint are null, so the object must not be measured, drawn
        // or resized afterwards.
        super.Destroy();

        if (paint != null) {
            paint.reset();
            paint = null;
        }

        if (rectPaint != null) {
            rectPaint.reset();
            rectPaint = null;
        }

        if (mTextLayout != null) {
            mTextLayout = null;
        }

        if (borderPaint != null) {
            borderPaint.reset();
            borderPaint = null;
        }

        if (mText != null) {
            mText = null;
        }

    }

    /**
     * Create the icon of text
     */
    @Override
    public void createIcon() {
        // The icon uses the first character (none for an empty text), so a null text is skipped.
        if (mText == null) {
            return;
        }

        // The icon is the first character in bold green at size 75, centred on a square ICON_SIZE
        // bitmap.
        Paint iconPaint = new TextPaint();
        iconPaint.setTextSize(75);
        iconPaint.setTypeface(Typeface.DEFAULT_BOLD);
        iconPaint.setColor(Color.GREEN);

        iconPaint.setTextAlign(Paint.Align.CENTER);
        icon = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(icon);

        Graphics.drawCenterText(mText.substring(0, Math.min(1, mText.length())), canvas, iconPaint);
    }

    @Override
    public void draw(Canvas canvas, boolean original_scale) {
        // Builds the transform from scratch on each frame: a translation that puts the layout's
        // centre on center_x/center_y, followed by one rotation around that centre.
        canvas.save();
        int x_d = (mTextLayout.getWidth() / 2);
        int y_d = (mTextLayout.getHeight() / 2);
        // With a layout of 200x50 and a centre of (300,400), the translation is (200,375), so the
        // layout's top-left corner lands there.
        transform.setTranslate(this.center_x - x_d, this.center_y - y_d);
        // The transform is rotated by the negative angle, and the rotated padded box is stored as
        // the hit-test polygon that isTouched uses.
        container.setCorners(rotate(-angle, center_x, center_y));
        canvas.concat(transform);
        // The outline is drawn first so the FILL_AND_STROKE border shows only around the edges of
        // the fill glyphs drawn over it.
        txtBorderLayout.draw(canvas);
        mTextLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * Return border color of text
     *
     * @return border color
     */
    public int getBorderColor() {
        // After Destroy sets borderPaint to null, this falls back to white.
        return (borderPaint != null) ? borderPaint.getColor() : Color.WHITE;
    }

    /**
     * Return border width of text
     *
     * @return border width
     */
    public int getBorderWidth() {
        // The stroke width is a float and is truncated to an int here.
        return (borderPaint != null) ? (int) borderPaint.getStrokeWidth() : 0;
    }

    /**
     * Determine the box corners of a text object
     *
     * @return a Point array which contains corners of box
     */
    public Point[] getBoxCorners() {
        // The width is used only when no layout exists yet; otherwise the box comes from the
        // current layout size.
        return getBoxCorners(getTextRect().width());
    }

    /**
     * Get the color of text
     *
     * @return text paint color
     */
    public int getColor() {
        return paint.getColor();
    }

    /**
     * Get the size of text
     *
     * @return the text size
     */
    public int getSize() {
        return (int) paint.getTextSize();
    }

    /**
     * Return mText source of object
     *
     * @return text
     */
    public String getText() {
        return mText;
    }

    /**
     * Get the bounds of the text
     *
     * @return text bounds
     */
    public Rect getTextRect() {
        Rect boundText = new Rect();
        // Measures the whole string as a single line with the fill paint, so mText must not be
        // null.
        paint.getTextBounds(mText, 0, mText.length(), boundText);
        return boundText;
    }

    /**
     * Return the text size
     *
     * @return text size
     */
    public float getTextSize() {
        return paint.getTextSize();
    }

    /**
     * Return the typeface of text
     *
     * @return typeface object
     */
    public Typeface getTypeface() {
        return paint.getTypeface();
    }

    @Override
    public void init() {
        // text object style
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        // border object style
        setBorder(1, Color.WHITE);

        // rect object style
        rectPaint.setColor(Color.GREEN);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(1);
    }

    @Override
    public boolean isTouched(float x, float y) {
        // Tests against the last corners stored in container: rotated ones from draw, or
        // axis-aligned ones from setCenterXY.
        return math.inPolygon(container.getCorners(), x, y);
    }

    @Override
    public void move(int dx, int dy) {
        // Only the centre changes here; the container corners stay out of date until the next draw
        // or setCenterXY.
        center_x += dx;
        center_y += dy;
    }

    public Point[] rotate(float angle, float px, float py) {
        // postRotate adds to whatever transform already holds; draw resets it with setTranslate
        // first, so each frame gets exactly one rotation.
        transform.postRotate(angle, px, py);
        float[] pts = new float[8];
        // The corners of the layout box, each grown outward by boxPadding. With a 200x50 layout,
        // boxPadding 10 and the translation to (200,375), the unrotated corners map to (190,365),
        // (410,365), (410,435) and (190,435).
        pts[0] = -boxPadding;
        pts[1] = -boxPadding;
        pts[2] = mTextLayout.getWidth() + boxPadding;
        pts[3] = -boxPadding;
        pts[4] = mTextLayout.getWidth() + boxPadding;
        pts[5] = mTextLayout.getHeight() + boxPadding;
        pts[6] = -boxPadding;
        pts[7] = mTextLayout.getHeight() + boxPadding;
        transform.mapPoints(pts);
        Point[] points = new Point[4];
        // The mapped float coordinates are truncated toward zero when stored as int Points.
        points[0] = new Point((int) pts[0], (int) pts[1]);
        points[1] = new Point((int) pts[2], (int) pts[3]);
        points[2] = new Point((int) pts[4], (int) pts[5]);
        points[3] = new Point((int) pts[6], (int) pts[7]);
        return points;
    }

    public void setAlignment(Layout.Alignment alignment) {
        this.align = alignment;
        // A DynamicLayout fixes its alignment when it is constructed, so both layouts are rebuilt
        // here.
        setLayout(getTextRect().width());
    }

    @Override
    public void setBorder(int w, int color) {
        borderPaint.setColor(color);
        // FILL_AND_STROKE makes each outline glyph wider than its fill glyph by the stroke width,
        // which is what produces the visible border.
        borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        borderPaint.setStrokeWidth(w);
        // Applies the object's alpha to the border colour that was just set.
        borderPaint.setAlpha(alpha);
        createIcon();
    }

    /**
     * Set the border color of the text
     *
     * @param color border color
     */
    @Override
    public void setBorderColor(int color) {
        if (borderPaint == null) {
            borderPaint = new TextPaint();
        }
        borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        borderPaint.setColor(color);
        borderPaint.setAlpha(alpha);
    }

    @Override
    public void setBorderWidth(int width) {
        if (borderPaint == null) {
            borderPaint = new TextPaint();
        }
        borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        borderPaint.setStrokeWidth(width);
        borderPaint.setAlpha(alpha);
    }

    @Override
    public void setCenterXY(int x, int y) {
        this.center_x = x;
        this.center_y = y;
        // Stores axis-aligned corners that ignore angle; draw later replaces them with rotated
        // ones.
        container.setCorners(getBoxCorners(getTextRect().width()));
    }

    @Override
    public void setColor(int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setLayout(int width) {
        int w = width;

        // With a nonzero vWidth of 1080, a measured width of 1200 gives a layout width of 1030,
        // while a width of 300 gives 350.
        if (vWidth != 0 && width > vWidth) {
            w = vWidth - 50;
        } else {
            w += 50;
        }
        mTextLayout = null;

        // Uses a line spacing multiplier of 1, no extra spacing and no font padding; text wider
        // than w wraps onto more lines, which makes the layout taller.
        mTextLayout = new DynamicLayout(mText, paint, w, align, 1.0f, 0.0f, false);
        txtBorderLayout = null;
        if (borderPaint == null) {
            borderPaint = new TextPaint();
        }
        // A null borderPaint is recreated first, so the outline layout is always built with a
        // paint.
        txtBorderLayout = new DynamicLayout(mText, borderPaint, w, align, 1.0f, 0.0f, false);
    }

    @Override
    public void setShadow(boolean enable) {
        super.setShadow(enable);
        shadow = enable;
        Log.e("SHADOW IS: ", Boolean.toString(enable));
        this.setShadowParams(10, 10);
    }

    @Override
    public void setShadowParams(int radius, int margin) {
        super.setShadowParams(radius, margin);
        if (this.shadow) {

            // The shadow is set only on the border paint, so only the outline layout casts it,
            // offset by margin in both x and y.
            borderPaint.setShadowLayer(radius, margin, margin, Color.BLACK);

        } else {
            Log.e("borderPaint.clearShadowLayer()", "");
            borderPaint.clearShadowLayer();
        }
    }

    @Override
    public void setIcon(Bitmap icon) {
    }

    @Override
    public void setSize(float size) {
        setTextSize(size);
        // The size is set on both paints before the rebuild, so the new layout width reflects the
        // new size.
        setLayout(getTextRect().width());
    }

    /**
     * Update the mText source of object
     *
     * @param text a mText string
     */
    public void setText(String text) {
        mText = text;
        createIcon();
        // The width is measured with the current text size, so setting the text before the size
        // gives a layout sized for the old size until setSize is called.
        setLayout(getTextRect().width());
    }

    /**
     * Set the text size
     *
     * @param size text size
     */
    public void setTextSize(float size) {
        paint.setTextSize(size);
        // Keeping the border size equal to the fill size keeps the two layouts aligned glyph for
        // glyph.
        borderPaint.setTextSize(size);
    }

    /**
     * Set the typeface of text
     *
     * @param typeface typeface object
     */
    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        // Both paints get the same typeface so the outline follows the glyph shapes.
        borderPaint.setTypeface(typeface);
        setLayout(getTextRect().width());
    }

    /**
     * Update the scale factor
     *
     * @param s scaling size
     */
    @Override
    public void updateScaleFactor(float s) {
        super.updateScaleFactor(s);
        // Each call multiplies the current size rather than a stored base size, so repeated calls
        // with the same scaleFactor compound.
        setTextSize(getTextSize() * scaleFactor);
        setLayout(getTextRect().width());
    }

    public Point[] getBoxCorners(int w) {
        if (mTextLayout == null) {
            // Builds the layouts from w only when none exist yet.
            setLayout(w);
        }
        // Integer division pads each side by half of boxPadding. A 200x50 layout with boxPadding
        // 10 at (300,400) gives bw 105 and bh 30, so the corners run from (195,370) to (405,430).
        int bw = (mTextLayout.getWidth() + boxPadding) / 2;
        int bh = (mTextLayout.getHeight() + boxPadding) / 2;
        Point[] points = new Point[4];
        points[0] = new Point(center_x - bw, center_y - bh);
        points[1] = new Point(center_x + bw, center_y - bh);
        points[2] = new Point(center_x + bw, center_y + bh);
        points[3] = new Point(center_x - bw, center_y + bh);
        return points;
    }

}
