/*
 * Describes one playable track and moves it between components as a Parcelable. There are two
 * levels of identity: equals compares every field, while sameItem matches tracks by URL alone,
 * after normalizeUrl and ignoring case.
 */
package com.mivorio.dev598876.app704443;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset sound (url is the file name inside the playlist's folder), a
 * stream (a remote file) or a live stream.
 */
public class AudioItem implements Parcelable {

    enum Type {
        ASSET, STREAM, LIVE;

        boolean isLive() {
            return this == LIVE;
        }

        /**
         * Reads a track type as written in the track type arrays ("asset", "stream", "live").
         */
        static Type parse(String name) {
            try {
                // Locale.US keeps the upper-casing fixed whatever the device language, so " live"
                // becomes "LIVE". An unknown word such as "video", or a null name, throws and
                // falls back to ASSET.
                return valueOf(name.trim().toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                return ASSET;
            }
        }
    }

    /**
     * empty() returns this same instance every time.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    String title;
    String description;
    String url;
    String artist;
    String album;
    String year;
    Type type;

    AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    boolean isStream() {
        // LIVE counts as a stream too, so both remote types play from their URL.
        return type != Type.ASSET;
    }

    /**
     * Only remote files can be downloaded to the cache; assets are local and live streams endless.
     */
    boolean isCacheable() {
        return type == Type.STREAM;
    }

    /**
     * Trims the URL and drops a trailing slash, so "http://a/b/" and "http://a/b" compare equal.
     */
    static String normalizeUrl(String url) {
        String result = url.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Two items are the same track when their URLs match after normalizeUrl, ignoring case.
     */
    static boolean sameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return type == item.type
                && ObjectUtil.equal(url, item.url)
                && ObjectUtil.equal(title, item.title)
                && ObjectUtil.equal(description, item.description)
                && ObjectUtil.equal(artist, item.artist)
                && ObjectUtil.equal(album, item.album)
                && ObjectUtil.equal(year, item.year);
    }

    @Override
    public int hashCode() {
        // Only the URL is hashed, which stays consistent with equals because equal items share a
        // URL.
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in the order createFromParcel reads them; changing one side without
        // the other shifts every field after it.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            // The constructor needs a type before the type string, which is read last, is
            // available; the real type is set a few lines below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.ASSET);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
