/*
 * Drives the playlist manager service through the screen's lifecycle and through direct LOAD, SAVE
 * and CANCEL intents, judging it only by the broadcasts it sends. results() reduces each broadcast
 * to its action suffix and STATUS extra, then clears the shadow's list, so each check sees only
 * what happened since the previous one. The saved JSON file lives in the app's files directory,
 * and stamp() rewrites its timestamp to age it. A launch is expected to try LOAD first, then
 * expand and save when loading fails; destroying the screen is expected to save.
 */
package com.mivorio.dev598876.app704443;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for the manager's actions: requests use PM + "action." and broadcasts use PM +
     * "broadcast."; without its trailing dot it is the name of the preferences that hold the
     * manager's STATUS.
     */
    private static final String PM = "com.mivorio.dev598876.app704443.Audio224848.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev598876.app704443.PlaylistManager.extra.";
    private static final String FILE = "Audio224848_playlist.json";
    /**
     * One day in milliseconds, used both as the maximum age and to back-date the saved file.
     */
    private static final long DAY = 86400000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host().bindable(AudioService.class, "com.mivorio.dev598876.app704443.audio.action.START");

    /** The manager's broadcasts since the last call, as "ACTION STATUS". */
    private List<String> results() {
        List<String> results = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(PM + "broadcast.")) {
                // PM.length() + 10 skips the prefix plus the ten characters of "broadcast.",
                // leaving, for example, "PLAYLIST_SAVED"; a missing STATUS extra prints as "null",
                // which the expected strings rely on.
                results.add(intent.getAction().substring(PM.length() + 10) + " " + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        // Clearing drops every recorded broadcast, not only the manager's, so the next call starts
        // from nothing.
        shadowOf(app).clearBroadcastIntents();
        return results;
    }

    private List<String> run(String action, String file, long maxAge) throws Exception {
        // startService only queues the intent on the shadow; runStartedServices then hands it to
        // the manager instance that Host holds.
        app.startService(new Intent(PM + "action." + action, null, app, Audio224848_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        host.runStartedServices();
        return results();
    }

    /**
     * Parses the saved JSON and replaces only its timestamp, so the rest of the file stays as the
     * manager wrote it.
     */
    private void stamp(long time) throws Exception {
        File file = new File(app.getFilesDir(), FILE);
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        Files.write(file.toPath(), new JSONObject(text).put("timestamp", time).toString().getBytes("UTF-8"));
    }

    /**
     * expected lists, in order, the manager's broadcasts during the launch; whether the playlist
     * came from the file or from expansion, the screen must show three rows ending with "Horn".
     */
    private ActivityController<Audio224848> launch(String... expected) throws Exception {
        ActivityController<Audio224848> controller = Robolectric.buildActivity(Audio224848.class).setup();
        host.runStartedServices();
        assertEquals(Arrays.asList(expected), results());
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(3, list.getChildCount());
        assertEquals("Horn", ((TextView) list.getChildAt(2)).getText().toString());
        return controller;
    }

    @Test
    public void screenLoadsExpandsSavesAndRefreshesItsPlaylist() throws Exception {
        // With playlist_expandable set and no file yet, the load reports NOT_FOUND, and the screen
        // expands and then saves.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("playlist_expandable", true).commit();
        ActivityController<Audio224848> first = launch("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null");
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        // Refresh expands again with its progress in the action bar until EXPANDED or ERROR_EXPANDING
        Audio224848 activity = first.get();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Pass 0 expands normally; pass 1 clears the current playlist before the job runs, so that
        // expansion ends in ERROR_EXPANDING. In both passes the ProgressBar is removed once the
        // job finishes.
        for (int pass = 0; pass < 2; pass++) {
            activity.onOptionsItemSelected(refresh);
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            if (pass == 1) {
                Audio224848_PlaylistManager.setCurrentPlaylist(null);
            }
            host.runStartedServices();
            assertNull(refresh.getActionView());
        }
        assertEquals(List.of("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null", "ERROR ERROR_EXPANDING"), results());

        // Destroying the screen starts a save, whose SAVED broadcast is the only result.
        first.pause().stop().destroy();
        host.runStartedServices();
        assertEquals(List.of("PLAYLIST_SAVED null"), results());
        // A second launch now finds a recent file, loads it, and then saves again.
        launch("PLAYLIST_LOADED null", "PLAYLIST_SAVED null").pause().stop().destroy();
        host.runStartedServices();
        // Throws away the save broadcast from this destroy, so the next launch's list starts
        // empty.
        results();

        // Back-dating the file by a day and an hour puts it past the screen's maximum age, so the
        // load reports STALE and expansion follows.
        stamp(System.currentTimeMillis() - DAY - 3600000);
        launch("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null");

        // While the manager expands, a new screen neither loads nor saves on stop, but shows the progress
        app.getSharedPreferences(PM.substring(0, PM.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        ActivityController<Audio224848> busy = Robolectric.buildActivity(Audio224848.class).setup();
        host.runStartedServices();
        assertTrue(((Toolbar) busy.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        busy.pause().stop().destroy();
        host.runStartedServices();
        // An empty list: the busy screen started no load at launch and no save on destroy.
        assertEquals(List.of(), results());
    }

    @Test
    public void savedPlaylistLoadsBackEqualWithinItsAge() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "sounds/list";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClassName = "Owner";
        // The title contains a non-ASCII letter and quotes, and the type words are "" and "live",
        // so the save and load round trip covers escaping and both kinds of item.
        builder.setTracks(new String[] { "a.wav", "http://x/b" }, new String[] { "\u00c4 \"1\"" }, new String[0], new String[] { "", "live" });
        Playlist saved = builder.build();
        saved.title = "T";
        saved.getItem(1).year = "1999";
        Audio224848_PlaylistManager.setCurrentPlaylist(saved);
        // SAVE ignores the age; 0 is passed only to fill the extra.
        assertEquals(List.of("PLAYLIST_SAVED null"), run("SAVE", FILE, 0));
        Audio224848_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(List.of("PLAYLIST_LOADED null"), run("LOAD", FILE, DAY));
        Playlist loaded = Audio224848_PlaylistManager.getCurrentPlaylist();
        // The items list is compared with equals, so AudioItem equality decides whether the saved
        // items came back unchanged.
        assertEquals(List.of(saved.id, "T", "sounds", "list", "Owner", Playlist.RepeatMode.ALL_TRACKS, saved.items, 0),
                List.of(loaded.id, loaded.title, loaded.folder, loaded.name, loaded.ownerClassName, loaded.repeatMode, loaded.items, loaded.getCurrentIndex()));
        // artist was never set and comes back as null, not as an empty string.
        assertNull(loaded.artist);

        // 0 disables the age check; a future timestamp is stale
        stamp(System.currentTimeMillis() - 2 * DAY);
        assertEquals(List.of("PLAYLIST_LOADED null"), run("LOAD", FILE, 0));
        // A timestamp an hour in the future counts as stale under a one-day limit, so the check is
        // not only whether the age exceeds the maximum.
        stamp(System.currentTimeMillis() + 3600000);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run("LOAD", FILE, DAY));
    }

    @Test
    public void failuresAndCancelEndInTheirStatus() throws Exception {
        // Truncated JSON makes the load report ERROR_LOADING under PLAYLIST_NOT_LOADED, not under
        // ERROR.
        Files.write(new File(app.getFilesDir(), FILE).toPath(), "{\"timestamp\":".getBytes("UTF-8"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run("LOAD", FILE, 0));
        Audio224848_PlaylistManager.setCurrentPlaylist(null);
        // Saving with no current playlist, or with a null file name, both end in ERROR_SAVING.
        assertEquals(List.of("ERROR ERROR_SAVING"), run("SAVE", FILE, 0));
        Audio224848_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(app).build());
        assertEquals(List.of("ERROR ERROR_SAVING"), run("SAVE", null, 0));

        // A stop request is kept even when it comes while the expander finishes
        Playlist.Expander expander = new Playlist.Expander("a/b", "T");
        expander.cancelExpanding();
        // Although cancel came first, expand still builds a playlist carrying the title given to
        // the constructor.
        assertEquals("T", expander.expand(new String[] { "x" }, new String[0], new String[0], new String[0]).build().title);
        assertTrue(expander.isStopRequested());

        // CANCEL goes straight to the manager's onStartCommand, outside the start queue, so it is
        // already in effect when the LOAD that follows runs and ends in CANCELLED_LOADING.
        host.service(Audio224848_PlaylistManager.class).onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        assertEquals(List.of("ERROR CANCELLED_LOADING"), run("LOAD", FILE, 0));
    }
}
