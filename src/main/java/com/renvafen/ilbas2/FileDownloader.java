/*
 * An IntentService with one worker thread that handles intents in arrival order. onStartCommand
 * marks a cancelled URI on the main thread at once, because the worker may be busy with that
 * download. The cancelled set is shared by both threads, and download checks it before connecting
 * and after each read. The CANCEL intent reaches the worker later and clears the mark. Every
 * outcome is a local broadcast built by result that carries the request's extras.
 */
package com.renvafen.ilbas2;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files over HTTP, one at a time: FROM_URI into the file TO_PATH, with ACCEPT_HEADER as
 * the Accept header; an answer whose type is in UNACCEPTABLE_MIME_TYPES is refused. It broadcasts
 * FileDownloader.broadcast.DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES, -1 when unknown),
 * DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with all extras of the request.
 * <p>
 * FileDownloader.action.CANCEL (extra FROM_URI) cancels the download of that URI that is running
 * or queued before it. It is handled at once in onStartCommand.
 */
public class FileDownloader extends IntentService {

    /**
     * Intents with this action are cancel requests in both onStartCommand and onHandleIntent; any
     * other action is treated as a download.
     */
    private static final String ACTION_CANCEL = "com.renvafen.ilbas2.FileDownloader.action.CANCEL";
    /**
     * Minimum gap between PROGRESS broadcasts, so at most about four are sent per second, plus the
     * one for the final chunk.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * URIs whose cancel request has not yet reached the worker queue; every download of them
     * queued before the request is cancelled.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, so a download of this URI that is running on the
        // worker sees the mark at its next chunk.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.renvafen.ilbas2.extra.FROM_URI");
            if (fromUri != null) {
                cancelled.add(fromUri);
            }
        }
        // The CANCEL intent is queued too; when its turn comes, the downloads before it are done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // The worker reaches this only after all earlier intents are handled, so clearing the mark
        // lets later requests for the URI run. Example: queue A, A, CANCEL(A), A gives two
        // CANCELLED and then one download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.renvafen.ilbas2.extra.FROM_URI");
            if (fromUri != null) {
                cancelled.remove(fromUri);
            }
            return;
        }
        download(intent);
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra("com.renvafen.ilbas2.extra.FROM_URI");
        String toPath = request.getStringExtra("com.renvafen.ilbas2.extra.TO_PATH");
        // A missing or empty URI or path is an ERROR, sent before any connection is made or any
        // file is touched.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(request, "Nothing to download");
            return;
        }
        // A download cancelled while still queued reports CANCELLED without ever sending
        // DOWNLOADING.
        if (cancelled.contains(fromUri)) {
            broadcast(request, "CANCELLED");
            return;
        }
        broadcast(request, "DOWNLOADING");
        File file = new File(toPath);
        // Set just before FileOutputStream creates or truncates the file. If a failure happens
        // earlier, such as a connect or status error, an existing file at toPath is left alone.
        boolean writing = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.renvafen.ilbas2.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299, for example 404, becomes an ERROR like "HTTP 404 Not
            // Found", and nothing is written.
            if (code < 200 || code >= 300) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(
                    "com.renvafen.ilbas2.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Strips parameters before the case-insensitive compare, so "Audio/MPEG;
                // charset=x" matches "audio/mpeg". With no Content-Type header the check is
                // skipped.
                String mimeType = type.split(";")[0].trim();
                for (String refused : unacceptable) {
                    if (refused.equalsIgnoreCase(mimeType)) {
                        broadcastError(request, "Unacceptable content type " + mimeType);
                        return;
                    }
                }
            }
            // This is -1 when the length is unknown. Then progressBytes == totalBytes never holds,
            // and only the time throttle triggers PROGRESS.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            try {
                writing = true;
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // The check comes after read and before write, so the chunk read after
                        // cancellation is dropped. The break leads to the cancel check after the
                        // streams are closed.
                        if (cancelled.contains(fromUri)) {
                            break;
                        }
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        long now = System.currentTimeMillis();
                        // lastProgressTime starts at 0, so the first chunk always reports. When
                        // the length is known, the last chunk always reports too, so listeners see
                        // progress equal to total.
                        if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS || progressBytes == totalBytes) {
                            lastProgressTime = now;
                            Intent progress = result(request, "PROGRESS");
                            progress.putExtra("com.renvafen.ilbas2.extra.PROGRESS_BYTES", progressBytes);
                            progress.putExtra("com.renvafen.ilbas2.extra.TOTAL_BYTES", totalBytes);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // The partial file is deleted, and the result is CANCELLED rather than DOWNLOADED. The
            // mark stays until the CANCEL intent is handled.
            if (cancelled.contains(fromUri)) {
                file.delete();
                broadcast(request, "CANCELLED");
                return;
            }
            broadcast(request, "DOWNLOADED");
        } catch (IOException e) {
            // A read or write failure also deletes the partial file. Timeouts (15 s connect, 30 s
            // per read) arrive here as IOException too.
            if (writing) {
                file.delete();
            }
            broadcastError(request, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for a bad status or an
                // unacceptable type.
                connection.disconnect();
            }
        }
    }

    private Intent result(Intent request, String result) {
        Intent intent = new Intent("com.renvafen.ilbas2.FileDownloader.broadcast." + result);
        // An IntentFilter matches only if it lists every category of the intent, so receivers must
        // include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras so receivers can tell which URI and path the result belongs
        // to; result-specific extras are put after this.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, result));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = result(request, "ERROR");
        intent.putExtra("com.renvafen.ilbas2.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
