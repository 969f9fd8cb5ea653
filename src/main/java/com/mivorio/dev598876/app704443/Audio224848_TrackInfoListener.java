/*
 * Receives a track-info result for one item and shows it in the owner's dialog 2. The dialog
 * combines the item's own title and description with the artist, album and year found for it.
 */
package com.mivorio.dev598876.app704443;

final class Audio224848_TrackInfoListener implements TrackInfoListener {
    final Audio224848 owner;
    final AudioItem item;

    Audio224848_TrackInfoListener(Audio224848 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed and status polling stopped before dialog 2 shows the fetched fields.
        owner.removeDialog(3);
        owner.stopStatusTask();
        owner.trackInfoTitle = this.item.title;
        // Null info still opens the dialog, with artist, album and year blank.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        // The reset comes after the fields are filled here, whereas Audio224848_ShowItemInfo
        // resets before filling them.
        owner.resetTrackInfoState();
        owner.showDialog(2);
    }
}
