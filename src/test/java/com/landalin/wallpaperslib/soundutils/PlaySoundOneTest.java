/*
 * Checks that clicking an AnimatedButton plays the click sound through PlaySoundOne, by reading
 * its static player field mp. Every fake player is given a 200 ms sound with no preparation delay,
 * so Robolectric's MediaPlayer can start at once and reach its end when the looper advances.
 */
package com.landalin.wallpaperslib.soundutils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.landalin.wallpaperslib.R;
import com.landalin.wallpaperslib.view.AnimatedButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaySoundOneTest {

    @Test
    public void aButtonClickPlaysTheClickSound() {
        // Robolectric's fake player needs media info for its data source; this provider answers
        // for any source with 200 ms of sound and 0 ms of preparation.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        Context context = RuntimeEnvironment.getApplication();
        new AnimatedButton(context).click();

        assertEquals(R.raw.click2, shadowOf(PlaySoundOne.mp).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(PlaySoundOne.mp).getState());
    }

    @Test
    public void aSecondClickReleasesTheFirstSoundAndStopAfterTheEndIsSafe() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        AnimatedButton button = new AnimatedButton(RuntimeEnvironment.getApplication());
        button.click();
        MediaPlayer first = PlaySoundOne.mp;
        button.click();
        // By the second click mp already refers to a new player, and the shadow reports the first
        // one as END, meaning it was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // A released player throws on stop, as on a device.
        shadowOf(PlaySoundOne.mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // One second of looper time outlasts the 200 ms sound, so the player has finished before
        // stop is called; the test only requires that stop does not throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PlaySoundOne.stop();
    }
}
