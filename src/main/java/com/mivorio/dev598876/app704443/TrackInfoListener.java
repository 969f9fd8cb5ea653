/*
 * Listener that is handed the tags read from one track.
 */
package com.mivorio.dev598876.app704443;

/**
 * Receives the tags read from a track.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
