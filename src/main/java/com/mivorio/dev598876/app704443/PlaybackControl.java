/*
 * SEEK_TO is the one Action defined, matching the one command method, seekTo.
 */
package com.mivorio.dev598876.app704443;

/**
 * What a service's player can do with the item it has loaded; a caller asks supports first.
 */
interface PlaybackControl {
    enum Action { SEEK_TO }

    boolean supports(Action action);

    void seekTo(int position);
}
