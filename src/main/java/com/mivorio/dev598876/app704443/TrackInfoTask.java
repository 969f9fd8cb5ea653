/*
 * Subclasses run a lookup in doInBackground; back on the UI thread, a non-null ShoutcastInfo goes
 * to trackInfoCallback and null goes to noTrackInfoCallback.
 */
package com.mivorio.dev598876.app704443;

import android.os.AsyncTask;

/**
 * Common base of the track info lookups, so the screen keeps and cancels any of them through one
 * field. A null result means the lookup found nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {
    /**
     * Exactly one of its two methods is called for each task that completes.
     */
    private final TrackInfoCallback callback;

    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    // Not called for a cancelled task, so a lookup cancelled with its progress dialog opens nothing.
    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            callback.trackInfoCallback(info);
        } else {
            callback.noTrackInfoCallback();
        }
    }
}
