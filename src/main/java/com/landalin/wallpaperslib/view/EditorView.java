/*
 * Custom view that holds one editable object at a time, either a bitmap image or a text, and lets
 * the user drag, pinch-scale and rotate it, double-tap the text to edit it, and restyle it with
 * color, outline and shadow. Every touch event goes first to three detectors, then to a manual
 * drag tracker that moves whichever object the finger landed on. For images, defWish keeps the
 * recolored base bitmap and wish shows the composite. setColor, setBorder and setShadow rebuild
 * that composite from the base, so effects do not stack. setImage and setText each destroy the
 * other object, and the view size recorded on measure or resize places new objects at the centre.
 */
package com.landalin.wallpaperslib.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.view.MotionEventCompat;

import com.landalin.wallpaperslib.R;
import com.landalin.wallpaperslib.dialogs.InputTextDialog;
import com.landalin.wallpaperslib.objects.Image;
import com.landalin.wallpaperslib.objects.Sticker;
import com.landalin.wallpaperslib.objects.Text;
import com.landalin.wallpaperslib.ui.AdjustActivity;
import com.landalin.wallpaperslib.ui.WishesToolbar;
import com.landalin.wallpaperslib.utils.Graphics;
import com.landalin.wallpaperslib.utils.RotationGestureDetector;

public class EditorView extends View implements RotationGestureDetector.OnRotationGestureListener {
    /**
     * Pointer id followed by the drag; ACTION_POINTER_UP hands it to another finger so dragging
     * continues after the first one lifts.
     */
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
    private ScaleGestureDetector scaleGestureDetector;
    private RotationGestureDetector mRotationDetector;
    /**
     * Last per-event ratio from the scale detector, clamped to 0.3..3.0 before it is applied.
     */
    private float scaleFactor = 1.0f;

    GestureDetector gestureDetector;
    /**
     * True while the current gesture started on the object; ACTION_MOVE drags only then.
     */
    boolean selected;
    final int NEAR_CENTER = 15;
    final float NEAR_ZERO = 1.0f;
    /**
     * Previous position of the active pointer; each move applies only the delta from here.
     */
    float mLastTouchX;
    float mLastTouchY;

    /**
     * Read by setColor, setBorder and setShadow when they rebuild the image bitmap; on by default.
     */
    public boolean isShadow = true;
    /**
     * A stroke is added to the image only when this is set and the border width is positive.
     */
    public boolean isOutline;
    Image wish;
    /**
     * After either setImage or setText, at most one of wish and wishText is non-null.
     */
    Text wishText;
    Image defWish;                  // Default иконка рисунка, с дефолтным цветом
    /**
     * Copy made on the first setText and kept in step with the text string.
     */
    Text defWishText;
    /**
     * Runs during field initialisation, before the constructor body; it is null outside
     * AdjustActivity (AdjustActivityNew inflates the same layout), and setText and the double-tap
     * dialog then have no activity to use.
     */
    AdjustActivity adjustActivity = getActivity() instanceof AdjustActivity ? (AdjustActivity) getActivity() : null;

    Context mContext;
    /**
     * Drawn at the bottom-right corner by drawWaterMark; null skips it.
     */
    Bitmap waterMark;

    //Флаг сохранения - при сохранении убираем рамку и центр указатели
    //а также рисуем водяной знак
    private boolean isSave;
    /**
     * When set, drawWaterMark skips the watermark even while saving.
     */
    boolean waterMarkRemoved;

    @Override
    public void onDraw(Canvas canvas){
        super.onDraw(canvas);
        // Text is drawn before the image and the watermark last, so the watermark sits on top of
        // both.
        if(wishText != null) wishText.draw(canvas, isSave);
        if(wish != null) wish.draw(canvas, isSave);

        drawWaterMark(canvas);
    }

    @Override
    public void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        //Убираем ускорение для рисованного
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        Log.i("onSize= ", "true");
        // These sizes centre new objects and place the watermark.
        width = xNew;
        height = yNew;

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size from the spec whatever its mode, so the view fills what the parent
        // offers; under UNSPECIFIED the size may be 0.
        width = View.MeasureSpec.getSize(widthMeasureSpec);

        height = View.MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    int width;
    int height;

    @Override
    public boolean onTouchEvent(MotionEvent evt) {

        int pointerIndex;

        // All three detectors see every event before the drag logic, so pinch and rotate work
        // alongside dragging, and the view is redrawn after each event.
        gestureDetector.onTouchEvent(evt);
        scaleGestureDetector.onTouchEvent(evt);
        mRotationDetector.onTouchEvent(evt);

        invalidate();

        // The masked action, so ACTION_POINTER_UP matches whichever pointer index lifts.
        switch (evt.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                final int ind = MotionEventCompat.getActionIndex(evt);
                final float x = MotionEventCompat.getX(evt, ind);
                final float y = MotionEventCompat.getY(evt, ind);

                // Remember where we started (for dragging)
                mLastTouchX = x;
                mLastTouchY = y;
                // Save the ID of this pointer (for dragging)
                mActivePointerId = MotionEventCompat.getPointerId(evt, 0);

                // Hit test at the down point; if both objects existed the text result would win,
                // but setImage and setText leave only one.
                if (wish != null) selected = wish.isTouched(x, y);
                if (wishText != null) selected = wishText.isTouched(x, y);

                break;
            }
            case MotionEvent.ACTION_MOVE: {

                // Moves that did not start on the object are ignored.
                if (!selected) break;

                // Find the index of the active pointer and fetch its position
                pointerIndex = MotionEventCompat.findPointerIndex(evt, mActivePointerId);
                Log.e("pointerIndex= ", Integer.toString(pointerIndex));
                // findPointerIndex returns -1 when the tracked pointer is not in this event, so
                // the move is skipped.
                if (pointerIndex >= 0) {
                    final float x = MotionEventCompat.getX(evt, pointerIndex);
                    final float y = MotionEventCompat.getY(evt, pointerIndex);

                    // Calculate the distance moved
                    final float dx = x - mLastTouchX;
                    final float dy = y - mLastTouchY;

                    // An object was hit on down; the image takes priority, otherwise the text
                    // moves.
                    if(wish != null) {
                        wish.move((int) dx, (int) dy);
                    }
                    else {
                        wishText.move((int) dx, (int) dy);
                    }

                    // Remember this touch position for the next move event
                    mLastTouchX = x;
                    mLastTouchY = y;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                // Lifting the last finger ends the drag.
                selected = false;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {

                final int actionIndex = MotionEventCompat.getActionIndex(evt);
                final int pointerId = MotionEventCompat.getPointerId(evt, actionIndex);

                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = actionIndex == 0 ? 1 : 0;

                    mLastTouchX = MotionEventCompat.getX(evt, newPointerIndex);
                    mLastTouchY = MotionEventCompat.getY(evt, newPointerIndex);
                    mActivePointerId = MotionEventCompat.getPointerId(evt, newPointerIndex);

                }
                break;
            }


        }

        return super.onTouchEvent(evt);
    }


    float angle;

    @Override
    public boolean OnRotation(RotationGestureDetector rotationDetector) {
        angle = rotationDetector.getAngle();
        addAngle(angle);
        return true;
    }

    /**
     * Goes to the image if present, else to the text; one of them must exist, because the text
     * branch has no null check.
     */
    public void addAngle(float angle){
        if(wish != null) wish.addAngle(angle);
        else wishText.addAngle(angle);
    }

    public void addSticker(Bitmap sticker){
        Sticker st = new Sticker(sticker);
        st.setColor(Color.WHITE);
        st.setViewSize(width, height);
        st.setBox(Color.GREEN, 2);

        st.setCenterCrossColor(Color.WHITE);
        st.setCenterXY(width/2, height/2);
        st.select();
        invalidate();
    }

    public void updateSticker(Bitmap sticker){

    }

    /**
     * Null when no text has been set.
     */
    public Typeface getFont(){
        if(wishText != null) return wishText.getTypeface();
        else return null;
    }

    /**
     * Empty string when there is no text; the double-tap dialog opens with this value.
     */
    public String getText(){
        if(wishText == null) return "";
        else return wishText.getText();
    }

    public void updateImage(Bitmap image){
    }

    /**
     * No-op without text.
     */
    public void setAlignment(Layout.Alignment alignment){
        if(wishText == null){
            return;
        }
        wishText.setAlignment(alignment);
    }

    public class GestureListener extends
            GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent evt) {

            Log.e("doubleTapped= ", "TRUE");

            if (wishText != null) {
                new InputTextDialog(adjustActivity, getText()).show();
            }

            return true;
        }
    }

    /**
     * Shared by all three constructors; the detectors must exist before the first touch, as
     * onTouchEvent uses them without null checks.
     */
    private void init(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        mRotationDetector = new RotationGestureDetector(this);
        mContext = context;
    }

    public class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // getScaleFactor is the ratio since the previous scale event, e.g. 1.05; a reading of
            // 4.0 would be clamped to 3.0 and 0.1 to 0.3.
            scaleFactor = detector.getScaleFactor();
            Log.e("sf= ", Float.toString(scaleFactor));

            scaleFactor = Math.max(0.3f, Math.min(scaleFactor, 3.0f));
            updateScaleFactor(scaleFactor);

            invalidate();
            return true;
        }
    }

    /**
     * Same precedence and precondition as addAngle.
     */
    public void setAngle(float angle){
        if(wish != null) wish.setAngle(angle);
        else wishText.setAngle(angle);
    }

    /**
     * Same precedence and precondition as addAngle.
     */
    public void updateScaleFactor(float factor){
        if(wish != null) wish.updateScaleFactor(factor);
        else wishText.updateScaleFactor(factor);
    }

    public EditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.e("myapp.EditorView.2= ", "true");
        init(context);
    }

    public EditorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Log.i("EditorView.3= ", "true");
        init(context);
    }

    public EditorView(Context context) {
        super(context);
        Log.i("EditorView.1= ", "true");
        init(context);
    }

    //Рисует водяной знак при сохранении
    private void drawWaterMark(Canvas canvas){
        if(!isSave) return;
        if(waterMarkRemoved) return;
        if(waterMark == null) return;

        // Bottom-right placement: with width 1080, a 200 px wide mark and 16 px padding, x = 1080
        // - 200 - 16 = 864.
        int padding = getResources().getDimensionPixelSize(R.dimen.water_mark_padding);
        int x = width - waterMark.getWidth() - padding;
        int y = height - waterMark.getHeight() - padding;
        canvas.drawBitmap(waterMark, x, y, null);
    }

    private Activity getActivity() {
        Context context = getContext();
        // Walks the wrapper chain, e.g. a ContextThemeWrapper around an activity, until it finds
        // an Activity; a base that is not a wrapper ends the walk with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    public void setOnWishSelectListener(WishesToolbar.OnWishSelectListener listener){
        wishSelectListener = listener;
    }

    private void toCenterX(){
        if(wish != null){
            if(Math.abs(wish.getCenterX() - width/2) < NEAR_CENTER) {
                wish.setCenterXY(width / 2, wish.getCenterY());
            }
        }
        if(wishText != null){
            if(Math.abs(wishText.getCenterX() - width/2) < NEAR_CENTER) {
                wishText.setCenterXY(width / 2, wishText.getCenterY());
            }
        }
    }

    private void toCenterY(){
        if(wish != null){
            if(Math.abs(wish.getCenterY() - width/2) < NEAR_CENTER) {
                wish.setCenterXY(width / 2, wish.getCenterX());
            }
        }
        if(wishText != null){
            if(Math.abs(wishText.getCenterY() - width/2) < NEAR_CENTER) {
                wishText.setCenterXY(width / 2, wishText.getCenterX());
            }
        }
    }

    private void toZeroAngle(){
        if(wish != null){
            if(Math.abs(wish.getAngle()) < NEAR_ZERO) {
                wish.setAngle(0);
            }
        }

        if(wishText != null){
            if(Math.abs(wishText.getAngle()) < NEAR_ZERO) {
                wishText.setAngle(0);
            }
        }
    }

    /**
     * First call creates the image in yellow with a green box, centred and selected, and copies
     * its bitmap into defWish as the base; later calls replace the bitmap of both.
     */
    public void setImage(final Bitmap bitmap, boolean activateColor){
        if(wish == null) {
            wish = new Image();
            wish.setImage(bitmap);
            wish.setColor(Color.YELLOW);
            wish.setViewSize(width, height);
            wish.setBox(Color.GREEN, 2);

            wish.setCenterXY(width / 2, height / 2);
            wish.select();

            defWish = new Image(wish.getImg());
            defWish.setColor(wish.getColor());

            Log.e("WISH= ", "null");
        }
        else{
            Log.e("WISH= ", "not null");
            defWish.setImage(bitmap);
            wish.setImage(bitmap);
        }
        // Recoloring runs first because it rewrites defWish's base bitmap, which setBorder and
        // setShadow then build on.
        if(activateColor){
            Log.e("COLOR CHANGED TO: ", Integer.toString(wish.getColor()));
            setColor(wish.getColor());
        }

        setBorder(wish.getBorderWidth(), wish.getBorderColor());
        setShadow(isShadow);

        // Only one object is edited at a time, so any text is destroyed.
        if(wishText != null){
            wishText.Destroy();
            wishText = null;
        }

        invalidate();
    }

    private WishesToolbar.OnWishSelectListener wishSelectListener = new WishesToolbar.OnWishSelectListener() {
        @Override
        public void wishSelected(int position, String name) {
        }
    };

    // Функция установки цвета - применяется после каждой установки текста
    public void setColor(int color) {
        Log.e("setColor", "COLOR MUST BE CHANGE");

        if (wish != null) {
            wish.setColor(color);
            defWish.setColor(color);

            Bitmap bitmap = Graphics.replacePixels(defWish.getImg(), color);
            defWish.setImage(bitmap);

            // Stroke before shadow, so the shadow is cast by the outlined shape.
            if (isOutline && wish.getBorderWidth() > 0) {
                bitmap = Graphics.addStrokeGemini(bitmap, wish.getBorderWidth(), wish.getBorderColor());
            }

            if (isShadow) {
                bitmap = Graphics.getBitmapWithShadow(bitmap, Color.BLACK,
                        10, 10, 10);
            }

            wish.setImage(bitmap);
        }
        else{
            wishText.setColor(color);
        }

        invalidate();
    }

    public void setBorderWidth(int borderWidth){
        if(wish != null) setBorder(borderWidth, wish.getBorderColor());

        if(wishText != null) wishText.setBorderWidth(borderWidth);
        invalidate();
    }

    public void setBorderColor(int borderColor){
        if(wish != null) setBorder(wish.getBorderWidth(), borderColor);
        if(wishText != null){
            wishText.setBorderColor(borderColor);
            invalidate();
        }
    }

    /**
     * Rebuilds the image from defWish: the width is always stored, but the border color only when
     * the stroke is drawn; the shadow is then reapplied on top if enabled.
     */
    public void setBorder(int borderWidth, int borderColor){
        if(wish != null) {
            wish.setBorderWidth(borderWidth);
            Bitmap bitmap = defWish.getImg();

            if (isOutline && wish.getBorderWidth() > 0) {
                wish.setBorder(borderWidth, borderColor);
                bitmap = Graphics.addStrokeGemini(bitmap, borderWidth, borderColor);
                wish.setImage(bitmap);
            }
            else wish.setImage(bitmap);
            //Если уже есть тень, то меняем рамку вокруг тени
            if(isShadow){
                bitmap = wish.getImg();
                bitmap = Graphics.getBitmapWithShadow(bitmap, Color.BLACK,
                        10, 10, 10);
                wish.setImage(bitmap);
            }
        }
        if(wishText != null) wishText.setBorder(borderWidth, borderColor);

        invalidate();
    }

    public void setFont(Typeface typeface){
        // A null typeface is ignored.
        if(typeface != null && wishText != null){
            wishText.setTypeface(typeface);
            invalidate();
        }
    }

    /**
     * Forwards the value to whichever objects exist.
     */
    public void setShadowSize(int shadowSize){
        if(wish != null){
            wish.setShadowSize(shadowSize);
        }

        if(wishText != null){
            wishText.setShadowSize(shadowSize);
        }
    }

    public void setShadowDistance(int shadowDistance){
        if(wish != null){
            wish.setShadowDistance(shadowDistance);
        }
        if(wishText != null){
            wishText.setShadowDistance(shadowDistance);
        }
    }

    public void setShadowParams(int shadowSize, int shadowDistance){
        if(wish != null){
            wish.setShadowParams(shadowSize, shadowDistance);
        }
        if(wishText != null){
            wishText.setShadowParams(shadowSize, shadowDistance);
        }
    }

    public void setSize(float size){
        if(wish != null){
            wish.setSize(size);
        }

        if(wishText != null){
            wishText.setSize(size);
        }
    }

    /**
     * Rebuilds from defWish, first with the optional stroke and then the shadow; the argument is
     * only passed on to the objects.
     */
    public void setShadow(boolean isShadow){
        if(wish != null) {
            Bitmap bitmap;
            if (isOutline && wish.getBorderWidth() > 0) {
                bitmap = Graphics.addStrokeGemini(defWish.getImg(), wish.getBorderWidth(), wish.getBorderColor());
            }
            else bitmap = defWish.getImg();

            // The shadow image depends on the view-wide flag, not on the argument
            if(this.isShadow) {
                wish.setShadow(isShadow);
                bitmap = Graphics.getBitmapWithShadow(bitmap, Color.BLACK,
                        10, 10, 10);
            }
            wish.setImage(bitmap);
        }
        if(wishText != null) wishText.setShadow(isShadow);

        invalidate();
    }

    /**
     * First call creates the text in white at the default dimension size, centred and selected,
     * with a font loaded from the assets through adjustActivity; later calls change only the
     * string in wishText and its copy. Any image is destroyed at the end.
     */
    public void setText(String text){

        if(wishText == null) {
            wishText = new Text();
            wishText.setColor(Color.WHITE);
            int size = getResources().getDimensionPixelSize(R.dimen.text_def_size);
            wishText.setTextSize(size);
            wishText.setDefSize(wishText.getTextSize());
            wishText.setText(text);
            wishText.setViewSize(width, height);
            wishText.setBox(Color.GREEN, 2);
            wishText.setCenterCrossColor(Color.WHITE);
            wishText.setCenterXY(width / 2, height / 2);
            wishText.select();
            Typeface typeface = Typeface.createFromAsset(adjustActivity.getAssets(), "fonts/11535.ttf");
            wishText.setTypeface(typeface);

            // Copy taken after all defaults are set, so it carries the same style.
            defWishText = new Text(wishText);
        }
        else {
            wishText.setText(text);
            defWishText.setText(text);
        }

        Log.e("COLOR CHANGED TO: ", Integer.toString(wishText.getColor()));
        setColor(wishText.getColor());

        setBorder(wishText.getBorderWidth(), wishText.getBorderColor());
        setShadow(isShadow);

        if(wish != null) {
            wish.Destroy();
            wish = null;
        }

        invalidate();
    }
}
