/*
 * Drives the three adjustment sliders and forwards every progress change to one listener as a type
 * constant plus the raw progress value. The constructor looks up its views in the given activity
 * and sets each slider's range, so it must be built after that activity's setContentView. Progress
 * set from code fires the listener just like a user drag, which is how reset() makes the screen
 * rebuild its image.
 */
package com.landalin.wallpaperslib.ui;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.landalin.wallpaperslib.R;
import com.landalin.wallpaperslib.animation.Animations;

public class AdjustToolbar implements SeekBar.OnSeekBarChangeListener{

    public static final int BLUR_MAX_VALUE=250;
    public static final int DEFAULT_SATURATION=100;
    /**
     * Ids passed to the listener to tell the sliders apart; they are separate from the view ids.
     */
    public static final int BLUR =1001;
    public static final int SATURATION =1002;
    public static final int HUE =1003;

    private OnValueChangeListener onValueChanged;
    public interface OnValueChangeListener{
        void valueChanged(int id, float value);
    }

    RelativeLayout tools;
    SeekBar blur, saturation, hue;

    Activity activity;
    private boolean isShown;

    public AdjustToolbar(Activity activity){
        this.activity = activity;
        tools=  activity.findViewById(R.id.adjustToolbar);
        blur = activity.findViewById(R.id.blurSeekBar);
        blur.setMax(BLUR_MAX_VALUE);
        blur.setOnSeekBarChangeListener(this);
        saturation = activity.findViewById(R.id.saturationSeekBar);
        // Saturation runs from 0 to 200 and starts at 100; this start value is set before the
        // listener is attached, so construction fires no callback.
        saturation.setMax(DEFAULT_SATURATION*2);
        saturation.setProgress(DEFAULT_SATURATION);
        saturation.setOnSeekBarChangeListener(this);
        hue = activity.findViewById(R.id.hueSeekBar);
        // Hue is limited to 0 to 180 steps.
        hue.setMax(360/2);
        hue.setOnSeekBarChangeListener(this);
    }

    public void setOnValueChangeListener(OnValueChangeListener listener){
        onValueChanged=listener;
    }

    public void switching(){
        if (tools.isShown()) {
            hide();
        }else{
            show();
        }
    }

    public void show(){
        Animations.slideFromBottom(tools);
    }

    public void setVisisble(boolean value){
        // INVISIBLE, unlike GONE, keeps the toolbar's space in the layout.
        if(value) tools.setVisibility(View.VISIBLE);
        else tools.setVisibility(View.INVISIBLE);
    }

    public void hide(){
        Animations.slideToBottom(tools);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so setProgress calls from code also reach onValueChanged, which
        // must be set before the first change.
        int id = seekBar.getId();
        if(id==R.id.blurSeekBar){
            Log.e("SeekBar= ","blurSeekBar");
            onValueChanged.valueChanged(BLUR, progress);
        } else if(id==R.id.saturationSeekBar){
            Log.e("SeekBar= ","saturationSeekBar");
            onValueChanged.valueChanged(SATURATION, progress);
        }else if (id == R.id.hueSeekBar){
            Log.e("SeekBar= ","hueSeekBar");
            onValueChanged.valueChanged(HUE, progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void reset() {
        blur.setProgress(0);
        saturation.setProgress(DEFAULT_SATURATION);
        hue.setProgress(0);
    }
}
