/*
 * Exercises the context menu of the playlist rows on the launched screen. select() builds a menu
 * item whose group chooses the action and whose item id is the row: groups 2, 3 and 4 are expected
 * to mean notification sound, alarm sound and share. A set action should start SetRingtoneService
 * with the item, its folder and a type extra, and the service should finish by broadcasting
 * RINGTONE_SET or ERROR. Results are read back through Settings.System and the media store. The
 * permission test walks through the write-settings dialog and the storage request while the chosen
 * action waits.
 */
package com.mivorio.dev598876.app704443;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * The playlist row's context menu: set as ringtone, notification or alarm sound, and share.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Granted in setup and denied only in the permission test, which makes the screen ask for it.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host().bindable(AudioService.class, "com.mivorio.dev598876.app704443.audio.action.START");
    private Audio224848 activity;
    private Playlist playlist;

    @Before
    public void launch() throws Exception {
        // Setup mounts storage and grants the storage permission, so only the permission test
        // meets a request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        activity = Robolectric.buildActivity(Audio224848.class).setup().get();
        host.runStartedServices();
        // The menu acts on the adapter's own playlist object, so a test can change items in place
        // before selecting.
        playlist = ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
    }

    private void select(int group, int row) {
        // The item id set here is the row; the group id set next chooses the action.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private int startedType() {
        // Peeking leaves the intent queued so that run() can still deliver it; the value is 0 if
        // the extra is absent.
        return shadowOf(app).peekNextStartedService().getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0);
    }

    /** Runs the started service and checks what it broadcast. */
    private void run(String result) throws Exception {
        host.runStartedServices();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked, so earlier broadcasts from the same run do not
        // matter.
        assertEquals(result, broadcasts.get(broadcasts.size() - 1).getAction());
    }

    /** The default sound of a setting, as read back from the media store. */
    private byte[] sound(String setting) throws Exception {
        // The setting holds a content URI string; opening it reads back the bytes the service
        // stored.
        try (InputStream in = app.getContentResolver().openInputStream(uri(setting))) {
            return in.readAllBytes();
        }
    }

    private boolean flagged(String setting, String column) {
        try (Cursor cursor = app.getContentResolver().query(uri(setting), new String[] { column }, null, null, null)) {
            // An empty cursor counts as not flagged, and the column must be exactly 1.
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        }
    }

    private Uri uri(String setting) {
        // The setting must already be set, because Uri.parse rejects null.
        return Uri.parse(Settings.System.getString(app.getContentResolver(), setting));
    }

    @Test
    public void notificationAndAlarmSoundFromRow() throws Exception {
        select(2, 0);
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(playlist.getItem(0), started.getParcelableExtra(SetRingtoneService.AUDIO_ITEM));
        assertEquals("Audio224848", started.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
        // 2 here and 4 below are the same numbers as RingtoneManager's TYPE_NOTIFICATION and
        // TYPE_ALARM.
        assertEquals(2, startedType());
        run(SetRingtoneService.RINGTONE_SET);
        // Row 0 comes from the asset folder named by AUDIO_FOLDER, so the stored sound must equal
        // that asset's bytes.
        assertArrayEquals(app.getAssets().open("Audio224848/bell.wav").readAllBytes(), sound(Settings.System.NOTIFICATION_SOUND));
        assertTrue(flagged(Settings.System.NOTIFICATION_SOUND, MediaStore.Audio.AudioColumns.IS_NOTIFICATION));

        select(3, 1);
        assertEquals(4, startedType());
        run(SetRingtoneService.RINGTONE_SET);
        assertTrue(flagged(Settings.System.ALARM_ALERT, MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void urlItemIsCopiedAndUnreadableItemFails() throws Exception {
        byte[] sound = { 'R', 'I', 'F', 'F', 1, 2, 3 };
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", exchange -> {
            exchange.sendResponseHeaders(200, sound.length);
            exchange.getResponseBody().write(sound);
            exchange.close();
        });
        server.start();
        try {
            // Turning row 1 into a STREAM item with a local URL makes the service download it
            // instead of reading an asset.
            playlist.getItem(1).type = AudioItem.Type.STREAM;
            playlist.getItem(1).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav";
            select(2, 1);
            run(SetRingtoneService.RINGTONE_SET);
            assertArrayEquals(sound, sound(Settings.System.NOTIFICATION_SOUND));
        } finally {
            server.stop(0);
        }
        // A URL that leads to nothing readable makes the service end with ERROR instead of
        // RINGTONE_SET.
        playlist.getItem(2).url = "missing.wav";
        select(2, 2);
        run(SetRingtoneService.ERROR);
    }

    @Test
    public void permissionStepsKeepThePendingRequest() throws Exception {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED for write_settings makes the screen show the settings dialog before it
        // deals with storage.
        shadowOf(appOps).setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(STORAGE);
        select(3, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(android.R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button is expected to open the system's manage-write-settings screen for a
        // result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        shadowOf(appOps).setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Coming back from that screen with write-settings now allowed moves on to the storage
        // request, which the test expects under request code 3.
        activity.onActivityResult(50, 0, null);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        // Granting storage ends the chain: the alarm choice for row 1, held since the menu, is now
        // started.
        activity.onRequestPermissionsResult(3, new String[] { STORAGE }, new int[] { 0 });
        assertEquals(playlist.getItem(1), shadowOf(app).peekNextStartedService().getParcelableExtra(SetRingtoneService.AUDIO_ITEM));
        assertEquals(4, startedType());
    }

    @Test
    public void liveItemIsRefusedAndShareSendsTheItem() throws Exception {
        // A LIVE item is refused with a toast, and no service is started.
        playlist.getItem(1).type = AudioItem.Type.LIVE;
        select(3, 1);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());

        playlist.getItem(0).artist = "Artist";
        playlist.getItem(0).year = "1999";
        select(4, 0);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text puts the artist and the year in parentheses after the title.
        assertEquals("Listening to Bell (Artist, 1999)", send.getStringExtra(Intent.EXTRA_TEXT));
        // The text when there is nothing to listen to names the screen, or else the app
        assertEquals("Sounds", ActivityNames.getName(activity, 0));
        assertEquals("Mivorio Audio", ActivityNames.getName(activity, 1));
    }
}
