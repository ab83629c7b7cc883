/*
 * Renders QuoteView into a bitmap using Robolectric's native graphics. Measuring with an exact
 * width of 300 and at most 100 in height still gives a height of 300, so the view sizes itself
 * square from its width. A bitmap passed to save is drawn inset by water_mark_padding from the
 * bottom-right corner.
 */
package com.landalin.wallpaperslib.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.landalin.wallpaperslib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuoteViewTest {

    @Test
    public void isSquareAndDrawsTheSavedWatermarkInItsBottomRightCorner() {
        Context context = RuntimeEnvironment.getApplication();
        QuoteView view = new QuoteView(context);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredHeight());
        view.layout(0, 0, 300, 300);

        Bitmap mark = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        mark.eraseColor(Color.RED);
        view.save(mark);
        Bitmap shot = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));

        int padding = context.getResources().getDimensionPixelSize(R.dimen.water_mark_padding);
        // The 20-pixel mark spans from 300 - padding - 20 to 300 - padding. A probe 10 px inside
        // it is red, and one 30 px in, left of the mark, is still transparent (0).
        assertEquals(Color.RED, shot.getPixel(300 - padding - 10, 300 - padding - 10));
        assertEquals(0, shot.getPixel(300 - padding - 30, 300 - padding - 10));
    }
}
