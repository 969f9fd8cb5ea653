/*
 * Plain holder that the fetcher fills from a server's status page; every count starts at 0 and the
 * server name starts as an empty string, not null.
 */
package com.mivorio.dev598876.app704443;

/**
 * A live stream server's status as its status page gives it. Numbers the page leaves out are 0.
 */
class ShoutcastInfo {
    // Shared so callers can test for "no info" with ==.
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String serverName = "";

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getServerName() {
        return serverName;
    }
}
