package com.mivorio.dev598876.app704443;

class ShoutcastInfo {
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
