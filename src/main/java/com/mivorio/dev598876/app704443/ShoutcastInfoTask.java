/*
 * doInBackground fetches the status off the UI thread, and the base class passes the result, or
 * its absence, to the callback.
 */
package com.mivorio.dev598876.app704443;

/**
 * Looks up a live stream's server status; execute with the stream's URL.
 */
class ShoutcastInfoTask extends TrackInfoTask<String> {
    ShoutcastInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        return ShoutcastInfoFetcher.fetch(params[0]);
    }
}
