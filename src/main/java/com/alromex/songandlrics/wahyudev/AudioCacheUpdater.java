/*
 * Runs as a foreground IntentService, one request at a time, using the saver's notification. It
 * takes the map registered in memory when there is one, otherwise the stored file, otherwise a new
 * empty map. It updates the record of KEY and writes the whole map back. A failure to read or
 * write turns the answer into ERROR.
 */
package com.alromex.songandlrics.wahyudev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file that was current when it started
 * (SET_DOWNLOADED: AUDIO_CACHE_FILENAME, KEY, PATH) and saves that file. Reports SAVED or ERROR
 * with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.alromex.songandlrics.example.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The request names its cache file, so a download that finishes after the current file has
        // changed is still recorded in the file it began with.
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            // Preferring the registered map keeps records held only in memory, which a map read
            // from disk would leave out when saved.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Only the last name of PATH is kept; setFileName puts it under the cache folder, so a
            // PATH of "/a/b/song.mp3" is stored as getDirectory() + "/song.mp3".
            map.setFileName(key, new File(intent.getStringExtra(PREFIX + "extra.PATH")).getName());
            map.setCached(key, true);
            // setStatus tells a listener only when the status changes; a map read from disk or
            // made here has no status listener.
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result)
                .putExtras(intent).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
