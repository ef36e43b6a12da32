package com.renvafen.ilbas2;

import android.content.Context;

final class AppNavigation {
    private AppNavigation() {
    }

    /**
     * The title of the screen at index in activity_000_classes (its "<class>_activity_title"
     * string), or the app's name for an unknown index.
     */
    static String getActivityTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
