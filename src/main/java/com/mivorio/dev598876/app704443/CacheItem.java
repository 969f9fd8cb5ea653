/*
 * Holds per-URL download state as plain fields set from outside; empty() always returns one shared
 * instance, whose path is empty and status NONE.
 */
package com.mivorio.dev598876.app704443;

import java.io.Serializable;

/**
 * The cache's record of one URL: where its file goes, how far its download got and its status.
 */
public class CacheItem implements Serializable {

    enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    private static final CacheItem EMPTY = new CacheItem();

    String path = "";
    int progress;
    boolean downloaded;
    Status status = Status.NONE;

    static CacheItem empty() {
        return EMPTY;
    }
}
