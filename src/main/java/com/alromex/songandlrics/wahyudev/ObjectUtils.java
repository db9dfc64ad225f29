package com.alromex.songandlrics.wahyudev;

/**
 * Null-safe object helpers.
 */
final class ObjectUtils {

    /** True if both are null or a equals b. */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
