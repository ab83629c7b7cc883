/*
 * Drives both editors in card mode, where a greeting lies over the postcard: text in editorView
 * for AdjustActivity and the wishView sticker for AdjustActivityNew. It also tests the Image,
 * Frame and Graphics drawing helpers on plain bitmaps. Gestures are built by hand as MotionEvents
 * and dispatched straight to the views. Their effect is measured from the pixels of the view as
 * Utils.getBmpFromView renders it, mainly through shape's pixel count, centroid and covariance.
 * Sending is checked by capturing the gallery write and comparing it with the screen. Tests that
 * turn on the simulated status bar leave it to tearDown to turn it off.
 */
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

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.landalin.testing.TestContent;
import com.landalin.wallpaperslib.R;
import com.landalin.wallpaperslib.data.Constants;
import com.landalin.wallpaperslib.objects.Frame;
import com.landalin.wallpaperslib.objects.Image;
import com.landalin.wallpaperslib.utils.Graphics;
import com.landalin.wallpaperslib.utils.Utils;
import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

/**
 * The editors in card mode: AdjustActivity (greeting in EditorView) and AdjustActivityNew (the
 * wishView sticker).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdjustCardTest {

    @Rule
    public final ExternalResource content = TestContent.server();

    @After
    public void tearDown() throws Exception {
        // This runs after every test, including failed ones, so the status bar one test turned on
        // is off when the next test starts.
        statusBar(false);
    }

    /** Puts Robolectric's simulated status bar over the window, as on a phone, or takes it off. */
    private static void statusBar(boolean on) throws Exception {
        // SystemUi and its members are reached by reflection with setAccessible. The names used
        // here must match the Robolectric version on the classpath, or the lookups throw.
        Class<?> ui = Class.forName("org.robolectric.shadows.SystemUi");
        Method forDisplay = ui.getDeclaredMethod("systemUiForDefaultDisplay");
        Method set = ui.getDeclaredMethod("setStatusBarBehavior", Class.forName("org.robolectric.shadows.SystemUi$StatusBarBehavior"));
        Field behaviour = ui.getDeclaredField(on ? "STANDARD_STATUS_BAR" : "NO_STATUS_BAR");
        forDisplay.setAccessible(true);
        set.setAccessible(true);
        behaviour.setAccessible(true);
        // Both invoke calls pass null receivers, because systemUiForDefaultDisplay and the
        // behaviour constants are static.
        set.invoke(forDisplay.invoke(null), behaviour.get(null));
    }

    /** Of the drawn pixels: count, mean x, mean y, variance of x and of y, covariance of x and y. */
    private static double[] shape(View view) {
        Bitmap bitmap = Utils.getBmpFromView(view);
        double n = 0, x = 0, y = 0, xx = 0, yy = 0, xy = 0;
        for (int j = 0; j < bitmap.getHeight(); j++)
            for (int i = 0; i < bitmap.getWidth(); i++)
                if (Color.alpha(bitmap.getPixel(i, j)) > 200) { n++; x += i; y += j; xx += i * i; yy += j * j; xy += i * j; }
        // If no pixel is drawn, n is 0 and every mean comes out NaN.
        x /= n; y /= n;
        // Variance and covariance come from raw sums as mean of products minus product of means.
        // For example, pixels at x 0 and 2 give mean 1 and x variance (0 + 4) / 2 - 1 = 1.
        return new double[]{n, x, y, xx / n - x * x, yy / n - y * y, xy / n - x * y};
    }

    /** One event with a finger at each (x, y) pair. */
    private static void fingers(View view, int action, float... xy) {
        fingersFrom(view, 0, action, xy);
    }

    /** As fingers, with the pointer ids counted from firstId. */
    private static void fingersFrom(View view, int firstId, int action, float... xy) {
        // xy is laid out as x0, y0, x1, y1 and so on, so the pointer count is half its length and
        // an odd last value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = firstId + i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime. The remaining arguments are meta
        // state 0, buttons 0, precision 1 in x and y, device 0, no edge flags, a touchscreen
        // source and no flags.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(event);
        // recycle returns the event to the pool once dispatch has returned, so views must not keep
        // a reference to it.
        event.recycle();
    }

    /** A second finger comes down at (x2, y2), both move to the next points, then both lift. */
    private static void twoFingers(View view, float x1, float y1, float x2, float y2, float... moves) {
        fingers(view, MotionEvent.ACTION_DOWN, x1, y1);
        // Putting pointer index 1 into the action bits tells the view that the second pointer, not
        // the first, went down.
        fingers(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x1, y1, x2, y2);
        for (int i = 0; i < moves.length; i += 4) {
            // moves holds groups of four values: the new x1, y1, x2 and y2 for each step. The last
            // group carries on into the lift events below.
            x1 = moves[i]; y1 = moves[i + 1]; x2 = moves[i + 2]; y2 = moves[i + 3];
            fingers(view, MotionEvent.ACTION_MOVE, x1, y1, x2, y2);
        }
        fingers(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x1, y1, x2, y2);
        fingers(view, MotionEvent.ACTION_UP, x1, y1);
    }

    private static void drag(View view, double x, double y, double dx, double dy) {
        fingers(view, MotionEvent.ACTION_DOWN, (float) x, (float) y);
        // A halfway move comes first, so the view gets two moves: the second ends dx, dy from the
        // start and the lift happens there.
        fingers(view, MotionEvent.ACTION_MOVE, (float) (x + dx / 2), (float) (y + dy / 2));
        fingers(view, MotionEvent.ACTION_MOVE, (float) (x + dx), (float) (y + dy));
        fingers(view, MotionEvent.ACTION_UP, (float) (x + dx), (float) (y + dy));
    }

    /**
     * Sends the card and checks that the shared picture is what the screen shows between the top
     * buttons and the bottom toolbar: the postcard with the greeting where it stands.
     */
    private static void sendsWhatTheScreenShows(Activity activity) {
        ByteArrayOutputStream picture = nextGalleryPicture(activity);
        activity.findViewById(R.id.sendButton).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        Bitmap sent = BitmapFactory.decodeByteArray(picture.toByteArray(), 0, picture.size());
        View photo = activity.findViewById(R.id.photo);
        // The screen image is the photo's parent rendered whole, so it includes the greeting
        // layered over the postcard.
        Bitmap screen = Utils.getBmpFromView((View) photo.getParent());
        assertEquals(photo.getWidth(), sent.getWidth());
        assertEquals(photo.getHeight(), sent.getHeight());
        // Only the rows between the bottom of the back button and the top of the toolbar are
        // compared, the area where no controls cover the postcard.
        int from = activity.findViewById(R.id.backButton).getBottom(), to = activity.findViewById(R.id.wishesToolbar).getTop();
        int differ = 0;
        for (int y = from; y < to; y++)
            for (int x = 0; x < sent.getWidth(); x++) {
                int a = sent.getPixel(x, y), b = screen.getPixel(x, y);
                // A pixel counts as different when its summed channel differences exceed 60 of a
                // possible 765.
                if (Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) > 60) differ++;
            }
        // Under 2% of the compared pixels may differ. For example, 1000 rows at width 1080 allow
        // at most 21599.
        assertTrue(differ < (to - from) * sent.getWidth() / 50);
    }

    /** Mean y of the drawn (non-transparent) pixels and their count; what the editor holds. */
    private static float[] drawn(View view, java.util.function.IntPredicate colour) {
        Bitmap bitmap = Utils.getBmpFromView(view);
        float sumY = 0, count = 0;
        // Only every second row and column is sampled, so the count is about a quarter of the
        // matching pixels. The mean is -1 when nothing matches.
        for (int y = 0; y < bitmap.getHeight(); y += 2)
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) > 200 && colour.test(pixel)) { sumY += y; count++; }
            }
        return new float[]{count == 0 ? -1 : sumY / count, count};
    }

    private AdjustActivity card() {
        AdjustActivity activity = Robolectric.buildActivity(AdjustActivity.class, editor(AdjustActivity.class, true)).setup().get();
        // The wait also needs drawn pixels in editorView, because the greeting picture appears
        // after the photo has loaded.
        waitUntil(() -> activity.bmp[0] != null && drawn(activity.editorView, p -> true)[1] > 0);
        return activity;
    }

    private static void touch(View view, int action, float x, float y) {
        touch(view, action, x, y, 0);
    }

    private static void touch(View view, int action, float x, float y, long later) {
        // later moves both times forward, so events with growing offsets look spaced in time
        // without any real waiting.
        long now = SystemClock.uptimeMillis() + later;
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void zoomHintShowsOnceAndTheFirstGreetingPictureLiesOnThePostcard() {
        AdjustActivity activity = card();
        // The zoom hint is the dialog shown when a card opens; while it shows, the buttons bar is
        // hidden and the send button is visible.
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(holdsText(hint.getWindow().getDecorView(), activity.getString(R.string.zoom_message)));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttons).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sendButton).getVisibility());
        hint.dismiss();
        double[] first = shape(activity.editorView);
        AdjustActivity again = card(); // the picture now comes from Glide's memory at once
        // Opening the card again shows no new dialog, so the hint appears only once.
        assertTrue(ShadowDialog.getLatestDialog() == hint);
        // The centroid's x and y agree within a pixel, so both openings put the greeting picture
        // in the same place.
        assertEquals(first[1], shape(again.editorView)[1], 1);
        assertEquals(first[2], shape(again.editorView)[2], 1);
    }

    @Test
    public void wishesToolbarPicksAPictureOrAGreetingText() {
        AdjustActivity activity = card();
        LinearLayout pictures = activity.findViewById(R.id.wishesList);
        pictures.getChildAt(3).performClick(); // t12: keeps its own colour (blue)
        // The test waits until more than 100 sampled pixels are strongly blue with little red,
        // which means the chosen picture has been drawn.
        waitUntil(() -> drawn(activity.editorView, p -> Color.blue(p) > 200 && Color.red(p) < 100)[1] > 100);

        LinearLayout texts = activity.findViewById(R.id.greetingsList);
        // The greeting texts load later; three entries are expected before the first is picked.
        waitUntil(() -> texts.getChildCount() == 3);
        texts.getChildAt(0).performClick();
        assertEquals("Happy holidays!", activity.editorView.getText());
    }

    @Test
    public void doubleTapOnTheTextOpensInputTextDialogToChangeIt() {
        AdjustActivity activity = card();
        activity.editorView.setText("Hello");
        float x = activity.editorView.getWidth() / 2f, y = activity.editorView.getHeight() / 2f;
        // Two 50 ms taps, starting 150 ms apart at the centre of the view, make up the double tap.
        touch(activity.editorView, MotionEvent.ACTION_DOWN, x, y, 0);
        touch(activity.editorView, MotionEvent.ACTION_UP, x, y, 50);
        touch(activity.editorView, MotionEvent.ACTION_DOWN, x, y, 150);
        touch(activity.editorView, MotionEvent.ACTION_UP, x, y, 200);
        Dialog input = ShadowDialog.getLatestDialog();
        EditText text = input.findViewById(R.id.editText);
        assertEquals("Hello", text.getText().toString());
        waitUntil(() -> activity.greetingsList != null);
        // aiButton is pressed once for each entry in greetingsList.
        for (int i = 0; i < activity.greetingsList.size(); i++) input.findViewById(R.id.aiButton).performClick();
        assertEquals(activity.greetingsList.get(0), text.getText().toString()); // past the last: the first again
        text.setText("Happy birthday");
        input.findViewById(R.id.okButton).performClick();
        assertEquals("Happy birthday", activity.editorView.getText());

        // and the text may be cleared
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(activity.editorView, MotionEvent.ACTION_DOWN, x, y, 0);
        touch(activity.editorView, MotionEvent.ACTION_UP, x, y, 50);
        touch(activity.editorView, MotionEvent.ACTION_DOWN, x, y, 150);
        touch(activity.editorView, MotionEvent.ACTION_UP, x, y, 200);
        input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.editText)).setText("");
        input.findViewById(R.id.okButton).performClick();
        assertEquals("", activity.editorView.getText());
    }

    @Test
    public void colourOutlineAndShadowButtonsChangeTheGreeting() {
        AdjustActivity activity = card();
        activity.findViewById(R.id.colorButton).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((ColorPicker) picker.findViewById(R.id.picker)).setColor(0xFFFF0000);
        picker.findViewById(R.id.changeColorButton).performClick();
        // The comparison uses the colour the picker holds after the press, not the red constant
        // passed in, and allows a tolerance of 2 per channel when searching the drawn pixels.
        int chosen = ((ColorPicker) picker.findViewById(R.id.picker)).getColor();
        assertEquals(chosen, activity.wishColor);
        assertTrue(drawn(activity.editorView, p -> Math.abs(Color.red(p) - Color.red(chosen)) <= 2
                && Math.abs(Color.green(p) - Color.green(chosen)) <= 2 && Math.abs(Color.blue(p) - Color.blue(chosen)) <= 2)[1] > 0);

        // Outline toggles on each press: on shows the outline colour and size controls, off hides
        // the size bar again (GONE).
        activity.findViewById(R.id.outlineButton).performClick();
        assertTrue(activity.editorView.isOutline);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.outlineColorButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.outlineSizeSeekBar).getVisibility());
        activity.findViewById(R.id.outlineButton).performClick();
        assertFalse(activity.editorView.isOutline);
        assertEquals(View.GONE, activity.findViewById(R.id.outlineSizeSeekBar).getVisibility());

        // Shadow is on from the start, so one press turns it off.
        assertTrue(activity.editorView.isShadow);
        activity.findViewById(R.id.shadowButton).performClick();
        assertFalse(activity.editorView.isShadow);
    }

    @Test
    public void dragMovesTheGreeting() {
        AdjustActivity activity = card();
        double[] before = shape(activity.editorView);
        // The drag starts at the centroid, so the touch lands on the greeting. The centroid must
        // then move by the same -50, -80 within 2 pixels.
        drag(activity.editorView, before[1], before[2], -50, -80);
        double[] after = shape(activity.editorView);
        assertEquals(before[1] - 50, after[1], 2);
        assertEquals(before[2] - 80, after[2], 2);
    }

    @Test
    public void pinchScalesTheGreeting() {
        AdjustActivity activity = card();
        double[] before = shape(activity.editorView);
        float x = (float) before[1], y = (float) before[2];
        // Each finger starts half the minimum scaling span plus 5 from the centre, so the gap just
        // exceeds that minimum. For example, a minimum of 100 gives span 55 and a gap of 110.
        float span = ViewConfiguration.get(activity).getScaledMinimumScalingSpan() / 2f + 5;
        // The fingers first spread to span + 20 on each side, then to 1.5 times that distance, a
        // further 1.5-fold stretch.
        twoFingers(activity.editorView, x, y - span, x, y + span, x, y - span - 20, x, y + span + 20, x, y - 1.5f * (span + 20), x, y + 1.5f * (span + 20));
        double[] after = shape(activity.editorView);
        // Pixel count grows with area, so a 1.5 linear scale is expected as 2.25 times as many
        // drawn pixels, within 0.2.
        assertEquals(1.5 * 1.5, after[0] / before[0], 0.2);
    }

    @Test
    public void rotateTurnsTheGreetingWithTheFingers() {
        AdjustActivity activity = card();
        double[] before = shape(activity.editorView);
        float x = (float) before[1], y = (float) before[2];
        // the line between the fingers turns 30 degrees clockwise
        twoFingers(activity.editorView, x - 60, y, x + 60, y, x - 52, y - 30, x + 52, y + 30);
        double[] after = shape(activity.editorView);
        // Turning keeps the pixel count within 10%. The correlation of x and y goes from near 0
        // for level text to above 0.3, because with y growing downward a clockwise turn makes x
        // and y rise together.
        assertEquals(before[0], after[0], before[0] * 0.1);
        assertEquals(0, before[5] / Math.sqrt(before[3] * before[4]), 0.1);
        assertTrue(after[5] / Math.sqrt(after[3] * after[4]) > 0.3);
    }

    @Test
    public void sendDrawsTheGreetingOnThePostcardWhereItStands() throws Exception {
        // The simulated status bar offsets the window content as on a phone, so the sent picture
        // must still match the screen with that offset in place.
        statusBar(true);
        AdjustActivity activity = card();
        double[] at = shape(activity.editorView);
        // The greeting is dragged straight down or up to the middle of the compared rows, so it
        // lies where the comparison looks.
        int middle = (activity.findViewById(R.id.backButton).getBottom() + activity.findViewById(R.id.wishesToolbar).getTop()) / 2;
        drag(activity.editorView, at[1], at[2], 0, middle - at[2]);
        sendsWhatTheScreenShows(activity);
    }

    @Test
    public void secondEditorMovesAndTurnsTheStickerAndSendsItWhereItStands() throws Exception {
        statusBar(true);
        AdjustActivityNew activity = Robolectric.buildActivity(AdjustActivityNew.class, editor(AdjustActivityNew.class, true)).setup().get();
        waitUntil(() -> activity.bmp[0] != null && activity.wishView.getDrawable() != null);
        View sticker = activity.wishView;
        float x = sticker.getX(), y = sticker.getY();
        // The drag starts at (100, 100) and moves by +20, -40. The wait is there because the
        // sticker's position changes after the events are handled.
        drag(sticker, 100, 100, 20, -40);
        waitUntil(() -> sticker.getX() != x);
        assertEquals(x + 20, sticker.getX(), 1);
        assertEquals(y - 40, sticker.getY(), 1);
        twoFingers(sticker, 100, 200, 220, 200, 104, 180, 216, 220); // turns about 18 degrees clockwise
        assertEquals(18, sticker.getRotation(), 2);
        // the first finger lifts, and the one left drags the sticker on from where it stands
        float x2 = sticker.getX(), y2 = sticker.getY();
        // Pointer 0 lifts through ACTION_POINTER_UP with index 0, then the remaining finger keeps
        // id 1. Moving it from (220, 200) to (250, 230) must shift the sticker by +30, +30 from
        // where it stood, with no jump.
        fingers(sticker, MotionEvent.ACTION_DOWN, 100, 200);
        fingers(sticker, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 220, 200);
        fingers(sticker, MotionEvent.ACTION_POINTER_UP, 100, 200, 220, 200);
        fingersFrom(sticker, 1, MotionEvent.ACTION_MOVE, 250, 230);
        fingersFrom(sticker, 1, MotionEvent.ACTION_UP, 250, 230);
        waitUntil(() -> sticker.getX() != x2);
        assertEquals(x2 + 30, sticker.getX(), 1);
        assertEquals(y2 + 30, sticker.getY(), 1);
        sendsWhatTheScreenShows(activity);
    }

    private static Bitmap plain(int width, int height, int colour) {
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, colour);
        // Bitmap.createBitmap from a pixel array gives an immutable bitmap of one solid colour.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888); // immutable
    }

    @Test
    public void editorPicturesKeepTheirOwnBitmapsAndTakeTheirScaleAndColour() {
        Bitmap picture = plain(100, 100, Color.RED);
        Image image = new Image(picture);
        image.setBox(Color.GREEN, 2);
        image.setIcon(picture);
        image.Destroy();
        // Destroy must not recycle a bitmap that was handed in from outside, even after it was set
        // as the icon too.
        assertFalse(picture.isRecycled());

        image = new Image(picture);
        image.setBox(Color.GREEN, 2);
        image.setCenterXY(500, 500);
        // Setting scale 2 twice must leave scale 2 and not 4. The 100-pixel picture then spans 400
        // to 600 around centre 500, so x 590 is red and x 610 is empty; a scale of 4 would reach
        // 700.
        image.setScaleFactor(2);
        image.setScaleFactor(2);
        Bitmap screen = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(screen), false);
        assertEquals(Color.RED, screen.getPixel(590, 500));
        assertEquals(0, screen.getPixel(610, 500));

        Frame frame = new Frame(new ColorDrawable(Color.WHITE), Color.BLUE);
        frame.setSize(10, 10);
        Bitmap framed = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(framed));
        // A white drawable in a frame with colour blue is drawn blue at the centre, so the frame
        // colour tints its drawable.
        assertEquals(Color.BLUE, framed.getPixel(5, 5));
    }

    @Test
    public void borderAndGlowSurroundTheWholePicture() {
        Bitmap bordered = Graphics.roundBitmap(plain(40, 40, Color.RED), 10, Color.BLUE, 8);
        // With a border width of 8, both x 1 and x 6 on the middle row fall inside the blue
        // border.
        assertEquals(Color.BLUE, bordered.getPixel(1, 20));
        assertEquals(Color.BLUE, bordered.getPixel(6, 20));

        Bitmap glowing = Graphics.highlightImage(plain(20, 20, Color.RED), Color.BLUE, 10);
        // With a glow of 10 the result is larger than the 20-pixel picture: x 28 exists and the
        // picture's own red shows at (15, 15). On both sides the glow has no red but some alpha,
        // and its alpha matches left and right within 2.
        int left = glowing.getPixel(1, 15), right = glowing.getPixel(28, 15);
        assertEquals(Color.RED, glowing.getPixel(15, 15));
        assertEquals(0, Color.red(left));
        assertTrue(Color.alpha(left) > 0);
        assertEquals(Color.alpha(right), Color.alpha(left), 2);
    }

    @Test
    public void secondEditorPicksTintsSendsAndGoesBack() {
        AdjustActivityNew activity = Robolectric.buildActivity(AdjustActivityNew.class, editor(AdjustActivityNew.class, true)).setup().get();
        waitUntil(() -> activity.bmp[0] != null && activity.wishView.getDrawable() != null);
        ShadowDialog.getLatestDialog().dismiss(); // the zoom hint
        // The text tools are GONE in the sticker editor.
        assertEquals(View.GONE, activity.findViewById(R.id.textTools).getVisibility());
        Object first = activity.wishView.getDrawable();
        ((LinearLayout) activity.findViewById(R.id.wishesList)).getChildAt(2).performClick();
        // Picking the third picture replaces the sticker's drawable, which is compared by
        // identity.
        waitUntil(() -> activity.wishView.getDrawable() != first);
        assertNotSame(first, activity.wishView.getDrawable());

        ((LinearLayout) activity.findViewById(R.id.colorsList)).getChildAt(3).performClick();
        // PorterDuffColorFilter compares by colour and mode, so the sticker must carry the fourth
        // colour in SRC_ATOP mode.
        assertEquals(new PorterDuffColorFilter(Constants.colors[3], PorterDuff.Mode.SRC_ATOP), activity.wishView.getColorFilter());

        ByteArrayOutputStream picture = nextGalleryPicture(activity);
        activity.findViewById(R.id.sendButton).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        Bitmap sent = BitmapFactory.decodeByteArray(picture.toByteArray(), 0, picture.size());
        int[] at = new int[2];
        activity.wishView.getLocationOnScreen(at);
        // The sent pixel is read at the sticker's centre in screen coordinates, which assumes the
        // sent picture lines up with the screen. Its red must be within 12 of the tint.
        int pixel = sent.getPixel(at[0] + activity.wishView.getWidth() / 2, at[1] + activity.wishView.getHeight() / 2);
        assertEquals(Color.red(Constants.colors[3]), Color.red(pixel), 12);

        activity.findViewById(R.id.backButton).performClick();
        // Back from the sticker editor shows the rating dialog, identified by its rating bar.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar));
    }
}
