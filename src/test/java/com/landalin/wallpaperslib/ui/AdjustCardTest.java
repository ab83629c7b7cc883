package com.landalin.wallpaperslib.ui;

import static com.landalin.wallpaperslib.ui.AdjustActivityTest.editor;
import static com.landalin.wallpaperslib.ui.AdjustActivityTest.holdsText;
import static com.landalin.wallpaperslib.ui.AdjustActivityTest.nextGalleryPicture;
import static com.landalin.wallpaperslib.ui.AdjustActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.landalin.testing.TestContent;
import com.landalin.wallpaperslib.R;
import com.landalin.wallpaperslib.data.Constants;
import com.landalin.wallpaperslib.utils.Utils;
import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

/**
 * The editors in card mode: AdjustActivity (greeting in EditorView) and AdjustActivityNew (the
 * wishView sticker).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdjustCardTest {

    @Before
    public void setUp() throws Exception {
        TestContent.start();
    }

    @After
    public void tearDown() {
        TestContent.stop();
    }

    /** Mean y of the drawn (non-transparent) pixels and their count; what the editor holds. */
    private static float[] drawn(View view, java.util.function.IntPredicate colour) {
        Bitmap bitmap = Utils.getBmpFromView(view);
        float sumY = 0, count = 0;
        for (int y = 0; y < bitmap.getHeight(); y += 2)
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) > 200 && colour.test(pixel)) { sumY += y; count++; }
            }
        return new float[]{count == 0 ? -1 : sumY / count, count};
    }

    private AdjustActivity card() {
        AdjustActivity activity = Robolectric.buildActivity(AdjustActivity.class, editor(AdjustActivity.class, true)).setup().get();
        waitUntil(() -> activity.bmp[0] != null && drawn(activity.editorView, p -> true)[1] > 0);
        return activity;
    }

    private static void touch(View view, int action, float x, float y) {
        touch(view, action, x, y, 0);
    }

    private static void touch(View view, int action, float x, float y, long later) {
        long now = SystemClock.uptimeMillis() + later;
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void zoomHintShowsOnceAndTheFirstGreetingPictureLiesOnThePostcard() {
        AdjustActivity activity = card();
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(holdsText(hint.getWindow().getDecorView(), activity.getString(R.string.zoom_message)));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttons).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sendButton).getVisibility());
        hint.dismiss();
        card();
        assertTrue(ShadowDialog.getLatestDialog() == hint);
    }

    @Test
    public void wishesToolbarPicksAPictureOrAGreetingText() {
        AdjustActivity activity = card();
        LinearLayout pictures = activity.findViewById(R.id.wishesList);
        pictures.getChildAt(3).performClick(); // t12: keeps its own colour (blue)
        waitUntil(() -> drawn(activity.editorView, p -> Color.blue(p) > 200 && Color.red(p) < 100)[1] > 100);

        LinearLayout texts = activity.findViewById(R.id.greetingsList);
        waitUntil(() -> texts.getChildCount() == 3);
        texts.getChildAt(0).performClick();
        assertEquals("Happy holidays!", activity.editorView.getText());
    }

    @Test
    public void doubleTapOnTheTextOpensInputTextDialogToChangeIt() {
        AdjustActivity activity = card();
        activity.editorView.setText("Hello");
        float x = activity.editorView.getWidth() / 2f, y = activity.editorView.getHeight() / 2f;
        touch(activity.editorView, MotionEvent.ACTION_DOWN, x, y, 0);
        touch(activity.editorView, MotionEvent.ACTION_UP, x, y, 50);
        touch(activity.editorView, MotionEvent.ACTION_DOWN, x, y, 150);
        touch(activity.editorView, MotionEvent.ACTION_UP, x, y, 200);
        Dialog input = ShadowDialog.getLatestDialog();
        EditText text = input.findViewById(R.id.editText);
        assertEquals("Hello", text.getText().toString());
        text.setText("Happy birthday");
        input.findViewById(R.id.okButton).performClick();
        assertEquals("Happy birthday", activity.editorView.getText());
    }

    @Test
    public void colourOutlineAndShadowButtonsChangeTheGreeting() {
        AdjustActivity activity = card();
        activity.findViewById(R.id.colorButton).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((ColorPicker) picker.findViewById(R.id.picker)).setColor(0xFFFF0000);
        picker.findViewById(R.id.changeColorButton).performClick();
        int chosen = ((ColorPicker) picker.findViewById(R.id.picker)).getColor();
        assertEquals(chosen, activity.wishColor);
        assertTrue(drawn(activity.editorView, p -> Math.abs(Color.red(p) - Color.red(chosen)) <= 2
                && Math.abs(Color.green(p) - Color.green(chosen)) <= 2 && Math.abs(Color.blue(p) - Color.blue(chosen)) <= 2)[1] > 0);

        activity.findViewById(R.id.outlineButton).performClick();
        assertTrue(activity.editorView.isOutline);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.outlineColorButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.outlineSizeSeekBar).getVisibility());
        activity.findViewById(R.id.outlineButton).performClick();
        assertFalse(activity.editorView.isOutline);
        assertEquals(View.GONE, activity.findViewById(R.id.outlineSizeSeekBar).getVisibility());

        assertTrue(activity.editorView.isShadow);
        activity.findViewById(R.id.shadowButton).performClick();
        assertFalse(activity.editorView.isShadow);
    }

    @Test
    public void secondEditorPicksTintsSendsAndGoesBack() {
        AdjustActivityNew activity = Robolectric.buildActivity(AdjustActivityNew.class, editor(AdjustActivityNew.class, true)).setup().get();
        waitUntil(() -> activity.bmp[0] != null && activity.wishView.getDrawable() != null);
        ShadowDialog.getLatestDialog().dismiss(); // the zoom hint
        assertEquals(View.GONE, activity.findViewById(R.id.textTools).getVisibility());
        Object first = activity.wishView.getDrawable();
        ((LinearLayout) activity.findViewById(R.id.wishesList)).getChildAt(2).performClick();
        waitUntil(() -> activity.wishView.getDrawable() != first);
        assertNotSame(first, activity.wishView.getDrawable());

        ((LinearLayout) activity.findViewById(R.id.colorsList)).getChildAt(3).performClick();
        assertEquals(new PorterDuffColorFilter(Constants.colors[3], PorterDuff.Mode.SRC_ATOP), activity.wishView.getColorFilter());

        ByteArrayOutputStream picture = nextGalleryPicture(activity);
        activity.findViewById(R.id.sendButton).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        Bitmap sent = BitmapFactory.decodeByteArray(picture.toByteArray(), 0, picture.size());
        int[] at = new int[2];
        activity.wishView.getLocationOnScreen(at);
        int pixel = sent.getPixel(at[0] + activity.wishView.getWidth() / 2, at[1] + activity.wishView.getHeight() / 2);
        assertEquals(Color.red(Constants.colors[3]), Color.red(pixel), 12);

        activity.findViewById(R.id.backButton).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar));
    }
}
