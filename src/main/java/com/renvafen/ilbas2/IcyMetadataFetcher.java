package com.renvafen.ilbas2;

import android.net.Uri;

/**
 * Reads a live stream's Shoutcast status page, 7.html at the stream server's host and port. A
 * page that can't be fetched or read gives ShoutcastMetadata.empty().
 */
public class IcyMetadataFetcher extends TrackInfoTask<String> implements RemoteRequest.Listener {
    private ShoutcastMetadata metadata = ShoutcastMetadata.empty();

    public IcyMetadataFetcher(IcyMetadataFetcherListener listener) {
        super(listener);
    }

    /**
     * The status page of a stream: "http://host:8000/stream" gives "http://host:8000/7.html".
     */
    static String getStatusPageUrl(String streamUrl) {
        return Uri.parse(streamUrl).buildUpon().path("/7.html").clearQuery().fragment(null).build().toString();
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        new RemoteRequest(getStatusPageUrl(urls[0]), this).run();
        return metadata;
    }

    @Override
    public void onResponse(RemoteResponse response) {
        metadata = ShoutcastMetadata.parse(response.body);
    }

    @Override
    public void onError(String url, int errorCode) {
        metadata = ShoutcastMetadata.empty();
    }
}
