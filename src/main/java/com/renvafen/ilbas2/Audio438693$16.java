package com.renvafen.ilbas2;

/**
 * Forwards the response for one AudioItem to the activity.
 */
final class Audio438693$16 implements RemoteRequest.Listener {
	final AudioItem item;
	final Audio438693 audio;

	Audio438693$16(Audio438693 audio438693, AudioItem item) {
		audio = audio438693;
		this.item = item;
	}

	@Override
	public final void onResponse(RemoteResponse response) {
		Audio438693.access$3200(audio, item, response);
	}

	@Override //implements RemoteRequest.Listener
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the URL; other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastFailedUrl = url;
		}
	}

}
