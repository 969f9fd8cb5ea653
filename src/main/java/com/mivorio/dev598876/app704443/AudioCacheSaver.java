/*
 * Serializes an AudioCacheMap's HashMap into an app-private file on the IntentService worker
 * thread. It announces the outcome with a broadcast action ending in SAVED or ERROR.
 */
package com.mivorio.dev598876.app704443;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map given in extra.AUDIO_CACHE to the private file extra.FILENAME, off the
 * main thread, and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev598876.app704443.extra.AUDIO_CACHE");
        String filename = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.FILENAME");
        String result = "SAVED";
        try {
            // MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
            try {
                // Only the HashMap is written, which is the form AudioCacheLoader reads back and
                // wraps in a new map.
                out.writeObject(cache.items);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.mivorio.dev598876.app704443.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev598876.app704443.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
