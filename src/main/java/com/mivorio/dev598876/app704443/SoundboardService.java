/*
 * Plays soundboard sounds as a bound and started service on top of AudioService. onStartCommand
 * routes each known action string to the matching base-class playback call. The get...Action
 * methods hand out those same strings, so intents built from them land back in that dispatch. When
 * a player finishes preparing, the state becomes Playing and the notification is refreshed.
 * Several base-class hooks are left empty here.
 */
package com.mivorio.dev598876.app704443;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new AudioBinder that holds this service.
    return new AudioBinder<>(this);
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    setPlayerState(State.Playing);
    // The text is built as title + " (" + label + ")". For example, the title Bell becomes "Bell
    // (<playing label>)". The state and text are set before updateNotification runs.
    setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    updateNotification();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, and any action not listed below, does nothing and only returns.
    if (intent != null) {
      String action = intent.getAction();
      if ("com.mivorio.dev598876.app704443.soundboard.action.PLAY".equals(action)) {
        restartPlayback(intent);
      } else if ("com.mivorio.dev598876.app704443.soundboard.action.PAUSE".equals(action)) {
        // The PAUSE action passes true to pausePlayback. PAUSE_IF_PLAYING instead goes through
        // pauseIfPlaying.
        pausePlayback(true);
      } else if ("com.mivorio.dev598876.app704443.soundboard.action.SKIP".equals(action)) {
        skipTrack();
      } else if ("com.mivorio.dev598876.app704443.soundboard.action.STOP".equals(action)) {
        stopPlayback();
      } else if ("com.mivorio.dev598876.app704443.soundboard.action.REWIND".equals(action)) {
        rewindTrack();
      } else if ("com.mivorio.dev598876.app704443.soundboard.action.URL".equals(action)) {
        handleUrl(intent);
      } else if ("com.mivorio.dev598876.app704443.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
        pauseIfPlaying();
      } else if ("com.mivorio.dev598876.app704443.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
        playIfPaused(intent);
      }
    }
    // With START_NOT_STICKY, the system does not recreate the service after its process is killed
    // until a new start command arrives.
    return START_NOT_STICKY;
  }

  @Override
  protected final void onPlaybackReset() {
  }

  @Override
  protected final void onPlaybackReleased() {
  }

  @Override
  final void updatePlayerState() {
    // Focus is requested only while the mode is not Focused. The mode changes only when
    // requestFocus reports success. With a null focusHelper, the mode stays as it was.
    if (mode != Mode.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
      mode = Mode.Focused;
    }
  }

  @Override
  final void restartPlayback(Intent intent) {
    // A sound that is already playing starts over from the beginning.
    if (playerState == State.Playing && player != null && player.supports(PlaybackControl.Action.SEEK_TO)) {
      // The seek runs only when the player reports SEEK_TO support, and it happens before the base
      // class handles the intent.
      player.seekTo(0);
    }
    super.restartPlayback(intent);
  }

  @Override
  protected final void onProgressUpdate(String url, long position) {
    // Do nothing
  }

  @Override
  final int getPrimaryMode() {
    return 1;
  }

  @Override
  final int getSecondaryMode() {
    return 2;
  }

  @Override
  protected final void onSourceUpdated(String url) {
    // Do nothing
  }

  @Override
  protected final void onPlaybackStopped() {
    // Do nothing
  }

  @Override
  protected final void onPlaybackCompleted() {
    // Do nothing
  }

  @Override
  public final String getPlayAction() {
    // These getters return exactly the strings matched in onStartCommand. For example, PLAY leads
    // to restartPlayback and STOP leads to stopPlayback.
    return "com.mivorio.dev598876.app704443.soundboard.action.PLAY";
  }

  @Override
  public final String getPauseAction() {
    return "com.mivorio.dev598876.app704443.soundboard.action.PAUSE";
  }

  @Override
  public final String getStopAction() {
    return "com.mivorio.dev598876.app704443.soundboard.action.STOP";
  }

  @Override
  public final String getSkipAction() {
    return "com.mivorio.dev598876.app704443.soundboard.action.SKIP";
  }

  @Override
  public final String getRewindAction() {
    return "com.mivorio.dev598876.app704443.soundboard.action.REWIND";
  }

}
