package com.mivorio.dev598876.app704443;

class TrackInfo {
    String artist;
    String album;
    String year;
}
