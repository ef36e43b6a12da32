package com.renvafen.ilbas2;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Writes a finished download into a cache file that is not the current one (action
 * SET_DOWNLOADED; extras AUDIO_CACHE_FILENAME, KEY = the URI, PATH = the downloaded file). The
 * map registered under that name is updated, or else the file's own entries. The result is
 * broadcast as AudioCacheUpdater.broadcast.SAVED or ERROR with all extras of the request, so
 * AUTOPLAY and AUTOPLAY_INTENT come back too. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.renvafen.ilbas2.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.renvafen.ilbas2.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.renvafen.ilbas2.extra.KEY");
        String path = intent.getStringExtra("com.renvafen.ilbas2.extra.PATH");
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    cacheMap = new AudioCacheMap(null);
                    if (getFileStreamPath(filename).exists()) {
                        AudioCacheMap.readFile(this, filename, cacheMap);
                    }
                }
                cacheMap.setFilePath(key, new File(path).getName());
                cacheMap.setReady(key, true);
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheMap.writeFile(this, filename, cacheMap);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("com.renvafen.ilbas2.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
