package com.mivorio.dev598876.app704443;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
