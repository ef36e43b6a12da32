package com.renvafen.ilbas2;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.concurrent.Executor;

/**
 * Hands every context's service calls to AndroidHost, which runs the services as Android would.
 * Registered for all runs in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextShadow extends ShadowContextImpl {

    @Implementation
    protected ComponentName startService(Intent service) {
        return AndroidHost.startService(service);
    }

    @Implementation
    protected ComponentName startForegroundService(Intent service) {
        return AndroidHost.startService(service);
    }

    @Implementation
    protected boolean stopService(Intent service) {
        return AndroidHost.stopService(service);
    }

    @Implementation
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        return AndroidHost.bindService(service, connection);
    }

    @Implementation
    protected boolean bindService(Intent service, int flags, Executor executor, ServiceConnection connection) {
        return AndroidHost.bindService(service, connection);
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        AndroidHost.unbindService(connection);
    }
}
