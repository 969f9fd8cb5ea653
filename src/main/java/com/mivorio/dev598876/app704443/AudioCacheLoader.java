/*
 * Runs on the IntentService worker thread, one intent at a time. It deserializes a HashMap of URL
 * to CacheItem from an app-private file, wraps it in an AudioCacheMap, and sends it out in a
 * broadcast whose action ends in the result word.
 */
package com.mivorio.dev598876.app704443;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the cache map AudioCacheSaver wrote to the private file extra.FILENAME and broadcasts it
 * as extra.AUDIO_CACHE with LOADED, or ERROR when the file can't be read.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap();
        // A missing file keeps this result with the empty map, so a first run counts as loaded.
        String result = "LOADED";
        try {
            ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                cache = new AudioCacheMap((HashMap<String, CacheItem>) in.readObject());
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // Nothing saved under this name yet: the cache starts empty, and is saved there later
        } catch (IOException | ClassNotFoundException e) {
            result = "ERROR";
        }

        // Receivers match the full action, ending in ".broadcast.LOADED" or ".broadcast.ERROR".
        // The file name is echoed so a receiver can tell which load finished, and an ERROR
        // broadcast still carries an empty map.
        Intent broadcast = new Intent("com.mivorio.dev598876.app704443.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev598876.app704443.extra.FILENAME", filename);
        broadcast.putExtra("com.mivorio.dev598876.app704443.extra.AUDIO_CACHE", cache);
        sendBroadcast(broadcast);
    }
}
