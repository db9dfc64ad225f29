package com.alromex.songandlrics.wahyudev;

import java.util.Locale;

/**
 * Formats playback times.
 */
final class TimeFormatter {

    /**
     * Formats milliseconds as "m:ss": 83,000 gives "1:23". Negative times count as zero.
     */
    static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
