/*
 * Shows one screen's audio playlist in a RecyclerView with transport controls, and drives playback
 * by sending intents to a bound AudioService while a bound AudioCacheService tracks downloads. The
 * playlist is built from string-array resources, or, when it is expandable, by
 * Audio224848_PlaylistManager, which loads, expands and saves it in the background and reports
 * back through broadcasts that PlaylistManagerReceiver handles. onStart binds both services and
 * registers three receivers; onStop saves the playlist, unbinds and unregisters, so each handler
 * must cope with a null service. AudioServiceReceiver updates the seek bar, times, title and
 * play/pause buttons only while the service is playing this screen's playlist. Shuffle and repeat
 * modes live in shared preferences and are pushed to both this playlist and the service's copy.
 */
package com.mivorio.dev598876.app704443;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the transport buttons, and as the adapter's row-click and
 * context-menu listener, so every row and button event is handled in this class.
 */
public class Audio224848 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    private static boolean sInitialLoad = true;
    /**
     * One checker shared by all instances of this class; isParentReachable asks it with the key
     * "material".
     */
    private static ParentChecker sParentChecker = new ParentChecker();

    /**
     * Replaced on each onStart by the value from PodcastPreferences; the play and start intents
     * built in this class still send player type 0.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private Playlist playlist;
    private String statusText;
    private View trackInfoView;

    /**
     * Position of this class in the activity_000_classes array, found in onCreate. It stays -1
     * when no entry matches, and the share fallback passes it to ActivityNames to name the screen.
     */
    int parentClassIndex = -1;
    /**
     * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only while
     * this is set, and the flag is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist is built by the manager service rather than directly from resources. It
     * decides how onCreate loads, whether onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Set when showRefreshAction runs before the options menu exists, so that onCreateOptionsMenu
     * can attach the spinner once it has found refreshItem.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh menu item, or null while the menu is not built or has no refresh entry; the
     * spinner is attached to it as an action view.
     */
    private MenuItem refreshItem;
    private int toolbarColor;

    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and playlist position of a set-as request
     * that is waiting on a permission; -1 means none. Both survive the trip to the system settings
     * screen, and they are cleared on denial, cancel or completion.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * Track-info state: showingTrackInfo marks dialog 2 as open, trackInfoItem is the item whose
     * lookup runs behind progress dialog 3, trackInfoTask is that lookup, and the strings below
     * are what dialog 2 shows. onSaveInstanceState stores all of these except the task.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * URL of the last live item whose lookup returned nothing. hasNewHtml compares against it so
     * that a repeated request for the same URL opens the dialog without a network task. It is
     * saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * True only on a fresh launch, when there is no saved state. Whichever of refreshList and
     * playerConnection.onServiceConnected first sees both a playlist and a service may start track
     * 0, and then clears the flag.
     */
    private boolean pendingRefresh;

    /**
     * A single reused Toast, so a quick series of mode changes replaces the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Starting tints; applyToolbarTheme replaces them from the theme or from the toolbar swatch.
     * activeColor tints controls that are on, and inactiveColor tints the shuffle and repeat
     * indicators when they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Taken from the binder in playerConnection.onServiceConnected and cleared only in onDestroy,
     * so after onStop it can still point at a service that is no longer bound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private CacheRequestTask cacheRequestTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBound turns true on connect; serviceBindRequested is true from bindService until
     * onStop. onStop unbinds when either is set, which covers a bind that has not connected yet or
     * has disconnected. cacheServiceBound holds the return value of bindService for the cache.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound = false;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds, and whether
     * onContextItemSelected and onCreateOptionsMenu act on share and set-as.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted here from
     * task callbacks run their dialog and view work on that thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other tapped row goes
     * to playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the playlist position and its group id is the action: 6 track info,
     * 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both. Track info
     * is offered only when the item exists, and the ringtone entry also needs hasTelephony. With
     * no playlist or an invalid position the menu stays empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio224848_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the user granted the right, a pending set-as request moves on to the storage-permission
     * step; otherwise it is dropped. Every code is then passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestSetAsPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Gives the service this screen's playlist, then starts its play action at the
                // playlist's current index, or at 0 when there is no playlist. Nothing happens
                // before the service has connected.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev598876.app704443.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        playIntent.putExtra("com.mivorio.dev598876.app704443.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // When the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the local current index moves, and the adapter redraws to
                // show the new selection. The next button below works the same way.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // The toggle reads the saved preference, not the playlist, so it stays consistent
                // with the indicator drawn from that same preference.
                case R.id.indicator_shuffle:
                    if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Cycles through the modes: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
                // ALL_TRACKS back to OFF, each with a toast.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Every group handled below reports true even when a null playlist or service means it did
     * nothing. Unknown groups, and an item id of -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        // onCreateItemContextMenu sets the menu item id to the playlist position. The switch below
        // dispatches on the group id.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 14 and 15 both play the chosen position, exactly as a row tap does.
                case 14:
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                case 15:
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                // Queues a download of a cacheable, non-live item, either directly on the bound
                // cache service or, while the service is not bound, by starting AudioCacheService
                // with a DOWNLOAD intent. Group 11 below is the same but passes true, matching its
                // AUTOPLAY extra of true.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                // Start the service and queue the item
                                Intent intent = new Intent("com.mivorio.dev598876.app704443.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev598876.app704443.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev598876.app704443.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                // Start the service and queue the item
                                Intent intent = new Intent("com.mivorio.dev598876.app704443.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev598876.app704443.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev598876.app704443.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;

                // Needs the cache service bound. It sends a CANCEL intent to FileDownloader
                // through that service, and only when the item's cache status is DOWNLOADING.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (cacheService.cache != null && url != null && url.length() > 0) {
                                CacheItem.Status status = cacheService.cache.getStatus(url);
                                if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
                                    Intent intent = new Intent("com.mivorio.dev598876.app704443.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.mivorio.dev598876.app704443.extra.FROM_URI", url);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;

                // Acts only when the service is on this playlist and at this very position. The
                // start index and play flag are reset before the pause action is sent. Group 17
                // does the same with the stop action.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayingIndex(position)) {
                            // Just do a normal Pause service call
                            audioService.startIndex = 0;
                            audioService.setShouldPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayingIndex(position)) {
                            // Just do a normal Stop service call
                            audioService.startIndex = 0;
                            audioService.setShouldPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;

                // Rewinds a track. The playing track seeks to 0 and its stored cache progress
                // resets; any other track only has its stored progress reset, which needs the
                // cache service. The list redraws only when one of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean itemChanged = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayingIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setShouldPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            itemChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                            itemChanged = true;
                        }

                        if (itemChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;

                // Deletes the item's cached copy, either directly or by starting AudioCacheService
                // with a DELETE intent while it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                // Start the service and queue the item
                                Intent intent = new Intent("com.mivorio.dev598876.app704443.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev598876.app704443.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;

                // Set-as flow: on API 23 and later, without the system write-settings right,
                // requestWriteSettingsPermission first sends the user to settings and
                // onActivityResult resumes the request. With the right, requestSetAsPermission
                // checks storage access. The group number (1, 2 or 3) travels through as the type
                // until setAudioAs maps it.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetAsPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    result = true;
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetAsPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    result = true;
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetAsPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    result = true;
                    break;

                // Shares the row's listening text with ACTION_SEND. The fallback names the screen
                // through parentClassIndex. No chooser opens when sharing is off or the item is
                // missing.
                case 4:
                    Intent intent = null;
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String listeningText = buildListeningText(audioItem);
                                if (listeningText.length() == 0) {
                                    String activityName = ActivityNames.getName(this, parentClassIndex);
                                    listeningText = getString(R.string.listening_to, activityName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                    result = true;
                    break;

                // Stores the item and opens progress dialog 3. onPrepareDialog for id 3 then
                // starts the lookup for trackInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            selected.type.isLive();
                            trackInfoItem = selected;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Order matters here: the views and the layout manager must exist before the playlist is
     * built, because refreshList sets the adapter and scrolls. The playlist then comes from
     * resources at once, or arrives later through PlaylistManagerReceiver. Binding to the services
     * waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio224848_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID, so the inflated root keeps the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View view = musicControlsStub.inflate();
            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are kept in fields so that updatePlayPauseButtons can swap their visibility
        // without another lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up mode indicators
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler id: the result is used with no null check, and
        // playTrack and the receivers read its adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's index in the activity class names array
        if (parentClassIndex == -1) {
            Resources resources = getResources();
            String[] classNames = resources.getStringArray(R.array.activity_000_classes);

            String className = getClass().getName();
            String prefix = getPackageName() + ".";

            parentClassIndex = -1;
            for (int index = 0, count = classNames.length; index < count; ++index) {
                if (className.equals(prefix + classNames[index])) {
                    parentClassIndex = index;
                    break;
                }
            }
        }

        // Restores dialog and menu state. A saved item means a track-info lookup was in flight,
        // which changes the playlist age check below. A saved statusText is shown on the title at
        // once.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a launch with no saved state may auto-start track 0; see refreshList and
        // onServiceConnected.
        pendingRefresh = (savedInstanceState == null);
        // While the manager is already loading or expanding, no new request is sent: its broadcast
        // will deliver the playlist, and the spinner is shown if it is expanding.
        if (!Audio224848_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Load the saved playlist, accepting it only if it is less than a day old
                needRefreshAction = true;
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    // If getting trackinfo after onRestore, don't check playlist age
                    maxAgeMillis = 0;
                }
                // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second
                // starts an expand.
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                // Not expandable: the playlist is built at once from four parallel string arrays
                // (files, titles, descriptions and types), with the shuffle and repeat modes taken
                // from preferences, and it is shown right away.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.path = "Audio224848/playlist_704443_598876_224848";
                playlistBuilder.source = Playlist.Builder.Source.RESOURCES;

                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio224848_track_files);
                String[] titles = resources.getStringArray(R.array.Audio224848_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio224848_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio224848_track_types);
                playlistBuilder.setTracks(files, titles, descriptions, types);

                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getSavedShuffleMode();
                playlistBuilder.repeatMode = getSavedRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();

                playlist = playlistBuilder.build();
                refreshList();
            }
        } else {
            // Only a fresh launch re-reads expandability; a restored one keeps the flags it saved.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio224848_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // While this screen is in front, the hardware volume keys change music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to resolve colors from the theme; onToolbarSwatchReady later
        // calls it again with the swatch's text color.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: 2 shows the track-info result and 3 is the progress shown while a lookup
     * runs. Each is created here and filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Kept in a field so that onPrepareDialog and onSaveInstanceState can find the
                // dialog's child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder build = new AlertDialog.Builder(this);
                build.setTitle(R.string.track_info_dialog_title);

                // Both OK and cancel clear showingTrackInfo, so the flag saved in
                // onSaveInstanceState matches what is on screen, and onPrepareDialog stops
                // refilling it.
                dialog = build.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                final ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog aborts the lookup and forgets its item.
                // removeDialog discards the dialog, so the next request builds a new one.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share action is always shown in the toolbar; when it is not,
        // the item is removed from the menu.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh item only for expandable playlists. A spinner request held in
        // startProgressWhenReady is applied now that refreshItem exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops any running track-info lookup and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.share:
                String listeningText = "";
                // Prefers the service's current track: its title, unless it is the no_track
                // placeholder, plus the URL for streams. For a stream titled Morning Show this
                // gives the listening_to text for Morning Show, a space, and the stream's URL.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    String activityName = ActivityNames.getName(this, parentClassIndex);
                    listeningText = getString(R.string.listening_to, activityName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                result = true;
                break;

            case R.id.refresh:
                // Stores the scroll position first, so that the refreshList run after expansion
                // returns the list to the same row.
                savePosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // The shuffle entries leave result false, so super.onOptionsItemSelected also sees
            // them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            case R.id.goto_current_track:
                // Scrolls only when the service is playing this playlist and the current index is
                // the one playing; otherwise it explains with a toast.
                if (isPlayingThisPlaylist() && playlist.isPlayingIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll row, player state and current track every time the screen leaves the
        // foreground.
        savePosition();

        retainingInstance = false;
    }

    /**
     * Dialog 2 fills each section from the trackInfo strings: a section's heading, divider and
     * text are all shown when its string is non-empty and all hidden otherwise. Dialog 3 starts
     * the lookup that fits the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Runs only while showingTrackInfo is set, so a dialog 2 being prepared after it was
            // closed keeps its old content.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the scroll runs after layout has measured the new
                            // description text; an immediate scrollTo could be clamped to the old
                            // content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams are asked for server figures by ShoutcastInfoTask, unless this URL
                // already returned nothing, in which case the dialog opens at once with
                // ShoutcastInfo.empty(), which shows only the title.
                if (item.type.isLive()) {
                    if (hasNewHtml(item.url)) {
                        trackInfoItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoCallback() {
                            @Override
                            public void trackInfoCallback(ShoutcastInfo info) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void noTrackInfoCallback() {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                showTrackInfo(item, null);
                                // The URL is recorded only after a failure, so the next request
                                // for the same stream skips the network.
                                lastBadHtml = item.url;
                            }
                        });
                        trackInfoTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Other, get ID3 from file
                    trackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void trackInfoCallback(ShoutcastInfo info) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            showTrackInfo(item, info);
                        }

                        @Override
                        public void noTrackInfoCallback() {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            showTrackInfo(item, null);
                        }
                    };

                    // Asset path is the playlist folder, a slash, and the file name; for folder
                    // sounds and file a.mp3 this is sounds/a.mp3. A null or empty folder uses
                    // a.mp3 alone.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String soundFile = item.url;
                            // The playlist is still null while a recreated screen reloads it
                            String folderName = playlist != null ? playlist.folder : null;
                            String assetPath;
                            if (folderName == null || "".equals(folderName)) {
                                assetPath = soundFile;
                            } else {
                                assetPath = folderName + "/" + soundFile;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are read by StreamInfoTask from
                        // their URL.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // With no item, for instance after recreation when no lookup was pending, the
                // progress dialog is closed; the removal is posted so it runs after this prepare
                // call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries that match the saved modes each time the menu opens; an unknown
        // repeat mode falls to the OFF entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int menuItemId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                }

                MenuItem item = shuffleMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getSavedRepeatMode();

                switch (mode) {
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = repeatMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestSetAsPermission and equal the menu groups. The pending
     * fields are cleared after every result, even for codes that go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingItemIndex still holds the playlist position saved by
                    // requestSetAsPermission.
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Menu group 3 is the alarm entry, which setAudioAs takes as TYPE_ALARM.
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, picks up work the manager finished while the screen was
        // stopped: EXPANDED starts a new expand, and SAVED reloads the file with a one-day age
        // limit.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistManagerStatus status = Audio224848_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylistWithMaxAge(maxAgeMillis);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept over a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A lookup still running is saved as its item, so that the recreated screen can restart
        // the lookup through dialog 3.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view only while dialog 2 is showing; otherwise nothing
        // is stored, and the restore reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested keeps a second bind from starting while the first is still pending.
        // playTrack sets the same flag when it binds.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev598876.app704443.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev598876.app704443.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag holds bindService's return value, so a failed bind is retried on the next
            // onStart.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev598876.app704443.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for playback events from the audio service
        if (audioServiceReceiver == null) {
            final IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev598876.app704443.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.mivorio.dev598876.app704443.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.mivorio.dev598876.app704443.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.mivorio.dev598876.app704443.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.mivorio.dev598876.app704443.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            // Registered with the local-broadcast permission, so only senders that hold it reach
            // the receiver; the same holds for the two receivers below.
            registerReceiver(audioServiceReceiver, receiverFilter, "com.mivorio.dev598876.app704443.permission.LOCAL_BROADCAST", null);
        }

        // Register to verify ringtone set request result
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev598876.app704443.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev598876.app704443.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(ringtoneReceiver, ringtoneFilter, "com.mivorio.dev598876.app704443.permission.LOCAL_BROADCAST", null);
        }

        // Listen for playlist manager results
        if (playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev598876.app704443.Audio224848.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev598876.app704443.Audio224848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev598876.app704443.Audio224848.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev598876.app704443.Audio224848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev598876.app704443.Audio224848.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistManagerReceiver, playlistManagerFilter, "com.mivorio.dev598876.app704443.permission.LOCAL_BROADCAST", null);
        }

        // Uses a service reference still held from before onStop if there is one; otherwise it
        // disables the bar until onServiceConnected calls it again.
        setUpSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, which writes
        // the file itself.
        if (playlistExpandable) {
            // Saves the playlist on stop unless the manager is saving or expanding (which saves).
            if (!Audio224848_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        stopStatusTask();

        if (serviceBound || serviceBindRequested) {
            // Unbind from the service, also when the bind is still pending or was disconnected
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping seekBar stops progressUpdater from posting itself again, and dropping
        // trackTitleView makes the next setUpSeekBar refresh the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int textColor) {
        // A mainColor of -1 leaves the controls' background as it is; the text color is applied
        // either way.
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With -1 the active color comes from the theme's toolbar_theme attribute; otherwise the given
     * swatch text color is used. The inactive color is resolved from the same theme with
     * activeColor as fallback. Play, pause, skip and time labels get the active tint, and the
     * shuffle and repeat indicators start with the inactive one.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        int themeLayer;
        if (toolbarTextColor == -1) {
            themeLayer = ThemeUtil.resolveAttrId(this, R.attr.toolbar_theme);
            if (themeLayer != 0) {
                activeColor = ThemeUtil.resolveColor(ThemeUtil.getThemeForResource(this, themeLayer));
            }

        } else {
            activeColor = toolbarTextColor;
        }

        inactiveColor = activeColor;
        themeLayer = ThemeUtil.resolveAttrId(this, R.attr.toolbar_theme);
        if (themeLayer != 0) {
            int inactiveOverlay = ThemeUtil.getThemeForResource(this, themeLayer);
            inactiveColor = ThemeUtil.resolveColor(inactiveOverlay, activeColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get service from the binder
            audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
            serviceBound = true;

            setUpSeekBar();

            // A service that is already paused makes the elapsed time blink at once, as the Paused
            // broadcast would.
            if (audioService.getState() == AudioService.State.Paused) {
                if (blinker != null && !blinker.running) {
                    blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
                    blinker.running = true;
                }
            }

            // Update playlist if this service is different from the created one
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setShouldPlay(false);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Assume the service's playlist is more up-to-date than the reloaded playlist
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setShouldPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // Only a fresh launch sets pendingRefresh. As in refreshList, which consumes the
                // same flag when the service is already bound, track 0 starts only when the
                // service is stopped or paused on another playlist.
                if (pendingRefresh) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioServicePlaylist))) {
                        playTrack(0);
                    }
                    pendingRefresh = false;
                }
            }

            // Indicators are redrawn from preferences here, because the tints resolved earlier are
            // now final.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Each screen owns a cache file. If none is loaded, ours is loaded. If another screen's file
     * is loaded, it is saved and ours becomes the service's pendingLoadFile. If ours is already
     * loaded, the pending name is cleared. A RefreshCacheStatusTask then syncs the row states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get service from the binder
            cacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
            cacheServiceBound = true;

            String loadFileName = "Audio224848_cache.dat";
            if (loadFileName.length() > 0) {
                if (cacheService.loadedFile == null || cacheService.loadedFile.length() == 0) {
                    // Not already loaded, load file specified for this activity
                    cacheService.loadCache(loadFileName);
                } else if (!loadFileName.equals(cacheService.loadedFile)) {
                    // Another activity has loaded the cache, save any changes
                    cacheService.pendingLoadFile = loadFileName;
                    cacheService.saveCache(cacheService.loadedFile);
                } else {
                    // Already loaded the correct file
                    cacheService.pendingLoadFile = "";
                }
            }

            statusTask = new RefreshCacheStatusTask();
            statusTask.activity = Audio224848.this;
            statusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Only the bound flag and the request task are reset; cacheService keeps its last
            // reference.
            cacheRequestTask = null;
        }
    };

    /**
     * With a title, the extras follow in brackets, separated by commas, and streams add a space
     * and their URL. For example title Song, artist Band, no album and year 1999 give Song (Band,
     * 1999). Without a title the URL alone is used. The result is always wrapped in the
     * listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                listeningText = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    listeningText += " (";
                    if (hasArtist) {
                        listeningText += artist;
                        if (hasAlbum) {
                            listeningText += ", " + album;
                        }
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningText += album;
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningText += year;
                    }
                    listeningText += ")";
                }

                if (item.isStream()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.url;
                }
            } else {
                String file = item.url;
                if (file != null && file.length() > 0) {
                    listeningText = item.url;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    private RefreshCacheStatusTask statusTask;

    /**
     * Called from onStop, so a status task never outlives the binding it reads from.
     */
    void stopStatusTask() {
        if (statusTask != null) {
            statusTask.cancel(true);
            statusTask = null;
        }
    }

    /**
     * New track info opens its dialog at the top.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup is over: no task runs and no item waits for one.
     */
    void resetTrackInfoState() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Each run flips the elapsed-time label between visible and invisible. The Stopped, Preparing
     * and Playing states remove it and make the label visible; Paused starts it.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Despite the parameter's name, callers pass an item URL. The result is true for any non-null
     * URL other than the last one that failed.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Builds the event name by lowercasing the type: Audio gives audio_event.
     */
    private static String getAnalyticsEvent() {
        final String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    /**
     * A URL counts as cached only if the file at the cache service's path for it exists;
     * RefreshCacheStatusTask calls this from its worker thread.
     */
    private boolean isCacheFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on
     * Wi-Fi-only devices, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The manager replies through PlaylistManagerReceiver: PLAYLIST_LOADED on success, and
     * PLAYLIST_NOT_LOADED, which leads to an expand.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev598876.app704443.Audio224848.PlaylistManager.action.LOAD", null, this, Audio224848_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev598876.app704443.PlaylistManager.extra.FILENAME", "Audio224848_playlist.json");
        intent.putExtra("com.mivorio.dev598876.app704443.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist object itself is handed over through
     * the manager's static slot before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev598876.app704443.Audio224848.PlaylistManager.action.SAVE", null, this, Audio224848_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev598876.app704443.PlaylistManager.extra.FILENAME", "Audio224848_playlist.json");
        Audio224848_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * While the service plays, it refreshes the bar and the elapsed time every 1000 ms by posting
     * itself again on the seek bar. A position of -1 is passed to the bar as it is, and the label
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Sets the local current index, then reads the item through the adapter's playlist. It plays
     * only when both the item and the service exist. trackTitleView is cleared so setUpSeekBar
     * refreshes the title. If the service is not bound, it binds with the same play intent;
     * otherwise the bar is set up at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(index) : null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setShouldPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev598876.app704443.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                // Bind to the service
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                setUpSeekBar();
            }
        }
    }

    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The first call creates the adapter; later ones swap its playlist so the
                // RecyclerView keeps its layout manager and recycled views.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences(MODE_PRIVATE) is the activity's private preference file. listIndex is the first
            // fully visible row, written by savePosition.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Start playing the first track if one is not already playing
            if (pendingRefresh && playlist != null && audioService != null) {
                final Playlist audioPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);

                // If not already playing a playlist from this activity, start this one
                if ((audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the track it is
     * playing. If the service's list differs field by field from this screen's current one and is
     * not the same playlist as the new one, the service is left alone.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                Playlist current = playlist;
                boolean equal;
                if (current == servicePlaylist) {
                    equal = true;
                } else if (current != null) {
                    equal = ObjectUtil.equal(servicePlaylist.path, current.path)
                            && ObjectUtil.equal(servicePlaylist.name, current.name)
                            && ObjectUtil.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                            && ObjectUtil.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtil.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtil.equal(servicePlaylist.loadMode, current.loadMode)
                            && ObjectUtil.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtil.equal(servicePlaylist.source, current.source)
                            && ObjectUtil.equal(servicePlaylist.items, current.items)
                            && ObjectUtil.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    equal = false;
                }

                if (!equal) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's stored index no longer points at its current item, that
                    // item is searched for in the new list: first by equals, then by
                    // case-insensitive URL. For example, an item at index 2 before and index 5 now
                    // gives index 5; no match gives -1.
                    if (index == -1 || !AudioItem.sameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            int found = -1;
                            if (newPlaylist.items != null) {
                                for (int n = 0, size = newPlaylist.items.size(); n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        found = n;
                                        break;
                                    }
                                }
                            }
                            if (found == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    for (int n = 0, size = newPlaylist.items.size(); n < size; n++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
                                            found = n;
                                            break;
                                        }
                                    }
                                }
                            }
                            index = found;
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state, so the row icons show
                // playback correctly.
                newPlaylist.playerState = audioService.getState();
            }
            // With no service playlist at all, the new list is set with no index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; neither action changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev598876.app704443.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev598876.app704443.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this screen's playlist, so another
     * screen's playback never moves these controls. The STATE extra is an AudioService.State name,
     * and valueOf throws for an unknown name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev598876.app704443.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev598876.app704443.extra.PLAYER_TYPE", 0);
                    AudioService.State state = AudioService.State.valueOf(stateName);
                    switch (state) {
                        // On stop, the bar, time and buttons reset and the blink ends. A real
                        // title is blanked, but the no_track placeholder is kept.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.handler.removeCallbacks(blinker.runnable);
                                blinker.running = false;
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.handler.removeCallbacks(blinker.runnable);
                                blinker.running = false;
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            setUpSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.handler.removeCallbacks(blinker.runnable);
                                blinker.running = false;
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null && !blinker.running) {
                                blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
                                blinker.running = true;
                            }
                            break;
                    }

                    // Redraws every row after any state change, so the playing-row indicators
                    // follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev598876.app704443.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev598876.app704443.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev598876.app704443.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows the no_track placeholder. While stopped with a real
                    // title already shown, a new text blanks the title instead.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.mivorio.dev598876.app704443.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev598876.app704443.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Stores the request, then follows one of three paths: storage permission missing with a
     * rationale due, in which case a dialog explains and asks again; missing without one, in which
     * case the system asks directly; or already granted, in which case the group is mapped to its
     * RingtoneManager type and set at once.
     */
    private void requestSetAsPermission(int ringtoneType, int pendingItem) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = pendingItem;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show an explanation to the user
                // After the user sees the explanation, try again for permission
                DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the permission window again
                                String[] permissions = new String[] {
                                        "android.permission.WRITE_EXTERNAL_STORAGE",
                                };
                                // The pending type is the request code, so
                                // onRequestPermissionsResult can map it back to a RingtoneManager
                                // type.
                                ActivityCompat.requestPermissions(Audio224848.this, permissions, pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, positive, cancel);
            } else {
                // No explanation needed, we can request the permission.
                String[] permissions = new String[] {
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                };
                // The request code equals the menu group number. onRequestPermissionsResult maps
                // each group to its RingtoneManager type for setAudioAs.
                ActivityCompat.requestPermissions(this, permissions, ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                case 1:
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    // This is the same mapping as in onRequestPermissionsResult: the alarm group 3
                    // becomes TYPE_ALARM.
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Stores the request and asks the user for consent; OK opens the system write-settings page
     * for this package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int pendingItem) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = pendingItem;

        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.mivorio.dev598876.app704443"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, positive, cancel);
    }

    /**
     * The positive listener handles both buttons by switching on which one was pressed; the cancel
     * listener covers back and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positive, DialogInterface.OnCancelListener cancel) {
        AlertDialog.Builder build = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positive);
        // Cancel button uses the same listener, which handles the negative button
        build.setNegativeButton(android.R.string.cancel, positive);

        build.setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Below API 23 this right is granted at install time, so only newer devices check
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * type is a RingtoneManager type, as in getTypeName. Storage must be mounted
     * writable; MEDIA_MOUNTED_READ_ONLY is refused. Live streams cannot be set, and a ringtone is
     * refused on devices without telephony.
     */
    private void setAudioAs(int index, int type) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                // Save ringtone using service
                if (item.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The ringtone service receives the item, the playlist folder and the type;
                    // its result comes back as a broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev598876.app704443.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev598876.app704443.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev598876.app704443.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Applies the manager's results. Loaded and expanded playlists replace this screen's playlist
     * after the saved modes are put on them; a missing one triggers an expand; an expand error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev598876.app704443.Audio224848.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // keepPlaying is decided before the playlist is replaced, because it compares the
                // service's list with this screen's previous playlist.
                boolean keepPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        // If there is no existing playlist
                        // or if the service is using the one previously in use by this activity
                        // try updating its playlist
                        keepPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio224848_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved preferences override the modes stored in the file, so the screen's
                    // toggles stay the truth.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Save a new copy of the playlist
                    savePlaylist();

                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    setUpSeekBar();

                    // A paused service on this playlist makes the elapsed time blink, as after a
                    // connect.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinker != null && !blinker.running) {
                                blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
                                blinker.running = true;
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev598876.app704443.Audio224848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no usable saved playlist exists, the playlist is
                // built anew by expanding.
                expandPlaylist();
            } else if ("com.mivorio.dev598876.app704443.Audio224848.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean keepPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        // If there is no existing playlist
                        // or if the service is using the one previously in use by this activity
                        // try updating its playlist
                        keepPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio224848_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // No savePlaylist here: the expand request asked the manager to save after
                    // expanding.
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev598876.app704443.Audio224848.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev598876.app704443.Audio224848.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistManagerStatus name; only ERROR_EXPANDING has a reaction,
                // which is to stop the spinner.
                String stringStatus = intent.getStringExtra("com.mivorio.dev598876.app704443.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * The manager receives an empty playlist shell with this screen's path, modes and owner
     * through its static slot, plus the resource ids of the four track arrays and the file name.
     * It fills the playlist and saves it. The spinner shows until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev598876.app704443.Audio224848.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio224848_PlaylistManager.class);

        // Store the playlist and load it automatically from the service
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.path = "Audio224848/playlist_704443_598876_224848";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio224848_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev598876.app704443.PlaylistManager.extra.FILES_RES_ID", R.array.Audio224848_track_files);
        intent.putExtra("com.mivorio.dev598876.app704443.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio224848_track_titles);
        intent.putExtra("com.mivorio.dev598876.app704443.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio224848_track_descriptions);
        intent.putExtra("com.mivorio.dev598876.app704443.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio224848_track_types);
        intent.putExtra("com.mivorio.dev598876.app704443.PlaylistManager.extra.FILENAME", "Audio224848_playlist.json");
        intent.putExtra("com.mivorio.dev598876.app704443.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Applies the mode to the service, this playlist, the indicator and the shared preference file
     * under REPEAT_MODE; commit writes it synchronously, so getSavedRepeatMode sees it straight
     * away.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Update preference
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev598876.app704443.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * An absent preference reads as OFF, and valueOf turns any stored name back into the enum. The
     * fallbacks to the playlist, the service and OFF apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev598876.app704443.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String stringMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(stringMode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon, and
     * ALL_TRACKS the repeat icon; the last two end with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                default:
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtil.getThemeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on this playlist and the service's list. When turning shuffle on, the service
     * copies this playlist's shuffle order if the sizes match or its list is empty, so both play
     * the same order; otherwise it reshuffles on its own. The mode is then stored under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Make sure both lists have the same shuffle order
                boolean hasOrder = false;
                if (playlist != null && playlist.shuffleOrder != null) {
                    // Make sure lists are the same size
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || (playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        hasOrder = true;
                        servicePlaylist.shuffleOrder = new ArrayList<Integer>(playlist.shuffleOrder);
                    }
                }

                if (!hasOrder) {
                    servicePlaylist.reshuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // Update preference
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev598876.app704443.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon and the inactive tint; SHUFFLE only switches to the active
     * tint and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * An absent preference reads as SEQUENTIAL; the fallbacks work as in getSavedRepeatMode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev598876.app704443.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String stringMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(stringMode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getPlaylistMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * True only when the service exists and holds the same playlist as this screen, as decided by
     * isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing this screen's playlist,
     * and play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * One Toast is reused and its text replaced, so repeated messages do not stack up.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the first fully visible row, the player state and the current track in the activity's
     * private preferences. NO_POSITION, meaning no row is fully visible, is stored as 0.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Without the menu item yet, the request is remembered and applied in onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Views are looked up lazily and cached, because several of these setters run before or
     * between layout changes.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView ==  null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView ==  null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText keeps the title so it survives recreation and can be compared against the
     * no_track placeholder by AudioServiceReceiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The bar is enabled only while the service plays this playlist. With a track, the maximum is
     * the duration, the progress and times come from the service (-1 shows 0:00), and, while
     * playing, progressUpdater starts. Otherwise the bar is disabled.
     */
    private void setUpSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int maxDuration = audioService.getDuration();
                    seekBar.setMax(maxDuration);

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call; only drags by the user seek the service,
                // and only for this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                // The buttons follow the service's playing state now that the bar is set up.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Clears the lookup state immediately and does the dialog work in a post, so task callbacks
     * can call it from any thread. It closes progress dialog 3 and opens dialog 2 with the title,
     * server figures and description; artist, album and year are always blank here.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);
                    // Null, or the empty() value compared by reference, gives the title alone.
                    // Otherwise a non-empty server name is added after two line breaks, and the
                    // figures follow one per line, with online shown for any non-zero online
                    // value.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String endl = System.getProperty("line.separator");
                        if (info.getServerName().length() > 0) {
                            trackInfoTitle = item.title + endl + endl + info.getServerName();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast =
                                (info.online != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + endl +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + endl +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + endl +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.url);
                }
            });
        }
    }

    // Synchronizes the cache status of every playlist item with the player and the files on storage
    final class RefreshCacheStatusTask extends AsyncTask {
        /**
         * Set by the caller before execute; the task reads this activity's fields from a worker
         * thread.
         */
        Audio224848 activity;

        /**
         * Walks every playlist item and corrects cache flags. A downloaded flag whose file is gone
         * is cleared, queued items restart when DownloadPolicy allows, stale PLAYING or STREAMING
         * states become STOPPED, and the current item gets STREAMING, PLAYING or PAUSED from the
         * service. It returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // A read-only mount still counts as ready, because only reading the cached files
                // is needed here.
                boolean storageReady = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean canDownload = DownloadPolicy.canDownload();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // On another playlist, the empty item stands in as current, so no row
                        // matches it.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent;
                            if (currentItem != null && item.url != null && currentItem.url != null) {
                                // URLs are compared after normalizeUrl and without case, so two
                                // spellings of the same address count as the current item.
                                isCurrent = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded && !(storageReady && activity.isCacheFileAvailable(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                if (canDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // A current item that is neither playing nor paused keeps the status
                            // it has.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service, only the downloaded flags are checked against the files.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded
                                    && !(storageReady && activity.isCacheFileAvailable(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
