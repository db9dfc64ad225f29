package com.alromex.songandlrics.wahyudev;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
    STREAM
}
