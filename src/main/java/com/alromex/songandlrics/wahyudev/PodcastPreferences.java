package com.alromex.songandlrics.wahyudev;

import android.content.Context;

/**
 * The audio player's preferences.
 */
final class PodcastPreferences {

    private static final String PREF_NAME = "com.alromex.songandlrics.wahyudev.PodcastPreferences";

    /** The stored player type, or STREAM when none is stored. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
