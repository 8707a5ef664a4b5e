/*
 * Preloads the game's eight sound effects into one SoundPool and plays them by raw resource id. A
 * map keeps, for each resource id, the id the pool assigned at load. The stream id returned by
 * play is what stop, pause and resume take, and release frees the pool.
 */
package com.evnerex.wawaji_android.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.evnerex.wawaji_android.R;

import java.util.HashMap;

public class SoundPlayer {
    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundIds;

    public SoundPlayer(Context context) {
        // Up to 10 streams can play at once on the music stream.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
        soundIds = new HashMap<>();
        soundIds.put(R.raw.catchs, soundPool.load(context, R.raw.catchs, 1));
        soundIds.put(R.raw.go, soundPool.load(context, R.raw.go, 1));
        soundIds.put(R.raw.lose, soundPool.load(context, R.raw.lose, 1));
        soundIds.put(R.raw.move, soundPool.load(context, R.raw.move, 1));
        soundIds.put(R.raw.ready, soundPool.load(context, R.raw.ready, 1));
        soundIds.put(R.raw.sec10, soundPool.load(context, R.raw.sec10, 1));
        soundIds.put(R.raw.timeover, soundPool.load(context, R.raw.timeover, 1));
        soundIds.put(R.raw.win, soundPool.load(context, R.raw.win, 1));
    }

    /**
     * Defaults are loop 0, which plays once, and priority 1; volumes and rate are always 1.
     */
    public int play(int resId) {
        return play(resId, 0);
    }

    public int play(int resId, int loop) {
        return play(resId, loop, 1);
    }

    public int play(int resId, int loop, int priority) {
        Integer soundId = soundIds.get(resId);
        if (soundId != null) {
            return soundPool.play(soundId, 1, 1, priority, loop, 1);
        }
        // -1 means resId is not one of the preloaded sounds. SoundPool itself returns 0 when a
        // play fails.
        return -1;
    }

    public void stop(int streamId) {
        soundPool.stop(streamId);
    }

    public void pause(int streamId) {
        soundPool.pause(streamId);
    }

    public void resume(int streamId) {
        soundPool.resume(streamId);
    }

    public void release() {
        soundPool.release();
    }
}
