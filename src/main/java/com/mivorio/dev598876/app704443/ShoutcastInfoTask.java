package com.mivorio.dev598876.app704443;

class ShoutcastInfoTask extends TrackInfoTask<String> {
    ShoutcastInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        return null;
    }
}
