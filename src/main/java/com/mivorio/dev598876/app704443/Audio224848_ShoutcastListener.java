/*
 * Ties one audio item to the Shoutcast fetcher's callbacks: fetched info goes to the owner's
 * track-info display for that item, and some errors leave their HTML on the owner.
 */
package com.mivorio.dev598876.app704443;

final class Audio224848_ShoutcastListener implements ShoutcastInfoFetcher.Listener {
    final Audio224848 owner;
    final AudioItem item;

    Audio224848_ShoutcastListener(Audio224848 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shout) {
        owner.showTrackInfo(this.item, shout);
    }

    @Override
    public final void onError(String html, int requestCode) {
        // Only codes -3 and -1 keep the returned HTML; all other codes are ignored.
        switch (requestCode) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
            default:
        }
    }
}
