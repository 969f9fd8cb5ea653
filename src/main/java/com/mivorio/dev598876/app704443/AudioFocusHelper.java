/*
 * Connects AudioService to AudioManager's focus handling and keeps the service's mode field in
 * step with whether it holds focus.
 */
package com.mivorio.dev598876.app704443;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives up audio focus for the audio service. Losing focus to another app pauses
 * playback, as the user did not ask for it.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(int streamType) {
        // Returns true only on AUDIOFOCUS_REQUEST_GRANTED; any other answer gives false, and mode
        // is not touched here.
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        audioManager.abandonAudioFocus(this);
        service.mode = AudioService.Mode.NoFocus;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.mode = AudioService.Mode.Focused;
        } else {
            service.mode = AudioService.Mode.NoFocus;
            // Every change other than a gain pauses, transient losses included. pauseIfPlaying
            // keeps focus, and a later gain sets mode to Focused but does not resume playback.
            service.pauseIfPlaying();
        }
    }
}
