/*
 * A MediaPlayer that answers PlaybackControl queries: it supports only SEEK_TO, and only when live
 * is false.
 */
package com.mivorio.dev598876.app704443;

import android.media.MediaPlayer;

/**
 * The MediaPlayer of the audio service. A live stream has no fixed length, so it can't seek.
 */
class AudioPlayer extends MediaPlayer implements PlaybackControl {
    boolean live;

    @Override
    public boolean supports(Action action) {
        return action == Action.SEEK_TO && !live;
    }
}
