package com.mivorio.dev598876.app704443;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    enum State { Stopped, Preparing, Playing, Paused }

    enum Mode { Focused, NoFocus }

    interface FocusHelper {
        boolean requestFocus(int streamType);
    }

    int startIndex;
    Mode mode = Mode.NoFocus;
    FocusHelper focusHelper;
    State playerState = State.Stopped;
    PlaybackControl player;
    private Playlist playlist;

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
    }

    Playlist getPlaylist() { return playlist; }
    void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    void setShouldPlay(boolean shouldPlay) { }
    State getState() { return playerState; }
    boolean isPlaying() { return playerState == State.Playing; }
    boolean isPaused() { return playerState == State.Paused; }
    boolean isStopped() { return playerState == State.Stopped; }
    boolean isStreaming() { return false; }
    boolean hasTrack() { return false; }
    AudioItem getCurrentItem() { return null; }
    String getCurrentTitle() { return ""; }
    int getPosition() { return -1; }
    int getDuration() { return -1; }
    void seekTo(int position) { }
    void setRepeatMode(Playlist.RepeatMode mode) { }
    Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    Playlist.ShuffleMode getPlaylistMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public String getPlayAction() { return ""; }
    public String getPauseAction() { return ""; }
    public String getStopAction() { return ""; }
    public String getPreviousAction() { return ""; }
    public String getNextAction() { return ""; }
    public String getSkipAction() { return ""; }
    public String getRewindAction() { return ""; }
    void setPlayerState(State state) { playerState = state; }
    void setNotificationText(String text) { }
    String getTitle() { return ""; }
    void updateNotification() { }
    void restartPlayback(Intent intent) { }
    void pausePlayback(boolean fromUser) { }
    void skipTrack() { }
    void stopPlayback() { }
    void rewindTrack() { }
    void handleUrl(Intent intent) { }
    void pauseIfPlaying() { }
    void playIfPaused(Intent intent) { }
    protected void onPlaybackReset() { }
    protected void onPlaybackReleased() { }
    void updatePlayerState() { }
    protected void onProgressUpdate(String url, long position) { }
    int getPrimaryMode() { return 0; }
    int getSecondaryMode() { return 0; }
    protected void onSourceUpdated(String url) { }
    protected void onPlaybackStopped() { }
    protected void onPlaybackCompleted() { }
}
