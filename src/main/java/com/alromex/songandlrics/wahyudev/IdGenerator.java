package com.alromex.songandlrics.wahyudev;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids unique within the process, such as PendingIntent request codes.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
