/*
 * Plain holder for a track's artist, album and year tags.
 */
package com.mivorio.dev598876.app704443;

/**
 * Tags read from a track.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
