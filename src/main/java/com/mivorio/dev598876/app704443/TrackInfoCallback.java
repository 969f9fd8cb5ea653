package com.mivorio.dev598876.app704443;

interface TrackInfoCallback {
    void trackInfoCallback(ShoutcastInfo info);

    void noTrackInfoCallback();
}
