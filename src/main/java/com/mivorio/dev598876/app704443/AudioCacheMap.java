/*
 * Holds the audio download cache as a HashMap from URL to mutable CacheItem. Writers go through
 * item(), which adds an entry on first use. Readers go through getItem(), which returns
 * CacheItem.empty() for an unknown URL and never adds one. Status changes go to one optional
 * listener, and parceling sends only the map, so a copy rebuilt from a parcel has no listener.
 */
package com.mivorio.dev598876.app704443;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * The cache itself: each audio URL with its CacheItem. It is Parcelable so the service can hand it
 * to AudioCacheSaver and take it back from AudioCacheLoader.
 */
class AudioCacheMap implements AudioCache, Parcelable {
    /** Stands for no cache; the service replaces it with a new map. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    final HashMap<String, CacheItem> items;
    // Under the app's external files, which stay until the app is removed
    private final String directory = new File(MivorioApplication.getAppContext().getExternalFilesDir(null), "audio").getPath();
    private CacheListener listener;

    AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    AudioCacheMap(HashMap<String, CacheItem> items) {
        this.items = items;
    }

    // The item for a URL, added when there is none yet
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // Returning CacheItem.empty() rather than null lets isCached, getStatus and getFilePath
        // read fields without null checks.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getDirectory() {
        return directory;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    @Override
    public void setItemProgress(String url, int progress, CacheItem.Status status) {
        // Progress is stored before the status, so a listener woken by the status change already
        // sees the new progress.
        setProgress(url, progress);
        setStatus(url, status);
    }

    @Override
    public void setStatus(String url, CacheItem.Status status) {
        CacheItem item = item(url);
        // Setting the same status again changes nothing and tells the listener nothing.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    }

    @Override
    public void setPath(String url, String path) {
        item(url).path = path;
    }

    @Override
    public void setDownloaded(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String url) {
        // Unlike the getters, this tells an entry holding default values apart from no entry at
        // all.
        return items.containsKey(url);
    }

    @Override
    public boolean isCached(String url) {
        return getItem(url).downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    @Override
    public String getFilePath(String url) {
        return getItem(url).path;
    }

    /** A download goes here first, so an unfinished one never stands at the file path. */
    @Override
    public String getTempPath(String url) {
        return getFilePath(url) + ".tmp";
    }

    @Override
    public String generatePath(String url) {
        // The file name is the URL's hash in hex. For example, "abc" hashes to 96354, which gives
        // "17862" under the audio directory; a negative hash gives eight hex digits.
        return new File(directory, Integer.toHexString(url.hashCode())).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The CacheItem values travel inside the serialized HashMap, the same form AudioCacheSaver
        // writes to disk.
        out.writeSerializable(items);
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
        }

        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
