package com.landalin.wallpaperslib.soundutils;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

public final class PlaySoundOne {

    /**
     * A single player slot. Each play call stops and releases the previous player first.
     */
    static MediaPlayer mp;

    public static void pause() {
        try {
            // Throws before the first play; the exception is caught and logged.
            if (mp.isPlaying()) {
                mp.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Play music which resided inside a resource
     *
     * @param _context     context of caller
     * @param _loopOfMusic resource of music
     * @param _loop        set true to play music in looping, false otherwise
     */
    public static void play(Context _context, int _loopOfMusic, final boolean _loop) {
        stop();
        mp = MediaPlayer.create(_context, _loopOfMusic);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (_loop) {
                    mediaPlayer.start();
                } else {
                    // After a natural finish the player is released and mp cleared, so a later
                    // stop does not touch the released player.
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mp = null;
                }
            }
        });
        mp.setVolume(90, 90);
        // A freshly created player is never playing, so start always runs.
        if (!mp.isPlaying()) {
            mp.start();
        }
    }

    public static void resume() {
        try {
            if (mp != null) {
                mp.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stop() {
        // Clearing mp here stops later calls from touching a released player.
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }

    /**
     * Play music which resided inside a resource
     *
     * @param _context     context of caller
     * @param _loopOfMusic resource of music
     */
    public static void play(Context _context, int _loopOfMusic) {
        stop();
        mp = MediaPlayer.create(_context, _loopOfMusic);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mp = null;
            }
        });

        mp.setVolume(90, 90);

        if (!mp.isPlaying()) {
            mp.start();
        }
    }

    /**
     * Play music which resided inside a url
     *
     * @param url    a string specified the url of the music
     * @param _loopOfMusic set true to play music in looping, false otherwise
     */
    public static void play(String url, final boolean _loopOfMusic) {
        stop();
        try {
            mp = new MediaPlayer();
            mp.setDataSource(url);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (_loopOfMusic) {
                        mediaPlayer.start();
                    } else {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mp = null;
                    }
                }
            });
            // Blocking prepare: remote URLs stall the calling thread until buffering is done.
            mp.prepare();
            mp.setVolume(90, 90);
            mp.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            stop();
        } catch (SecurityException e) {
            e.printStackTrace();
            stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            stop();
        } catch (IOException e) {
            e.printStackTrace();
            stop();
        }

    }
}
