package com.renvafen.ilbas2;

/**
 * One entry of the audio cache: the state of one URI's download and, once downloaded, the name
 * of its file in the cache folder.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True while the downloaded file is in place.
     */
    public boolean cached;
    public Status status = Status.NONE;
    public String fileName = "";
    /**
     * The stored playback progress of the track; 0 when none.
     */
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
