/*
 * Image-button version of the animated button: tap, show and hide scale the view in X and Y
 * together, jump and shake play R.anim view animations, and click() pairs the tap pulse with a
 * sound. The constructors keep the context and disable the platform click sound. jumping() creates
 * a 10-second CountDownTimer whose onFinish calls jump(), which plays the animation and starts the
 * same timer again, so jumps repeat until stopJumping() cancels it. The timing differs from the
 * text button, with a longer, larger tap and a slower delayed reveal.
 */
package com.landalin.wallpaperslib.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;

import com.landalin.wallpaperslib.R;
import com.landalin.wallpaperslib.soundutils.PlaySoundOne;

public class AnimatedImageButton extends AppCompatImageButton {

    /**
     * Context from the constructor, used to load animations and passed to PlaySoundOne.play.
     */
    Context ctx;

    /**
     * Runs the tap pulse and plays R.raw.click2; the sound is played here because the platform
     * click sound is turned off.
     */
    public void click() {
        tap();
        PlaySoundOne.play(ctx, R.raw.click2, false) ;
    }

    /**
     * Same as click() with a caller-chosen raw sound resource id.
     */
    public void click(int pSound) {
        tap();
        PlaySoundOne.play(ctx, pSound, false) ;
    }

    /**
     * Created by jumping(), restarted by jump(), cancelled by stopJumping().
     */
    private CountDownTimer timer;

    public void hide() {

        // Four evenly spaced keyframes over 500 ms: up to 110%, down to 90%, then to zero, about
        // 167 ms per step.
        AnimatorSet scaleDownY = new AnimatorSet();
        scaleDownY.playTogether(
                ObjectAnimator.ofFloat(this, "scaleX", 1.0f, 1.1f, .9f, 0.0f) ,
                ObjectAnimator.ofFloat(this, "scaleY", 1.0f, 1.1f, .9f, 0.0f)
        );
        scaleDownY.setDuration(500);
        scaleDownY.start();
        setVisibility(GONE);

    }

    public void jump() {

        Animation jumpAnimation = (AnimationUtils.loadAnimation(ctx, R.anim.jump)) ;

        this.startAnimation(jumpAnimation);

        // Starting the same timer again schedules the next jump 10 seconds from now, which keeps
        // the loop going.
        timer.start();
    }

    // Repeats the jump animation every 10 seconds until stopJumping() is called.
    public void jumping() {

        // The 20 ms tick interval only feeds the empty onTick; the work happens in onFinish.
        timer = new CountDownTimer(10000, 20) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // Failures in jump() are logged, not rethrown from the timer callback; if the
                // timer was not restarted, jumping ends.
                try {
                    jump();
                } catch (Exception e) {
                    Log.e("Error", "Error: " + e.toString());
                }
            }
        }.start();

    }

    public void shake() {

        Animation shake = (AnimationUtils.loadAnimation(ctx, R.anim.shake)) ;

        this.startAnimation(shake);

    }

    public void show() {

        AnimatorSet scaleUpY = new AnimatorSet();
        // Five keyframes over 500 ms, 125 ms apart: from 0 overshoot to 130%, then 120%, 110% and
        // full size.
        scaleUpY.playTogether(
                ObjectAnimator.ofFloat(this, "scaleX", 0.0f, 1.3f, 1.2f, 1.1f, 1.0f),
                ObjectAnimator.ofFloat(this, "scaleY", 0.0f,1.3f,1.2f,1.1f,1.0f)
        );
        scaleUpY.setDuration(500);
        scaleUpY.start();
        setVisibility(VISIBLE);

    }

    public void showDelay(int pDelay) {

        AnimatorSet scaleUpY = new AnimatorSet();
        // Delay in milliseconds; for example 100 begins the 400 ms scale-up 100 ms after the call.
        scaleUpY.setStartDelay( pDelay );
        scaleUpY.playTogether(
                ObjectAnimator.ofFloat(this, "scaleX", 0.0f, 1.15f, 1.0f),
                ObjectAnimator.ofFloat(this, "scaleY", 0.0f, 1.15f, 1.0f)
        );
        // With three keyframes over 400 ms, 0 reaches 115% at 200 ms and returns to 100% at 400
        // ms.
        scaleUpY.setDuration(400);
        scaleUpY.start();
        setVisibility(VISIBLE);

    }

    public void stopJumping() {
        // Guarded so it is harmless when jumping() never ran.
        if (timer != null) timer.cancel();
    }

    public void tap() {
        // A 350 ms pulse to 140%: 175 ms up and 175 ms back to normal size.
        AnimatorSet scaleUpY = new AnimatorSet();
        scaleUpY.playTogether(
                ObjectAnimator.ofFloat(this, "scaleX", 1.0f, 1.4f, 1.0f),
                ObjectAnimator.ofFloat(this, "scaleY", 1.0f, 1.4f, 1.0f)
        );
        scaleUpY.setDuration(350);
        scaleUpY.start();
    }

    public AnimatedImageButton(@NonNull Context context) {
        super(context);
        ctx = context;
        // Turns off the framework click sound so that audio comes only from click().
        this.setSoundEffectsEnabled(false);
    }

    public AnimatedImageButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        this.setSoundEffectsEnabled(false);
    }

    public AnimatedImageButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ctx = context;
        this.setSoundEffectsEnabled(false);
    }
}
