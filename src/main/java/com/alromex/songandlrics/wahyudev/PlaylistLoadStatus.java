package com.alromex.songandlrics.wahyudev;

/**
 * Where the playlist manager is with loading, expanding and saving a playlist.
 */
public enum PlaylistLoadStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
