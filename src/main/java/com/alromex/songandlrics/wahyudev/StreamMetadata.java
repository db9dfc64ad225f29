package com.alromex.songandlrics.wahyudev;

/**
 * What a live station reports about itself; none() stands for no report.
 */
final class StreamMetadata {

    private static final StreamMetadata NONE = new StreamMetadata();

    String stationName = "";
    /** Nonzero while the station is on the air. */
    int online;
    int currentListeners, totalListeners, peakListeners, maxListeners;
    /** In kbit/s. */
    int bitrate;

    static StreamMetadata none() {
        return NONE;
    }

    String getStationName() {
        return stationName;
    }
}
