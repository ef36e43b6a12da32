package com.renvafen.ilbas2;

/**
 * Receives the artist, album and year of a track; null when there are none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
