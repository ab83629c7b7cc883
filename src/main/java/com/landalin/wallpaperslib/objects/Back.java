/*
 * Draws a bitmap layer centred on its centre point, scaled and rotated, with rounded corners,
 * opacity and a black drop shadow, plus an optional border and, when selected outside preview,
 * guide lines and a padded selection box. Transform, corner and touch handling come from Image.
 */
package com.landalin.wallpaperslib.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.landalin.wallpaperslib.utils.Graphics;

public class Back extends Image
{
	public Back()
	{
		category = BACK;
	}

	public Back(Bitmap img)
	{
		super(img);
		category = BACK;
	}

	public void draw(Canvas canvasdraw, boolean isPreview)
	{
		canvasdraw.save();

		int originX = image.getWidth() / 2;
		int originY = image.getHeight() / 2;

		// setTranslate resets the matrix, so the scale and rotation that rotateAndScale appends
		// next do not pile up from frame to frame; a 200x100 bitmap centred at (500,400) starts at
		// (400,350).
		transform.setTranslate(center_x - originX, center_y - originY);

		container.setCorners( rotateAndScale(-angle, scaleFactor, center_x, center_y) );
				
		canvasdraw.concat(transform);
		
		Bitmap img = Graphics.roundBitmap(image,radius);
		img = Graphics.getAlphaBitmap(img, alpha);
	    Bitmap btmp = Graphics.getBitmapWithShadow(img, Color.BLACK, shadowSize, shadowDistance, shadowDistance);
	    canvasdraw.drawBitmap( btmp, 0, 0, null);
	    
	    if(borderRect != null)
	    	canvasdraw.drawRoundRect(borderRect, radius, radius, borderPaint);
	    
		drawAngleCrossLines(canvasdraw, originX, originY, angle, selected, isPreview);

		if (selected && !isPreview)
		{
			container.setRect(	-boxPadding, -boxPadding, 
					image.getWidth() +  boxPadding, image.getHeight() + boxPadding);	
			container.draw(canvasdraw);
		}
		// Restoring first puts the following cross lines in view coordinates, unaffected by
		// rotation and scale.
		canvasdraw.restore();
		drawCrossLines(canvasdraw,selected, isPreview);
		if(container.isCorners && selected && !isPreview)
			container.drawCorners(canvasdraw);
	}
}
