package com.mivorio.dev598876.app704443;

import android.os.AsyncTask;

abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {
    final TrackInfoCallback callback;

    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }
}
