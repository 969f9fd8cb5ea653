/*
 * Plays a Playlist on one AudioPlayer. Intents arrive at onStartCommand and go to restartPlayback,
 * pausePlayback, stopPlayback, rewindTrack or skipTrack. playItem loads a track and prepares it
 * asynchronously, and onPrepared, onCompletion and onError carry playback on from there. Every
 * state change goes through setPlayerState, which copies the state into the playlist, starts or
 * pauses the player and broadcasts it. AudioFocusHelper keeps mode in step with audio focus, and
 * bound clients reach the service through AudioBinder.
 */
package com.mivorio.dev598876.app704443;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the items of a playlist with a MediaPlayer, driven by the intents named by its
 * get...Action() methods, and tells the screens what it does through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String PREFIX = "com.mivorio.dev598876.app704443.";
    private static final String CHANNEL_ID = "playback";
    /**
     * The same id is used for every startForeground call, so each update replaces the one
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Preparing lies between playItem and onPrepared; Stopped follows a reset, when the player
     * holds no source.
     */
    enum State { Stopped, Preparing, Playing, Paused }

    enum Mode { Focused, NoFocus }

    /**
     * The track a play intent without a track index starts.
     */
    int startIndex;
    Mode mode = Mode.NoFocus;
    AudioFocusHelper focusHelper;
    State playerState = State.Stopped;
    AudioPlayer player;
    private Playlist playlist;
    /**
     * The item last given to playItem. It stays set after a stop, so getTitle still names it.
     */
    private AudioItem currentItem;
    private String notificationText = "";

    @Override
    public void onCreate() {
        super.onCreate();
        player = new AudioPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        focusHelper = new AudioFocusHelper(this);
    }

    @Override
    public void onDestroy() {
        player.release();
        onPlaybackReleased();
        focusHelper.abandonFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                restartPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pausePlayback(true);
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getPreviousAction().equals(action)) {
                rewindTrack();
            } else if (getNextAction().equals(action)) {
                skipTrack();
            }
        }
        // If the system kills the service, it is not restarted until another intent is sent.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // setPlayerState asks for focus and starts the player for Playing; the notification then
        // names the new track.
        setPlayerState(State.Playing);
        setNotificationText(getTitle());
        updateNotification();
    }

    /**
     * At the end of a track the playlist's repeat and shuffle modes pick the next one; past the
     * last track without repeat, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackCompleted();
        // A result of -1 from next means no track follows, so stopPlayback also ends the service.
        int index = playlist != null ? playlist.next(Playlist.Advance.AUTOMATIC) : -1;
        if (index != -1) {
            playItem(playlist.getItem(index));
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        String message = getString(R.string.unable_to_play, getTitle());
        // Sent after the Stopped state, which blanks the screen's title, so the message stays.
        stopPlayback();
        sendBroadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and move on to the next track.
        return true;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * The screen turns off any start of its own before each request; this service starts tracks
     * only when asked by a play intent, so there is nothing to turn off.
     */
    void setShouldPlay(boolean shouldPlay) {
    }

    State getState() {
        return playerState;
    }

    boolean isPlaying() {
        return playerState == State.Playing;
    }

    boolean isPaused() {
        return playerState == State.Paused;
    }

    boolean isStopped() {
        return playerState == State.Stopped;
    }

    /**
     * True when the current item is played from its URL rather than from the app's assets.
     */
    boolean isStreaming() {
        return currentItem != null && currentItem.isStream();
    }

    /**
     * True when a track is loaded, so its position and duration can be read.
     */
    boolean hasTrack() {
        // Preparing is excluded because a player that is not yet prepared has no valid position or
        // duration; getPosition and getDuration give -1 then.
        return playerState == State.Playing || playerState == State.Paused;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getCurrentTitle() {
        // Falls back to the no_track text only when there is no current item; an item with an
        // empty title still gives an empty string.
        return currentItem != null ? getTitle() : getString(R.string.no_track);
    }

    String getTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        // The seek is ignored while stopped or preparing, and for live streams, whose AudioPlayer
        // refuses SEEK_TO. The broadcast goes out only when a seek was issued.
        if (hasTrack() && player.supports(PlaybackControl.Action.SEEK_TO)) {
            player.seekTo(position);
            sendBroadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    /**
     * Without a playlist, this does nothing, and the getters below report OFF and SEQUENTIAL.
     */
    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getPlaylistMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    /**
     * Skipping is the next track here.
     */
    public String getSkipAction() {
        return getNextAction();
    }

    /**
     * Rewinding is the previous track here.
     */
    public String getRewindAction() {
        return getPreviousAction();
    }

    /**
     * Moves the player to the state: Playing starts it (asking for audio focus first) and Paused
     * pauses it. The playlist keeps the state too, for its isPlayingIndex.
     */
    void setPlayerState(State state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        // Only Playing and Paused act on the player; Preparing and Stopped just record and
        // broadcast the state, the player having been reset before them.
        if (state == State.Playing) {
            updatePlayerState();
            // start runs whether or not the focus request was granted.
            player.start();
        } else if (state == State.Paused) {
            player.pause();
        }
        sendBroadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    void setNotificationText(String text) {
        notificationText = text;
        sendBroadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }

    /**
     * Shows the notification text and keeps the service in the foreground while it plays.
     */
    void updateNotification() {
        // Channels exist from Android O on. Creating one again with an existing id only updates
        // its name, so doing it on every update does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // stopPlayback later removes this notification with stopForeground(true).
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .build());
    }

    /**
     * Plays the intent's track index (startIndex without one). The track already loaded goes on,
     * or resumes when paused.
     */
    void restartPlayback(Intent intent) {
        if (playlist != null) {
            // The playlist's current index moves even when the item turns out to be the one
            // already loaded.
            playlist.setCurrentIndex(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", startIndex));
            AudioItem item = playlist.getCurrentItem();
            // Paused on track 2 and asked for track 2, the item equals currentItem, so the second
            // branch resumes it. Asked for track 3, or asked after a stop, playItem reloads the
            // track from the start.
            if (item != null && (playerState == State.Stopped || !item.equals(currentItem))) {
                playItem(item);
            } else if (playerState == State.Paused) {
                setPlayerState(State.Playing);
            }
        }
    }

    /**
     * A pause the user asked for also gives up audio focus; one on losing focus has none to give.
     */
    void pausePlayback(boolean fromUser) {
        if (playerState == State.Playing) {
            setPlayerState(State.Paused);
            // The position is read after pausing, so the hook gets the point where playback
            // stopped.
            onProgressUpdate(currentItem.url, player.getCurrentPosition());
            if (fromUser) {
                focusHelper.abandonFocus();
            }
        }
    }

    void skipTrack() {
        if (playlist != null) {
            // MANUAL lets the playlist tell a user's skip from onCompletion's AUTOMATIC advance; a
            // null item from getItem is ignored by playItem.
            playItem(playlist.getItem(playlist.next(Playlist.Advance.MANUAL)));
        }
    }

    void rewindTrack() {
        if (playlist != null) {
            playItem(playlist.getItem(playlist.previous()));
        }
    }

    void stopPlayback() {
        // The player is reset before the Stopped state is broadcast. Focus and the foreground
        // notification are then given up, and stopSelf ends the service once no client is bound.
        player.reset();
        onPlaybackReset();
        setPlayerState(State.Stopped);
        focusHelper.abandonFocus();
        stopForeground(true);
        onPlaybackStopped();
        stopSelf();
    }

    /**
     * Plays the URL in the intent's data, outside the playlist.
     */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // The URL doubles as the title, and the STREAM type makes it play from the URL with
            // seeking allowed.
            playItem(new AudioItem(url, url, "", AudioItem.Type.STREAM));
        }
    }

    void pauseIfPlaying() {
        // Passing false keeps audio focus, since this pause comes from a focus loss.
        pausePlayback(false);
    }

    /**
     * Resumes the paused track, whatever track the intent names.
     */
    void playIfPaused(Intent intent) {
        if (playerState == State.Paused) {
            setPlayerState(State.Playing);
        }
    }

    /**
     * Loads the item, an asset from the playlist's folder (as the track info builds its path) or
     * else its URL, and prepares it; onPrepared starts it.
     */
    private void playItem(AudioItem item) {
        if (item == null) {
            return;
        }
        // currentItem is set before loading, so an error message from onError names this item.
        currentItem = item;
        player.reset();
        onPlaybackReset();
        player.live = item.type.isLive();
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // A null or empty folder means the asset sits at the top level of the assets.
                // Folder "music" with url "a.mp3" opens "music/a.mp3".
                String path = folder == null || "".equals(folder) ? item.url : folder + "/" + item.url;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // MediaPlayer allows the caller to close the descriptor as soon as setDataSource
                // returns.
                descriptor.close();
            } else {
                player.setDataSource(item.url);
            }
        } catch (IOException e) {
            // A load failure goes through onError as if the player had reported it, which stops
            // playback and broadcasts the message.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        onSourceUpdated(item.url);
        setPlayerState(State.Preparing);
        sendBroadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        // prepareAsync returns at once; onPrepared later moves the state to Playing, or onError
        // reports a failure.
        player.prepareAsync();
    }

    /**
     * Asks for audio focus each time playback starts, as the user's pause and a stop give it up.
     */
    void updatePlayerState() {
        if (focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            mode = Mode.Focused;
        }
    }

    /**
     * Modes a subclass declares; this service has none.
     */
    int getPrimaryMode() {
        return 0;
    }

    int getSecondaryMode() {
        return 0;
    }

    // Hooks for subclasses at each step of playback; this service needs none of them.

    protected void onPlaybackReset() {
    }

    protected void onPlaybackReleased() {
    }

    /**
     * Called with the track's URL and its position in milliseconds when playback is paused.
     */
    protected void onProgressUpdate(String url, long position) {
    }

    protected void onSourceUpdated(String url) {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }
}
