package com.renvafen.ilbas2;

import android.os.AsyncTask;

/**
 * The common type of the track-info fetchers: reads a track's metadata in the background and
 * hands it to the listener on the main thread. A cancelled task tells the listener nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastMetadata> {
    private final IcyMetadataFetcherListener listener;

    protected TrackInfoTask(IcyMetadataFetcherListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata result) {
        listener.onResult(result);
    }
}
