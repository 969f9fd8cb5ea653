package com.mivorio.dev598876.app704443;

class ShoutcastInfoFetcher {
    interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);

        void onError(String html, int requestCode);
    }
}
