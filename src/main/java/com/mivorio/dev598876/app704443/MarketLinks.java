package com.mivorio.dev598876.app704443;

import android.content.Context;

final class MarketLinks {
    static boolean isAmazonStore() { return false; }
    static String getAmazonAppCode(String link) { return ""; }
    static boolean isAlternateStore() { return false; }
    static String getAlternateStoreLink(Context context, String link) { return ""; }
    static void openLink(Context context, String uri, String webUri) { }
}
