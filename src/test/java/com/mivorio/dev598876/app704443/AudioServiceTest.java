/*
 * Exercises AudioService through the Audio224848 screen's controls and directly through
 * onStartCommand, and SoundboardService through its action intents, with Robolectric's shadow
 * media player and paused main looper. Time moves only when advance idles the main looper, so
 * track completion, the blink of the paused time and the playback position all follow the
 * milliseconds a test advances. The playlist helper builds the three test tracks from the app's
 * resource arrays. send, click and play wrap an intent or a tap together with the idling or
 * service run that must follow it before any assertion.
 */
package com.mivorio.dev598876.app704443;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev598876.app704443.";

    @Test
    public void screenControlsDriveTheService() throws Exception {
        Host host = new Host().bindable(AudioService.class, P + "audio.action.START");
        // Every media source reports a 75000 ms duration with no preparation delay, so a track
        // ends after 75 s of advanced time and its total shows "1:15".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75000, 0));
        // Asset file descriptors become the string asset@ plus the offset, so the data source can
        // be compared with the offset of the expected asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Activity activity = Robolectric.buildActivity(Audio224848.class).setup().get();
        host.runStartedServices();
        AudioService service = host.service(AudioService.class);
        View root = activity.getWindow().getDecorView();
        // An 800 px tall window lays out enough rows for row 1 to exist and take the click.
        layout(root, 800);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Row 1 is the second track, chime.wav, which plays from the Audio224848 asset folder.
        list.getChildAt(1).performClick();
        host.runStartedServices();
        assertEquals(DataSource.toDataSource("asset@" + activity.getAssets().openFd("Audio224848/chime.wav").getStartOffset()),
                shadowOf(service.player).getDataSource());
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("Chime", text(activity, R.id.track_title));
        assertEquals("1:15", text(activity, R.id.time_total));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // A user drag to 61000 ms seeks the service, and 61 s shows as "1:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        Host.idle();
        assertEquals(61000, service.getPosition());
        assertEquals("1:01", text(activity, R.id.time_current));

        // A fresh screen leaves the playing track alone
        Robolectric.buildActivity(Audio224848.class).setup().pause().stop().destroy();
        host.runStartedServices();
        // A position of at least 61000 shows that playback went on from the seek instead of
        // restarting.
        assertTrue(service.isPlaying() && service.getPosition() >= 61000);
        assertEquals("Chime", service.getCurrentTitle());

        // Go to current track brings the playing row into a list that shows one row
        layout(root, 250);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        layout(root, 250);
        assertEquals("Chime", ((TextView) list.getChildAt(0)).getText().toString());
        // No toast appears, because there is a current track.
        assertEquals(0, ShadowToast.shownToastCount());

        click(host, activity, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // The time blinks while paused
        advance(500);
        // After 500 ms of pause the current-time label is in its hidden phase.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(host, activity, R.id.play);
        // Resuming keeps the position instead of starting over.
        assertTrue(service.isPlaying() && service.getPosition() >= 61000);

        click(host, activity, R.id.next);
        // Next from track 1 goes to index 2, and prev comes back to 1.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        click(host, activity, R.id.prev);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Chime", service.getCurrentTitle());

        click(host, activity, R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        // Advancing one full 75000 ms track ends Chime; repeating the current song starts it again
        // at index 1.
        advance(75000);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        click(host, activity, R.id.indicator_repeat);
        // A second tap moves the repeat mode on to ALL_TRACKS.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(host, activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        List<Integer> order = service.getPlaylist().shuffleOrder;
        advance(75000);
        // With shuffle on, the next track is the one after index 1 in shuffleOrder, wrapping with
        // % 3 over the three tracks; for the order [2, 1, 0] that is 0.
        assertEquals(order.get((order.indexOf(1) + 1) % 3), (Integer) service.getPlaylist().getCurrentIndex());

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.runStartedServices();
        assertTrue(service.isStopped());
        // After stop the play button shows again, and go to current track finds nothing to go to.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void completionFollowsRepeatAndShuffle() {
        AudioService service = new Host().service(AudioService.class);
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        int[][] cases = { // repeat mode, index playing after the last track ends (-1: stopped)
            { 0, -1 }, { 1, 2 }, { 2, 0 } };
        for (int[] c : cases) {
            playlist.repeatMode = Playlist.RepeatMode.values()[c[0]];
            play(service, 2);
            advance(500);
            assertEquals(c[1] == -1 ? AudioService.State.Stopped : AudioService.State.Playing, service.getState());
            assertEquals(c[1] == -1 ? 2 : c[1], playlist.getCurrentIndex());
        }

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // A fixed order 2, 0, 1 replaces the random one, so from track 2 playback goes to 0, then
        // 1, then stops because repeat is off.
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        play(service, 2);
        advance(500);
        assertEquals(0, playlist.getCurrentIndex());
        advance(500);
        assertEquals(1, playlist.getCurrentIndex());
        advance(500);
        assertTrue(service.isStopped());

        // Another app taking audio focus pauses playback
        play(service, 0);
        // Playing requests audio focus and puts the service in Focused mode; the listener from
        // that request is then told of a permanent loss.
        assertEquals(AudioService.Mode.Focused, service.mode);
        AudioManager audioManager = service.getSystemService(AudioManager.class);
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
    }

    @Test
    public void soundboardAnswersItsActions() {
        SoundboardService service = new Host().service(SoundboardService.class);
        service.setPlaylist(playlist());
        String action = P + "soundboard.action.";
        send(service, new Intent(action + "PLAY"));
        // PLAY runs the service in the foreground with a notification naming the first track,
        // Bell.
        assertEquals("Bell (playing)", shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
        advance(200);
        assertEquals(200, service.getPosition());
        // PLAY while already playing restarts the track from 0.
        send(service, new Intent(action + "PLAY"));
        assertEquals(0, service.getPosition());

        send(service, new Intent(action + "PAUSE"));
        assertTrue(service.isPaused());
        // The conditional actions take effect only in the matching state: resume when paused,
        // pause when playing.
        send(service, new Intent(action + "PLAY_IF_PAUSED"));
        assertTrue(service.isPlaying());
        send(service, new Intent(action + "PAUSE_IF_PLAYING"));
        assertTrue(service.isPaused());
        send(service, new Intent(action + "SKIP"));
        assertEquals("Chime", service.getCurrentTitle());
        send(service, new Intent(action + "REWIND"));
        assertEquals("Bell", service.getCurrentTitle());
        send(service, new Intent(action + "STOP"));
        assertTrue(service.isStopped());
        // NEXT while stopped and a null intent both leave the service stopped.
        send(service, new Intent(action + "NEXT"));
        send(service, null);
        assertTrue(service.isStopped());

        // A URL action with an http data URI streams that URL, which becomes the player's data
        // source as it is.
        send(service, new Intent(action + "URL", Uri.parse("http://127.0.0.1/a.mp3")));
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(DataSource.toDataSource("http://127.0.0.1/a.mp3"), shadowOf(service.player).getDataSource());

        // Setting b.mp3 as the data source now throws IOException, so the service stops and its
        // last broadcast carries an error message naming the URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/b.mp3"), new IOException());
        send(service, new Intent(action + "URL", Uri.parse("http://127.0.0.1/b.mp3")));
        assertTrue(service.isStopped());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("Unable to play http://127.0.0.1/b.mp3",
                sent.get(sent.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    /**
     * Builds the playlist from the Audio224848 track file and title arrays, with path
     * Audio224848/test and two empty arrays for the remaining fields.
     */
    private static Playlist playlist() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.path = "Audio224848/test";
        return builder.setTracks(resources.getStringArray(R.array.Audio224848_track_files),
                resources.getStringArray(R.array.Audio224848_track_titles), new String[0], new String[0]).build();
    }

    private static void play(AudioService service, int index) {
        // The TRACK_INDEX extra on the play action picks the track to start.
        send(service, new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", index));
    }

    private static void send(AudioService service, Intent intent) {
        // Calls onStartCommand directly, then idles the main looper so any posted work finishes
        // before the caller asserts.
        service.onStartCommand(intent, 0, 1);
        Host.idle();
    }

    private static void click(Host host, Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        host.runStartedServices();
    }

    private static void layout(View root, int height) {
        // An exact 480 px width and the given height, followed by layout, so the RecyclerView
        // creates only the rows that fit.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, height);
    }

    private static void advance(long millis) {
        // Runs the main-looper tasks due within millis and moves the shadow clock forward;
        // playback positions follow it, as advance(200) giving position 200 shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
