package com.alromex.songandlrics.wahyudev;

import android.os.AsyncTask;

/**
 * Looks up a track's information in the background and hands it to a callback on the UI thread.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    interface Callback {
        void onTrackInfoReady(StreamMetadata metadata);
    }

    private final Callback callback;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        callback.onTrackInfoReady(metadata);
    }
}
