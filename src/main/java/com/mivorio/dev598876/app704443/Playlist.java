/*
 * Keeps AudioItem tracks with the current index and an optional shuffled play order, and moves
 * through them with next and previous under the shuffle and repeat modes. Playlists come from
 * Builder, from Expander (a Builder made on a worker thread) or from a PlaylistFile read as JSON,
 * and PlaylistFile.writeTo writes the same fields back. Every creation path leaves the first track
 * current and reshuffles in SHUFFLE mode. Positions in play order map to item indexes through
 * shuffleOrder, which is used only while its size matches the item count.
 */
package com.mivorio.dev598876.app704443;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with the current index and the play order. The player service and the
 * screen share one instance while they play the same playlist.
 */
public class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum LoadMode { AUTOMATIC }

    /**
     * MANUAL is a press of Next; AUTOMATIC is the move at the end of a track.
     */
    enum Advance { MANUAL, AUTOMATIC }

    String id;
    String title;
    String artist;
    String genre;
    String album;
    String artworkUri;
    String path;
    String name;
    String folder;
    String ownerClassName;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    LoadMode loadMode = LoadMode.AUTOMATIC;
    Builder.Source source = Builder.Source.RESOURCES;
    /**
     * Replaced by a copy in build, so a Builder reused later doesn't change a built playlist.
     */
    List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of 0..size-1: position p plays items.get(shuffleOrder.get(p)). Null until
     * reshuffle runs.
     */
    List<Integer> shuffleOrder;
    /**
     * Read by isPlayingIndex; any state but Stopped counts as the current track being loaded.
     */
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 while there is no track; setCurrentIndex never stores an out-of-range value.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Whether the audio screen's playlist goes through the playlist manager: the setting
     * "playlist_expandable", whose shipped default is the resource of that name.
     */
    static boolean isExpandable(Context context) {
        // The stored setting wins; the resource value is used only when the key has never been
        // set.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("playlist_expandable", context.getResources().getBoolean(R.bool.playlist_expandable));
    }

    /**
     * The screen and the player share playlists without locks, so both must touch them on the
     * main thread.
     */
    static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are shared on the main thread only");
        }
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUrl(int index) {
        AudioItem item = getItem(index);
        // Null both for a bad index and for an item whose url is null.
        return item != null ? item.url : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * True when index is the current track and the player has it loaded (playing, paused or
     * preparing).
     */
    boolean isPlayingIndex(int index) {
        // For example with currentIndex 2 and state Paused, isPlayingIndex(2) is true and
        // isPlayingIndex(1) is false.
        return index == currentIndex && isValidIndex(index) && playerState != AudioService.State.Stopped;
    }

    /**
     * The same playlist, perhaps reloaded: same id and owner.
     */
    boolean isSamePlaylist(Playlist other) {
        // Compares only these two identity fields; titles, items and modes may differ.
        return other != null && ObjectUtil.equal(id, other.id) && ObjectUtil.equal(ownerClassName, other.ownerClassName);
    }

    void reshuffle() {
        List<Integer> order = new ArrayList<>();
        for (int index = 0; index < items.size(); index++) {
            order.add(index);
        }
        // Each call gives a fresh random order; for three items it might be [2, 0, 1].
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order and returns its index. At the end of a track
     * (AUTOMATIC) ONE_TRACK stays on the same track, and past the last track only ALL_TRACKS starts
     * over; otherwise -1 is returned and the index stays. A press of Next (MANUAL) always wraps.
     */
    int next(Advance advance) {
        if (items.isEmpty()) {
            return -1;
        }
        // Repeat-one applies only to the automatic move and only with a current track; with none
        // it falls through to a normal advance.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current track positionOf gives -1, so play starts at position 0. Sequential with
        // 3 items and current 2: position 3 is past the end, so AUTOMATIC with OFF returns -1
        // while MANUAL wraps to 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (advance == Advance.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        // The index follows play order: with shuffleOrder [2, 0, 1] and current index 2 (position
        // 0), the next index is 0.
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // With no current track this is -2, which wraps to the last position.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    private boolean hasShuffleOrder() {
        // The size test drops a stale order: if items changed length after reshuffle, play falls
        // back to list order until reshuffle runs again.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == items.size();
    }

    private int positionOf(int index) {
        // indexOf gives -1 for an index missing from the order, which next and previous handle
        // like no current track.
        return hasShuffleOrder() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        // position must be in 0..size-1; next and previous wrap it before calling.
        return hasShuffleOrder() ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds a playlist from the screen's resource arrays. The path's last part names the
     * playlist and the part before it is the assets folder of its sounds.
     */
    static class Builder {

        enum Source { RESOURCES }

        String path = "";
        Source source = Source.RESOURCES;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        Builder(Context context) {
        }

        /**
         * One item a file; the titles, descriptions and types at the same index describe it.
         */
        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Clears first, so another call replaces the tracks instead of appending to them.
            items.clear();
            for (int index = 0; index < files.length; index++) {
                // files sets the count; shorter titles, descriptions or types arrays are padded
                // with empty strings, so with 3 files and 2 titles the third title is empty.
                items.add(new AudioItem(files[index],
                        index < titles.length ? titles[index] : "",
                        index < descriptions.length ? descriptions[index] : "",
                        AudioItem.Type.parse(index < types.length ? types[index] : "")));
            }
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            // The path doubles as the id that isSamePlaylist compares.
            playlist.id = path;
            playlist.path = path;
            int slash = path.lastIndexOf('/');
            // For example "sounds/birds" gives name "birds" and folder "sounds"; a path with no
            // slash is its own name, with an empty folder.
            playlist.name = path.substring(slash + 1);
            playlist.folder = slash > 0 ? path.substring(0, slash) : "";
            playlist.source = source;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.items = new ArrayList<>(items);
            if (!playlist.items.isEmpty()) {
                // The first track becomes current; an empty playlist keeps -1.
                playlist.currentIndex = 0;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Runs after items are set, because reshuffle sizes the order from items.
                playlist.reshuffle();
            }
            return playlist;
        }
    }

    /**
     * Rebuilds the playlist that file was loaded from. As after Builder.build, the first track is
     * current and a shuffled playlist gets a fresh order.
     */
    Playlist(PlaylistFile file, Context context) throws IOException {
        // file must already have been filled by loadFromFile, since its json is read here.
        try {
            JSONObject json = file.json;
            // Text fields use optString with a null fallback, so a key missing from the file loads
            // as null.
            id = json.optString("id", null);
            title = json.optString("title", null);
            artist = json.optString("artist", null);
            genre = json.optString("genre", null);
            album = json.optString("album", null);
            artworkUri = json.optString("artworkUri", null);
            path = json.optString("path", null);
            name = json.optString("name", null);
            folder = json.optString("folder", null);
            ownerClassName = json.optString("ownerClassName", null);
            // The four modes are required: a missing key throws JSONException, reported as
            // IOException.
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            loadMode = LoadMode.valueOf(json.getString("loadMode"));
            source = Builder.Source.valueOf(json.getString("source"));
            JSONArray array = json.getJSONArray("items");
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.getJSONObject(index);
                // url, title and description go through the AudioItem constructor; artist, album
                // and year are set after it, and type must be present.
                AudioItem item = new AudioItem(object.optString("url", null), object.optString("title", null),
                        object.optString("description", null), AudioItem.Type.valueOf(object.getString("type")));
                item.artist = object.optString("artist", null);
                item.album = object.optString("album", null);
                item.year = object.optString("year", null);
                items.add(item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The file holds no current index or shuffle order, so both are rebuilt here rather than
        // restored.
        if (!items.isEmpty()) {
            currentIndex = 0;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            reshuffle();
        }
    }

    /**
     * A playlist saved as JSON text in a private file. Absent values are left out, so they load
     * back as null.
     */
    static class PlaylistFile {
        enum State { LOADING, SAVING, SAVED, CANCELLED, ERROR }

        /**
         * Volatile so a state set on one thread, such as CANCELLED, is seen by the thread doing
         * the load or save.
         */
        volatile State state;
        /**
         * When the file was written (System.currentTimeMillis), read back by loadFromFile.
         */
        long timestamp;
        /**
         * Set only by the saving constructor; writeTo reads every field from it.
         */
        private Playlist playlist;
        /**
         * Set only by loadFromFile; the Playlist(PlaylistFile, Context) constructor reads it.
         */
        private JSONObject json;

        /**
         * A file to load.
         */
        PlaylistFile() {
        }

        /**
         * A file to save playlist to.
         */
        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the private file; new Playlist(this, context) then rebuilds its playlist.
         */
        void loadFromFile(Context context, String filename) throws IOException {
            state = State.LOADING;
            // openFileInput throws FileNotFoundException, an IOException, when the private file
            // doesn't exist.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                // The whole file is gathered first because JSONObject parses one complete string.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp fails here with JSONException, reported as
                // IOException.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Closing in finally also covers a parse failure.
                in.close();
            }
        }

        void writeTo(DataOutputStream out) throws IOException {
            // Taken when writing starts and stored in the file, so loadFromFile reads the same
            // value back.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject object = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("artist", playlist.artist)
                        .put("genre", playlist.genre)
                        .put("album", playlist.album)
                        .put("artworkUri", playlist.artworkUri)
                        .put("path", playlist.path)
                        .put("name", playlist.name)
                        .put("folder", playlist.folder)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("loadMode", playlist.loadMode.name())
                        .put("source", playlist.source.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("url", item.url)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("type", item.type.name()));
                }
                object.put("items", array);
                // UTF-8 matches the decoding in loadFromFile; out is not closed here.
                out.write(object.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist's items from the track arrays on the manager's worker thread. A stop
     * request from another thread is kept even when it comes after the expansion has ended, so
     * the manager can still drop the result.
     */
    static class Expander {
        enum State { EXPANDING, STOP_REQUESTED, EXPANDED }

        /**
         * Volatile so isStopRequested, which takes no lock, sees a stop set on another thread.
         */
        volatile State state = State.EXPANDING;
        final String id;
        final String title;
        String artist;
        String genre;
        String album;
        String artworkUri;

        Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The items follow Builder.setTracks. The id is also the path, whose first part is the
         * sounds' folder, and the built playlist carries this expander's title, artist, genre,
         * album and artwork.
         */
        Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // An anonymous subclass, so build copies this expander's descriptive fields when it
            // runs, picking up artist and the others even when they are set after expand.
            Builder builder = new Builder(null) {
                @Override
                Playlist build() {
                    Playlist playlist = super.build();
                    playlist.title = title;
                    playlist.artist = artist;
                    playlist.genre = genre;
                    playlist.album = album;
                    playlist.artworkUri = artworkUri;
                    return playlist;
                }
            };
            builder.path = id;
            builder.setTracks(files, titles, descriptions, types);
            // Synchronized with cancelExpanding, so a stop request is never overwritten
            synchronized (this) {
                // Only EXPANDING moves on: if cancelExpanding already ran, STOP_REQUESTED stays,
                // the builder is still returned and isStopRequested keeps answering true.
                if (state == State.EXPANDING) {
                    state = State.EXPANDED;
                }
            }
            return builder;
        }

        /**
         * Unconditional: a stop that comes after EXPANDED also moves the state to STOP_REQUESTED.
         */
        synchronized void cancelExpanding() {
            state = State.STOP_REQUESTED;
        }

        boolean isStopRequested() {
            return state == State.STOP_REQUESTED;
        }
    }
}
