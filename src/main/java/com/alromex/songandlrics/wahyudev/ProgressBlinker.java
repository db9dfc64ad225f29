package com.alromex.songandlrics.wahyudev;

import android.os.Handler;

/**
 * Runs a blink step every interval while active; the task posts itself again until active is
 * cleared.
 */
final class ProgressBlinker {

    final Handler handler = new Handler();
    final long interval = 500;
    final Runnable task;
    boolean active;

    ProgressBlinker(final Runnable blink) {
        task = new Runnable() {
            @Override
            public void run() {
                blink.run();
                if (active)
                    handler.postDelayed(this, interval);
            }
        };
    }
}
