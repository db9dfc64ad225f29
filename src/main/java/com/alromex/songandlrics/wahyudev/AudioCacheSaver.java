/*
 * Runs as a foreground IntentService: onCreate shows the cache notification before any request is
 * handled, and requests are then handled one at a time on a worker thread. It only writes a map
 * that is already registered in memory and never reads the file. showNotification is shared with
 * AudioCacheUpdater, so both services raise the same notification.
 */
package com.alromex.songandlrics.wahyudev;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to that file, then reports SAVED or ERROR
 * with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.alromex.songandlrics.example.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started as a foreground service, so it must show the cache's notification. */
    static void showNotification(Service service) {
        // Both cache services pass the same notification id, so they show a single notification
        // rather than two.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // ERROR is the default, so it is reported both when no map is registered under the name
        // and when save throws.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Unlike the loader and the updater, only FILENAME is sent back, not the request's other
        // extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheSaver.broadcast." + result)
                .putExtra(PREFIX + "extra.FILENAME", filename).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
