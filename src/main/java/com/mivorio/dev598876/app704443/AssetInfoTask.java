package com.mivorio.dev598876.app704443;

class AssetInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {
    AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(android.content.res.AssetFileDescriptor... params) {
        return null;
    }
}
