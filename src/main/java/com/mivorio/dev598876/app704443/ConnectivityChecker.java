/*
 * Reads the active network from the system connectivity service through the application context;
 * having no active network and having one that isn't connected both count as unavailable.
 */
package com.mivorio.dev598876.app704443;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells code without a Context of its own whether the network can be reached.
 */
final class ConnectivityChecker {
    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
