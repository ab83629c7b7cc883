/*
 * Tests PlaySound's static API for raw resources and URLs against Robolectric's fake MediaPlayer.
 * The players helper sets a duration and registers a creation listener, so a test collects every
 * player PlaySound makes, in creation order. states then reads their current states: END means
 * released and STARTED means still playing. The looper is only advanced where a test needs a sound
 * to finish.
 */
package com.landalin.wallpaperslib.soundutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.landalin.wallpaperslib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaySoundTest {

    @Test
    public void playsAResourceThenPausesResumesAndStopsIt() {
        // A 5000 ms sound cannot end during these checks, because the looper never advances, so
        // every change of isPlaying comes from pause, resume or stop.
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

    @Test
    public void playingASoundAgainReleasesTheFirstPlayer() {
        List<ShadowMediaPlayer> players = players(5000);
        Context context = RuntimeEnvironment.getApplication();

        PlaySound.play(context, R.raw.magic, true);
        PlaySound.play(context, R.raw.magic, true);
        PlaySound.play("http://sounds.example/rain.mp3", false);
        PlaySound.play("http://sounds.example/rain.mp3", false);
        // Playing a source again releases only that source's earlier player: the first resource
        // player and the first URL player are END, and the two later players both stay STARTED
        // side by side.
        assertEquals(List.of(State.END, State.STARTED, State.END, State.STARTED), states(players));
        PlaySound.stop();
    }

    @Test
    public void aSoundThatEndsIsReleased() {
        List<ShadowMediaPlayer> players = players(200);
        Context context = RuntimeEnvironment.getApplication();

        PlaySound.play(context, R.raw.magic, false);
        PlaySound.play(context, R.raw.error);
        // One second passes the 200 ms length of both sounds, so both players complete and the
        // asserted list shows each one released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(State.END, State.END), states(players));
    }

    /** The players created from now on, each sound lasting durationMs. */
    private static List<ShadowMediaPlayer> players(int durationMs) {
        // Both the provider and the listener are static ShadowMediaPlayer settings, so they apply
        // to every player created after this call.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener runs as each player is constructed, which makes the list order the creation
        // order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    private static List<State> states(List<ShadowMediaPlayer> players) {
        // The states are read when this method is called, not when the players were collected.
        return players.stream().map(ShadowMediaPlayer::getState).toList();
    }
}
