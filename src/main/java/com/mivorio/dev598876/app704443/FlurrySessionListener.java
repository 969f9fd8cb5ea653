/*
 * Implements the analytics library's listener interface; its one callback, a(), writes an info
 * line tagged Flurry and does nothing else.
 */
package com.mivorio.dev598876.app704443;

import android.util.Log;

import com.flurry.android.FlurryListener;

/**
 * The listener MivorioApplication hands to the analytics library: it logs when a session starts.
 */
final class FlurrySessionListener implements FlurryListener {
    @Override
    public final void a() {
        Log.i("Flurry", "session started");
    }
}
