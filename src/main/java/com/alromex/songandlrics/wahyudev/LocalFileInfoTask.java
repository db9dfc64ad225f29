package com.alromex.songandlrics.wahyudev;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Closes a bundled song's asset once it has been opened; a bundled song has no station, so the
 * dialog shows what its item holds.
 */
class LocalFileInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    LocalFileInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors) {
        for (AssetFileDescriptor descriptor : descriptors) {
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return StreamMetadata.none();
    }
}
