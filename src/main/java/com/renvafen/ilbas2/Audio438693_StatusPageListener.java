package com.renvafen.ilbas2;

/**
 * Forwards the response for one AudioItem to the activity.
 */
final class Audio438693_StatusPageListener implements RemoteRequest.Listener {
	final AudioItem item;
	final Audio438693 audio;

	Audio438693_StatusPageListener(Audio438693 audio438693, AudioItem item) {
		audio = audio438693;
		this.item = item;
	}

	@Override
	public final void onResponse(RemoteResponse response) {
		audio.showTrackInfo(item, ShoutcastMetadata.parse(response.body));
	}

	@Override //implements RemoteRequest.Listener
	public final void onError(String url, int errorCode) {
		// Only HTTP status and I/O errors record the URL; other errors are ignored.
		if (errorCode == RemoteRequest.ERROR_HTTP_STATUS || errorCode == RemoteRequest.ERROR_IO) {
			audio.lastFailedUrl = url;
		}
	}

}
