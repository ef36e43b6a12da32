package com.renvafen.ilbas2;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: there is no ad network here, so no ad is
 * loaded and the ad layout stays empty.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void onRestart() {
    }
}
