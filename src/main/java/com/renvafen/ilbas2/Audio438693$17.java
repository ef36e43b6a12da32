package com.renvafen.ilbas2;

final class Audio438693$17 implements TrackInfoListener {
	final AudioItem val$item;
	final Audio438693 this$0;

	Audio438693$17(Audio438693 audio438693, AudioItem audioItem) {
		this$0 = audio438693;
		val$item = audioItem;
	}

	@Override //implements TrackInfoListener
	public final void onTrackInfo(TrackInfo icyTrackInfo) {
		this$0.removeDialog(3);
		Audio438693.access$5000(this$0);
		this$0.trackInfoTitle = val$item.title;
		if (icyTrackInfo != null) {
			this$0.trackInfoArtist = icyTrackInfo.artist;
			this$0.trackInfoAlbum = icyTrackInfo.album;
			this$0.trackInfoYear = icyTrackInfo.year;
		} else {
			// Null info blanks artist, album and year rather than leaving values from an earlier
			// track.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio438693.access$4700(this$0);
		this$0.showingTrackInfo = true;
		Audio438693.access$5300(this$0);
		this$0.showDialog(2);
	}

}
