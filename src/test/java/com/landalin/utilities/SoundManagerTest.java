/*
 * Checks that SoundManager.play plays the raw resource that add registered under the same key. The
 * test reads the private mSoundPool field and asks Robolectric's SoundPool shadow which resources
 * were played.
 */
package com.landalin.utilities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import org.robolectric.RuntimeEnvironment;

import com.landalin.wallpaperslib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {

    @Test
    public void playsTheResourceAddedUnderAKey() {
        SoundManager sounds = new SoundManager(RuntimeEnvironment.getApplication());
        sounds.add(7, R.raw.click2);
        sounds.play(7);

        SoundPool pool = ReflectionHelpers.getField(sounds, "mSoundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.click2));
    }
}
