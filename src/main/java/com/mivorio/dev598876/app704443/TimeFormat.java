/*
 * Formats a play position for the player's time labels.
 */
package com.mivorio.dev598876.app704443;

import java.util.Locale;

final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss", for example 75000 gives "1:15". Negative times show "0:00".
     */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        // Minutes are not rolled into hours, so 3725000 ms is 3725 s and shows "62:05"; Locale.US
        // keeps the digits ASCII.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
