package com.renvafen.ilbas2;

import android.app.Activity;

/**
 * Stand-in for the ad service's provider lookup: there is no ad network here, so no provider.
 */
final class AdUtils {
    private AdUtils() {
    }

    static Object getProvider(Activity activity) {
        return null;
    }
}
