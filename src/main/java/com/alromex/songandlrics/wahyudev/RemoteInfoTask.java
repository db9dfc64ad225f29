package com.alromex.songandlrics.wahyudev;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that a remote file answers; a file has no station, so the dialog shows what its item
 * holds either way.
 */
class RemoteInfoTask extends TrackInfoTask<String> {

    RemoteInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uris[0]).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                Log.w("RemoteInfoTask", uris[0] + " answered " + connection.getResponseCode());
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return StreamMetadata.none();
    }
}
