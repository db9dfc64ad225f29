package com.alromex.songandlrics.wahyudev;

/**
 * The cache's record of one remote track.
 */
public class CacheItem {

    public enum ItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, STOPPED, PAUSED, READY, CANCELLED, ERROR
    }

    /** True while the downloaded file is in the cache. */
    public boolean flagged;
    public ItemStatus status = ItemStatus.NONE;
    /** Where the downloaded file is kept. */
    public String filePath = "";
    /** The playback position, in milliseconds. */
    public int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
