/*
 * sounds maps a resource id to the sound id from SoundPool.load, and streams maps it to the stream
 * id of its playback. play looks up the loaded sound id, so load must have been called for that
 * resource first. At most two streams play at once.
 */
package com.taldavik.wxlib;

import android.content.Context;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Plays raw sounds by resource id: load once, then play (repeating until stop) and stop.
 */
public class SoundPlayer {
    private final Context context;
    /**
     * At most two sounds can play at the same time.
     */
    private final SoundPool pool = new SoundPool.Builder().setMaxStreams(2).build();
    private final SparseIntArray sounds = new SparseIntArray();
    /**
     * A resource with no entry reads as 0, which stop takes to mean nothing is playing.
     */
    private final SparseIntArray streams = new SparseIntArray();

    public SoundPlayer(Context context) {
        this.context = context;
    }

    public void load(int resId) {
        sounds.put(resId, pool.load(context, resId, 1));
    }

    public void play(int resId) {
        stop(resId);
        // A loop value of -1 repeats until stopped; stopping first leaves at most one stream per
        // resource.
        streams.put(resId, pool.play(sounds.get(resId), 1f, 1f, 1, -1, 1f));
    }

    public void stop(int resId) {
        int stream = streams.get(resId);
        // 0 means no stream is recorded for this resource.
        if (stream != 0) {
            pool.stop(stream);
            streams.delete(resId);
        }
    }
}
