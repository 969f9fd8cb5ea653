/*
 * Reads the store name from R.string.store through the application resources, so the store checks
 * need no Context, while the link builders use the caller's. openLink falls back to webUri when no
 * installed activity resolves uri.
 */
package com.mivorio.dev598876.app704443;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links for the store this build is for, as set by R.string.store in the resources.
 */
final class MarketLinks {
    static boolean isAmazonStore() {
        return "amazon".equals(MivorioApplication.getAppResources().getString(R.string.store));
    }

    /** Amazon's app code for a Play "details?id=" sublink; other sublinks have none (empty). */
    static String getAmazonAppCode(String link) {
        // For example "details?id=com.example.app" gives "android?p=com.example.app"; a link
        // without that prefix gives the empty string.
        return link.startsWith("details?id=") ? "android?p=" + link.substring("details?id=".length()) : "";
    }

    static boolean isAlternateStore() {
        return "alternate".equals(MivorioApplication.getAppResources().getString(R.string.store));
    }

    /** The alternate store's link with the sublink appended, or empty when it has no link. */
    static String getAlternateStoreLink(Context context, String link) {
        String storeLink = context.getString(R.string.alternate_store_link);
        // An empty alternate_store_link resource means no link at all, whatever sublink is passed.
        return storeLink.length() > 0 ? storeLink + link : "";
    }

    /** Views uri in the app that handles it, or else webUri, e.g. in a browser. */
    static void openLink(Context context, String uri, String webUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUri));
        }
        context.startActivity(intent);
    }
}
