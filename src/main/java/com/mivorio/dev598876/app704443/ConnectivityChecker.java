package com.mivorio.dev598876.app704443;

final class ConnectivityChecker {
    static boolean isAvailable() {
        return false;
    }
}
