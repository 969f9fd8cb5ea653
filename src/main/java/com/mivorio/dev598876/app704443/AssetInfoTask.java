/*
 * Checks on a background thread whether MediaMetadataRetriever can open a slice of an asset file,
 * given by its descriptor, offset and length. It hands the TrackInfoTask callback an empty
 * ShoutcastInfo when the file opens, or null when it does not.
 */
package com.mivorio.dev598876.app704443;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset sound; execute with the descriptor from openFd, which the task closes.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick this asset's bytes out of the file that holds it, so only
            // that slice is read as the sound.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // The dialog shows no tags (showTrackInfo blanks them); only whether they could be
            // read decides the callback.
            return ShoutcastInfo.empty();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
