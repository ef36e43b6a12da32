/*
 * Exercises the audio cache service's jobs end to end: each test starts services with intents,
 * AndroidHost runs them, and pump() waits until the app rests, while a loopback HttpServer serves
 * a fixed 20000-byte track, an HTML page and a slow track that a latch holds back. A local
 * receiver records the AudioCache and FileDownloader broadcasts, plus the progress that the
 * download notification shows at each progress broadcast, and last() finds the newest broadcast of
 * an action. Tests call open() first: it starts the service, sets its current cache file and
 * registers the receiver.
 */
package com.renvafen.ilbas2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache jobs, each through AudioCacheService's intents as the app sends them, with the
 * services run by AndroidHost and downloads from a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.renvafen.ilbas2.", CURRENT = "audio_cache.dat",
            OLD = "Audio438693_cache.dat", OTHER = "other.dat";
    /**
     * Filled in setUp with the repeating byte pattern i * 31, so downloaded copies can be compared
     * byte for byte.
     */
    private static final byte[] TRACK = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final List<int[]> shownProgress = new ArrayList<>();
    /**
     * Holds the slow answer after its first 1000 bytes; tests open it to let a download finish or
     * after a cancel, and tearDown always opens it.
     */
    private final CountDownLatch slowGate = new CountDownLatch(1);
    /**
     * Written on a server thread and read by the test; it stays null unless track1.mp3 was
     * requested, which the offline test relies on.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private ExecutorService serverThreads = Executors.newCachedThreadPool();
    private String base;

    /** Hears the broadcasts after the service, and notes the progress its notification shows. */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            // The notification is read at the moment each broadcast arrives, so every recorded
            // pair is what the notification showed then.
            Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification);
            // Only actions ending in PROGRESS are noted, and only once the notification exists.
            if (intent.getAction().endsWith("PROGRESS") && n != null) {
                shownProgress.add(new int[]{n.extras.getInt(Notification.EXTRA_PROGRESS),
                        n.extras.getInt(Notification.EXTRA_PROGRESS_MAX)});
            }
        }
    };

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < TRACK.length; i++) TRACK[i] = (byte) (i * 31);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a slow answer, blocked on the latch, from holding up other requests.
        server.setExecutor(serverThreads);
        server.createContext("/track1.mp3", ex -> {
            acceptHeader = ex.getRequestHeaders().getFirst("Accept");
            serve(ex, "audio/mpeg", false);
        });
        server.createContext("/page.html", ex -> serve(ex, "text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", ex -> serve(ex, "audio/mpeg", true));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Registers a null map under each cache file name the tests use, before every test.
        for (String name : new String[]{CURRENT, OLD, OTHER}) AudioCacheService.registerCacheMap(name, null);
    }

    @After
    public void tearDown() {
        // Opening the latch first releases any held slow answer before the app is pumped and the
        // server stopped.
        slowGate.countDown();
        AndroidHost.pump();
        server.stop(0);
        serverThreads.shutdownNow();
    }

    /** Sends TRACK; a slow answer stops after 1000 bytes until the test opens the gate. */
    private void serve(HttpExchange ex, String type, boolean slow) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The declared length is the full 20000 bytes even for a slow answer, so the body stays
        // unfinished until the latch opens.
        ex.sendResponseHeaders(200, TRACK.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(TRACK, 0, slow ? 1000 : TRACK.length);
            if (slow) {
                out.flush();
                // After 10 seconds the rest is written even if the latch never opened.
                slowGate.await(10, TimeUnit.SECONDS);
                out.write(TRACK, 1000, TRACK.length - 1000);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
        ex.close();
    }

    private static String x(String name) {
        // Extra names sit under the package prefix: x("FROM_URI") is
        // "com.renvafen.ilbas2.extra.FROM_URI".
        return P + "extra." + name;
    }

    private Intent intent(String action, Class<?> service, String... extras) {
        // A null action leaves the intent with none, as the merge request to AudioCacheLoader is
        // sent; extras come as name, value pairs, all strings.
        Intent intent = new Intent(action == null ? null : P + action, null, app, service);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(x(extras[i]), extras[i + 1]);
        return intent;
    }

    /** Starts a service as the app does and lets the app come to rest. */
    private void send(Intent intent) {
        app.startService(intent);
        AndroidHost.pump();
    }

    private void send(String action, String... extras) {
        // The action gets the AudioCache.action prefix: send("DELETE", ...) sends
        // "com.renvafen.ilbas2.AudioCache.action.DELETE".
        send(intent("AudioCache.action." + action, AudioCacheService.class, extras));
    }

    /** The service on a current cache file, as Audio438693's cache connection sets it. */
    private AudioCacheService open(String file) {
        // START comes first so that a service instance exists for AndroidHost.get to return.
        send("START");
        AndroidHost.get(AudioCacheService.class).setCurrentFile(file, true);
        // The app is pumped before the receiver is registered, so broadcasts from setting the file
        // are heard only if an earlier open() in the same test registered it.
        AndroidHost.pump();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        for (String a : new String[]{"PROGRESS", "CANCELLED", "ERROR"}) filter.addAction(P + "FileDownloader.broadcast." + a);
        // Broadcasts carrying CATEGORY_DEFAULT match only a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Unregistering first keeps a repeated open() from registering the receiver twice.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return AndroidHost.get(AudioCacheService.class);
    }

    private Intent last(String action) {
        // Returns the newest broadcast of the given action, named without the package prefix, or
        // null.
        Intent found = null;
        for (Intent intent : received) if (intent.getAction().equals(P + action)) found = intent;
        return found;
    }

    /** Starts a slow download and runs the main looper alone (its worker waits) until it runs. */
    private void startSlowDownload() throws InterruptedException {
        // Cleared so that the DOWNLOADING broadcast found below belongs to this download.
        received.clear();
        app.startService(intent("AudioCache.action.DOWNLOAD", AudioCacheService.class, "FROM_URI", base + "slow.mp3"));
        // Only the main looper is idled, for up to 500 rounds of 10 ms, since pump() waits for the
        // services' work and the download cannot finish until the latch opens.
        for (int i = 0; i < 500 && last("AudioCache.broadcast.DOWNLOADING") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(last("AudioCache.broadcast.DOWNLOADING"));
    }

    @Test
    public void downloadStoresTheFileReportsProgressAndAutoplays() throws IOException {
        AudioCacheService service = open(CURRENT);
        String uri = base + "track1.mp3";
        // The autoplay extra carries an immutable broadcast PendingIntent with a test action, and
        // its sending is checked at the end.
        Intent download = intent("AudioCache.action.DOWNLOAD", AudioCacheService.class, "FROM_URI", uri)
                .putExtra(x("AUTOPLAY"), true).putExtra(x("AUTOPLAY_INTENT"),
                        PendingIntent.getBroadcast(app, 0, new Intent(P + "test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        send(download);

        String path = service.getFilePath(uri);
        assertTrue(path.startsWith(service.cacheMap.getDirectory() + File.separator));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        // Audio438693 asks with the item's file name: the same full path.
        assertEquals(path, service.getFilePath(service.getCacheItem(uri).fileName));
        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.cacheMap.getStatus(uri));
        assertEquals("audio/*", acceptHeader);
        assertEquals(uri, last("AudioCache.broadcast.DOWNLOADING").getStringExtra(x("FROM_URI")));
        assertEquals(path, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(x("TO_PATH")));
        // The last progress broadcast and the notification both report all 20000 bytes, the
        // notification as 20000 of 20000.
        assertEquals(TRACK.length, last("FileDownloader.broadcast.PROGRESS").getLongExtra(x("PROGRESS_BYTES"), 0));
        assertArrayEquals(new int[]{TRACK.length, TRACK.length}, shownProgress.get(shownProgress.size() - 1));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> (P + "test.PLAY").equals(i.getAction())));

        // A second download of the same URI answers ALREADY_IN_CACHE with the path of the first
        // copy.
        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(path, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(x("TO_PATH")));
    }

    @Test
    public void refusedUnreachableAndCancelledDownloadsLeaveNoFile() throws Exception {
        AudioCacheService service = open(CURRENT);
        String unreachable;
        // The socket is closed on leaving the block, so nothing listens on its port and the
        // request is expected to fail to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            unreachable = "http://127.0.0.1:" + socket.getLocalPort() + "/gone.mp3";
        }
        // page.html comes back as text/html; both it and the unreachable address must end in ERROR
        // with no file left.
        for (String uri : new String[]{base + "page.html", unreachable}) {
            received.clear();
            send("DOWNLOAD", "FROM_URI", uri);
            assertEquals(uri, last("FileDownloader.broadcast.ERROR").getStringExtra(x("FROM_URI")));
            assertNotNull(last("AudioCache.broadcast.ERROR"));
            assertEquals(CacheItem.Status.ERROR, service.cacheMap.getStatus(uri));
            assertFalse(service.isDownloaded(uri) || new File(service.getFilePath(uri)).exists());
        }

        startSlowDownload();
        String slow = base + "slow.mp3";
        // As Audio438693's cancel menu item sends it.
        app.startService(intent("FileDownloader.action.CANCEL", FileDownloader.class,
                "FROM_URI", slow, "AUDIO_CACHE_FILENAME", CURRENT));
        // Idling the main looper delivers the cancel while the download is still held after 1000
        // bytes; only then is the latch opened.
        shadowOf(Looper.getMainLooper()).idle();
        slowGate.countDown();
        AndroidHost.pump();
        assertNotNull(last("FileDownloader.broadcast.CANCELLED"));
        assertEquals(CacheItem.Status.CANCELLED, service.cacheMap.getStatus(slow));
        // A cancelled download leaves no partial file.
        assertFalse(new File(service.getFilePath(slow)).exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        AudioCacheService service = open(CURRENT);
        String uri = base + "track1.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        String path = service.getFilePath(uri);
        assertTrue(new File(path).exists());

        send("DELETE", "FROM_URI", uri);
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
        // After a delete the entry remains, with status READY.
        assertEquals(CacheItem.Status.READY, service.cacheMap.getStatus(uri));
        assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(x("TO_PATH")));
    }

    private static void assertSameEntries(AudioCacheMap expected, AudioCacheMap actual, String... keys) {
        // Status, cached flag, file name and progress are compared as one string, with the key as
        // the message.
        for (String key : keys) {
            CacheItem a = expected.getItem(key), b = actual.getItem(key);
            assertEquals(key, a.status + " " + a.cached + " " + a.fileName + " " + a.progress,
                    b.status + " " + b.cached + " " + b.fileName + " " + b.progress);
        }
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws InterruptedException {
        AudioCacheService service = open(CURRENT);
        String track = base + "track1.mp3", page = base + "page.html";
        send("DOWNLOAD", "FROM_URI", track);
        send("DOWNLOAD", "FROM_URI", page);
        // Progress 1234 is saved and must come back in both loaded maps.
        service.setProgress(track, 1234);
        send("SAVE_CACHE");
        assertEquals(CURRENT, last("AudioCache.broadcast.SAVED").getStringExtra(x("FILENAME")));
        received.clear();
        Intent onlyIfChanged = intent("AudioCache.action.SAVE_CACHE", AudioCacheService.class)
                .putExtra(x("ONLY_IF_CHANGED"), true);
        send(onlyIfChanged);
        assertNull("nothing changed, nothing saved", last("AudioCache.broadcast.SAVED"));
        Thread.sleep(5);
        // Changing a status counts as a change, so the next ONLY_IF_CHANGED save goes through.
        service.setStatus(track, CacheItem.Status.PLAYING);
        send(onlyIfChanged);
        assertNotNull(last("AudioCache.broadcast.SAVED"));
        // The old service's map is kept to compare against the maps loaded below.
        AudioCacheMap saved = service.cacheMap;

        // A new process, no map in memory and no current file: LOAD_CACHE makes the loaded file
        // the current one.
        AndroidHost.kill(AudioCacheService.class);
        AudioCacheService.registerCacheMap(CURRENT, null);
        send("LOAD_CACHE", "FILENAME", CURRENT);
        AudioCacheService loaded = AndroidHost.get(AudioCacheService.class);
        assertEquals(CURRENT, loaded.currentFile);
        // Both entries match, the page's failed one included.
        assertSameEntries(saved, loaded.cacheMap, track, page);

        // Again with the cache connection alone: the file loads into the map it registered.
        AndroidHost.kill(AudioCacheService.class);
        AudioCacheService.registerCacheMap(CURRENT, null);
        received.clear();
        // The LOADED broadcast reaches the receiver still registered by the first open().
        AudioCacheService fresh = open(CURRENT);
        assertEquals(CURRENT, last("AudioCache.broadcast.LOADED").getStringExtra(x("FILENAME")));
        assertSameEntries(saved, fresh.cacheMap, track, page);
        assertTrue(fresh.isDownloaded(track));
    }

    @Test
    public void oldCacheFileIsMergedAndDeleted() {
        String oldTrack = base + "track1.mp3", page = base + "page.html";
        // OLD first gets the downloaded track, then its service is killed and its map dropped.
        open(OLD);
        send("DOWNLOAD", "FROM_URI", oldTrack);
        AndroidHost.kill(AudioCacheService.class);
        AudioCacheService.registerCacheMap(OLD, null);

        AudioCacheService service = open(CURRENT);
        // CURRENT holds only the page, whose download fails.
        send("DOWNLOAD", "FROM_URI", page);
        // As Audio438693's cache connection asks for it.
        Intent merge = intent(null, AudioCacheLoader.class, "FILENAME", OLD).putExtra(x("MERGE_AND_DELETE"), true);
        send(merge);
        // The merge brings OLD's downloaded track into the current map and leaves the page's ERROR
        // entry as it was.
        assertTrue(service.isDownloaded(oldTrack));
        assertEquals(CacheItem.Status.ERROR, service.cacheMap.getStatus(page));
        assertFalse(app.getFileStreamPath(OLD).exists());
        assertNull(AudioCacheService.getCacheMap(OLD));
        assertTrue(AudioCacheService.isNotFound(app, OLD));

        // OTHER has never been written; merging it marks it not found as well.
        assertFalse(AudioCacheService.isNotFound(app, OTHER));
        send(new Intent(merge).putExtra(x("FILENAME"), OTHER));
        assertTrue(AudioCacheService.isNotFound(app, OTHER));
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenByTheUpdater() throws Exception {
        AudioCacheService service = open(CURRENT);
        startSlowDownload();
        // The cache connection switches files while the download runs.
        service.saveFile(service.currentFile);
        service.closeFile(service.currentFile);
        service.setCurrentFile(OTHER, false);
        slowGate.countDown();
        AndroidHost.pump();

        String slow = base + "slow.mp3";
        assertEquals(slow, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(x("FROM_URI")));
        // The finished download is not added to the map of OTHER, the service's current file.
        assertFalse(service.isInCache(slow));
        // The closed map no longer reports to the service.
        assertTrue(received.stream().noneMatch(i -> i.getAction().endsWith("STATUS_CHANGE")
                && "DOWNLOADED".equals(i.getStringExtra(x("STATUS")))));
        // A fresh map read from the CURRENT file shows the download recorded there, with a file
        // path that points at a full copy.
        AudioCacheMap onDisk = new AudioCacheMap(null);
        AudioCacheMap.readFile(app, CURRENT, onDisk);
        assertTrue(onDisk.isDownloaded(slow));
        assertEquals(CacheItem.Status.DOWNLOADED, onDisk.getStatus(slow));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(onDisk.getFilePath(slow)).toPath()));
    }

    @Test
    public void offlineDownloadQueuesNothing() {
        AudioCacheService service = open(CURRENT);
        // Reports a disconnected Wi-Fi network as the active one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        String uri = base + "track1.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        // download() itself answers false while offline.
        assertFalse(service.download(uri));
        AndroidHost.pump();
        assertFalse(service.isInCache(uri));
        assertFalse(AndroidHost.running().contains(FileDownloader.class.getName()));
        assertNull(acceptHeader);
        assertNull("not in the foreground", shadowOf(service).getLastForegroundNotification());
    }
}
