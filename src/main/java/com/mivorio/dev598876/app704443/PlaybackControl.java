package com.mivorio.dev598876.app704443;

interface PlaybackControl {
    enum Action { SEEK_TO }

    boolean supports(Action action);

    void seekTo(int position);
}
