/*
 * Closes the owner's dialog 3 and shows a long toast saying track info could not be got, as a
 * Runnable the owner can run.
 */
package com.mivorio.dev598876.app704443;

import android.widget.Toast;

final class Audio224848_ShowTrackInfoError implements Runnable {
    final Audio224848 owner;

    Audio224848_ShowTrackInfoError(Audio224848 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
