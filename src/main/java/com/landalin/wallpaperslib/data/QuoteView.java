/*
 * Draws text like a normal TextView but is always measured as a square whose side is the available
 * width. After the text, it paints an optional watermark bitmap in the bottom-right corner.
 */
package com.landalin.wallpaperslib.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.landalin.wallpaperslib.R;

public class QuoteView extends TextView {
    int color;
    int backType;
    int width;
    int height;

    Bitmap waterMark;
    public boolean isSave;
    boolean waterMarkRemoved = false;
    
	public QuoteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QuoteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public QuoteView(Context context) {
		super(context);
	}

    public void setPaint(int color, int backType)
    {
        this.color = color;
        this.backType = backType;    
    }
    
    public void setColor(int color)
    {
        this.color = color;
    }
    
    // Draws the watermark in the bottom-right corner
    private void drawWaterMark(Canvas canvas) {
       // The position uses the width and height cached by onMeasure. For example, a 1080 px view
       // with a 200×100 watermark and 16 px padding gives x = 864 and y = 964.
       int padding = getResources().getDimensionPixelSize(R.dimen.water_mark_padding);
       int x = width  - waterMark.getWidth() - padding;

       int y = height - waterMark.getHeight()- padding;

       Log.d("x, y= ", Integer.toString(x)+","+Integer.toString(y));
        canvas.drawBitmap(waterMark, x, y, null);

    }
    
    
    @Override
    public void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	if (waterMark != null) drawWaterMark(canvas);
    	else Log.d("watermark= ","null");
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is ignored and super.onMeasure is not called, so the view takes the
        // width spec's size for both sides.
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        width = size;
        height = size;

        setMeasuredDimension(size, size);
    }
    
    /**
     * Keeps a bitmap built from the argument with Bitmap.createBitmap; the next onDraw paints it
     * in the corner.
     */
    public void save(Bitmap bitmap) {
        waterMark =  Bitmap.createBitmap(bitmap);      
    }

    
}
