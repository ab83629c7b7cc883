/*
 * Draws a sticker bitmap like Image, but with opacity and a black drop shadow, using the border
 * paint as the bitmap's paint, and gives it a slightly smaller icon. Its border setters put a
 * shadow layer on that paint in the border colour, offset 5 pixels right and down, with a blur
 * equal to the border width.
 */
package com.landalin.wallpaperslib.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.landalin.wallpaperslib.utils.Graphics;

public class Sticker extends Image
{
	public Sticker( Bitmap img)
	{
		super(img);
		category = STICKER;
	}
	
	public Sticker()
	{
		category = STICKER;
	}
	
	
	public void createIcon()
	{
		if( image == null )
			return;
		
		// A 135x135 icon, 15 pixels smaller than ICON_SIZE.
		Bitmap bmp = Bitmap.createScaledBitmap(image, ICON_SIZE-15, ICON_SIZE-15, false);
		bmp = Graphics.roundBitmap(bmp, 75);
		
		icon = bmp;
	}	
	
	public void draw(Canvas canvasdraw, boolean isPreview)
	{
		canvasdraw.save();
		
		int originX = image.getWidth() / 2;
		int originY = image.getHeight() / 2;

		transform.setTranslate(center_x - originX, center_y - originY);

		container.setCorners( rotateAndScale(-angle, scaleFactor, center_x, center_y) );
		
		canvasdraw.concat(transform);
		
		if(borderPaint != null)
		{
			borderPaint.getColor();
			borderPaint.getStrokeWidth();
		}
		
		Bitmap buf = Graphics.getAlphaBitmap(image, alpha);
		
	    Bitmap btmp = Graphics.getBitmapWithShadow(buf, Color.BLACK, shadowSize, shadowDistance, shadowDistance);
	    // borderPaint is null until a border is set, and in that case the bitmap is drawn with no
	    // paint.
	    canvasdraw.drawBitmap( btmp, 0, 0, borderPaint);
	
		drawAngleCrossLines(canvasdraw, originX, originY, angle, selected, isPreview);

		if (selected && !isPreview) 
		{
			container.setRect(	-boxPadding, -boxPadding, 
								image.getWidth() +  boxPadding, image.getHeight() + boxPadding);
			container.draw(canvasdraw);
		}
		canvasdraw.restore();
		drawCrossLines(canvasdraw,selected, isPreview);
		if(container.isCorners && selected && !isPreview)
			container.drawCorners(canvasdraw);			
	}	
	
	public void setBorder(int width, int color)
	{
    	if(borderPaint==null)
    		borderPaint = new Paint();
    	
		// Width goes first, so setBorderColor then builds the shadow layer with the new width as
		// its blur and the new colour.
		setBorderWidth( width);
		setBorderColor( color);
		createIcon();
	}
	
	public void setBorderColor(int color)
	{
		if(borderPaint==null)
			borderPaint = new Paint();
	    
		// The blur radius comes from the current stroke width, which is 0 on a fresh paint.
		borderPaint.setShadowLayer(borderPaint.getStrokeWidth(), 5, 5, color);
		borderPaint.setStyle(Paint.Style.STROKE);		
	    borderPaint.setColor(color);
	    borderPaint.setAlpha(alpha);
	}	    
	    
	
	public void setBorderWidth(int width)
	{
		if(borderPaint==null)
			borderPaint = new Paint();
		    
		borderPaint.setShadowLayer(width, 5, 5, borderPaint.getColor());
		borderPaint.setStyle(Paint.Style.STROKE);	
	    borderPaint.setStrokeWidth(width);
	    borderPaint.setAlpha(alpha);	 
	}	    
	    
}
