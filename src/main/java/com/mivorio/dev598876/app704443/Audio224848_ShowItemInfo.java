/*
 * Opens the owner's track info dialog 2 for an item using only the title and description the item
 * carries, after closing dialog 3 and stopping the owner's status task.
 */
package com.mivorio.dev598876.app704443;

final class Audio224848_ShowItemInfo implements Runnable {
    final Audio224848 owner;
    final AudioItem item;

    Audio224848_ShowItemInfo(Audio224848 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's own title and description; the fetched fields are
     * cleared.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopStatusTask();
        owner.resetTrackInfoState();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        // refreshTrackInfo runs before showDialog, so the dialog opens with these values.
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
