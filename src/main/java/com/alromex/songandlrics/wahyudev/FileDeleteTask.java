/*
 * Deletes the given paths on a background thread, then reports a single combined result to the
 * callback on the main thread. A path that is missing or cannot be removed counts as a failure.
 */
package com.alromex.songandlrics.wahyudev;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells a callback whether all were deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteCallback {
        void onDeleteFinished(boolean deleted);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        // &= does not stop at the first failure, so each path is still tried; with no paths the
        // result stays true.
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteFinished(deleted);
    }
}
