/*
 * Plays short sounds through a SoundPool, looking samples up by an index the caller picks. add
 * loads a resource and records its sample id under that index, and play scales output by the
 * current music volume. The stop, pause and resume calls pass voice ids straight to the pool.
 * destroy releases the pools and nulls the pool and the map, so it must be the last call.
 * buildBeforeAPI21 and buildSoundPool fill a second pool held in soundPool, separate from the one
 * play uses.
 */
package com.landalin.utilities;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager {
    private SoundPool mSoundPool;
    private AudioManager mAudioManager;
    private Context context;
    private SoundPool soundPool;
    private int soundID;
    boolean plays = false, loaded = false;
    float actVolume, maxVolume, volume;
    AudioManager audioManager;
    int counter;

    public SoundManager(Context context) {
        this.context = context;
        // At most 4 sounds play at once, all on the music stream.
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        mSoundPoolMap = new HashMap<Integer, Integer>();
        mAudioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }
    private HashMap<Integer, Integer> mSoundPoolMap;

    /**
     * Loading runs in the background. A repeated Index replaces the stored sample id in the map
     * without unloading the old sample.
     */
    public void add(int Index, int SoundID) { mSoundPoolMap.put(Index, mSoundPool.load(context, SoundID, 1)); }
    // Воспроизведение звука с громкостью текущего музыкального потока.

    public void play(int Index) {
        float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Volume becomes a fraction: a level of 7 out of 15 gives about 0.47, used for both left
        // and right.
        streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // An Index never passed to add gives null here, and unboxing it throws
        // NullPointerException. The sound plays at priority 1, with no loop, at normal rate.
        mSoundPool.play(mSoundPoolMap.get(Index), streamVolume, streamVolume, 1, 0, 1.0f);
    }
    // Остановка voiceID.
    public void stop(int voiceID) { mSoundPool.stop(voiceID); }
    // Пауза для voiceID.
    public void pause(int voiceID) { mSoundPool.pause(voiceID); }
    // Пауза для всех голосов
    public void pause() { mSoundPool.autoPause(); }
    // Возобновление воспроизведения для указанного voiceID,
    public void resume(int voiceID) { mSoundPool.resume(voiceID); }
    // Включение всех возобновленых пауз
    public void resume() { mSoundPool.autoResume(); }

    public void destroy() {
        mSoundPool.release();
        mSoundPool = null;
        // soundPool exists only after buildBeforeAPI21 or buildSoundPool has run, hence the check.
        if (soundPool != null) {
            soundPool.release();
        }
        mSoundPoolMap.clear();
        mSoundPoolMap = null;
    }

    public void buildBeforeAPI21() {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        actVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume is captured once here, so later changes to the system volume do not update
        // it.
        volume = actVolume / maxVolume;
        counter = 0;
        if (soundPool != null) {
            soundPool.release();
        }
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Set on every finished load whatever status reports, and never reset to false.
                loaded = true;
            }
        });
    }

    private SoundPool buildSoundPool() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Задаем количество одновременных звуков.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(25)
                .setAudioAttributes(attributes)
                .build();
        return soundPool;
    }
}
