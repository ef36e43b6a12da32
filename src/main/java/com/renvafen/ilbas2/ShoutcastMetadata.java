package com.renvafen.ilbas2;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a stream server's Shoutcast status page (7.html) tells, or the title and bitrate read from
 * an audio file. empty() is the one shared instance that stands for "nothing could be read".
 */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata("");
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String songTitle;

    ShoutcastMetadata(String songTitle) {
        this.songTitle = songTitle;
    }

    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a 7.html page: the text of its body (the whole page when it has none), entities
     * decoded, is "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,
     * bitrate,songtitle". The first six fields must be whole numbers, else the page is not a
     * status page and empty() is returned; so is a page with fewer than six fields. Everything
     * after the sixth comma is the song title, commas included; a missing title is "".
     */
    public static ShoutcastMetadata parse(String page) {
        if (page == null) {
            return EMPTY;
        }
        Matcher body = BODY.matcher(page);
        @SuppressWarnings("deprecation")
        String text = Html.fromHtml(body.find() ? body.group(1) : page).toString().trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 6) {
            return EMPTY;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata(fields.length > 6 ? fields[6].trim() : "");
        metadata.currentListeners = numbers[0];
        metadata.streamStatus = numbers[1];
        metadata.peakListeners = numbers[2];
        metadata.maxListeners = numbers[3];
        metadata.uniqueListeners = numbers[4];
        metadata.bitrate = numbers[5];
        return metadata;
    }
}
