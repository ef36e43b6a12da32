package com.renvafen.ilbas2;

import android.net.Uri;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads an MP3 file's title and bitrate, as Mp3AudioMetadataFetcher does for an asset. The file
 * is named by a path or a file: URI.
 */
public class FileMetadataFetcher extends TrackInfoTask<String> {

    public FileMetadataFetcher(IcyMetadataFetcherListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... paths) {
        String path = paths[0].startsWith("file:") ? Uri.parse(paths[0]).getPath() : paths[0];
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            return Mp3AudioMetadataFetcher.read(file.getChannel(), 0, file.length());
        } catch (IOException e) {
            return ShoutcastMetadata.empty();
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
