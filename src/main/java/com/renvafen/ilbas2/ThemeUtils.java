package com.renvafen.ilbas2;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id that a theme attribute points at, or 0.
     */
    static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour.
     */
    static int getTextColor(Context context) {
        return getThemeColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour at the theme's disabled alpha, for controls that are off.
     */
    static int getDimmedTextColor(Context context, int color) {
        TypedValue value = new TypedValue();
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        return (Math.round(alpha * (color >>> 24)) << 24) | (color & 0xffffff);
    }

    /**
     * A colour attribute of the theme, following colour state lists to their default colour.
     */
    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return android.support.v4.content.ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
    }
}
