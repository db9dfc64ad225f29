/*
 * Runs on the IntentService's worker thread, one request at a time. The result broadcast carries
 * every extra of the request, so a receiver can tell which file and which MERGE_AND_DELETE choice
 * the answer belongs to.
 */
package com.alromex.songandlrics.wahyudev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map registered under its name, then reports LOADED, FILE_NOT_FOUND or
 * ERROR with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.alromex.songandlrics.example.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        try {
            // The map is registered only when load returns, so a missing or unreadable file leaves
            // nothing registered under that name.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action ends with the result word, for example the prefix plus
        // "AudioCacheLoader.broadcast.FILE_NOT_FOUND".
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheLoader.broadcast." + result)
                .putExtras(intent).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
