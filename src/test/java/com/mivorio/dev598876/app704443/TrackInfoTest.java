/*
 * Tests the "Track info" dialog that a row's context menu opens. AsyncTask work is held in a
 * PausedExecutorService, so a lookup runs only when background.runAll() is called. choose()
 * selects group 6 on a row and returns the task the screen starts; lookUp() then runs it and idles
 * the main looper so its result reaches the dialog. The expected task type follows the item:
 * asset, stream or live. A live lookup fetches a status page from a local server, whose figures
 * the parser turns into the dialog's text.
 */
package com.mivorio.dev598876.app704443;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Paused, so background work runs only on runAll; this lets a test cancel a task before it
     * does anything.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    // Held so the services it created stay reachable (the binder refers to its service weakly)
    private final Host host = new Host();
    private Audio224848 activity;

    @Before
    public void launch() {
        // The executor has to be overridden before the activity starts any AsyncTask.
        ShadowPausedAsyncTask.overrideExecutor(background);
        host.bindable(AudioService.class, "com.mivorio.dev598876.app704443.audio.action.START");
        activity = Robolectric.buildActivity(Audio224848.class).setup().get();
        // Only the main looper is idled here, so intents passed to startService stay queued.
        Host.idle();
    }

    @After
    public void stop() {
        // Shutting the executor down keeps tasks still queued from running after the test.
        background.shutdown();
    }

    private void put(int position, AudioItem item) throws Exception {
        // Reflection reaches the private field; set replaces the item at that position in the
        // screen's own playlist.
        Field field = Audio224848.class.getDeclaredField("playlist");
        field.setAccessible(true);
        ((Playlist) field.get(activity)).items.set(position, item);
    }

    /** Chooses "Track info" on a row; returns the lookup it starts. */
    private TrackInfoTask choose(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        // Group 6 chooses the track-info action, and the item id is the row.
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        return activity.trackInfoTask;
    }

    private TrackInfoTask lookUp(int position) {
        TrackInfoTask task = choose(position);
        // runAll runs the queued lookup; idling then delivers its result on the main thread.
        background.runAll();
        Host.idle();
        return task;
    }

    private String shown(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A view that is not VISIBLE counts as not shown and gives null.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void fileInfoReplacesProgressDialogAndCancelStopsLookup() throws Exception {
        // Row 0 is an asset, so its lookup fills the title and description and leaves the artist
        // and status hidden.
        assertTrue(lookUp(0) instanceof AssetInfoTask);
        assertEquals("Bell", shown(R.id.title_text));
        assertEquals("A high bell tone", shown(R.id.description_text));
        assertNull(shown(R.id.artist_text));
        assertNull(shown(R.id.shoutcast_text));

        put(1, new AudioItem("http://127.0.0.1:9/a.mp3", "Song", "", AudioItem.Type.STREAM));
        // Robolectric prepares a managed dialog only when it creates it (Android on every show)
        activity.removeDialog(2);
        // A STREAM item gets a StreamInfoTask, which shows the item's title and hides the
        // description.
        assertTrue(lookUp(1) instanceof StreamInfoTask);
        assertEquals("Song", shown(R.id.title_text));
        assertNull(shown(R.id.description_text));

        // Choosing a row without running the task shows the ProgressDialog first.
        TrackInfoTask task = choose(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Cancelling the progress dialog cancels the task; running the executor afterwards must
        // not open the info dialog, so the latest dialog is still the progress one.
        progress.cancel();
        Host.idle();
        background.runAll();
        Host.idle();
        assertTrue(task.isCancelled());
        assertEquals(progress, ShadowDialog.getLatestDialog());

        // Recreated during a file's lookup while its playlist loads again, the screen still answers
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("playlist_expandable", true).commit();
        ActivityController<Audio224848> screen = Robolectric.buildActivity(Audio224848.class).setup();
        host.runStartedServices();
        activity = screen.get();
        choose(0);
        // After recreation, idling alone, with no runAll, must leave Bell's info in the dialog.
        activity = screen.recreate().get();
        // Android shows the saved progress dialog again; Robolectric keeps no managed dialogs
        activity.showDialog(3);
        Host.idle();
        assertEquals("Bell", shown(R.id.title_text));
    }

    @Test
    public void liveItemShowsServerStatusAndSkipsAPageThatGaveNothing() throws Exception {
        // The body's comma-separated figures 12, 1, 30, 100, 9 and 128 are read as current,
        // online, peak, maximum, unique and bitrate, as the expected text shows; the array lets
        // the handler see a later change.
        final String[] page = { "<html><body>12,1,30,100,9,128,Some Song</body></html>" };
        // Counts status-page requests, so the test can confirm that the last lookup made none.
        final int[] requests = { 0 };
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                requests[0]++;
                byte[] body = page[0].getBytes("UTF-8");
                // This Server header value is what appears under the station title in the dialog.
                exchange.getResponseHeaders().set("Server", "Test DNAS");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            // The lookup for this LIVE item requests /7.html from the same host and port as its
            // stream URL.
            put(2, new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3",
                    "Radio", "Live", AudioItem.Type.LIVE));

            assertTrue(lookUp(2) instanceof ShoutcastInfoTask);
            assertEquals("Radio\n\nTest DNAS", shown(R.id.title_text));
            assertEquals("Server is online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
                    + "Maximum listeners: 100\nBitrate: 128 kbps", shown(R.id.shoutcast_text));

            // An empty body gives no status, so the dialog shows only the title, with no server
            // name and no status lines.
            page[0] = "<html><body></body></html>";
            activity.removeDialog(2);
            lookUp(2);
            assertEquals("Radio", shown(R.id.title_text));
            assertNull(shown(R.id.shoutcast_text));
            activity.removeDialog(2);
            // After a page that gave nothing, the screen starts no lookup for this item, so choose
            // returns null and the request count stays at 2.
            assertNull(lookUp(2));
            assertEquals("Radio", shown(R.id.title_text));
            assertEquals(2, requests[0]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void statusPageParserTakesMissingNumbersAsZero() {
        // Only three figures are present, so the rest count as 0; the space before 5 is accepted.
        ShoutcastInfo info = ShoutcastInfoFetcher.parse("<HTML><meta content=\"no-cache\"></head><body>7,1, 5</body></html>");
        assertEquals(7, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(5, info.peakListeners);
        assertEquals(0, info.maxListeners + info.uniqueListeners + info.bitrate);
        // Nothing here supplies a server name, so it comes back empty rather than null.
        assertEquals("", info.getServerName());
        // A body with no leading figures yields null instead of an info object full of zeros.
        assertNull(ShoutcastInfoFetcher.parse("<html><body>Not Found</body></html>"));
    }
}
