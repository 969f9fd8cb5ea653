/*
 * IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome by broadcast. LOAD, EXPAND and SAVE intents run one at a time in onHandleIntent. A
 * CANCEL intent is also intercepted in onStartCommand on the main thread, so it can flag the
 * running job before the queue reaches it. The last loaded or expanded playlist sits in a static
 * field shared across the package. Each status change is also written to shared preferences, so
 * the static queries can read it through any context. The volatile fields carry cancellation
 * between the two threads.
 */
package com.mivorio.dev598876.app704443;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio224848_PlaylistManager extends IntentService {

	/**
	 * Name of the SharedPreferences file that holds the persisted status under the STATUS key.
	 */
	private static final String PLAYLIST_MANAGER_STATUS = "com.mivorio.dev598876.app704443.Audio224848.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev598876.app704443.Audio224848.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev598876.app704443.Audio224848.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev598876.app704443.Audio224848.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev598876.app704443.Audio224848.PlaylistManager.action.CANCEL";

	/**
	 * Outcome broadcasts; each is sent with CATEGORY_DEFAULT.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev598876.app704443.Audio224848.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev598876.app704443.Audio224848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev598876.app704443.Audio224848.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev598876.app704443.Audio224848.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev598876.app704443.Audio224848.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev598876.app704443.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev598876.app704443.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev598876.app704443.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev598876.app704443.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev598876.app704443.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev598876.app704443.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev598876.app704443.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev598876.app704443.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev598876.app704443.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Process-wide playlist, replaced after a successful load or expand and read by EXPAND and
	 * SAVE. Being static, it outlives any service instance.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }

	/**
	 * In-memory copy of the status. Broadcasts read this one, while the static queries read the
	 * persisted copy.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and read by the LOAD and EXPAND paths. Nothing here sets it back to
	 * false, so it lasts for this service instance.
	 */
	private volatile boolean cancelled = false;

	/**
	 * The file and expander of the job in progress. They are kept in fields so onStartCommand and
	 * onDestroy on the main thread can mark them cancelled.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.Expander expander;

	public Audio224848_PlaylistManager() {
		super("Audio224848_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;
				if (playlistFile != null) {
					// The load path checks isCancelled() after reading, so a load already under
					// way is reported as cancelled.
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancelExpanding();
				}

				// stopSelf() ends the service, which leads to onDestroy below. The CANCEL intent
				// still goes on to super and reaches the empty branch in onHandleIntent.
				stopSelf();

			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		// A file is marked cancelled only when it is loading or saving while the service status is
		// not SAVING, so a save in progress is left to finish.
		if ((status != PlaylistManagerStatus.SAVING)
				&& (playlistFile != null)
				&& ((playlistFile.state == Playlist.PlaylistFile.State.LOADING)
						|| (playlistFile.state == Playlist.PlaylistFile.State.SAVING))) {
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		// Only an expander that is running or already asked to stop is cancelled.
		if ((expander != null)
				&& ((expander.state == Playlist.Expander.State.EXPANDING)
						|| (expander.state == Playlist.Expander.State.STOP_REQUESTED))) {
			expander.cancelExpanding();
		}

		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistManagerStatus.LOADING);

				final String name = intent.getStringExtra(EXTRA_FILENAME);
				// A value of 0 or less disables the age check in loadPlaylist.
				long old = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // Default to 24 hours

				// A null or empty name fails straight away with ERROR_LOADING and no file access.
				if ((name != null) && !"".equals(name)) {
					Playlist pl = loadPlaylist(name, old);

					// A result is reported only if no cancel flag, cancelled file or expander stop
					// request is seen. Otherwise a CANCELLED_LOADING error goes out even when the
					// playlist was read.
					if ((!cancelled) && ((playlistFile == null) || (!playlistFile.isCancelled())) && ((expander == null) || (!expander.isStopRequested()))) {
						if (pl != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// can read it at once.
							setCurrentPlaylist(pl);
							broadcastIntent.putExtra(EXTRA_FILENAME, name);
							sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the file ended in its ERROR
							// state.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, name);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(name, null);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(name, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistManagerStatus.EXPANDING);

				Playlist pl = getCurrentPlaylist();
				if (pl != null) {
					String plId = pl.id;
					// Each id must name a string-array resource for the getStringArray calls
					// below.
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

					Playlist expandedPlaylist = null;
					// A cancel seen before work starts is reported at once, and expanding is
					// skipped.
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					} else {
						Resources res = getResources();
						if (res != null) {

							// Stored in the field so a CANCEL can stop it mid-expand. Artist,
							// genre, album and artwork are copied over from the source playlist.
							expander = new Playlist.Expander(pl.id, pl.title);
							if (expander != null) {
								String[] expandedFiles = res.getStringArray(fileResId);
								String[] expandedTitles = res.getStringArray(titlesResId);
								String[] expandedDescs = res.getStringArray(descsResId);
								String[] expandedTrackTypes = res.getStringArray(trackTypesResId);
								Playlist.Expander exp = expander;
								exp.artist = pl.artist;
								exp.genre = pl.genre;
								exp.album = pl.album;
								exp.artworkUri = pl.artworkUri;
								expandedPlaylist = exp.expand(
										expandedFiles,
										expandedTitles,
										expandedDescs,
										expandedTrackTypes
								).build();
							}

						}
					}

					// Only the branch above sets CANCELLED_EXPANDING on this path, so this avoids
					// a second error broadcast.
					if (status == PlaylistManagerStatus.CANCELLED_EXPANDING) {
						// Cancelled before expanding began, and already reported above
					} else if ((expander != null) && (expander.isStopRequested())) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistManagerStatus.EXPANDED);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(broadcastIntent);
						// The save runs after the EXPANDED broadcast and sends its own SAVED or
						// error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistManagerStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// SAVE writes whatever shared playlist is current; a null one ends in
				// ERROR_SAVING.
				Playlist pl = getCurrentPlaylist();

				savePlaylist(pl, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	// ---------------------- Operations -----------------------------

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;

		// Stored in the field before reading, so a concurrent CANCEL can mark it.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// now is taken before the read, so time spent reading does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				playlistFile.loadFromFile(this, filename);

				if (playlistFile.isCancelled() || (playlistFile.state == Playlist.PlaylistFile.State.ERROR)) {
					playlist = null;
				} else {
					long age = (now - playlistFile.timestamp);
					// A maximum of 0 or less accepts any age. Example with the one-day default
					// (86,400,000 ms): a file written 2 h ago has age 7,200,000 and is FRESH. A
					// timestamp in the future gives a negative age and is STALE.
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						playlist = new Playlist(playlistFile, this);
						setStatus(PlaylistManagerStatus.FRESH);
					} else {
						playlist = null;
						setStatus(PlaylistManagerStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist pl, String filename) {
		if ((pl != null) && (filename != null) && (!"".equals(filename))) {

			// Set again here because the EXPAND path calls this directly.
			setStatus(PlaylistManagerStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(pl);
			try {
				if (playlistFile != null) {
					Playlist.PlaylistFile file = playlistFile;
					file.state = Playlist.PlaylistFile.State.SAVING;
					DataOutputStream stream = null;
					try {
						// MODE_PRIVATE replaces any existing file of that name.
						stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						file.writeTo(stream);
						file.state = Playlist.PlaylistFile.State.SAVED;
					} catch (IOException e) {
						file.state = Playlist.PlaylistFile.State.ERROR;
						// Rethrown so the outer catch skips the SAVED broadcast and falls through
						// to the ERROR_SAVING report.
						throw e;
					} finally {
						if (stream != null) {
							try {
								// The stream is flushed, then closed even if flushing fails. An
								// IOException from either still reaches the outer catch, even
								// after the state became SAVED.
								stream.flush();
							} finally {
								stream.close();
							}
						}
					}

					setStatus(PlaylistManagerStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
				// Only a completed write returns here. Bad arguments and any IOException fall
				// through to the error report.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// ------------------- Status queries ----------------------------

	static boolean isExpanding(ContextWrapper context) {
		// These read the persisted status, so they work from any component. onDestroy writes no
		// status, so a job cut short leaves its last status (for example LOADING) in place.
		return (getStatus(context) == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return ((status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return ((status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING));
	}

	// ------------------- Status Methods ----------------------------

	private void setStatus(final PlaylistManagerStatus status) {
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_STATUS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				// commit() writes synchronously, so a status query made right after sees the new
				// value.
				editor.commit();
			}
		}

	}

	static PlaylistManagerStatus getStatus(ContextWrapper context) {
		PlaylistManagerStatus st = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_STATUS, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS)) {
			// Values here are only ever written from status.name(), so valueOf finds a matching
			// constant.
			st = PlaylistManagerStatus.valueOf(prefs.getString(STATUS, PlaylistManagerStatus.UNKNOWN.name()));
		}
		return st;
	}

	// ------------------- Broadcast errors --------------------------

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error carries the current status so receivers can tell the cause. Filename and
		// playlist id are added only when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

}
