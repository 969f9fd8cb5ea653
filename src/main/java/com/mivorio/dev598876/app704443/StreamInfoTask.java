package com.mivorio.dev598876.app704443;

class StreamInfoTask extends TrackInfoTask<String> {
    StreamInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        return null;
    }
}
