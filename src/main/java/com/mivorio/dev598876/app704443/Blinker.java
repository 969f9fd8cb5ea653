/*
 * Repeats a step on the handler's thread: each run calls blink and, while running is true, posts
 * itself again intervalMillis later, so clearing running or removing runnable ends the chain.
 */
package com.mivorio.dev598876.app704443;

import android.os.Handler;

/**
 * Runs a blink step every intervalMillis while running is set. The owner posts runnable once to
 * start and removes it from handler to stop.
 */
final class Blinker {
    final Handler handler = new Handler();
    final Runnable runnable;
    boolean running;
    long intervalMillis = 500;

    Blinker(final Runnable blink) {
        runnable = new Runnable() {
            @Override
            public void run() {
                blink.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
