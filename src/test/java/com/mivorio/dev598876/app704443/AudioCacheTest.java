/*
 * Drives AudioCacheService through started-service intents under Robolectric against a local HTTP
 * server, then checks the files on disk, the cache status and the broadcasts. serve makes
 * AsyncTasks run synchronously and starts the server. send starts the service with one action and
 * one extra, then has the host run started services. told collects and clears the cache's
 * broadcasts, so each call sees only what happened since the previous call. The request counter
 * shows when a download did or did not reach the network.
 */
package com.mivorio.dev598876.app704443;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String APP = "com.mivorio.dev598876.app704443.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * The tests read the cache's state through this instance after each send, so it is the
     * instance that handles the intents.
     */
    private final AudioCacheService cache = host.service(AudioCacheService.class);
    /**
     * Counts every request the server answers, to show whether a download reached the network.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // AsyncTasks (FileDeleter, the status task) run where they are executed
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; base is built from the port that was actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html are served as text/html, which the download test expects to
            // end in ERROR; every other path is served as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 makes the response chunked, so the body can be any size.
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write("sound".getBytes());
            if (path.endsWith("cancel")) {
                // The screen's cancel arrives while the body is still coming
                body.flush();
                // Sent straight to the FileDownloader with the same FROM_URI the download used,
                // and before the remaining 100000 bytes, so the cancel names this download and
                // lands mid-transfer.
                host.service(FileDownloader.class).onStartCommand(new Intent(APP + "FileDownloader.action.CANCEL")
                        .putExtra(APP + "extra.FROM_URI", base + path), 0, 1000);
                body.write(new byte[100000]);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void send(Host host, String action, String extra, String value) throws Exception {
        app.startService(new Intent(APP + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(APP + "extra." + extra, value));
        host.runStartedServices();
    }

    // What the cache service broadcast since the last call
    private List<String> told() {
        List<String> told = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(APP + "AudioCache.broadcast.")) {
                // The broadcast prefix adds 21 characters after APP, so an action ending in
                // "AudioCache.broadcast.DOWNLOADED" is recorded as "DOWNLOADED".
                told.add(intent.getAction().substring(APP.length() + 21));
            }
        }
        // Clearing makes the next call report only the broadcasts sent after this one.
        shadowOf(app).clearBroadcastIntents();
        return told;
    }

    @Test
    public void screenBindsTheCacheLoadsItsFileAndRunsTheStatusTask() throws Exception {
        host.bindable(AudioService.class, APP + "audio.action.START");
        cache.setDownloaded("bell.wav", true); // no file: the status task must clear it
        ActivityController<Audio224848> screen = Robolectric.buildActivity(Audio224848.class).setup();
        Host.idle();
        assertFalse(cache.isCached("bell.wav"));
        host.runStartedServices();
        // Once the started services run, the cache has loaded the data file named after the
        // screen.
        assertEquals("Audio224848_cache.dat", cache.loadedFile);
        screen.stop();
        // Stopping the screen must release every service it bound.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void downloadEndsInTheGeneratedFileAndDeleteRemovesIt() throws Exception {
        String url = base + "/a.mp3";
        send(host, "DOWNLOAD", "FROM_URI", url);
        // generatePath maps the URL to the cache file, the same path the download wrote.
        File file = new File(cache.generatePath(url));
        assertEquals("sound", new String(Files.readAllBytes(file.toPath())));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(url));
        assertTrue(told().contains("DOWNLOADED"));

        // A second download of a cached URL is answered from the cache with ALREADY_IN_CACHE, and
        // the request count stays at 1.
        send(host, "DOWNLOAD", "FROM_URI", url);
        assertTrue(told().contains("ALREADY_IN_CACHE"));
        assertEquals(1, requests.get());

        // Asked to overwrite, it fetches the file again
        Files.write(file.toPath(), "old".getBytes());
        app.startService(new Intent(APP + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(APP + "extra.FROM_URI", url).putExtra(APP + "extra.OVERWRITE", true));
        host.runStartedServices();
        assertEquals("sound", new String(Files.readAllBytes(file.toPath())));
        assertEquals(2, requests.get());

        // Deleting needs no network
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        send(host, "DELETE", "FROM_URI", url);
        assertFalse(file.exists() || cache.isCached(url));
        assertTrue(told().contains("DELETED"));

        // A delete that ends after the service is destroyed still reports it
        Files.write(file.toPath(), "sound".getBytes());
        cache.setDownloaded(url, true);
        List<Runnable> deleting = new ArrayList<>();
        // Queuing tasks in a list holds the delete back until after onDestroy; running them and
        // idling the main looper then completes it.
        ShadowPausedAsyncTask.overrideExecutor(deleting::add);
        send(host, "DELETE", "FROM_URI", url);
        cache.onDestroy();
        deleting.forEach(Runnable::run);
        Host.idle();
        assertFalse(file.exists());
        assertTrue(told().contains("DELETED"));
    }

    @Test
    public void refusedCancelledOrOfflineDownloadsLeaveNoFile() throws Exception {
        for (String url : new String[] { base + "/page.html", base + "/cancel" }) {
            send(host, "DOWNLOAD", "FROM_URI", url);
            // Neither the final file nor its .tmp partial may remain after a refused or cancelled
            // download.
            assertFalse(new File(cache.generatePath(url)).exists() || new File(cache.generatePath(url) + ".tmp").exists());
        }
        // The html response counts as an error and the mid-transfer cancel as cancelled.
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(base + "/page.html"));
        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(base + "/cancel"));

        // The default mobile network is metered: background downloads wait for Wi-Fi
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertFalse(DownloadPolicy.canDownload());
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(DownloadPolicy.canDownload());
        shadowOf(manager).setActiveNetworkInfo(null);
        // With no active network the download is dropped before any request, so no item is
        // recorded and the count stays at 2, from page.html and cancel.
        send(host, "DOWNLOAD", "FROM_URI", base + "/b.mp3");
        assertFalse(cache.hasItem(base + "/b.mp3"));
        assertEquals(2, requests.get());
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        cache.setPath("u", "/p");
        cache.setDownloaded("u", true);
        // A PAUSED status checks that a non-final status survives the round trip, along with the
        // path and the downloaded flag.
        cache.setStatus("u", CacheItem.Status.PAUSED);
        send(host, "SAVE_CACHE", "FILENAME", "c.dat");
        assertTrue(told().contains("SAVED"));

        // A separate host with its own service, so anything it loads can only come from the saved
        // file.
        Host other = new Host();
        send(other, "LOAD_CACHE", "FILENAME", "c.dat");
        AudioCacheService loaded = other.service(AudioCacheService.class);
        assertEquals("c.dat", loaded.loadedFile);
        assertTrue(loaded.isCached("u") && loaded.getFilePath("u").equals("/p"));
        assertEquals(CacheItem.Status.PAUSED, loaded.getStatus("u"));

        try (FileOutputStream out = app.openFileOutput("bad.dat", 0)) {
            out.write("not a cache".getBytes());
        }
        // Drops earlier broadcasts so the next check sees only those from the bad load.
        told();
        send(other, "LOAD_CACHE", "FILENAME", "bad.dat");
        // A file that is not a saved cache yields only ERROR and leaves the loaded file name as it
        // was.
        assertEquals(List.of("ERROR"), told());
        assertEquals("c.dat", loaded.loadedFile);
    }
}
