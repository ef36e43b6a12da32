package com.renvafen.ilbas2;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stored "cache_mode" setting; STREAM when none is stored.
     */
    static CacheMode getCacheMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("cache_mode", CacheMode.STREAM.name());
        return CacheMode.valueOf(name);
    }
}
