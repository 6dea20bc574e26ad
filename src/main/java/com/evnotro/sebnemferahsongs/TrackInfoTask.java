package com.evnotro.sebnemferahsongs;

import android.os.AsyncTask;

/**
 * Loads a TrackInfo in the background and hands it to the callback, unless cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

    public interface Callback {
        void onTrackInfoLoaded(TrackInfo info);
    }

    private final Callback callback;

    public TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (!isCancelled()) {
            callback.onTrackInfoLoaded(info);
        }
    }
}
