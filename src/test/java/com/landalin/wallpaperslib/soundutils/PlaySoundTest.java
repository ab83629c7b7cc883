package com.landalin.wallpaperslib.soundutils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.landalin.wallpaperslib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaySoundTest {

    @Test
    public void playsAResourceThenPausesResumesAndStopsIt() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Context context = RuntimeEnvironment.getApplication();

        PlaySound.play(context, R.raw.magic, true);
        assertTrue(PlaySound.isPlaying(R.raw.magic));
        PlaySound.pause();
        assertFalse(PlaySound.isPlaying(R.raw.magic));
        PlaySound.resume();
        assertTrue(PlaySound.isPlaying(R.raw.magic));
        PlaySound.stop();
        assertFalse(PlaySound.isPlaying(R.raw.magic));
    }
}
