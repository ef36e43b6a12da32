/*
 * Repeats a runnable every 500 ms on the constructing thread's looper: task runs it, then reposts
 * itself while running is true, so clearing running ends the chain after that run.
 */
package com.renvafen.ilbas2;

import android.os.Handler;

/**
 * Runs a runnable every delayMillis while running is set.
 */
class BlinkTimer {
    boolean running;
    final Handler handler = new Handler();
    final long delayMillis = 500;
    final Runnable task;

    BlinkTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
