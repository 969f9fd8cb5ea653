/*
 * Theme lookups. resolveAttrId and getThemeColor read the given context's current theme.
 * resolveColor instead builds a new theme from the application resources with one style applied,
 * so it can read a colour from a theme that is not active. getThemeForResource checks that an id
 * is a style before it is used as a theme.
 */
package com.mivorio.dev598876.app704443;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

final class ThemeUtil {

    private ThemeUtil() {
    }

    /**
     * The resource an attribute of the context's theme points at, or 0 when it points at none.
     */
    static int resolveAttrId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, an attribute that points at a resource yields that resource's id
        // as a reference; a plain value such as a colour fails the type check and gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /**
     * resId when it is a style that can be applied as a theme, else 0.
     */
    static int getThemeForResource(Context context, int resId) {
        try {
            // getResourceTypeName throws NotFoundException for an id that names no resource, which
            // also gives 0.
            return "style".equals(context.getResources().getResourceTypeName(resId)) ? resId : 0;
        } catch (Resources.NotFoundException e) {
            return 0;
        }
    }

    /**
     * The primary text colour of a theme, for active controls.
     */
    static int resolveColor(int themeResId) {
        return resolveColor(themeResId, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The secondary text colour of a theme, for inactive controls; fallback when the theme has
     * none.
     */
    static int resolveColor(int themeResId, int fallback) {
        return resolveColor(themeResId, android.R.attr.textColorSecondary, fallback);
    }

    static int getThemeColor(Context context, int attr) {
        TypedArray array = context.getTheme().obtainStyledAttributes(new int[] { attr });
        // Gives 0 when the theme leaves the attribute unset; the array goes back to its pool at
        // recycle and must not be read after that.
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    private static int resolveColor(int themeResId, int attr, int fallback) {
        Resources.Theme theme = MivorioApplication.getAppResources().newTheme();
        // Passing force true lets the style's values replace any already in the new theme.
        theme.applyStyle(themeResId, true);
        TypedArray array = theme.obtainStyledAttributes(new int[] { attr });
        int color = array.getColor(0, fallback);
        array.recycle();
        return color;
    }
}
