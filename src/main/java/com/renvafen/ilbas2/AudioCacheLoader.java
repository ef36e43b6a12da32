package com.renvafen.ilbas2;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file (extra FILENAME, in the app's files folder) into the map registered under
 * that name, or into a new map that it registers (AudioCacheService.getCacheMap). The result is
 * broadcast as AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or ERROR, with the FILENAME and
 * MERGE_AND_DELETE extras of the request.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.renvafen.ilbas2.extra.FILENAME");
        if (filename == null || filename.length() == 0) {
            broadcast(intent, "ERROR");
            return;
        }
        AudioCacheMap registered = AudioCacheService.getCacheMap(filename);
        AudioCacheMap cacheMap = registered != null ? registered : new AudioCacheMap(null);
        try {
            AudioCacheMap.readFile(this, filename, cacheMap);
        } catch (FileNotFoundException e) {
            broadcast(intent, "FILE_NOT_FOUND");
            return;
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(intent, "ERROR");
            return;
        }
        if (registered == null) {
            AudioCacheService.registerCacheMap(filename, cacheMap);
        }
        broadcast(intent, "LOADED");
    }

    private void broadcast(Intent request, String result) {
        Intent intent = new Intent("com.renvafen.ilbas2.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.ilbas2.extra.FILENAME",
                request.getStringExtra("com.renvafen.ilbas2.extra.FILENAME"));
        intent.putExtra("com.renvafen.ilbas2.extra.MERGE_AND_DELETE",
                request.getBooleanExtra("com.renvafen.ilbas2.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
