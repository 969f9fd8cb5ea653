/*
 * Reads the chosen player type from the default shared preferences, where it is kept as an enum
 * constant name.
 */
package com.mivorio.dev598876.app704443;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type chosen in the settings; STREAM when none was chosen.
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
