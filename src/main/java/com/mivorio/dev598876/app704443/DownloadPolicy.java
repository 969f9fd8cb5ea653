/*
 * Both tests must pass: ConnectivityChecker's connected check and the service's metered flag,
 * which && reads only once a connected network has been found.
 */
package com.mivorio.dev598876.app704443;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Decides when queued items may download without the user asking: only on a connected network
 * that is not metered, so background downloads don't use up a data plan.
 */
final class DownloadPolicy {
    static boolean canDownload() {
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return ConnectivityChecker.isAvailable() && !manager.isActiveNetworkMetered();
    }
}
