package com.renvafen.ilbas2;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the device's network state from ConnectivityManager. Its callers pass no context, so it
 * uses the application of this process.
 */
final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    /**
     * True when a network is connected or about to be.
     */
    static boolean isOnline() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * True when a network is connected and data can pass.
     */
    static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = ActivityThread.currentApplication();
        ConnectivityManager manager = context != null
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)
                : null;
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
