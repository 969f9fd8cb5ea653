/*
 * Answers through NavUtils.getParentActivityName, so any parent name declared for the activity
 * counts as reachable.
 */
package com.mivorio.dev598876.app704443;

import android.app.Activity;
import android.support.v4.app.NavUtils;

class ParentChecker {

    /**
     * A parent is reachable when the manifest names one for the activity. The style names the
     * look of the Up arrow and does not change the answer.
     */
    boolean isReachable(Activity activity, String style) {
        return NavUtils.getParentActivityName(activity) != null;
    }
}
