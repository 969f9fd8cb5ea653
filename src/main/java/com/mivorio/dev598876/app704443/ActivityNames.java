/*
 * Looks up the label of one of the app's screens by its position in the activity_000_classes
 * string array. It builds the class name from the package name, asks PackageManager for that
 * activity's label, and falls back to the application's label when the lookup cannot be made.
 */
package com.mivorio.dev598876.app704443;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The label of the screen at index of activity_000_classes; the app's name for an index
     * outside the array or a screen the package does not hold.
     */
    static String getName(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        if (index >= 0 && index < classNames.length) {
            try {
                // Array entries are relative to the package: an entry X names the class
                // <package>.X.
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls through to the app's name
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
