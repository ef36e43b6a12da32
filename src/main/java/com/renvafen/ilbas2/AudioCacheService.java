package com.renvafen.ilbas2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that manages the audio cache: it loads and saves cache files, downloads files to the
 * cache folder, deletes cached files and updates the notification shown while files are
 * downloading.
 * <p>
 * The Audio Cache Service supports the following actions (prefixed with the app's package):
 * - AudioCache.action.START: Start the service.
 * - AudioCache.action.LOAD_CACHE: Load a cache file from local storage.
 *   Pass the filename of the cache file in the extra extra.FILENAME; without it, the current
 *   cache file is loaded.
 * - AudioCache.action.SAVE_CACHE: Save a cache file to local storage.
 *   Pass the filename of the cache file in the extra extra.FILENAME; without it, the current
 *   cache file is saved.
 *   If the extra extra.ONLY_IF_CHANGED is true, the file is only saved when a change has
 *   occurred after the latest save operation. Otherwise the file is always saved.
 * - AudioCache.action.SET_ITEM: Accepted, but ignored.
 * - AudioCache.action.DOWNLOAD: Download a file to the cache folder and save its URI and local
 *   path in the audio cache.
 *   Pass the URI of the file to download in the extra extra.FROM_URI.
 *   If the extra extra.OVERWRITE is true, the file is downloaded again even if it is already
 *   in the cache.
 *   If the extra extra.AUTOPLAY is true, the pending intent passed in the extra
 *   extra.AUTOPLAY_INTENT is sent once the file has been downloaded.
 * - AudioCache.action.DELETE: Delete a previously downloaded file and mark its cache entry as
 *   no longer downloaded.
 *   Pass the URI of the original file in the extra extra.FROM_URI.
 * <p>
 * Service operations are performed asynchronously and the result of the operation is sent back
 * via a local broadcast.
 */

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Receives results from FileDownloader. Each handler acts only on URIs tied to the current
     * cache file, either through the AUDIO_CACHE_FILENAME extra or through an entry in cacheMap.
     * Every counted result lowers activeDownloads, and the last one saves the cache and leaves the
     * foreground state.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.renvafen.ilbas2.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was requested for the cache file that is still current.
            // A missing or different filename gives false, and so does a current file that changed
            // while the download ran.
            boolean isForCurrentFile = filename != null && filename.equals(currentFile);
            if ("com.renvafen.ilbas2.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.renvafen.ilbas2.extra.FROM_URI");
                // Empty or missing URIs are dropped, as are URIs that belong neither to the
                // current file nor to its map.
                if (fromUri != null && fromUri.length() > 0 &&
                        (isForCurrentFile || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.renvafen.ilbas2.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // some preparation for this file has begun
                    addPendingDownload(fromUri);
                    Intent messageIntent = new Intent();
                    messageIntent.setAction("com.renvafen.ilbas2.AudioCache.broadcast.DOWNLOADING");
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    messageIntent.putExtra("com.renvafen.ilbas2.extra.FROM_URI", fromUri);
                    messageIntent.putExtra("com.renvafen.ilbas2.extra.TO_PATH", toPath);
                    broadcaster.sendBroadcast(messageIntent);
                }
                return;
            }

            if ("com.renvafen.ilbas2.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.renvafen.ilbas2.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean update = false;
                    if (isForCurrentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.renvafen.ilbas2.extra.TO_PATH");
                        cacheMap.setReady(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.renvafen.ilbas2.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.renvafen.ilbas2.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the recipient was not available
                                }
                            }
                        }
                        // Only downloads that this service counted in activeDownloads may lower
                        // it. download() raises the count and records the URI in pendingDownloads.
                        if (isForCurrentFile || isPending(fromUri)) {
                            // this download counts towards the active downloads
                            update = true;
                        }
                        // pendingDownloads is kept either null or non-empty, so isPending and
                        // addPendingDownload only need to test for null.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // The DOWNLOADED broadcast goes out before the counter drops, so listeners
                        // hear of the file before a final save starts.
                        broadcastDownloaded(fromUri, toPath);
                        if (update) {
                            activeDownloads--;
                            // Clamped at zero, so stray results cannot leave the counter negative.
                            // stopForeground(true) also removes the download notification.
                            if (activeDownloads <= 0) {
                                // all downloads are complete
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This branch runs whenever the filename differs from currentFile, even when
                    // the URI was also found in the current map above. In that case both the
                    // current map and the named cache file receive the result.
                    if (!isForCurrentFile) {
                        // the download belongs to a different cache file than the current one,
                        // so that cache file is updated separately
                        String toPath = intent.getStringExtra("com.renvafen.ilbas2.extra.TO_PATH");
                        // The updater needs all three values. A request that carried no cache file
                        // name is not forwarded.
                        if (filename != null && !filename.isEmpty() && fromUri != null &&
                                !fromUri.isEmpty() && toPath != null &&
                                !toPath.isEmpty()) {
                            Intent setDownloadedIntent = new Intent(
                                    "com.renvafen.ilbas2.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying every original extra carries AUTOPLAY and
                                // AUTOPLAY_INTENT along. The three puts below come afterwards, so
                                // they replace any copied values under the same keys.
                                setDownloadedIntent.putExtras(intent.getExtras());
                            }
                            setDownloadedIntent.putExtra("com.renvafen.ilbas2.extra.AUDIO_CACHE_FILENAME", filename);
                            setDownloadedIntent.putExtra("com.renvafen.ilbas2.extra.KEY", fromUri);
                            setDownloadedIntent.putExtra("com.renvafen.ilbas2.extra.PATH", toPath);
                            // On Android O and later the updater is started as a foreground
                            // service and has to call startForeground soon after starting.
                            // ContextCompat uses plain startService below O.
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
                return;
            }

            if ("com.renvafen.ilbas2.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.renvafen.ilbas2.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isForCurrentFile || cacheMap.contains(fromUri))) {
                    // Both counts default to 0 when the downloader leaves them out.
                    long progressBytes = intent.getLongExtra("com.renvafen.ilbas2.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.renvafen.ilbas2.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.renvafen.ilbas2.extra.TO_PATH");
                    String description = "";
                    if (toPath != null) {
                        // The notification shows only the last path segment, e.g.
                        // "/cache/audio/track1.mp3" gives "track1.mp3". A backslash is tried only
                        // when there is no slash, and a path with neither is shown whole.
                        int idx = toPath.lastIndexOf('/');
                        if (idx < 0) {
                            idx = toPath.lastIndexOf('\\');
                        }
                        if (idx >= 0) {
                            description = toPath.substring(idx + 1);
                        } else {
                            description = toPath;
                        }
                    }
                    // The builder is shared, so this text and progress stay on it until a later
                    // build changes them. setProgress takes ints, so the byte counts are cast and
                    // fit only up to Integer.MAX_VALUE.
                    Notification downloadNotification = getNotificationBuilder().setContentText(description)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Same id as the startForeground call in download(), so this replaces the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, downloadNotification);
                }
                return;
            }

            if ("com.renvafen.ilbas2.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.renvafen.ilbas2.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isForCurrentFile || cacheMap.contains(fromUri))) {
                    // Cancelled and failed downloads release their counter slot the same way
                    // finished ones do, so the service still leaves the foreground when the last
                    // one ends.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isForCurrentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.renvafen.ilbas2.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.renvafen.ilbas2.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isForCurrentFile || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMsg = intent.getStringExtra("com.renvafen.ilbas2.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        broadcastError(fromUri, errorMsg);
                    } else {
                        broadcastError();
                    }
                    if (isForCurrentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Receives results from AudioCacheLoader. loadingFile names the load this service waits for;
     * results for other names are ignored, except for merge-and-delete files.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renvafen.ilbas2.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                boolean finished = false;
                String filename = intent.getStringExtra("com.renvafen.ilbas2.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.renvafen.ilbas2.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // the loaded cache file should be merged with the current cache and
                        // removed afterwards
                        boolean deleteResult = false;
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFile)) {
                            // only delete if the file is not the current file
                            deleteResult = true;
                            // select the cache map that was just loaded
                            AudioCacheMap oldCacheMap = getCacheMap(filename);
                            if (oldCacheMap == null) {
                                // no cache map is registered for this file
                                deleteResult = false;
                            } else {
                                if (oldCacheMap != null) {
                                    // The loaded map takes over as the current map, so it gets
                                    // this service's listeners. Deletions and status changes on it
                                    // are then broadcast like those of any current map.
                                    oldCacheMap.deleteListener = cacheMapListener;
                                    oldCacheMap.statusListener = statusListener;
                                    // merge the current cache into the loaded cache
                                    if (oldCacheMap != cacheMap && cacheMap != null) {
                                        oldCacheMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = oldCacheMap;
                                    // The same map object is then registered under currentFile,
                                    // while its entry under the old filename is removed below.
                                    // registerCacheMap ignores an empty currentFile.
                                    registerCacheMap(currentFile, cacheMap);
                                }
                                File oldFile = getFileStreamPath(filename);
                                String path = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    FileDeleteTask deletor = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // the result is not used
                                        }
                                    });
                                    // The delete runs asynchronously and nothing waits for its
                                    // result. The cache entry is dropped right away.
                                    deletor.execute(path);
                                }
                                // mark the file as gone and drop its registered cache map
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                            }
                        }
                        finished = deleteResult;
                    } else {
                        finished = false;
                        // Results for a file that is not current are dropped, unless no file is
                        // current yet. loadingFile still holds filename at this point, so if
                        // setCurrentFile finds no registered map, its loadFile call is skipped
                        // instead of starting the same load again.
                        if (filename.equals(currentFile) || currentFile.length() == 0) {
                            // the requested cache file was loaded and can now be put in place
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFile)) {
                                // the queued cache file is now loaded
                                queuedFile = "";
                            }
                            finished = true;
                        } else if (filename.equals(loadingFile)) {
                            // the same file may be requested again
                            loadingFile = "";
                        }
                    }
                    if (finished) {
                        // Stamping the change time marks the freshly loaded or merged state as
                        // unsaved, so the next saveIfChanged writes it back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Only a normal load clears loadingFile; a merge-and-delete result leaves
                        // the tracked load in place.
                        if (!mergeAndDelete) {
                            loadingFile = "";
                        }
                    }
                }
                return;
            }

            if ("com.renvafen.ilbas2.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.ilbas2.extra.FILENAME");
                // Only the load this service is waiting for is reported. Clearing loadingFile
                // allows the same file to be requested again.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }

            if ("com.renvafen.ilbas2.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.ilbas2.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.renvafen.ilbas2.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete files that no longer exist are flagged, so isNotFound reports
                // them from then on. No error is broadcast for them.
                if (mergeAndDelete) {
                    // remember in shared preferences that this merge-and-delete file is gone
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        // the cache file that was being loaded does not exist
                        broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }

            if ("com.renvafen.ilbas2.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.ilbas2.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.renvafen.ilbas2.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge-and-delete file are not reported.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        // the cache file that was being loaded could not be read
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives results from AudioCacheSaver. Any outcome for the file being saved, success or not,
     * clears savingFile and starts a load that was queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renvafen.ilbas2.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.ilbas2.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Changes made after the save started count as unsaved, as the save may not
                    // have written them.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // a cache file was queued to be loaded once saving the current cache file
                        // finished; handle it now
                        loadFile(queuedFile);
                        // loadFile clears queuedFile itself when it starts that file. This line
                        // also clears it when loadFile skipped the file because it was already
                        // loading.
                        queuedFile = "";
                    }
                }
                return;
            }

            if ("com.renvafen.ilbas2.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.ilbas2.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // a cache file was queued to be loaded once saving the current cache file
                        // finished; handle it now
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }

            if ("com.renvafen.ilbas2.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.ilbas2.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // a cache file was queued to be loaded once saving the current cache file
                        // finished; handle it now
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives results from AudioCacheUpdater, which writes downloads into cache files other than
     * the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renvafen.ilbas2.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.renvafen.ilbas2.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.renvafen.ilbas2.extra.PATH");

                    // start playing the downloaded file, if it was requested
                    boolean autoplay = intent.getBooleanExtra("com.renvafen.ilbas2.extra.AUTOPLAY", false);
                    // For downloads forwarded by FileDownloaderReceiver, autoplay happens here,
                    // after the other cache file has been updated.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.renvafen.ilbas2.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the recipient was not available
                            }
                        }
                    }

                    // check if this download was started by this service
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // all downloads are complete
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Downloads this service did not count are still announced, but they leave
                        // activeDownloads untouched.
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            if ("com.renvafen.ilbas2.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.renvafen.ilbas2.extra.KEY");
                if (key != null && key.length() > 0) {
                    // check if this download was started by this service
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.renvafen.ilbas2.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.renvafen.ilbas2.extra.KEY");
                if (key != null && key.length() > 0) {
                    // check if this download was started by this service
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Registry of cache maps by cache file name. It is static and shared by all instances, so a
     * map stays reachable by name after the service drops its own reference. It stays null until
     * the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Registers the map for a file name, or unregisters it when the map is null. Null or empty
     * names are ignored, and a later registration for the same name replaces the earlier one.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything is registered, and for unknown names.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * filename must not be null. The flag is stored under "notfound_" plus the name, e.g.
     * "notfound_a.cache", and reads false when it was never written.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * This class only ever sets the flag to true.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply() writes the change asynchronously
                    editor.apply();
                }
            }
        }
    }


    // ************************* class implementation *************************

    private boolean hasUnsavedChanges() {
        // Both times start at 0, so a new service has no unsaved changes until a status change.
        // Equal times count as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * No save starts when currentFile is empty or when that file is already being saved (see
     * startSaver).
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Broadcast back a result.
     * @param filename The filename that was saved
     */
    void broadcastSaved(String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.renvafen.ilbas2.AudioCache.broadcast.SAVED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.renvafen.ilbas2.extra.FILENAME", filename);
        broadcaster.sendBroadcast(messageIntent);
    }

    void broadcastLoaded(String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.renvafen.ilbas2.AudioCache.broadcast.LOADED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // send the loaded filename so that the receiver knows whether
        // this result is meant for it or not
        messageIntent.putExtra("com.renvafen.ilbas2.extra.FILENAME", filename);
        broadcaster.sendBroadcast(messageIntent);
    }

    void broadcastCancelled(String filename) {
        Intent messageIntent = new Intent("com.renvafen.ilbas2.AudioCache.broadcast.CANCELLED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.renvafen.ilbas2.extra.FILENAME", filename);
        broadcaster.sendBroadcast(messageIntent);
    }

    void broadcastError() {
        // The FILE extra is then an empty string.
        broadcastErrorFor("");
    }

    void broadcastErrorFor(String file) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.renvafen.ilbas2.AudioCache.broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.renvafen.ilbas2.extra.FILE", file);
        broadcaster.sendBroadcast(messageIntent);
    }

    void broadcastError(String file, String errorMessage) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.renvafen.ilbas2.AudioCache.broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.renvafen.ilbas2.extra.ERROR_MESSAGE", errorMessage);
        messageIntent.putExtra("com.renvafen.ilbas2.extra.FILE", file);
        broadcaster.sendBroadcast(messageIntent);
    }

    // ************************* notification handling *************************

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused, so every notification from this service shares its title, icon and
     * flags. The channel id must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // ************************* caching *************************

    String currentFile = "";

    /**
     * Switches the current cache file. A map already registered for filename is reused and, when
     * merge is true, takes in the entries of the current map. Without one, a new empty map is
     * registered and the file is loaded into it asynchronously; merge has no effect in that case.
     * currentFile changes at once, before any load finishes.
     */
    void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap existingCacheMap = getCacheMap(filename);
        if (existingCacheMap == null) {
            // use a new empty cache map and load the cache file into it
            cacheMap = new AudioCacheMap(cacheMapListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            // there was already an existing cache map in memory, so we can use it
            // instead of re-loading it from disk
            existingCacheMap.deleteListener = cacheMapListener;
            existingCacheMap.statusListener = statusListener;
            if (merge && cacheMap != null && existingCacheMap != cacheMap) {
                existingCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = existingCacheMap;
        }
        currentFile = filename;
    }

    public boolean isInCache(String key) {
        return cacheMap != null ? cacheMap.contains(key) : false;
    }

    @Override
    public String getFilePath(String fromUri) {
        return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
    }

    public CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean isDownloaded(String fromUri) {
        return cacheMap != null ? cacheMap.isDownloaded(fromUri) : false;
    }

    public void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public void setReady(String fromUri, boolean ready) {
        if (cacheMap != null) {
            cacheMap.setReady(fromUri, ready);
        }
    }

    /**
     * Listener for the results of deleting cached files
     */
    private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {
        // Field initializers run in textual order, so this listener already exists when the
        // cacheMap initializer below passes it on.
        @Override
        public void onDeleteResult(String fromUri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The cache map of the current cache file
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    /**
     * Listener for when status objects in the cache have been changed
     */
    private AudioCacheApi.StatusListener statusListener = new StatusListener() {
        // Every status change stamps lastChangeTime. That makes hasUnsavedChanges true and lets
        // the next saveIfChanged write the file.
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // remember that there has been a change to the cache
            lastChangeTime = System.currentTimeMillis();
            // let anyone hooked to the local broadcast know about the change
            Intent messageIntent = new Intent();
            messageIntent.setAction("com.renvafen.ilbas2.AudioCache.broadcast.STATUS_CHANGE");
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            messageIntent.putExtra("com.renvafen.ilbas2.extra.STATUS", status.name());
            messageIntent.putExtra("com.renvafen.ilbas2.extra.FILE", key);
            broadcaster.sendBroadcast(messageIntent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * False for a null URI, and false while pendingDownloads is null.
     */
    boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null &&
                pendingDownloads.contains(fromUri);
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            // Created lazily and set back to null once it empties. Being a set, it keeps one entry
            // when the same URI is added twice.
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    private AudioCacheApi.StatusListener listener;

    /**
     * Delete the file that is associated with the given URI.
     * @param fromUri The URI of the file to delete
     * @return true if the file is downloaded and its deletion was handled; false if there was
     *         nothing to do
     */
    public boolean deleteCachedFile(String fromUri) {
        // The method returns false for an empty URI and for a URI that is not marked as
        // downloaded.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            boolean isDownloaded = cacheMap.isDownloaded(fromUri);
            if (isDownloaded) {
                final String path = cacheMap.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    File cachedFile = new File(path);
                    if (cachedFile.exists()) {
                        FileDeleteTask deletor = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                // The entry stays in the map but counts as not downloaded again,
                                // with status READY.
                                if (result) {
                                    cacheMap.setReady(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deletor.execute(path);
                    } else {
                        // the file can be considered to have been deleted
                        cacheMap.setReady(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                // Returns true once the entry is marked as downloaded, also when its path is empty
                // and nothing was done.
                return true;
            }
            // nothing to do
            return false;
        }
        return false;
    }

    /**
     * Broadcast back a result.
     * @param fromUri The URI whose local file was deleted
     * @param path The local file path that was deleted
     */
    void broadcastDeleted(String fromUri, String path) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.renvafen.ilbas2.AudioCache.broadcast.DELETED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.renvafen.ilbas2.extra.FROM_URI", fromUri);
        messageIntent.putExtra("com.renvafen.ilbas2.extra.TO_PATH", path);
        broadcaster.sendBroadcast(messageIntent);
    }

    public boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Download a file into the cache.
     * @param fromUri The URI of the file to download
     * @return true if the download has been initiated or is not needed; false if no download
     *         request could be sent to the download service
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent) {
        // A repeated request for a URI already in flight returns before the counter is raised, so
        // each pending URI is counted once.
        if (isPending(fromUri)) {
            // the download of this file has already been initiated
            return true;
        }

        // show the notification
        Notification downloadNotification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite) {
                // With overwrite false, a downloaded file that still exists is announced as
                // ALREADY_IN_CACHE instead of being fetched again. An entry whose file is gone is
                // downloaded anew.
                if (cacheMap.isDownloaded(fromUri)) {
                    String toPath = cacheMap.getFilePath(fromUri);
                    // don't download it again if it already exists
                    File audioFile = new File(toPath);
                    if (audioFile.exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        Intent messageIntent = new Intent();
                        messageIntent.setAction("com.renvafen.ilbas2.AudioCache.broadcast.ALREADY_IN_CACHE");
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        messageIntent.putExtra("com.renvafen.ilbas2.extra.FROM_URI", fromUri);
                        messageIntent.putExtra("com.renvafen.ilbas2.extra.TO_PATH", toPath);
                        broadcaster.sendBroadcast(messageIntent);
                        return true;
                    }
                }
            }
            // initiate the download only if connected
            if (ConnectivityChecker.isConnected()) {
                // Each counted result (DOWNLOADED, CANCELLED or ERROR from either receiver) lowers this by
                // one. At zero the cache is saved and the foreground state ends.
                activeDownloads++;
                // The content text is reset to empty first, because the shared builder still holds the
                // last progress text.
                startForeground(R.id.audio_download_notification, downloadNotification);
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // before requesting the download, make sure that the target folder exists
                File directory = new File(cacheMap.getDirectory());
                directory.mkdirs();

                // create an intent for the download service
                String toFileName = cacheMap.generateFileName(fromUri);
                // The generated name is stored before the request, so TO_PATH below carries the
                // path the map will report.
                cacheMap.setFilePath(fromUri, toFileName);
                Intent fileTransmissionIntent = new Intent(this, FileDownloader.class);
                fileTransmissionIntent.putExtra("com.renvafen.ilbas2.extra.FROM_URI", fromUri);
                fileTransmissionIntent.putExtra("com.renvafen.ilbas2.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                fileTransmissionIntent.putExtra("com.renvafen.ilbas2.extra.ACCEPT_HEADER", "audio/*");
                fileTransmissionIntent.putExtra("com.renvafen.ilbas2.extra.AUTOPLAY", autoplay);
                // The receivers compare this name with currentFile when results arrive. If the
                // current file has changed by then, the result goes to AudioCacheUpdater instead.
                fileTransmissionIntent.putExtra("com.renvafen.ilbas2.extra.AUDIO_CACHE_FILENAME", currentFile);
                fileTransmissionIntent.putExtra("com.renvafen.ilbas2.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    fileTransmissionIntent.putExtra("com.renvafen.ilbas2.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                fileTransmissionIntent.putExtra("com.renvafen.ilbas2.extra.OVERWRITE", false);
                // downloaded files must not be HTML
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                // Responses of type text/html are listed as unacceptable to the downloader.
                unacceptableTypes.add("text/html");
                fileTransmissionIntent.putStringArrayListExtra(
                        "com.renvafen.ilbas2.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // tell the download service to go ahead
                startService(fileTransmissionIntent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Broadcast back a result.
     * @param fromUri The URI that was downloaded to a local file
     * @param toPath The local file path the file was downloaded to
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.renvafen.ilbas2.AudioCache.broadcast.DOWNLOADED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.renvafen.ilbas2.extra.FROM_URI", fromUri);
        messageIntent.putExtra("com.renvafen.ilbas2.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(messageIntent);
    }


    /**
     * Either null or non-empty; holds the URIs whose downloads this service counted in
     * activeDownloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of counted downloads still running; kept at 0 or above.
     */
    private int activeDownloads;

    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * Only queuedFile has an initializer. savingFile and loadingFile stay null until onCreate sets
     * them to "".
     */
    private String savingFile, loadingFile, queuedFile = "";

    // private local broadcast receivers
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * The local broadcaster used for sending back messages.
     */
    android.support.v4.content.LocalBroadcastManager broadcaster;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned for each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id "audio_cache" must match the
        // one used in getNotificationBuilder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    channelName, NotificationManager.IMPORTANCE_LOW);
            // hide on the lock screen
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // no badge on the launcher icon
            channel.setShowBadge(false);
            // no notification light
            channel.enableLights(false);
            // no vibration
            channel.enableVibration(false);
            // register the notification channel with the notification manager
            notificationManager.createNotificationChannel(channel);
        }

        // initialize the cache map if there is none yet
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheMapListener);
        }
        // statusListener is declared after cacheMap, so the field initializer could not pass it;
        // it is attached here instead.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // register a broadcast receiver for the results of the download service
            IntentFilter intentFilter = new IntentFilter("com.renvafen.ilbas2.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.renvafen.ilbas2.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.renvafen.ilbas2.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.renvafen.ilbas2.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.renvafen.ilbas2.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            // register a broadcast receiver for the results of saving cache files
            IntentFilter intentFilter = new IntentFilter("com.renvafen.ilbas2.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.renvafen.ilbas2.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.renvafen.ilbas2.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // register a broadcast receiver for the results of loading cache files
            IntentFilter intentFilter = new IntentFilter("com.renvafen.ilbas2.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.renvafen.ilbas2.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.renvafen.ilbas2.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.renvafen.ilbas2.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // register a broadcast receiver for single file downloads that are for
            // other audio cache files than the active audio cache
            IntentFilter intentFilter = new IntentFilter("com.renvafen.ilbas2.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.renvafen.ilbas2.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.renvafen.ilbas2.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This runs after the saver receiver is unregistered, so the result of this last save is
        // not handled by this service. startSaver registers the map in the static registry, so the
        // map stays reachable after cacheMap is set to null below.
        saveIfChanged();
        // free memory
        if (cacheMap != null) {
            // Detaching the listeners stops a map that is still held in the static registry from
            // calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    // even if startService() is used while the service is already running, onStartCommand() is
    // called
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.renvafen.ilbas2.AudioCache.action.START")) {
            // nothing to do besides starting the service
        } else if (action.equals("com.renvafen.ilbas2.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.renvafen.ilbas2.extra.FILENAME");
            // Without a FILENAME extra the current file is used. With neither, startSaver ignores
            // the request.
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED, the save is skipped when no status changed since the last
            // successful save.
            if (intent.getBooleanExtra("com.renvafen.ilbas2.extra.ONLY_IF_CHANGED", false) && !hasUnsavedChanges()) {
                // no need for saving
            } else {
                saveFile(filename);
            }
        } else if (action.equals("com.renvafen.ilbas2.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.renvafen.ilbas2.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // A request to load a file that is already loading is ignored in loadFile.
            loadFile(filename);
        } else if (action.equals("com.renvafen.ilbas2.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.renvafen.ilbas2.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.renvafen.ilbas2.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.renvafen.ilbas2.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.renvafen.ilbas2.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.renvafen.ilbas2.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.renvafen.ilbas2.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.renvafen.ilbas2.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * A second save of the file already being saved is ignored until its SAVED, CANCELLED or ERROR
     * result clears savingFile. The map is registered so that the saver can look it up by name
     * through getCacheMap.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null &&
                !filename.equals(savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            saverIntent.putExtra("com.renvafen.ilbas2.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            // start saving the file
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Closes a cache file: its map stops reporting to this service, as in onDestroy, but stays
     * registered, so a save started for it just before still finds it.
     */
    void closeFile(String filename) {
        AudioCacheMap map = getCacheMap(filename);
        if (map != null) {
            map.statusListener = null;
            map.deleteListener = null;
        }
    }

    /**
     * loadingFile tracks one load at a time. A repeated request for the same name is ignored until
     * its result clears it. Starting a different load replaces the tracked name, so CANCELLED and
     * ERROR results for the earlier load are then ignored.
     */
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.renvafen.ilbas2.extra.FILENAME", filename);
            loadingFile = filename;
            // start loading the file
            startService(loaderIntent);
            // A queued request for this file is now fulfilled.
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
