/*
 * Handles one intent at a time on the IntentService worker thread. It picks the shared folder and
 * media store flag for the requested sound type, then opens the item from the app's assets or from
 * its URL. It inserts a media store entry, streams the bytes into it and sets that entry as the
 * system default. Once the copy is attempted, one broadcast follows: RINGTONE_SET on success,
 * ERROR otherwise.
 */
package com.mivorio.dev598876.app704443;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a playlist item's sound to shared storage, adds it to the media store and makes it the
 * default sound of the requested type. RINGTONE_SET or ERROR is broadcast when done.
 */
public class SetRingtoneService extends IntentService {

    static final String AUDIO_ITEM = "com.mivorio.dev598876.app704443.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.mivorio.dev598876.app704443.SetRingtoneService.AUDIO_FOLDER";
    /**
     * A RingtoneManager type: 1 ringtone, 2 notification or 4 alarm.
     */
    static final String RINGTONE_TYPE = "com.mivorio.dev598876.app704443.SetRingtoneService.RINGTONE_TYPE";

    static final String RINGTONE_SET = "com.mivorio.dev598876.app704443.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.mivorio.dev598876.app704443.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type defaults to ringtone, and any value other than notification or alarm also
        // falls to the ringtone branch below.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Each type goes to the shared folder and carries the media store flag of its kind
        String directory;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
        }

        // Stays ERROR unless every step up to setting the default succeeds, because any exception
        // skips the assignment below.
        String result = ERROR;
        try {
            InputStream in;
            // With a folder, the asset path is folder plus "/" plus url, so folder "sounds" and
            // url "bell.wav" open "sounds/bell.wav"; a null or empty folder opens url at the
            // assets root.
            if (item.isAsset()) {
                in = getAssets().open(folder == null || "".equals(folder) ? item.url : folder + "/" + item.url);
            } else {
                in = new URL(item.url).openStream();
            }
            try {
                ContentValues values = new ContentValues();
                // The display name is the last path segment of the item's url, so ".../a/b.mp3"
                // becomes "b.mp3"; the relative path places the file in the shared folder chosen
                // above.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.url).getLastPathSegment());
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(flag, true);
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // The output stream writes into the new entry's file and is closed in its own
                // finally block before the entry is made the default.
                OutputStream out = getContentResolver().openOutputStream(uri);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Copies 8 KB at a time until read returns -1 at end of stream.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
                // Reached only after the copy has completed, so a failed read or write never
                // changes the system default.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = RINGTONE_SET;
            } finally {
                // Closed on every path once opened, including when the insert or the copy throws.
                in.close();
            }
        } catch (Exception e) {
            // A sound that can't be read and a media store that refuses it both end in ERROR
            e.printStackTrace();
        }

        // The intent carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match it.
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }
}
