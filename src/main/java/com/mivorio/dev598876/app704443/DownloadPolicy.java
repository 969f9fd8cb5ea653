package com.mivorio.dev598876.app704443;

final class DownloadPolicy {
    static boolean canDownload() {
        return false;
    }
}
