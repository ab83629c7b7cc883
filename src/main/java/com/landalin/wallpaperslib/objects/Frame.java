/*
 * Holds a drawable frame overlay that is tinted by multiplying its pixels with a colour and sized
 * by setting its bounds from (0,0) to the given width and height.
 */
package com.landalin.wallpaperslib.objects;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class Frame
{
	int color;
	int width, height;
	Drawable frameImg;
	public Frame()
	{
	}
	public void Destroy()
	{
		frameImg = null;
	}
	
	public void draw(Canvas canvas)
	{
		if(frameImg != null)
			frameImg.draw(canvas);
	}
	
	public int getColor()
	{
		return color;
	}
	
	public void setColor( int Color)
	{
		// Without a drawable nothing is stored, so getColor keeps its last value.
		if(frameImg == null)
			return;
		color = Color;
	    // mutate lets the filter change this drawable alone rather than others sharing its state;
	    // multiplying by white leaves pixels unchanged.
	    frameImg.mutate().setColorFilter(Color, PorterDuff.Mode.MULTIPLY );
	}
	
	public void setImg( Drawable img)
	{
		frameImg = img;
	}

	public void setSize( int w, int h)
	{
		if(frameImg == null)
			return;
		width = w;
		height = h;
		frameImg.setBounds(0, 0, w, h);
	}
	
	public Frame( Drawable img)
	{
		frameImg = img;
		setColor(Color.WHITE);
	}
	
	public Frame( Drawable img, int Color)
	{
		frameImg = img;
		setColor(Color);
	}	
	
	public Frame( Drawable img, int Color, int w, int h)
	{
		frameImg = img;
		setColor( Color);
		width = w;
		height = h; 
		frameImg.setBounds(0, 0, width, height);
	}	
	
}
