/*
 * Opens a remote file with MediaMetadataRetriever on a background thread only to learn whether it
 * can be read. Success returns the shared empty info and failure returns null, which the base
 * class routes to the matching callback.
 */
package com.mivorio.dev598876.app704443;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file; execute with its URL.
 */
class StreamInfoTask extends TrackInfoTask<String> {
    StreamInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The variant with headers is the one that takes an http URL.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            // As in AssetInfoTask, the dialog shows no tags.
            return ShoutcastInfo.empty();
        } catch (RuntimeException e) {
            // setDataSource reports an unreadable source with a RuntimeException, so null here
            // leads to noTrackInfoCallback.
            return null;
        } finally {
            // Release runs on both paths, so the retriever is freed even when opening failed.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
