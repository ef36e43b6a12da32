package com.renvafen.ilbas2;

import android.app.Application;

/**
 * The process that Robolectric starts for each run (the app itself declares no Application):
 * a new process starts with no services running and no AsyncTask pending, as on Android.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidHost.reset();
    }
}
