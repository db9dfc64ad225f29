package com.alromex.songandlrics.wahyudev;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi {

    /** Told of each change of a cached item's status. */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.ItemStatus status);
    }
}
