/*
 * Receives a TrackInfoTask's outcome: either info was found or nothing was.
 */
package com.mivorio.dev598876.app704443;

/**
 * Result of a TrackInfoTask, delivered on the UI thread.
 */
interface TrackInfoCallback {
    void trackInfoCallback(ShoutcastInfo info);

    void noTrackInfoCallback();
}
