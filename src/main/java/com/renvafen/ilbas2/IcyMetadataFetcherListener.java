package com.renvafen.ilbas2;

/**
 * Receives the result of a track-info fetcher: ShoutcastMetadata.empty() when nothing could be read.
 */
public interface IcyMetadataFetcherListener {
    void onResult(ShoutcastMetadata metadata);
}
