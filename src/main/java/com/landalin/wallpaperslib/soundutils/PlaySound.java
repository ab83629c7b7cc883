/*
 * Keeps a static registry of MediaPlayers keyed by string, either a resource id written in decimal
 * or a URL, together with a global mute flag. The play variants create and register a player; stop
 * releases and unregisters it; pause, resume and setVolume act on the registered players. fade
 * lowers a 0 to 100 level on a timer thread and maps it through a log curve to a player volume,
 * while fadeIn and fadeOut ramp a single player on a Handler using the device music volume.
 * context is set only by the resource-based play calls, and getDeviceVolume, and so fadeIn and
 * fadeOut, reads it.
 */
package com.landalin.wallpaperslib.soundutils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class PlaySound {

    // Synchronized, since the fade's timer thread reads it while the main thread changes it.
    private static Map<String, MediaPlayer> mpMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * This value is used only by speak, which plays its sound at this level.
     */
    private static final int maxVolume = 90;
    private static int currentVol = maxVolume;
    static Context context = null;
    static boolean isMute = false;

    // Default value
    private static final float FLOAT_VOLUME_MAX = 1;
    private static final float FLOAT_VOLUME_MIN = 0;
    private static final int INT_VOLUME_MAX = 100;
    private static final int INT_VOLUME_MIN = 0;

    /**
     * The fade level on the 0 to 100 scale; updateVolume clamps it and turns it into a player
     * volume.
     */
    private static int iVolume;
    /**
     * Holds the player that pause() paused last. When several players were playing, it ends up as
     * the last one the loop reached, and resume() restarts only that one.
     */
    static MediaPlayer pausedMp;

    public static void enable() {
        isMute = false;
        // Clears the mute flag and sets every registered player to full volume; players created
        // later check the flag when they start.
        setVolume(FLOAT_VOLUME_MAX);
    }

    public static void fade(final int duration) {
        try {
            if (duration > 0) {
                // A positive duration starts from full level and steps down to silence. A zero or
                // negative duration silences every player at once and starts no timer.
                iVolume = INT_VOLUME_MAX;
            } else {
                iVolume = INT_VOLUME_MIN;
            }

            // Applying a delta of 0 at level 100 takes log(0), which is negative infinity, so
            // fVolume becomes positive infinity and is clamped to 1.
            updateVolume(0);

            if (duration > 0) {
                // A daemon timer, so a fade still running does not keep the process alive.
                final Timer timer = new Timer(true);
                /*Timer and TimerTask are used to fade in fade out the music*/
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        updateVolume(-1);
                        if (iVolume == INT_VOLUME_MIN) {
                            timer.cancel();
                            timer.purge();
                        }
                    }
                };

                // Spreads 100 one-step decrements over the duration: 3000 ms gives a 30 ms period,
                // about 3 s in total. Anything under 100 ms gives 0, which is raised to 1 ms.
                int delay = duration / INT_VOLUME_MAX;
                if (delay == 0) {
                    delay = 1;
                }

                timer.schedule(timerTask, delay, delay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void fadeIn(final MediaPlayer mediaPlayer, final int duration) {
        final float deviceVolume = getDeviceVolume();
        // The Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            private float time = 0.0f;
            private float volume = 0.0f;

            @Override
            public void run() {
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
                time += 100;
                // The volume rises linearly in 100 ms steps: for a duration of 1000 and a device
                // volume of 0.5, it goes 0.05, 0.10 and so on up to 0.5 on the tenth tick, after
                // which nothing more is posted.
                volume = (deviceVolume * time) / duration;
                mediaPlayer.setVolume(volume, volume);
                if (time < duration) {
                    handler.postDelayed(this, 100);
                }
            }
        };
        handler.postDelayed(runnable, 100);
    }

    public static void fadeOut(final MediaPlayer mediaPlayer, final int duration) {
        final float deviceVolume = getDeviceVolume();
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            private float time = duration;
            private float volume = 0.0f;

            @Override
            public void run() {
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
                time -= 100;
                // The volume falls linearly: for a duration of 1000 and a device volume of 0.5, it
                // goes 0.45 down to 0 on the tenth tick, where the player is stopped and released.
                volume = (deviceVolume * time) / duration;
                mediaPlayer.setVolume(volume, volume);
                if (time > 0) {
                    handler.postDelayed(this, 100);
                } else {
                    // The released player stays in mpMap if it was registered there; setVolume's
                    // per-player catch keeps it from interrupting calls to the other players.
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
            }
        };
        handler.postDelayed(runnable, 100);
    }

    public static float getDeviceVolume() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The fraction of the music stream's maximum, for example 7 out of 15 gives about 0.47.
        return actualVolume / maxVolume;
    }

    public static boolean isPlaying(int res) {
        // Resource players are registered under the decimal string of their id, so this looks up
        // the same key that play uses.
        MediaPlayer mp = mpMap.get(Integer.toString(res));
        return mp != null && mp.isPlaying();
    }

    public static void mute() {
        isMute = true;
        // Silences every registered player now; the play variants read isMute and start new
        // players silent too.
        setVolume(0);
    }

    public static void pause() {
        try {
            setVolume(FLOAT_VOLUME_MIN);
            // Pausing does not remove players from the map, so stop() still releases them later.
            Iterator it = mpMap.keySet().iterator();
            while (it.hasNext()) {
                MediaPlayer mp = mpMap.get(it.next());
                if (mp.isPlaying()) {
                    pausedMp = mp;
                    mp.pause();
                }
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
     * @param loop         set true to play music in looping, false otherwise
     */
    public static void play(Context _context, int _loopOfMusic, boolean loop) {
        context = _context;
        // MediaPlayer.create returns a player that is already prepared, so start can be called
        // without prepare.
        MediaPlayer mp = MediaPlayer.create(_context, _loopOfMusic);

        // Non-looping players remove themselves from the map and are released when they finish.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (loop) {
                    mediaPlayer.start();
                } else {
                    mpMap.values().remove(mediaPlayer);
                    mediaPlayer.release();
                }
            }
        });

        // A second call with the same id stops and releases the previous player first.
        stop(_loopOfMusic);
        mpMap.put(Integer.toString(_loopOfMusic), mp);

        if (isMute) {
            mp.setVolume(0, 0);
        } else {
            mp.setVolume(100, 100);
        }

        mp.start();
    }

    public static void resume() {
        try {
            if (isMute) {
                setVolume(FLOAT_VOLUME_MIN);
            } else {
                setVolume(FLOAT_VOLUME_MAX);
            }

            // If nothing was paused, pausedMp is null and the call throws; the catch prints the
            // trace.
            pausedMp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setVolume(float volume) {
        // Iterates over a copy of the keys, so completion listeners removing entries during the
        // loop do not disturb it.
        Object[] keys = mpMap.keySet().toArray();
        for (Object key : keys) {
            MediaPlayer mp = mpMap.get(key);
            if (mp != null) {
                try {
                    mp.setVolume(volume, volume);
                } catch (Exception e) {
                }
            }
        }
    }

    public static void speak(Context context, int loopOfMusic, final boolean loop) {
        // This player is never put into mpMap, so stop, mute, pause and setVolume have no effect
        // on it.
        final MediaPlayer tempMp = MediaPlayer.create(context, loopOfMusic);

        tempMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (loop) {
                    mediaPlayer.start();
                } else {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
            }
        });

        tempMp.setVolume(maxVolume, maxVolume);
        tempMp.start();
    }

    public static void stop() {
        Iterator it = mpMap.keySet().iterator();
        while (it.hasNext()) {
            MediaPlayer mp = mpMap.get(it.next());
            if (mp != null) {
                mp.stop();
                mp.release();
            }
        }

        // Clearing after the loop leaves no key pointing at a player that has already been
        // released.
        mpMap.clear();
    }

    private static void updateVolume(int delta) {
        //increment or decrement depending on type of fade
        iVolume = iVolume + delta;

        //ensure iVolume within boundaries
        if (iVolume < INT_VOLUME_MIN) {
            iVolume = INT_VOLUME_MIN;
        } else if (iVolume > INT_VOLUME_MAX) {
            iVolume = INT_VOLUME_MAX;
        }

        //convert to float value
        //use log curve to change to non-linear (since audio is logarithmic)
        float fVolume = 1 - ((float) Math.log(INT_VOLUME_MAX - iVolume) / (float) Math.log(INT_VOLUME_MAX));

        //ensure fVolume within boundaries
        if (fVolume < FLOAT_VOLUME_MIN) {
            fVolume = FLOAT_VOLUME_MIN;
        } else if (fVolume > FLOAT_VOLUME_MAX) {
            fVolume = FLOAT_VOLUME_MAX;
        }

        // Runs on the timer thread during a fade and applies the same volume to every registered
        // player.
        setVolume(fVolume);
    }

    /**
     * Resume the music registered under the given path
     *
     * @param path music path
     */
    public static void resume(String path) {
        if (path != null) {
            if (isMute) {
                setVolume(FLOAT_VOLUME_MIN);
            } else {
                setVolume(FLOAT_VOLUME_MAX);
            }

            // Resource players are found here only by the decimal string of their id.
            MediaPlayer mp = mpMap.get(path);
            if (mp != null) {
                mp.start();
            }
        }
    }

    public static void stop(String path) {
        MediaPlayer mp = mpMap.get(path);
        if (mp != null) {
            mp.stop();
            mp.release();
        }

        // Removing the key after releasing the player means a missing key is simply ignored.
        mpMap.remove(path);
    }

    public static void pause(String path) {
        if (path != null) {
            MediaPlayer mp = mpMap.get(path);
            if (mp != null) {
                mp.pause();
            }
        }
    }

    public static void stop(int _loopOfMusic) {
        MediaPlayer mp = mpMap.get(Integer.toString(_loopOfMusic));
        if (mp != null) {
            mp.stop();
            mp.release();
        }

        // The same as stop(String), with the resource id turned into its decimal-string key.
        mpMap.remove(Integer.toString(_loopOfMusic));
    }

    /**
     * Play music which resided inside a resource
     *
     * @param _context     context of caller
     * @param _loopOfMusic resource of music
     */
    public static void play(Context _context, int _loopOfMusic) {
        MediaPlayer mp = mpMap.get(Integer.toString(_loopOfMusic));
        // Does nothing when a player is already registered for this id, even if that player is
        // paused; resume must be used to continue it.
        if (mp == null) {
            context = _context;
            mp = MediaPlayer.create(_context, _loopOfMusic);
            // Plays only once: on completion the player unregisters itself and is released.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mpMap.values().remove(mediaPlayer);
                    mediaPlayer.release();
                }
            });

            mpMap.put(Integer.toString(_loopOfMusic), mp);

            if (isMute) {
                mp.setVolume(0, 0);
            } else {
                mp.setVolume(100, 100);
            }

            mp.start();
        }
    }

    /**
     * Play music which resided inside a url
     *
     * @param url          a string specified the url of the music
     * @param _loopOfMusic set true to play music in looping, false otherwise
     */
    public static void play(String url, final boolean _loopOfMusic) {
        if (url != null) {
            try {
                // Any existing player for this URL is released first, so one URL never has two
                // registered players.
                stop(url);
                MediaPlayer mp = new MediaPlayer();
                mp.setDataSource(url);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (_loopOfMusic) {
                            mediaPlayer.start();
                        } else {
                            mpMap.values().remove(mediaPlayer);
                            mediaPlayer.stop();
                            mediaPlayer.release();
                        }
                    }
                });
                // Registered before prepare; a failed prepare stops, releases and unregisters it.
                mpMap.put(url, mp);
                // prepare is synchronous and blocks the calling thread until the data source is
                // ready.
                mp.prepare();
                if (isMute) {
                    mp.setVolume(0, 0);
                } else {
                    mp.setVolume(100, 100);
                }
                mp.start();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                stop(url);
            } catch (SecurityException e) {
                e.printStackTrace();
                stop(url);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                stop(url);
            } catch (IOException e) {
                e.printStackTrace();
                stop(url);
            }
        }
    }
}
