/*
 * Runs an Android service that owns an in-memory audio cache, answers per-URL cache queries from
 * it, and coordinates three helper services through intents and broadcasts: FileDownloader fetches
 * files, AudioCacheSaver writes the cache to a file and AudioCacheLoader reads one back. Requests
 * arrive either as start actions in onStartCommand or as direct calls from clients bound through
 * onBind. Each helper reports back to a receiver registered in onCreate, which updates the cache
 * and rebroadcasts an AudioCache-level event for the rest of the app. The saving, loading and
 * pending-load fields order cache files so that a load of a file still being saved waits until
 * that save ends. onDestroy writes the last loaded file back before dropping the cache.
 */
package com.mivorio.dev598876.app704443;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCache by forwarding to the cache field, so bound callers see the same item state
 * the receivers update. Every forwarding method returns a neutral value (an empty item, "", NONE
 * or false) or does nothing once cache is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCache {

    private FileDownloaderReceiver downloaderReceiver; // Local BroadcastReceiver for FileDownloader broadcasts
    private AudioCacheSaverReceiver saverReceiver; // Local BroadcastReceiver for AudioCacheSaver broadcasts
    private AudioCacheLoaderReceiver loaderReceiver; // Local BroadcastReceiver for AudioCacheLoader broadcasts
    private boolean saving; // Set to true while saving a cache to disk
    /**
     * Null until onCreate sets it to "". It is compared in saveCache, in loadCache and against the
     * FILENAME of saver broadcasts, so replies for any other file are ignored.
     */
    private String savingFile; // Name of file currently being saved
    private boolean loading; // Set to true while loading a cache from disk
    /**
     * Null until onCreate sets it to "". It guards loadCache against starting the same file twice
     * and filters loader broadcasts by FILENAME.
     */
    private String loadingFile; // Name of file currently being loaded
    /**
     * Stays "" until a LOADED reply is accepted. onDestroy passes it to saveCache, whose
     * empty-name check then skips the save.
     */
    String loadedFile = ""; // Name of file currently loaded from disk
    /**
     * Set by loadCache when the requested file equals savingFile. The saver receiver consumes it
     * once that save ends in any way.
     */
    String pendingLoadFile = ""; // Name of file to be loaded once current save completes

    /**
     * Replaced wholesale when a load completes and set to null in onDestroy, which is why the
     * interface methods check it for null first.
     */
    AudioCache cache = new AudioCacheMap(); // Implementation of AudioCache holding audio objects
    private final Handler handler = new Handler();
    /**
     * Receives status changes in addition to the STATUS_CHANGE broadcast. The relay reads this
     * field on every change, so a listener set later still gets later events, including after a
     * cache swap.
     */
    private AudioCache.CacheListener listener; // Listener for notification of Status change

    /**
     * Get the cache item for a given URL
     *
     * @param url URL of item to get
     * @return Returns the item from the cache, or an empty item if there is no cache
     */
    @Override
    public final CacheItem getItem(String url) {
        if (cache != null) {
            return cache.getItem(url);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Get the directory cached items are stored
     *
     * @return Returns the cache directory or "" if there is none
     */
    @Override
    public final String getDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Set the listener for status change broadcast
     *
     * @param listener Listener to set
     */
    @Override
    public final void setListener(final AudioCache.CacheListener listener) {
        // Only one listener is held. Setting another replaces it, and passing null stops the relay
        // to it while STATUS_CHANGE broadcasts continue.
        this.listener = listener;
    }

    /**
     * Set the download progress for an URL
     *
     * @param url      URL of item to set
     * @param progress Download progress
     */
    @Override
    public final void setProgress(String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    /**
     * Set the download progress and status for an URL
     *
     * @param url      URL of item to set
     * @param progress Download progress
     * @param status   Status of item
     */
    @Override
    public final void setItemProgress(String url, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemProgress(url, progress, status);
        }
    }

    /**
     * Set the download status for an URL
     *
     * @param url    URL of item to set
     * @param status Status of item
     */
    @Override
    public final void setStatus(String url, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    /**
     * Set the download path for an URL
     *
     * @param url  URL of item to set
     * @param path Path of downloaded file
     */
    @Override
    public final void setPath(String url, String path) {
        if (cache != null) {
            cache.setPath(url, path);
        }
    }

    /**
     * Set the downloaded status for an URL
     *
     * @param url        URL of item to set
     * @param downloaded Set true if item has finished downloading
     */
    @Override
    public final void setDownloaded(String url, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(url, downloaded);
        }
    }

    // Download a file
    public final boolean download(String downloadUrl, boolean overWrite, boolean autoPlay) {
        // Returns true when the item is already available or a download was started. Returns false
        // when there is no cache, the URL is null or empty, or ConnectivityChecker reports no
        // network; in that last case the item status is left unchanged.
        if (cache != null) {
            if (downloadUrl != null && downloadUrl.length() > 0) {
                // With overWrite false, a cached URL whose file still exists is answered at once.
                // If the file has been removed from disk, control falls through and the file is
                // downloaded again.
                if (!overWrite && cache.isCached(downloadUrl)) {
                    // Already cached: report it if the file is still there
                    String path = cache.getFilePath(downloadUrl);
                    if (new File(path).exists()) {
                        // Status becomes READY whatever it was before, for example ERROR from an
                        // earlier attempt.
                        cache.setStatus(downloadUrl, CacheItem.Status.READY);

                        // Broadcast that file is already in cache
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev598876.app704443.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev598876.app704443.extra.FROM_URI", downloadUrl);
                        broadcast.putExtra("com.mivorio.dev598876.app704443.extra.TO_PATH", path);
                        broadcast.putExtra("com.mivorio.dev598876.app704443.extra.AUTOPLAY", autoPlay);
                        // Receivers get the same FROM_URI, TO_PATH and AUTOPLAY extras as the
                        // DOWNLOADED rebroadcast, so one handler can treat both cases alike.
                        sendBroadcast(broadcast);

                        return true;
                    }
                }

                // Start service to download file
                if (ConnectivityChecker.isAvailable()) {
                    // QUEUED is set before the downloader starts. FileDownloaderReceiver later
                    // moves the item to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                    cache.setStatus(downloadUrl, CacheItem.Status.QUEUED);

                    // Create cache folder
                    File folder = new File(cache.getDirectory());
                    // mkdirs returns false when the folder already exists as well as on failure,
                    // so its result is not checked here.
                    folder.mkdirs();

                    // Set path for downloaded file
                    String path = cache.generatePath(downloadUrl);
                    // The generated path is stored in the item first, and TO_PATH below reads it
                    // back through getFilePath. The downloader is therefore told the location the
                    // cache records.
                    cache.setPath(downloadUrl, path);

                    // Start downloading the file
                    Intent download = new Intent(this, FileDownloader.class);
                    download.putExtra("com.mivorio.dev598876.app704443.extra.ACCEPT_HEADER", "audio/*");
                    download.putExtra("com.mivorio.dev598876.app704443.extra.AUTOPLAY", autoPlay);
                    download.putExtra("com.mivorio.dev598876.app704443.extra.OVERWRITE", overWrite);

                    // Refuse HTML responses
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    download.putStringArrayListExtra("com.mivorio.dev598876.app704443.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                    download.putExtra("com.mivorio.dev598876.app704443.extra.FROM_URI", downloadUrl);
                    download.putExtra("com.mivorio.dev598876.app704443.extra.TO_PATH", cache.getFilePath(downloadUrl));
                    // startService returns immediately. Progress and outcome come back as
                    // FileDownloader broadcasts, which FileDownloaderReceiver handles only for
                    // URLs still present in the cache.
                    startService(download);

                    return true;
                }
            }
        }
        return false;
    }

    // Broadcast a cache error
    final void broadcastError() {
        // Sends a generic ERROR with an empty FILE and no ERROR_MESSAGE. It is used for failed
        // saves and loads, and for download errors that arrive without a message.
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev598876.app704443.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev598876.app704443.extra.FILE", "");
        sendBroadcast(broadcast);
    }

    // Broadcast change in status for a file
    final void broadcastStatus(String url, CacheItem.Status status) {
        // Sends the enum constant name, so receivers can rebuild the status with
        // CacheItem.Status.valueOf. It is called from the cache relay installed in onCreate and
        // again after each load.
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev598876.app704443.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev598876.app704443.extra.STATUS", status.name());
        broadcast.putExtra("com.mivorio.dev598876.app704443.extra.FILE", url);
        sendBroadcast(broadcast);
    }

    /**
     * Does the cache contain an item of the given URL?
     *
     * @param url URL to check
     * @return true if there is an item in the cache
     */
    @Override
    public final boolean hasItem(String url) {
        return cache != null && cache.hasItem(url);
    }

    /**
     * Is the file corresponding to a URL downloaded?
     *
     * @param url URL to check
     * @return true if the URL is downloaded
     */
    @Override
    public final boolean isCached(String url) {
        // download and deleteItem use isCached to decide whether a file is present, while the
        // downloader receiver only checks hasItem.
        return cache != null && cache.isCached(url);
    }

    /**
     * Get the status for an URL
     *
     * @param url URL of download
     * @return Status of the url
     */
    @Override
    public final CacheItem.Status getStatus(String url) {
        if (cache != null) {
            return cache.getStatus(url);
        } else {
            return CacheItem.Status.NONE;
        }
    }

    /**
     * Get path for a given downloaded URL
     *
     * @param url URL of file
     * @return path for file or an empty string if there is no cache
     */
    @Override
    public final String getFilePath(String url) {
        if (cache != null) {
            return cache.getFilePath(url);
        } else {
            return "";
        }
    }

    /**
     * Get temporary path for a given file
     *
     * @param url URL of file
     * @return temporary path for file or an empty string if there is no cache
     */
    @Override
    public final String getTempPath(String url) {
        if (cache != null) {
            return cache.getTempPath(url);
        } else {
            return "";
        }
    }

    /**
     * Generate the path for a given URL
     *
     * @param url URL of file
     * @return generated path for file or an empty string if there is no cache
     */
    @Override
    public final String generatePath(String url) {
        if (cache != null) {
            return cache.generatePath(url);
        } else {
            return "";
        }
    }

    // Start task to save cache to file
    final void saveCache(String filename) {
        // Skips null or empty names, a null cache, and a repeat request for the file already being
        // saved. A save of a different file while one runs is started anyway and replaces
        // savingFile, so only the newest save's broadcasts are then acted on.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            // Save cache to disk
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast requires the field to hold an AudioCacheMap, which both onCreate and the
            // loader receiver ensure.
            intent.putExtra("com.mivorio.dev598876.app704443.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.mivorio.dev598876.app704443.extra.FILENAME", filename);
            saving = true;
            savingFile = filename;
            startService(intent);
        }
    }

    // Start task to load cache from file
    final void loadCache(String filename) {
        // Ignores null or empty names, a null cache and a repeat of the load already running.
        // Example: while "a.dat" is being saved, loadCache("a.dat") only records it in
        // pendingLoadFile. When the SAVED, CANCELLED or ERROR reply for "a.dat" arrives,
        // savingFile is cleared first, then loadCache("a.dat") runs and starts AudioCacheLoader.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)) {
            // A file still being saved is loaded once its save completes
            if (filename.equals(savingFile)) {
                pendingLoadFile = filename;
                return;
            }

            // Load cache from disk
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev598876.app704443.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            startService(intent);

            // item will be loaded, so cancel any pending loads
            if (filename.equals(pendingLoadFile)) {
                // Clears a deferred request for this same file so the saver receiver does not
                // start it a second time.
                pendingLoadFile = "";
            }
        }
    }

    /**
     * Delete a downloaded file from the cache and clear the local URI
     *
     * @param url URL of file to delete
     * @return true if the item was cached and its deletion was handled
     */
    public final boolean deleteItem(final String url) {
        // Returns true for any cached URL, including when the path is empty or the file is already
        // gone. The deletion outcome is reported only through the DELETED or ERROR broadcast,
        // never through the return value.
        if (cache != null && url != null && url.length() > 0) {
            if (cache.isCached(url)) {
                final String path = cache.getFilePath(url);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // See if file can be deleted
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onResult(boolean deleted) {
                                // Notify main activity of the result
                                if (deleted) {
                                    // The service's own setters, as the cache is gone once the service is destroyed
                                    setDownloaded(url, false);
                                    setStatus(url, CacheItem.Status.READY);
                                    broadcastDeleted(url, path);
                                } else {
                                    // The message is the unable_to_delete_file string resource
                                    // formatted with the path. The item keeps its downloaded state
                                    // and status.
                                    broadcastError(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // Runs inside the null check above, so cache can be used directly here,
                        // unlike in the callback. A missing file resets the item without sending
                        // any DELETED broadcast.
                        cache.setDownloaded(url, false);
                        cache.setStatus(url, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    // Broadcast that a file has been cancelled
    final void broadcastCancelled(String filename) {
        // Shared by the saver and loader receivers. It carries only FILENAME, so receivers cannot
        // tell a cancelled save from a cancelled load.
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev598876.app704443.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev598876.app704443.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }

    @Override
    // Bind this service to a client
    public IBinder onBind(Intent intent) {
        // Each bind creates a new AudioBinder constructed with this service, so bound clients
        // reach the same instance the receivers update.
        return new AudioBinder<>(this);
    }

    @Override
    // Service is created when it is started
    public void onCreate() {
        // Create new cache map if none provided
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Listen for status changes and relay them to any listener set for this service
        cache.setListener(new AudioCache.CacheListener() {
            @Override
            public void onStatusChanged(String url, CacheItem.Status status) {
                broadcastStatus(url, status);
                if (AudioCacheService.this.listener != null) {
                    listener.onStatusChanged(url, status);
                }
            }
        });

        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // nulls the field, keeping register and unregister calls paired.
        if (downloaderReceiver == null) {
            // Set up receiver for incoming broadcasts from FileDownloader service
            IntentFilter filter = new IntentFilter("com.mivorio.dev598876.app704443.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev598876.app704443.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev598876.app704443.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev598876.app704443.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create new downloader receiver
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }

        // Set up local receiver for incoming broadcasts from AudioCacheSaver service
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev598876.app704443.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev598876.app704443.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev598876.app704443.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create new saver receiver
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, saverFilter);
                // Not currently saving
                saving = false;
                // Gives savingFile a non-null "" before any saver broadcast is compared against
                // it.
                savingFile = "";
            }
        }

        // Set up local receiver for incoming broadcasts from AudioCacheLoader service
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev598876.app704443.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev598876.app704443.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev598876.app704443.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create new loader receiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, loaderFilter);
                // Not currently loading
                loading = false;
                // Gives loadingFile a non-null "" before loadCache or a loader broadcast compares
                // against it.
                loadingFile = "";
            }
        }
    }

    // Register a receiver for broadcasts sent from within this app
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33, RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out. On older releases a
        // broadcaster must hold the app's LOCAL_BROADCAST permission for its broadcast to reach
        // these receivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // A null Handler makes onReceive run on the main thread, alongside the service
            // lifecycle methods.
            registerReceiver(receiver, filter, "com.mivorio.dev598876.app704443.permission.LOCAL_BROADCAST", null);
        }
    }

    /**
     * Receivers are unregistered before the final save, so this instance never handles the reply
     * to that save. savingFile is reset to "" beforehand, so saveCache's repeat check cannot skip
     * the save of loadedFile.
     */
    @Override
    // Service is destroyed at the end of its lifecycle
    public void onDestroy() {
        // Shut down downloader receiver
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Shut down saver receiver
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        // Shut down loader receiver
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // Save current cache to disk
        saveCache(loadedFile);

        // Remove listener reference from previous cache
        if (cache != null) {
            // Detaches the relay so later changes to this map no longer call broadcastStatus or
            // the service listener.
            cache.setListener((AudioCache.CacheListener) null);
        }

        // The save intent above was already built from the map, and nulling the field does not
        // change that object. From here on every AudioCache method returns its empty fallback.
        cache = null;
    }

    @Override
    // Start the service
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        // START and SET_ITEM do nothing beyond starting the service, which runs onCreate and its
        // receiver setup on the first start.
        if (action.equals("com.mivorio.dev598876.app704443.AudioCache.action.START")) {
            // Nothing needed
        } else if (action.equals("com.mivorio.dev598876.app704443.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // SAVE_CACHE and LOAD_CACHE fall back to the same default file name, so a save and
                // a later load without FILENAME address the same file.
                filename = "com.mivorio.dev598876.app704443_cache.dat";
            }

            // Save cache to disk
            saveCache(filename);
        } else if (action.equals("com.mivorio.dev598876.app704443.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev598876.app704443_cache.dat";
            }

            // Load cache from disk
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev598876.app704443.AudioCache.action.SET_ITEM")) {
            // Nothing needed
        } else if (action.equals("com.mivorio.dev598876.app704443.AudioCache.action.DOWNLOAD")) {
            // Download item per the intent
            String url = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.FROM_URI");
            // Both flags default to false. A missing FROM_URI reaches download as null, which
            // returns false without starting anything.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev598876.app704443.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev598876.app704443.extra.AUTOPLAY", false);

            // Download the file
            download(url, overwrite, autoplay);
        } else if (action.equals("com.mivorio.dev598876.app704443.AudioCache.action.DELETE")) {
            // Delete item per the intent
            String url = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.FROM_URI");

            // Delete the file
            deleteItem(url);
        }

        // If the process is killed, the system does not recreate the service to redeliver these
        // intents, so in-flight requests are not replayed.
        return Service.START_NOT_STICKY;
    }

    @Override
    // Handle service unbinding
    // Allows client rebinding by making onRebind call next time
    public boolean onUnbind(Intent intent) {
        // onRebind is not overridden, so the rebind call this enables uses Service's empty
        // default.
        return true;
    }

    // Broadcast that a file has been deleted
    private void broadcastDeleted(String fromUri, String toPath) {
        // Uses the same FROM_URI and TO_PATH extras as the DOWNLOADED broadcast.
        Intent deleted = new Intent();
        deleted.setAction("com.mivorio.dev598876.app704443.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.mivorio.dev598876.app704443.extra.FROM_URI", fromUri);
        deleted.putExtra("com.mivorio.dev598876.app704443.extra.TO_PATH", toPath);
        sendBroadcast(deleted);
    }

    // Broadcast deleted error
    final void broadcastError(String url, String status) {
        // The status parameter holds the message text, sent as ERROR_MESSAGE. It shares the ERROR
        // action with the no-argument overload, which sends an empty FILE and no message.
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev598876.app704443.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev598876.app704443.extra.ERROR_MESSAGE", status);
        broadcast.putExtra("com.mivorio.dev598876.app704443.extra.FILE", url);
        sendBroadcast(broadcast);
    }

    // BroadcastReceiver to track progress of each FileDownloader task
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Each branch acts only when FROM_URI names an item in the current cache. Replies with
         * empty URLs, or for URLs absent from a newly loaded cache, are dropped without any
         * broadcast.
         */
        @Override
        // Called when an intent from FileDownloader is received
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            /****
             * Read the broadcast intent
             * Set the file to downloading in the cache and rebroadcast it
             */
            if ("com.mivorio.dev598876.app704443.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Set cache item to downloading and broadcast to other receivers
                String url = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.FROM_URI");
                // This branch stands apart from the else-if chain below. An action equals at most
                // one constant, so at most one branch runs per broadcast.
                if (url != null && url.length() > 0 && cache.hasItem(url)) {
                    String path = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.TO_PATH");

                    // Set downloading status of cache
                    cache.setStatus(url, CacheItem.Status.DOWNLOADING);

                    // Broadcast downloading
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev598876.app704443.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev598876.app704443.extra.FROM_URI", url);
                    broadcast.putExtra("com.mivorio.dev598876.app704443.extra.TO_PATH", path);
                    // TO_PATH is passed on as the downloader reported it and is null if that extra
                    // was not sent.
                    sendBroadcast(broadcast);
                }
            }

            /****
             * Read the broadcast intent
             * Mark the file as downloaded in the cache and rebroadcast it
             */
            if ("com.mivorio.dev598876.app704443.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Set downloaded status of cache and broadcast to other receivers
                String url = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.FROM_URI");
                if (url != null && url.length() > 0 && cache.hasItem(url)) {
                    String path = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.TO_PATH");

                    // Set downloaded status of cache
                    cache.setDownloaded(url, true);
                    // setDownloaded runs first, so anything fired by this status change already
                    // sees the downloaded flag set.
                    cache.setStatus(url, CacheItem.Status.DOWNLOADED);

                    // Broadcast downloaded
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev598876.app704443.extra.AUTOPLAY", false);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev598876.app704443.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev598876.app704443.extra.FROM_URI", url);
                    broadcast.putExtra("com.mivorio.dev598876.app704443.extra.TO_PATH", path);
                    broadcast.putExtra("com.mivorio.dev598876.app704443.extra.AUTOPLAY", autoplay);
                    // AUTOPLAY is forwarded from the downloader's broadcast and is false when
                    // absent.
                    sendBroadcast(broadcast);
                }
            } else
            /****
             * Read the broadcast intent
             * Mark the file as cancelled in the cache
             */
            if ("com.mivorio.dev598876.app704443.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Set cancelled status for cache item
                String url = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.FROM_URI");
                if (url != null && url.length() > 0 && cache.hasItem(url)) {
                    // A cancelled download only changes status and sends no AudioCache-level
                    // CANCELLED broadcast. Observers see it only through the status relay.
                    cache.setStatus(url, CacheItem.Status.CANCELLED);
                }
            } else
            /****
             * Read the broadcast intent
             * Mark the file as failed in the cache and broadcast the error
             */
            if ("com.mivorio.dev598876.app704443.FileDownloader.broadcast.ERROR".equals(action)) {
                // Set error status for cache item and broadcast to other receivers
                String url = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.FROM_URI");
                if (url != null && url.length() > 0 && cache.hasItem(url)) {
                    cache.setStatus(url, CacheItem.Status.ERROR);

                    // Broadcast error
                    String error = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.ERROR_MESSAGE");
                    // A missing or empty message falls back to the generic broadcastError, which
                    // drops the URL as well.
                    if (error != null && error.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev598876.app704443.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev598876.app704443.extra.ERROR_MESSAGE", error);
                        broadcast.putExtra("com.mivorio.dev598876.app704443.extra.FILE", url);
                        sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    // BroadcastReceiver to track progress of AudioCacheSaver tasks
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Replies whose FILENAME differs from savingFile belong to an earlier or replaced save and
         * are ignored. SAVED, CANCELLED and ERROR all clear the save state and then start any
         * pending load, so a deferred load runs whatever the save's outcome.
         */
        @Override
        // Called when an intent from AudioCacheSaver is received
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            /****
             * Read the broadcast intent
             * Rebroadcast a completed save and start any pending load
             */
            if ("com.mivorio.dev598876.app704443.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Broadcast saved
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev598876.app704443.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev598876.app704443.extra.FILENAME", filename);
                    sendBroadcast(broadcast);

                    // Clear save status
                    saving = false;
                    savingFile = "";

                    // Load a different cache if requested
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        // savingFile must already be cleared here. Otherwise a pending load of
                        // this same file would match savingFile in loadCache and be deferred
                        // again.
                        loadCache(pendingLoadFile);
                        // loadCache clears pendingLoadFile when it starts the load. This line also
                        // clears it when loadCache declined, for example because that file is
                        // already loading.
                        pendingLoadFile = "";
                    }
                }
            } else
            /****
             * Read the broadcast intent
             * Broadcast a cancelled save and start any pending load
             */
            if ("com.mivorio.dev598876.app704443.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);

                    // Clear save status
                    saving = false;
                    savingFile = "";

                    // Load a different cache if requested
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else
            /****
             * Read the broadcast intent
             * Notify the listener of any errors
             */
            if ("com.mivorio.dev598876.app704443.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save reports only the generic error, without the file name.
                    broadcastError();

                    // Clear save status
                    saving = false;
                    savingFile = "";

                    // Load a different cache if requested
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    // BroadcastReceiver to track progress of AudioCacheLoader tasks
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Only the reply for loadingFile is acted on. A cancelled or failed load keeps the current
         * cache and loadedFile unchanged.
         */
        @Override
        // Called when an intent from AudioCacheLoader is received
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            /****
             * Read the broadcast intent
             * Take over the loaded cache and rebroadcast the result
             */
            if ("com.mivorio.dev598876.app704443.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // Set local file and audio cache to load items
                    loadedFile = filename;
                    // The loaded map replaces the current one wholesale. Downloads tracked only in
                    // the previous map are then dropped by FileDownloaderReceiver's hasItem
                    // checks.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev598876.app704443.extra.AUDIO_CACHE");

                    // File has been loaded
                    if (filename.equals(pendingLoadFile)) {
                        // Drops a pending request for the file just loaded, so a later save
                        // completion does not load it again.
                        pendingLoadFile = "";
                    }

                    // Listen for status changes and relay them to any listener set for this service
                    cache.setListener(new AudioCache.CacheListener() {
                        // The relay from onCreate belongs to the replaced map, so it is attached
                        // again here. Without it, status changes in the loaded map would not reach
                        // broadcastStatus or the service listener.
                        @Override
                        public void onStatusChanged(String url, CacheItem.Status status) {
                            broadcastStatus(url, status);
                            if (AudioCacheService.this.listener != null) {
                                listener.onStatusChanged(url, status);
                            }
                        }
                    });

                    // Broadcast loaded
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev598876.app704443.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev598876.app704443.extra.FILENAME", filename);
                    sendBroadcast(broadcast);

                    // No longer loading
                    loading = false;
                    // loadedFile is kept while loadingFile is cleared, so onDestroy later saves
                    // back to the file last loaded.
                    loadingFile = "";
                }
            } else
            /****
             * Read the broadcast intent
             * Broadcast a cancelled load
             */
            if ("com.mivorio.dev598876.app704443.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);

                    // Is not loading
                    loading = false;
                    loadingFile = "";
                }
            } else
            /****
             * Read the broadcast intent
             * Notify the listener of any errors
             */
            if ("com.mivorio.dev598876.app704443.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev598876.app704443.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // A failed load, like a failed save, sends the generic error without the file
                    // name.
                    broadcastError();

                    // Not loading
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

}
