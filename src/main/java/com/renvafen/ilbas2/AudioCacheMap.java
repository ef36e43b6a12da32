package com.renvafen.ilbas2;

import android.app.ActivityThread;
import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of one cache file: URI → CacheItem. The downloaded files themselves live in the
 * cache folder on external storage (see getDirectory); an item names its file relative to it.
 * Its methods are synchronized, because the loader, saver and updater services read and fill
 * maps on their worker threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String fromUri, String path, boolean deleted);
    }

    /**
     * Version of the cache file format written by write and read by read.
     */
    private static final int FILE_VERSION = 1;

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile DeleteListener deleteListener;
    public volatile AudioCacheApi.StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * The item of a URI, or the shared empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Sets the status of a URI, adding its entry if there is none. The status listener hears of
     * every change.
     */
    public void setStatus(String key, CacheItem.Status status) {
        if (key == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Marks the downloaded file of a URI as being in place (or not).
     */
    public synchronized void setReady(String key, boolean ready) {
        if (key != null) {
            obtain(key).cached = ready;
        }
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.cached;
    }

    /**
     * The full path of a file in the cache folder: of the file of a URI in this map, or of a file
     * name (CacheItem.fileName) given directly. "" when there is none.
     */
    public synchronized String getFilePath(String keyOrFileName) {
        if (keyOrFileName == null || keyOrFileName.length() == 0) {
            return "";
        }
        CacheItem item = items.get(keyOrFileName);
        String fileName = item != null ? item.fileName : keyOrFileName;
        if (fileName == null || fileName.length() == 0
                || (item == null && fileName.indexOf('/') >= 0)) {
            return "";
        }
        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * Sets the name of the file of a URI within the cache folder.
     */
    public synchronized void setFilePath(String key, String fileName) {
        if (key != null) {
            obtain(key).fileName = fileName != null ? fileName : "";
        }
    }

    /**
     * Stores the playback progress of a URI that has an entry.
     */
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = key != null ? items.get(key) : null;
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * Takes in copies of the entries of another map. Its entries replace those here, except that
     * one which is not downloaded does not replace one that is.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                if (mine == null || theirs.cached || !mine.cached) {
                    items.put(entry.getKey(), theirs);
                }
            }
        }
    }

    /**
     * The cache folder: "audio" in the app's files folder on external storage.
     */
    public String getDirectory() {
        File base = ActivityThread.currentApplication().getExternalFilesDir(null);
        return new File(base, "audio").getPath();
    }

    /**
     * A file name for the download of a URI: a hash of the whole URI, so that equal last path
     * segments of different URIs do not collide, and the last path segment, which keeps the
     * file's extension. Example: "http://host/a/track1.mp3" gives "1a2b3c4d_track1.mp3".
     */
    public String generateFileName(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        return Integer.toHexString(fromUri.hashCode()) + "_" + name;
    }

    /**
     * Reads a cache file of the app's files folder into a map (see read). Cache files are read
     * and written one at a time, so a loader never reads a file that a saver is writing.
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static synchronized void readFile(Context context, String filename, AudioCacheMap cacheMap)
            throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            cacheMap.read(in);
        } finally {
            in.close();
        }
    }

    /**
     * Writes a map into a cache file of the app's files folder.
     */
    static synchronized void writeFile(Context context, String filename, AudioCacheMap cacheMap)
            throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            cacheMap.write(out);
        } finally {
            out.close();
        }
    }

    /**
     * Writes the entries in the cache file format.
     */
    private void write(DataOutputStream out) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        out.writeInt(FILE_VERSION);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads entries written by write. Entries that this map already holds are kept, as they are
     * newer than the file.
     */
    private void read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        int count = in.readInt();
        Map<String, CacheItem> read = new HashMap<String, CacheItem>();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.cached = in.readBoolean();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache status", e);
            }
            item.progress = in.readInt();
            read.put(key, item);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : read.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Copies of the entries, taken under the lock.
     */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries =
                new ArrayList<Map.Entry<String, CacheItem>>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            CacheItem copy = new CacheItem();
            copy.cached = item.cached;
            copy.status = item.status;
            copy.fileName = item.fileName;
            copy.progress = item.progress;
            entries.add(new java.util.AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), copy));
        }
        return entries;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
