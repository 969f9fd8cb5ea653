package com.mivorio.dev598876.app704443;

import android.os.Parcel;
import android.os.Parcelable;

class AudioCacheMap implements AudioCache, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    @Override public CacheItem getItem(String url) { return CacheItem.empty(); }
    @Override public String getDirectory() { return ""; }
    @Override public void setListener(CacheListener listener) { }
    @Override public void setProgress(String url, int progress) { }
    @Override public void setItemProgress(String url, int progress, CacheItem.Status status) { }
    @Override public void setStatus(String url, CacheItem.Status status) { }
    @Override public void setPath(String url, String path) { }
    @Override public void setDownloaded(String url, boolean downloaded) { }
    @Override public boolean hasItem(String url) { return false; }
    @Override public boolean isCached(String url) { return false; }
    @Override public CacheItem.Status getStatus(String url) { return CacheItem.Status.NONE; }
    @Override public String getFilePath(String url) { return ""; }
    @Override public String getTempPath(String url) { return ""; }
    @Override public String generatePath(String url) { return ""; }
    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel out, int flags) { }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        public AudioCacheMap createFromParcel(Parcel in) { return new AudioCacheMap(); }
        public AudioCacheMap[] newArray(int size) { return new AudioCacheMap[size]; }
    };
}
