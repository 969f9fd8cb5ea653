/*
 * Handles intents one at a time on the service's worker thread, while onStartCommand records a
 * cancel at once on the main thread in the shared cancelledUrl. Each download skips the network
 * when the target exists and overwrite is off, refuses listed content types, and streams the body
 * into a .tmp file that is renamed into place. Every outcome goes out through broadcast(),
 * carrying the URL and path.
 */
package com.mivorio.dev598876.app704443;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads extra.FROM_URI over HTTP into extra.TO_PATH, one file at a time, and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR with both extras. The file is written to a
 * temporary path first and moved into place only once it is complete.
 */
public class FileDownloader extends IntentService {
    /**
     * Action of an intent that stops the download of its FROM_URI extra; it still goes through the
     * queue, where onHandleIntent ignores it.
     */
    private static final String CANCEL = "com.mivorio.dev598876.app704443.FileDownloader.action.CANCEL";

    /**
     * Volatile because it is written on the main thread and read on the worker thread inside the
     * copy loop.
     */
    private volatile String cancelledUrl; // URL whose running download is to stop

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel can't wait in the queue behind the download it is meant to stop
        if (CANCEL.equals(intent.getAction())) {
            cancelledUrl = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (CANCEL.equals(intent.getAction())) {
            // The cancel already took effect in onStartCommand; here it only leaves the queue.
            return;
        }
        String url = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.FROM_URI");
        String path = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.TO_PATH");
        String accept = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev598876.app704443.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev598876.app704443.extra.OVERWRITE", false);
        ArrayList<String> refused = intent.getStringArrayListExtra("com.mivorio.dev598876.app704443.extra.UNACCEPTABLE_MIME_TYPES");
        // Clears a cancel left from an earlier download, so a new request for the same URL isn't
        // stopped at once.
        cancelledUrl = null;

        File file = new File(path);
        if (!overwrite && file.exists()) {
            // Downloaded before
            sendBroadcast(broadcast("DOWNLOADED", url, path).putExtra("com.mivorio.dev598876.app704443.extra.AUTOPLAY", autoplay));
            return;
        }

        File temp = new File(path + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            String type = connection.getContentType();
            // Compares only the media type, lowercased and without parameters: "Text/HTML;
            // charset=utf-8" becomes "text/html".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                // E.g. an HTML error or login page in place of the audio
                sendBroadcast(broadcast("ERROR", url, path));
                return;
            }

            InputStream in = connection.getInputStream();
            // DOWNLOADING is sent only once the body stream has opened, so a failed connection
            // goes straight to ERROR.
            sendBroadcast(broadcast("DOWNLOADING", url, path));
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check follows each read, so a stop takes effect within one 8 KB
                // buffer.
                while ((count = in.read(buffer)) != -1 && !url.equals(cancelledUrl)) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }

            // A cancel that arrives after the last read is still honoured; the partial file is
            // deleted, so path only ever receives a complete file.
            if (url.equals(cancelledUrl)) {
                temp.delete();
                sendBroadcast(broadcast("CANCELLED", url, path));
            } else if (temp.renameTo(file)) {
                sendBroadcast(broadcast("DOWNLOADED", url, path).putExtra("com.mivorio.dev598876.app704443.extra.AUTOPLAY", autoplay));
            } else {
                // A failed rename becomes an ERROR broadcast through the catch below, which also
                // removes the temporary file.
                throw new IOException("Unable to write " + path);
            }
        } catch (IOException e) {
            temp.delete();
            sendBroadcast(broadcast("ERROR", url, path).putExtra("com.mivorio.dev598876.app704443.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // A broadcast to the cache about this download
    private Intent broadcast(String name, String url, String path) {
        // The action is this prefix plus the status name, e.g. ending in broadcast.DOWNLOADED.
        Intent broadcast = new Intent("com.mivorio.dev598876.app704443.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev598876.app704443.extra.FROM_URI", url);
        broadcast.putExtra("com.mivorio.dev598876.app704443.extra.TO_PATH", path);
        return broadcast;
    }
}
