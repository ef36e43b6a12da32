package com.renvafen.ilbas2;

/**
 * The artist, album and year of a track, as the track-info dialog shows them.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
