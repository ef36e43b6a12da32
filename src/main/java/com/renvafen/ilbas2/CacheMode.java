package com.renvafen.ilbas2;

/**
 * How podcast episodes are played: streamed, or downloaded to the cache first.
 */
enum CacheMode {
    STREAM, DOWNLOAD
}
