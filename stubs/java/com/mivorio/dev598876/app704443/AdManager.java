// Stand-in for the ad service (ads are not rebuilt here): it loads no ad and hides the empty
// banner layout.
package com.mivorio.dev598876.app704443;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {
    }

    static void initialize() {
    }

    static void loadBanner(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    static void resume() {
    }
}
