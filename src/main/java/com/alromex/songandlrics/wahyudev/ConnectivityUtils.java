package com.alromex.songandlrics.wahyudev;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online, for the audio cache and its clients.
 */
final class ConnectivityUtils {

    private static volatile ConnectivityManager manager;

    /** Called by the cache service as it starts. */
    static void register(Context context) {
        manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** True once registered and online, so that downloads can start. */
    static boolean isReady() {
        return manager != null && isNetworkAvailable();
    }

    static boolean isNetworkAvailable() {
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
