/*
 * Wraps a SoundPool that plays short sounds through four streams. Resources are loaded into
 * samples and stored under keys chosen by the caller. play and playVoice look up a sample by its
 * key and play it at the current music stream volume as a fraction of the maximum. The pause,
 * resume and stop methods pass their argument on as a stream id, such as the value playVoice
 * returns. buildBeforeAPI21 and buildSoundPool write to a separate soundPool field, which the play
 * methods do not read.
 */
package com.landalin.wallpaperslib.soundutils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager {
    float actVolume, maxVolume, volume;
    int counter;
    boolean plays = false, loaded = false;
    AudioManager audioManager;
    private SoundPool soundPool;
    private int soundID;
    private HashMap<Integer, Integer> mSoundPoolMap;
    private AudioManager mAudioManager;
    private SoundPool mSoundPool;
    private Context context;

    public SoundManager(Context _context) {
        context = _context;
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        mSoundPoolMap = new HashMap<Integer, Integer>();
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void add(int key, int resourceId) {
        // Loading is asynchronous, so a sound played right after add may not be ready yet;
        // SoundPool returns stream id 0 in that case.
        mSoundPoolMap.put(key, mSoundPool.load(context, resourceId, 1));
    }

    public void buildBeforeAPI21() {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        actVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume = actVolume / maxVolume;
        counter = 0;
        if (soundPool != null) {
            soundPool.release();
        }
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        // loaded becomes true after any single sample finishes loading, whatever its status.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                loaded = true;
            }

        });
    }

    public void destroy() {
        // Once this runs, the pool and the map are null, so the other methods must not be called.
        mSoundPool.release();
        mSoundPool = null;
        if (soundPool != null) {
            soundPool.release();
        }
        mSoundPoolMap.clear();
        mSoundPoolMap = null;
    }

    public void pause(int key) {
        mSoundPool.pause(key);
    }

    public void play(int soundID) {
        // Getting the user sound settings
        float actualVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = actualVolume / maxVolume;
        // The key must have been registered with add; otherwise get returns null and unboxing it
        // throws. The volume is the music stream ratio, for example 10 out of 15 gives about 0.67
        // on both channels, with no loop and a rate of 1.
        mSoundPool.play(mSoundPoolMap.get(soundID), volume, volume, 1, 0, 1f);
    }

    public int playVoice(int soundID) {
        // Getting the user sound settings
        float actualVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = actualVolume / maxVolume;
        // The returned stream id is what pause, resume and stop expect in order to control this
        // particular playback.
        int streamId = mSoundPool.play(mSoundPoolMap.get(soundID), volume, volume, 1, 0, 1f);
        return streamId;
    }

    public void resume(int key) {
        mSoundPool.resume(key);
    }

    public void stop(int key) {
        mSoundPool.stop(key);
    }

    private SoundPool buildSoundPool() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Replaces the soundPool field with a pool of 25 streams tagged for game sound effects;
        // mSoundPool is not changed.
        soundPool = new SoundPool.Builder().setMaxStreams(25).setAudioAttributes(audioAttributes).build();
        return soundPool;
    }

    public void pause() {
        // Pauses every active stream of mSoundPool; autoResume restarts those same streams.
        mSoundPool.autoPause();
    }

    public void resume() {
        mSoundPool.autoResume();
    }
}
