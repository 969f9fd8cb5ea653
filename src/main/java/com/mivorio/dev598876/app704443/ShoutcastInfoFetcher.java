/*
 * fetch requests the status page on the stream's host, reads the whole body and hands it to parse,
 * then copies the Server header into the result. parse strips markup and reads the comma-separated
 * numbers by position, and number fills any gap with 0. Both steps can return null, which callers
 * treat as no info.
 */
package com.mivorio.dev598876.app704443;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast server's classic status page, /7.html on the stream's host and port. Its body
 * is one line: current listeners, stream status (1 online), peak listeners, maximum listeners,
 * unique listeners, bitrate and the song title, separated by commas.
 */
class ShoutcastInfoFetcher {
    interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);

        void onError(String html, int requestCode);
    }

    /**
     * Null when the server can't be reached or its page gives nothing.
     */
    static ShoutcastInfo fetch(String streamUrl) {
        HttpURLConnection connection = null;
        try {
            // Resolving an absolute path against the stream URL keeps its scheme, host and port
            // and drops its path, so a stream on port 8000 at /live gives /7.html on port 8000.
            connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
            // The server answers a client that is not a browser with the stream, not the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            in.close();
            // ISO-8859-1 maps every byte to one char, so any body decodes without error.
            ShoutcastInfo info = parse(page.toString("ISO-8859-1"));
            // The page holds only numbers; the server names itself in the Server header.
            String serverName = connection.getHeaderField("Server");
            if (info != null && serverName != null) {
                info.serverName = serverName;
            }
            return info;
        } catch (IOException e) {
            // Connection and read failures end here as null; a 4xx or 5xx status makes
            // getInputStream throw an IOException.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Null unless the page starts with a listener count; a number it leaves out counts as 0.
     */
    static ShoutcastInfo parse(String html) {
        // Example: "<body>12,1,40,100,9,128,Song</body>" loses its tags and splits into seven
        // fields, which give current 12, online 1, peak 40, max 100, unique 9 and bitrate 128; the
        // seventh field is not read.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",");
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            // An empty or non-numeric first field means the body is not a status line, so the
            // whole result is null.
            info.currentListeners = Integer.parseInt(fields[0].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.online = number(fields, 1);
        info.peakListeners = number(fields, 2);
        info.maxListeners = number(fields, 3);
        info.uniqueListeners = number(fields, 4);
        info.bitrate = number(fields, 5);
        return info;
    }

    /**
     * Catching RuntimeException covers both a short line, where index is past the array end, and a
     * non-numeric field; either gives 0, so "5,1" leaves peak through bitrate at 0.
     */
    private static int number(String[] fields, int index) {
        try {
            return Integer.parseInt(fields[index].trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
