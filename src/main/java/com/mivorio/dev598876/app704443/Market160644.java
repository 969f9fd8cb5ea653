package com.mivorio.dev598876.app704443;

import android.content.Context;
import android.widget.Toast;

public class Market160644 {
    public void runIntent(final Context context) {
        Context appContext = context.getApplicationContext();
        String link = appContext.getResources().getString(R.string.Market160644_sublink);

        if (MarketLinks.isAmazonStore()) {
            String appCode = MarketLinks.getAmazonAppCode(link);

            // An empty app code means none came out of the link, so a toast shows instead.
            if (appCode.length() > 0) {
                MarketLinks.openLink(context, "amzn://apps/" + appCode, "http://www.amazon.com/gp/mas/dl/" + appCode);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isAlternateStore()) {
            String newLink = MarketLinks.getAlternateStoreLink(context, link);

            // A null or empty alternate link silently opens nothing.
            if (newLink != null && !newLink.equals("")) {
                MarketLinks.openLink(context, newLink, newLink);
            }
        } else {
            String webLink;

            if (link.startsWith("details?") || link.startsWith("developer?")) webLink = "http://play.google.com/store/apps/" + link;
            else if (link.startsWith("dev?")) webLink = "https://play.google.com/store/apps/" + link;
            else webLink = "http://play.google.com/store/" + link;

            MarketLinks.openLink(context, "market://" + link, webLink);
        }
    }
}
