/*
 * Declares the cache of downloaded audio keyed by URL. It keeps progress, status, file path and a
 * downloaded flag for each URL, and tells one listener of status changes.
 */
package com.mivorio.dev598876.app704443;

/**
 * A map of audio URLs to their cached files and download status.
 */
interface AudioCache {

    interface CacheListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    CacheItem getItem(String url);

    String getDirectory();

    void setListener(CacheListener listener);

    void setProgress(String url, int progress);

    void setItemProgress(String url, int progress, CacheItem.Status status);

    void setStatus(String url, CacheItem.Status status);

    void setPath(String url, String path);

    void setDownloaded(String url, boolean downloaded);

    boolean hasItem(String url);

    boolean isCached(String url);

    CacheItem.Status getStatus(String url);

    String getFilePath(String url);

    String getTempPath(String url);

    /**
     * generatePath makes a new path for a URL, while getFilePath returns the one stored with
     * setPath.
     */
    String generatePath(String url);
}
