package com.renvafen.ilbas2;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Android's part for services under Robolectric, which neither runs a started service nor binds
 * one by itself. As Android does, it creates the service an intent names, delivers each start to
 * onStartCommand on the main thread (an IntentService's onHandleIntent runs from there, on its
 * worker), hands the binder from onBind to bindService callers, and destroys a service that is
 * stopped and unbound. pump() idles the loopers, the IntentService workers and the AsyncTasks
 * until nothing is left to do. The app's own classes do all the work.
 */
public final class AndroidHost {
    private static final Map<String, Service> services = new LinkedHashMap<>();
    private static final Map<String, Boolean> started = new HashMap<>();
    private static final Map<ServiceConnection, String> connections = new HashMap<>();
    private static final Map<String, IBinder> binders = new HashMap<>();
    private static int startId;
    private static final AtomicInteger runningTasks = new AtomicInteger();

    /**
     * Starts afresh for a new process: no services, the support library's broadcast manager (a
     * process singleton) gone, and AsyncTasks run on the pool, counted, so pump() can wait for them.
     */
    static synchronized void reset() {
        services.clear();
        started.clear();
        connections.clear();
        binders.clear();
        startId = 0;
        runningTasks.set(0);
        calls.clear();
        delivering = false;
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            runningTasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
    }

    private AndroidHost() {
    }

    private static final Queue<Runnable> calls = new ConcurrentLinkedQueue<>();
    private static boolean delivering;

    /**
     * Delivers service calls on the main thread one at a time and in order, as Android does: a
     * service being created (Robolectric idles the main looper meanwhile) gets later calls after.
     */
    private static void post(Runnable call) {
        calls.add(call);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (delivering) return;
            delivering = true;
            try {
                for (Runnable next; (next = calls.poll()) != null; ) next.run();
            } finally {
                delivering = false;
            }
        });
    }

    static ComponentName startService(Intent intent) {
        final Intent copy = new Intent(intent);
        post(() -> {
            Service service = service(copy.getComponent());
            started.put(copy.getComponent().getClassName(), true);
            service.onStartCommand(copy, 0, ++startId);
        });
        return intent.getComponent();
    }

    static boolean stopService(Intent intent) {
        String name = intent.getComponent().getClassName();
        boolean running = Boolean.TRUE.equals(started.remove(name));
        post(() -> destroyIfUnused(name));
        return running;
    }

    static boolean bindService(Intent intent, ServiceConnection connection) {
        final Intent copy = new Intent(intent);
        post(() -> {
            ComponentName component = copy.getComponent();
            Service service = service(component);
            IBinder binder = binders.get(component.getClassName());
            if (binder == null) {
                binder = service.onBind(copy);
                binders.put(component.getClassName(), binder);
            }
            connections.put(connection, component.getClassName());
            connection.onServiceConnected(component, binder);
        });
        return true;
    }

    static void unbindService(ServiceConnection connection) {
        post(() -> {
            String name = connections.remove(connection);
            if (name != null) destroyIfUnused(name);
        });
    }

    /** The running instance of a service class, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T get(Class<T> serviceClass) {
        return (T) services.get(serviceClass.getName());
    }

    /** Stops a service as Android does when it is killed: onDestroy, and it is gone. */
    public static void kill(Class<? extends Service> serviceClass) {
        Service service = services.remove(serviceClass.getName());
        started.remove(serviceClass.getName());
        binders.remove(serviceClass.getName());
        connections.values().removeIf(serviceClass.getName()::equals);
        if (service != null) service.onDestroy();
    }

    private static Service service(ComponentName component) {
        Service service = services.get(component.getClassName());
        if (service == null) {
            ServiceController<? extends Service> controller;
            try {
                Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                controller = Robolectric.buildService(type, new Intent().setComponent(component));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            service = controller.create().get();
            services.put(component.getClassName(), service);
        }
        return service;
    }

    private static void destroyIfUnused(String name) {
        Service service = services.get(name);
        if (service != null && !Boolean.TRUE.equals(started.get(name)) && !connections.containsValue(name)) {
            services.remove(name);
            if (binders.remove(name) != null) service.onUnbind(new Intent());
            service.onDestroy();
        }
    }

    /** Runs everything that is due: main looper, service workers and AsyncTasks, until all rest. */
    public static void pump() {
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Service service : new ArrayList<>(services.values())) {
                Looper worker = service instanceof IntentService
                        ? ReflectionHelpers.getField(service, "mServiceLooper") : null;
                if (worker != null && !shadowOf(worker).isIdle()) {
                    shadowOf(worker).idle();
                    busy = true;
                }
                if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()
                        && (worker == null || shadowOf(worker).isIdle())) {
                    stopSelfDone(service);
                }
            }
            while (runningTasks.get() > 0) {
                busy = true;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) return;
        }
        throw new IllegalStateException("the app does not come to rest");
    }

    private static void stopSelfDone(Service service) {
        String name = service.getClass().getName();
        if (services.get(name) == service) {
            started.remove(name);
            destroyIfUnused(name);
        }
    }

    /** The list of running service classes, for assertions. */
    public static List<String> running() {
        return new ArrayList<>(services.keySet());
    }
}
