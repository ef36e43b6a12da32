package com.renvafen.ilbas2;

/**
 * What the player needs of the audio cache: whether a URI has been downloaded, and where to.
 */
public interface AudioCacheApi {

    /**
     * The full path of the downloaded file of a URI, or "" when there is none.
     */
    String getFilePath(String fromUri);

    boolean isDownloaded(String fromUri);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
